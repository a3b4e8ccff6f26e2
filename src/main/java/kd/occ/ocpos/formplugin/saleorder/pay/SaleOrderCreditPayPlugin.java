/*
 * Backs a dialog that records a credit payment against a sale order and hands the result back to
 * the form that opened it. On new data it loads the order named by the entityid and Id show
 * parameters. It then fills currency, organization and amounts, and presets the credit amount: for
 * sale option "0" it is locked to the full due amount, otherwise it is passed through the org and
 * branch wipe-zero rounding. The OK button validates the amount and, when the order's branch
 * enables credit, runs the credit-account check. A passing check, or a Yes on the confirmation a
 * grade A rule raises, leads to returnData, which rechecks the amount, builds the result map,
 * returns it to the parent and closes the view.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * Handlers share state only through model fields (org, currency, needpayamount, payflowid,
 * refundmap, creditamount, saleoption) and the show parameters, so click and returnData rely on
 * afterCreateNewData having filled them.
 */
public class SaleOrderCreditPayPlugin extends OcbaseFormPlugin {

    // 金额
    private static final String AMOUNT = "creditamount";
    private static final String CURRENCY = "currency";
    // 确定
    private static final String BUTTON_OK = "btnok";

    /**
     * Holds the sale option; afterCreateNewData defaults it to "1" when the caller passes none,
     * and click reads it back from the model to choose between the return path and the normal
     * path.
     */
    private static final String SALEOPTION = "saleoption";

    private static final String GRADE_A = "A";// 超控制强度，弹出确认
    private static final String GRADE_B = "B";// 超控制强度拦截
    private static final String ZERO_OPTION = "0";// 销售退货

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String saleOption = formShowParameter.getCustomParam(SALEOPTION) == null ? "1" : (String)formShowParameter.getCustomParam(SALEOPTION);
        this.getModel().setValue(SALEOPTION, saleOption);
        DynamicObject saleOrder = getSaleOrder(formShowParameter);
        // When no order loads, the method stops here and leaves the form without currency, org or
        // amounts.
        if (saleOrder == null) {
            return;
        }

        DynamicObject currency = saleOrder.getDynamicObject("currencyid");
        this.getModel().setValue(CURRENCY, currency.getLong("Id"));

