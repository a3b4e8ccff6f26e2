/*
 * Builds a scan-payment request for a sale order and passes it to the custom control
 * "customcontrolap". It follows the same click-then-customEvent flow as the ABC card plugin, with
 * fewer fields. Saleoption "0" uses type "R21" with orderno as the original reference. Other
 * options use "S21" and need a positive amount. The reply arrives as a "getRequestDataByABC"
 * event, is returned to the parent, and the form is closed through closePosForm.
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
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 农行POS扫码支付
 */
public class SaleOrderAbcScanPlugin extends SaleOrderPosPlugin {

    /**
     * Uses the same event name as the ABC card plugin and forwards the output untouched.
     */
    public void customEvent(CustomEventArgs e) {
        String outPutData = e.getEventArgs();
        String eventName = e.getEventName();
        if (StringUtils.equals(eventName, "getRequestDataByABC")) {
            this.getView().setReturnData(outPutData);
            this.getView().returnDataToParent(outPutData);
            closePosForm(this.getView(), 31);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            getView().showLoading(new LocaleString("支付中"));
            String saleOption = this.getModel().getValue("saleoption").toString();
            CustomControl customcontrol = this.getView().getControl("customcontrolap");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            String tranType = "S21";
            String ogReferNum = "";
            BigDecimal payAmt = new BigDecimal(this.getModel().getValue("payamount").toString());
            // No same-day or amount comparison is made here, so every saleoption "0" becomes "R21"
            // with orderno as ogReferNum.
            if (StringUtils.equals(saleOption, "0")) {
                tranType = "R21";
                ogReferNum = this.getModel().getValue("orderno").toString();
            } else if (payAmt.compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showErrorNotification("支付金额应大于0。");
                this.getView().hideLoading();
                return;
            }
            String entityId = (String) formShowParameter.getCustomParam("entityid");
            // Loaded only to get the bill number for the payment log.
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
            String billNo = DynamicObjectUtil.getString(saleOrder, "billno");

            BigDecimal hasPayAmount = (BigDecimal) formShowParameter.getCustomParam("haspayamount");
            // A failed check returns early, so nothing is logged or sent.
            boolean isCheckSuccess = SaleOrderPosPlugin.checkPayAmount(this.getView(), payAmt, hasPayAmount, saleOption);
            if (!isCheckSuccess) {
                return;
            }

            JSONObject data = new JSONObject();
            data.put("tranType", tranType);
            // abs() strips the sign, so -20 is sent as "20".
            data.put("payAmt", payAmt.abs().toString());
            data.put("ogReferNum", ogReferNum);
            data.put("methodname", "HTTPABCInterFace");

            // The logged string is the same JSON that the control receives.
            PosPayLogHelper.savePayLog(billNo, JSON.toJSONString(data), 1);
            customcontrol.setData(JSON.toJSONString(data));
        }
    }
}
