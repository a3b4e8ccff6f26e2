/*
 * Runs the electronic pay and refund dialog for a sale order. The form is filled from its show
 * parameters, and then the remote settlement call is made. In pay mode (saleoption "1") the call
 * starts when a transaction code is entered in authcode. In refund mode the call can also start
 * from the OK button. saveElecPayRecordAfterOperate does the checks, builds a PaymentRecord, calls
 * SaleOrderHelper.callUnifyElecSettle, and on success saves a collection row on the order and
 * returns the result to the parent form. The page-cache key isfail links a failed call to the
 * clearing of authcode that follows it.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

public class SaleOrderElectronicPayPlugin extends OcbaseFormPlugin {

    private static final String AMOUNT = "amount";
    private static final String PAYABLEAMOUNT = "payableamount";
    private static final String AUTHCODE="authcode";


    /**
     * 描述：表单初始化
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // saleoption defaults to "1" when the caller passes none, and any other value, including
        // "0", takes the refund branch. haspayamount seeds both amount and payableamount in either
        // branch.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 1-刷单操作，其他-退款操作
        String saleOption = formShowParameter.getCustomParam("saleoption")==null?"1"
                :(String)formShowParameter.getCustomParam("saleoption");
        this.getModel().setValue("saleoption",saleOption);
        Object payAmount = formShowParameter.getCustomParam("haspayamount");
        this.getModel().setValue("payflowid", formShowParameter.getCustomParam("payflowid"));
        if(StringUtils.equals("1",saleOption)){
            this.getModel().setValue("amount",payAmount);
            this.getModel().setValue("payableamount",payAmount);
        }else {//退款操作
            // In refund mode the amount cannot be edited. authcode is prefilled from the orderno
            // parameter, with null turned into empty, and it is locked only when that value is
            // non-empty, so the user can still type a code when none was passed.
            this.getView().setEnable(Boolean.FALSE,AMOUNT);
            String authCode = CommonUtil.formatStringToEmpty((String)formShowParameter.getCustomParam("orderno"));
            this.getModel().setValue(AUTHCODE,authCode);
            this.getModel().setValue(AMOUNT,payAmount);
            this.getModel().setValue(PAYABLEAMOUNT,payAmount);
            if(StringUtils.isNotEmpty(authCode)){
                this.getView().setEnable(Boolean.FALSE,AUTHCODE);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // Only the first entry of the change set is looked at. An empty set, or one that
        // CommonUtil.checkChanged flags, ends handling without calling the interface.
        if (e.getChangeSet().length == 0) {
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        boolean isEmptyWithNew = CommonUtil.checkChanged(changeData);
        if (isEmptyWithNew) {
            return;
        }
        // Entering a transaction code triggers the call in pay mode, and in refund mode too while
        // the field is editable.
        if (AUTHCODE.equals(changeName)) {
            this.saveElecPayRecordAfterOperate();
        }
    }


    /**
     * 描述：注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        // The OK button triggers the call only when saleoption is exactly "0". In pay mode the
        // button does nothing here, because payment starts from the authcode change.
        if (StringUtils.equals("btnok", source.getKey())) {
            String saleOption = CommonUtil.formatStringToEmpty(this.getModel().getValue("saleoption"));
            if (StringUtils.equals("0", saleOption)) {
                this.saveElecPayRecordAfterOperate();
            }
        }
    }

    /**
     * Reloads the sale order from the Id and entityid parameters on each call, checks the amount,
     * and posts the record. On success it records a collection row, saves the order and returns a
     * map to the parent. On failure it shows the reason and clears the code with the failure flag
     * set.
     */
    protected void saveElecPayRecordAfterOperate() {
        BigDecimal totalAmount = BigDecimalUtil.toBigDecimal(this.getModel().getValue(AMOUNT));
        //支付交易码
        String authCode = (String)this.getModel().getDataEntity(true).get(AUTHCODE);
        // After a failed call, the plug-in's own clearing of the field arrives here: the flag is
        // reset and that change swallowed, so the next payment code calls the interface again.
        String isFail = this.getPageCache().get("isfail");
        if(StringUtils.equals(isFail,"1")){
            this.getPageCache().put("isfail","0");
            this.getModel().setValue(AUTHCODE,null);
            return;
        }
        // An empty code, for example after the field is cleared, stops here without any check or
        // message.
        if(StringUtils.isEmpty(authCode)){
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object saleOrderId = formShowParameter.getCustomParam("Id");
        String entityId = (String)formShowParameter.getCustomParam("entityid");
        long payWayId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("paywayid"));
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, entityId);
        // haspayamount must be present and parse as a decimal, or toString or the BigDecimal
        // constructor throws.
        String hasPayAmountStr = formShowParameter.getCustomParam("haspayamount").toString();
        BigDecimal needPayAmount = new BigDecimal(hasPayAmountStr);
        // 1-刷单操作，其他-退款操作
        String saleOption = formShowParameter.getCustomParam("saleoption")==null?"1"
                :(String)formShowParameter.getCustomParam("saleoption");
        long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
        BigDecimal finalWipeAmount = BigDecimal.ZERO;
        if (needPayAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showErrorNotification("还需支付金额为0，无需发起支付。");
            return;
        }
        // Sizes are compared by absolute value so that the same rule serves negative refunds. An
        // amount of -120 against -100 remaining gives 120 > 100 and is rejected, while -80 passes.
        if (totalAmount.abs().compareTo(needPayAmount.abs()) > 0) {
            this.getView().showErrorNotification("支付金额不允许大于还需支付金额。");
            return;
        }
        LocaleString paramLocaleString;
        if (StringUtils.equals("1", saleOption)) {// 刷单
            needPayAmount = AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, needPayAmount);
            // Sign rule: a payment must be positive and a refund must be negative, so a zero
            // amount is rejected in both modes.
            if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showErrorNotification("支付金额应大于0。");
                return;
            }
            paramLocaleString = new LocaleString("支付中...");
        } else{//退款
            if(totalAmount.compareTo(BigDecimal.ZERO)>=0){
                this.getView().showErrorNotification("退款金额应小于0。");
                return;
            }
            paramLocaleString = new LocaleString("退款中...");
        }
        // The record carries the order's id, bill number, source bill id and currency, plus the
        // form's pay flow id. The transaction code is its order number and the current server time
        // is its pay time.
        PaymentRecord payRecord = new PaymentRecord();
        payRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
        payRecord.setBillNo(saleOrder.getString("billno"));
        long payFlowId = CommonUtil.formatObejctToLong(this.getModel().getValue("payflowid"));
        payRecord.setPayFlowId(payFlowId);
        payRecord.setSourcebillId(DynamicObjectUtil.getLong(saleOrder, "sourcebillid"));
        payRecord.setOrderNo(authCode);// 交易码
        // 支付币种
        DynamicObject payCurrency = saleOrder.getDynamicObject("currencyid");
        long payCurrencyId = Long.parseLong(payCurrency.getPkValue().toString());
        payRecord.setPayCurrency(payCurrency);
        // 支付方式
        DynamicObject payWay = BusinessDataServiceHelper.loadSingle(payWayId,"ocdbd_paymode");
        payRecord.setPayWay(payWay);
        // 支付方式类型
        DynamicObject payType;
        // For a payment, the pay way type is resolved from the pay way together with the
        // transaction code. For a refund, a positive paywaytypeid parameter loads that type
        // directly, and otherwise the type is resolved from the pay way alone.
        if(StringUtils.equals("1",saleOption)){
            payType = SaleOrderHelper.getPayWayType(payWay,authCode);
        }else {
            long payWayTypeId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("paywaytypeid"));
            if(payWayTypeId>0){
                payType = BusinessDataServiceHelper.loadSingle(payWayTypeId,"ocdbd_paywaytype");
            }else {
                payType = SaleOrderHelper.getPayWayType(payWay);
            }
        }

        payRecord.setPayWayType(payType);
        payRecord.setPaytime(TimeServiceHelper.now());
        payRecord.setAmount(totalAmount);
        // The loading mask is shown just before the remote call and hidden after both outcome
        // branches. Every validation return above exits before the mask is shown.
        this.getView().showLoading(paramLocaleString);
        //调用支付结算接口
        JSONObject payResult = SaleOrderHelper.callUnifyElecSettle(saleOrder, payRecord, saleOption);
        String suceessMsg = "";
        String failMsg = "";
        // The result must carry a success key, because a missing one unboxes from null and throws.
        if(payResult.getBoolean("success")){
            //闭环逻辑 保存流水和订单状态
            DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
            // A new row is appended to the order's finentity collection and filled by the update
            // helper. The single save that follows writes the order together with that row.
            DynamicObject newFinEntity = finEntryEntity.addNew();//订单收款实体
            if(StringUtils.equals("1",saleOption)){
                SaleOrderHelper.updateSaleOrderAfterPayment(saleOrder, newFinEntity, payRecord, null);
                suceessMsg = "支付成功";
            }else {
                SaleOrderHelper.updateSaleOrderAfterRefund(saleOrder, newFinEntity, payRecord, null);
                suceessMsg = "退款成功";
            }
            //保存销售订单
            SaveServiceHelper.save(new DynamicObject[]{saleOrder});
            // The map returned to the parent holds the amount, currency id, pay way, pay way type,
            // flow id and pay time. wipeamount is added only when finalWipeAmount is positive.
            HashMap<String, Object> map = new HashMap<>(0);
            map.put("showamount", payRecord.getAmount());
            map.put("paycurrency", payCurrencyId);
            map.put("payway", payRecord.getPayWay());
            map.put("paywaytype", payRecord.getPayWayType());
            map.put("payflowid", payFlowId);
            map.put("paytime", payRecord.getPaytime());
            if (finalWipeAmount.compareTo(BigDecimal.ZERO) > 0) {
                map.put("wipeamount", finalWipeAmount);
            }
            this.getView().showConfirm(suceessMsg , MessageBoxOptions.OK);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }else{
            //区分支付/退款，展示不同提示；支付方式插件按网关应答拼出的错误信息优先
            StringBuilder errorMsg = StringUtils.equals("1",saleOption) ? getPayErrorMsg(payResult.getObject("payResult", PayResult.class))
                    : getRefundErrorMsg(payResult.getObject("refundResult", RefundResult.class));
            if(StringUtils.equals("1",saleOption)){
                failMsg = "支付失败:" + (errorMsg.length() > 0 ? errorMsg : payResult.getString("errorMsg"));
            }else {
                failMsg = "退款失败:" + (errorMsg.length() > 0 ? errorMsg : payResult.getString("errorMsg"));
            }
            this.getView().showConfirm(failMsg, MessageBoxOptions.OK);
            //清空交易码并标记本次失败
            this.getPageCache().put("isfail","1");
            this.getModel().setValue(AUTHCODE,null);

        }
        this.getView().hideLoading();
    }

    /**
     * Extension point that turns the payResult entry of a failed response into display text. An
     * empty builder makes the caller use the generic message.
     */
    protected StringBuilder getPayErrorMsg(PayResult payResult) {
        return new StringBuilder();
    }

    /**
     * Refund counterpart of getPayErrorMsg, fed from the refundResult entry, with the same rule
     * that an empty builder means fallback.
     */
    protected StringBuilder getRefundErrorMsg(RefundResult refundResult) {
        return new StringBuilder();
    }


}
