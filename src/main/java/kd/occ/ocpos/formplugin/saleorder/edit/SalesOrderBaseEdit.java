/*
 * Sets up POS sales order bills when a new bill is created or an existing one is copied, and keeps
 * dependent fields in step while the user edits. preOpenForm and beforeCopyOp cancel the action
 * when no default branch resolves for the current user. afterCreateNewData fills bill type,
 * receiving type, business type, branch, organisation, currency, customer, cashier, saler and
 * goods-row defaults. afterDoOperation resets a copied bill's amounts and promotion-related
 * entries. propertyChanged routes field edits to private handlers. closedCallBack applies results
 * from the two modals opened by showBookPreStoreChooseForm and checkPos. Several defaults come
 * from one-time page cache entries keyed "<pageId>-<field>", which are removed as soon as they are
 * read.
 */
package kd.occ.ocpos.formplugin.saleorder.edit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocbase.common.util.pos.PosUnit;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.promotion.BuildParamHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderMemberHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.enums.PosOrderTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.FormViewUtil;
import kd.occ.ocpos.common.util.OwnerUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * @description: 前端单据基类插件（新增、复制相同逻辑）
 */
public class SalesOrderBaseEdit extends AbstractBillPlugIn {

    /**
     * Action id attached to the close callback of the deposit-bill chooser modal; closedCallBack
     * matches on it to copy the chosen bill's id and number onto this bill.
     */
    private static final String ACTION_BOOKPRESTORECHOOSECLOSE = "bookprestorechooseclose";

    /**
     * Logger used by afterBindData to record which bill entity is bound.
     */
    private static final Log LOG = LogFactory.getLog(SalesOrderBaseEdit.class);

