/*
 * Drives a POS card-payment form for a sale order. It fills the amount and keys when the form is
 * created, refuses to close while a terminal transaction is pending, and turns the packet the
 * terminal returns into a pay-log entry and a result for the parent form. The custom control
 * customcontrolap is the shared state: non-null data means a transaction is in progress.
 * closePosForm clears that data before closing so that beforeClosed lets the form go.
 * checkPayAmount is a static helper that validates an amount against the remaining amount and
 * hides the loading mask on every rejection.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SaleOrderPosPlugin extends OcbaseFormPlugin {
	public static final String BTN_OK = "btnok";
    public static final String PAYAMOUNT = "payamount";
    public static final String  SALEOPTION= "saleoption";
    public static final String  ORDERNO= "orderno";
    public static final String  PAYFLOWID= "payflowid";
    public static final Log log = LogFactory.getLog(SaleOrderPosPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    /**
     * 描述：表单关闭前事件 支付中禁止关闭
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Any non-null value in the control counts as pending, and cancelling leaves the form and
        // its model as they are.
        CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
        //支付中
        if(null != customcontrol.getData()){
            e.setCancel(true);
            this.getView().showMessage("支付中,请勿关闭");
            return;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityId = (String) formShowParameter.getCustomParam("entityid");
        // saleoption defaults to "1". A value of "0", compared without regard to case, marks a
        // refund: payamount is locked to the passed haspayamount. Any other value fills payamount
        // with the remaining amount after the AmountHelper wipe-zero rule for the organisation and
        // branch.
        String saleOption = formShowParameter.getCustomParam("saleoption")==null?"1"
                :(String)formShowParameter.getCustomParam("saleoption");
        this.getModel().setValue(SALEOPTION,saleOption);
        this.getModel().setValue(ORDERNO,formShowParameter.getCustomParam(ORDERNO));
        this.getModel().setValue(PAYFLOWID,formShowParameter.getCustomParam(PAYFLOWID));
        // The order is loaded only to read its business organisation and sales branch for that
        // rounding rule.
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
        BigDecimal hasPayAmount = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("haspayamount"));
        long orgId = DynamicObjectUtil.getPkValue(saleOrder, "bizorgid");
        long branchId = DynamicObjectUtil.getPkValue(saleOrder, "salebranchid");
        if(saleOption.equalsIgnoreCase("0")){
            this.getView().setEnable(Boolean.FALSE, PAYAMOUNT);
            this.getModel().setValue(PAYAMOUNT,hasPayAmount);

        }else {
            this.getModel().setValue(PAYAMOUNT,AmountHelper.getAmountAfterWipeZeroMode(orgId,branchId,hasPayAmount));
        }

    }

    /**
     * <h3>关闭POS刷卡页面</h3>
     * @param view 页面视图
     * @param payWayId 支付方式ID
     */
    public void closePosForm(IFormView view, int payWayId) {
        //接收POS返回数据包
        Object returnData = view.getReturnData();
        // view is the POS form, whose return data is expected to be the terminal packet as a JSON
        // string. A non-string, or a parse that yields null, returns at once and leaves the form
        // open.
        if(!(returnData instanceof String)){
            return;
        }
        String returnString = JSON.toJSONString(returnData);
        JSONObject returnDataJson = JSONObject.parseObject(returnData.toString());
        if(returnDataJson==null){
            return;
        }
        // When the packet has a data object, that object gets the parent form's needpayamount, the
        // pay way id and this form's payflowid before the packet is returned. A missing data
        // object is only logged, and the packet still goes to the pay log and to the parent.
        JSONObject data = returnDataJson.getJSONObject("data");
        // needpayamount must be set on the parent view, or toString throws.
        BigDecimal showNeedAmount = new BigDecimal(view.getParentView().getModel().getValue("needpayamount").toString());
        if(data!=null){
            data.put("needpayamount", showNeedAmount);
            data.put("payway", payWayId);
            data.put("payflowid", view.getModel().getValue("payflowid"));
            //银联POS交易时间不含年份，补上当前年份
            if(payWayId== 25){
                data.put("transDate",DateUtil.getYearFormat(new Date())+data.getString("transDate"));
                returnDataJson.put("data", data);
                returnString = JSON.toJSONString(returnDataJson);
            }
        }else{
            log.info("数据包异常："+returnString);
        }
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String entityId = (String) formShowParameter.getCustomParam("entityid");
        // The order is reloaded from this form's Id and entityid parameters only to get its bill
        // number for the pay-log entry.
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityId);
        String billNo = DynamicObjectUtil.getString(saleOrder, "billno");
        PosPayLogHelper.savePayLog(billNo, returnString, 0);
        printPayLog(payWayId, returnString);
        CustomControl customcontrol = (CustomControl)view.getControl("customcontrolap");
        customcontrol.setData(null);
        //控件数据为空才能关闭窗口
        view.returnDataToParent(returnDataJson);
        view.hideLoading();
        view.close();
    }

    /**
     * Picks a log label by pay way id and logs the packet with it. An id with no case logs only a
     * fixed message, without the packet.
     */
    private static void printPayLog(int payWayId, String returnString) {
        switch (payWayId) {
            case 22:
                log.info("农行POS返回数据包："+returnString);
                break;
            case 23:
                log.info("中行POS返回数据包："+returnString);
                break;
            case 24:
                log.info("建行POS返回数据包："+returnString);
                break;
            case 25:
                log.info("银联POS返回数据包："+returnString);
                break;
            case 28:
                log.info("建行扫码返回数据包："+returnString);
                break;
            case 31:
                log.info("农行扫码返回数据包："+returnString);
                break;
            case 32:
                log.info("银联扫码返回数据包："+returnString);
                break;
            case 33:
                log.info("中行扫码返回数据包："+returnString);
                break;
            case 34:
                log.info("建行分期返回数据包："+returnString);
                break;
            case 35:
                log.info("农行分期返回数据包："+returnString);
                break;
            case 36:
                log.info("中行分期返回数据包："+returnString);
                break;
            default:
                log.info("支付方式不存在");
        }
    }

    /**
     * <h3>校验输入支付金额</h3>
     * @param view 页面视图
     * @param payAmt 支付金额
     * @param hasPayAmount 剩余金额
     * @param saleOption 1-支付操作
     * @return true-成功，false-失败
     */
    public static boolean checkPayAmount(IFormView view,BigDecimal payAmt, BigDecimal hasPayAmount,String saleOption) {
        // All checks use absolute values with trailing zeros stripped, so a refund amount of -50
        // is treated as 50, and after abs the first check rejects only zero.
        payAmt = payAmt.abs().stripTrailingZeros();
        hasPayAmount = hasPayAmount.abs().stripTrailingZeros();
        if (payAmt.compareTo(BigDecimal.ZERO) <= 0) {
            view.showErrorNotification("支付金额应大于0。");
            view.hideLoading();
            return false;
        }
        // The upper bound applies only when saleOption is "1". Paying 120 against 100 remaining is
        // rejected, while a refund of -120 against 100 passes this check.
        if (payAmt.compareTo(hasPayAmount) > 0&& StringUtils.equals(saleOption, "1")) {
            view.showErrorNotification("支付金额不能大于还需支付金额。");
            view.hideLoading();
            return false;
        }
        // A zero remaining amount is checked last, so a zero payment amount gets the earlier
        // message instead.
        if (hasPayAmount.compareTo(BigDecimal.ZERO) == 0) {
            view.showErrorNotification("还需支付金额为0，请勿操作。");
            view.hideLoading();
            return false;
        }
        return true;
    }
}
