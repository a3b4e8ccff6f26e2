/*
 * Handles a scan payment for a sale order, or an operation on an earlier one, through the custom
 * control "customcontrolap". For saleoption "0" the qrcode field is filled from the orderno
 * parameter and locked. Otherwise the field gets focus, and a change to it fires the OK button, so
 * entering a code triggers payment. click builds the request from the code, amount and tranType,
 * logs it under the order's bill number and sets it on the control. customEvent returns the
 * "getRequestDataByBOC" reply to the parent and closes the form.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 中行POS扫码支付
 */
public class SaleOrderBocScanPlugin extends SaleOrderPosPlugin {
    /**
     * Field holding the scanned payment code. For saleoption "0" it carries the original order
     * number instead.
     */
    private static final String QRCODE = "qrcode";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing saleoption parameter counts as "1", and afterBindData and propertyChanged use
        // the same default.
        String saleOption = formShowParameter.getCustomParam("saleoption") == null ? "1" : (String) formShowParameter.getCustomParam("saleoption");
        if (StringUtils.equals("0", saleOption)) {
            // Prefilling here lets click later send the original number as ogOrderNo.
            this.getModel().setValue(QRCODE, formShowParameter.getCustomParam("orderno"));
        }
    }

    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String saleOption = formShowParameter.getCustomParam("saleoption") == null ? "1" : (String) formShowParameter.getCustomParam("saleoption");
        if (StringUtils.equals("0", saleOption)) {
            // The field is disabled so the prefilled original number cannot be edited.
            this.getView().setEnable(false, QRCODE);
        } else {
            TextEdit qrCode = this.getView().getControl(QRCODE);
            // Focus goes to the code field, so input lands there without a click.
            qrCode.setFocus(true);
            qrCode.setFireFocus(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String saleOption = formShowParameter.getCustomParam("saleoption") == null ? "1" : (String) formShowParameter.getCustomParam("saleoption");

        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set is ignored, so only an actual value change can fire the button.
        if (changeSet != null && changeSet.length > 0) {
            String key = e.getProperty().getName();
            // Only saleoption "1" auto-submits, so a qrcode change under saleoption "0", such as
            // the prefill, never fires the button.
            if (StringUtils.equals(key, QRCODE) && StringUtils.equals("1", saleOption)) {
                // 点击确定
                Button button = (Button) this.getView().getControl("btnok");
                // The listener is added before click() so the triggered click reaches this
                // plugin's click handler.
                button.addClickListener(this);
                button.click();
            }
        }
    }

    /**
     * The output is forwarded unchanged to the parent before the form closes.
     */
    public void customEvent(CustomEventArgs e) {
        String outPutData = e.getEventArgs();
        String eventName = e.getEventName();
        if (StringUtils.equals(eventName, "getRequestDataByBOC")) {
            this.getView().setReturnData(outPutData);
            this.getView().returnDataToParent(outPutData);
            closePosForm(this.getView(), 33);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            getView().showLoading(new LocaleString("支付中"));
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Here saleoption is read from the model, not from the show parameter that the other
            // handlers read.
            String saleOption = this.getModel().getValue("saleoption").toString();
            // On the "1" path an empty code stops payment with a tip, and the loading mask is
            // removed.
            if (StringUtils.equals(saleOption, "1") && "".equals(this.getModel().getValue(QRCODE).toString())) {
                this.getView().showTipNotification("请扫描手机条码");
                this.getView().hideLoading();
                return;
            }
            CustomControl customcontrol = this.getView().getControl("customcontrolap");
            String qrCode = "";
            if (this.getModel().getValue(QRCODE) != "") {
                qrCode = this.getModel().getValue(QRCODE).toString();
            }
            String tranType = "00";
            String ogOrderNo = "";
            BigDecimal payAmt = new BigDecimal(this.getModel().getValue("payamount").toString());
            // For saleoption "0", "01" needs comparePayDate false for paytime and an amount equal
            // to the original flow. Otherwise "05" is used, so a partial amount gives "05". Either
            // way the qrcode value, which holds the prefilled order number, is sent as ogOrderNo.
            if (StringUtils.equals(saleOption, "0")) {
                // 判断是否隔天
                boolean isSecondDay = DateUtil.comparePayDate((String) formShowParameter.getCustomParam("paytime"));
                boolean isEqualPayAmount = CommonUtils.checkReturnEqualPayAmount(payAmt, formShowParameter.getCustomParam("payflowid").toString());
                // 判断是否当天
                if (!isSecondDay && isEqualPayAmount) {
                    tranType = "01";
                } else {
                    tranType = "05";
                }
                // 撤销凭证号
                ogOrderNo = this.getModel().getValue(QRCODE).toString();
            } else if (payAmt.compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showErrorNotification("支付金额应大于0。");
                this.getView().hideLoading();
                return;
            }
            String entityId = (String) formShowParameter.getCustomParam("entityid");
            // Loaded only to get the bill number that keys the payment log.
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
            String billNo = DynamicObjectUtil.getString(saleOrder, "billno");
            BigDecimal hasPayAmount = (BigDecimal) formShowParameter.getCustomParam("haspayamount");
            boolean isCheckSuccess = SaleOrderPosPlugin.checkPayAmount(this.getView(), payAmt, hasPayAmount, saleOption);
            // A failed check returns early, so nothing is logged or sent.
            if (!isCheckSuccess) {
                return;
            }

            JSONObject data = new JSONObject();
            data.put("tranType", tranType);
            // payAmt goes out without its sign. qrCode is sent on both paths, and for saleoption
            // "0" it holds the original number.
            data.put("payAmt", payAmt.abs().toString());
            data.put("qrCode", qrCode);
            data.put("ogOrderNo", ogOrderNo);
            data.put("methodname", "HTTPBOCInterFace");

            // The log holds the exact string that is set on the control.
            PosPayLogHelper.savePayLog(billNo, JSON.toJSONString(data), 1);
            customcontrol.setData(JSON.toJSONString(data));
        }
    }
}
