/*
 * Handles the toolbar operations and popup round trips of the POS sales order bill form, including
 * its sales change (ocpos_salechange) and store pickup (ocpos_saleorder_store) forms.
 * beforeDoOperation runs the checks that can cancel save, submit, settle, discount, new row,
 * credit pay and store pickup. afterDoOperation opens the modal forms for coupons, gifts, points,
 * discounts, inventory, addresses, delivery changes, credit pay, invoices and member history. Each
 * modal is opened with a CloseCallBack action id, and closedCallBack routes the returned data back
 * into the entries of the model's data entity and then recalculates amounts. Settlement runs
 * doSettleOp, then either a direct pay record or the pay form, then settleClose, which queues the
 * settleafteraudit and srcRelease client callbacks that clientCallBack handles in that order;
 * credit pay runs beforeCreditPayOp, an optional confirm, showCreditPayForm and creditPayClose.
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.business.helper.CreditMangageHelper;
import kd.occ.ocdbd.common.util.StringUtil;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.business.saleorder.ReserveServiceHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderPushHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderReturnRuleHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.PayUtil;
import kd.occ.ocpos.common.util.PermissionUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every modal opened here registers a CloseCallBack with one of the action ids below, and
 * closedCallBack dispatches on that same string. A new popup therefore needs a constant or literal
 * here and a matching case there, or its returned data is silently ignored by the default branch.
 */
@SdkDeprecated
public class SalesOrderMenuActionEdit extends AbstractBillPlugIn {

    /**
     * Close-callback action ids. Each value must equal the id given to the CloseCallBack when the
     * form is shown, because closedCallBack matches them with a plain switch on e.getActionId().
     */
    private final static String ACTION_SETTLECLOSE = "settleclose";
    private final static String ACTION_TICKETSENDCLOSE = "ticketsendclose";
    private final static String ACTION_NEWVIPADDRESSCLOSE = "newvipaddressclose";
    private final static String ACTION_UPDATEVIPADDRESSCLOSE = "updatevipaddressclose";
    private final static String ACTION_GOODSSENDCLOSE = "goodssendclose";
    private final static String ACTION_INTEGRALSENDCLOSE = "integralsendclose";
    /**
     * Action id for the discount way popup; on close, discountWayClose rewrites line prices and
     * closedCallBack then recalculates share amounts.
     */
    private final static String ACTION_DISCOUNTWAYCLOSE = "discountwayclose";
    private final static String ACTION_CREDITPAYCLOSE = "creditpayclose";
    private final static String ACTION_DISTRIBUTIONCHANGECLOSE = "distributionchangeclose";
    /**
     * Callback id of the Yes/No prompt shown by checkCreditRule for control grade A;
     * confirmCallBack reopens the credit pay form under this id on Yes.
     */
    private final static String ACTION_CREDITPAYCONFIRM = "creditpayconfirm";
    /**
     * Logger used to trace the settle, audit and save steps by bill number, so a failed settlement
     * can be followed through its client callbacks.
     */
    private final static Log log = LogFactory.getLog(SalesOrderMenuActionEdit.class);
    /**
     * Same string as the literal passed by showUseTicketView when it opens the coupon list, so
     * both must change together.
     */
    private final static String ACTION_USETICKETCLOSE = "useticketclose";

    /**
     * Permission item id passed to PermissionUtil.checkPermission by checkSettlePerm, which guards
     * settle and credit pay.
     */
    private final static String PERM_SETTLEMENT = "18X97F3GNGE1";
    /**
     * Confirm callback ids for the deposit and final payment ratio checks. beforeDoOperation
     * builds them as "checkpolicy_callback_" plus the operation key, so each must end in save,
     * submit or settle to match.
     */
    private final static String KEY_CHECKPOLICY_CALLBACK_SAVE = "checkpolicy_callback_save";
    private final static String KEY_CHECKPOLICY_CALLBACK_SUBMIT = "checkpolicy_callback_submit";
    private final static String KEY_CHECKPOLICY_CALLBACK_SETTLE = "checkpolicy_callback_settle";
    /**
     * Client callback name queued after a successful settlement; clientCallBack then audits the
     * bill (or syncs a change bill) and re-enables the receivables button.
     */
    private final static String ACTION_SETTLEAFTERAUDIT = "settleafteraudit";
    /**
     * Key of the receivables button, disabled when settlement succeeds and re-enabled once the
     * follow-up audit callback has run.
     */
    private final static String KEY_BTRECEIVABLES = "btreceivables";



