/*
 * Drives the refund (settlement) flow of a distribution sales-return bill in the bill editor, plus
 * a few helper pop-ups. beforeDoOperation validates currency, settlement rights, cashier and store
 * parameters and can cancel the operation. After a successful "settle", doSettleOp either records
 * the refund directly or opens a discount-handling form and then a refund form. The forms report
 * back through closedCallBack. Client callbacks queued by addClientCallBack then run the
 * post-refund write-back and release the linked source bills. All methods read and write the same
 * view model data entity, so values set by one step, such as cashier or salestatus, are seen by
 * the later steps.
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.invoice.InvoiceHelper;
import kd.occ.ocpos.business.saleorder.ReserveServiceHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderReturnRuleHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.PermissionUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 分销退货单编辑页面操作事件监听处理类
 */
public class SalesOrderReturnMenuActionEdit extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(SalesOrderReturnMenuActionEdit.class);

    private static final String PERM_SETTLEMENT = "18X97F3GNGE1";   // 分销结算权限
    private static final String PERM_CREATEINVOICE = "18X92ZU8TB4S";    // 分销开发票权限

    /**
     * Close-callback id given to the refund form in showSaleOrderPay; closedCallBack routes on it
     * to settleClose.
     */
    private static final String ACTION_SETTLE = "settleclose";
    /**
     * Close-callback id given to the discount-handling form in showDiscountHandle; closedCallBack
     * routes on it to discountHandleClose.
     */
    private static final String ACTION_DISCOUNTHANDLECLOSE = "discounthandleclose";
    /**
     * Entity name used in setOther to load the inventory-status record whose id comes from the
     * store system parameters.
     */
    private static final String KEY_INVSTATUS = "bd_invstatus";
    /**
     * Client callback name queued after a completed refund; clientCallBack then runs the bill
     * write-back, enables the receivables button and refreshes.
     */
    private static final String ACTION_SETTLEAFTERAUDIT = "settleafteraudit";
    /**
     * Control key of the button that is enabled only once the refund has completed.
     */
    private static final String KEY_BTRECEIVABLES = "btreceivables";

    /**
     * 单据操作前事件监听处理
     *
     * @param e 操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The operation key picks which checks run; cancelling the event stops the operation
        // before it executes, so afterDoOperation never sees it.
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submit":
                if (!checkCashierMustInput()) {
                    e.setCancel(true);
                    return;
                }
                break;
            case "settle":
                // The order matters and the checks short-circuit. checkCurrency may fill in the
                // base currency, rate table and rate first. checkSettle may then load and store
                // the cashier through setCashier, so checkCashierMustInput sees that cashier
                // before it demands one.
                if (!checkCurrency() || !checkSettle() || !checkCashierMustInput()) {
                    e.setCancel(true);
                    return;
                }
                break;
            case "save":
                // On save only the currency data is checked; a failure cancels the save but shows
                // its own tip instead of returning early.
                if (!checkCurrency()) {
                    e.setCancel(true);
                }
                break;
            case "dodiscount": {
                // 维护商品明细信息后再处理退货优惠
                DynamicObjectCollection entryData = this.getModel().getEntryEntity("goodsentryentity");
                if (CollectionUtils.isEmpty(entryData)) {
                    this.getView().showErrorNotification("请先维护商品明细信息。");
                    e.setCancel(true);
                }
                break;
            }
            case "doinvoice":
                if (!checkInvoice()) {
                    e.setCancel(true);
                }
                break;
            case "new": {
                // getDataEntity(true) loads the full data package, including entries, before the
                // new-bill parameters are built from it.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                CommonUtils.buildNewBillParams(this, dataEntity);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 单据操作后事件监听处理
     *
     * @param e 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // The data package is fetched once here and shared by every branch below, so each branch
        // sees the state left by the finished operation.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (key) {
            case "save":
                this.setOther(dataEntity);
                break;
            case "settle":
                // The refund flow starts only when the server-side settle operation reports
                // success; a null or failed result leaves the bill as it is.
                if (result != null && result.isSuccess()) {
                    doSettleOp(dataEntity);
                }
                break;
            case "searchinventory":
                // 显示查询可用量信息
                showQueryInventory();
                break;
            case "dovipconsumedetail":
                // 显示会员消费明细信息
                showVipConsumeDetail(dataEntity);
                break;
            default:
                break;
        }
    }

    /**
     * 弹出窗口关闭回调事件
     *
     * @param e 关闭回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // A pop-up closed without returning data, for example one dismissed by the user, triggers
        // neither the refund nor the discount follow-up.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }

        String actionId = e.getActionId();
        switch (actionId) {
            case ACTION_SETTLE:
                // 退款界面关闭回调
                settleClose(returnData);
                break;
            case ACTION_DISCOUNTHANDLECLOSE:
                discountHandleClose(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * 客户端自定义回调事件
     *
     * @param e 自定义回调事件参数
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String actionId = e.getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (actionId) {
            case ACTION_SETTLEAFTERAUDIT:
                // 处理退款完成后的相关工作
                SaleOrderWriteBackHelper.addOrderBillFinEntry(dataEntity);
                getView().setEnable(Boolean.TRUE, KEY_BTRECEIVABLES);
                FormShowUtils.updateBillStatus(this);
                getView().invokeOperation("refresh");

                long orgId = DynamicObjectUtil.getPkValue(dataEntity, "bizorgid");
                long branchId = DynamicObjectUtil.getPkValue(dataEntity, "salebranchid");
                // Printing is controlled per organization and store, so the same bill may print
                // automatically in one store and not in another.
                boolean isAutoPrint = SystemParamUtil.getIsAutoPrint(orgId, branchId);
                if (isAutoPrint) {
                    // 自动打印
                    this.getView().invokeOperation("printpreview");
                }

                break;
            case "srcRelease":
                // 释放关联单据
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
     * 执行结算
     *
     * @param dataEntity   退货单单据数据包
     * @param discountData 优惠处理数据包
     */
    private void doSettle(DynamicObject dataEntity, Object discountData) {
        String saleStatus = dataEntity.getString("salestatus");
        // Guards against a second refund. "S" is the status the messages treat as already
        // refunded, compared case-insensitively.
        if (StringUtils.equalsIgnoreCase(saleStatus, "S")) {
            NotificationUtil.showDefaultTipNotify("单据已退款，不能重复退款。", this.getView());
            return;
        }
        // The status is changed only in the in-memory package. setOther then recomputes the merge
        // flag and stock status, and the refund form is opened with any discount choices made
        // earlier.
        dataEntity.set("salestatus", "B");
        this.setOther(dataEntity);
        this.showSaleOrderPay(discountData);
    }

    /**
     * 执行退款
     *
     * @param dataEntity 退货单单据数据包
     */
    private void doSettleOp(DynamicObject dataEntity) {
        // The loading mask is shown for the whole method and hidden at the end on both paths,
        // including when the discount form was opened instead.
        getView().showLoading(new LocaleString("退款中，请稍等..."));
        // 处理固定规则退货优惠
        boolean rlt = this.checkFixedRuleDiscount();
        if (!rlt) {
            // 处理普通情况下执行的逻辑
            BigDecimal receiveAmt = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount").abs();
            BigDecimal totalRealAmt = DynamicObjectUtils.getBigDecimal(dataEntity, "totalrealamount").abs();
            BigDecimal creditAmt = DynamicObjectUtils.getBigDecimal(dataEntity, "creditamount").abs();
            // Worked example: receivable 100, already paid 30, credit 20 gives 50 still to refund,
            // so the refund form opens. Receivable 100 with paid 100 gives 0, so the refund is
            // recorded at once with empty payment lists.
            BigDecimal needPayAmt = receiveAmt.subtract(totalRealAmt).subtract(creditAmt);
            if (needPayAmt.compareTo(BigDecimal.ZERO) > 0) {
                // 需退款金额大于0时打开退款界面
                doSettle(dataEntity, null);
            } else {
                SaleOrderHelper.saveRefundRecordAfterSettleOp(dataEntity, new ArrayList<>(0), new HashMap<>(0));
                NotificationUtil.showDefaultSuccessNotification("退款完成。", this.getView());
                this.getView().addClientCallBack(ACTION_SETTLEAFTERAUDIT);
                // Both callbacks are queued so that they run on the client round-trip after this
                // operation, not inside it.
                this.getView().addClientCallBack("srcRelease");
            }
            FormShowUtils.updateBillStatus(this);
            getView().invokeOperation("refresh");
        }
        getView().hideLoading();
    }

    /**
     * 检查退货单是否存在币别信息并取相关数据
     *
     * @return 校验结果
     */
    private boolean checkCurrency() {
        // The result stays true when both the rate table and a non-zero rate are already present,
        // so nothing is looked up in that case.
        boolean result = true;
        // 汇率表
        DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
        // 财务汇率
        BigDecimal financeExchangeRate = CommonUtil.formatObjectToDecimal(this.getModel().getValue("financeexchangerate"));
        // Either a missing rate table or a zero rate triggers a full reload. For example, a bill
        // with a rate table but rate 0 still gets the base currency, the table and a fresh rate
        // written back.
        if (ObjectUtils.isEmpty(exRateTable) || financeExchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // 业务组织信息
            DynamicObject org = (DynamicObject) this.getModel().getValue("bizorgid");
            long orgId = DynamicObjectUtils.getPkValue(org);
            // 获取币别本位币和汇率表信息
            Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if (!CollectionUtils.isEmpty(currencyAndExRateMap)) {
                long baseCurrencyId = currencyAndExRateMap.get("baseCurrencyID");
                long exchangeRateTableId = currencyAndExRateMap.get("exchangeRateTableID");
                this.getModel().setItemValueByID("locurrencyid", baseCurrencyId);
                this.getModel().setItemValueByID("exratetable", exchangeRateTableId);
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currencyid");
                // The rate is taken from the bill currency to the base currency for the current
                // date, not for the bill date.
                BigDecimal rate = CurrencyHelper.getExChangeRate(Long.parseLong(currency.getPkValue().toString()),
                        baseCurrencyId, exchangeRateTableId, new Date());
                this.getModel().setValue("financeexchangerate", rate);
            } else {
                NotificationUtil.showDefaultTipNotify("请检查当前业务组织对应核算主体的本位币和汇率表设置。", this.getView());
                result = false;
            }
        }
        return result;
    }

    /**
     * 处理固定规则优惠,退货商品存在赠品、赠券、赠积分时显示优惠处理界面
     *
     * @return 是否已显示优惠处理界面
     */
    private boolean checkFixedRuleDiscount() {
        // Works on the model's full data package, the same one later passed to doSettle.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        // 仅普通退货和取消预约处理固定规则优惠
        if (!StringUtils.equals(bizType, BizTypeEnum.SALERETURN.getValue())
                && !StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
            return false;
        }

        // 处理固定规则优惠
        Map<String, Object> mapResult = SaleOrderHelper.getReturnRuleDiscountAmount(dataEntity, false);
        if (mapResult == null) {
            return false;
        }

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // The return-discount handling mode comes from the organization and store parameters and
        // is passed as text to the discount-handling form.
        String retDiscountHandleWay = SystemParamUtil.getRetDiscountHandleWay(bizOrgId, branchId).toString();
        BigDecimal giftDiscountAmount = CommonUtil.formatObjectToDecimal(mapResult.get("giftdiscountamount"));
        BigDecimal ticketDiscountAmt = CommonUtil.formatObjectToDecimal(mapResult.get("coupondiscount"));
        BigDecimal integralDiscountAmt = CommonUtil.formatObjectToDecimal(mapResult.get("integraldistamount"));
        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(mapResult.get("receivableamount"));
        // The return modes are converted with toString and passed on unchanged; the form receives
        // them under the same keys the helper used.
        String pointReturnMode = mapResult.get("pointreturnmode").toString();
        String ticketReturnMode = mapResult.get("cashcouponreturnmode").toString();

        Map<String, BigDecimal> mapGiftValue = new HashMap<>(0);
        Object oGiftValue = mapResult.get("giftvalue");
        // The gift value is passed on only when the helper returned a map. Otherwise an empty map
        // is handed to the form.
        if (oGiftValue instanceof Map) {
            mapGiftValue = (Map<String, BigDecimal>) oGiftValue;
        }

        // 显示优惠处理界面
        showDiscountHandle(giftDiscountAmount, ticketDiscountAmt, integralDiscountAmt,
                receivableAmount, pointReturnMode, ticketReturnMode, mapGiftValue, retDiscountHandleWay);
        // Returning true tells doSettleOp that the discount form is open and that the refund will
        // resume from its close callback.
        NotificationUtil.showDefaultTipNotify("当前退货商品存在赠品、赠券、赠积分，请选择处理方式", this.getView());
        return true;
    }

    /**
     * 检查是否可进行结算操作
     *
     * @return 校验结果
     */
    private boolean checkSettle() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String saleStatus = dataEntity.getString("salestatus");
        if (StringUtils.equalsIgnoreCase(saleStatus, "S")) {
            NotificationUtil.showDefaultTipNotify("单据已结算，不能重复结算。", this.getView());
            return false;
        }
        // The cashier is loaded and saved here, before the permission checks, so a later check or
        // the refund form can rely on it.
        setCashier(dataEntity);

        String entityId = this.getView().getEntityId();
        // Settlement needs the dedicated permission item on this entity in the "ocpos"
        // application.
        boolean hasPerm = PermissionUtil.checkPermission("ocpos", entityId, PERM_SETTLEMENT);
        if (!hasPerm) {
            NotificationUtil.showDefaultTipNotify("当前账号无结算权限，请联系管理员授权。", this.getView());
            return false;
        }

        // 检查门店系统参数非赠品允许零单价销售
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        boolean isAllowZeroSaleNoGift = checkIsAllowZeroSaleNoGift(bizOrgId, branchId);
        if (!isAllowZeroSaleNoGift) {
            return false;
        }

        // 检查收银员对应收银角色的退款权限
        boolean isAuthRetrun = CommonUtils.checkSaleRoleReturnAuth(dataEntity);
        if (!isAuthRetrun) {
            NotificationUtil.showDefaultTipNotify("当前收银员对应收银角色无退款权限，请联系管理员授权。", this.getView());
            return false;
        }
        DynamicObject billData = this.getModel().getDataEntity();
        String biztype = billData.getString("biztype");
        // Cancel-order bills skip the red refund-rule match. For other types a non-empty result
        // with "success" false blocks settlement and shows the returned "msg".
        if (!StringUtils.equalsIgnoreCase(biztype, BizTypeEnum.CANCELORDER.getValue())) {
            Map<String, Object> rltMatchMap = SaleOrderReturnRuleHelper.matchRedRefundRuleBySaleOrder(billData);
            if (!CollectionUtils.isEmpty(rltMatchMap) && !CommonUtil.formatObjectToBoolean(rltMatchMap.get("success"))) {
                getView().showErrorNotification(rltMatchMap.get("msg").toString());
                return false;
            }
        }
        // The zero-amount whole-bill check runs last, so it is reached only when every earlier
        // check passed.
        return checkIsAllowZeroSettleOrder(bizOrgId, branchId);
    }

    /**
     * 设置收银员信息
     *
     * @param dataEntity 退货单单据数据包
     */
    private void setCashier(DynamicObject dataEntity) {
        // A primary key of 0 means the bill has not been saved yet; no cashier is looked up and
        // nothing is written.
        long pkId = DynamicObjectUtil.getPkValue(dataEntity);
        if (pkId == 0) {
            return;
        }

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // Looks for an enabled channel user owned by the bill's store and linked to the logged-in
        // system user; only the id is queried.
        QFilter qFilter = new QFilter("owner", "=", branchId);
        qFilter.and("sysuser", "=", UserServiceHelper.getCurrentUserId());
        qFilter.and("enable", "=", "1");

        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", qFilter.toArray());
        long userId = DynamicObjectUtils.getPkValue(channelUser);

        if (userId > 0) {
            // The full channel-user record is loaded because the cashier field needs a complete
            // object, not just the id.
            DynamicObject cashier = BusinessDataServiceHelper.loadSingle(
                    userId, "ocdbd_channeluser");
            dataEntity.set("cashier", cashier);

            this.getView().getModel().setValue("cashier", cashier);
            // The cashier is set both on the data package and through the model, then persisted at
            // once, so it is stored even if the settle is later cancelled.
            SaveServiceHelper.update(dataEntity);
        }
    }

    /**
     * 检查是否有开票权限,并调相应的开票接口
     *
     * @return 校验结果
     */
    private boolean checkInvoice() {
        String entityId = this.getView().getEntityId();
        boolean hasPerm = PermissionUtil.checkPermission("ocpos", entityId, PERM_CREATEINVOICE);
        if (!hasPerm) {
            NotificationUtil.showDefaultTipNotify("当前账号无开发票权限，请联系管理员授权。", this.getView());
            return false;
        }
        DynamicObject billData = this.getModel().getDataEntity();
        long pkId = DynamicObjectUtils.getPkValue(billData);
        // The bill must be saved, because the invoice is rebuilt from the stored bill id.
        if (pkId == 0) {
            this.getView().showErrorNotification("请先保存单据。");
            return false;
        }

        // The invoice is recreated during the before-operation step; a non-empty return string is
        // an error message and cancels "doinvoice".
        String result = InvoiceHelper.reCreateInvoice(this.getModel().getValue("Id"));
        if (StringUtil.isNotEmpty(result)) {
            this.getView().showErrorNotification(result);
            return false;
        }
        return true;
    }

    /**
     * 检查门店系统参数非赠品允许零单价销售是否启用
     *
     * @param bizOrgId 业务组织id
     * @param branchId 分销门店id
     * @return 校验结果
     */
    private boolean checkIsAllowZeroSaleNoGift(long bizOrgId, long branchId) {
        boolean result = true;
        // 门店系统参数非赠品允许零单价销售
        boolean isAllowZeroSaleNoGift = SystemParamUtil.getIsAllowZeroSaleNotGift(bizOrgId, branchId);
        // When the store parameter allows zero-price non-gift sales, the entries are not examined
        // at all.
        if (!isAllowZeroSaleNoGift) {
            DynamicObjectCollection docGoodsEntry = this.getModel().getEntryEntity("goodsentryentity");
            if (!CollectionUtils.isEmpty(docGoodsEntry)) {
                // Rows without goods are skipped. The first non-gift row whose balance amount is
                // exactly zero stops the loop with a tip. For example, rows with amounts 10, 0
                // (gift) and 0 (non-gift) fail on the third row.
                for (DynamicObject doGoodsEntry : docGoodsEntry) {
                    DynamicObject goods = DynamicObjectUtils.getDynamicObject(doGoodsEntry, "goodsid");
                    if (ObjectUtils.isEmpty(goods)) {
                        continue;
                    }
                    boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent");
                    BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
                    if (!isPresent && (balAmount.compareTo(BigDecimal.ZERO) == 0)) {
                        NotificationUtil.showDefaultTipNotify("门店系统参数未启用非赠品允许零单价销售，不允许结算。", this.getView());
                        result = false;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 检查门店系统参数整单零金额结算允许是否启用
     *
     * @param bizOrgId 业务组织id
     * @param branchId 分销门店id
     * @return 校验结果
     */
    private boolean checkIsAllowZeroSettleOrder(long bizOrgId, long branchId) {
        boolean result = true;
        // 门店系统参数整单零金额结算允许
        boolean isAllowZeroSettleOrder =
                SystemParamUtil.getIsAllowZeroSettleOrder(bizOrgId, branchId);
        // When the store does not allow zero-amount bills, a receivable of exactly zero blocks
        // settlement; any non-zero amount, even a negative one, passes.
        if (!isAllowZeroSettleOrder) {
            BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("receivableamount"));
            if (receivableAmount.compareTo(BigDecimal.ZERO) == 0) {
                NotificationUtil.showDefaultTipNotify("门店系统参数未启用允许整单零金额结算，不允许结算。", this.getView());
                result = false;
            }
        }
        return result;
    }

    /**
     * 显示库存信息
     */
    private void showQueryInventory() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens the available-inventory list with filters built below, passed as custom
        // parameters.
        listShowParameter.setFormId("ocpos_valiableinv_stand");
        DynamicObject owner = (DynamicObject) this.getModel().getValue("salebranchid");
        long ownerId = DynamicObjectUtils.getPkValue(owner);
        listShowParameter.setCustomParam("owner", ownerId);

        EntryGrid entryGrid = this.getView().getControl("goodsentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Row-specific filters are added only when at least one goods row is selected; with no
        // selection only the owner, currency and quantity flag are passed.
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection itemList =
                    this.getModel().getEntryEntity("goodsentryentity");
            if (!CollectionUtils.isEmpty(itemList)) {
                // The goods filter collects every row's goods, not only the selected rows; rows
                // without goods (id 0) are left out and duplicates collapse in the set.
                Set<Long> itemIds = new HashSet<>();
                for (DynamicObject item : itemList) {
                    long goodsId = DynamicObjectUtils.getPkValue(item, "goodsid");
                    if (goodsId > 0) {
                        itemIds.add(goodsId);
                    }
                }
                listShowParameter.setCustomParam("itemIdSet", itemIds);
            }

            // Only the first selected row supplies the stock organization and warehouse filters.
            DynamicObject currentItem = itemList.get(selectRows[0]);
            long stockOrgId = DynamicObjectUtils.getPkValue(currentItem, "inventoryorg");
            if (stockOrgId > 0) {
                listShowParameter.setCustomParam("stockOrgId", stockOrgId);
            } else if (ownerId > 0) {
                listShowParameter.setCustomParam("stockOrgId",
                        DynamicObjectUtils.getPkValue(owner, "saleorg"));
            }

            long stockId = DynamicObjectUtils.getPkValue(currentItem, "stockid");
            if (stockId > 0) {
                listShowParameter.setCustomParam("warehouseId", stockId);
            }
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currencyid");
        long currencyId = DynamicObjectUtils.getPkValue(currency);
        if (currencyId > 0) {
            listShowParameter.setCustomParam("currency", currencyId);
        }

        // Asks the inventory list to show its extended quantity columns.
        listShowParameter.setCustomParam("extQTyShow", Boolean.TRUE);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 显示退款界面
     */
    private void showSaleOrderPay(Object discountData) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, Object> customParams = new HashMap<>(15);

        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // Stays 0 when no cashier is set, and the refund form receives 0 as the role id.
        long cashierRoleId = 0L;
        DynamicObject cashier = DynamicObjectUtils.getDynamicObject(dataEntity, "cashier");
        if (cashier != null) {
            DynamicObject cashierRole = DynamicObjectUtils.getDynamicObject(cashier, "cashierid");
            cashierRoleId = DynamicObjectUtils.getPkValue(cashierRole);
        }

        long posId = DynamicObjectUtils.getPkValue(dataEntity, "pos");
        customParams.put("pos", posId);
        customParams.put("org", orgId);
        customParams.put("cashierid", cashierRoleId);
        customParams.put("Id", DynamicObjectUtils.getPkValue(dataEntity));

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        customParams.put("salebranchid", branchId);

        // 处理优惠处理数据包
        String ticketDiscountType = "";
        String integralDiscountType = "";
        String giftDiscountType = "";
        String giftValueData = "";

        BigDecimal discountValueDed = BigDecimal.ZERO;
        BigDecimal discountCustCpst = BigDecimal.ZERO;
        // Only a HashMap returned by the discount-handling form is read. For a direct refund from
        // doSettleOp discountData is null, and the empty defaults below are sent.
        if (discountData instanceof HashMap) {
            Map<String, Object> mapDiscount = (Map<String, Object>) discountData;
            // "data" holds the discount rows chosen in the handling form and "giftvalue" the
            // gift-value payload that is passed on as text.
            List<DynamicObject> lstDiscountData = (List<DynamicObject>) mapDiscount.get("data");

            giftValueData = mapDiscount.get("giftvalue").toString();
            for (DynamicObject doDiscountData : lstDiscountData) {
                String discountType = DynamicObjectUtils.getString(doDiscountData, "discounttype");
                String distSrcType = DynamicObjectUtils.getString(doDiscountData, "distsrctype");

                // When several rows share a source type, the last row's discount type wins for
                // that source.
                if ("1".equals(distSrcType)) {
                    // 赠券
                    ticketDiscountType = discountType;
                } else if ("2".equals(distSrcType)) {
                    // 赠积分
                    integralDiscountType = discountType;
                } else {
                    // 赠品
                    giftDiscountType = discountType;
                }

                // Amounts are split by discount type. Example: rows of type "1" with 5 and of
                // another type with 3 give discountvalueded 5 and discountcustcpst 3.
                if ("1".equals(discountType)) {
                    discountValueDed = discountValueDed.add(DynamicObjectUtils.getBigDecimal(doDiscountData, "afdiscountamount"));
                } else {
                    discountCustCpst = discountCustCpst.add(DynamicObjectUtils.getBigDecimal(doDiscountData, "afdiscountamount"));
                }
            }
        }
        customParams.put("ticketdiscounttype", ticketDiscountType);
        customParams.put("integraldiscounttype", integralDiscountType);
        customParams.put("giftdiscounttype", giftDiscountType);
        customParams.put("discountvalueded", discountValueDed);
        customParams.put("discountcustcpst", discountCustCpst);
        customParams.put("giftvalue", giftValueData);

        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        customParams.put("biztype", bizType);


        // The form chosen depends on how the receivable compares with the type-"1" total just
        // summed.
        String formId = this.getPayInfoFormId(dataEntity, discountValueDed);
        FormShowParameter formShowParameter = FormShowUtils.openNewForm("退款", formId,
                ShowType.Modal, OperationStatus.ADDNEW, customParams);
        // The refund form's close is routed back through ACTION_SETTLE to settleClose.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SETTLE));

        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示会员消费明细
     *
     * @param dataEntity 退货单单据数据包
     */
    private void showVipConsumeDetail(DynamicObject dataEntity) {
        Map<String, Object> customParams = new HashMap<>(0);

        DynamicObject doMember = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        // A member is required; without one only a tip is shown and no form opens.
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

        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_vipconsumedtl",
                ShowType.Modal, OperationStatus.ADDNEW, customParams);
        this.getView().showForm(parameter);
    }

    /**
     * 显示优惠处理界面
     *
     * @param giftDiscountAmt      赠品优惠金额
     * @param ticketDiscountAmt    赠券优惠金额
     * @param integralDiscountAmt  赠积分优惠金额
     * @param receivableAmount     应收金额
     * @param pointReturnMode      积分退回形式
     * @param ticketReturnMode     券退回形式
     * @param mapGiftValue         赠品价值
     * @param retDiscountHandleWay 退货优惠处理方式
     */
    private void showDiscountHandle(BigDecimal giftDiscountAmt, BigDecimal ticketDiscountAmt, BigDecimal integralDiscountAmt,
                                    BigDecimal receivableAmount, String pointReturnMode, String ticketReturnMode,
                                    Map<String, BigDecimal> mapGiftValue, String retDiscountHandleWay) {
        Map<String, Object> customParams = new HashMap<>(0);

        customParams.put("giftdiscountamount", giftDiscountAmt);
        customParams.put("coupondiscount", ticketDiscountAmt);
        customParams.put("integraldistamount", integralDiscountAmt);
        customParams.put("srcamount", receivableAmount);
        customParams.put("pointreturnmode", pointReturnMode);
        customParams.put("cashcouponreturnmode", ticketReturnMode);
        customParams.put("retdiscounthandleway", retDiscountHandleWay);

        // The gift-value map is serialized to a JSON string so it can travel as a custom
        // parameter; an empty map gives an empty JSON object.
        String giftValueData = JSONObject.toJSON(mapGiftValue).toString();
        customParams.put("giftvalue", giftValueData);
        FormShowParameter formShowParameter = FormShowUtils.openNewForm("优惠处理", "ocpos_discounthandle",
                ShowType.Modal, OperationStatus.ADDNEW, customParams);
        // Closing this form returns through ACTION_DISCOUNTHANDLECLOSE, which resumes the refund
        // with the chosen discount data.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_DISCOUNTHANDLECLOSE));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取退货单退款界面表单Id
     *
     * @param dataEntity       退货单数据包
     * @param discountValueDed 优惠消减金额
     * @return 退款界面表单Id
     */
    private String getPayInfoFormId(DynamicObject dataEntity, BigDecimal discountValueDed) {
        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        // The receivable is compared as stored, without taking its absolute value.
        BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "receivableamount");
        // Worked example: receivable 80 with deductions 20 gives ocpos_salepay. Receivable 20 with
        // deductions 20 is not greater, so the bill type decides between the source-return and
        // no-source-return pay forms.
        if (receivableAmount.compareTo(discountValueDed) > 0) {
            return "ocpos_salepay";
        }

        if (!StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
            return "ocpos_srcreturnpay";
        }
        return "ocpos_nosrcreturnpay";
    }

    /**
     * 退款完成时事件处理
     *
     * @param returnData 返回对象
     */
    private void settleClose(Object returnData) {
        // Refreshes first so the checks and saves below work on the state the refund form left in
        // the database.
        this.getView().invokeOperation("refresh");
        DynamicObject saleReturn = this.getModel().getDataEntity(true);
        // The refund form may return a plain "Success" string or a map with a "success" key; other
        // return types only trigger the two refreshes.
        if (returnData instanceof String) {
            String strReturnData = String.valueOf(returnData);
            if (StringUtils.equals(strReturnData, "Success")) {
                NotificationUtil.showDefaultSuccessNotification("退款完成。", this.getView());
                this.getView().addClientCallBack(ACTION_SETTLEAFTERAUDIT);
                // Only the string result queues the source release; the map branch queues only the
                // post-refund callback.
                this.getView().addClientCallBack("srcRelease");
            } else {
                NotificationUtil.showDefaultSuccessNotification("退款失败。", this.getView());
                // On failure the current package is saved back with update, so the in-memory
                // changes made before the refund are stored.
                SaveServiceHelper.update(saleReturn);
            }
        } else if (returnData instanceof Map) {
            Map<String, Object> returnmap = (Map<String, Object>) returnData;
            String success = (String) returnmap.get("success");
            if (StringUtils.equals(success, "Success")) {
                NotificationUtil.showDefaultSuccessNotification("退款完成。", this.getView());
                // The map result carries the cash refund amount as a BigDecimal; it is stored on
                // the bill before the post-refund callback runs.
                BigDecimal returncashamount = (BigDecimal) returnmap.get("returncashamount");
                saleReturn.set("returncashamount", returncashamount);
                SaveServiceHelper.update(saleReturn);
                this.getView().addClientCallBack(ACTION_SETTLEAFTERAUDIT);
            } else {
                NotificationUtil.showDefaultSuccessNotification("退款失败。", this.getView());
                SaveServiceHelper.update(saleReturn);
            }
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 优惠处理界面关闭事件处理
     *
     * @param returnData 返回对象
     */
    private void discountHandleClose(Object returnData) {
        // Only a HashMap result continues the refund; the same type is required in
        // showSaleOrderPay when it reads the discount rows.
        if (returnData instanceof HashMap) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            this.doSettle(dataEntity, returnData);
            // Bill status and view are refreshed after doSettle, which opens the refund form.
            FormShowUtils.updateBillStatus(this);
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 处理其它字段信息
     *
     * @param dataEntity 退货单数据包
     */
    private void setOther(DynamicObject dataEntity) {
        int isBookCount = 0;
        int noBookCount = 0;

        long orgId = DynamicObjectUtil.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // Stays null when the bill has no business organization; sales-return rows then get a null
        // channel stock status.
        DynamicObject stockStatus = null;
        if (orgId > 0) {
            stockStatus = BusinessDataServiceHelper.loadSingle(
                    SystemParamUtil.getInvStatus(orgId, branchId), KEY_INVSTATUS);
        }

        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        // Each goods row is counted as booked or not booked. Example: three rows with one booked
        // give counts 1 and 2, which marks the bill as mixed.
        for (DynamicObject item : entryData) {
            if (DynamicObjectUtil.getBoolean(item, "isbook")) {
                // 累计预约明细数
                isBookCount += 1;
            } else if (StringUtils.equals(bizType, BizTypeEnum.ORDERCONVERTSALE.getValue())) {
                // 订单转零售累计非预约明细数
                noBookCount += 1;
            } else {
                // 累计非预约明细数
                noBookCount += 1;
            }

            // The stock status is written only for plain sales returns; other bill types keep
            // their rows' existing value.
            if (StringUtils.equals(bizType, BizTypeEnum.SALERETURN.getValue())) {
                // 设置渠道库存状态
                item.set("channelstockstatusid", stockStatus);
            }
        }

        // With no goods rows both counts stay zero, and ismergebill keeps its previous value.
        if (isBookCount > 0 && noBookCount > 0) {
            // 预约与非预约明细混合
            dataEntity.set("ismergebill", "2");
        } else if (isBookCount > 0 && noBookCount == 0) {
            // 全部为预约明细
            dataEntity.set("ismergebill", "0");
        } else if (isBookCount == 0 && noBookCount > 0) {
            // 全部为非预约明细
            dataEntity.set("ismergebill", "1");
        }
    }

    /**
     * 检查逻辑 线下销售订单提交、结算时，收银员必填。
     *
     * @return 校验结果
     */
    private boolean checkCashierMustInput() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String orderSource = DynamicObjectUtils.getString(dataEntity, "ordersource");
        // Order sources "D" and "E" skip the check; every other source, including an empty one,
        // requires a cashier before submit or settle.
        boolean isOnline = StringUtils.equals(orderSource, "D") || StringUtils.equals(orderSource, "E");
        if (!isOnline) {
            DynamicObject cashier = DynamicObjectUtils.getDynamicObject(dataEntity, "cashier");
            if (cashier == null) {
                this.getView().showErrorNotification("请填写“收银员”。");
                return false;
            }
        }
        return true;
    }
}