    /**
     * The default-branch check runs only for ADDNEW status; copies are checked separately in
     * beforeCopyOp. The caption override further down runs for every status.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();

        OperationStatus status = parameter.getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            Map<String, Object> customParams = parameter.getCustomParams();
            //根据参数设置单据类型
            long billTypeId = CommonUtil.formatObejctToLong(customParams.getOrDefault("basebilltype", 0L));
            long branchId = this.initializeBranchId(billTypeId);
            // A branch id of 0 is treated as "no default branch for this user": the open is
            // cancelled and STORE bills get the cashier-or-saler message, all other types the
            // cashier-only message.
            if (branchId == 0){
                if (billTypeId == BillTypeEnum.STORE.getId()) {
                    e.setCancelMessage(ResManager.loadKDString("当前用户不是收银员或销售员，无法执行门店导购业务。",
                            "SalesOrderBaseEdit_0", "occ-ocpos-formplugin", new Object[0]));
                } else {
                    e.setCancelMessage(ResManager.loadKDString("当前用户不是收银员，无法执行开单业务。",
                            "SalesOrderBaseEdit_1", "occ-ocpos-formplugin", new Object[0]));
                }
                e.setCancel(true);
            }
        }

        // Captions are set from the form id: the convert-sale form takes the CVTSALE name.
        String formId = parameter.getFormId();
        if (StringUtils.equals(formId, "ocpos_saleorder_cvtsale")) {
            parameter.setCaption(BillTypeEnum.CVTSALE.getName());
        } else if (StringUtils.equals(formId, "ocpos_saleorder_return")) {
            String parentFormId = parameter.getParentFormId();
            // A return form gets the CANCELORDER caption only when its parent is the booking form;
            // returns opened from anywhere else keep their configured caption.
            if (StringUtils.equals(parentFormId, "ocpos_saleorder_book")) {
                //退补
                parameter.setCaption(BizTypeEnum.CANCELORDER.getName());
            }
        }
    }

    /**
     * Fills defaults on a new bill in a fixed order: the type fields first, then branch and POS,
     * organisation, currency, customer, cashier and saler, goods-row defaults, and finally
     * clearing goods rows for some bill and business types.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This must run first, because every later step reads basebilltype and biztype back from
        // the data entity.
        this.initializeBilType();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String formId = parameter.getFormId();
        // For the plain sale order and final forms the method stops after the type fields, so none
        // of the branch, currency, customer or user defaults below are applied to them.
        if (StringUtils.equals(formId, "ocpos_saleorder")
                || StringUtils.equals(formId, "ocpos_saleorder_final")) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();

        // Reads back the bill type that initializeBilType has just written.
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");

        long branchId = initializeBranchId(billTypeId);
        // checkPos runs before salebranchid is set. It may open the POS registration modal, whose
        // result arrives later in closedCallBack.
        checkPos(branchId);
        this.getModel().setItemValueByID("salebranchid", branchId);
        // The branch is read back after setItemValueByID so the loaded branch object, including
        // its saleorg, is available to the following steps.
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");

        // The business organisation is taken from the branch's saleorg, and is then used for both
        // the currency and the default customer lookups.
        long orgId = DynamicObjectUtil.getPkValue(branch, "saleorg");

        // 初始组织
        this.getModel().setItemValueByID("bizorgid", orgId);

        // 初始化币别
        updateCurrency(branch, orgId);

        // 初始客户默认
        Object customer = SystemParamUtil.getDefaultCustomer(orgId, branchId);
        // 设置门店客户
        this.getModel().setValue("customerid", customer);

        // 获取默认收银员、销售员
        initializeChannelUser(dataEntity, billTypeId, branchId, false);
        // 初始化商品分录默认值
        initializeGoodsEntry(branch);

        // 初始化区域信息
        CommonUtils.clearFieldValue("admindivisionid", this.getModel());

        // New bills of these three types, or with a return-type business type, start with no goods
        // rows.
        List<Long> billTypeIds = Arrays.asList(BillTypeEnum.GUIDE.getId(),
                BillTypeEnum.GROUP.getId(),
                BillTypeEnum.CVTSALE.getId());

        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        List<String> srcReturnTypes = Arrays.asList(BizTypeEnum.REDRUSH.getValue(),
                BizTypeEnum.SALERETURN.getValue(),
                BizTypeEnum.CANCELORDER.getValue());

        // 指定单据类型或退货类业务时清空商品分录
        if ( billTypeIds.contains(billTypeId)
                || srcReturnTypes.contains(bizType) ) {
            // This also removes rows that initializeGoodsEntry has just filled, because the
            // deletion runs after it.
            this.getModel().deleteEntryData("goodsentryentity");
        }
    }

    /**
     * Only for ocpos_saleorder: copies each goods item's operationmodel onto its entry row after
     * loading, then refreshes the grid. Other entities and bills without goods rows are left
     * unchanged.
     */
    @Override
    public void afterLoadData(EventObject e) {
        String entityId = this.getView().getEntityId();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (StringUtils.equals("ocpos_saleorder",entityId)) {
            DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
            if (CollectionUtils.isEmpty(entryData)) {
                return;
            }

            for (DynamicObject entryItem : entryData) {
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryItem, "goodsid");
                String operationModel = DynamicObjectUtils.getString(goods, "operationmodel");
                entryItem.set("operationmodel", operationModel);
            }
            this.getView().updateView("goodsentryentity");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Routes on the operation key: copy checks the default branch, save/submit/settle check
        // the cashier role, and new marks the model as unchanged.
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();

        if (StringUtils.equals(key, "copy")) {
            // 复制前处理
            beforeCopyOp(e);

        } else if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit")  || StringUtils.equals(key, "settle") ) {
            // 检查收银员
            boolean issaler = this.pushSaler();
            if (!issaler) {
                // The same cashier message is shown for every bill type, including STORE.
                NotificationUtil.showDefaultTipNotify("当前用户不是收银员，不允许保存提交。", this.getView());
                e.setCancel(true);
            }

        } else if (StringUtils.equals(key, "new")) {
            // 标记数据未变更
            this.getView().getModel().setDataChanged(false);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (StringUtils.equals(key, "copy")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 获取当前开单的基础单据类型
            long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
            // Organisation and branch are kept from the copied bill rather than re-resolved; the
            // user's default branch was only checked for existence in beforeCopyOp.
            long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
            long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");

            Object customer = SystemParamUtil.getDefaultCustomer(orgId, branchId);
            // 设置门店客户
            this.getModel().setValue("customerid", customer);

            // 获取默认收银员、销售员
            this.initializeChannelUser(dataEntity, billTypeId,  branchId, true);
            long memberId = DynamicObjectUtils.getPkValue(dataEntity, "member");
            // Point balance is refreshed only when a member is present; otherwise integralbalance
            // keeps whatever value was copied.
            if (memberId > 0L) {
                // 积分余额
                BigDecimal integralValue = SaleOrderMemberHelper.getPointValue(memberId);
                this.getModel().setValue("integralbalance", integralValue);
            }

            // The waiting-for-delivery status is loaded once and then assigned to every delivery
            // row below.
            DynamicObject deliversStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_WAIT_DELIVERY, "ococic_deliverstatus");

            DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
            if (!CollectionUtils.isEmpty(docGoodsEntry)) {
                for (DynamicObject doGoodsEntry : docGoodsEntry) {
                    // 重新计算明细行金额
                    // 1、活动折让
                    Map<String, BigDecimal> result  = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "promotiondiscount", BigDecimal.ZERO, false);
                    SaleAmountHelper.setData(result, doGoodsEntry);
                    // 2、小票促销折让
                    result  = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "ticketshareamount", BigDecimal.ZERO, false);
                    SaleAmountHelper.setData(result, doGoodsEntry);
                    // 3、小票赠品折让
                    result  = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "giftdiscountamount", BigDecimal.ZERO, false);
                    SaleAmountHelper.setData(result, doGoodsEntry);
                    // 4、优惠券折让
                    result  = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "coupondiscount", BigDecimal.ZERO, false);
                    SaleAmountHelper.setData(result, doGoodsEntry);
                    // 5、积分折换
                    result  = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "integraldistamount", BigDecimal.ZERO, false);
                    SaleAmountHelper.setData(result, doGoodsEntry);

                    // 清空促销子表
                    DynamicObjectCollection saleOrderPromote = DynamicObjectUtil.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
                    // Promotion sub-rows are cleared per line, so the promotion matching at the
                    // end starts from empty lines.
                    saleOrderPromote.clear();

                    DynamicObject goods = DynamicObjectUtils.getDynamicObject(doGoodsEntry, "goodsid");
                    String operationModel = DynamicObjectUtils.getString(goods, "operationmodel");
                    doGoodsEntry.set("operationmodel",operationModel);
                    // 可退数量
                    doGoodsEntry.set("mustretqty",DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty"));

                    // 商品分录子项“应收金额”
                    CommonUtils.updateReceivableAmount(this.getModel(), doGoodsEntry);

                    DynamicObjectCollection saleOrderDelivery = DynamicObjectUtil.getDynamicObjectCollection(doGoodsEntry, "salesorderdelivery");
                    // Lines without delivery rows skip only the delivery reset; they still take
                    // part in the gift removal that follows.
                    if (CollectionUtils.isEmpty(saleOrderDelivery)) {
                        continue;
                    }
                    for (DynamicObject deliveryEntry : saleOrderDelivery) {
                        //发货可退数量
                        deliveryEntry.set("deliveryavareturnqty", DynamicObjectUtils.getBigDecimal(deliveryEntry, "deliversaleqty"));
                        //发货状态
                        deliveryEntry.set("deliverystatus",deliversStatus);
                    }
                }

                // 移除手工新增和促销新增的赠品
                docGoodsEntry.removeIf(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue())
                        || StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue()));
                this.getView().updateView("salesorderdelivery");
                this.getView().updateView("goodsentryentity");
            }

            DynamicObjectCollection docTicketSendEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
            // Ticket, goods, point-sending and used-ticket entries from the source bill are
            // cleared and refreshed one by one.
            docTicketSendEntry.clear();
            this.getView().updateView("ticketsendentity");

            DynamicObjectCollection docGoodsSendEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
            docGoodsSendEntry.clear();
            this.getView().updateView("goodsendentity");

            DynamicObjectCollection docSendIntegralEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
            docSendIntegralEntry.clear();
            this.getView().updateView("sendintegralentity");

            DynamicObjectCollection useTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "useticketentity");
            useTicketEntry.clear();
            this.getView().updateView("useticketentity");

            // Header amounts are recalculated after goods lines and used tickets are reset, and
            // before finentity is cleared.
            CommonUtils.updateBaseInfoAmount(this.getView());

            DynamicObjectCollection docFinEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "finentity");
            docFinEntry.clear();
            this.getView().updateView("finentity");

            // 重新匹配商品行促销信息
            DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "promotionentity");
            // Rematching happens only if the copied bill had promotion rows; a bill copied without
            // any gets none.
            if (!CollectionUtils.isEmpty(docPromoteEntry)) {
                // 先清空促销信息
                docPromoteEntry.clear();
                if (!CollectionUtils.isEmpty(docGoodsEntry)) {
                    // The row count is taken after gift removal, so matching runs once per
                    // remaining goods row, by index.
                    int rowCount = docGoodsEntry.getRowCount();
                    for (int i = 0; i < rowCount; i++) {
                        // 逐行匹配促销
                        BuildParamHelper.matchItemPromotion(this.getView(), docGoodsEntry, i);
                    }
                }
                this.getView().updateView("promotionentity");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the bill never prompts about unsaved changes.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Must-input states are applied on every bind, before the visibility and lock rules below.
        this.setMustInput();

        String entityId = this.getView().getEntityId();
        LOG.info("单据实体标识：" + entityId);
        if (StringUtils.equals(entityId, "ocpos_saleorder")
                || StringUtils.equals(entityId, "ocpos_saleorder_return")) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");
            // The isinitbill field is shown only when the flag is true, on the sale order and
            // return entities.
            this.getView().setVisible(isInitBill,"isinitbill");
        }

        String orderSource = this.getView().getModel().getDataEntity(true).getString("ordersource");
        // Order source D or E, the same test setMustInput uses for its isOnline flag, locks the
        // promotion entry against editing.
        if (StringUtils.equals(orderSource, "D") || StringUtils.equals(orderSource, "E")) {
            this.getView().setEnable(false, "promotionentity");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 改变的属性
        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set is ignored. Only the first change is passed to the handlers, so a
        // change to several rows is handled using row 0.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            case "saler": // 销售人员更改为商品行默认销售人员
                this.salerChanged(changeSet[0]);
                break;
            case "salebranchid": // 基本店铺信息
                this.branchChanged(changeSet[0]);
                break;
            case "depositamount": // 定金金额
                this.depositAmountChanged(changeSet[0]);
                break;
            case "notconfirm": // 未确定客户
                this.showBookPreStoreChooseForm(key, changeSet[0]);
                break;
            case "member": // 会员信息
                // notconfirm and member share one handler, which branches on the key.
                this.showBookPreStoreChooseForm(key, changeSet[0]);
                break;
            case "changeitemtype": // 物品类型
                // Any change to changeitemtype clears the goods rows; old and new values are not
                // compared.
                this.getModel().deleteEntryData("goodsentryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 获取返回标识
        String actionId = e.getActionId();
        // 获取返回数据
        Object returnData = e.getReturnData();

        // Dispatches on the callback action id: the deposit-bill chooser or the POS registration
        // modal.
        switch (actionId) {
            // 定金初始单据编号选择返回
            case ACTION_BOOKPRESTORECHOOSECLOSE:
                // An empty result (the chooser was closed without a choice) unticks notconfirm and
                // clears the source bill link and the initial bill number.
                if (ObjectUtils.isEmpty(returnData)) {
                    this.getModel().setValue("notconfirm", Boolean.FALSE);
                    this.getModel().setValue("sourcebillid", 0L);
                    this.getModel().setValue("initialbillno", "");
                    return;
                } else if (returnData instanceof DynamicObject) {
                    DynamicObject data = (DynamicObject) returnData;
                    if (ObjectUtils.isEmpty(data)) {
                        return;
                    }

                    BigDecimal depositamount = DynamicObjectUtils.getBigDecimal(data, "depositamount");
                    BigDecimal depositpayamount = DynamicObjectUtils.getBigDecimal(data, "depositpayamount");
                    BigDecimal saleamount = DynamicObjectUtils.getBigDecimal(data, "saleamount");
                    // Remaining deposit = depositamount - depositpayamount - |saleamount|. For
                    // example, 500 - 200 - |-100| = 200 shows no notice, while 500 - 300 - 200 = 0
                    // shows the notice. The link fields are set in both cases.
                    BigDecimal diffdepositamount = depositamount.subtract(depositpayamount).subtract(saleamount.abs());
                    if (diffdepositamount.compareTo(BigDecimal.ZERO) <= 0) {
                        NotificationUtil.showDefaultTipNotify("订金剩余金额为0。", this.getView());
                    }

                    this.getModel().setValue("sourcebillid", DynamicObjectUtils.getLong(data, "id"));
                    this.getModel().setValue("initialbillno", DynamicObjectUtils.getString(data, "billno"));
                }
                break;
            // 注册销售点返回
            case "ocpos_registerpos":
                // If the registration modal returns nothing, the whole bill view is closed; a Long
                // result becomes the bill's POS.
                if (ObjectUtils.isEmpty(returnData)) {
                    this.getView().close();
                    return;
                } else if (returnData instanceof Long) {
                    this.getModel().setItemValueByID("pos",returnData);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示初始订金单据分录选择框
     *
     */
    private void showBookPreStoreChooseForm(String key, ChangeData changeData) {
        // notconfirm is read after the change has been applied, so for the notconfirm key it holds
        // the new value.
        boolean bNotConfirm = CommonUtil.formatObjectToBoolean(this.getModel().getValue("notconfirm"));
        // Toggling notconfirm clears goods and promotions. Turning it off also zeroes the deposit
        // and receivable amounts and drops the source bill link.
        if (StringUtils.equalsIgnoreCase(key, "notconfirm")) {
            clearGoodsEntry(changeData);

            // 取消未确定客户时清空订金相关数据
            if (!bNotConfirm) {
                this.getModel().setValue("depositamount", BigDecimal.ZERO);
                this.getModel().setValue("receivableamount", BigDecimal.ZERO);
                this.getModel().setValue("sourcebillid", 0L);
            }
        } else if (StringUtils.equalsIgnoreCase(key, "member") && bNotConfirm) {
            // 未确定客户时变更会员，清空订金相关数据及商品分录
            this.getModel().setValue("depositamount", BigDecimal.ZERO);
            this.getModel().setValue("receivableamount", BigDecimal.ZERO);
            this.getModel().setValue("sourcebillid", 0L);

            // Here the deposit fields are reset before the goods rows are cleared, the reverse of
            // the order used in the notconfirm branch.
            clearGoodsEntry(changeData);
        }

        // The chooser opens only for CVTSALE bills with a member, notconfirm ticked and a branch
        // set. For example, a member change on a GUIDE bill with notconfirm ticked clears data but
        // opens nothing.
        DynamicObject doBillType = (DynamicObject) this.getModel().getValue("basebilltype");
        if (ObjectUtils.isEmpty(doBillType)) {
            return;
        }

        if (BillTypeEnum.CVTSALE.getId() != DynamicObjectUtils.getPkValue(doBillType)) {
            // 非可用单
            return;
        }

        // 会员存在且未确认客户为true 同时满足才能弹出界面
        DynamicObject member = (DynamicObject) this.getModel().getValue("member");
        if (ObjectUtils.isEmpty(member) || !bNotConfirm) {
            return;
        }

        Map<String, Object> customParams = new HashMap<>(0);
        DynamicObject branch = (DynamicObject) this.getModel().getValue("salebranchid");
        if (ObjectUtils.isEmpty(branch)) {
            return;
        }

        // The chooser receives the member and branch ids; its result returns through
        // closedCallBack under ACTION_BOOKPRESTORECHOOSECLOSE.
        customParams.put("member", DynamicObjectUtils.getPkValue(member));
        customParams.put("salebranchid", DynamicObjectUtils.getPkValue(branch));

        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_bookprestore_choose",
                ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_BOOKPRESTORECHOOSECLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * 销售员更改为商品行默认销售人员
     *
     * @param changeData 属性变更事件
     */
    private void salerChanged(ChangeData changeData) {
        // Copies a newly chosen header saler and that saler's department onto every goods row.
        // CREDIT bills, an empty new saler, or a bill with no goods rows leave the rows unchanged.
        DynamicObject bill = this.getModel().getDataEntity(true);
        // 基础单据类型
        long baseBillTypeId = DynamicObjectUtils.getPkValue(bill, "basebilltype");
        if (baseBillTypeId == BillTypeEnum.CREDIT.getId()) {
            // 授信开单暂不赋值
            return;
        }

        if (CommonUtil.checkChanged(changeData)) {
            return;
        }
        DynamicObject saler = (DynamicObject) changeData.getNewValue();
        if (ObjectUtils.isEmpty(saler)) {
            return;
        }

        DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(bill, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryData)) {
            return;
        }

        // 带出部门
        DynamicObject dpt = (DynamicObject) CommonUtils.getDeptObj(saler);

        for (DynamicObject entryItem : entryData) {
            entryItem.set("goodssaler",saler);

            // 带出部门
            entryItem.set("saledepartment", dpt);
        }

        this.getView().updateView("goodsentryentity");
    }

    /**
     * 订金金额更新时
     *
     * @param changeData 属性变更事件
     */
    private void depositAmountChanged(ChangeData changeData) {
        // Only bills with notconfirm ticked mirror the deposit into the receivable amount, e.g.
        // deposit 300 gives receivable 300; other bills keep their receivable amount.
        if (CommonUtil.checkChanged(changeData)) {
            return;
        }

        // 未确定客户
        boolean isNotConfirm = CommonUtil.formatObjectToBoolean(this.getModel().getValue("notconfirm"));
        if (isNotConfirm) {
            // 订金金额
            BigDecimal depositAmount = CommonUtil.formatObjectToDecimal(this.getModel().getValue("depositamount"));
            // 应收金额
            this.getModel().setValue("receivableamount", depositAmount);
        }
    }

    /**
     * 清空商品、促销分录数据
     *
     * @param changeData 更改前与更改后的原始值/新值
     */
    private void clearGoodsEntry(ChangeData changeData) {
        // Returns before touching anything when there are no goods rows, so promotions are cleared
        // only together with goods.
        if (CommonUtil.checkChanged(changeData)) {
            return;
        }

        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection docGoodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
        DynamicObjectCollection docPromotionEntry = dataEntity.getDynamicObjectCollection("promotionentity");

        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }

        // 促销分录有值时清空并刷新
        if (docPromotionEntry != null && docPromotionEntry.size() > 0) {
            docPromotionEntry.clear();
            this.getView().updateView("promotionentity");
        }

        docGoodsEntry.clear();
        // 订金金额置为0
        this.getModel().setValue("depositamount", BigDecimal.ZERO);

        // Header totals are recomputed after the rows are cleared and the deposit is zeroed.
        CommonUtils.updateBaseInfoAmount(this.getView());

        this.getView().updateView("goodsentryentity");
    }

    /**
     * 店铺字段更新事件
     *
     * @param changeData 属性变更事件
     */
    private void branchChanged(ChangeData changeData) {
        // 判断前后值是否有变更
        if (CommonUtil.checkChanged(changeData)) {
            return;
        }

        DynamicObject branch = (DynamicObject) changeData.getNewValue();
        long branchId = DynamicObjectUtils.getPkValue(branch);
        // checkPos runs with the new id before the cleared-branch test below, so it also runs when
        // the branch has just been removed.
        this.checkPos(branchId);
        //清空店铺直接赋值0
        if (branchId <= 0) {
            this.getModel().setItemValueByID("bizorgid", 0L);
            return;
        }
        // 营业组织
        long orgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
        this.getModel().setItemValueByID("bizorgid", orgId);

        // 设置默认客户
        Object defaultCustomer = SystemParamUtil.getDefaultCustomer(orgId, branchId);
        long defCustomerId = 0;
        // Only a DynamicObject result supplies the customer id; any other result leaves id 0,
        // which clears the customer. afterCreateNewData instead passes the raw result to setValue.
        if (defaultCustomer instanceof DynamicObject) {
            defCustomerId = DynamicObjectUtils.getPkValue((DynamicObject) defaultCustomer);
        }

        this.getModel().setItemValueByID("customerid", defCustomerId);

        // 设置币别
        updateCurrency(branch, orgId);

        // 基础单据类型
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long baseBillTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // Non-CREDIT bills get a single blank goods row and lose their promotion rows; CREDIT
        // bills get a single blank account row instead.
        if (baseBillTypeId != BillTypeEnum.CREDIT.getId()) {
            // 清空商品明细
            this.getModel().deleteEntryData("goodsentryentity");
            // 增加商品行
            this.getModel().createNewEntryRow("goodsentryentity");

            // 存在促销分录时清空
            DynamicObject bill = this.getModel().getDataEntity();
            boolean isExist = DynamicObjectUtils.contain(bill, "promotionentity");
            if (isExist) {
                this.getModel().deleteEntryData("promotionentity");
            }
        } else {
            // 清空账户分录
            this.getModel().deleteEntryData("arentryentity");
            // 加一行空数据
            this.getModel().createNewEntryRow("arentryentity");
        }

        // 更新收银员、销售员
        initializeChannelUser(dataEntity, baseBillTypeId, DynamicObjectUtils.getPkValue(branch), false);

        // The cached credit account id is dropped on every branch change that gets past the checks
        // above.
        this.getPageCache().remove("creditaccountid");

        //设置必录项
        setMustInput();

    }


    /**
     * Writes basebilltype, receivingtype and biztype from custom parameters, one-time page cache
     * values or form-id defaults, and on the sale order and return entities also writes the
     * isinitbill flag.
     */
    private void initializeBilType() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获取参数
        Map<String, Object> customParams = parameter.getCustomParams();
        String formId = parameter.getFormId();

        // 默认单据类型
        long billTypeId = getDefBillTypeId(formId, customParams);
        this.getModel().setItemValueByID("basebilltype", billTypeId);

        long receivingTypeId = getDefReceivingTypeId(formId, customParams);
        this.getModel().setItemValueByID("receivingtype", receivingTypeId);

        // 默认业务类型
        String bizType = getDefBizType(formId, customParams);
        this.getModel().setValue("biztype", bizType);

        String entityId = this.getView().getEntityId();
        if (StringUtils.equals(entityId, "ocpos_saleorder")
                || StringUtils.equals(entityId, "ocpos_saleorder_return")) {
            // 优先从自定义参数获取
            boolean isInitBill  = CommonUtil.formatObjectToBoolean(customParams.getOrDefault("isinitbill", Boolean.FALSE));
            if (!isInitBill) {
                // 从页面缓存获取参数
                String cacheKey = this.getView().getPageId() + "-" + "isinitbill";
                String isInit = this.getPageCache().get(cacheKey);
                isInitBill = StringUtils.equals(isInit, "1");
                this.getPageCache().remove(cacheKey);
            }
            this.getModel().setValue("isinitbill",  isInitBill); // 标记初始单据
        }

    }

    /**
     * 获取默认单据类型
     *
     * @param formId       表单id
     * @param customParams 自定义参数
     * @return 默认单据类型
     */
    private long getDefBillTypeId(String formId, Map<String, Object> customParams) {
        // A positive custom parameter wins. Otherwise, e.g. when the parameter is absent (giving
        // 0), the type is mapped from the form id.
        long billTypeId = CommonUtil.formatObejctToLong(customParams.getOrDefault("basebilltype", 0L));
        if (billTypeId <= 0) {
            billTypeId = PosOrderTypeEnum.getBillTypeIdByFormId(formId);
        }
        return billTypeId;
    }

    private long getDefReceivingTypeId(String formId, Map<String, Object> customParams) {
        // Priority order: a positive custom parameter, then (return form only) the one-time page
        // cache value, then the form-id mapping.
        long receivingTypeId = CommonUtil.formatObejctToLong(customParams.getOrDefault("receivingtype", 0L));
        if (receivingTypeId <= 0) {
            if (StringUtils.equals(formId, "ocpos_saleorder_return")) {
                // 从页面缓存获取参数
                String cacheKey = this.getView().getPageId() + "-" + "receivingtype";
                receivingTypeId = CommonUtil.formatStringToLong(this.getPageCache().get(cacheKey));
                this.getPageCache().remove(cacheKey);
                if (receivingTypeId <= 0) {
                    receivingTypeId = PosOrderTypeEnum.getReceivingTypeIdByFormId(formId);
                }
            } else {
                receivingTypeId = PosOrderTypeEnum.getReceivingTypeIdByFormId(formId);
            }
        }
        return receivingTypeId;
    }

    /**
     * 根据入口获取默认的业务类型
     *
     * @param formId       表单id
     * @param customParams 自定义参数
     * @return 默认的业务类型
     */
    private String getDefBizType(String formId, Map<String, Object> customParams) {
        // Same priority order as the receiving type, using blank instead of non-positive as the
        // signal to fall back.
        String bizType = String.valueOf(customParams.getOrDefault("biztype", ""));
        if (StringUtils.isBlank(bizType)) {
            if (StringUtils.equals(formId, "ocpos_saleorder_return")) {
                // 从页面缓存获取参数
                String cacheKey = this.getView().getPageId() + "-" + "biztype";
                bizType = this.getPageCache().get(cacheKey);
                this.getPageCache().remove(cacheKey);
                if (StringUtils.isBlank(bizType)) {
                    bizType = PosOrderTypeEnum.getBizTypeByFormId(formId);
                }
            } else {
                bizType = PosOrderTypeEnum.getBizTypeByFormId(formId);
            }
        }
        return bizType;
    }

    /**
     * For each existing goods row, sets the header saler and that saler's department. Non-CREDIT
     * rows also get keeper and owner when their type is bos_org, and RESERVE rows are flagged
     * isbook. Does nothing when there are no rows.
     */
    private void initializeGoodsEntry(DynamicObject branch) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryData)) {
            return;
        }

        // 基础单据类型
        long baseBillTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // 补充商品分录销售员、部门
        DynamicObject saleMan = DynamicObjectUtils.getDynamicObject(dataEntity,"saler");
        for (DynamicObject entryItem : entryData) {
            entryItem.set("goodssaler", saleMan);
            entryItem.set("saledepartment", CommonUtils.getDeptObj(saleMan));

            if (baseBillTypeId != BillTypeEnum.CREDIT.getId()) {

                String keepType = DynamicObjectUtil.getString(entryItem, "keepertype");
                // The inventory organisation is resolved from the branch once per row and serves
                // both as keeper and as the source of the default owner.
                DynamicObject invOrg = InventoryUtils.getInvOrg(branch);
                if (StringUtils.equals(keepType, "bos_org")) {
                    entryItem.set("keeperid", invOrg);
                }
                String ownerType = DynamicObjectUtil.getString(entryItem, "ownertype");
                if (StringUtils.equals(ownerType, "bos_org")) {
                    long invOrgId = DynamicObjectUtils.getPkValue(invOrg);
                    DynamicObject defOwner = InventoryUtils.getDefaultOwner(invOrgId);
                    entryItem.set("ownerid", defOwner);
                }
                if (baseBillTypeId == BillTypeEnum.RESERVE.getId()) {
                    entryItem.set("isbook", true);
                }
            }
            this.getView().updateView("goodsentryentity");
        }
    }

    /**
     * 获取默认店铺Id
     *
     * @param billTypeId 单据类型
     * @return 返回 店铺Id
     */
    private long initializeBranchId(long billTypeId) {
        // STORE bills use the store-guide default owner; every other type uses the general
        // default. Callers treat 0 as "no branch".
        long branchId;
        if (billTypeId == BillTypeEnum.STORE.getId()) {
            // 门店导购业务取导购默认店铺
            branchId = OwnerUtil.getDefaultOwnerIdToStore();
        } else {
            branchId = OwnerUtil.getDefaultOwnerId();
        }

        return branchId;
    }

    /**
     * 初始渠道用户（收银员、销售员）
     */
    private void initializeChannelUser(DynamicObject dataEntity, long billTypeId, long branchId, boolean isCopy) {
        // 设置渠道用户(门店)
        QFilter qFilter = new QFilter("owner", "=", branchId);
        qFilter.and("sysuser", "=", UserServiceHelper.getCurrentUserId());
        qFilter.and("enable", "=", "1");
        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "iscashier,id,issaler", qFilter.toArray());
        long userId = DynamicObjectUtils.getPkValue(channelUser);

        if (billTypeId == BillTypeEnum.STORE.getId()) {
            // 默认收银员null
            this.getModel().setValue("cashier", null);
        } else {
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "cashier", userId);
        }

        long salerId = DynamicObjectUtils.getPkValue(dataEntity, "saler");
        // On copy, an existing saler is kept; otherwise the saler is overwritten with the
        // looked-up id.
        if (isCopy && salerId > 0) {
            // 复制时保留原销售员
            return;
        }
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "saler", userId);
    }


    /**
     * 更新币别
     *
     * @param branch 店铺数据包
     * @param orgId  组织id
     */
    private void updateCurrency(DynamicObject branch, long orgId) {
        // Copies the four currency and exchange-rate values, resolved from the branch and
        // organisation, into the header.
        Map<String, Object> currencyMap = CurrencyHelper.initCurrency(branch, orgId);
        this.getModel().setItemValueByID("currencyid", currencyMap.get("currencyid"));
        this.getModel().setItemValueByID("locurrencyid", currencyMap.get("locurrencyid"));
        this.getModel().setItemValueByID("exratetable", currencyMap.get("exratetable"));
        this.getModel().setValue("financeexchangerate", currencyMap.get("financeexchangerate"));
    }

    /**
     * 设置必录项
     */
    private void setMustInput() {
        // 获取单据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Organisation and branch drive the system-parameter lookups for member, saler and
        // return-reason must-input.
        long orgId = DynamicObjectUtil.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtil.getPkValue(dataEntity, "salebranchid");
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");

        // 是否未确定客户
        boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");

        // 线上单无收银员数据
        String source = DynamicObjectUtils.getString(dataEntity, "ordersource");
        // Order source D or E marks the bill as online; online bills have no cashier requirement,
        // and only they can enable storepickup.
        boolean isOnline = StringUtils.equals(source, "D") || StringUtils.equals(source, "E");
        // 会员
        boolean isMemberMustInput = SystemParamUtil.getIsMustInputMember(orgId, branchId);
        FormViewUtil.setMustInput(this.getView(), isMemberMustInput, "member");

        // 销售员
        boolean isSalerMustInput = SystemParamUtil.getIsSaleMustInput(orgId, branchId);
        FormViewUtil.setMustInput(this.getView(), isSalerMustInput, "saler");

        // 收银员
        if (billTypeId != BillTypeEnum.STORE.getId()) {
            FormViewUtil.setMustInput(!isOnline, this.getView(), "cashier");
        } else {
            // 导购业务没有收银员
            FormViewUtil.setMustInput(false, this.getView(), "cashier");
        }


        String entityId = this.getView().getEntityId();
        // Goods-row saler must-input is set only outside the final entity and only when the
        // customer is confirmed; otherwise its earlier state is left as it is.
        if (!StringUtils.equals(entityId, "ocpos_saleorder_final")) {
            // 已确定客户时商品行销售员按参数必录
            if (!isNotConfirm) {
                FormViewUtil.setMustInput(this.getView(), isSalerMustInput, "goodssaler");
            }
        }

        // RETURN bills follow the return-reason parameter and, unless the business type is
        // CANCELORDER, require goods, barcode, quantity and unit on delivery rows.
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            // 退货原因
            boolean isReturnReasonMustInput = SystemParamUtil.getIsReturnReasonMustInput(orgId, branchId);
            FormViewUtil.setMustInput(isReturnReasonMustInput, this.getView(), "returnreason");

            // ----- 发货信息 -----
            String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
            // 退单业务类型不控制发货信息必录
            if (!StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
                // 商品、条码、数量、单位
                FormViewUtil.setMustInput(true, this.getView(),
                        "delivergoodsid", "deliverbarcodeid", "deliversaleqty", "deliverunitid");
            }
        }


        // On ocpos_saleorder, inventory org is required for every type except RESERVE.
        if (StringUtils.equals(entityId, "ocpos_saleorder")) {
            // 非预订单时库存组织必录
            boolean isNotReserve = billTypeId != BillTypeEnum.RESERVE.getId();
            FormViewUtil.setMustInput(this.getView(), isNotReserve, "inventoryorgid");
        }

        // 到店自提
        if (  isOnline) {
            boolean isEnable = false;
            String orderStatus = DynamicObjectUtils.getString(dataEntity,"orderstatus");
            if ( StringUtils.equals(orderStatus, "A")  ) {

                DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
                if ( !CollectionUtils.isEmpty(goodsEntryEntity) ) {
                    DynamicObjectCollection deliveryEntity = DynamicObjectUtils.getDynamicObjectCollection(goodsEntryEntity.get(0), "salesorderdelivery");
                    if ( !CollectionUtils.isEmpty(deliveryEntity) ) {
                        isEnable = DynamicObjectUtils.getBoolean(deliveryEntity.get(0), "isselfpickup");
                    }
                }
            }
            if (!isEnable) {
                FormViewUtil.setUnEnable(this.getView(), "storepickup");
            } else {
                FormViewUtil.setEnable(this.getView(),"storepickup");
            }
        } else {
            FormViewUtil.setUnEnable(this.getView(), "storepickup");
        }

    }

    /**
     * 复制前按钮操作处理
     *
     * @param e 操作事件参数
     */
    private void beforeCopyOp(BeforeDoOperationEventArgs e) {
        // Applies the same default-branch rule as preOpenForm, using the copied bill's type, and
        // cancels the copy with the matching message.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        long branchId = this.initializeBranchId(billTypeId);
        // 无默认店铺时取消复制
        if (branchId == 0){
            if (billTypeId == BillTypeEnum.STORE.getId()) {
                e.setCancelMessage(ResManager.loadKDString("当前用户不是收银员或销售员，无法执行门店导购业务。",
                        "SalesOrderBaseEdit_0", "occ-ocpos-formplugin", new Object[0]));
            } else {
                e.setCancelMessage(ResManager.loadKDString("当前用户不是收银员，无法执行开单业务。",
                        "SalesOrderBaseEdit_1", "occ-ocpos-formplugin", new Object[0]));
            }
            e.setCancel(true);
        }
    }

    /**
     * 保存提交判断是否是收银员
     */
    private boolean pushSaler() {
        // Looks up the current user's channel-user record for the bill's branch. It returns false
        // only when a record exists without the cashier flag. With no record it returns true and
        // leaves the cashier as it is; otherwise the cashier is set to the record id, or cleared
        // for STORE bills.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 基础单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");

        // 设置渠道用户(门店)
        QFilter qFilter = new QFilter("owner", "=", branchId);
        qFilter.and("sysuser", "=", UserServiceHelper.getCurrentUserId());
        qFilter.and("enable", "=", "1");
        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser",
                "iscashier,id,issaler", qFilter.toArray());

        if (channelUser != null) {
            boolean isCashier = channelUser.getBoolean("iscashier");
            if (!isCashier) {
                return false;
            }

            if (billTypeId == BillTypeEnum.STORE.getId()) {
                this.getModel().setValue("cashier", null);
            } else {
                this.getModel().setValue("cashier", channelUser.get("id"));
            }
        }

        return true;
    }

    /**
     * 验证POS终端
     *
     * @param branchId 店铺id
     */
    private void checkPos(long branchId) {
        // Uses the IP address from PosUnit, matched against the macaddress field. A blank address
        // skips the check. A matching registered POS for the branch is set on the bill; otherwise
        // the registration modal opens with the branch and address, and closedCallBack handles its
        // result.
        try {
            String ipAddress = PosUnit.getIpAddress();
            if (StringUtils.isBlank(ipAddress)) {
                return;
            }
            QFilter filter = F7Utils.getCommonStatusFilter();
            filter.and("macaddress", "=", ipAddress);
            filter.and("branch", "=", branchId);
            filter.and("registerstatus", "=", "1");
            filter.and("machinetype", "=", "A");
            DynamicObject pos = QueryServiceHelper
                    .queryOne("ocdbd_pos", "id", filter.toArray());
            long posId = DynamicObjectUtils.getPkValue(pos);
            if (posId > 0) {
                this.getModel().setItemValueByID("pos", posId);
            } else {
                //销售点注册表单
                Map<String, Object> customParams = new HashMap<>(2);
                customParams.put("branch",branchId);
                customParams.put("macaddress",ipAddress);
                FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_registerpos",
                        ShowType.Modal, OperationStatus.ADDNEW, customParams);
                parameter.setCloseCallBack(new CloseCallBack(this, "ocpos_registerpos"));
                this.getView().showForm(parameter);
            }
        } catch (Exception ex) {
            // Any failure is only shown as an error notification; the bill stays open without a
            // POS.
            NotificationUtil.showErrorNotification(String.format("获取MAC地址失败，原因：%s", ex.getMessage()), this.getView());
        }

    }
}