    /**
     * Runs before each form operation and cancels it through e.setCancel(true) when a check fails.
     * Each failing check shows its own message, so the cases below only cancel and return.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String opKey = op.getOperateKey();
        // The same entity object is read and edited in place by every case below, so later steps
        // see changes made by earlier ones, such as the cashier written by setCashier.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // Operation keys without a case here run with no extra checks.
        switch (opKey) {
            case "save":
            case "submit":
            case "settle": {
                String entityId = this.getView().getEntityId();
                // Settle-only checks run first; the shared checks below then apply to save, submit
                // and settle alike.
                if (StringUtils.equalsIgnoreCase(opKey, "settle")) {
                    String saleStatus = dataEntity.getString("salestatus");
                    // Sale status "S" marks a settled bill, so a second settle is refused before
                    // any cashier or permission work is done.
                    if (StringUtils.equalsIgnoreCase(saleStatus, "S")) {
                        NotificationUtil.showDefaultTipNotify("单据已结算，不能重复结算。", this.getView());
                        e.setCancel(true);
                        return;
                    }

                    // setCashier runs before the permission and return-rule checks, so the cashier
                    // may already be written to the database even when a later check cancels the
                    // settle.
                    setCashier(dataEntity);
                    // checkSettlePerm shows its own tip, so only the cancel is needed here.
                    if (!checkSettlePerm()) {
                        e.setCancel(true);
                        return;
                    }

                    // 校验退货规则
                    if (!checkReturnRule(dataEntity, entityId)) {
                        // checkReturnRule only validates sales change bills with a negative
                        // receivable amount; for every other case it returns true.
                        e.setCancel(true);
                        return;
                    }
                }

                // 检查收银员是否必填
                if (!checkCashierMustInput()) {
                    // Cashier is required unless the bill is a store bill type or its order source
                    // is D or E; see checkCashierMustInput.
                    e.setCancel(true);
                    return;
                }

                // 校验商品明细信息
                List<OperateErrorInfo> errorList = checkDepositValidate(dataEntity);
                // Deposit errors from all goods rows are collected first and shown together in one
                // OperationResult, so the user sees every offending row at once instead of one per
                // attempt.
                if (errorList.size() > 0) {
                    OperationResult errorResult = new OperationResult();
                    errorResult.setAllErrorInfo(errorList);
                    this.getView().showOperationResult(errorResult);
                    e.setCancel(true);
                    return;
                }

                // 定金比例、尾款比例检查提示
                if (!checkBookAndBalancePolicy(dataEntity, entityId, "checkpolicy_callback_" + opKey)) {
                    // The callback key passed here is one of the three checkpolicy_callback_
                    // constants; when the user answers Yes, confirmCallBack clears the changed
                    // flag and invokes the same operation again.
                    e.setCancel(true);
                    return;
                }

                // Rows whose goods id is 0 are dropped only after all checks pass, so the
                // operation itself carries no blank goods rows.
                removeBlankRow(dataEntity);

                // Submitting a draft ocpos_saleorder first runs a backend save; if that save fails
                // or returns null its result is shown and the submit is cancelled. Other entity
                // ids and non-draft bills submit directly.
                if (StringUtils.equals(opKey, "submit") && StringUtils.equals(entityId, "ocpos_saleorder")) {
                    String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
                    if (StringUtils.equals(billStatus, StatusEnum.DRAFT.getValue())) {
                        OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityId,
                                new DynamicObject[]{dataEntity}, OperateOption.create());
                        if (saveResult == null || !saveResult.isSuccess()) {
                            this.getView().showOperationResult(saveResult);
                            e.setCancel(true);
                        }
                    }
                }
                break;
            }

            // An empty goods entry shows an error and cancels the discount operation; the popup
            // itself is opened later in afterDoOperation.
            case "dodiscount": {
                DynamicObjectCollection entryData = this.getModel().getEntryEntity("goodsentryentity");
                if (CollectionUtils.isEmpty(entryData)) {
                    this.getView().showErrorNotification("请先维护商品明细信息。");
                    e.setCancel(true);
                }

                // 销售换货单仅支持部分进行折扣处理
                String entityId = this.getView().getEntityId();
                // Sales change bills also require the selected rows to be sale rows, checked by
                // saleChangeCheck.
                if ("ocpos_salechange".equals(entityId)) {
                    saleChangeCheck(e);
                }
                break;
            }

            // checkNewEntry returns false without any message when the bill type is empty, so the
            // new row is silently refused in that case.
            case "newgoodsentry":
                if (!checkNewEntry()) {
                    e.setCancel(true);
                }
                break;

            // beforeCreditPayOp may cancel the operation, but setCashier below still runs
            // afterwards and can still write the cashier.
            case "creditpay":
                // 赊销收款前检查数据完整性
                beforeCreditPayOp(e);
                // 默认收银员
                setCashier(dataEntity);
                break;

            // When any delivery row still needs a serial number, checkAndInputSerialNumber opens
            // the input form and cancels this operation; the storepickup close callback finishes
            // the work.
            case "storepickup":
                // 判断商品是否启用序列号管理
                checkAndInputSerialNumber(e);
                break;

            // On "new", CommonUtils.buildNewBillParams fills dimension data on the entity before
            // the new bill is created.
            case "new":
                // 复制新增须加到维度数据信息
                CommonUtils.buildNewBillParams(this, dataEntity);
                break;
        }
    }

    /**
     * Runs after an operation finishes. Only submit and settle look at the operation result; the
     * other keys only open their popup, regardless of the result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // The form id comes from the show parameter rather than the entity id, which is how the
        // store pickup form ocpos_saleorder_store is told apart from the normal sales order form.
        String formId = this.getView().getFormShowParameter().getFormId();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        switch (key) {
            case "submit":
                // A null result is treated as failure, so no auto-audit happens for it.
                if (result != null && result.isSuccess()) {
                    // 提交自动审核
                    afterSubmit(formId, dataEntity);
                }
                break;

            case "settle":
                // The settle flow runs only for forms other than ocpos_saleorder_store, and only
                // when the settle operation itself succeeded.
                if (result != null && result.isSuccess() && !StringUtils.equals(formId, "ocpos_saleorder_store")) {
                    // 门店自提单不走结算操作
                    doSettleOp(dataEntity);
                }
                break;

            // showSendView takes a type code: 1 sends coupons, 2 gifts, 3 points, 4 uses coupons;
            // all four share its row selection checks.
            case "manualcoupon":
                // 手工发券
                showSendView(1);
                break;

            case "manualsend":
                // 手工赠品
                showSendView(2);
                break;

            case "sendintegral":
                // 手工赠送积分
                showSendView(3);
                break;

            case "dodiscount":
                // 折扣处理
                showDiscountWay();
                break;

            case "searchinventory":
                // 库存查询
                showQueryInventory();
                break;

            case "newvipaddress":
                // 新增会员地址
                showVipAddressForm("ocpos_vipaddressnew", "newvipaddressclose");
                break;

            case "updatevipaddress":
                // 更新会员地址
                showVipAddressForm("ocpos_updatevipaddress", "updatevipaddressclose");
                break;

            case "dodistchange":
                // 修改配送信息
                showDistributionChangeForm();
                break;

            case "creditpay":
                // 赊销收款
                showCreditPayForm(dataEntity);
                break;

            case "douseticket":
                showSendView(4);
                break;

            case "doinvoice":
                // The invoice form can only open on a settled bill; showInvoiceInfoForm checks
                // sale status S first.
                showInvoiceInfoForm("ocpos_invoiceinfo", "invoiceinfoclose");
                break;

            case "dovipconsumedetail":
                showVipConsumeDetail(dataEntity);
                break;

            default:
                break;
        }
    }

    /**
     * Receives the data returned when a popup opened by this plugin closes, and applies it to the
     * model according to the action id given at open time.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // 获取响应操作
        String actionId = e.getActionId();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object returnData = e.getReturnData();
        // Null return data means the popup closed without a result; only the settle popup then
        // needs a refresh, so bill state changed by the pay form becomes visible.
        if (returnData == null) {

            // 用户手动关闭结算窗口时刷新单据
            if (StringUtils.equals(actionId, ACTION_SETTLECLOSE)) {
                this.getView().invokeOperation("refresh");
            }

            return;
        }

        // After coupon, point, discount and coupon-use changes the share amounts are recalculated
        // on the whole entity and the goods grid is redrawn, because each change alters how
        // discounts spread over the goods rows.
        switch (actionId) {
            case ACTION_TICKETSENDCLOSE:
                // 处理发券明细数据
                ticketSendClose(returnData);
                SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
                this.getView().updateView("goodsentryentity");
                break;

            case ACTION_GOODSSENDCLOSE:
                // 处理赠送商品明细数据
                sendGoodsClose(returnData);
                // sendGoodsClose refreshes its own grids and shares gift amounts itself, so no
                // recalculation follows here.
                break;

            case ACTION_INTEGRALSENDCLOSE:
                // 处理赠送积分明细数据
                integralSendClose(returnData);
                SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
                this.getView().updateView("goodsentryentity");
                break;

            case ACTION_DISCOUNTWAYCLOSE:
                // 处理折扣方式信息
                discountWayClose(returnData);
                SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
                this.getView().updateView("goodsentryentity");
                break;

            case ACTION_SETTLECLOSE:
                // 处理结算操作后信息
                settleClose(returnData);
                // settleClose ends with a status update and refresh of its own.
                break;

            case ACTION_NEWVIPADDRESSCLOSE:
            case ACTION_UPDATEVIPADDRESSCLOSE:
                // 处理会员地址操作后信息
                vipAddressClose(returnData);
                break;

            case ACTION_CREDITPAYCLOSE:
                // 处理赊销收款操作后信息
                creditPayClose(returnData);
                break;

            case ACTION_DISTRIBUTIONCHANGECLOSE:
                // 处理配送信息调整
                this.getView().updateView("salesorderdelivery");
                break;

            case ACTION_USETICKETCLOSE:
                // 处理抵扣券信息
                useTicketClose(returnData);
                SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
                this.getView().updateView("goodsentryentity");
                this.getView().updateView("useticketentity");
                break;

            // The serial number form returns Boolean true when entry is complete. Each goods row
            // with a non-zero lastbillid then has its upstream retail bill pushed to a delivery
            // order through the audit operation, one push per row, before the bill is refreshed.
            case "storepickup":
                if (returnData instanceof Boolean && (boolean) returnData) {
                    NotificationUtil.showDefaultSuccessNotification("序列号补录完成。", this.getView());
                    DynamicObjectCollection goodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
                    Object[] billIds = goodsEntry.stream().filter(s -> s.getLong("lastbillid") != 0).
                            map(s -> s.getLong("lastbillid")).toArray();
                    for (Object billId : billIds) {
                        AutoPushHelper.autoPushBill(billId, "ocococ_retailbill", "ocococ_deliveryorder",
                                "audit");
                    }

                    this.getView().invokeOperation("refresh");
                }
                break;

            // The discount handling popup was opened by checkReturnRuleDiscount during settlement;
            // its result continues the settle flow into the pay form.
            case "discounthandleclose":
                // 处理关闭优惠处理窗口后的动作
                discountHandleClose(returnData);
                break;

            case "invoiceinfoclose":
                // 处理关闭开发票资料窗口后的动作
                invoiceInfoClose(returnData);
                break;

            default:
                break;
        }
    }

    /**
     * Handles client callbacks queued with addClientCallBack. settleClose and doSettleOp queue
     * settleafteraudit and then srcRelease, so audit runs before the reservation release.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String actionId = e.getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        switch (actionId) {
            case ACTION_SETTLEAFTERAUDIT:

                // 结算操作完成后审核单据
                String billtype = DynamicObjectUtils.getString(dataEntity, "biztype");
                String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
                // Biz type "H" marks a change bill: it skips the audit and instead pushes the
                // settlement information to its downstream bills.
                if (!StringUtils.equalsIgnoreCase(billtype, "H")) {
                    log.info(String.format("零售单号%s带金额结算调审核操作", billNo));
                    settleAfterAudit(dataEntity);
                } else {
                    log.info(String.format("零售单号%s带金额结算调换货单同步更新下游", billNo));
                    // 换货单不走审核操作，同步更新下游单据的结算信息
                    SaleOrderPushHelper.updateChangeBillTargartFinEntity(dataEntity);
                }

                // 调审核操作退出后，设置按钮状态
                this.getView().setEnable(Boolean.TRUE, "btreceivables");
                // The receivables button re-enabled just above was disabled when settlement
                // succeeded; the status update and refresh then show the audited state.
                FormShowUtils.updateBillStatus(this);
                this.getView().invokeOperation("refresh");

                long orgId = DynamicObjectUtil.getPkValue(dataEntity, "bizorgid");
                long branchId = DynamicObjectUtil.getPkValue(dataEntity, "salebranchid");
                // Printing is decided per organization and branch by system parameter, read after
                // the audit so the preview shows the final state.
                boolean isAutoPrint = SystemParamUtil.getIsAutoPrint(orgId, branchId);
                if (isAutoPrint) {
                    this.getView().invokeOperation("printpreview");
                }

                break;
            // 零售单释放预留
            case "srcRelease":
                // An empty result map means there is nothing to report, so the callback ends
                // quietly; otherwise releaseResult false shows the returned errorMsg text.
                Map<String, Object> releaseResult = ReserveServiceHelper.release(dataEntity);
                if (CollectionUtils.isEmpty(releaseResult)) {
                    return;
                }

                boolean isSuccess = CommonUtil.formatObjectToBoolean(releaseResult.get("releaseResult"));
                if (!isSuccess) {
                    String errorMsg = CommonUtil.formatStringToEmpty(releaseResult.get("errorMsg"));
                    this.getView().showErrorNotification(errorMsg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles answers to Yes/No prompts; the callback id says which prompt was answered.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String key = e.getCallBackId();

        switch (key) {
            case ACTION_CREDITPAYCONFIRM:
                // 提示继续赊销收款处理
                if (e.getResult() == MessageBoxResult.Yes && checkSettlePerm() && checkCashierRole(dataEntity)) {
                    showCreditPayForm(dataEntity);
                }
                break;

            case KEY_CHECKPOLICY_CALLBACK_SAVE:
                // The changed flag is cleared before save is invoked again;
                // checkBookAndBalancePolicy returns true at once when that flag is set, and with
                // it cleared the ratio checks run on the re-invoked operation.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    // 需要重新保存下数据状态
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("save");
                }
                break;

            case KEY_CHECKPOLICY_CALLBACK_SUBMIT:
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    // 需要重新保存下数据状态
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("submit");
                }
                break;
            case KEY_CHECKPOLICY_CALLBACK_SETTLE:
                // Same re-invoke pattern as save and submit, for the settle confirmation built
                // from the checkpolicy_callback_ prefix.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("settle");
                }
                break;


            default:
                break;
        }
    }

    /**
     * Sets the cashier to the enabled channel user that belongs to the bill's sale branch and the
     * current system user. Unsaved bills (primary key 0) are skipped. On a match the cashier is
     * set on both the entity and the model, and the bill is written to the database at once
     * through SaveServiceHelper.update.
     */
    private void setCashier(DynamicObject dataEntity) {
        long pkId = DynamicObjectUtil.getPkValue(dataEntity);
        if (pkId == 0L) {
            return;
        }

        long branchId = DynamicObjectUtils.getPkValue(dataEntity,"salebranchid");
        QFilter qFilter = new QFilter("owner", "=", branchId);
        qFilter.and("sysuser", "=", Long.valueOf(UserServiceHelper.getCurrentUserId()));
        qFilter.and("enable", "=", "1");
        // 查看授权获取收银员
        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", qFilter.toArray());
        long userId = DynamicObjectUtils.getPkValue(channelUser);
        // An id of 0 means no channel user matched, and the bill's current cashier stays
        // unchanged.
        if (userId > 0L) {
            DynamicObject cashier = BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "ocdbd_channeluser");
            dataEntity.set("cashier", cashier);
            this.getView().getModel().setValue("cashier", cashier);

            // 保存数据
            SaveServiceHelper.update(dataEntity);
        }
    }

    /**
     * 校验退货明细优惠金额处理逻辑
     * @param dataEntity 当前单据数据
     * @param entityId 当前单据类型
     * @return true:已弹出优惠处理界面 false:无需处理优惠金额
     */
    private boolean checkReturnRuleDiscount(DynamicObject dataEntity, String entityId) {
        // 仅支持销售换货单退货
        if (!StringUtils.equals(entityId, "ocpos_salechange")) {
            return false;
        }

        // 封装整单维度参数
        Map<String, Object> mapResult = SaleOrderHelper.getReturnRuleDiscountAmount(dataEntity, true);
        if (mapResult == null) {
            return false;
        }

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // The return discount handling way is a system parameter of the business org and branch,
        // passed on to the popup as text.
        String retDiscountHandleWay = SystemParamUtil.getRetDiscountHandleWay(bizOrgId, branchId).toString();

        BigDecimal giftDiscountAmount = CommonUtil.formatObjectToDecimal(mapResult.get("giftdiscountamount"));
        BigDecimal ticketDiscountAmt = CommonUtil.formatObjectToDecimal(mapResult.get("coupondiscount"));
        BigDecimal integralDiscountAmt = CommonUtil.formatObjectToDecimal(mapResult.get("integraldistamount"));
        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(mapResult.get("receivableamount"));
        // The two return mode values are read with toString, so getReturnRuleDiscountAmount must
        // include both keys whenever it returns a map.
        String pointReturnMode = mapResult.get("pointreturnmode").toString();
        String ticketReturnMode = mapResult.get("cashcouponreturnmode").toString();
        Map<String, BigDecimal> mapGiftValue = new HashMap<>(0);
        Object oGiftValue = mapResult.get("giftvalue");
        // giftvalue is passed on only when it is a Map; anything else leaves it an empty map.
        if (oGiftValue instanceof  Map<?, ?>) {
            mapGiftValue = (Map) oGiftValue;
        }

        // 弹出优惠处理界面进行折扣处理
        showDiscountHandle(giftDiscountAmount, ticketDiscountAmt, integralDiscountAmt, receivableAmount,
                pointReturnMode, ticketReturnMode, mapGiftValue, retDiscountHandleWay);
        // Returning true tells doSettleOp not to open the pay form; the pay form opens later from
        // discountHandleClose once the user picks a handling way.
        NotificationUtil.showDefaultTipNotify("当前退货商品存在赠品、赠券、赠积分，请选择处理方式", this.getView());
        return true;
    }

    /**
     * 展示折扣处理弹窗 ocpos_discounthandle
     * @param giftDiscountAmt 赠品抵扣额
     * @param ticketDiscountAmt 抵扣券优惠额
     * @param integralDiscountAmt 会员积分抵扣额
     * @param receivableAmount 原单应收金额
     * @param pointReturnMode 累计积分方式
     * @param ticketReturnMode 累计抵扣券方式
     * @param retDiscountHandleWay 退货金额处理方式
     */
    private void showDiscountHandle(BigDecimal giftDiscountAmt, BigDecimal ticketDiscountAmt, BigDecimal integralDiscountAmt,
                                    BigDecimal receivableAmount, String pointReturnMode, String ticketReturnMode,
                                    Map<String, BigDecimal> mapGiftValue, String retDiscountHandleWay) {
        // Builds the parameters of the discount handling popup; the amounts and modes come
        // straight from checkReturnRuleDiscount.
        Map<String, Object> customParams = new HashMap<>(0);

        // 赠品抵扣额
        customParams.put("giftdiscountamount", giftDiscountAmt);
        // 抵扣券优惠额
        customParams.put("coupondiscount", ticketDiscountAmt);
        // 会员积分抵扣额
        customParams.put("integraldistamount", integralDiscountAmt);
        // The original bill's receivable amount is passed under the key srcamount.
        customParams.put("srcamount", receivableAmount);
        // 累计积分方式
        customParams.put("pointreturnmode", pointReturnMode);
        // 累计抵扣券方式
        customParams.put("cashcouponreturnmode", ticketReturnMode);
        // 退货金额优惠处理选项
        customParams.put("retdiscounthandleway", retDiscountHandleWay);

        // The gift value map is sent as a fastjson string, because the popup receives it as text
        // rather than as a Map.
        String giftValueData = JSONObject.toJSON(mapGiftValue).toString();
        customParams.put("giftvalue", giftValueData);

        FormShowParameter formShowParameter = FormShowUtils.openNewForm("优惠处理",
                "ocpos_discounthandle", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        // Closing this popup routes through closedCallBack to discountHandleClose, which opens the
        // pay form.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "discounthandleclose"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 检查商品是否启用序列号管理
     *
     * @param e
     */
    private void checkAndInputSerialNumber(BeforeDoOperationEventArgs e) {
        // Collects one map per delivery row that still needs serial numbers: the goods' inventory
        // material has serial control enabled, the row has no serial number yet, and its delivery
        // quantity is not 0.
        List<Map<String, Object>> data = new ArrayList<>(10);
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryEntity, "materialinv");
            // Rows whose inventory material has no serial control are skipped without looking at
            // their delivery rows.
            boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
            if (isEnableSerial) {
                // 序列号启用检查
                DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
                if (CollectionUtils.isEmpty(deliveryEntities)) {
                    continue;
                }

                // 交货明细序列号输入:deliversaleqty的值为0的行不弹出填写商品序列号的界面
                for (DynamicObject deliveryEntity : deliveryEntities) {
                    // A delivery row that already has a serial number is skipped, so after a
                    // successful entry the next storepickup proceeds without the popup.
                    String sn = DynamicObjectUtils.getString(deliveryEntity, "deliveryserialnumber");
                    if (StringUtils.isBlank(sn)) {
                        int deliverSaleQty = DynamicObjectUtils.getInt(deliveryEntity, "deliversaleqty");
                        if (deliverSaleQty == 0) {
                            continue;
                        }
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("deliversaleqty", deliverSaleQty);
                        map.put("delivergoodsid", DynamicObjectUtils.getPkValue(deliveryEntity, "delivergoodsid"));
                        map.put("deliverymaterial", DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial"));
                        map.put("inventoryorgid", DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid"));
                        map.put("erpstockid", DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid"));
                        // Primary keys of the bill and of the goods row let the serial number form
                        // write back to the right row; the entity id is fixed to ocpos_saleorder
                        // whichever form is open.
                        map.put("PrimaryKeyValue", dataEntity.getPkValue());
                        map.put("EntryPrimaryKeyValue", entryEntity.getPkValue());
                        map.put("EntityId", "ocpos_saleorder");
                        data.add(map);
                    }
                }
            }
        }


        // With nothing to fill in, the storepickup operation runs normally; otherwise the form
        // opens and the operation is cancelled until the storepickup close callback completes it.
        if (!data.isEmpty()) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ocpos_inputserialnumber");
            formShowParameter.setCustomParam("data", data);

            formShowParameter.setCloseCallBack(new CloseCallBack(this, "storepickup"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);

            // 取消订单的流转到出库单
            e.setCancel(true);
        }
    }

    /**
     * 销售换货单校验是否处理行
     *
     * @param e
     */
    private void saleChangeCheck(BeforeDoOperationEventArgs e) {
        // Sales change bills allow discount handling only on sale rows, where saleoption "0" marks
        // a row that may not be chosen.
        EntryGrid entryGrid = this.getView().getControl("goodsentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // No selection shows a tip and cancels.
        if (selectRows.length == 0) {
            NotificationUtil.showDefaultTipNotify("请选择要处理的数据。", this.getView());
            e.setCancel(true);
        } else if (selectRows.length > 1) {
            // With several rows selected, one row with saleoption "0" is enough to cancel the
            // whole discount operation.
            boolean sale = Arrays.stream(selectRows).anyMatch(row -> "0".equals(this.getModel().getEntryRowEntity("goodsentryentity", row).getString("saleoption")));
            if (sale) {
                NotificationUtil.showDefaultTipNotify("仅支持销售行选择折扣处理。", this.getView());
                e.setCancel(true);
            }
        } else {
            // With exactly one selected row, the grid's current row index is checked instead of
            // the selection array.
            int index = this.getModel().getEntryCurrentRowIndex("goodsentryentity");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
            if ("0".equals(entryRowEntity.getString("saleoption"))) {
                NotificationUtil.showDefaultTipNotify("仅支持销售行选择折扣处理。", this.getView());
                e.setCancel(true);
            }
        }
    }

    /**
     * Opens the delivery change form after checking that every selected delivery row can still be
     * changed.
     */
    private void showDistributionChangeForm() {
        EntryGrid entryGrid = this.getView().getControl("salesorderdelivery");
        int[] rowIndexes = entryGrid.getSelectRows();
        // No selection shows a tip and leaves the form closed.
        if (rowIndexes == null || rowIndexes.length == 0) {
            NotificationUtil.showDefaultTipNotify("请选择需要调整的配送明细信息。", this.getView());
            return;
        }

        // 选中的送货明细信息是否已配送出库完；
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
        // Each selected delivery row is checked against its parent goods row; the first row that
        // fails shows its error and stops, so the form never opens with a mix of valid and invalid
        // rows.
        for (int rowIndex : rowIndexes) {
            DynamicObject data = this.getView().getModel().getEntryRowEntity("salesorderdelivery", rowIndex);
            DynamicObject doParent = (DynamicObject) data.getParent();
            BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(doParent, "mustretqty");
            boolean isDelivery = DynamicObjectUtils.getBoolean(data,"deliverisdelivery");

            // 1、已做退货，将“必退数量”设置为0，代表商品已退完，不可做配送调整。
            // 2、未做退货，但通过配送单做转销售行，转销售的数量需要在“必退数量”中扣减，故也需要校验。
            if (!isDelivery || mustRetQty.abs().compareTo(BigDecimal.ZERO) == 0) {
                // A row fails when its delivery flag is off or the parent's must-return quantity
                // is 0 (for example mustretqty 0 after a full return); the abs call makes a
                // negative quantity pass just like a positive one.
                this.getView().showErrorNotification(String.format("订单号：%s，当前选择的商品已退或已转销完，无需进行配送调整。", billNo));
                return;
            }
        }

        Map<String, Object> customParams = new HashMap<>(0);
        // 父级类型 0：销售单
        customParams.put("parentformtype", "0");
        // 当前单据标识
        customParams.put("EntityNumber", "ocpos_saleorder");
        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_distributionchange", ShowType.Modal,
                null, customParams);

        parameter.setShowTitle(true);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_DISTRIBUTIONCHANGECLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the new or update address form for the bill's member; without a member a tip is shown
     * and nothing opens.
     */
    private void showVipAddressForm(String fromId, String actionId) {
        Map<String, Object> customParams = new HashMap<>(4);
        DynamicObject member = (DynamicObject) this.getModel().getValue("member");
        if (ObjectUtils.isEmpty(member)) {
            NotificationUtil.showDefaultTipNotify("请先录入会员信息。", this.getView());
            return;
        }

        customParams.put("member", DynamicObjectUtils.getPkValue(member));
        FormShowParameter parameter = FormShowUtils.openNewForm("",
                fromId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    /**
     * Copies the customer name, phone, administrative division and address returned by the address
     * form onto the model. Each field is set only when its value is present, so missing keys leave
     * the current value unchanged. The values must be strings.
     */
    private void vipAddressClose(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, String> mapData = (Map<String, String>) returnData;
            String customerName = mapData.get("customername");
            if (customerName != null) {
                this.getView().getModel().setValue("customername", customerName);
            }

            String customerPhone = mapData.get("customerphone");
            if (customerPhone != null) {
                this.getView().getModel().setValue("customerphone", customerPhone);
            }

            String adminDivisionId = mapData.get("admindivisionid");
            if (adminDivisionId != null) {
                this.getView().getModel().setValue("admindivisionid", adminDivisionId);
            }

            String address = mapData.get("customeraddress");
            if (address != null) {
                this.getView().getModel().setValue("customeraddress", address);
            }
        }
    }

    // 显示电子券抵扣列表
    private void showUseTicketView() {
        // Opens the coupon-use list with the goods, existing coupon-use rows and the comma-joined
        // seq numbers of the non-gift rows the coupons may apply to.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocpos_useticketlist");

        // 获取传递参数信息
        DynamicObject saleOrder = this.getModel().getDataEntity(true);
        DynamicObjectCollection docUseTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
                "useticketentity");
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
                "goodsentryentity");
        // A bill with no goods rows leaves the method without any message.
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }

        // 获取选中的商品行
        EntryGrid entryGrid = this.getView().getControl("goodsentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        String goodsSeq = "";
        // Selected non-gift rows give the seq list; for example rows with seq 1, 2 and 3 selected
        // where row 2 is a gift give "1,3". With no selection every non-gift row's seq is joined,
        // including rows without goods.
        if (selectRows != null && selectRows.length > 0) {
            // 使用电子券，仅支持非赠品行
            for (int rowIndex : selectRows) {
                DynamicObject goodsEntry = docGoodsEntry.get(rowIndex);
                boolean isPresent = DynamicObjectUtils.getBoolean(goodsEntry, "ispresent");
                if (!isPresent) {
                    String seq = DynamicObjectUtils.getString(goodsEntry, "seq");
                    if (StringUtils.isEmpty(goodsSeq)) {
                        goodsSeq = seq;
                    } else {
                        goodsSeq = goodsSeq + "," + seq;
                    }
                }
            }
        } else {
            // 获取所有非赠品行商品
            Object[] seqs = docGoodsEntry.stream().filter(x -> !DynamicObjectUtils.getBoolean(x, "ispresent"))
                    .map(x -> DynamicObjectUtils.getString(x, "seq")).toArray();
            goodsSeq = StringUtils.join(seqs, ",");
        }

        // 为空信息提示没有选择非赠品行
        if (StringUtils.isEmpty(goodsSeq)) {
            NotificationUtil.showDefaultTipNotify("请选择非赠品行商品。", this.getView());
            return;
        }

        // 获取商品数据
        String goodsData = DynamicObjectSerializeUtil.serialize(docGoodsEntry.stream()
                        .filter(x -> DynamicObjectUtils.getPkValue(x, "goodsid") > 0L).toArray(),
                docGoodsEntry.getDynamicObjectType());
        String useTicketData = DynamicObjectSerializeUtil.serialize(docUseTicketEntry.toArray(),
                docUseTicketEntry.getDynamicObjectType());
        long bizOrgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
        long memberId = DynamicObjectUtils.getPkValue(saleOrder, "member");
        long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
        long currencyId = DynamicObjectUtils.getPkValue(saleOrder, "currencyid");

        parameter.setCustomParam("useticketentity", useTicketData);
        parameter.setCustomParam("goodsentryentity", goodsData);
        parameter.setCustomParam("bizorgid", bizOrgId);
        parameter.setCustomParam("salebranchid", branchId);
        parameter.setCustomParam("member", memberId);
        parameter.setCustomParam("currencyid", currencyId);
        parameter.setCustomParam("seq", goodsSeq);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closes with useticketclose, handled by useTicketClose, which appends the chosen coupons.
        parameter.setCloseCallBack(new CloseCallBack(this, "useticketclose"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the invoice form only when the bill's sale status is S, ignoring case. The current
     * invoice fields are passed in so the form opens prefilled; its result is written back by
     * invoiceInfoClose.
     */
    private void showInvoiceInfoForm(String formId, String actionId) {
        Map<String, Object> customParams = new HashMap<>(4);
        Object salestatus = this.getModel().getValue("salestatus");
        if (ObjectUtils.isEmpty(salestatus) || (!StringUtils.equalsIgnoreCase(salestatus.toString(), "S"))) {
            NotificationUtil.showDefaultTipNotify("请先结算完成，才能开发票。", this.getView());
            return;
        }
        // 初始化客户开票信息
        customParams.put("openquotype", this.getModel().getValue("openquotype"));
        customParams.put("name", this.getModel().getValue("name"));
        customParams.put("phonenumber", this.getModel().getValue("phonenumber"));
        customParams.put("invoicetype", this.getModel().getValue("invoicetype"));
        customParams.put("email", this.getModel().getValue("email"));
        customParams.put("enterprisename", this.getModel().getValue("enterprisename"));
        customParams.put("taxnumber", this.getModel().getValue("taxnumber"));
        customParams.put("enterpriseaddr", this.getModel().getValue("enterpriseaddr"));
        customParams.put("enterprisetel", this.getModel().getValue("enterprisetel"));
        customParams.put("bank", this.getModel().getValue("bank"));
        customParams.put("bankaccount", this.getModel().getValue("bankaccount"));
        customParams.put("enterprisephone", this.getModel().getValue("enterprisephone"));
        customParams.put("enterpriseemail", this.getModel().getValue("enterpriseemail"));

        FormShowParameter parameter = FormShowUtils.openNewForm("",
                formId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);

    }

    /**
     * 检查定金比例、尾款比例是否变更
     *
     * @param dataEntity 当前单据数据
     * @param entityId   当前单据类型
     * @param opKey      确认回调标识
     * @return true 符合要求 false 需要变更
     */
    private boolean checkBookAndBalancePolicy(DynamicObject dataEntity, String entityId, String opKey) {
        // 单据是否被修改
        boolean isDataChange = this.getView().getModel().getDataChanged();
        // A bill with unsaved changes skips the ratio checks here; confirmCallBack clears that
        // flag before re-invoking the operation so the checks run on the re-invoked call.
        if (isDataChange || !"ocpos_saleorder".equals(entityId)) {
            return true;
        }

        boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");

        boolean isBillTypeOK = (isNotConfirm || billTypeId == BillTypeEnum.CREDIT.getId()
                || billTypeId == BillTypeEnum.RESERVEFINAL.getId());

        // 不进行审核操作的单据、不符合要求单据类型不做处理
        if (isBillTypeOK) {
            return true;
        }

        // 系统参数信息
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // Both policies are system parameters per org and branch; with neither enabled the check
        // passes.
        boolean isEnableBookPolicy = CommonUtil.formatObjectToBoolean(
                SystemParamUtil.getSystemParamValue(orgId, branchId, "isenablebookpolicy"));
        boolean isEnableBalancePolicy = CommonUtil.formatObjectToBoolean(
                SystemParamUtil.getSystemParamValue(orgId, branchId, "isenablebalancepolicy"));

        // 不进行比例变调整时不做处理
        if (!isEnableBookPolicy && !isEnableBalancePolicy) {
            return true;
        }

        // 校验定金比例是否变更
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return true;
        }

        // seq counts goods rows from 1 by position for the message text; it does not read the
        // row's seq field.
        int seq = 0;
        for (DynamicObject entryRow : entryEntity) {
            seq++;
            boolean isBook = DynamicObjectUtils.getBoolean(entryRow, "isbook");
            BigDecimal depositscale = entryRow.getBigDecimal("depositscale");
            BigDecimal finalpaymentScale = entryRow.getBigDecimal("finalpaymentscale");
            // Book rows are checked against the deposit ratio when the book policy is on. Non-book
            // rows are checked against the final payment ratio when the balance policy is on and
            // the bill type is not FINAL.
            if (isEnableBookPolicy && isBook) {
                String tip = SaleAmountHelper.depositScaleChanged(this.getView(), dataEntity, entryRow, opKey, depositscale);
                // A non-blank tip from the helper stops at the first offending row. opKey is one
                // of the checkpolicy_callback_ ids handled in confirmCallBack.
                if (!StringUtils.isBlank(tip)) {
                    this.getView().showErrorNotification(String.format("第%d行商品明细：" + tip, seq));
                    return false;
                } else {
                    // Even with no tip, a non-blank PageCache_depositscale entry stops the
                    // operation; the ratio helper is called with opKey and this page cache, and a
                    // Yes answer re-invokes the operation through confirmCallBack.
                    String pageCacheValue = this.getPageCache().get("PageCache_depositscale");
                    if (StringUtils.isNotBlank(pageCacheValue)) {
                        return false;
                    }
                }
            } else if (billTypeId != BillTypeEnum.FINAL.getId() && isEnableBalancePolicy && !isBook) {
                String tip = SaleAmountHelper.finalPaymentScaleChanged(this.getView(), dataEntity, entryRow, opKey, finalpaymentScale);
                if (!StringUtils.isBlank(tip)) {
                    this.getView().showErrorNotification(String.format("第%d行商品明细：" + tip, seq));
                    return false;
                } else {
                    // Same page cache rule as the deposit branch, keyed
                    // PageCache_finalpaymentscale.
                    String pageCacheValue = this.getPageCache().get("PageCache_finalpaymentscale");
                    if (StringUtils.isNotBlank(pageCacheValue)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    // 显示库存查询
    private void showQueryInventory() {
        // Opens the available-inventory list for the sale branch. With rows selected it also
        // passes their goods ids and a list of stock orgs to query; with no selection only the
        // branch, the currency and the extra quantity flag are passed.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("ocpos_valiableinv_stand");
        DynamicObject branch = (DynamicObject) this.getModel().getValue("salebranchid");
        long branchId = DynamicObjectUtils.getPkValue(branch);
        listShowParameter.setCustomParam("owner", branchId);
        EntryGrid entryGrid = this.getView().getControl("goodsentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> stockOrgIds = new ArrayList<>();
        // Goods ids go into a set, so a goods item on several selected rows is sent once. Stock
        // orgs come from the delivery rows whose inventory org id is above 0.
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("goodsentryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                Set<Long> itemIds = new HashSet<>();
                for (int selectRow : selectRows) {
                    DynamicObject entryRow = entryEntity.get(selectRow);
                    long goodsId = DynamicObjectUtils.getPkValue(entryRow, "goodsid");
                    if (goodsId > 0L) {
                        itemIds.add(goodsId);
                    }

                    // 获取配送明细中的库存组织，查询时带上库存范围
                    DynamicObjectCollection deliveryEntity = entryRow.getDynamicObjectCollection("salesorderdelivery");
                    stockOrgIds.addAll(deliveryEntity.stream()
                            .filter(p -> DynamicObjectUtils.getPkValue(p, "inventoryorgid") > 0L)
                            .map(q -> DynamicObjectUtils.getPkValue(q, "inventoryorgid"))
                            .collect(Collectors.toList()));

                }

                // 传递选中的商品
                listShowParameter.setCustomParam("itemIdSet", itemIds);
            }

            // 按库存查询范围参数确定查询的库存组织
            long saleOrgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
            // Range "0" with no stock org found uses the sale org's default inventory org, or the
            // sale org itself when the default is 0; for example default 0 and sale org 1001 give
            // [1001]. Otherwise the distinct stock orgs are used, or an empty list under any other
            // range.
            String invQueryRange = SystemParamUtil.getInvQueryRange(saleOrgId, branchId);
            List<Long> invOrgIds;
            if (StringUtils.equals(invQueryRange, "0")) {
                if (CollectionUtils.isEmpty(stockOrgIds)) {
                    // 未取到库存组织时取默认库存组织，未配置默认组织时取销售组织
                    long stockOrgId = InventoryUtils.getDefaultInvOrgId(saleOrgId);
                    invOrgIds = Collections.singletonList(stockOrgId == 0L ? saleOrgId : stockOrgId);
                } else {
                    // 取商品配送明细对应的库存组织进行查询
                    invOrgIds = stockOrgIds.stream().distinct().collect(Collectors.toList());
                }
            } else {
                if (!CollectionUtils.isEmpty(stockOrgIds)) {
                    invOrgIds = stockOrgIds.stream().distinct().collect(Collectors.toList());
                } else {
                    invOrgIds = new ArrayList<>();
                }
            }

            listShowParameter.setCustomParam("stockOrgId", invOrgIds);
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currencyid");
        long currencyId = DynamicObjectUtils.getPkValue(currency);
        // Currency is passed only when the bill has one.
        if (currencyId > 0L) {
            listShowParameter.setCustomParam("currency", currencyId);
        }

        listShowParameter.setCustomParam("extQTyShow", Boolean.TRUE);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 显示发券界面、显示赠品、赠送积分、使用电子券功能
     *
     * @param type 1手工发券 2手工赠品 3赠送积分 4使用电子券
     */
    private void showSendView(int type) {
        // 1、判断是否勾选了商品；
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = this.getView().getControl("goodsentryentity");
        int[] selRow = entryGrid.getSelectRows();
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");

        // 1.1、没有勾选时，校验是否录入了商品；
        DynamicObjectCollection goodsEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        List<DynamicObject> goodsData;
        // With no selection, at least one row must have goods; goodsData stays empty, which the
        // popups receive as no selection.
        if (selRow == null || selRow.length <= 0) {
            if (goodsEntities.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x, "goodsid") > 0L)) {
                this.getView().showMessage("请先录入商品信息。");
                return;
            }

            goodsData = new ArrayList<>(0);
        } else {
            int emptyGoodsCnt = 0;
            goodsData = new ArrayList<>(selRow.length);
            StringBuilder sbMsg = new StringBuilder();
            for (int row : selRow) {
                DynamicObject doGoodsItem = goodsEntities.get(row);
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(doGoodsItem, "goodsid");
                boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsItem, "ispresent");
                // A selected gift row stops at once with its own message, before the other rows
                // are checked.
                if (isPresent) {
                    this.getView().showMessage("不能勾选赠品，请重新选择。");
                    return;
                }

                // 如果商品单为商品换货单，只能选择销售行
                if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                    String saleOption = DynamicObjectUtils.getString(doGoodsItem, "saleoption");
                    if (!StringUtils.equals("1", saleOption)) {
                        String seq = DynamicObjectUtils.getString(doGoodsItem, "seq");
                        sbMsg.append(String.format("所选商品明细第%s行不为销售行。", seq));
                        continue;
                    }
                }

                // 非空校验
                if (!ObjectUtils.isEmpty(goods)) {
                    goodsData.add(doGoodsItem);
                } else {
                    emptyGoodsCnt++;
                }
            }

            if (sbMsg.length() > 0) {
                this.getView().showMessage(sbMsg.toString());
                return;
            } else if (emptyGoodsCnt > 0) {
                this.getView().showMessage("请先录入所选行的商品信息。");
                return;
            }
        }

        // 筛选可赠送的非赠品商品行
        DynamicObjectCollection docGoodsEntry = new DynamicObjectCollection(goodsEntities.getDynamicObjectType(), this);
        for (DynamicObject goodsEntry : goodsEntities) {
            long lGoodsId = DynamicObjectUtils.getPkValue(goodsEntry, "goodsid");
            boolean isPresent = DynamicObjectUtils.getBoolean(goodsEntry, "ispresent");
            if (lGoodsId > 0L && !isPresent) {
                // 商品换货单，仅允许售出行进行赠送
                if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                    String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");
                    if (StringUtils.equals("1", saleOption)) {
                        docGoodsEntry.add(goodsEntry);
                    }
                } else {
                    docGoodsEntry.add(goodsEntry);
                }
            }
        }

        switch (type) {
            case 1:
                showTicketSend(dataEntity, docGoodsEntry, goodsData);
                break;

            case 2:
                showManualSend(dataEntity, docGoodsEntry, goodsData);
                break;

            case 3:
                showIntegralSend(dataEntity, docGoodsEntry, goodsData);
                break;

            // Type 4 ignores the prepared lists; showUseTicketView reads the grid selection again
            // after the checks above have passed.
            case 4:
                // 显示抵扣券界面
                showUseTicketView();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the coupon send form with the member, the goods rows that have goods, the selected
     * rows and the coupon send rows already on the bill, all row data serialized with the goods
     * entry type. The result comes back through ticketSendClose.
     */
    private void showTicketSend(DynamicObject dataEntity, DynamicObjectCollection goodsEntities,
                                List<DynamicObject> goodsData) {
        Map<String, Object> customParams = new HashMap<>(4);
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        String goodsEntitiesData = DynamicObjectSerializeUtil.serialize(
                goodsEntities.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "goodsid") > 0L).toArray(),
                goodsEntities.getDynamicObjectType());
        String goodsSelectData = DynamicObjectSerializeUtil.serialize(goodsData.toArray(),
                goodsEntities.getDynamicObjectType());

        customParams.put("member", member);
        customParams.put("goodsentryentity", goodsEntitiesData);
        customParams.put("goodsselectentity", goodsSelectData);
        customParams.put("biztype", dataEntity.getString("biztype"));

        DynamicObjectCollection docTicketSendEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
                "ticketsendentity");
        String ticketSendData = DynamicObjectSerializeUtil.serialize(docTicketSendEntry.toArray(),
                docTicketSendEntry.getDynamicObjectType());
        customParams.put("ticketsendentity", ticketSendData);
        FormShowParameter parameter = FormShowUtils.openNewForm("",
                "ocpos_ticketsend", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_TICKETSENDCLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the manual gift form with branch, org, bill type, currency, business date, the
     * history-bill flag and the goods rows. On change bill types the change item type is also
     * passed, which later decides whether new gift rows become sale rows.
     */
    private void showManualSend(DynamicObject dataEntity, DynamicObjectCollection goodsEntities,
                                List<DynamicObject> goodsData) {
        Map<String, Object> customParams = new HashMap<>(8);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        customParams.put("salebranchid", branchId);
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        customParams.put("bizorgid", bizOrgId);

        // 单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        customParams.put("basebilltype", billTypeId);
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // 换货单分类
            String changeItemType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            customParams.put("changeitemtype", changeItemType);
        }

        // 币别
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        customParams.put("currencyid", currencyId);

        // 业务日期
        Date bizDate = DynamicObjectUtils.getDate(dataEntity, "bizdate");
        customParams.put("bizdate", bizDate);

        // 历史单据
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");
        customParams.put("isinitbill", isInitBill);

        // 商品明细
        DynamicObjectType entryType = goodsEntities.getDynamicObjectType();
        String strEntry = DynamicObjectSerializeUtil.serialize(goodsEntities.toArray(), entryType);
        customParams.put("goodsentryentity", strEntry);

        // 勾选的商品明细
        String strRow = DynamicObjectSerializeUtil.serialize(goodsData.toArray(), entryType);
        customParams.put("goodsselectentity", strRow);

        // 已发的商品明细
        DynamicObjectCollection docSendGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        // The existing gift rows are passed as the collection itself, while the goods rows are
        // serialized to strings.
        customParams.put("goodsendentity", docSendGoodsEntry);

        FormShowParameter parameter = FormShowUtils.openNewForm("",
                "ocpos_manualsend", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_GOODSSENDCLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the point send form; the member goes under insmember, the field name the returned rows
     * use and that integralSendClose reads back.
     */
    private void showIntegralSend(DynamicObject dataEntity, DynamicObjectCollection goodsEntities,
                                  List<DynamicObject> goodsData) {
        Map<String, Object> customParams = new HashMap<>(4);
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        customParams.put("insmember", member);
        String goodsEntitiesData = DynamicObjectSerializeUtil.serialize(
                goodsEntities.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "goodsid") > 0L).toArray(),
                goodsEntities.getDynamicObjectType());
        String goodsSelectData = DynamicObjectSerializeUtil.serialize(goodsData.toArray(),
                goodsEntities.getDynamicObjectType());

        customParams.put("goodsentryentity", goodsEntitiesData);
        customParams.put("goodsselectentity", goodsSelectData);
        customParams.put("biztype", dataEntity.getString("biztype"));
        DynamicObjectCollection docSendIntegralEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
                "sendintegralentity");
        String sendIntegralEntryData = DynamicObjectSerializeUtil.serialize(docSendIntegralEntry.toArray(),
                docSendIntegralEntry.getDynamicObjectType());
        customParams.put("sendintegralentity", sendIntegralEntryData);
        FormShowParameter parameter = FormShowUtils.openNewForm("",
                "ocpos_sendintegral", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_INTEGRALSENDCLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the discount way form with the bill type; the chosen way and value come back through
     * discountWayClose.
     */
    private void showDiscountWay() {
        Map<String, Object> customParams = new HashMap<>(1);

        // 当前单据类型
        long baseBillType = DynamicObjectUtils.getPkValue(this.getModel().getDataEntity(true), "basebilltype");
        customParams.put("basebilltype", baseBillType);

        FormShowParameter parameter = FormShowUtils.openNewForm("",
                "ocpos_discountway", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_DISCOUNTWAYCLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * 显示支付信息
     *
     * @param isNeedOpForm TRUE:需要弹出界面，FALSE：不需要弹出界面
     * @param discountData 结算数据，List<DynamicObject>和string组成的HashMap
     */
    private void showSaleOrderPay(boolean isNeedOpForm, Object discountData) {
        // Gathers bill, org, branch, member, currency, cashier role, biz type and POS for the pay
        // form, plus any credit amount already paid and the discounts chosen in the discount
        // handling popup.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, Object> customParams = new HashMap<>(4);
        String entityId = this.getView().getEntityId();
        customParams.put("entityid", entityId);
        long pkValue = DynamicObjectUtils.getPkValue(dataEntity);
        customParams.put("Id", pkValue);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        customParams.put("basebilltype", billTypeId);
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        customParams.put("org", orgId);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        customParams.put("salebranchid", branchId);
        long memberId = DynamicObjectUtils.getPkValue(dataEntity, "member");
        customParams.put("member", memberId);
        long currencyId = DynamicObjectUtil.getPkValue(dataEntity, "currencyid");
        customParams.put("currencyid", currencyId);
        DynamicObject cashier = DynamicObjectUtils.getDynamicObject(dataEntity, "cashier");
        // The cashier's cashierid reference is passed as the role that decides which pay modes the
        // form offers.
        long cashierRoleId = DynamicObjectUtils.getPkValue(cashier, "cashierid");
        customParams.put("cashierid", cashierRoleId);
        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        customParams.put("biztype", bizType);
        long posId = DynamicObjectUtils.getPkValue(dataEntity, "pos");
        customParams.put("pos", posId);

        // 判断单据是否存在已提交的赊销收款, 如有则补充信息
        BigDecimal creditAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "creditamount");
        // A bill with a non-zero credit amount has an earlier credit payment, so the amount and
        // the branch's credit account are passed along.
        if (creditAmount.compareTo(BigDecimal.ZERO) != 0) {
            customParams.put("creditamount", creditAmount);
            DynamicObject creditAccount = CreditMangageHelper.getCreditAccountInfo(branchId);
            customParams.put("creditaccountid", DynamicObjectUtils.getPkValue(creditAccount));
        }

        // 从discountData获取折扣信息, 传递到总支付界面
        String ticketDiscountType = "";
        String integralDiscountType = "";
        String giftDiscountType = "";
        String giftValueData = "";
        String gSendEntryData = "";
        // 可抵扣金额
        BigDecimal discountValueDed = BigDecimal.ZERO;
        // 不可抵扣金额
        BigDecimal discountCustCpst = BigDecimal.ZERO;
        // discountData is null on the direct settle path, leaving all discount values empty or
        // zero; from discountHandleClose it is a HashMap holding the row list under data and the
        // gift value text under giftvalue.
        if (discountData instanceof HashMap) {
            Map<String, Object> mapDiscount = (Map<String, Object>) discountData;
            List<DynamicObject> lstDiscountData = (List<DynamicObject>) mapDiscount.get("data");
            giftValueData = mapDiscount.get("giftvalue").toString();
            for (DynamicObject doDiscountData : lstDiscountData) {
                String discountType = DynamicObjectUtils.getString(doDiscountData, "discounttype");
                String distSrcType = DynamicObjectUtils.getString(doDiscountData, "distsrctype");
                // Source type 1 is a coupon row, 2 a point row, anything else a gift row; when two
                // rows share a source type, the later row's discount type wins.
                if ("1".equals(distSrcType)) {
                    // 抵扣券
                    ticketDiscountType = discountType;
                } else if ("2".equals(distSrcType)) {
                    // 积分
                    integralDiscountType = discountType;
                } else {
                    // 赠品
                    giftDiscountType = discountType;
                }

                // Discount type 1 adds the row's amount to the deductible total, any other type to
                // the non-deductible total. For example a coupon row of type 1 with 10 and a gift
                // row of type 2 with 5 give 10 and 5.
                if ("1".equals(discountType)) {
                    discountValueDed = discountValueDed.add(DynamicObjectUtils.getBigDecimal(doDiscountData, "afdiscountamount"));
                } else {
                    discountCustCpst = discountCustCpst.add(DynamicObjectUtils.getBigDecimal(doDiscountData, "afdiscountamount"));
                }
            }
        }

        // 折扣信息
        customParams.put("ticketdiscounttype", ticketDiscountType);
        customParams.put("integraldiscounttype", integralDiscountType);
        customParams.put("giftdiscounttype", giftDiscountType);
        customParams.put("discountvalueded", discountValueDed);
        customParams.put("discountcustcpst", discountCustCpst);
        customParams.put("giftvalue", giftValueData);
        customParams.put("goodsendentity", gSendEntryData);
        // 是否需要显示支付界面; true:需要启动界面 false:不启动界面, 直接后端执行结算操作
        customParams.put("isneedopenform", isNeedOpForm);
        // 增加商品明细信息
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (!CollectionUtils.isEmpty(docGoodsEntry)) {
            String goodsData = DynamicObjectSerializeUtil.serialize(docGoodsEntry.toArray(),
                    docGoodsEntry.getDynamicObjectType());
            customParams.put("goodsentryentity", goodsData);
        }

        // 需要启动界面
        String formId = getPayInfoFormId(dataEntity, discountValueDed);
        // The pay form is opened on both paths; isneedopenform only travels as a parameter for the
        // form to act on.
        FormShowParameter parameter = FormShowUtils.openNewForm("支付信息",
                formId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_SETTLECLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * Picks the return pay form for a change bill whose receivable, less the deductible discount,
     * is below zero; for example receivable 50 with deductible 80 leaves -30 and gives
     * ocpos_srcreturnpay. Every other case gives ocpos_salepay.
     */
    private String getPayInfoFormId(DynamicObject dataEntity, BigDecimal discountValueDed) {
        // 换货单应收金额为-时,弹出专用的退货支付界面
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        BigDecimal receiveAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount");
        if (discountValueDed.abs().compareTo(BigDecimal.ZERO) > 0) {
            receiveAmount = receiveAmount.subtract(discountValueDed);
        }

        if (BillTypeEnum.CHANGE.getId() == billTypeId && receiveAmount.compareTo(BigDecimal.ZERO) < 0) {
            // 如果换货单应收金额 < 0,使用退货界面
            return "ocpos_srcreturnpay";
        }

        return "ocpos_salepay";
    }

    /**
     * 处理发券明细数据
     *
     * @param returnData
     */
    private void ticketSendClose(Object returnData) {
        // Merges the rows returned by the coupon send form into the bill's coupon send entry. On
        // normal bills rows are matched by seq; on change bills (biz type CHANGE) every returned
        // row is appended and nothing is removed.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection docTicketSendEntry =
                DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
        if (docTicketSendEntry == null) {
            return;
        }

        // 零售换货单仅能销售发券
        String bizType = dataEntity.getString("biztype");
        boolean isChange = BizTypeEnum.CHANGE.getValue().equals(bizType);

        if (returnData instanceof DynamicObjectCollection) {
            DynamicObjectCollection docRetData = (DynamicObjectCollection) returnData;
            // An empty result on a normal bill clears the whole entry. On a change bill an empty
            // result changes nothing but still redraws the grid.
            if (CollectionUtils.isEmpty(docRetData) && !isChange) {
                this.getModel().deleteEntryData("ticketsendentity");
            } else {
                // 比较seq 进行删除回写
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                if (!isChange) {
                    // Existing rows whose seq is not among the returned rows are removed, walking
                    // backwards so removals do not shift indexes still to be visited.
                    for (int i = docTicketSendEntry.getRowCount() - 1; i >= 0; i--) {
                        String seq = docTicketSendEntry.get(i).getString("seq");
                        if (docRetData.stream().noneMatch(x -> StringUtils.equals(x.getString("seq"), seq))) {
                            docTicketSendEntry.remove(i);
                        }
                    }
                }

                // 比较seq，不一致数据增加，一致数据覆盖
                for (DynamicObject doData : docRetData) {
                    String seq = doData.getString("seq");
                    String goodsSeq = doData.getString("goodsseq");
                    String goodsName = DynamicObjectUtils.getString(doData, "goodsid");
                    BigDecimal ticketSendQty = DynamicObjectUtils.getBigDecimal(doData, "qty");
                    DynamicObject doMember = DynamicObjectUtils.getDynamicObject(doData, "member");
                    DynamicObject doTicketType = DynamicObjectUtils.getDynamicObject(doData, "tickettype");
                    DynamicObject doTicketSendEntry = docTicketSendEntry.stream().filter(x -> StringUtils.equals(x.getString("seq"), seq))
                            .findFirst().orElse(null);

                    // Change bills always add a new row, even when a row with the same seq exists.
                    if (ObjectUtils.isEmpty(doTicketSendEntry) || isChange) {
                        // 不存在时增加新行
                        doTicketSendEntry = docTicketSendEntry.addNew();
                    }

                    if (!ObjectUtils.isEmpty(doMember)) {
                        doTicketSendEntry.set("emember", doMember);
                    }
                    if (!ObjectUtils.isEmpty(doTicketType)) {
                        doTicketSendEntry.set("tickettype", doTicketType);
                        BigDecimal ticketValue = DynamicObjectUtils.getBigDecimal(doTicketType, "ticketvalue");
                        // Coupon value is the type's face value times the quantity sent, for
                        // example 20 × 3 = 60.
                        doTicketSendEntry.set("ticketvalue", ticketValue.multiply(ticketSendQty));
                    }

                    doTicketSendEntry.set("goodsseq", goodsSeq);
                    doTicketSendEntry.set("goodsname", goodsName);
                    doTicketSendEntry.set("qty", ticketSendQty);

                    // The row sale option follows the bill type here, while the append and keep
                    // rules above follow the biz type.
                    if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                        // 零售换货单仅能销售发券
                        doTicketSendEntry.set("ticketsaleoption", "1");
                    }
                }

                // 回写PAGE
                this.getView().updateView("ticketsendentity");
            }
        }
    }

    /**
     * Merges the rows returned by the point send form into the point send entry with the same seq
     * rules as ticketSendClose: normal bills match and remove by seq, change bills (biz type
     * CHANGE) always append.
     */
    private void integralSendClose(Object returnData) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection docSendIntegralEntry =
                DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
        if (docSendIntegralEntry == null) {
            return;
        }

        // 零售换货单仅能销售赠送积分
        String bizType = dataEntity.getString("biztype");
        boolean isChange = BizTypeEnum.CHANGE.getValue().equals(bizType);

        if (returnData instanceof DynamicObjectCollection) {
            DynamicObjectCollection docRetData = (DynamicObjectCollection) returnData;
            if (CollectionUtils.isEmpty(docRetData) && !isChange) {
                this.getModel().deleteEntryData("sendintegralentity");
            } else {
                // 比较seq 进行删除回写
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                if (!isChange) {
                    for (int i = docSendIntegralEntry.getRowCount() - 1; i >= 0; i--) {
                        String seq = docSendIntegralEntry.get(i).getString("seq");
                        if (docRetData.stream().noneMatch(x -> StringUtils.equals(x.getString("seq"), seq))) {
                            docSendIntegralEntry.remove(i);
                        }
                    }
                }

                // 比较seq，不一致数据增加，一致数据覆盖
                for (DynamicObject doData : docRetData) {
                    String seq = doData.getString("seq");
                    String goodsSeq = doData.getString("insgoodsseq");
                    DynamicObject doMember = DynamicObjectUtils.getDynamicObject(doData, "insmember");
                    DynamicObject doMemPointType = DynamicObjectUtils.getDynamicObject(doData, "insmempointtype");
                    BigDecimal integral = DynamicObjectUtils.getBigDecimal(doData, "insintegral");
                    BigDecimal price = DynamicObjectUtils.getBigDecimal(doMemPointType, "price");
                    DynamicObject doSendIntegralEntry = docSendIntegralEntry.stream()
                            .filter(x -> StringUtils.equals(x.getString("seq"), seq))
                            .findFirst().orElse(null);

                    if (ObjectUtils.isEmpty(doSendIntegralEntry) || isChange) {
                        // 不存在时增加新行
                        doSendIntegralEntry = docSendIntegralEntry.addNew();
                    }

                    // 有更新信息
                    if (!ObjectUtils.isEmpty(doMember)) {
                        doSendIntegralEntry.set("insmember", doMember);
                    }
                    if (!ObjectUtils.isEmpty(doMemPointType)) {
                        doSendIntegralEntry.set("insmempointtype", doMemPointType);
                    }

                    doSendIntegralEntry.set("insgoodsseq", goodsSeq);
                    doSendIntegralEntry.set("insgoodsname", DynamicObjectUtils.getString(doData, "inssalegoods"));
                    doSendIntegralEntry.set("insintegral", integral);
                    // Point value is the points times the point type's price, for example 500 ×
                    // 0.01 = 5.00.
                    doSendIntegralEntry.set("integralvalue", integral.multiply(price));

                    if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                        // 零售换货单仅能销售赠送积分
                        doSendIntegralEntry.set("pointsaleoption", "1");
                    }
                }


                this.getView().updateView("sendintegralentity");
            }
        }
    }

    /**
     * Adds one goods row and one gift row for each returned map whose status is SUCCESS; other
     * entries are skipped without a message. The return data must be a List of maps carrying
     * status, data and optionally salesorderdelivery.
     */
    private void sendGoodsClose(Object returnData) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection docGoodsSendEntry =
                DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        if (docGoodsSendEntry == null) {
            return;
        }

        if (returnData instanceof List) {
            long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
            String changeItemType = DynamicObjectUtil.getString(dataEntity, "changeitemtype");

            DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
            List<Map<String, Object>> lstData = (List<Map<String, Object>>) returnData;
            for (Map<String, Object> returnMap : lstData) {
                String status = CommonUtil.formatStringToEmpty(returnMap.get("status"));
                if (StringUtils.equals(status, "SUCCESS")) {
                    // Blank rows are removed before each new row is added, so the new gift row is
                    // always last and index points to it.
                    removeBlankRow(dataEntity);
                    DynamicObject entryItem = entryEntity.addNew();
                    int index = entryEntity.getRowCount() - 1;

                    DynamicObject data = (DynamicObject) returnMap.get("data");
                    DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
                    // 赠品将商品信息带回主单
                    for (IDataEntityProperty property : properties) {
                        String key = property.getName();
                        if (billTypeId == BillTypeEnum.CHANGE.getId() && StringUtils.equals(changeItemType, "2")) {
                            // 商品换货单且换货分类为2时,生成的赠品行为销售行
                            entryItem.set("saleoption", "1");
                        }

                        if (StringUtils.equals(key, "rowclosestatus")) {
                            // 行关闭状态设为A
                            entryItem.set("rowclosestatus", "A");
                        }

                        if (DynamicObjectUtils.contain(data, key)) {
                            entryItem.set(key, data.get(key));
                        }

                        if (StringUtils.equals(key, "saleqty")) {
                            entryItem.set("mustretqty", data.get(key));
                        }

                        // 增加赠送类型
                        if (StringUtils.equals(key, "gifttype")) {
                            entryItem.set("gifttype", GiftTypeEnum.MANUALNEW.getValue());
                        }
                    }

                    // 将明细信息表中增加商品信息
                    this.getModel().beginInit();
                    // The new gift row is created between beginInit and endInit, and promoteseq
                    // stores the gift entry's row count after the add, which ties the goods row to
                    // that gift row; for example a third gift row gives promoteseq 3.
                    int rowIndex = this.getModel().createNewEntryRow("goodsendentity");
                    DynamicObject doGoodsSendEntry = docGoodsSendEntry.get(rowIndex);
                    BigDecimal qty = DynamicObjectUtils.getBigDecimal(data, "saleqty");
                    BigDecimal giftPrice = DynamicObjectUtils.getBigDecimal(data, "giftprice");
                    entryItem.set("promoteseq", docGoodsSendEntry.getRowCount());

                    doGoodsSendEntry.set("sendgoods", DynamicObjectUtils.getDynamicObject(data, "goodsid"));
                    doGoodsSendEntry.set("sendbarcode", DynamicObjectUtils.getDynamicObject(data, "barcode"));
                    doGoodsSendEntry.set("sendqty", qty);
                    doGoodsSendEntry.set("giftunit", DynamicObjectUtils.getDynamicObject(data, "unit"));
                    doGoodsSendEntry.set("sendgoodsseq", DynamicObjectUtils.getString(data, "sendgoodsseq"));
                    doGoodsSendEntry.set("sendgoodsname", DynamicObjectUtils.getString(data, "salegoods"));
                    doGoodsSendEntry.set("giftprice", giftPrice);
                    // Gift value is gift price times sent quantity, for example 12.50 × 2 = 25.00.
                    doGoodsSendEntry.set("giftvalue", giftPrice.multiply(qty));
                    this.getModel().endInit();

                    // 更新商品的价格和金额信息
                    SaleOrderDeliveryInfoHelper.updatePriceAndAmount(this.getView(), dataEntity, entryItem, index);

                    // 填充配送明细信息, 返回参数格式互斥
                    Object returnInfo = returnMap.get("salesorderdelivery");
                    // The delivery data comes back in one of three shapes: a JSONObject fills
                    // delivery allowing oversale, a List fills by stock, and anything else,
                    // including null, uses the default fill from the goods data.
                    if (returnInfo instanceof JSONObject) {
                        // 支持门店超卖
                        SaleOrderDeliveryInfoHelper.fillDeliveryDataAllowOverSale(this.getView(), data, entryItem, returnInfo);
                    } else if (returnInfo instanceof List<?>) {
                        // 按库存信息填充
                        SaleOrderDeliveryInfoHelper.fillDeliveryDataAboutStock(this.getView(), data, entryItem, returnInfo);
                    } else {
                        SaleOrderDeliveryInfoHelper.fillDeliveryData(this.getView(), data, entryItem);
                    }

                    // 赠品金额分摊至商品金额中
                    SaleOrderHelper.shareSendGoodsAmount(entryEntity, doGoodsSendEntry);
                }
            }

            // 回写PAGE
            this.getView().updateView("goodsendentity");
            // Grids are redrawn once after the loop rather than per added row.
            this.getView().updateView("salesorderdelivery");
            this.getView().updateView("goodsentryentity");
        }
    }

    /**
     * Applies the discount chosen in the discount way form. The Map is round-tripped through
     * fastjson into a JSONObject so values can be read by key. Ways 1 and 2 cover the whole bill,
     * 3 and 4 the selected rows; any other value only refreshes the amounts.
     */
    private void discountWayClose(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }

        Map<String, Object> discountMap = JSONObject.parseObject(JSON.toJSONString(returnData));
        if (CollectionUtils.isEmpty(discountMap)) {
            return;
        }

        DynamicObjectCollection entryData = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(entryData)) {
            return;
        }

        String discountWay = CommonUtil.formatStringToEmpty(discountMap.get("discountWay"));
        BigDecimal discountValue = CommonUtil.formatObjectToDecimal(discountMap.get("discountValue"));

        switch (discountWay) {
            case "1":
                // 整单折扣：折扣单价=零售单价*折扣率%（仅计算非赠品行）
                wholeDiscountHandle(entryData, discountValue);
                break;

            case "2":
                // 整单标价-1、计算商品原金额之和；2、计算商品原金额在整单原金额之和的占比
                singlePricingHandle(entryData, discountValue);
                break;

            case "3":
            case "4":
                // 单品折扣和单品定价,选中的行商品的折扣信息一样
                singleDiscountAndPricingHandle(entryData, discountWay, discountValue);
                break;

            default:
                break;
        }

        // 更新单据金额
        CommonUtils.updateBaseInfoAmount(this.getView());
        // Header amounts are refreshed for every way, including unknown ones and way 3 or 4 with
        // nothing selected.
        this.getView().updateView("goodsentryentity");
    }

    /**
     * 处理结算操作后的动作
     *
     * @param returnData 支付操作后返回值
     */
    private void settleClose(Object returnData) {
        // 判断操作是否成功
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
        log.info(String.format("零售单号%s结算回调处理", billNo));
        // Any other string means failure; return data of another type shows no message at all, and
        // both cases still reach the status update and refresh at the end.
        if (returnData instanceof String) {
            String strReturnData = String.valueOf(returnData);
            if (StringUtils.equals(strReturnData, "Success")) {
                NotificationUtil.showDefaultSuccessNotification("结算完成。", this.getView());
                this.getView().setEnable(Boolean.FALSE, KEY_BTRECEIVABLES);
                // 审核操作放在客户端回调中进行
                this.getView().addClientCallBack(ACTION_SETTLEAFTERAUDIT);
                log.info(String.format("零售单号%s结算回调处理1", billNo));
                this.getView().addClientCallBack("srcRelease");
            } else {
                this.getView().showErrorNotification("结算失败。");
                log.info(String.format("零售单号%s结算回调处理失败1", billNo));
            }
        } else if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // 判断是否成功，成功时更新找零金额
            String success = (String) returnMap.get("cashpay");
            if (StringUtils.equals(success, "Success")) {
                // The cast requires returncash to be a BigDecimal; another type ends the callback
                // with a ClassCastException.
                BigDecimal returnCashAmount = (BigDecimal) returnMap.get("returncash");
                dataEntity.set("returncashamount", returnCashAmount);
                SaveServiceHelper.update(dataEntity);
                NotificationUtil.showDefaultSuccessNotification("结算完成。", this.getView());
                this.getView().setEnable(Boolean.FALSE, KEY_BTRECEIVABLES);
                // 审核操作放在客户端回调中进行
                this.getView().addClientCallBack(ACTION_SETTLEAFTERAUDIT);
                log.info(String.format("零售单号%s结算回调处理2", billNo));
                this.getView().addClientCallBack("srcRelease");
            } else {
                this.getView().showErrorNotification("结算失败。");
                log.info(String.format("零售单号%s结算回调处理失败2", billNo));
            }
        }

        FormShowUtils.updateBillStatus(this);
        this.getView().invokeOperation("refresh");
    }

    /**
     * 结算操作完成自动调审核操作
     */
    private void settleAfterAudit(DynamicObject dataEntity) {
        // 业务类型= 正常销售要走审核操作
        // 业务类型= 商品换货，不走审核操作
        String billtype = dataEntity.getString("biztype");
        // Biz type H bills are skipped here as well, so calling this directly for a change bill
        // does nothing.
        if (StringUtils.equalsIgnoreCase(billtype, "H")) {
            return;
        }

        // 审核操作
        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
        try {
            log.info(String.format("零售单号%s审核操作1", billNo));
            OperationResult opResult = OperationServiceHelper.executeOperate("audit",
                    this.getView().getEntityId(), new DynamicObject[]{dataEntity}, OperateOption.create());
            StringBuilder pushMsgBuilder = new StringBuilder();
            if (opResult == null) {
                pushMsgBuilder.append(String.format("零售单号%s异步调审核失败，未知错误null", billNo));
            } else if (!opResult.isSuccess()) {
                // Error and validation messages are joined with a trailing comma each, for example
                // "A,B,".
                opResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getMessage()).append(','));
            }

            if (pushMsgBuilder.length() > 0) {
                log.info(String.format("零售单号%s异步调审核操作失败:%s", billNo, pushMsgBuilder.toString()));
                NotificationUtil.showTipNotification(pushMsgBuilder.toString(), this.getView(), 3000);
            }

            log.info(String.format("零售单号%s审核操作2", billNo));
        } catch (Exception ex) {
            log.info(String.format("零售单号%s异步调审核操作异常:%s", billNo, Arrays.toString(ex.getStackTrace())));
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 处理关闭优惠处理窗口后的动作
     *
     * @param returnData
     */
    private void discountHandleClose(Object returnData) {
        if (returnData instanceof HashMap) {
            // returnData为HashMap，有List<DynamicObject>和string组成
            showSaleOrderPay(true, returnData);
            FormShowUtils.updateBillStatus(this);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Applies one discount rate to every non-gift row that has goods, then lets CommonUtils update
     * the receivable, expected final amount and deposit ratio of each changed row.
     */
    private void wholeDiscountHandle(DynamicObjectCollection entryData, BigDecimal discountRate) {
        // 所有商品的折扣信息一样，按照折扣率进行重新计价
        for (DynamicObject entryItem : entryData) {
            boolean isPresent = DynamicObjectUtils.getBoolean(entryItem, "ispresent");
            if (isPresent) {
                continue;
            }

            DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryItem, "goodsid");
            if (ObjectUtils.isEmpty(goods)) {
                continue;
            }

            // 折扣率发生变化，重新计算折扣单价=零售单价*折扣率%（仅计算非赠品行）
            entryItem.set("discountrate", discountRate);
            BigDecimal retailPrice =  DynamicObjectUtils.getBigDecimal(entryItem, "retailprice");
            // The divide keeps four decimals and rounds half up (mode 4). Example: rate 85.00 and
            // retail price 200.00 give 85.00 / 100 = 0.8500, then 0.8500 × 200.00 = 170 as the
            // discount price. With sale quantity 2, balamount becomes 340.
            BigDecimal discountPrice = discountRate.divide(new BigDecimal(100), 4, 4).multiply(retailPrice);
            entryItem.set("discountprice", discountPrice);

            // 折扣单价*销售数量即为折扣金额
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(entryItem, "saleqty");
            BigDecimal balAmount = discountPrice.multiply(qty);
            entryItem.set("balamount", balAmount);
            // The three updates run in this order and only on rows whose price changed.
            CommonUtils.updateReceivableAmount(this.getModel(), entryItem);
            CommonUtils.updateExpectFinalAmount(entryItem);
            CommonUtils.updateDepositscale(entryItem);
        }
    }

    /**
     * Spreads a target total price over the non-gift rows with goods in proportion to each row's
     * original amount, giving the rounding remainder to the last such row. diffValue is the
     * reduction from the header sum amount to the target.
     */
    private void singlePricingHandle(DynamicObjectCollection entryData, BigDecimal discountAmount) {
        // 整单标价-1、计算商品原金额之和；2、计算商品原金额在整单原金额之和的占比
        // 用原金额标价总额减去整单标价；差值=差额*占比
        BigDecimal sumAmount = (BigDecimal) this.getView().getModel().getValue("sumamount");
        // Example: sum amount 300.00 with a target of 270.00 gives a reduction of 30.00 to spread.
        BigDecimal diffValue = sumAmount.subtract(discountAmount);


        // 最后一行商品处理、被除数存在零的异常处理；
        BigDecimal sumDiffBalAmount = BigDecimal.ZERO;
        int size = entryData.size();
        int lastIndex = size - 1;
        // Searches backwards for the last non-gift row with goods; with no such row lastIndex ends
        // at -1 and no row takes the remainder.
        while (lastIndex >= 0 && (DynamicObjectUtils.getBoolean(entryData.get(lastIndex), "ispresent")
                || ObjectUtils.isEmpty(DynamicObjectUtils.getDynamicObject(entryData.get(lastIndex), "goodsid")))) {
            lastIndex--;
        }
        for (int i = 0; i < size; i++) {
            DynamicObject entryItem = entryData.get(i);
            boolean isPresent = DynamicObjectUtils.getBoolean(entryItem, "ispresent");
            if (isPresent) {
                continue;
            }

            DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryItem, "goodsid");
            if (ObjectUtils.isEmpty(goods)) {
                continue;
            }

            BigDecimal amount = DynamicObjectUtils.getBigDecimal(entryItem, "amount");
            // 防止零
            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryItem, "saleqty");
            BigDecimal discountPrice = BigDecimal.ZERO;
            // Only the last row that is not a gift and has goods takes the remainder. Example,
            // continuing: a row amount
            // of 200.00 with 9.90 already given gives 200.00 - (30.00 - 9.90) = 179.90, so the
            // rows total 90.10 + 179.90 = 270.00.
            if (i == lastIndex) {
                // 最后一行商品时，按照标价＝标价总额-前几行标价之和
                BigDecimal diffBalAmount = amount.subtract(diffValue.subtract(sumDiffBalAmount));
                entryItem.set("balamount", diffBalAmount);
                if (saleQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 防止零
                    discountPrice = diffBalAmount.divide(saleQty, 2, 4);
                }
            } else {
                // 差额*占比=差额金额；折扣金额=本行金额减差额金额
                BigDecimal shareDiffAmt = BigDecimal.ZERO;
                if (sumAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // The row share is rounded to 2 places before multiplying: a 100.00 row gives
                    // 100 / 300 = 0.33, and 0.33 × 30.00 = 9.90, so its balamount becomes 90.10. A
                    // zero sum amount leaves the share at 0 and the row unchanged.
                    shareDiffAmt = amount.divide(sumAmount, 2, 4).multiply(diffValue);
                }
                // 分摊后金额
                BigDecimal diffBalAmount = amount.subtract(shareDiffAmt);
                entryItem.set("balamount", diffBalAmount);
                if (saleQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 防止零
                    discountPrice = diffBalAmount.divide(saleQty, 2, 4);
                }

                // Shares given so far are summed so the last row can take whatever of the
                // reduction is left.
                sumDiffBalAmount = sumDiffBalAmount.add(shareDiffAmt);
            }

            // 计算折扣单价:标价/商品数量
            entryItem.set("discountprice", discountPrice);

            // 计算得到对应的折扣率=折扣单价/零售单价
            BigDecimal retailPrice = entryData.get(i).getBigDecimal("retailprice");
            if (retailPrice.compareTo(BigDecimal.ZERO) == 0) {
                entryItem.set("discountrate", BigDecimal.ZERO);
            } else {
                // The rate is price over retail price to 4 places, times 100; for example 90.10 /
                // 100.00 = 0.9010 gives 90.1000. A zero retail price gives rate 0.
                entryItem.set("discountrate", discountPrice.divide(retailPrice, 4, 4).multiply(new BigDecimal(100)));
            }

            CommonUtils.updateReceivableAmount(this.getModel(), entryItem);
            CommonUtils.updateExpectFinalAmount(entryItem);
            CommonUtils.updateDepositscale(entryItem);
        }
    }

    /**
     * Applies a per-row price (way 3) or rate (way 4) to each selected row that has goods; with no
     * selection nothing changes. Gift rows are not skipped here.
     */
    private void singleDiscountAndPricingHandle(DynamicObjectCollection entryData, String discountWay,
                                                BigDecimal discountValue) {
        // 单品折扣和单品定价,选中的行商品的折扣信息遵循用户填写的信息，进行金额等处理
        EntryGrid entryGrid = this.getView().getControl("goodsentryentity");
        int[] selRow = entryGrid.getSelectRows();
        if (selRow == null || selRow.length == 0) {
            return;
        }

        for (int row : selRow) {
            DynamicObject entryItem = entryData.get(row);
            DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryItem, "goodsid");
            if (ObjectUtils.isEmpty(goods)) {
                continue;
            }

            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryItem, "saleqty");
            if (StringUtils.equals("3", discountWay)) {
                // Way 3: the value is the new unit price. For example price 72 on retail 80 gives
                // 72 / 80 = 0.9000, rate 90.0000, and with quantity 2 a balamount of 144.
                entryItem.set("discountprice", discountValue);

                // 计算折扣率=折扣单价/零售单价
                BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(entryItem, "retailprice");
                if (retailPrice.compareTo(BigDecimal.ZERO) == 0) {
                    // 防止零场景不做处理
                    entryItem.set("discountrate", BigDecimal.ZERO);
                } else {
                    entryItem.set("discountrate", discountValue.divide(retailPrice,
                            4, 4).multiply(new BigDecimal(100)));
                }

                // 标价=折扣后商品单价*商品数量
                entryItem.set("balamount", discountValue.multiply(saleQty));
            } else if (StringUtils.equals("4", discountWay)) {
                entryItem.set("discountrate", discountValue);

                // 折扣单价=零售单价*折扣率%
                BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(entryItem, "retailprice");
                // Way 4: the value is a rate in percent; retail 80 at rate 90 gives 80 × 90 / 100
                // = 72 as the unit price. Dividing by 100 always ends in a finite decimal, so no
                // scale is needed.
                BigDecimal discountPrice = retailPrice.multiply(discountValue).divide(new BigDecimal(100));
                entryItem.set("discountprice", discountPrice);

                // 标价=折扣后商品单价*商品数量
                entryItem.set("balamount", discountPrice.multiply(saleQty));
            }

            CommonUtils.updateReceivableAmount(this.getModel(), entryItem);
            CommonUtils.updateExpectFinalAmount(entryItem);
            CommonUtils.updateDepositscale(entryItem);
        }
    }

    /**
     * New goods rows need a bill type. CVTSALE bills with notconfirm set also need a member; the
     * tip is shown only for that case.
     */
    private boolean checkNewEntry() {
        DynamicObject doBillType = (DynamicObject) this.getModel().getValue("basebilltype");
        if (ObjectUtils.isEmpty(doBillType)) {
            return false;
        }

        boolean bNotConfirm = CommonUtil.formatObjectToBoolean(this.getModel().getValue("notconfirm"));
        if (DynamicObjectUtils.getPkValue(doBillType) == BillTypeEnum.CVTSALE.getId() && bNotConfirm) {
            // 协助下单需要提示会员不能为空
            DynamicObject doMember = (DynamicObject) this.getModel().getValue("member");
            if (ObjectUtils.isEmpty(doMember)) {
                NotificationUtil.showDefaultTipNotify("请先录入会员信息。", this.getView());
                return false;
            }
        }

        return true;
    }

    /**
     * Checks in order: member, branch, the branch's credit account when credit is enabled, no
     * non-gift book rows, no final payment, saved bill, not yet settled, credit rule, settle
     * permission and cashier role. The first failure shows its tip and cancels credit pay.
     */
    private void beforeCreditPayOp(BeforeDoOperationEventArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 赊销收款前校验会员是否存在
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        if (ObjectUtils.isEmpty(member)) {
            NotificationUtil.showDefaultTipNotify("请录入会员信息。", this.getView());
            e.setCancel(true);
            return;
        }

        // 赊销收款前校验门店启用信用时，检查信用账户是否存在
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");
        // 赊销收款前检查所属单据是否维护了门店信息
        if (ObjectUtils.isEmpty(branch)) {
            NotificationUtil.showDefaultTipNotify("请先录入门店信息。", this.getView());
            e.setCancel(true);
            return;
        }

        DynamicObject creditAccount = null;
        String branchName = DynamicObjectUtils.getString(branch, "name");
        boolean isEnableCredit = DynamicObjectUtils.getBoolean(branch, "isenablecredit");
        // The credit account looked up here is reused by checkCreditRule below, so that check only
        // runs with an account present.
        if (isEnableCredit) {
            creditAccount = CreditMangageHelper.getCreditAccountInfo(DynamicObjectUtils.getPkValue(branch));
            if (ObjectUtils.isEmpty(creditAccount)) {
                NotificationUtil.showDefaultTipNotify(String.format("门店%s未查到关联的信用账户，无法进行赊销收款。",
                        branchName), this.getView());
                e.setCancel(true);
                return;
            }
        }

        // 赊销收款前校验商品明细中是否存在预订商品、存在时退出
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        // True when any book row is not a gift; gift book rows do not block credit pay.
        boolean isNotPresetBook = entryEntity.stream().anyMatch(x -> DynamicObjectUtils.getBoolean(x, "isbook")
                && !DynamicObjectUtils.getBoolean(x, "ispresent"));
        if (isNotPresetBook) {
            NotificationUtil.showDefaultTipNotify("当前单据存在预订商品，无法进行赊销收款。", this.getView());
            e.setCancel(true);
            return;
        }

        // 尾款商品信息检查
        boolean isFinal = entryEntity.stream().anyMatch(x -> DynamicObjectUtils.getBigDecimal(x, "finalpayment").compareTo(BigDecimal.ZERO) > 0);
        // A row with a final payment above 0 blocks credit pay.
        if (isFinal) {
            NotificationUtil.showDefaultTipNotify("当前单据存在商品维护了尾款，无法进行赊销收款。", this.getView());
            e.setCancel(true);
            return;
        }

        // 赊销收款前校验是否已保存
        Object pkValue = dataEntity.getPkValue();
        boolean isFromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        // The bill must be saved and loaded from the database; an empty key, a Long 0 key or an
        // entity built only in memory all count as unsaved.
        if (ObjectUtils.isEmpty(pkValue) || pkValue.equals(0L) || !isFromDatabase) {
            NotificationUtil.showDefaultTipNotify("当前单据未保存，无法进行赊销收款，请先保存单据。", this.getView());
            e.setCancel(true);
            return;
        }

        // 赊销收款前校验是否已完结算
        String saleStatus = DynamicObjectUtils.getString(dataEntity, "salestatus");
        if (StringUtils.equals(saleStatus, SaleStatusEnum.STATUS_S.getValue())) {
            NotificationUtil.showDefaultTipNotify("当前单据已结算完毕，无需进行赊销收款。", this.getView());
            e.setCancel(true);
            return;
        }

        // 启用信用时, 检查赊销收款规则
        if (isEnableCredit) {
            // With control grade A, checkCreditRule shows a confirm and returns false, so the
            // permission and role checks below are skipped here and run in confirmCallBack
            // instead.
            boolean checkCreditRule = checkCreditRule(creditAccount, branchName);
            if (!checkCreditRule) {
                e.setCancel(true);
                return;
            }
        }

        // 赊销收款前校验单据结算权限
        boolean hasPerm = checkSettlePerm();
        if (!hasPerm) {
            e.setCancel(true);
            return;
        }

        // 赊销收款前检验当前收银员.收付款类型是否含赊销收款
        boolean hasAllowCreditPay = checkCashierRole(dataEntity);
        if (!hasAllowCreditPay) {
            e.setCancel(true);
        }
    }

    /**
     * Checks the settle permission for the current entity in the ocpos app and shows a tip when it
     * is missing; the result is returned for the caller to cancel.
     */
    private boolean checkSettlePerm() {
        String entityId = this.getView().getEntityId();
        boolean hasPerm = PermissionUtil.checkPermission("ocpos", entityId, PERM_SETTLEMENT);
        if (!hasPerm) {
            NotificationUtil.showDefaultTipNotify("当前账号无结算权限，请联系管理员授权。", this.getView());
        }
        return hasPerm;
    }

    /**
     * 检查结算操作是否满足退货规则
     *
     * @param dataEntity
     */
    private boolean checkReturnRule(DynamicObject dataEntity, String entityId) {
        // Only sales change bills are checked, and only when the receivable is below zero; for
        // example -50 is checked while 0 or 30 pass straight away.
        if ("ocpos_salechange".equals(entityId)) {
            // 当应收金额>=0 时，不做退货规则校验
            BigDecimal receivableamount = dataEntity.getBigDecimal("receivableamount");
            if (receivableamount.compareTo(BigDecimal.ZERO) >= 0) {
                return true;
            }

            // 判断当前收银员是否有退货权限
            boolean isAuthRetrun = CommonUtils.checkSaleRoleReturnAuth(dataEntity);
            if (!isAuthRetrun) {
                NotificationUtil.showDefaultTipNotify("当前收银员对应收银角色无退款权限，请联系管理员授权。", this.getView());
                return false;
            }

            // 根据当前单据，匹配退货规则
            Map<String, Object> rltMatchMap = SaleOrderReturnRuleHelper.matchRedRefundRuleBySaleOrder(dataEntity);
            // An empty match result passes; a result with success false shows its msg value, which
            // must then be present.
            if (!CollectionUtils.isEmpty(rltMatchMap)) {
                boolean isMatch = CommonUtil.formatObjectToBoolean(rltMatchMap.get("success"));
                if (!isMatch) {
                    // 匹配退货规则失败时提示
                    this.getView().showErrorNotification(rltMatchMap.get("msg").toString());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 校验当前业务操作人员是否有对应收银角色且该角色是否有收付款类型
     *
     * @param dataEntity 单据数据集
     * @return 是否可赊销收款
     */
    private boolean checkCashierRole(DynamicObject dataEntity) {
        // Reads the pay modes the cashier's role may display and passes only when one of them has
        // id 15. Any exception, such as a missing cashier role, shows a tip, is logged, and counts
        // as not allowed.
        try {
            // 获取收款支付方式
            DynamicObject cashier = DynamicObjectUtils.getDynamicObject(dataEntity, "cashier");
            long cashierRoleId = DynamicObjectUtils.getPkValue(cashier, "cashierid");
            List<DynamicObject> payModeData = PayUtil.getDisplayPayModeData(cashierRoleId, "", "");
            boolean isMatch = payModeData.stream().anyMatch(x -> x.getLong("id") == 15L);
            if (isMatch) {
                return true;
            }

            // 均不满足, 则说明当前收银员不具备赊销收款单权限
            NotificationUtil.showDefaultTipNotify("当前收银员不具备赊销收款的权限，请检查所属收银角色。", this.getView());
            return false;
        } catch (Exception ex) {
            NotificationUtil.showDefaultTipNotify("当前收银员收银角色异常，无法进行赊销收款。", this.getView());
            log.error("赊销收款：" + StringUtil.getErrorMsg(ex));
            return false;
        }
    }

    /**
     * 赊销收款前检查赊销收款规则
     *
     * @param creditAccount 门店关联的信用账户对象
     * @param branchName    门店名称
     * @return 征信情况
     */
    private boolean checkCreditRule(DynamicObject creditAccount, String branchName) {
        // ①信用规则明细不存在时提示
        DynamicObject creditRule = DynamicObjectUtils.getDynamicObject(creditAccount, "creditruleid");
        String accountName = DynamicObjectUtils.getString(creditAccount, "name");
        DynamicObjectCollection ruleEntity = DynamicObjectUtils.getDynamicObjectCollection(creditRule, "entity");
        if (CollectionUtils.isEmpty(ruleEntity)) {
            NotificationUtil.showDefaultTipNotify(String.format("当前门店信用账户%s信用检查规则明细异常，无法进行赊销收款。",
                    accountName), this.getView());
            return false;
        }

        DynamicObject ruleEntityRow = ruleEntity.stream()
                .filter(x -> StringUtils.equals(DynamicObjectUtils.getStrPkValue(x, "billid"), "ocpos_saleorder"))
                .findFirst().orElse(null);
        if (ObjectUtils.isEmpty(ruleEntityRow)) {
            NotificationUtil.showDefaultTipNotify(String.format("当前门店信用账户%s信用检查规则异常，无法进行赊销收款。",
                    accountName), this.getView());
            return false;
        }

        // ②取信用账户的逾期天数、逾期金额、额度余额
        BigDecimal overDueDays = DynamicObjectUtils.getBigDecimal(creditAccount, "overduedays");
        BigDecimal overDueAmount = DynamicObjectUtils.getBigDecimal(creditAccount, "overdueamount");
        BigDecimal limitBalance = DynamicObjectUtils.getBigDecimal(creditAccount, "limitbalance");
        // ③检查逾期信息是否满足信控规则
        boolean isCheckOverDays = DynamicObjectUtils.getBoolean(ruleEntityRow, "isckoverdays");
        boolean isCheckOverLimit = DynamicObjectUtils.getBoolean(ruleEntityRow, "isckoverlimit");
        // Overdue days and overdue amount count only when the rule row enables their check; a
        // limit balance at or below 0 always counts.
        boolean daysIsOverDue = isCheckOverDays && overDueDays.compareTo(BigDecimal.ZERO) > 0;
        boolean limitIsOver = isCheckOverLimit && overDueAmount.compareTo(BigDecimal.ZERO) > 0;
        // ④账户余额不足情况处理。余额<=0的时候即视为逾期信息。
        boolean balanceIsNull = limitBalance.compareTo(BigDecimal.ZERO) <= 0;

        boolean isOverDue = daysIsOverDue || limitIsOver || balanceIsNull;
        boolean isAllOverDue = daysIsOverDue && limitIsOver && balanceIsNull;
        String overProOfGist = DynamicObjectUtils.getString(ruleEntityRow, "overproofgist");
        // Basis A triggers when any one condition holds, basis B only when all three hold. For
        // example 5 overdue days with the day check on, no overdue amount and balance 100 trigger
        // under A but not under B.
        boolean overDue = isOverDue && StringUtils.equals("A", overProOfGist);
        boolean allOverDue = isAllOverDue && StringUtils.equals("B", overProOfGist);
        if (overDue || allOverDue) {
            // ⑤根据控制等级处理：A提示确认，B不允许
            String ctrlGrade = DynamicObjectUtils.getString(ruleEntityRow, "controlgrade");
            boolean result = true;
            // Grade A asks for confirmation and grade B refuses; both return false here. Any other
            // grade lets the credit pay go on.
            switch (ctrlGrade) {
                case "A":
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                            ACTION_CREDITPAYCONFIRM, this);
                    String tip = String.format("门店%s信用余额不足，或存在逾期应收账款，请确认是否继续赊销收款？" +
                            "点击是，可继续交易。", branchName);
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            confirmCallBacks);
                    result = false;
                    break;
                case "B":
                    tip = String.format("门店%s信用余额不足，或存在逾期应收账款，不允许赊销收款。", branchName);
                    NotificationUtil.showDefaultTipNotify(tip, this.getView());
                    result = false;
                    break;
                default:
                    break;
            }

            return result;
        }

        return true;
    }

    /**
     * 显示赊销收款界面
     *
     * @param dataEntity 当前单据数据
     */
    private void showCreditPayForm(DynamicObject dataEntity) {
        // Passes the receivable amount, the branch's credit account and the bill currency as the
        // settle currency to the credit payment form; its result is handled by creditPayClose.
        Map<String, Object> customParams = new HashMap<>(2);

        BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount");
        customParams.put("receivableamount", receivableAmount);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        DynamicObject creditAccount = CreditMangageHelper.getCreditAccountInfo(branchId);
        customParams.put("creditaccountid", DynamicObjectUtils.getPkValue(creditAccount));
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        customParams.put("settlecurrid", currencyId);

        FormShowParameter parameter = FormShowUtils.openNewForm("赊销收款",
                "ocpos_creditpayment", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_CREDITPAYCLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the member's consumption detail for the bill's org and branch; no close callback is
     * set, so nothing comes back to the bill.
     */
    private void showVipConsumeDetail(DynamicObject dataEntity) {
        Map<String, Object> customParams = new HashMap<>(0);
        DynamicObject doMember = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        if (doMember == null) {
            NotificationUtil.showDefaultTipNotify("请先录入会员信息.", this.getView());
            return;
        }

        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long memberId = DynamicObjectUtils.getPkValue(doMember);

        customParams.put("bizorgid", orgId);
        customParams.put("salebranchid", branchId);
        customParams.put("member", memberId);

        FormShowParameter parameter = FormShowUtils.openNewForm("",
        "ocpos_vipconsumedtl", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        this.getView().showForm(parameter);
    }

    /**
     * 赊销收款操作完成后处理
     *
     * @param returnData 结算之后回调返回的结果
     */
    private void creditPayClose(Object returnData) {
        // 判断操作是否成功
        if (returnData instanceof Map) {
            // Only a non-empty Map from the credit payment form continues. doSettleOp(true) saves
            // a draft bill without submitting it, and the credit record is written only when that
            // succeeds.
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (ObjectUtils.isEmpty(data)) {
                return;
            }

            // 结算之前进行保存
            boolean result = doSettleOp(true);
            if (result) {
                updateCreditPayRecord(data);

                // 结算完成后
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                String saleStatus = DynamicObjectUtils.getString(dataEntity, "salestatus");
                // Auto print follows only when updateCreditPayRecord left the bill settled, that
                // is after a full credit payment.
                if (StringUtils.equalsIgnoreCase(saleStatus, "S")) {
                    long orgId = DynamicObjectUtil.getPkValue(dataEntity, "bizorgid");
                    long branchId = DynamicObjectUtil.getPkValue(dataEntity, "salebranchid");
                    boolean isAutoPrint = SystemParamUtil.getIsAutoPrint(orgId, branchId);
                    if (isAutoPrint) {
                        this.getView().invokeOperation("printpreview");
                    }
                }
            }
        }
    }

    /**
     * 处理抵扣券返回信息
     *
     * @param returnData
     */
    private void useTicketClose(Object returnData) {
        // Appends one coupon-use row per returned row; existing rows are kept, so coupons already
        // on the bill stay applied. Share amounts and header amounts are then recalculated.
        if (returnData instanceof DynamicObjectCollection) {
            DynamicObjectCollection data = (DynamicObjectCollection) returnData;
            if (CollectionUtils.isEmpty(data)) {
                return;
            }

            DynamicObject saleOrder = this.getModel().getDataEntity(true);
            DynamicObjectCollection docUseTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
                    "useticketentity");
            DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
                    "goodsentryentity");
            if (docUseTicketEntry == null || CollectionUtils.isEmpty(docGoodsEntry)) {
                return;
            }

            // 手工增加使用的抵扣券信息
            for (DynamicObject dataItem : data) {
                DynamicObject doUseTicketEntry = docUseTicketEntry.addNew();
                doUseTicketEntry.set("utticket", DynamicObjectUtils.get(dataItem, "utticket"));
                doUseTicketEntry.set("uttickettype", DynamicObjectUtils.get(dataItem, "uttickettype"));
                doUseTicketEntry.set("utgoodsseq", DynamicObjectUtils.get(dataItem, "utgoodsseq"));
            }

            SaleOrderAmountHelper.recalculateShareAmount(saleOrder);
            this.getView().updateView("useticketentity");
            this.getView().updateView("goodsentryentity");
            CommonUtils.updateBaseInfoAmount(this.getView());
        }
    }

    /**
     * 处理开发票界面返回数据
     *
     * @param returnData 开票信息数据
     */
    private void invoiceInfoClose(Object returnData) {
        // Copies the invoice fields from the returned object onto the bill and stamps the apply
        // time with the server time. It then saves the bill and pushes it to a sim_original_bill
        // through the audit operation, showing the push result.
        if (returnData instanceof DynamicObject) {
            DynamicObject invoiceInfo = (DynamicObject) returnData;
            if (ObjectUtils.isEmpty(invoiceInfo)) {
                return;
            }

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            dataEntity.set("openquotype", invoiceInfo.get("openquotype"));
            dataEntity.set("name", invoiceInfo.get("name"));
            dataEntity.set("phonenumber", invoiceInfo.get("phonenumber"));
            dataEntity.set("invoicetype", invoiceInfo.get("invoicetype"));
            dataEntity.set("email", invoiceInfo.get("email"));
            dataEntity.set("enterprisename", invoiceInfo.get("enterprisename"));
            dataEntity.set("taxnumber", invoiceInfo.get("taxnumber"));
            dataEntity.set("enterpriseaddr", invoiceInfo.get("enterpriseaddr"));
            dataEntity.set("enterprisetel", invoiceInfo.get("enterprisetel"));
            dataEntity.set("bank", invoiceInfo.get("bank"));
            dataEntity.set("bankaccount", invoiceInfo.get("bankaccount"));
            dataEntity.set("enterprisephone", invoiceInfo.get("enterprisephone"));
            dataEntity.set("enterpriseemail", invoiceInfo.get("enterpriseemail"));
            dataEntity.set("invoiceapplytime", TimeServiceHelper.now());

            SaveServiceHelper.update(dataEntity);
            OperationResult operationResult = AutoPushHelper.autoPushBill(DynamicObjectUtil.getPkValue(dataEntity),
                    "ocpos_saleorder", "sim_original_bill", "audit");
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * 赊销收款操作完成后更新单据数据和新增付款记录
     *
     * @param data 赊销单据返回结果
     */
    private void updateCreditPayRecord(Map<String, Object> data) {
        // Records the credit amount from settleamount (0 when absent) and marks the bill as sale
        // status B before saving it. A draft bill is submitted first and the method stops if that
        // fails.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 更新单据数据
        BigDecimal creditAmount = CommonUtil.formatObjectToDecimal(data.getOrDefault("settleamount", BigDecimal.ZERO));
        dataEntity.set("creditamount", creditAmount);
        dataEntity.set("salestatus", SaleStatusEnum.STATUS_B.getValue());

        // 后台直接保存
        updateBill(dataEntity);

        // 草稿状态时先提交
        String entityId = this.getView().getEntityId();
        String status = DynamicObjectUtils.getString(dataEntity, "billstatus");
        if (StringUtils.equals(status, StatusEnum.DRAFT.getValue())) {
            boolean isSubmitSuccess = submitBill(entityId, dataEntity);
            if (!isSubmitSuccess) {
                return;
            }
        }

        // 信用检查
        OperationResult creditCheckResult = OperationServiceHelper.executeOperate("creditcheck",
                entityId, new DynamicObject[]{dataEntity}, OperateOption.create());
        // Only after a passed credit check, and only when the credit equals the whole receivable,
        // are coupons and points sent, payment records saved and the bill audited. Example:
        // receivable 200 and credit 200 completes the bill; credit 150 leaves it at status B with
        // credit 150.
        if (creditCheckResult != null && creditCheckResult.isSuccess()) {
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount");
            if (creditAmount.compareTo(receivableAmount) == 0) {
                // 发券动作
                SaleOrderHelper.doSendHandle(this.getView().getEntityId(), dataEntity);
                SaleOrderHelper.shareTicketSendAmount(dataEntity);
                SaleOrderHelper.sharePointSendAmount(dataEntity);

                // 保存支付信息
                savePayInfo(data, creditAmount);

                // 状态流转
                finishBill(dataEntity);
            }
        }

        // 设置界面操作状态
        FormShowUtils.updateBillStatus(this);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Zeroes the real paid amount and marks the bill settled, then adds the credit payment record
     * and, when it applies, the deposit record; each of those two methods saves the bill.
     */
    private void savePayInfo(Map<String, Object> param, BigDecimal creditAmount) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 更新单据信息
        dataEntity.set("totalrealamount", BigDecimal.ZERO);
        dataEntity.set("salestatus", SaleStatusEnum.STATUS_S.getValue());

        // 更新付款记录
        saveCreditPayInfo(dataEntity, param, creditAmount);

        // 处理其他付款类型，定金等
        saveDisposePayInfo(dataEntity);
    }

    /**
     * Builds a pay row for the credit amount and turns it into a PaymentRecord with pay status A.
     * A new finance row is added and filled by updateSaleOrderAfterPayment, then the bill is
     * saved. The pay way comes from the key setllementid exactly as spelled.
     */
    private void saveCreditPayInfo(DynamicObject dataEntity, Map<String, Object> param, BigDecimal creditAmount) {
        DynamicObject creditPayInfo = buildCreditPayInfo(param, creditAmount);
        PaymentRecord paymentRecord = new PaymentRecord();
        paymentRecord.setBillId(DynamicObjectUtil.getPkValue(dataEntity));
        paymentRecord.setBillNo(dataEntity.getString("billno"));
        paymentRecord.setPayWay((DynamicObject) param.getOrDefault("setllementid", null));

        SaleOrderHelper.setEachPaymentRecord(dataEntity, paymentRecord, creditPayInfo);
        paymentRecord.setPayStatus("A");

        DynamicObjectCollection finEntryEntity = dataEntity.getDynamicObjectCollection("finentity");
        DynamicObject newFinEntity = finEntryEntity.addNew();
        SaleOrderHelper.updateSaleOrderAfterPayment(dataEntity, newFinEntity, paymentRecord, null);
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * 保存其他支付方式信息，如定金等
     *
     * @param dataEntity 收款单数据
     */
    private void saveDisposePayInfo(DynamicObject dataEntity) {
        // Only CVTSALE bills with a deposit above 0 get a second payment record, using the deposit
        // pay mode, the bill currency and the exchange rate at the current time.
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        BigDecimal depositAmount = DynamicObjectUtil.getBigDecimal(dataEntity, "depositamount");
        if (billTypeId == BillTypeEnum.CVTSALE.getId() && depositAmount.compareTo(BigDecimal.ZERO) > 0) {
            // 定金支付类
            DynamicObject payWay = BusinessDataServiceHelper.loadSingle(Long.valueOf(PaymentModeEnum.getKey("deposit")), "ocdbd_paymode");
            Date payTime = TimeServiceHelper.now();
            DynamicObject currency = DynamicObjectUtil.getDynamicObject(dataEntity, "currencyid");
            long locCurrencyId = DynamicObjectUtil.getPkValue(dataEntity, "locurrencyid");
            long rateTableId = DynamicObjectUtil.getPkValue(dataEntity, "exratetable");
            BigDecimal rate = CurrencyHelper.getExChangeRate(DynamicObjectUtils.getPkValue(currency),
                    locCurrencyId, rateTableId, payTime);
            DynamicObject payInfo = buildPayInfo(payWay, payTime, depositAmount, currency, rate);

            // 更新付款记录
            PaymentRecord paymentRecord = new PaymentRecord();
            paymentRecord.setBillId(DynamicObjectUtil.getPkValue(dataEntity));
            paymentRecord.setBillNo(dataEntity.getString("billno"));
            paymentRecord.setPayWay(payWay);
            SaleOrderHelper.setEachPaymentRecord(dataEntity, paymentRecord, payInfo);
            paymentRecord.setPayStatus("A");

            DynamicObjectCollection finEntryEntity = dataEntity.getDynamicObjectCollection("finentity");
            DynamicObject newFinEntity = finEntryEntity.addNew();
            SaleOrderHelper.updateSaleOrderAfterPayment(dataEntity, newFinEntity, paymentRecord, null);
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }
    }

    /**
     * Uses the pay way, pay time and settle currency from the credit form's result with a rate of
     * one, and stores the credit account's primary key on the pay row.
     */
    private DynamicObject buildCreditPayInfo(Map<String, Object> data, Object creditAmount) {
        Object payWay = data.getOrDefault("setllementid", null);
        Object payTime = data.getOrDefault("paytime", null);
        Object currency = data.getOrDefault("settlecurrid", null);
        DynamicObject payInfo = buildPayInfo(payWay, payTime, creditAmount, currency, BigDecimal.ONE);
        DynamicObject account = (DynamicObject) data.getOrDefault("creditaccountid", null);
        payInfo.set("creditaccountid", DynamicObjectUtils.getPkValue(account));

        return payInfo;
    }

    /**
     * Builds a new row of the ocpos_salepay.payrecords entity type, the shape setEachPaymentRecord
     * reads, with pay way, time, amount and currency set.
     */
    private DynamicObject buildPayInfo(Object payWay, Object payTime, Object amount, Object currency, Object rate) {
        DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_salepay.payrecords");
        DynamicObject payInfo = new DynamicObject(type);
        payInfo.set("payway", payWay);
        payInfo.set("paytime", payTime);
        payInfo.set("showamount", amount);
        payInfo.set("paycurrency", currency);
        return payInfo;
    }

    /**
     * 更新单据数据
     *
     * @param dataEntity 当前单据数据
     */
    private void updateBill(DynamicObject dataEntity) {
        // Saves the whole bill and redraws every control, so callers see persisted values on the
        // form.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        this.getView().updateView();
    }

    /**
     * 当单据符合要求时,判断是否可以进行审核
     *
     * @param dataEntity 当前单据数据
     */
    private void finishBill(DynamicObject dataEntity) {
        // 提交后进行审核操作
        String status = DynamicObjectUtils.getString(dataEntity, "billstatus");
        if (StringUtils.equals(status, StatusEnum.AUDIT.getValue())) {
            return;
        }

        // 审核操作
        OperationResult result = OperationServiceHelper.executeOperate("audit", this.getView().getEntityId(),
                new DynamicObject[]{dataEntity}, OperateOption.create());
        if (result.isSuccess()) {
            NotificationUtil.showDefaultSuccessNotification("结算完成。", this.getView());
        } else {
            NotificationUtil.showDefaultSuccessNotification("结算完成。单据审核失败：" + result.getMessage(), this.getView());
            log.info("零售开单号：%s 审核失败：%s", dataEntity.getString("billno"), result.getMessage());
        }
    }

    /**
     * 根据单据状态判断是否要进行保存提交操作
     *
     * @param isCreditPay true:赊销收款时调用, false:结算操作调用
     * @return true代表保存或提交操作成功
     */
    private boolean doSettleOp(boolean isCreditPay) {
        // Prepares the bill for settlement and returns false to stop. Blank rows are removed, and
        // a bill already at sale status S is refused. A draft bill is saved, moved to sale status
        // B and saved again, and for normal settlement also submitted; a non-draft bill passes
        // without any save.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 移除掉单据明细的空行
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        entryEntity.removeIf(x -> DynamicObjectUtils.getPkValue(x, "goodsid") == 0L);
        this.getView().updateView("goodsentryentity");

        String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
        String saleStatus = dataEntity.getString("salestatus");
        if (StringUtils.equalsIgnoreCase(saleStatus, "S")) {
            NotificationUtil.showDefaultTipNotify("单据已退款，不能重复退款。", this.getView());
            return false;
        }

        // 草稿状态时后端进行保存、提交操作
        String entityId = this.getView().getEntityId();
        if (StringUtils.equals(billStatus, StatusEnum.DRAFT.getValue())) {
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityId,
                    new DynamicObject[]{dataEntity}, OperateOption.create());
            // On a failed save the messages are joined without separators for the log, and the
            // result is shown to the user.
            if (saveResult == null || !saveResult.isSuccess()) {
                if (saveResult == null) {
                    log.info("单据保存失败：" + "null");
                } else {
                    List<IOperateInfo> validateInfo = saveResult.getAllErrorOrValidateInfo();
                    log.info("单据保存失败:" + validateInfo.stream()
                            .map(IOperateInfo::getMessage)
                            .collect(Collectors.joining()));
                }

                this.getView().showOperationResult(saveResult);
                return false;
            }

            // 将售销状态设置为B
            dataEntity.set("salestatus", "B");
            this.getView().updateView("salestatus");
            updateBill(dataEntity);

            // Credit pay keeps the draft saved but unsubmitted; updateCreditPayRecord submits it
            // later.
            if (!isCreditPay) {
                return submitBill(entityId, dataEntity);
            }
        }

        return true;
    }

    /**
     * Runs the settle flow behind a loading mask that is always hidden in finally. The amount
     * still to pay is receivable minus real paid minus credit. For example 300 − 100 − 200 = 0 on
     * a non-CVTSALE bill saves the pay record directly, while 300 − 100 − 0 = 200 opens the pay
     * form.
     */
    public void doSettleOp(DynamicObject dataEntity) {
        // 显示结算等待界面
        getView().showLoading(new LocaleString("结算中，请稍等..."));
        try {
            // 结算之前进行保存或提交
            boolean opResult = doSettleOp(false);
            long baseBillType = DynamicObjectUtils.getPkValue(this.getModel().getDataEntity(true)
                    .getDynamicObject("basebilltype"));
            boolean isCvtSale = BillTypeEnum.CVTSALE.getId() == baseBillType;

            if (opResult) {
                String entityId = this.getView().getEntityId();
                String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
                log.info(String.format("零售开单结算开始，%s 单据编号:%s", entityId, billNo));

                // 检查退货优惠处理
                boolean rlt = checkReturnRuleDiscount(dataEntity, entityId);
                if (!rlt) {

                    // 待付金额为零且非协助销售时直接保存结算记录，否则弹出结算面板
                    BigDecimal receiveAmt = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount");
                    BigDecimal totalRealAmt = DynamicObjectUtils.getBigDecimal(dataEntity, "totalrealamount");
                    BigDecimal creditAmt = DynamicObjectUtils.getBigDecimal(dataEntity, "creditamount");
                    BigDecimal needPayAmt = receiveAmt.subtract(totalRealAmt).subtract(creditAmt);
                    boolean isNeedOpPayForm = needPayAmt.compareTo(BigDecimal.ZERO) != 0 || isCvtSale;
                    // CVTSALE bills always go to the pay form, even with nothing left to pay; in
                    // the else branch isNeedOpPayForm is therefore always true.
                    if (needPayAmt.compareTo(BigDecimal.ZERO) == 0 && !isCvtSale) {
                        log.info(String.format("零售开单带金额结算保存结算记录，%s 单据编号:%s", entityId, billNo));
                        SaleOrderHelper.savePayRecordAfterSettleOp(dataEntity, new DynamicObjectCollection(), new HashMap<>(0));

                        NotificationUtil.showDefaultSuccessNotification("结算完成。", this.getView());
                        this.getView().setEnable(Boolean.FALSE, KEY_BTRECEIVABLES);
                        // 审核操作放在客户端回调中进行
                        this.getView().addClientCallBack(ACTION_SETTLEAFTERAUDIT);
                        this.getView().addClientCallBack("srcRelease");
                    } else {
                        log.info(String.format("零售开单审核零金额结算，%s 单据编号:%s", entityId, billNo));
                        showSaleOrderPay(isNeedOpPayForm, null);
                    }

                    FormShowUtils.updateBillStatus(this);
                } else {
                    log.info(String.format("零售开单审核优惠额处理失败，%s 单据编号:%s", entityId, billNo));
                }
            }
        } finally {
            // 隐藏结算等待界面
            getView().hideLoading();
        }
    }

    /**
     * 根据单据类型判断是否要进行审核操作
     *
     * @param formId     当前单据类型
     * @param dataEntity 当前单据数据集
     */
    public void afterSubmit(String formId, DynamicObject dataEntity) {
        // Store pickup bills get the audit status written straight to the database after submit,
        // without running the audit operation; other forms are left as submitted.
        if (StringUtils.equals(formId, "ocpos_saleorder_store")) {
            // 门店单据提交后不走结算操作，直接置为审核状态
            dataEntity.set("billstatus", StatusEnum.AUDIT.getValue());
            SaveServiceHelper.update(dataEntity);
            FormShowUtils.updateBillStatus(this);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 移除掉单据明细的空行
     *
     * @param dataEntity 单据体数据集
     */
    private void removeBlankRow(DynamicObject dataEntity) {
        // Drops goods rows whose goods id is 0 and redraws the goods grid.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        entryEntity.removeIf(x -> DynamicObjectUtils.getPkValue(x, "goodsid") == 0L);
        this.getView().updateView("goodsentryentity");
    }

    private boolean submitBill(String entityId, DynamicObject dataEntity) {
        // Runs the submit operation in the backend; a null or failed result is logged with its
        // joined messages, shown to the user, and reported as false.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                entityId, new DynamicObject[]{dataEntity}, OperateOption.create());
        if (submitResult == null || !submitResult.isSuccess()) {
            if (submitResult == null) {
                log.info("单据提交失败：" + "null");
            } else {
                List<IOperateInfo> validateInfo = submitResult.getAllErrorOrValidateInfo();
                log.info("单据提交失败:" + validateInfo.stream()
                        .map(IOperateInfo::getMessage)
                        .collect(Collectors.joining()));
            }
            this.getView().showOperationResult(submitResult);
            return false;
        }

        return true;
    }

    /**
     * 校验收银员必填字段
     *
     * @return boolean
     */
    private boolean checkCashierMustInput() {
        // Order sources D and E count as online orders; online orders and STORE bill types may
        // settle without a cashier, while every other bill needs one.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        String orderSource = DynamicObjectUtils.getString(dataEntity, "ordersource");
        boolean isOnline = StringUtils.equals(orderSource, "D") || StringUtils.equals(orderSource, "E");
        boolean isStore = billTypeId == BillTypeEnum.STORE.getId();

        // 校验收银员,在线订货类、门店自提时，为非必填
        if (!isStore && !isOnline) {
            DynamicObject cashier = DynamicObjectUtils.getDynamicObject(dataEntity, "cashier");
            if (cashier == null) {
                this.getView().showErrorNotification("请填写“收银员”。");
                return false;
            }
        }

        return true;
    }

    /**
     * 校验商品明细定金不能大于本行应收金额
     *
     * @return 错误信息列表
     */
    private List<OperateErrorInfo> checkDepositValidate(DynamicObject dataEntity) {
        // Only RETAIL, RESERVE, GUIDE and GROUP bill types are checked. A row fails when its
        // deposit is not 0 and exceeds its line receivable, for example deposit 120 against 100. A
        // negative deposit never exceeds a positive receivable, so it passes.
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        List<OperateErrorInfo> errorList = new ArrayList<>(0);
        OperateErrorInfo errorInfo;
        if (BillTypeEnum.RETAIL.getId() != billTypeId && BillTypeEnum.RESERVE.getId() != billTypeId
                && BillTypeEnum.GUIDE.getId() != billTypeId && BillTypeEnum.GROUP.getId() != billTypeId) {
            return errorList;
        }
        DynamicObjectCollection goodsColl = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (goodsColl == null || goodsColl.size() <= 0) {
            return errorList;
        }

        for(DynamicObject goodsEntry:goodsColl) {
            // 商品明细'定金’字段不能大于'实际应收金额'
            BigDecimal depositAmt = DynamicObjectUtils.getBigDecimal(goodsEntry, "deposit");
            BigDecimal lineReceivableAmt = DynamicObjectUtils.getBigDecimal(goodsEntry, "linereceivableamount");
            if (depositAmt.compareTo(BigDecimal.ZERO) != 0) {
                if(depositAmt.compareTo(lineReceivableAmt)>0) {
                    // Each error carries the bill's primary key and names the row by its seq
                    // field.
                    errorInfo = new OperateErrorInfo("ocpos_saleorder", ErrorLevel.Error,dataEntity.getPkValue());
                    errorInfo.setMessage(String.format("商品明细第%s行,订金金额不能大于本行应收金额",
                            DynamicObjectUtils.getString(goodsEntry, "seq")));
                    errorList.add(errorInfo);
                }
            }

        }
        return errorList;
    }

}