        BigDecimal needPayAmount =
            CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("needpayamount"));

        // 获取销售组织

        long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");

        long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");

        this.getModel().setValue("org", orgId);
        this.getModel().setValue("needpayamount", needPayAmount);
        this.getModel().setValue("payflowid", formShowParameter.getCustomParam("payflowid"));
        this.getModel().setValue("refundmap", formShowParameter.getCustomParam("refundmap"));

        this.getModel().setValue(AMOUNT, needPayAmount);

        // For option "0" the amount field is disabled and kept equal to the due amount. Other
        // options take the wipe-zero result, which returnData later recomputes from the same org,
        // branch and due amount to bound the credit.
        if (ZERO_OPTION.equalsIgnoreCase(saleOption)) {
            this.getView().setEnable(false, new String[] {AMOUNT});
            this.getModel().setValue(AMOUNT, needPayAmount);
        } else {
            // 获取抹零后的金额
            this.getModel().setValue(AMOUNT,
                AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, needPayAmount));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BUTTON_OK});
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control)e.getSource();
        if (BUTTON_OK.equals(source.getKey())) {

            BigDecimal needPayAmount =
                new BigDecimal(this.getModel().getValue("needpayamount").toString());
            // This test runs before either path, so a fully paid order is refused whatever the
            // option.
            if (needPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showErrorNotification("还需支付金额已为0，无需赊账。");
                return;
            }
            // 校验赊账金额
            BigDecimal creditAmount = new BigDecimal(this.getModel().getValue(AMOUNT).toString());

            String saleOption = this.getModel().getValue(SALEOPTION).toString();
            // Return path: the amount must be zero or negative, and a positive value is refused
            // without any credit-account check.
            if (ZERO_OPTION.equalsIgnoreCase(saleOption)) {
                if (creditAmount.compareTo(BigDecimal.ZERO) > 0) {
                    this.getView().showErrorNotification("销售退货赊账金额不允许大于0。");
                    return;
                }
            } else {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                DynamicObject saleOrder = getSaleOrder(formShowParameter);
                if (saleOrder == null) {
                    return;
                }

                DynamicObject branch = DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid");

                if (branch == null) {
                    return;
                }
                // Only branches with credit enabled get the account check; otherwise the normal
                // path goes straight on to the zero-amount test.
                boolean isEnableCredit = DynamicObjectUtils.getBoolean(branch, "isenablecredit");
                // 门店启用信用时检查信用额度
                if (isEnableCredit) {
                    if (!this.checkCreditAmount()) {
                        return;
                    }
                }
                
            }

            // Reached by both paths, so a zero amount is refused for returns too.
            if (creditAmount.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showErrorNotification("请输入赊账金额。");
                return;
            }

            this.returnData();

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the grade A confirmation in checkCreditAmount uses this callback id. Answering Yes
        // goes straight to returnData, skipping the final balance test in checkCreditAmount and
        // the zero-amount test in click.
        if (StringUtils.equals("tosettleaccounts", messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.returnData();
        }
    }

    /**
     * Loads the order from the Id and entityid show parameters; afterCreateNewData and click each
     * call it, so each reads the order afresh.
     */
    private DynamicObject getSaleOrder(FormShowParameter formShowParameter1) {
        String entityId = (String)formShowParameter1.getCustomParam("entityid");
        return BusinessDataServiceHelper.loadSingle(formShowParameter1.getCustomParam("Id"), entityId);
    }

    private void returnData() {
        BigDecimal creditAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue(AMOUNT));

        BigDecimal needPayAmount =
            new BigDecimal(this.getModel().getValue("needpayamount").toString());
        HashMap<String, Object> map = new HashMap();

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId = CommonUtil.formatObejctToLong(org.getPkValue());

        // The salebranchid show parameter must hold a Long, since it is unboxed by cast; the org
        // comes from the model field set on creation.
        long branchId = (long)this.getView().getFormShowParameter().getCustomParam("salebranchid");
        BigDecimal wipeAmount = AmountHelper.getAmountAfterWipeZeroMode(orgId, branchId, needPayAmount);

        // Compares magnitudes so negative return amounts are bounded too: with a wiped value of
        // -50.00, credit -30.00 passes but -60.00 is rejected and the dialog stays open.
        if (creditAmount.abs().compareTo(wipeAmount.abs()) > 0) {
            this.getView().showErrorNotification("赊账金额不允许大于还需支付金额。");
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
       
        BigDecimal lastAmount = needPayAmount.subtract(creditAmount);
        // When the credit equals the wiped amount, the part lost to rounding is sent as
        // wipeamount. For example, need 100.37 with a wiped value of 100.00 and credit 100.00
        // gives wipeamount 0.37, while a credit equal to the unrounded need adds no entry.
        if (creditAmount.compareTo(wipeAmount) == 0 && lastAmount.compareTo(BigDecimal.ZERO) != 0) {
            map.put("wipeamount",lastAmount);
        }
        
        // showamount carries the raw model value rather than the converted creditAmount.
        map.put("showamount", this.getModel().getValue(AMOUNT));

        DynamicObject paycurrency = (DynamicObject)this.getModel().getValue(CURRENCY);

        map.put("paycurrency", paycurrency.getPkValue());
        map.put("payway", this.getModel().getValue("payway"));
        map.put("srcreplacepaywayid",
            CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("srcreplacepaywayid")));
        map.put("payflowid", this.getModel().getValue("payflowid"));
        map.put("paybillid",
            CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("paybillid")));

        map.put("refundmap", this.getModel().getValue("refundmap"));
        map.put("paytime", TimeServiceHelper.now());
        map.put("creditaccountid", formShowParameter.getCustomParam("creditaccountid"));
        map.put("payseq", formShowParameter.getCustomParam("payseq"));
        // The map is handed to the parent before the view closes; on any earlier error return the
        // dialog stays open.
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * 检查赊销金额是否超过信用额度
     *
     */
    private boolean checkCreditAmount() {
        // 信用账户
        FormShowParameter formShowParameter1 = this.getView().getFormShowParameter();
        // The account id is read as a String show parameter; an account that fails to load stops
        // the payment with a message.
        String creditAccountId = (String)formShowParameter1.getCustomParam("creditaccountid");
        DynamicObject doCreditAccount = BusinessDataServiceHelper.loadSingle(creditAccountId,
            "ocdbd_credit_accountinfo");
        if (ObjectUtils.isEmpty(doCreditAccount)) {
            this.getView().showMessage("信用账户为空。");
            return false;
        }
        
        BigDecimal limitBalance = DynamicObjectUtils.getBigDecimal(doCreditAccount, "limitbalance");
        BigDecimal singleLimitAmount =
            DynamicObjectUtils.getBigDecimal(doCreditAccount, "singlelimitamount");
        BigDecimal overdueAmount = DynamicObjectUtils.getBigDecimal(doCreditAccount, "overdueamount");
        long creditRuleId = DynamicObjectUtils.getPkValue(doCreditAccount, "creditruleid");
        // A missing rule reference, a pk of 0 or below, blocks the payment.
        if (creditRuleId <= 0) {
            this.getView().showMessage("信用检查规则为空。");
            return false;
        }
        
        // 信用检查规则
        DynamicObject doCreditRule =
            BusinessDataServiceHelper.loadSingle(creditRuleId, "ocdbd_credit_rule");
        // The rule's entries live in its "entity" collection; an empty collection blocks the
        // payment.
        DynamicObjectCollection docCreditRuleEntry =
            DynamicObjectUtils.getDynamicObjectCollection(doCreditRule, "entity");
        if (ObjectUtils.isEmpty(docCreditRuleEntry)) {
            this.getView().showMessage("信用检查规则明细为空。");
            return false;
        }

        // 信用检查规则明细
        DynamicObject doCreditRuleEntry =
            docCreditRuleEntry.stream().filter(x -> StringUtils
                .equals(DynamicObjectUtils.getPkId(x, "billid").toString(), "ocpos_saleorder"))
                .findFirst().orElse(null);
        // Only the first entry whose billid points to ocpos_saleorder applies, and the payment is
        // blocked when there is none.
        if (ObjectUtils.isEmpty(doCreditRuleEntry)) {
            this.getView().showMessage("零售开单信用检查规则明细为空。");
            return false;
        }
        
        // 管控强度
        boolean isDue = false;
        // isDue is set when any one breach holds (credit over balance, credit over single limit,
        // or overdue above zero), isAllDue only when all three hold. With balance 500, single
        // limit 300, overdue 0 and credit 400, isDue is true and isAllDue false.
        boolean isAllDue = false;
        StringBuilder sbTips = new StringBuilder();

        BigDecimal creditAmount = CommonUtil.formatObjectToDecimal(this.getView().getModel().getValue(AMOUNT));

        String overProOfGist = DynamicObjectUtils.getString(doCreditRuleEntry, "overproofgist");
        String controlGrade = DynamicObjectUtils.getString(doCreditRuleEntry, "controlgrade");

        // 赊销金额是否大于信用余额、单笔限额、是否存在逾期应收账款
        if (creditAmount.compareTo(limitBalance) > 0) {
            isDue = true;
        } else if (creditAmount.compareTo(singleLimitAmount) > 0) {
            isDue = true;
        } else if (overdueAmount.compareTo(BigDecimal.ZERO) > 0) {
            isDue = true;
        }

        if (creditAmount.compareTo(limitBalance) > 0 && creditAmount.compareTo(singleLimitAmount) > 0
            && overdueAmount.compareTo(BigDecimal.ZERO) > 0) {
            isAllDue = true;
        }
        
        // Grade A shows a Yes/No confirmation and returns false so click stops, and Yes resumes
        // through confirmCallBack. Grade B shows a message and blocks. Any other grade skips both
        // and falls through to the balance test.
        switch (controlGrade) {
            case GRADE_A:
                // 跳转确认
                if (!isOverProOfGist(isDue, isAllDue, overProOfGist)) {
                    ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("tosettleaccounts", this);
                    sbTips.append(String.format(
                        "赊销信用余额不足，或存在逾期应收账款、或超过单笔限额、目前信用余额%.2f，本次结算金额%.2f，无法满足支付需求，请修改金额，或者调整临时赊销信用额度。",
                        limitBalance, creditAmount));
                    this.getView().showConfirm(sbTips.toString(), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBacks);
                    return false;
                }
                break;
            case GRADE_B:
                // 直接管控
                if (!isOverProOfGist(isDue, isAllDue, overProOfGist)) {
                    sbTips.append(String.format(
                        "赊销信用余额不足，或存在逾期应收账款、或超过单笔限额、目前信用余额%.2f，本次结算金额%.2f，无法满足支付需求，请修改金额，或者调整临时赊销信用额度。",
                        limitBalance, creditAmount));
                    this.getView().showMessage(sbTips.toString());
                    return false;
                }
                break;
            default:
                break;
        }
        
        // 判断是否超出信用余额
        if (limitBalance.compareTo(creditAmount) < 0) {
            this.getView().showErrorNotification(String.format("信用余额不足，目前信用余额%.2f，本次结算金额%.2f", limitBalance, creditAmount));
            return false;
        }

        return true;
    }

    /**
     * 按超标依据判断是否放行，超标时返回false
     *
     */
    private boolean isOverProOfGist(boolean isDue, boolean isAllDue, String overProOfGist) {
        // Gist "A" blocks on any breach and gist "B" only when all three breach; any other gist
        // value never blocks.
        if (isDue && StringUtils.equals("A", overProOfGist)) {
            return false;
        } else if (isAllDue && StringUtils.equals("B", overProOfGist)) {
            return false;
        } else {
            return true;
        }

    }

}
