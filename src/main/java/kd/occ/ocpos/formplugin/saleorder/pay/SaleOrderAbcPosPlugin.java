/*
 * Drives a payment for a sale order, or a follow-up to an earlier payment, through the custom
 * control "customcontrolap". On the OK button, click picks a transaction type and original
 * reference from the sale option and checks the amount. It then logs the request under the order's
 * bill number and hands a JSON request to the control. customEvent takes the "getRequestDataByABC"
 * reply, returns it to the parent and closes the form. The shared amount check and closePosForm
 * come from SaleOrderPosPlugin.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 农行POS支付插件
 */
public class SaleOrderAbcPosPlugin extends SaleOrderPosPlugin {

    /**
     * The event args are passed through unchanged, both as the view's return data and to the
     * parent, before the form closes.
     */
    public void customEvent(CustomEventArgs e) {
        String outPutData = e.getEventArgs();
        String eventName = e.getEventName();
        if (StringUtils.equals(eventName, "getRequestDataByABC")) {
            this.getView().setReturnData(outPutData);
            this.getView().returnDataToParent(outPutData);
            closePosForm(this.getView(), 22);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            getView().showLoading(new LocaleString("支付中"));
            // With saleoption "0" the request refers back to an earlier payment via orderno. Any
            // other value takes the plain path and must have a positive amount.
            String saleOption = this.getModel().getValue("saleoption").toString();
            CustomControl customcontrol = this.getView().getControl("customcontrolap");

            // "S01" is kept for any saleoption other than "0", and ogReferNum and ogSerialNum stay
            // empty then.
            String tranType = "S01";
            String ogReferNum = "";
            String ogSerialNum = "";
            BigDecimal payAmt = new BigDecimal(this.getModel().getValue("payamount").toString());
            if (StringUtils.equals(saleOption, "0")) {
                // "V01" is chosen only when comparePayDate is false for the original paytime and
                // the amount matches the original payment flow, and orderno then goes out as
                // ogSerialNum. Otherwise "R01" is used with orderno as ogReferNum. For example, a
                // partial amount on the same day still gives "R01".
                boolean isSecondDay = DateUtil.comparePayDate((String) formShowParameter.getCustomParam("paytime"));
                boolean isEqualPayAmount = CommonUtils.checkReturnEqualPayAmount(payAmt, formShowParameter.getCustomParam("payflowid").toString());
                // 判断是否当天
                if (!isSecondDay && isEqualPayAmount) {
                    tranType = "V01";
                    ogSerialNum = this.getModel().getValue("orderno").toString();
                } else {
                    tranType = "R01";
                    ogReferNum = this.getModel().getValue("orderno").toString();
                }

            } else if (payAmt.compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showErrorNotification("支付金额应大于0。");
                this.getView().hideLoading();
                return;
            }
            String entityId = (String) formShowParameter.getCustomParam("entityid");
            // The order is loaded only for its bill number, which keys the payment log.
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
            String billNo = DynamicObjectUtil.getString(saleOrder, "billno");

            BigDecimal hasPayAmount = (BigDecimal) formShowParameter.getCustomParam("haspayamount");
            // A failed check returns before any log is written or any data reaches the control.
            boolean isCheckSuccess = SaleOrderPosPlugin.checkPayAmount(this.getView(), payAmt, hasPayAmount, saleOption);
            if (!isCheckSuccess) {
                return;
            }

            JSONObject data = new JSONObject();
            data.put("tranType", tranType);
            // abs() sends the magnitude, so -50.00 goes out as "50.00", and tranType carries the
            // kind of operation.
            data.put("payAmt", payAmt.abs().toString());
            data.put("ogReferNum", ogReferNum);
            data.put("ogSerialNum", ogSerialNum);
            data.put("methodname", "HTTPABCInterFace");

            // The request is logged before it is handed to the control, so the log entry exists
            // whatever the control later reports.
            PosPayLogHelper.savePayLog(billNo, JSON.toJSONString(data), 1);
            customcontrol.setData(JSON.toJSONString(data));
        }
    }
}
