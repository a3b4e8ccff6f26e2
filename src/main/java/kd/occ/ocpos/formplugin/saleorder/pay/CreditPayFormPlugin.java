/*
 * Runs the credit-sale payment dialog of a POS sale order. afterCreateNewData fills the amounts,
 * currency and credit account from the caller's custom parameters, and the confirm button checks
 * the payment before handing it back. Confirmation first looks for an authorization item on the
 * cashier's role; without it, an authorization-code modal opens and its "OK" result re-enters the
 * same path through closedCallBack. confirmCreditPay applies the account's credit rule
 * (checkCreditRule) and the amount cap (checkAmount), and returnDataToParent sends the settlement
 * back and closes the view only when both pass. A soft rule breach asks a Yes/No question whose
 * Yes answer comes back through confirmCallBack, while the apply button opens a temporary credit
 * application in the parent view.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.PayUtil;

public class CreditPayFormPlugin extends AbstractFormPlugin {

    /**
     * Callback ids for the rule confirmation box and the auth-code modal; the methods below use
     * the same strings as literals, so a rename must change both places.
     */
    private static final String ACTION_CREDITPAYCONFIRM = "creditpayconfirm";
    private static final String ACTION_CREDITAUTHCDOECLOSE = "creditauthcodeclose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are dispatched by key in click; a key missing here never reaches that
        // switch.
        this.addClickListeners("btn_confirm", "btn_apply");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A missing receivableamount parameter becomes 1, not 0, so the amount cap in checkAmount
        // never starts at zero.
        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(customParams.getOrDefault("receivableamount", BigDecimal.ONE));
        this.getModel().setValue("receivableamount", receivableAmount);
        // The settle amount starts equal to the receivable amount; the user may lower it, and
        // checkAmount rejects anything above the computed cap.
        this.getModel().setValue("settleamount", receivableAmount);
        long currencyId = CommonUtil.formatObejctToLong(customParams.getOrDefault("settlecurrid", 0L));
        this.getModel().setItemValueByID("settlecurrid", currencyId);
        long creditAccountId = CommonUtil.formatObejctToLong(customParams.getOrDefault("creditaccountid", 0L));
        // An id of 0 (the default) leaves the account, limit balance and credit rule empty; when
        // set, the limit balance and rule are copied from the loaded account row.
        if (creditAccountId > 0L) {
            this.getModel().setItemValueByID("creditaccountid", creditAccountId);
            DynamicObject creditAccount = (DynamicObject) this.getModel().getValue("creditaccountid");
            BigDecimal limitBalance = DynamicObjectUtils.getBigDecimal(creditAccount, "limitbalance");
            this.getModel().setValue("limitbalance", limitBalance);
            long creditRuleId = DynamicObjectUtils.getPkValue(creditAccount, "creditruleid");
            this.getModel().setItemValueByID("creditruleid", creditRuleId);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        switch (ctrl.getKey()) {
            case "btn_confirm":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                // When this dialog was opened from the sale-pay form, the order sits one view
                // further up, so the lookup climbs twice to reach the fields salebranchid and
                // cashier.
                if (StringUtils.equals(parentDataEntity.getDataEntityType().getName(), "ocpos_salepay")) {
                    parentDataEntity = this.getView().getParentView().getParentView().getModel().getDataEntity(true);
                }
                DynamicObject branch = DynamicObjectUtils.getDynamicObject(parentDataEntity, "salebranchid");
                // 赊销确认权限项
                boolean hasCreditAuthItem = this.checkCashierAuthItem(parentDataEntity, 1135417618501760000L);
                // This path is also taken when the permission lookup threw, after its own notice
                // has been shown.
                if (!hasCreditAuthItem) {
                    long pkValue = DynamicObjectUtils.getPkValue(parentDataEntity);
                    long branchId = DynamicObjectUtils.getPkValue(branch);
                    // Any row in the authorize-rule entity is enough to offer the auth-code route;
                    // with none, the cashier is told confirmation is not allowed.
                    DynamicObject data = QueryServiceHelper.queryOne("ocdbd_posauthorizerule", "id", null);
                    if (ObjectUtils.isEmpty(data)) {
                        NotificationUtil.showDefaultTipNotify("当前收银员没有赊销确认权限。", this.getView());
                        break;
                    }
                    // Confirmation then resumes asynchronously in closedCallBack once the modal
                    // returns "OK".
                    this.showAuthCodeForm(pkValue, branchId);
                    break;
                }
                this.confirmCreditPay(dataEntity, branch);
                break;
            case "btn_apply":
                // The apply form is shown through the parent view, and this dialog closes without
                // returning any payment data.
                this.showCreditTmpApplyForm();
                this.getView().close();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The id must match the listener created in checkCreditRule. A Yes answer returns the data
        // after checkAmount caps it at the receivable amount, without running checkCreditRule again:
        // Yes accepts the short balance, so the account's limits are not applied.
        if (StringUtils.equals(e.getCallBackId(), "creditpayconfirm") && e.getResult() == MessageBoxResult.Yes) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject creditAccount = DynamicObjectUtils.getDynamicObject(dataEntity, "creditaccountid");
            if (this.checkAmount(dataEntity, creditAccount, false)) {
                this.returnDataToParent();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = e.getActionId();
        // Only a string result from the auth-code modal is acted on; any other value or action id
        // is ignored.
        if (StringUtils.equals(actionId, "creditauthcodeclose") && returnData instanceof String) {
            String result = returnData.toString();
            if (StringUtils.equals(result, "OK")) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Same parent lookup as in click, so the branch used here matches the one the
                // direct confirm path would use.
                DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                if (StringUtils.equals(parentDataEntity.getDataEntityType().getName(), "ocpos_salepay")) {
                    parentDataEntity = this.getView().getParentView().getParentView().getModel().getDataEntity(true);
                }
                DynamicObject branch = DynamicObjectUtils.getDynamicObject(parentDataEntity, "salebranchid");
                this.confirmCreditPay(dataEntity, branch);
            }
        }
    }

    private void confirmCreditPay(DynamicObject dataEntity, DynamicObject branch) {
        String branchName = DynamicObjectUtils.getString(branch, "name");
        boolean isEnableCredit = DynamicObjectUtils.getBoolean(branch, "isenablecredit");
        DynamicObject creditAccount = DynamicObjectUtils.getDynamicObject(dataEntity, "creditaccountid");
        // Short-circuit order matters: when the rule check blocks or raises its Yes/No box,
        // checkAmount is not run and nothing is returned yet.
        boolean isRight = this.checkCreditAccount(creditAccount, isEnableCredit, branchName) && this.checkAmount(dataEntity, creditAccount, isEnableCredit);
        if (isRight) {
            this.returnDataToParent();
        }
    }

    private void showCreditTmpApplyForm() {
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        // isFromPos and bizbillno tell the apply form that it was opened from the POS and which
        // sale order it belongs to.
        customParams.put("isFromPos", Boolean.TRUE);
        DynamicObject creditAccount = (DynamicObject) this.getModel().getValue("creditaccountid");
        customParams.put("creditaccountid", DynamicObjectUtils.getPkValue(creditAccount));
        IFormView parentView = this.getView().getParentView();
        // The parent's bill number goes through formatStringToEmpty before it is passed on.
        String billNo = CommonUtil.formatStringToEmpty(parentView.getModel().getValue("billno"));
        customParams.put("bizbillno", billNo);
        BaseShowParameter parameter = FormShowUtils.openNewBaseData("", "ocdbd_credittmpapply", ShowType.MainNewTabPage, OperationStatus.ADDNEW, customParams);
        // The new tab is placed in the target named tab_add_apply.
        parameter.getOpenStyle().setTargetKey("tab_add_apply");
        parentView.showForm(parameter);
    }

    private void showAuthCodeForm(long pkValue, long branchId) {
        Map<String, Object> customParams = new HashMap<String, Object>(2);
        // The order id, branch and settle amount let the auth-code form show and check the amount
        // being authorized.
        customParams.put("Id", pkValue);
        customParams.put("salebranchid", branchId);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal creditAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "settleamount");
        customParams.put("settleamount", creditAmount);
        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_creditauthcode", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        // This action id is the one closedCallBack matches; the title bar is hidden.
        parameter.setCloseCallBack(new CloseCallBack(this, "creditauthcodeclose"));
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    private boolean checkCashierAuthItem(DynamicObject dataEntity, long authItemId) {
        try {
            DynamicObject cashier = DynamicObjectUtils.getDynamicObject(dataEntity, "cashier");
            // The role id is the primary key held in the cashier row's cashierid field.
            long cashierRoleId = DynamicObjectUtils.getPkValue(cashier, "cashierid");
            DynamicObjectCollection authItemData = PayUtil.getAuthItemData(cashierRoleId);
            if (CollectionUtils.isEmpty(authItemData)) {
                return false;
            }
            // Permission needs a row whose authority equals the requested item and whose isoperate
            // flag is set; a matching item without isoperate counts as missing.
            if (!authItemData.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "authority") == authItemId && DynamicObjectUtils.getBoolean(x, "isoperate"))) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            // Any failure while reading the role is shown to the user and treated as no
            // permission, which sends click down the auth-code branch.
            NotificationUtil.showDefaultTipNotify("当前收银员收银角色权限控制异常，无法进行赊销收款。", this.getView());
            return false;
        }
    }

    private void returnDataToParent() {
        // The keys below are the ones the parent payment form reads from the returned map.
        Map<String, Object> params = new HashMap<String, Object>(8);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal amount = DynamicObjectUtils.getBigDecimal(dataEntity, "settleamount");
        params.put("settleamount", amount);
        DynamicObject currency = DynamicObjectUtils.getDynamicObject(dataEntity, "settlecurrid");
        params.put("settlecurrid", currency);
        DynamicObject payWay = DynamicObjectUtils.getDynamicObject(dataEntity, "setllementid");
        params.put("setllementid", payWay);
        DynamicObject payWayType = DynamicObjectUtils.getDynamicObject(dataEntity, "paywaytypeid");
        params.put("paywaytypeid", payWayType);
        // The pay time is the server time when the payment is confirmed, not when the dialog
        // opened.
        params.put("paytime", TimeServiceHelper.now());
        DynamicObject account = DynamicObjectUtils.getDynamicObject(dataEntity, "creditaccountid");
        params.put("creditaccountid", account);
        // Data must be returned before close so the parent receives it in its close callback.
        this.getView().returnDataToParent(params);
        this.getView().close();
    }

    private boolean checkCreditAccount(DynamicObject creditAccount, boolean isEnableCredit, String branchName) {
        // When credit control is off for the branch, the credit rule is skipped entirely.
        if (!isEnableCredit) {
            return true;
        }
        // The rule is the one copied from the account in afterCreateNewData.
        DynamicObject creditRule = (DynamicObject) this.getModel().getValue("creditruleid");
        return this.checkCreditRule(creditAccount, creditRule, branchName);
    }

    private boolean checkAmount(DynamicObject dataEntity, DynamicObject creditAccount, boolean isEnableCredit) {
        BigDecimal settleAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "settleamount");
        BigDecimal minSettleAmount = this.getMinAmount(dataEntity, creditAccount, isEnableCredit);
        // Example: receivable 300, limit balance 200, single limit 250 gives a cap of 200, so a
        // settle amount of 300 is refused with a tip showing the currency sign and 200.
        if (settleAmount.compareTo(minSettleAmount) > 0) {
            DynamicObject currency = DynamicObjectUtils.getDynamicObject(dataEntity, "settlecurrid");
            String sign = DynamicObjectUtils.getString(currency, "sign");
            String tip = String.format("当前单据允许最大赊销金额为：%s%s", sign, minSettleAmount.stripTrailingZeros().toPlainString());
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            return false;
        }
        return true;
    }

    private boolean checkCreditRule(DynamicObject creditAccount, DynamicObject creditRule, String branchName) {
        String accountName = DynamicObjectUtils.getString(creditAccount, "name");
        DynamicObjectCollection ruleEntity = DynamicObjectUtils.getDynamicObjectCollection(creditRule, "entity");
        if (CollectionUtils.isEmpty(ruleEntity)) {
            NotificationUtil.showDefaultTipNotify(String.format("当前门店信用账户%s信用检查规则异常，无法进行赊销收款。", accountName), this.getView());
            return false;
        }
        // Only the rule row for the sale-order bill type applies; a rule with no such row blocks
        // the payment.
        DynamicObject ruleEntityRow = ruleEntity.stream().filter(x -> StringUtils.equals(DynamicObjectUtils.getStrPkValue(x, "billid"), "ocpos_saleorder")).findFirst().orElse(null);
        if (ObjectUtils.isEmpty(ruleEntityRow)) {
            NotificationUtil.showDefaultTipNotify(String.format("当前门店信用账户%s信用检查规则异常，无法进行赊销收款。", accountName), this.getView());
            return false;
        }
        BigDecimal overDueDays = DynamicObjectUtils.getBigDecimal(creditAccount, "overduedays");
        BigDecimal overDueAmount = DynamicObjectUtils.getBigDecimal(creditAccount, "overdueamount");
        BigDecimal limitBalance = DynamicObjectUtils.getBigDecimal(creditAccount, "limitbalance");
        boolean isCheckOverDays = DynamicObjectUtils.getBoolean(ruleEntityRow, "isckoverdays");
        boolean isCheckOverLimit = DynamicObjectUtils.getBoolean(ruleEntityRow, "isckoverlimit");
        // Overdue days and overdue amount count only when the rule enables their check, but a
        // limit balance of zero or less always counts.
        boolean daysIsOverDue = isCheckOverDays && overDueDays.compareTo(BigDecimal.ZERO) > 0;
        boolean limitIsOver = isCheckOverLimit && overDueAmount.compareTo(BigDecimal.ZERO) > 0;
        boolean balanceIsNull = limitBalance.compareTo(BigDecimal.ZERO) <= 0;
        boolean isOverDue = false;
        if (daysIsOverDue || limitIsOver || balanceIsNull) {
            isOverDue = true;
        }
        boolean isAllOverDue = false;
        if (daysIsOverDue && limitIsOver && balanceIsNull) {
            isAllOverDue = true;
        }
        String overProOfGist = DynamicObjectUtils.getString(ruleEntityRow, "overproofgist");
        // Basis "A" acts when any single condition holds, basis "B" only when all three hold.
        // Example: overdue days 3 with the days check on, balance 500 and no overdue amount
        // triggers control under "A" but passes under "B".
        boolean overDue = isOverDue && StringUtils.equals("A", overProOfGist);
        boolean allOverDue = isAllOverDue && StringUtils.equals("B", overProOfGist);
        if (!overDue && !allOverDue) {
            return true;
        }
        String ctrlGrade = DynamicObjectUtils.getString(ruleEntityRow, "controlgrade");
        boolean result = true;
        // Grade "A" asks the user, grade "B" refuses outright, and any other grade lets the
        // payment through.
        switch (ctrlGrade) {
            case "A": {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("creditpayconfirm", this);
                String tip = String.format("门店%s信用余额不足，或存在逾期应收账款，请确认是否继续赊销收款？点击是，可继续交易。", branchName);
                this.getView().showConfirm(tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                // False here only stops the current pass; a Yes answer completes the payment from
                // confirmCallBack.
                result = false;
                break;
            }
            case "B": {
                String tip = String.format("门店%s信用余额不足，或存在逾期应收账款，不允许赊销收款。", branchName);
                NotificationUtil.showDefaultTipNotify(tip, this.getView());
                result = false;
            }
        }
        return result;
    }

    private BigDecimal getMinAmount(DynamicObject dataEntity, DynamicObject creditAccount, boolean isEnableCredit) {
        BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount");
        if (isEnableCredit) {
            List<BigDecimal> list = new ArrayList<BigDecimal>();
            list.add(receivableAmount);
            BigDecimal limitBalance = DynamicObjectUtils.getBigDecimal(creditAccount, "limitbalance");
            list.add(limitBalance);
            BigDecimal singleLimitAmount = DynamicObjectUtils.getBigDecimal(creditAccount, "singlelimitamount");
            list.add(singleLimitAmount);
            // The cap is the smallest of receivable amount, limit balance and single-transaction
            // limit.
            return list.stream().min(Comparator.naturalOrder()).orElse(BigDecimal.ONE);
        }
        // Without branch credit control, the cap is the receivable amount alone.
        return receivableAmount;
    }
}
