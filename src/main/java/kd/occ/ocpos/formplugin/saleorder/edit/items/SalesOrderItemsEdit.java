/*
 * Drives the goods entry rows of a sales order form: choosing a sale content, goods or barcode,
 * changing a sale quantity, or clicking the modify toolbar button gathers row and bill values into
 * a parameter map and opens a modal entry form. When that form closes, closedCallBack writes the
 * returned data into the row, may match promotions and append a blank row, and then recalculates
 * shared amounts and header totals. beforeFieldPostBack vets quantity edits first, with range,
 * convertible-quantity and inventory or over-sale checks. The page cache key "goodsid" plus page
 * id carries the previous goods id from the change handlers and itemClick to
 * deleteGoodsUnionSendEntry, and closedCallBack removes it. buildCustomParams is the shared base
 * that the goods, barcode and other parameter builders extend.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.items;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.business.saleorder.SnServiceHelper;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.CxResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.UnitTransferUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据--销售行录入
 *
 */
public class SalesOrderItemsEdit extends AbstractBillPlugIn {
    /**
     * Action id given to the CloseCallBack in showItemsInfoInput; closedCallBack acts only on
     * callbacks carrying this id, so other popups on the same form are ignored.
     */
    private static final String KEY_ACTION_ID = "itemsInfoEdit";

    /**
     * Form id of the modal entry form that showItemsInfoInput opens in add-new status.
     */
    private static final String KEY_FORM_ID = "ocpos_itemsinfoedit";


    /**
     * Toolbar whose item clicks are routed to itemClick by registerListener.
     */
    private static final String ADV_MAIN = "advcontoolbarap";
    /**
     * Key of the toolbar item that reopens the entry form for the selected row; protected so
     * subclasses can test for the same key.
     */
    protected static final String ADV_MODIFY = "adv_modify";

    /**
     * Hooks the toolbar into itemClick; without the listener, clicks on the modify item never
     * reach this plugin.
     */
    @SdkDeprecated
    @Override
    public void registerListener(EventObject event) {
        // The base registration runs first so the framework's own listeners stay in place.
        super.registerListener(event);
        this.addItemClickListeners(ADV_MAIN);
    }

    /**
     * Intercepts a typed sale quantity before it is posted to the model. Cancelling the event
     * keeps the old value in the model, and updateView redraws the cell so the rejected input
     * disappears from the grid.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // Only decimal edit controls are inspected; postbacks from any other control pass through
        // unchanged.
        if (source instanceof DecimalEdit) {
            DecimalEdit decimalEdit = (DecimalEdit) source;
            String propertyName = decimalEdit.getKey();
            // 销售数量
            if (StringUtils.equals(propertyName, "saleqty")) {
                // 行索引
                int index = e.getRowIndex();
                // A cleared quantity is rejected at once, because the range check and the
                // inventory check below both need a number.
                Object value = e.getValue();
                if (value == null) {
                    NotificationUtil.showDefaultTipNotify("销售数量不能为空。", getView());
                    // Redrawing the cell from the model puts the previous quantity back on screen
                    // after the cancel.
                    getView().updateView("saleqty", index);
                    e.setCancel(true);
                    return;
                }
                // The raw posted value is turned into a BigDecimal so it can be compared with zero
                // and with the convertible limit.
                BigDecimal saleQty = CommonUtil.formatObjectToDecimal(e.getValue());
                DynamicObject dataEntity = getModel().getDataEntity(true);
                // The event's row index is used directly as a position in this collection, so grid
                // rows and entry rows are taken to line up one to one.
                DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
                // 当前行的数据
                if (CollectionUtils.isEmpty(entryEntities)) {
                    // With no goods rows there is nothing to validate, and the postback proceeds
                    // uncancelled.
                    return;
                }
                // The row is read from the model before the new quantity is applied, so checks
                // compare the new value with the row's current state.
                DynamicObject entryEntity = entryEntities.get(index);
                // 校验
                String tip = checkSaleQty(entryEntity, dataEntity, saleQty);
                if (!StringUtils.isBlank(tip)) {
                    // After this range check passes, updateInventoryData can still cancel the same
                    // event when stock is short.
                    NotificationUtil.showDefaultTipNotify(tip, getView());
                    getView().updateView("saleqty", index);
                    e.setCancel(true);
                    return;
                }
                // 库存校验
                this.updateInventoryData(e, dataEntity, entryEntity, saleQty, index);

            }
        }
    }

    /**
     * Routes model changes to per-field handlers. The itemsale, goodsid and barcode paths clear
     * the row, fill defaults and open the entry form; the saleqty path recalculates amounts and
     * may reopen the form.
     */
    @SdkDeprecated
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // A change event without a change set carries no row or value, so it is skipped.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        // Only the first change in the set is handled; batch changes touching several rows are
        // processed for the first row alone.
        ChangeData changeData = changeSet[0];
        // When CommonUtil.checkChanged reports true for the change, none of the handlers below
        // run.
        if(CommonUtil.checkChanged(changeData)){
            return;
        }

        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int index = changeData.getRowIndex();
        DynamicObject entryEntity = changeData.getDataEntity();
        // The entry row's parent is the bill, which the handlers need for the bill type and header
        // fields.
        DynamicObject dataEntity = (DynamicObject) entryEntity.getParent();
        String key = e.getProperty().getName();
        switch (key) {
            // Sale content chosen: the row is cleared, the previous goods id is cached, and the
            // content's goods and barcode are copied in just long enough to build the form
            // parameters.
            case "itemsale":
                // Clearing happens before the old goods is read, so the goods value read next is
                // whatever clearEntryValue leaves on the row.
                clearEntryValue(index);
                //把商品缓存到页面
                DynamicObject oldGoods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
                if (oldGoods != null) {
                    // Cached under a page-specific key so deleteGoodsUnionSendEntry can compare
                    // the old goods with the row's new goods after the form returns.
                    getView().getPageCache().put("goodsid" + getView().getPageId(), DynamicObjectUtils.getString(oldGoods, "id"));
                }
                DynamicObject saleContent = (DynamicObject) newValue;
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(saleContent, "itemid");
                // A sale content without goods counts as cancelling the goods; on the sales order
                // entity its linked union-send rows are removed and nothing more is done.
                if (goods == null) {
                    //保存主档,商品取消,清空商品联送
                    if (StringUtils.equals(getView().getEntityId(), "ocpos_saleorder")) {
                        // Union-send rows refer to goods rows by one-based sequence, so row index
                        // 2 becomes "3".
                        String seq = Integer.toString(index + 1);
                        deleteGoodsUnionSendEntry(dataEntity, entryEntity, seq);
                    }
                    return;
                }

                // Goods and barcode are placed on the row only so buildCustomParamsAboutOther can
                // read them, then blanked again; the real values come back through closedCallBack
                // once the form is confirmed.
                entryEntity.set("goodsid", goods);
                DynamicObject barCode = DynamicObjectUtils.getDynamicObject(saleContent, "barcodeid");
                entryEntity.set("barcode", barCode);
                //处理数量和金额
                entryEntity.set("saleqty", BigDecimal.ONE);
                entryEntity.set("retailprice", BigDecimal.ZERO);
                entryEntity.set("discountprice", BigDecimal.ZERO);
                // 选择商品信息之后,打开录入的界面。
                Map<String, Object> customParams1 = buildCustomParamsAboutOther(entryEntity, dataEntity, index);
                showItemsInfoInput(customParams1);
                // The form opened above is modal and answers through closedCallBack, so blanking
                // these fields now does not touch the data it will return.
                entryEntity.set("goodsid", null);
                entryEntity.set("barcode", null);
                break;
            // 商品
            case "goodsid":
                // Goods picked directly: goodsIdChanged handles validation, defaults and opening
                // the form.
                goodsIdChanged(dataEntity, entryEntity, oldValue, newValue, index);
                break;
            // 条码
            case "barcode":
                // Barcode picked directly: barCodeChanged resolves the goods from the barcode and
                // opens the form.
                barCodeChanged(dataEntity, entryEntity, newValue, index);
                break;
            case "saleqty":
                // 数量变更
                BigDecimal saleQty = CommonUtil.formatObjectToDecimal(newValue);
                // Amounts are recomputed by bill type first, so the form opened next receives the
                // updated figures.
                updateAmt(dataEntity, entryEntity, saleQty, index);
                DynamicObject goods1 = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
                DynamicObject barCode1 = DynamicObjectUtils.getDynamicObject(entryEntity, "barcode");
                // The form reopens only when both goods and barcode are on the row; a quantity
                // change on a half-filled row just updates amounts.
                if(!ObjectUtils.isEmpty(goods1) && !ObjectUtils.isEmpty(barCode1)) {
                    // 商品和条码都已录入时,打开录入的界面。
                    Map<String, Object> customParams = buildCustomParamsAboutOther(entryEntity, dataEntity, index);
                    this.showItemsInfoInput(customParams);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reopens the entry form for the first selected row, after checks for rows, selection, goods
     * and gift rules.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Other toolbar items fall through to the base class only.
        if (StringUtils.equals(evt.getItemKey(), ADV_MODIFY)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
            // 数据校验: 判断订单行是否为空
            if (CollectionUtils.isEmpty(entryEntities)) {
                // Clicking modify on an empty order shows a tip and opens nothing.
                NotificationUtil.showDefaultTipNotify("请先录入商品明细。", getView());
                return;
            }
            EntryGrid entryGrid = getView().getControl("goodsentryentity");
            // A null or empty selection array both mean nothing is selected.
            int[] selectRows = entryGrid.getSelectRows();
            // 数据校验: 判断是否有选中的行
            if(selectRows == null || selectRows.length == 0){
                NotificationUtil.showDefaultTipNotify("请选择要处理的数据。", getView());
                return;
            }
            // With several rows selected, only the first selected index is edited.
            DynamicObject entryEntity = entryEntities.get(selectRows[0]);
            DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
            // A selected row that has no goods yet cannot be modified.
            if (goods == null) {
                NotificationUtil.showDefaultTipNotify("请先录入商品。", getView());
                return ;
            }
            // The current goods id is cached so deleteGoodsUnionSendEntry can detect whether the
            // form swaps the goods.
            getView().getPageCache().put("goodsid" + getView().getPageId(), DynamicObjectUtils.getString(goods, "id"));
            String giftType = DynamicObjectUtils.getString(entryEntity, "gifttype");
            boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
            // Gift rows are editable only when the gift type is "2" or "3"; any other gift type,
            // including blank, is refused.
            if (isPresent) {
                if (!StringUtils.equals(giftType, "2") && !StringUtils.equals(giftType, "3")) {
                    NotificationUtil.showDefaultTipNotify("当前商品为赠品，不允许修改。", getView());
                    return;
                }
                //同型号换货及补差换货赠品销售行不可修改
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                    boolean isChangeNewGift = DynamicObjectUtils.getBoolean(entryEntity, "ischangenewgift");
                    if (isChangeNewGift) {
                        NotificationUtil.showDefaultTipNotify("同型号换货及补差换货赠品销售行不允许修改。", getView());
                        return;
                    }
                }
            }
            // The selected row index is passed along so the callback writes its result back into
            // this same row.
            Map<String, Object> customParams = buildCustomParamsAboutOther(entryEntity, dataEntity, selectRows[0]);
            this.showItemsInfoInput(customParams);
        }
    }

    /**
     * Applies the result of the modal entry form to the goods entry and refreshes totals. A
     * "SUCCESS" status fills the row and runs promotion and blank-row logic; any other status
     * resets or deletes the row according to the bill type.
     */
    @SdkDeprecated
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 返回的数据必须是当前窗体的回调。
        if (StringUtils.equals(actionId, KEY_ACTION_ID)) {
            // The data entity is read with entries included so the goods collection can be indexed
            // by the returned row index.
            Object returnData = e.getReturnData();
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
            // 非法校验
            if (ObjectUtils.isEmpty(returnData)) {
                // With no returned data the grid is only redrawn and the method returns at once.
                getView().updateView("goodsentryentity");
                return;
            }
            // 如果传递过来的数据满足要求，执行每行的逻辑处理
            if (returnData instanceof Map<?, ?>) {
                // The not-confirmed flag is read only when the entity type is the sales order;
                // other entity types keep false.
                Boolean isNotConfirm = false;
                // 回传数据
                Map<String, Object> returnMap;
                if (StringUtils.equals("ocpos_saleorder", dataEntity.getDataEntityType().getName())) {
                    isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
                }
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                // The returned map carries at least "status", "index" and, on success, "data",
                // plus optional "deliveryData" and "operation" entries.
                returnMap = (Map<String, Object>) returnData;
                // 回传状态
                String status = CommonUtil.formatStringToEmpty(returnMap.get("status"));
                // The returned index is the row that opened the form; it drives every row lookup
                // below.
                int index = CommonUtil.formatObjectToInt(returnMap.get("index"));
                DynamicObject currentGood = null;
                if (StringUtils.equals(status, "SUCCESS")) {
                    // 成功的情况,新增分录数据.
                    currentGood = entryEntities.get(index);
                    addNewEntryRow(entryEntities, index, returnMap);
                    // 换货校验不用校验活动
                    boolean isCheckMatchPromotion = checkBillTypeMatchPromotion(returnMap, billTypeId, isNotConfirm);
                    if (isCheckMatchPromotion) {
                        //非赠品行匹配活动
                        if (currentGood != null && !currentGood.getBoolean("ispresent")) {
                            checkExecutePlan(dataEntity);
                            this.matchItemPromotion(getView(), entryEntities, index, isNotConfirm);
                        }
                        // Retail, store and reserve bills keep a trailing blank row ready for the
                        // next item.
                        if (billTypeId == BillTypeEnum.RETAIL.getId() || billTypeId == BillTypeEnum.STORE.getId() || billTypeId == BillTypeEnum.RESERVE.getId()) {
                            //pos和储值和预约还需要新增一行
                            addBlankRow(dataEntity, entryEntities, returnMap);
                        }
                        // Quantity editability of every goods row is refreshed after rows may have
                        // been added.
                        CommonUtils.setSaleQtyEnable(getView(),entryEntities);
                    }
                    // On the sales order entity, union-send rows of this row are dropped when the
                    // form changed the goods.
                    if (StringUtils.equals(getView().getEntityId(), "ocpos_saleorder")) {
                        //保存主档,录入新行后清理商品联送
                        String seq = Integer.toString(index + 1);
                        deleteGoodsUnionSendEntry(dataEntity, currentGood, seq);
                    }
                    // Discount totals are recomputed last, after promotion matching may have
                    // changed the promotion discount on the row.
                    recalculateSumDiscountAmount(currentGood);
                } else {
                    // 失败的情况,更新该行.
                    if (billTypeId == BillTypeEnum.RETAIL.getId() || billTypeId == BillTypeEnum.STORE.getId() || billTypeId == BillTypeEnum.RESERVE.getId()) {
                        //pos和储值和预约取消时重置该行
                        this.getModel().insertEntryRow("goodsentryentity", index);
                        // Inserting a blank row at the index pushes the cancelled row to index
                        // plus one, which is then deleted; with index 2 the old row moves to 3 and
                        // is removed, leaving a blank row 2 and the same row count.
                        this.getModel().deleteEntryRow("goodsentryentity", index + 1);
                    } else {
                        // Other bill types simply lose the cancelled row.
                        this.getModel().deleteEntryRow("goodsentryentity", index);
                    }
                }
                // 分摊内部处理
                if(billTypeId != BillTypeEnum.RETURN.getId()){
                    // Share amounts are spread over rows for every bill type except returns, after
                    // the row content is final.
                    SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
                }
                getView().updateView("goodsentryentity");
                // 更新基本信息里的金额信息
                CommonUtils.updateBaseInfoAmount(getView());
            }
            // The cached old goods id is removed once the callback is handled, so a later swap
            // check does not compare against a stale id.
            this.getView().getPageCache().remove("goodsid" + getView().getPageId());
        }
    }

    /**
     * Opens the entry form modally in add-new status with the given parameters, adding the locked
     * serial main file ids when there are any, and registers this plugin for the close callback
     * under KEY_ACTION_ID.
     */
    private void showItemsInfoInput(Map<String, Object> customParams) {
        FormShowParameter formParams = FormShowUtils.openNewForm("", KEY_FORM_ID, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        List<Long> lockSnMainFileIds = this.getLockSnMainFileIds();
        // The locksnmainfiles parameter is set only when the list has entries; an empty or null
        // list leaves it out.
        if (!CollectionUtils.isEmpty(lockSnMainFileIds)) {
            formParams.setCustomParam("locksnmainfiles", lockSnMainFileIds);
        }
        formParams.setCloseCallBack(new CloseCallBack(this, KEY_ACTION_ID));
        getView().showForm(formParams);
    }

    /**
     * Rebuilds two discount totals on the row. sumsharediscount adds manual, promotion, coupon,
     * integral and gift discounts; sumdiscountamount adds standard, not-income and promotion
     * discounts. Example: manual 5, promotion 10, coupon 3, integral 2, gift 0 gives 20; standard
     * 4, not-income 1, promotion 10 gives 15. The promotion discount counts in both totals.
     */
    private void recalculateSumDiscountAmount(DynamicObject currentGood) {
        // Callers may pass null when no row was captured; nothing is recalculated then.
        if (currentGood == null) {
            return;
        }
        BigDecimal manualdiscount = currentGood.getBigDecimal("manualdiscount");
        BigDecimal promotiondiscount = currentGood.getBigDecimal("promotiondiscount");
        BigDecimal coupondiscount = currentGood.getBigDecimal("coupondiscount");
        BigDecimal integraldistamount = currentGood.getBigDecimal("integraldistamount");
        BigDecimal giftdiscountamount = currentGood.getBigDecimal("giftdiscountamount");
        BigDecimal stddiscountamount = currentGood.getBigDecimal("stddiscountamount");
        BigDecimal notincomedisamount = currentGood.getBigDecimal("notincomedisamount");
        BigDecimal sumsharediscount = manualdiscount.add(promotiondiscount).add(coupondiscount).add(integraldistamount).add(giftdiscountamount);
        BigDecimal sumdiscountamount = stddiscountamount.add(notincomedisamount).add(promotiondiscount);
        currentGood.set("sumsharediscount", sumsharediscount);
        currentGood.set("sumdiscountamount", sumdiscountamount);
    }

    /**
     * Removes ticket-send and integral-send rows tied to a goods row whose goods changed. It
     * compares the row's current goods id with the cached previous id; deletion happens only when
     * they differ and a previous id exists.
     */
    private void deleteGoodsUnionSendEntry(DynamicObject dataEntity, DynamicObject doGoodsEntry, String seq) {
        long newGoodsId = DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid");
        // An old id of 0 means no previous goods, so a first-time pick deletes nothing.
        long oldGoodsId = CommonUtil.formatObejctToLong(getView().getPageCache().get("goodsid" + getView().getPageId()));
        //新老商品id不相等,且老的商品不为空
        if (newGoodsId != oldGoodsId && oldGoodsId != 0) {
            //商品联送券行删除
            DynamicObjectCollection docTicketSendEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
            if (!CollectionUtils.isEmpty(docTicketSendEntry)) {
                // goodsseq holds comma-separated row sequences matched as whole tokens: with seq
                // "3", "1,3" is removed but "13" is kept.
                docTicketSendEntry.removeIf(x -> Arrays.asList(DynamicObjectUtils.getString(x, "goodsseq").split(",")).contains(seq));
                getView().updateView("ticketsendentity");
            }
            //商品联送积分行删除
            DynamicObjectCollection docIntegralSendEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
            if (!CollectionUtils.isEmpty(docIntegralSendEntry)) {
                // Integral-send rows use their own sequence field, insgoodsseq, with the same
                // whole-token match.
                docIntegralSendEntry.removeIf(x -> Arrays.asList(DynamicObjectUtils.getString(x, "insgoodsseq").split(",")).contains(seq));
                getView().updateView("sendintegralentity");
            }
        }
    }

    /**
     * Matches promotions for the goods rows and applies the result to the view. It runs only on
     * the sales order entity, and only when the business type is not "C" or the bill is not
     * confirmed. Org, branch, member, member level and the current server time feed the request,
     * with an empty member label list. A KDBizException is caught and its stack trace printed, so
     * the close callback goes on.
     */
    private void matchItemPromotion(IFormView view, DynamicObjectCollection entry, int index, Boolean isNotConfirm) {
        String bizType = view.getModel().getValue("biztype").toString();
        if (StringUtils.equals("ocpos_saleorder", view.getEntityId())) {
            //换货单行不匹配活动,反审核单据活动匹配
            if (!StringUtils.equals("C", bizType) || isNotConfirm) {
                try {
                    // 构建参数
                    List<String> memberLabelIdList = new ArrayList<>();
                    String memberlevelid = null;
                    DynamicObject bizOrg = (DynamicObject) view.getModel().getValue("bizorgid");
                    String bizOrgId = DynamicObjectUtils.getString(bizOrg, "id");
                    DynamicObject branch = (DynamicObject) view.getModel().getValue("salebranchid");
                    String branchId = DynamicObjectUtils.getString(branch, "id");
                    DynamicObject member = (DynamicObject) view.getModel().getValue("member");
                    String memberId = DynamicObjectUtils.getString(member, "id");
                    // The member level stays null unless a member with a VIP level is set.
                    if (member != null && member.getDynamicObject("viplevelid") != null) {
                        memberlevelid = member.getDynamicObject("viplevelid").getString("id");
                    }
                    // The bill date sent for matching is the current server time, not the bill's
                    // own business date.
                    String billDate = CommonUtil.format(TimeServiceHelper.now(), TimeServiceHelper.getDateTimeFormatString());

                    CxRequestEntity req = new CxRequestEntity(bizOrgId, branchId, memberId, memberLabelIdList
                            , memberlevelid, billDate, null, null);
                    // Fills the request's material list and the row to match from the goods entry.
                    this.buildMaterialEntry(view.getModel(), entry, req, index);
                    if (req.getMaterialEntries() == null) {
                        return;
                    }
                    // 调用活动接口
                    CxResultEntity result = SaleorderPromotionHelper.matchPromotion(req);
                    // 活动匹配成功,界面赋值.
                    if (result.getResMultiPromotion().size() > 0) {
                        // Matched promotions are written to the view only when the result has any.
                        SaleorderPromotionHelper.setPromotionInfo(view, result.getResMultiPromotion());
                    }
                    // 移除未匹配的活动
                    if (result.getUnMatchPlan().size() > 0) {
                        // Promotions that no longer match are cleared from the view.
                        SaleorderPromotionHelper.clearUnMatchPromotion(view, result.getUnMatchPlan());
                    }
                } catch (KDBizException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one material entry for each non-gift row that has goods, keeping the original row
     * index, and marks the row at rowIndex as the one to match. Unit and auxiliary attribute are
     * read through the model by row index; the other values come from the entry object.
     */
    private void buildMaterialEntry(IDataModel model, DynamicObjectCollection entry, CxRequestEntity req, int rowIndex) {
        // 赋值
        List<MaterialEntryEntity> materialEntryEntityList = new ArrayList<>();
        for (int index = 0; index < entry.size(); index++) {
            DynamicObject entryItem = entry.get(index);
            boolean isPresent = entryItem.getBoolean("ispresent");
            if (!isPresent) {
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryItem, "goodsid");
                if (goods != null) {
                    DynamicObject unit = (DynamicObject) model.getValue("unit", index);
                    String unitId = DynamicObjectUtils.getString(unit, "id");
                    DynamicObject auxattr = (DynamicObject) model.getValue("auxattrid", index);
                    String auxattrid = DynamicObjectUtils.getString(auxattr, "id");
                    // The discount price, not the retail price field, is sent as the price for
                    // matching.
                    BigDecimal retailPrice = entryItem.getBigDecimal("discountprice");
                    BigDecimal saleQty = entryItem.getBigDecimal("saleqty");
                    // Goods classes are looked up per row and converted to strings for the
                    // request.
                    List<Object> classIds = ItemClassUtil.queryClassList(goods.getPkValue());
                    DynamicObject goodsBrand = DynamicObjectUtils.getDynamicObject(entryItem, "brand");
                    String brand = goodsBrand != null ? goodsBrand.getString("id") : "";
                    DynamicObject goodSaleAttr = DynamicObjectUtils.getDynamicObject(entryItem, "saleattr");
                    // A missing sale attribute is sent as 0.
                    long saleAttr = goodSaleAttr != null ? goodSaleAttr.getLong("id") : 0L;
                    BigDecimal stdDiscountAmount = entryItem.getBigDecimal("stddiscountamount");
                    BigDecimal notinComeDisAmount = entryItem.getBigDecimal("notincomedisamount");
                    // A row counts as price-changed when either its standard discount or its
                    // not-income discount is non-zero: standard 0 and not-income 5 gives true.
                    boolean isChangePrice = stdDiscountAmount.compareTo(BigDecimal.ZERO) != 0 || notinComeDisAmount.compareTo(BigDecimal.ZERO) != 0;
                    long inventoryType = 0;
                    // The inventory type comes from the first delivery row's stock type; rows
                    // without delivery rows send 0.
                    if (DynamicObjectUtils.getDynamicObjectCollection(entryItem,"salesorderdelivery").size() > 0){
                        DynamicObject deliveryEntry = DynamicObjectUtils.getDynamicObjectCollection(entryItem,"salesorderdelivery").get(0);
                        DynamicObject goodInventoryType = DynamicObjectUtils.getDynamicObject(deliveryEntry,"deliverystocktype");
                        inventoryType = goodInventoryType != null ? goodInventoryType.getLong("id") : 0L;
                    }
                    MaterialEntryEntity entryEntity = new MaterialEntryEntity(index, goods.getString("id")
                            , goods.getString("name")
                            , unitId
                            , auxattrid
                            , retailPrice
                            , saleQty
                            , brand
                            , classIds.stream().map(CommonUtil::formatStringToEmpty).collect(Collectors.toList())
                            , saleAttr, inventoryType
                            , isChangePrice);
                    materialEntryEntityList.add(entryEntity);
                    // When the row at rowIndex is a gift or has no goods, no match material is set
                    // on the request.
                    if (index == rowIndex) {
                        req.setMatchMaterial(entryEntity);
                    }
                }
            }
        }
        // The list is set even when empty, so the request always carries a material list after
        // this call.
        req.setMaterialEntries(materialEntryEntityList);
    }

    /**
     * 新增一行数据.
     *
     * @param entryEntity 销售行分录
     * @param index       当前的行索引.
     * @param returnMap   返回的map数据
     */
    private void addNewEntryRow(DynamicObjectCollection entryEntity, int index, Map<String, Object> returnMap) {
        // 创建或获取行.
        DynamicObject entryRow;
        // An empty collection gets a fresh row; otherwise the row at the returned index is
        // overwritten in place.
        if (CollectionUtils.isEmpty(entryEntity)) {
            entryRow = entryEntity.addNew();
        } else {
            entryRow = entryEntity.get(index);
        }
        // 数据准备
        DynamicObject data = (DynamicObject) returnMap.get("data");
        // 分录数据处理
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        // Every property of the entry type that the returned data also has is copied onto the row;
        // properties missing from the data keep their current values.
        for (IDataEntityProperty property : properties) {
            // 属性名
            String key = property.getName();
            if (DynamicObjectUtils.contain(data, key)) {
                // The same quantity is also copied as the returnable quantity, and the final
                // payment as the unsettled balance, so those fields stay in step with the form's
                // values.
                entryRow.set(key, data.get(key));
                // 退货分录要赋值可退。
                if (StringUtils.equals(key, "saleqty")) {
                    entryRow.set("mustretqty", data.get(key));
                }
                // 预约分录要多赋值一下未结清尾款
                if (StringUtils.equals(key, "finalpayment")) {
                    entryRow.set("norecefinalamount", data.get(key));
                }
            }
        }
        // 超卖策略
        Object returnInfo = returnMap.get("deliveryData");
        // The delivery data type picks the filling path: a JSON object means an over-sale policy
        // was chosen, a list means stock rows were chosen, and anything else, null included, uses
        // plain delivery filling.
        if (returnInfo instanceof JSONObject) {
            // 选择超卖策略的情况
            SaleOrderDeliveryInfoHelper.fillDeliveryDataAllowOverSale(getView(), data, entryRow, returnInfo);
        } else if (returnInfo instanceof List) {
            // 有库存，不选择超卖策略的情况
            SaleOrderDeliveryInfoHelper.fillDeliveryDataAboutStock(getView(), data, entryRow, returnInfo);
        } else {
            // 营销分录和明细分录数据填写
            SaleOrderDeliveryInfoHelper.fillDeliveryData(getView(), data, entryRow);
        }
        // 更新分录
        getView().updateView("salesorderdelivery");
        // The delivery grid and this row are redrawn after the delivery rows are filled.
        getView().updateView("goodsentryentity", index);
    }

    /**
     * 将活动行的执行字段设置为否。
     *
     * @param dataEntity 单据
     */
    private void checkExecutePlan(DynamicObject dataEntity) {
        // Resets every promotion row whose execute flag is on, going through the model by row
        // index so the grid reflects the reset before a new match.
        DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "promotionentity");
        // 数据非法性校验
        if (CollectionUtils.isEmpty(docPromoteEntry)) {
            // With no promotion rows there is nothing to reset.
            return;
        }
        for (int i = 0; i < docPromoteEntry.size(); i++) {
            boolean isExecute = DynamicObjectUtils.getBoolean(docPromoteEntry.get(i), "execute");
            if (isExecute) {
                getView().getModel().setValue("execute", Boolean.FALSE, i);
            }
        }
    }

    /**
     * 新增空白行逻辑
     *
     * @param dataEntity   单据
     * @param entryEntity  商品明细分录
     * @param returnMap 返回数据
     */
    private void addBlankRow(DynamicObject dataEntity, DynamicObjectCollection entryEntity, Map<String, Object> returnMap) {
        // 非法校验
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // 获取最后一行
        int size = entryEntity.size();
        // The collection is non-empty here, so lastIndex is size minus one: four rows give 3.
        int lastIndex = size > 0 ? size - 1 : 0;
        DynamicObject lastEntryRow = entryEntity.get(lastIndex);
        int newIndex;
        // A new row is added and focused only when the last row already has goods; a last row
        // without goods is reused as the blank row.
        if (DynamicObjectUtils.getPkValue(lastEntryRow, "goodsid") != 0L) {
            newIndex = getModel().createNewEntryRow("goodsentryentity");
            EntryGrid entryGrid = this.getView().getControl("goodsentryentity");
            // 设置光标,在新行上.
            entryGrid.getEntryState().setFocusRow(newIndex);
        } else {
            newIndex = lastIndex;
        }
        // 保存并新增
        String opSource = CommonUtil.formatStringToEmpty(returnMap.get("operation"));
        // For "saveandnew" the entry form opens again at once on the blank row, so items can be
        // keyed in one after another.
        if (StringUtils.equals(opSource, "saveandnew")) {
            // 获取该行新增的数据，以防该行已存在
            DynamicObject newEntryRow = entryEntity.get(newIndex);
            Map<String, Object> customParams = buildCustomParamsAboutOther(newEntryRow, dataEntity, newIndex);
            showItemsInfoInput(customParams);
        }
    }

    /**
     * 销售行校验
     *
     * @param entryEntity 当前的行数据.
     * @param dataEntity  当前的单据数据.
     * @param newValue    改变的销售数量.
     */
    private String checkSaleQty(DynamicObject entryEntity, DynamicObject dataEntity, BigDecimal newValue) {
        // 单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // 可转销
        BigDecimal srcMustRetQty = DynamicObjectUtils.getBigDecimal(entryEntity, "srcmustretqty");
        // 非确认单据
        boolean notConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
        // 校验后提示语
        String tip = null;
        // Returns a tip text for an invalid quantity or null. Zero or negative is rejected for
        // every bill type. Convert-sale bills that are confirmed and have a positive convertible
        // quantity reject a quantity whose absolute value exceeds it.
        if (newValue.compareTo(BigDecimal.ZERO) <= 0) {
            tip = "销售数量必须大于0。";
            // 可转销
        } else if (billTypeId == BillTypeEnum.CVTSALE.getId() && !notConfirm && srcMustRetQty.compareTo(BigDecimal.ZERO) > 0 && newValue.abs().compareTo(srcMustRetQty) > 0) {
            // Trailing zeros are stripped so a limit of 3.000 reads as "3".
            String strMustQty = srcMustRetQty.stripTrailingZeros().toPlainString();
            tip = String.format("转销数量应为正数, 且最多可转销%s。", strMustQty);
        }
        return tip;
    }

    /**
     * Clears the row's values through CommonUtils, telling it whether the bill type is reserve.
     */
    protected void clearEntryValue(int index) {
        DynamicObject billType = (DynamicObject) getModel().getValue("basebilltype");
        boolean isReserve = DynamicObjectUtils.getPkValue(billType) == BillTypeEnum.RESERVE.getId();
        CommonUtils.clearEntryValue(getView(), index, isReserve, false);
    }

    /**
     * Recomputes row amounts for a new quantity by bill type: convert-sale bills use the
     * convertible rules; otherwise exchange-return or return rows use return amounts and all other
     * rows use sale amounts. The row is redrawn afterwards.
     */
    private void updateAmt(DynamicObject dataEntity, DynamicObject entryEntity, BigDecimal saleQty, int index) {
        // 单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // 更新的是可转销的逻辑
        if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            SaleAmountHelper.updateCvtAmountFieldsByQty(dataEntity, billTypeId, entryEntity);
        } else {
            boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, entryEntity);
            // 更新退货金额
            if (isChangeReturnOrReturn) {
                SaleAmountHelper.updateReturnAmountFields(dataEntity, entryEntity, billTypeId, "saleqty", saleQty);
            }
            // 更新销售金额
            else {
                SaleAmountHelper.updateSaleAmountFields(dataEntity, entryEntity, "saleqty", saleQty);
            }
        }
        getView().updateView("goodsentryentity", index);
    }

    /**
     * 其他入口统一参数
     *
     * @param entryEntity 销售行分录
     * @param dataEntity  当前的单据
     */
    private Map<String, Object> buildCustomParams(DynamicObject entryEntity, DynamicObject dataEntity, int index) {
        // 获取营销分录和明细分录赋值时的参数
        Map<String, Object> customParams = SaleOrderDeliveryInfoHelper.buildCustomParams(dataEntity, index);
        // 单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // 换货
        String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
        // 换等酬价格传递金额
        if (BillTypeEnum.CHANGE.getId() == billTypeId && StringUtils.equals(saleOption, "0")) {
            // Starts from the delivery helper's parameters for the row index. On change bills with
            // sale option "0", the row amount is passed too.
            customParams.put("amount", entryEntity.get("amount"));
        }
        // The row id lets the form and the callback refer to the same row.
        customParams.put("id", entryEntity.getLong("id"));
        // 联系人信息赋值
        this.buildCustomParamsAboutContact(entryEntity, dataEntity, customParams);
        // 营销分录字段赋值
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutSale(entryEntity, customParams);
        // 明细分录字段赋值
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutAmt(entryEntity, customParams);
        // 明细分录字段赋值
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutBook(entryEntity, customParams);
        // 库存字段赋值
        buildCustomParamsAboutInv(entryEntity, customParams);
        // 未确认
        boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
        // 源单id
        long sourceBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
        // 剩余预约转销额度
        if (isNotConfirm && sourceBillId > 0L) {
            // For a not-confirmed bill with a source bill, the remaining reserve pre-store amount
            // is sent: pre-store minus bill deposit plus row deposit. Example: 500, 200 and 50
            // give 350.
            DynamicObject saleBranch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");
            long saleBranchId = DynamicObjectUtils.getPkValue(saleBranch);
            DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
            long memberId = DynamicObjectUtils.getPkValue(member);
            BigDecimal prePayAmount = SaleAmountHelper.getBookPreStoreAmount(saleBranchId, memberId, sourceBillId);
            // 单据定金金额
            BigDecimal depositAmount = dataEntity.getBigDecimal("depositamount");
            BigDecimal deposit = DynamicObjectUtils.getBigDecimal(entryEntity, "deposit");
            // The row's own deposit is added back because it is already counted in the bill
            // deposit being subtracted.
            BigDecimal surplusPrePayAmount = prePayAmount.subtract(depositAmount).add(deposit);
            customParams.put("surpluspreamount", surplusPrePayAmount);
        }
        // 反审核标识
        customParams.put("notconfirm", isNotConfirm);
        // The not-confirmed and old-bill flags are always put, so the form can rely on both keys.
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");
        // 旧单据标识
        customParams.put("isinitbill", isInitBill);
        // Callers add source-specific keys to this map, and a later put replaces a base value.
        return customParams;
    }

    /**
     * 通过商品录入
     * @param entryEntity
     * @param dataEntity
     * @param goods
     * @return
     */
    private Map<String, Object> buildCustomParamsAboutGoods(DynamicObject entryEntity,
                                                       DynamicObject dataEntity,
                                                       DynamicObject goods,
                                                       int index) {
        // 统一字段赋值
        Map<String, Object> customParams = buildCustomParams(entryEntity, dataEntity, index);
        // 商品字段赋值
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutGoods(customParams, goods);
        // 获取销售单类型
        long baseBillType = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // 换货相关字段
        if (baseBillType == BillTypeEnum.CHANGE.getId()) {
            // 商品行换货方式
            customParams.put("saleoption", entryEntity.get("saleoption"));
            // 单据的类目换货方式
            customParams.put("changeitemtype", dataEntity.get("changeitemtype"));
        }
        // 条码字段单独赋值
        // 销售渠道Id
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // 商品id
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        // 币别Id
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        // 查询默认条码
        long barCodeId = SaleOrderDeliveryInfoHelper.getBarCodeIdByGoods(branchId, currencyId, goodsId);
        // The default barcode for the goods is looked up by branch, currency and goods, and its id
        // is sent.
        customParams.put("barcode", barCodeId);
        // 商品的物流信息,根据传入的商品而定
        buildCustomParamsAboutItems(customParams, goods);
        return customParams;
    }

    /**
     * 通过条码录入
     * @param entryEntity
     * @param dataEntity
     * @param barCode
     * @return
     */
    private Map<String, Object> buildCustomParamsAboutBarCode(DynamicObject entryEntity,
                                                         DynamicObject dataEntity,
                                                         DynamicObject barCode,
                                                         int index) {
        // 统一字段赋值
        Map<String, Object> customParams = buildCustomParams(entryEntity, dataEntity, index);
        // 商品字段赋值
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutBarCode(customParams, barCode);
        // 商品的物流信息,根据条码中的商品而定
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(barCode, "item");
        // The goods behind the barcode supply the delivery and install defaults.
        buildCustomParamsAboutItems(customParams, goods);
        return customParams;
    }

    /**
     * 其他一些地方,例如门店等.
     * @param entryEntity 销售行分录
     * @param dataEntity 当前的单据
     * @return
     */
    private Map<String, Object> buildCustomParamsAboutOther(DynamicObject entryEntity,
                                                       DynamicObject dataEntity, int index) {
        // 统一字段赋值
        Map<String, Object> customParams = buildCustomParams(entryEntity, dataEntity, index);
        // 反审核标识
        boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
        // The not-confirmed flag is written again with the value the base builder already put.
        customParams.put("notconfirm", isNotConfirm);
        // 其他相关字段
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // 换货
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // 换货方式
            String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
            // Change bills pass the row's sale option and the bill's change item type to the form.
            customParams.put("saleoption", saleOption);
            // 换货类别方式
            Object changeType = DynamicObjectUtils.get(dataEntity, "changeitemtype");
            customParams.put("changeitemtype", changeType);
            // 换等酬价行可退可换相关的字段赋值
            if (StringUtils.equals(saleOption, "0")) {
                // 可退
                BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(entryEntity, "mustretqty");
                // For sale option "0" on change bills the returnable, base and stock quantities
                // are sent as well.
                customParams.put("mustretqty", mustRetQty);
                // 基本基准数量、库存基准数量
                setNegativeQtyParams(entryEntity, customParams);
            }
        // 转销单
        } else if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            // 可转销
            BigDecimal srcMustRetQty = DynamicObjectUtils.getBigDecimal(entryEntity, "srcmustretqty");
            // Convert-sale bills pass the convertible quantity, which the form checks quantities
            // against.
            customParams.put("srcmustretqty", srcMustRetQty);
        // 退货
        } else if (billTypeId == BillTypeEnum.RETURN.getId()) {
            // 可退
            BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(entryEntity, "mustretqty");
            // Return bills pass the returnable quantity and the base and stock unit quantities.
            customParams.put("mustretqty", mustRetQty);
            // 基本基准数量、库存基准数量
            setNegativeQtyParams(entryEntity, customParams);
        // pos零售
        } else if (billTypeId == BillTypeEnum.RETAIL.getId()){
            // 商品总额和赠品总额
            setGoodsTotalValue(dataEntity, customParams);
        }
        // 共享分录
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutOther(entryEntity, customParams);
        // 营销分录字段赋值
        buildCustomParamsAbountOtherDelivery(entryEntity, customParams);
        // 是否是赠品
        boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
        if (isPresent) {
            // Gift rows are flagged both as gifts and as gift modifications; non-gift rows leave
            // both keys unset.
            customParams.put("ispresent", Boolean.TRUE);
            customParams.put("isgiftmodify",Boolean.TRUE);
        }
        // 数据不是来自商品
        customParams.put("type", false);
        // 实际售价
        BigDecimal realPrice = DynamicObjectUtils.getBigDecimal(entryEntity,"realprice");
        // The map is marked as not goods-sourced just above, and the row's actual selling price is
        // passed for the form.
        customParams.put("realprice",realPrice);
        return customParams;
    }

    /**
     * 商品物流信息赋值
     * @param customParams
     * @param goods
     */
    @SdkDeprecated
    public void buildCustomParamsAboutItems(Map<String, Object> customParams, DynamicObject goods) {
        // Sends the goods' delivery and install flags with empty times, and sets type to true to
        // mark goods-sourced data.
        boolean isDelivery = DynamicObjectUtils.getBoolean(goods, "isdelivery");
        customParams.put("isdelivery", isDelivery);
        customParams.put("deliverytime", null);
        boolean isInstall = DynamicObjectUtils.getBoolean(goods, "isinstall");
        customParams.put("isinstall", isInstall);
        customParams.put("installtime", null);
        customParams.put("type", true);
    }

    /**
     * 营销分录小箭头字段赋值
     * @param entryEntity 销售行分录
     * @param customParams 自定义参数
     */
    @SdkDeprecated
    public void buildCustomParamsAbountOtherDelivery(DynamicObject entryEntity, Map<String, Object> customParams) {
        // These defaults are sent when the row has no delivery rows: false flags, null times, 0
        // ids and empty strings.
        boolean isDelivery = false;
        boolean isInstall = false;
        boolean isSelfPickup = false;
        Date deliveryTime = null;
        Date installTime = null;
        Date selfPickupTime = null;
        long deliveryModeId = 0L;
        long snMainFileId = 0L;
        long returnReasonId = 0L;
        long deliveryStatusId = 0L;
        long wbSrcDeliverStatusId = 0L;
        long srcDeliverStatusId = 0L;
        // 串号字符串
        String serialNum = "";
        // 批次
        String lotNum = "";
        // 退货类型
        String returnType = "";
        // 营销分录赋值情况
        DynamicObjectCollection subEntryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
        // 取营销分录首行.
        if (!CollectionUtils.isEmpty(subEntryEntities)) {
            // Only the first delivery row is read, even when a row has several.
            DynamicObject subEntryEntity = subEntryEntities.get(0);
            isDelivery = DynamicObjectUtils.getBoolean(subEntryEntity, "deliverisdelivery");
            deliveryTime = DynamicObjectUtils.getDate(subEntryEntity, "deliverdeliverytime");
            deliveryModeId = DynamicObjectUtils.getPkValue(subEntryEntity, "deliverymode");
            isInstall = DynamicObjectUtils.getBoolean(subEntryEntity, "deliverisinstall");
            installTime = DynamicObjectUtils.getDate(subEntryEntity, "deliverinstalltime");
            isSelfPickup = DynamicObjectUtils.getBoolean(subEntryEntity, "isselfpickup");
            selfPickupTime = DynamicObjectUtils.getDate(subEntryEntity, "selfpickuptime");
            snMainFileId = DynamicObjectUtils.getPkValue(subEntryEntity, "snmainfile");
            serialNum = DynamicObjectUtils.getString(subEntryEntity, "deliveryserialnumber");
            lotNum = DynamicObjectUtils.getString(subEntryEntity, "deliverylotnum");
            returnType = DynamicObjectUtils.getString(subEntryEntity, "returntype");
            returnReasonId = DynamicObjectUtils.getPkValue(subEntryEntity, "returnreason");
            deliveryStatusId = DynamicObjectUtils.getPkValue(subEntryEntity, "deliverystatus");
            wbSrcDeliverStatusId = DynamicObjectUtils.getPkValue(subEntryEntity, "wbsrcdeliverstatus");
            srcDeliverStatusId = DynamicObjectUtils.getPkValue(subEntryEntity, "srcdeliverystatus");
        }
        // All fifteen delivery keys are put on every call, so later builders see a complete set.
        customParams.put("isdelivery", isDelivery);
        customParams.put("deliverytime", deliveryTime);
        customParams.put("deliverymode", deliveryModeId);
        customParams.put("isinstall", isInstall);
        customParams.put("installtime", installTime);
        customParams.put("isselfpickup", isSelfPickup);
        customParams.put("selfpickuptime", selfPickupTime);
        customParams.put("snmainfile", snMainFileId);
        customParams.put("deliveryserialnumber", serialNum);
        customParams.put("deliverylotnum", lotNum);
        customParams.put("returntype", returnType);
        customParams.put("returnreason", returnReasonId);
        customParams.put("deliverystatus", deliveryStatusId);
        customParams.put("wbsrcdeliverstatus", wbSrcDeliverStatusId);
        customParams.put("srcdeliverystatus", srcDeliverStatusId);
    }

    /**
     * 联系人信息赋值
     *
     * @param entryEntity 销售行分录
     * @param dataEntity 当前的单据
     * @param customParams 自定义参数
     */
    private void buildCustomParamsAboutContact(DynamicObject entryEntity, DynamicObject dataEntity, Map<String, Object> customParams) {
        // Fills contact data from the first delivery row, falling back field by field to the bill
        // header when a value is empty.
        String customerName = "";
        String customerPhone = "";
        String adminDivisionId = "";
        String address = "";

        DynamicObjectCollection subEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
        // 取营销分录首行, 为空时取单据上的值.
        if (!CollectionUtils.isEmpty(subEntryEntity)) {
            DynamicObject subEntryItem = subEntryEntity.get(0);
            customerName = DynamicObjectUtils.getString(subEntryItem, "consignee");
            customerPhone = DynamicObjectUtils.getString(subEntryItem, "deliverphonenumber");
            adminDivisionId = DynamicObjectUtils.getString(subEntryItem, "districtid");
            address = DynamicObjectUtils.getString(subEntryItem, "address");
        }
        // Example: an empty consignee with a filled phone takes the customer name from the header
        // but keeps the row's phone.
        customerName = StringUtils.isEmpty(customerName) ? DynamicObjectUtils.getString(dataEntity, "customername") : customerName;
        customerPhone = StringUtils.isEmpty(customerPhone) ? DynamicObjectUtils.getString(dataEntity, "customerphone") : customerPhone;
        // A district id of "0" is treated like an empty one, so "0" falls back to the header's
        // division.
        adminDivisionId = !StringUtils.isEmpty(adminDivisionId) && !StringUtils.equals(adminDivisionId, "0") ? adminDivisionId : DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        address = StringUtils.isEmpty(address) ? DynamicObjectUtils.getString(dataEntity, "customeraddress") : address;
        customParams.put("customername", customerName);
        customParams.put("customerphone", customerPhone);
        customParams.put("admindivisionid", adminDivisionId);
        customParams.put("customeraddress", address);
    }

    /**
     * 库存相关字段
     *
     * @param entryEntity 销售行分录
     * @param customParams 自定义参数
     */
    private void buildCustomParamsAboutInv(DynamicObject entryEntity, Map<String, Object> customParams) {
        // Sends the first delivery row's keeper, owner, inventory org, stock, stock type and
        // source delivery id, or fixed defaults when there is none.
        DynamicObject subEntryItem;
        String keeperType;
        long keeperId;
        String ownerType;
        long ownerId;
        long inventoryOrgId;
        long erpStockId;
        long stockTypeId;
        long srcDeliveryId;

        DynamicObjectCollection subEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
        // 取营销分录首行.
        if (!CollectionUtils.isEmpty(subEntryEntity)) {
            subEntryItem = subEntryEntity.get(0);
            keeperType = DynamicObjectUtils.getString(subEntryItem, "deliverykeepertype");
            keeperId = DynamicObjectUtils.getPkValue(subEntryItem, "deliverykeeper");
            ownerType = DynamicObjectUtils.getString(subEntryItem, "deliveryownertype");
            ownerId = DynamicObjectUtils.getPkValue(subEntryItem, "deliveryowner");
            inventoryOrgId = DynamicObjectUtils.getPkValue(subEntryItem, "inventoryorgid");
            erpStockId = DynamicObjectUtils.getPkValue(subEntryItem, "erpstockid");
            stockTypeId = DynamicObjectUtils.getPkValue(subEntryItem, "deliverystocktype");
            srcDeliveryId = DynamicObjectUtils.getLong(subEntryItem, "srcdeliveryentryid");
        } else {
            // Without delivery rows, keeper and owner types default to "bos_org" with 0 ids.
            keeperType = "bos_org";
            keeperId = 0L;
            ownerType = "bos_org";
            ownerId = 0L;
            inventoryOrgId = 0L;
            erpStockId = 0L;
            stockTypeId = 0L;
            srcDeliveryId = 0L;
        }
        // The stock type goes out under the key "channelstocktypeid", not under its field name.
        customParams.put("keepertype", keeperType);
        customParams.put("keeperid", keeperId);
        customParams.put("ownertype", ownerType);
        customParams.put("ownerid", ownerId);
        customParams.put("inventoryorgid", inventoryOrgId);
        customParams.put("erpstockid", erpStockId);
        customParams.put("channelstocktypeid", stockTypeId);
        customParams.put("srcdeliveryentryid", srcDeliveryId);
    }

    /**
     * 获取冻结串号主档IDs
     *
     * @return 指定的参数内容
     */
    private List<Long> getLockSnMainFileIds() {
        // The locked serial main file ids are derived from the whole bill, entries included.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        return SnServiceHelper.getLockSnMainFileIdsFromDr(dataEntity);
    }

    //更新库存数据
    private void updateInventoryData(BeforeFieldPostBackEvent e, DynamicObject dataEntity,
                                     DynamicObject entryEntity, BigDecimal saleQty, int index) {
        // Checks stock for a new quantity and cancels the postback when it is short. Rows without
        // delivery rows, change rows with option "0", old bills, booked rows, rows whose goods has
        // operation mode "0", and rows with the listed fixed delivery mode or item type ids are
        // not checked.
        DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
        // 取营销分录首行.
        if (CollectionUtils.isEmpty(deliveryEntities)) {
            return;
        }
        DynamicObject deliveryEntity = deliveryEntities.get(0);
        //换货单的换等酬行不做库存校验
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
        // Change bills skip the check for rows with sale option "0".
        if (BillTypeEnum.CHANGE.getId() == billTypeId && StringUtils.equals(saleOption, "0")) {
            return;
        }
        //经营模式为0的商品
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
        String operationMode = DynamicObjectUtils.getString(goods, "operationmodel");
        // Goods whose operation mode is "0" are not stock-checked.
        boolean isJoint = StringUtils.equals(operationMode, "0");
        //旧单据、特定配送方式、特定商品类型、预约行、经营模式为0的商品不做库存校验
        long distributionModeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymode");
        // The delivery mode id is compared with a fixed id; a match skips the check.
        boolean isVenderSell = distributionModeId == 1098521642067513344L;
        long itemsTypeId = DynamicObjectUtils.getPkValue(goods, "itemtypeid");
        // The goods' item type id is compared with two fixed ids; either match skips the check.
        boolean isService = (itemsTypeId == 870946434386494464L);
        boolean isAmt = (itemsTypeId == 870946349007286272L);
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity,"isinitbill");
        boolean isBook = DynamicObjectUtils.getBoolean(entryEntity,"isbook");
        // Any one of these flags ends the check with the quantity allowed.
        if (isInitBill || isService || isAmt || isVenderSell || isBook || isJoint) {
            return;
        }
        boolean isDelivery = DynamicObjectUtils.getBoolean(deliveryEntity, "deliverisdelivery");
        boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
        //基本基准数量
        BigDecimal baseUnitQty = UnitTransferUtils.updateMultiQuantities(entryEntity, saleQty);
        Date deliveryTime = DynamicObjectUtils.getDate(deliveryEntity, "deliverdeliverytime");
        long invOrgId = DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid");
        long stockId = DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid");
        long invTypeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverystocktype");
        boolean isAllowChange;
        // Non-gift delivered rows may pass through an over-sale policy; gift or non-delivered rows
        // go straight to the stock check.
        if (!isPresent && isDelivery) {
            //非赠品且配送，进行超卖策略校验
            isAllowChange = updateInventoryDataWithOverSale(dataEntity, entryEntity,
                    deliveryEntity, saleQty, baseUnitQty, deliveryTime, invOrgId, stockId, invTypeId, index);
        } else {
            //赠品或者不配送，进行库存校验
            isAllowChange = updateInventoryDataWithoutOverSale(dataEntity, entryEntity,
                    saleQty, baseUnitQty, invOrgId, stockId, invTypeId, index);
        }
        // A failed check redraws the cell and cancels the postback, so the old quantity stays.
        if(!isAllowChange) {
            getView().updateView("saleqty", index);
            e.setCancel(true);
        }
    }

    /**
     * Allows the quantity when inventory org and stock are both set and either a matching
     * over-sale policy exists or stock suffices; without both ids it allows at once.
     */
    private boolean updateInventoryDataWithOverSale(DynamicObject dataEntity, DynamicObject entryEntity,
                                                    DynamicObject deliveryEntity, BigDecimal saleQty,
                                                    BigDecimal baseUnitQty, Date deliveryTime,
                                                    long invOrgId, long stockId, long invTypeId, int index) {
        // The over-sale policy is tried only when a delivery time is set; otherwise the stock
        // check decides.
        if (invOrgId > 0L && stockId > 0L) {
            //有库存组织和仓库
            if (deliveryTime != null) {
                //指定发货日期
                List<JSONObject> overSaleParams = getOverSaleParams(dataEntity, entryEntity,
                        deliveryEntity, saleQty, baseUnitQty, deliveryTime, invOrgId, stockId, invTypeId, index);
                List<JSONObject> overSaleData = SaleOrderDeliveryInfoHelper.getOverSaleData(overSaleParams);
                if (!CollectionUtils.isEmpty(overSaleData)) {
                    // The helper fills these maps during matching; this method reads only its
                    // boolean result.
                    Map<String, Object> deliveryInfo = new HashMap<>(2);
                    Map<String, Object> result = new HashMap<>(3);
                    // Policy matching uses mode "1" with the quantity and delivery time.
                    boolean isOverSale = SaleOrderDeliveryInfoHelper.matchingOverSalePolicy(overSaleData, deliveryInfo, saleQty, deliveryTime, "1", result);
                    if (isOverSale) {
                        return true;
                    }
                }
            }
            //未匹配超卖策略时进行库存校验
            return updateInventoryDataWithoutOverSale(dataEntity, entryEntity,
                    saleQty, baseUnitQty, invOrgId, stockId, invTypeId, index);
        }
        // With no inventory org or stock there is nothing to check against, so the quantity is
        // allowed.
        return true;
    }

    private boolean updateInventoryDataWithoutOverSale(DynamicObject dataEntity, DynamicObject entryEntity,
                                                       BigDecimal saleQty, BigDecimal baseUnitQty,
                                                       long invOrgId, long stockId, long invTypeId, int index) {
        // A missing inventory org, stock or stock type allows the quantity without a query.
        if (invOrgId <= 0L || stockId <= 0L || invTypeId <= 0L) {
            return true;
        }
        List<JSONObject> inventoryParams = getInventoryParams(dataEntity, entryEntity,
                saleQty, baseUnitQty, invOrgId, stockId, invTypeId, index);
        List<JSONObject> inventoryInfo = SaleOrderDeliveryInfoHelper.getInventoryInfo(inventoryParams);
        // An empty stock answer counts as short stock and shows the tip.
        if (CollectionUtils.isEmpty(inventoryInfo)) {
            NotificationUtil.showDefaultTipNotify("库存不足。", getView());
            return false;
        }
        // Only the first answer is read; an invstatus other than "1" counts as short stock.
        JSONObject inventoryItem = inventoryInfo.get(0);
        String invStatus = inventoryItem.getString("invstatus");
        if (!StringUtils.equals(invStatus, "1")) {
            NotificationUtil.showDefaultTipNotify("库存不足。", getView());
            return false;
        }
        return true;
    }

    //超卖策略参数
    private List<JSONObject> getOverSaleParams(DynamicObject dataEntity, DynamicObject entryEntity,
                                               DynamicObject deliveryEntity, BigDecimal saleQty,
                                               BigDecimal baseUnitQty, Date deliveryTime,
                                               long invOrgId, long stockId, long invTypeId, int index) {
        // Builds a one-item list with the org, channel, goods, material, units and quantities,
        // delivery mode and date, bill date, stock org, stock and stock type of the row.
        List<JSONObject> overSaleParams = new ArrayList<>(0);
        JSONObject overSaleParam = new JSONObject();
        //销售组织
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        overSaleParam.put("saleOrgId", orgId);
        //销售渠道
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        overSaleParam.put("saleChannelID", branchId);
        //货品，物料
        long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");
        overSaleParam.put("itemId", goodsId);
        long materialId = DynamicObjectUtils.getPkValue(entryEntity, "materielid");
        overSaleParam.put("materialId", materialId);
        //基本基准单位
        long baseUnitId = DynamicObjectUtils.getPkValue(entryEntity, "baseunit");
        overSaleParam.put("baseUnitID", baseUnitId);
        //基本基准数量
        overSaleParam.put("baseUnitQty", baseUnitQty);
        //基准单位
        long unitId = DynamicObjectUtils.getPkValue(entryEntity, "unit");
        overSaleParam.put("unitId", unitId);
        //基准数量
        overSaleParam.put("unitQty", saleQty);
        //配送方式
        long distributionModeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymode");
        overSaleParam.put("distributionModeId", distributionModeId);
        //发货日期
        overSaleParam.put("deliveryDate", deliveryTime);
        //单据日期
        Date bizDate = DynamicObjectUtils.getDate(dataEntity, "bizdate");
        overSaleParam.put("bizdate", bizDate);
        //库存组织
        overSaleParam.put("stockOrgId", invOrgId);
        //仓库
        overSaleParam.put("stockId", stockId);
        //渠道库存类型
        overSaleParam.put("invtypeid", invTypeId);
        //顾客键:行索引
        overSaleParam.put("customerKey", index);
        overSaleParams.add(overSaleParam);
        return overSaleParams;
    }

    //库存实时查询参数
    private List<JSONObject> getInventoryParams(DynamicObject dataEntity, DynamicObject entryEntity,
                                                BigDecimal saleQty, BigDecimal baseUnitQty,
                                                long invOrgId, long stockId, long invTypeId, int index) {
        // Builds a one-item list for the real-time stock query, using the same ids as the
        // over-sale request plus auxiliary attribute and region.
        JSONObject inventoryParam = new JSONObject();
        //销售组织
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        inventoryParam.put("saleOrgId", bizOrgId);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        inventoryParam.put("saleChannelID", branchId);
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        inventoryParam.put("itemId", goodsId);
        //物料id
        long materialId = DynamicObjectUtils.getPkValue(entryEntity, "materielid");
        inventoryParam.put("materialId", materialId);
        //辅助属性
        long auxAttrId = DynamicObjectUtils.getPkValue(entryEntity, "auxattrid");
        inventoryParam.put("auxPtyID", auxAttrId);
        //基准单位
        long unitId = DynamicObjectUtils.getPkValue(entryEntity, "unit");
        inventoryParam.put("unitId", unitId);
        //基准数量
        inventoryParam.put("unitQty", saleQty);
        //基本基准单位
        long baseUnitId = DynamicObjectUtils.getPkValue(entryEntity, "baseunit");
        inventoryParam.put("baseUnitID", baseUnitId);
        //基本基准数量
        inventoryParam.put("baseUnitQty", baseUnitQty);
        //渠道库存类型
        inventoryParam.put("invtypeid", invTypeId);
        //库存组织
        inventoryParam.put("stockOrgId", invOrgId);
        //仓库
        inventoryParam.put("warehouseId", stockId);
        //配送方式：按商品经营模式取值
        String operationMode = DynamicObjectUtils.getString(goods, "operationmodel");
        // The delivery mode sent is one fixed id when the goods' operation mode is "0" and another
        // for any other value, null included, instead of the row's own delivery mode.
        long distributionModeId = StringUtils.equals(operationMode, "0") ? 926601157210585088L : 926601071999218688L;
        inventoryParam.put("distributionModeId", distributionModeId);
        //地域
        String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        // The region comes from the bill header's division id, not from the delivery row.
        inventoryParam.put("adminDivisionId", adminDivisionId);
        //顾客键:行索引
        inventoryParam.put("customerKey", index);
        // An immutable single-item list is returned.
        return Collections.singletonList(inventoryParam);
    }

    /**
     * 数量参数赋值 { 基本基准数量，库存基准数量 }
     * @param entryEntity 销售行分录
     * @param customParams 自定义参数
     */
    private void setNegativeQtyParams(DynamicObject entryEntity, Map<String, Object> customParams) {
        // 基本基准数量
        BigDecimal baseQty = DynamicObjectUtils.getBigDecimal(entryEntity, "baseunitqty");
        // Copies the base and stock unit quantities so the form can bound negative or return
        // quantities.
        customParams.put("baseunitqty", baseQty);
        // 库存基准数量
        BigDecimal stockQty = DynamicObjectUtils.getBigDecimal(entryEntity, "stockunitqty");
        customParams.put("stockunitqty", stockQty);
    }

    /**
     * 校验当前的单据类型是否去匹配活动
     * @param returnMap 新增或保存分录的返回数据
     * @param billTypeId 当前单据的billTypeId
     * @param isNotConfirm 反审标识.
     * @return true: 匹配活动,false: 不匹配.
     */
    private boolean checkBillTypeMatchPromotion(Map<String, Object> returnMap, long billTypeId, Boolean isNotConfirm) {
        // 退货和可转销+非反审单据的情况,不需要去匹配活动.
        if (billTypeId == BillTypeEnum.RETURN.getId() || (billTypeId == BillTypeEnum.CVTSALE.getId()) && !isNotConfirm) {
            // The condition reads as RETURN or (CVTSALE and not isNotConfirm): returns never
            // match, convert-sale bills match only when not confirmed.
            return false;
        }
        // 换货单:
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // Change bills decide from the returned data: change item type "1" or "3" never
            // matches.
            DynamicObject data = (DynamicObject) returnMap.get("data");
            // 换货类别为1或3时不匹配, 为2且换货方式为0时不匹配
            if (!StringUtils.equals("1", CommonUtil.formatStringToEmpty(data.getString("changeitemtype")))
                    && !StringUtils.equals("3", CommonUtil.formatStringToEmpty(data.getString("changeitemtype")))) {
                // Type "2" with sale option "0" does not match; type "2" with option "1", or any
                // other type including blank, does.
                return !StringUtils.equals("2", CommonUtil.formatStringToEmpty(data.getString("changeitemtype"))) || !StringUtils.equals("0", CommonUtil.formatStringToEmpty(data.getString("saleoption")));
            }
            return false;
        }
        // Retail, store, reserve and other bill types match promotions.
        return true;
    }

    /**
     * Handles a direct goods change: clears the row, caches the old goods id, removes union-send
     * rows on cancel, validates the new goods, sets defaults and opens the form.
     */
    private void goodsIdChanged(DynamicObject dataEntity, DynamicObject entryEntity, Object oldValue, Object newValue, int index){
        clearEntryValue(index);
        if(oldValue != null){
            DynamicObject oldGoods = (DynamicObject) oldValue;
            // The old goods id is cached before the new value is validated, so a later swap check
            // sees the earlier goods.
            getView().getPageCache().put("goodsid" + getView().getPageId(), DynamicObjectUtils.getString(oldGoods, "id"));
        }
        // Removing goods on the sales order entity also drops its union-send rows by one-based
        // sequence.
        if (newValue == null) {
            //保存主档,商品取消,清空商品联送
            if (StringUtils.equals(getView().getEntityId(), "ocpos_saleorder")) {
                String seq = Integer.toString(index + 1);
                deleteGoodsUnionSendEntry(dataEntity, entryEntity, seq);
            }
            return;
        }
        DynamicObject goods = (DynamicObject) newValue;
        // 校验商品信息
        boolean isItemsRight = CommonUtils.checkItemsInfo(this, dataEntity, entryEntity, goods);
        if (!isItemsRight) {
            // 商品是一个无效的分录值
            entryEntity.set("goodsid", null);
            return;
        }
        //处理数量和金额
        entryEntity.set("saleqty", BigDecimal.ONE);
        entryEntity.set("retailprice", BigDecimal.ZERO);
        entryEntity.set("discountprice", BigDecimal.ZERO);
        // 打开录入的界面。
        Map<String, Object> customParams = buildCustomParamsAboutGoods(entryEntity, dataEntity, goods, index);
        this.showItemsInfoInput(customParams);
    }

    /**
     * Handles a direct barcode change like goodsIdChanged, taking the goods from the barcode. It
     * caches no old goods id and touches no union-send rows.
     */
    private void barCodeChanged(DynamicObject dataEntity, DynamicObject entryEntity, Object newValue, int index){
        clearEntryValue(index);
        if (newValue == null) {
            return;
        }
        DynamicObject barCode = (DynamicObject) newValue;
        // The goods comes from the barcode's "item" field and is validated like a directly chosen
        // goods.
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(barCode, "item");
        // 校验商品信息
        boolean isItemsRight = CommonUtils.checkItemsInfo(this, dataEntity, entryEntity, goods);
        if (!isItemsRight) {
            // 商品是一个无效的分录值
            entryEntity.set("barcode", null);
            return;
        }
        // Defaults match the goods path: quantity one, both prices zero.
        entryEntity.set("saleqty", BigDecimal.ONE);
        entryEntity.set("retailprice", BigDecimal.ZERO);
        entryEntity.set("discountprice", BigDecimal.ZERO);
        // 打开录入的界面。
        Map<String, Object> customParams = buildCustomParamsAboutBarCode(entryEntity, dataEntity, barCode, index);
        this.showItemsInfoInput(customParams);
    }

    /**
     * Sums goods and gift values for retail bills, but only when some non-gift row is booked.
     * Booked non-gift rows add their deposit, other non-gift rows their balance, and gift rows
     * nothing; gift total is the sum of gift values on the gift goods entry. Example: deposit 100
     * and balance 250 give sumamount 350.
     */
    private void setGoodsTotalValue(DynamicObject dataEntity, Map<String, Object> customParams){
        // 存在预约非赠品行时标识
        boolean isCheckPresent = false;
        //商品总额
        BigDecimal totalValue = BigDecimal.ZERO;
        //赠品商品总额
        BigDecimal totalGiftAmount = BigDecimal.ZERO;
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        // Without a booked non-gift row both totals stay zero and ischeckpresent stays false.
        boolean isReserve = entryEntities.stream().anyMatch(x -> DynamicObjectUtils.getBoolean(x,"isbook")
                && !DynamicObjectUtils.getBoolean(x,"ispresent"));
        if (isReserve) {
            isCheckPresent = true;
            for (DynamicObject entryEntity : entryEntities) {
                boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity,"ispresent");
                if (isPresent) {
                    continue;
                }
                boolean isBook = DynamicObjectUtils.getBoolean(entryEntity,"isbook");
                if (isBook) {
                    BigDecimal deposit = DynamicObjectUtils.getBigDecimal(entryEntity,"deposit");
                    totalValue = totalValue.add(deposit);
                    continue;
                }
                BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(entryEntity,"balamount");
                totalValue = totalValue.add(balAmount);
            }
            // Gift values come from the separate gift goods entry, not from gift rows of the goods
            // entry.
            DynamicObjectCollection docSendGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
            for (DynamicObject sendGoodsEntry : docSendGoodsEntry) {
                totalGiftAmount = totalGiftAmount.add(DynamicObjectUtils.getBigDecimal(sendGoodsEntry,"giftvalue"));
            }
        }
        // All three keys are put on every call, zeros included.
        customParams.put("giftvalue",totalGiftAmount);
        customParams.put("sumamount",totalValue);
        customParams.put("ischeckpresent",isCheckPresent);
    }
}
