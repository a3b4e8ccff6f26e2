/*
 * Drives the goods entry grid of a sales order form. It checks decimal edits before they post
 * back, recalculates row amounts after property changes, fills defaults on added rows and blocks
 * some deletions. After goods rows are deleted, it removes the gift rows tied to them and rewrites
 * every seq reference held in the promotion, gift, point and used-ticket entries. Deposit and
 * final-payment edits share state through page-cache keys named PageCache_ plus the field key:
 * beforeFieldPostBack clears the key, propertyChanged skips the amount update while the key holds
 * a value, and confirmCallBack applies or restores the value and then clears the key.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderInventoryHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.saleorder.UnitTransferUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.FormViewUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

//商品分录插件
public class SalesOrderGoodsEntryEdit extends AbstractBillPlugIn {
    /**
     * Callback ids that confirmCallBack matches on. Each names the goods-row field whose change is
     * applied or undone there, through the page-cache key PageCache_ plus that field key.
     */
    private static final String KEY_DEPOSIT_TIP_CALLBACK = "depositChange";
    private static final String KEY_DEPOSITSCALE_TIP_CALLBACK = "depositScaleChange";
    private static final String KEY_FINALPAYMENT_TIP_CALLBACK = "finalPaymentChange";
    private static final String KEY_FINALPAYMENTSCALE_TIP_CALLBACK = "finalPaymentScaleChange";

    /**
     * Only DecimalEdit sources are checked; other controls post back untouched. Each branch turns
     * the posted value into a BigDecimal. When its helper returns a non-blank tip, the branch
     * shows the tip, redraws the cell from the model and cancels the postback, so the rejected
     * value never reaches the model.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object source = e.getSource();
        if (source instanceof DecimalEdit) {
            DecimalEdit decimalEdit = (DecimalEdit) source;
            String fieldKey = decimalEdit.getKey();

            switch (fieldKey) {
                case "deposit":
                    // 删除上次变更的金额
                    getPageCache().remove("PageCache_" + fieldKey);
                    beforeDepositFieldPostBack(e, fieldKey);
                    break;
                case "depositscale":
                    // 删除上次变更的金额
                    getPageCache().remove("PageCache_" + fieldKey);
                    beforeDepositScaleFieldPostBack(e, fieldKey);
                    break;
                // These three keys share one balance-amount check. No cache key is cleared for
                // them because propertyChanged never reads the page cache for these keys.
                case "notincomedisamount":
                case "stddiscountamount":
                case "ticketshareamount":
                    beforeAboutBalAmountFieldPostBack(e, fieldKey);
                    break;
                case "manualdiscount":
                    // Manual discount also leaves the cache alone and goes through two helper
                    // checks in turn.
                    beforeManualDiscountFieldPostBack(e, fieldKey);
                    break;
                case "finalpayment":
                    // 删除上次变更的金额
                    getPageCache().remove("PageCache_" + fieldKey);
                    beforeFinalPaymentFieldPostBack(e, fieldKey);
                    break;
                case "finalpaymentscale":
                // balamount is validated by the same helper as the final-payment scale. Its own
                // field key is passed in, and its own PageCache_balamount key is cleared.
                case "balamount":
                    // 删除上次变更的金额
                    getPageCache().remove("PageCache_" + fieldKey);
                    beforeFinalPaymentScaleFieldPostBack(e, fieldKey);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts only to fields whose parent is the goods entry; changes anywhere else get only the
     * base handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String parentKey = e.getProperty().getParent().getName();
        if (StringUtils.equals(parentKey, "goodsentryentity")) {
            ChangeData[] changeSet = e.getChangeSet();
            // An empty change set or an empty goods collection returns early, since the worker
            // reads entry rows by each change's row index.
            if (changeSet == null || changeSet.length <= 0) {
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
            if (CollectionUtils.isEmpty(entryEntities))
                return;
            String key = e.getProperty().getName();
            // Hands the whole change set to the private overload, which dispatches on the changed
            // field key once per change.
            propertyChanged(changeSet, key, dataEntity, entryEntities);
        }
    }

    /**
     * Fills defaults on each added goods row from the header: salesperson and department always,
     * isbook for reserve-based bills, keeper and owner for inventory update rule B, and a channel
     * stock status for return bills. Each value is written on the row object and then redrawn with
     * updateView for that cell and row index.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equals(entryName, "goodsentryentity")) {
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            if (rowEntities == null || rowEntities.length <= 0)
                return;
            // Header values are read once before the loop and shared by every added row. The
            // department comes from the header salesperson, so every new row starts with the same
            // salesperson and department.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");
            DynamicObject saler = DynamicObjectUtils.getDynamicObject(dataEntity, "saler");
            Object dpt = CommonUtils.getDeptObj(saler);
            long baseBillTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
            //根据分录赋默认值
            for (RowDataEntity rowEntity : rowEntities) {
                // 获取所增行的索引
                int index = rowEntity.getRowIndex();
                //获取当前行的model对象
                DynamicObject row = rowEntity.getDataEntity();
                //如果基单类型为预定时，设置当前的isBook为true
                if (baseBillTypeId == BillTypeEnum.RESERVE.getId()) {
                    // Set on every added row when the base bill type is reserve, whatever the row
                    // holds.
                    row.set("isbook", Boolean.TRUE);
                    this.getView().updateView("isbook", index);
                }
                //给销售员、销售部门赋默认值
                row.set("goodssaler", saler);
                this.getView().updateView("goodssaler", index);
                row.set("saledepartment", dpt);
                this.getView().updateView("saledepartment", index);
                //获取库存更新规则，并更新库存组织与默认货主字段
                String inventoryUpdate = DynamicObjectUtils.getString(row, "inventoryupdate");
                if (StringUtils.equals(inventoryUpdate, "B")) {
                    // The keeper is the inventory organisation resolved from the sale branch, and
                    // the owner is that organisation's default owner, so ownerid always follows
                    // keeperid.
                    DynamicObject invOrg = InventoryUtils.getInvOrg(branch);
                    row.set("keeperid", invOrg);
                    this.getView().updateView("keeperid", index);

                    long invOrgId = DynamicObjectUtils.getPkValue(invOrg);
                    DynamicObject defOwner = InventoryUtils.getDefaultOwner(invOrgId);
                    row.set("ownerid", defOwner);
                    this.getView().updateView("ownerid", index);
                }
                //退货单，按系统参数给渠道库存状态赋默认值
                if (baseBillTypeId == BillTypeEnum.RETURN.getId()) {
                    long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
                    long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
                    // The stock status id comes from a system parameter scoped by business org and
                    // sale branch. It is then loaded as a bd_invstatus object so the reference
                    // field holds a full object rather than an id.
                    long stockStatusId = SystemParamUtil.getInvStatus(orgId, branchId);

                    DynamicObject stockStatus = BusinessDataServiceHelper.loadSingle(stockStatusId, "bd_invstatus");
                    row.set("channelstockstatusid", stockStatus);
                    this.getView().updateView("channelstockstatusid", index);
                }
                //清空库存组织字段信息，避免复制分录行后保留前一行信息
                row.set("inventoryorg", null);
                this.getView().updateView("inventoryorg", index);
            }
            // Once every new row is filled, sale-quantity editability is applied again for the
            // grid and focus moves to the goods field.
            CommonUtils.setSaleQtyEnable(this.getView());
            FormViewUtil.setFocus(this.getView(), "goodsid");
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // Final, reserve-final and credit bills return here, and so does the no-source-return
        // business type, so none of the checks below run and any row in any entry can be deleted.
        if (billTypeId == BillTypeEnum.FINAL.getId() || billTypeId == BillTypeEnum.RESERVEFINAL.getId() || billTypeId == BillTypeEnum.CREDIT.getId()) {
            return;
        }
        String bizTypeId = DynamicObjectUtils.getString(dataEntity, "biztype");
        if (StringUtils.equals(bizTypeId, BizTypeEnum.NOSRCRETURN.getValue())) {
            return;
        }
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "goodsentryentity": {
                // Goods rows go through checkBeforeDelete. Ticket and point gift rows are blocked
                // when any selected row has sale option 0, and the message shown says only
                // sales-line gift details may be deleted.
                checkBeforeDelete(e, dataEntity, billTypeId);
            }
            break;
            case "ticketsendentity": {
                DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
                // The event's row indexes address the collection as it stands before deletion. One
                // matching row is enough to cancel the whole delete.
                boolean anyTicketMatchReturn = Arrays.stream(e.getRowIndexs())
                        .anyMatch(x -> "0".equals(DynamicObjectUtils.getString(ticketSendEntity.get(x), "ticketsaleoption")));
                if (anyTicketMatchReturn) {
                    NotificationUtil.showDefaultTipNotify("只能删除销售行赠券明细", this.getView());
                    e.setCancel(true);
                }
            }
            break;
            case "sendintegralentity": {
                DynamicObjectCollection pointSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
                boolean anyPointMatchReturn = Arrays.stream(e.getRowIndexs())
                        .anyMatch(x -> "0".equals(DynamicObjectUtils.getString(pointSendEntity.get(x), "pointsaleoption")));
                if (anyPointMatchReturn) {
                    NotificationUtil.showDefaultTipNotify("只能删除销售行赠积分明细", this.getView());
                    e.setCancel(true);
                }
            }
            break;
        }
    }

    /**
     * Builds one message per blocked row and cancels the delete when at least one row is blocked,
     * showing all messages together in one tip.
     */
    private void checkBeforeDelete(BeforeDeleteRowEventArgs e, DynamicObject dataEntity, long billTypeId) {
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        long baseBillTypeId = DynamicObjectUtils.getPkValue(dataEntity.getDynamicObject("basebilltype"));
        String bizType = dataEntity.getString("biztype");
        String billEntityId = dataEntity.getDataEntityType().getName();
        // 非ocpos_saleorder单据且业务类型不为N时才判断是否预订商品
        if (StringUtils.equalsIgnoreCase(billEntityId, "ocpos_saleorder") || StringUtils.equalsIgnoreCase(bizType, "N")) {
            return;
        }
        int[] selectRowIndexs = e.getRowIndexs();
        // Selecting every goods row skips the check, so deleting all rows is never blocked here.
        if (entryEntities.size() == selectRowIndexs.length) {
            return;
        }
        StringBuilder messages = new StringBuilder();
        for (int rowIndex : selectRowIndexs) {
            DynamicObject entryEntry = entryEntities.get(rowIndex);
            int seq = DynamicObjectUtils.getInt(entryEntry, "seq");
            boolean isBook = DynamicObjectUtils.getBoolean(entryEntry, "isbook");
            if (isBook) {
                String saleOption = DynamicObjectUtil.getString(entryEntry, "saleoption");
                // A booked row is blocked when the base bill type is return or its sale option is
                // 0; rows with isbook false are never blocked. Example: on a return bill, deleting
                // booked row 2 adds the message for row 2 and cancels the delete.
                if (baseBillTypeId == BillTypeEnum.RETURN.getId() || StringUtils.equalsIgnoreCase(saleOption, "0")) {
                    // 退货的预订商品不允许删除
                    messages.append(String.format("第%d行退货的是预订商品，不允许删除。", seq));
                }
            }
        }
        if (messages.length() > 0) {
            e.setCancel(true);
            NotificationUtil.showDefaultTipNotify(messages.toString(), this.getView());
        }
    }

    /**
     * Runs on the collections after the rows are gone. The deleted indexes are sorted ascending
     * and passed to every later step as the set of pre-deletion positions.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        int[] deleteRowIndexs = e.getRowIndexs();
        if (deleteRowIndexs == null || deleteRowIndexs.length == 0) {
            return;
        }
        List<Integer> deleteRowIndexLst = CollectionUtils.arrayToList(deleteRowIndexs);
        Collections.sort(deleteRowIndexLst);
        String entityId = this.getView().getEntityId();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "goodsentryentity": {
                //手工赠品的促销序号与赠品行的关系
                Map<Integer, DynamicObject> manualPromSeqGoodsEntryMap = new HashMap<>(0);
                //删除前的商品序号与搭赠赠品行的关系
                Map<Integer, DynamicObject> promPromSeqGoodsEntryMap = new HashMap<>(0);
                //删除前的商品序号（从1开始）与删除后序号的关系
                Map<Integer, Integer> beforeAfterGoodsSeqMap = new HashMap<>(0);
                // 获取dataentity数据包
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                // On change bills with change item type 1 or 3, deleting any goods row clears the
                // goods entry and every gift, point and ticket detail entry, and nothing is
                // renumbered.
                if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                    String changeItemType = DynamicObjectUtil.getString(dataEntity, "changeitemtype");
                    // 换货类型为1或3时清空所有分录
                    if (StringUtils.equalsIgnoreCase(changeItemType, "1") ||
                            StringUtils.equalsIgnoreCase(changeItemType, "3")) {
                        // 清空所有行数据
                        clearAllEntity(dataEntity);
                        return;
                    }
                }
                boolean notConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
                //销售订单（非转销售类型）或无需确认的转销售单，重置营销并重新匹配
                if ((StringUtils.equals(entityId, "ocpos_saleorder") && billTypeId != BillTypeEnum.CVTSALE.getId()) ||
                        (notConfirm && billTypeId == BillTypeEnum.CVTSALE.getId())) {
                    //营销改为未执行
                    unExecutePromote(dataEntity);
                    //重新营销匹配
                    SaleorderPromotionHelper.afterDeleteRowReMatchPromoteRule(this.getView(), e.getRowIndexs());
                }
                DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");

                //记录删除前后的序号关系及手工赠品、搭赠赠品行
                getBeforeDeleteRowSeqMap(goodsEntryEntity, deleteRowIndexLst, beforeAfterGoodsSeqMap, manualPromSeqGoodsEntryMap, promPromSeqGoodsEntryMap);
                //删除商品序号相关赠品行
                deleteGoodsSeqRelateSendGoodsEntity(dataEntity, goodsEntryEntity, deleteRowIndexLst, beforeAfterGoodsSeqMap, manualPromSeqGoodsEntryMap, promPromSeqGoodsEntryMap, billTypeId, notConfirm);
                //重置序号
                updateEntityGoodsSeq(dataEntity, goodsEntryEntity, beforeAfterGoodsSeqMap, manualPromSeqGoodsEntryMap, promPromSeqGoodsEntryMap, billTypeId, notConfirm);

                //重新计算分摊金额
                if (StringUtils.equals(entityId, "ocpos_saleorder")) {
                    SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
                }
                CommonUtils.setSaleQtyEnable(this.getView());
                CommonUtils.updateBaseInfoAmount(this.getView());
                this.getView().updateView("salesorderpromote");
                this.getView().updateView("goodsentryentity");
            }
            break;
            case "useticketentity": {
                // Removing used-ticket rows changes the ticket shares, so for ocpos_saleorder the
                // shares are recalculated and the grids and header totals redrawn. For other
                // entities nothing happens here.
                if (StringUtils.equals(entityId, "ocpos_saleorder")) {
                    // 获取dataentity数据包
                    DynamicObject saleOrder = this.getModel().getDataEntity(true);
                    SaleOrderAmountHelper.recalculateShareAmount(saleOrder);
                    this.getView().updateView("useticketentity");
                    this.getView().updateView("goodsentryentity");
                    CommonUtils.updateBaseInfoAmount(this.getView());
                }
            }
            break;
        }
    }

    /**
     * Each collection is cleared and its grid refreshed only when it holds rows. The delivery and
     * promotion subgrids are refreshed with the goods grid because their rows are read from each
     * goods row.
     */
    private void clearAllEntity(DynamicObject dataEntity) {
        // 清空商品信息
        DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (!CollectionUtils.isEmpty(goodsEntryEntity)) {
            goodsEntryEntity.clear();
            this.getView().updateView("goodsentryentity");
            this.getView().updateView("salesorderdelivery");
            this.getView().updateView("salesorderpromote");
        }

        // 清空商品赠送明细
        DynamicObjectCollection goodSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        if (!CollectionUtils.isEmpty(goodSendEntity)) {
            goodSendEntity.clear();
            this.getView().updateView("goodsendentity");
        }

        // 清空券赠送明细
        DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
        if (!CollectionUtils.isEmpty(ticketSendEntity)) {
            ticketSendEntity.clear();
            this.getView().updateView("ticketsendentity");
        }

        // 清空积分赠送明细
        DynamicObjectCollection sendIntegralEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
        if (!CollectionUtils.isEmpty(sendIntegralEntity)) {
            sendIntegralEntity.clear();
            this.getView().updateView("sendintegralentity");
        }

        // 清空用券明细
        DynamicObjectCollection useTicketEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "useticketentity");
        if (!CollectionUtils.isEmpty(useTicketEntity)) {
            useTicketEntity.clear();
            this.getView().updateView("useticketentity");
        }
    }

    /**
     * 获取手工赠品（赠品类型为2）与其促销序号的关系
     *
     * @param goodsEntryEntity         商品分录
     * @param deleteRowIndexLst        要删除的行索引集合
     * @param manualPromSeqGoodsEntryMap 促销序号与手工赠品行的关系
     */
    public void getManualPromSeqGoodsEntryMap(DynamicObjectCollection goodsEntryEntity, List<Integer> deleteRowIndexLst, Map<Integer, DynamicObject> manualPromSeqGoodsEntryMap) {
        // Collects manual gift rows (present, gift type 2) keyed by promoteseq; when two gifts
        // share a promoteseq, the later row wins. The rows are read and never changed.
        for (DynamicObject goodsEntry : goodsEntryEntity) {
            boolean isPresent = DynamicObjectUtil.getBoolean(goodsEntry, "ispresent");
            String giftType = DynamicObjectUtil.getString(goodsEntry, "gifttype");
            if (isPresent && StringUtils.equals(giftType, "2")) {
                int promoteSeq = DynamicObjectUtil.getInt(goodsEntry, "promoteseq");
                manualPromSeqGoodsEntryMap.put(promoteSeq, goodsEntry);
            }
        }
    }

    /**
     * 记录剩余分录行删除前的序号与现序号的关系，同时收集手工赠品行和搭赠赠品行
     *
     * @param goodsEntryEntity         商品分录（删除后）
     * @param deleteRowIndexLst        已删除的行索引集合
     * @param beforeAfterGoodsSeqMap   删除前序号与删除后序号的关系
     * @param manualPromSeqGoodsEntryMap 促销序号与手工赠品行的关系
     * @param promPromSeqGoodsEntryMap 删除前序号与搭赠赠品行的关系
     */
    public void getBeforeDeleteRowSeqMap(DynamicObjectCollection goodsEntryEntity, List<Integer> deleteRowIndexLst, Map<Integer, Integer> beforeAfterGoodsSeqMap, Map<Integer, DynamicObject> manualPromSeqGoodsEntryMap, Map<Integer, DynamicObject> promPromSeqGoodsEntryMap) {
        // Treats seq on each remaining row as its 1-based position after the deletion. Example:
        // five rows with indexes 1 and 3 deleted leave seqs 1, 2 and 3, which map back to
        // before-seqs 1, 3 and 5, giving {1=1, 3=2, 5=3}.
        for (DynamicObject goodsEntry : goodsEntryEntity) {
            int seq = DynamicObjectUtil.getInt(goodsEntry, "seq");
            // 删除前的行索引
            int beforeRowIndex = getEntityBeforeDeleteIndex(deleteRowIndexLst, seq - 1);
            // 序号从1开始
            int beforeGoodsSeq = beforeRowIndex + 1;
            beforeAfterGoodsSeqMap.put(beforeGoodsSeq, seq);
            boolean isPresent = DynamicObjectUtil.getBoolean(goodsEntry, "ispresent");
            // Gift rows are also indexed. Type 2 gifts are keyed by promoteseq, which matches the
            // seq of their goods-send row. Type 3 gifts are keyed by their before-delete seq,
            // which promotion subentries refer to through promotegoodsseq. Gifts of any other type
            // are only mapped for renumbering.
            if (isPresent) {
                String giftType = DynamicObjectUtil.getString(goodsEntry, "gifttype");
                int promoteSeq = DynamicObjectUtil.getInt(goodsEntry, "promoteseq");
                if (StringUtils.equals(giftType, "2")) {
                    manualPromSeqGoodsEntryMap.put(promoteSeq, goodsEntry);
                } else if (StringUtils.equals(giftType, "3")) {
                    promPromSeqGoodsEntryMap.put(beforeGoodsSeq, goodsEntry);
                }
            }
        }
    }

    /**
     * 删除与被删商品行相关的手工赠品行和搭赠赠品行，并更新序号关系
     *
     * @param dataEntity               单据数据包
     * @param goodsEntryEntity         商品分录
     * @param deleteRowIndexLst        已删除的行索引集合
     * @param beforeAfterGoodsSeqMap   删除前序号与删除后序号的关系
     * @param manualPromSeqGoodsEntryMap 促销序号与手工赠品行的关系
     * @param promPromSeqGoodsEntryMap 删除前序号与搭赠赠品行的关系
     * @param billTypeId 基础单据类型
     * @param notConfirm 是否无需确认
     */
    public void deleteGoodsSeqRelateSendGoodsEntity(DynamicObject dataEntity, DynamicObjectCollection goodsEntryEntity, List<Integer> deleteRowIndexLst, Map<Integer, Integer> beforeAfterGoodsSeqMap, Map<Integer, DynamicObject> manualPromSeqGoodsEntryMap, Map<Integer, DynamicObject> promPromSeqGoodsEntryMap,
        long billTypeId, boolean notConfirm) {
        // Manual gifts come first. For each goods-send row with a sendgoodsseq list, the manual
        // gift whose promoteseq equals the send row's seq is its gift row.
        if (manualPromSeqGoodsEntryMap != null && manualPromSeqGoodsEntryMap.size() > 0) {
            // 商品赠送明细
            DynamicObjectCollection goodSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
            for (DynamicObject sendEntry : goodSendEntity) {
                // 赠送商品序号
                String sendGoodsSeq = DynamicObjectUtils.getString(sendEntry, "sendgoodsseq");
                if (StringUtils.isEmpty(sendGoodsSeq)) {
                    continue;
                }
                int sendSeq = DynamicObjectUtil.getInt(sendEntry, "seq");
                // 得到手工赠品对应的行
                DynamicObject goodsEntry = manualPromSeqGoodsEntryMap.get(sendSeq);
                if (goodsEntry != null) {
                    boolean isDeleteAll = true;
                    boolean isDeleteGoodsEntry = false;
                    // sendgoodsseq holds comma-separated 1-based before-delete seqs, so
                    // subtracting 1 gives the index compared with the deleted list. isDeleteAll
                    // stays true only when every listed main row was deleted. isDeleteGoodsEntry
                    // turns true when any listed row was deleted, the bill is neither return nor
                    // an unconfirmed CVTSALE, and the gift's sale option is not 0. Example: with
                    // list 1,3 and index 0 deleted, an ordinary sale bill removes the gift; a
                    // return bill keeps it until both rows go.
                    String[] lstSendGoodsSeq = sendGoodsSeq.split(",");
                    // 判断是否选中赠品对应的所有主商品行
                    for (String goodsSeq : lstSendGoodsSeq) {
                        int goodsSeqIndex = CommonUtil.formatStringToInt(goodsSeq) - 1;
                        if (deleteRowIndexLst.contains(goodsSeqIndex)) {
                            String saleOption = DynamicObjectUtil.getString(goodsEntry, "saleoption");
                            if ((notConfirm || billTypeId != BillTypeEnum.CVTSALE.getId())
                                    && billTypeId != BillTypeEnum.RETURN.getId()
                                    && !StringUtils.equalsIgnoreCase(saleOption, "0")) {
                                isDeleteGoodsEntry = true;
                            }
                        } else {
                            isDeleteAll = false;
                        }
                    }
                    if (isDeleteAll || isDeleteGoodsEntry) {
                        // 删除手工赠品对应行
                        int afterSeq = goodsEntryEntity.indexOf(goodsEntry) + 1;
                        // The gift's current seq (its position, as gifts removed before it have
                        // shifted the map) must leave the map, with later seqs shifted down, before
                        // updateEntityGoodsSeq reads the map.
                        deleteSendGoodsSeqUpdateMap(beforeAfterGoodsSeqMap, afterSeq);
                        // Dropping the gift from the manual map means updateEntityGoodsSeq finds
                        // no gift row for this send row, so it can remove the send row or stop
                        // numbering a gift for it.
                        manualPromSeqGoodsEntryMap.remove(sendSeq);
                        goodsEntryEntity.remove(goodsEntry);
                    }
                }
            }
        }
        // 未确认的转销售单、退货单、换货单，需要删除受影响的搭赠赠品行
        if (promPromSeqGoodsEntryMap != null && promPromSeqGoodsEntryMap.size() > 0) {
            // Type 3 gift cleanup runs only for unconfirmed CVTSALE, return and change bills; any
            // other bill type returns here and keeps those gifts.
            if (!((!notConfirm && billTypeId == BillTypeEnum.CVTSALE.getId())
                || billTypeId == BillTypeEnum.RETURN.getId()
                || billTypeId == BillTypeEnum.CHANGE.getId())) {
                return;
            }
            // 存放可删除的搭赠赠品分录行
            List<DynamicObject> deletePromGoodsEntrys = new ArrayList<>();
            // Every type 3 gift whose sale option is not 1 starts as a removal candidate. A
            // candidate is released only when a surviving main row still claims it.
            for (DynamicObject promGoodsEntry : promPromSeqGoodsEntryMap.values()) {
                String saleOption = DynamicObjectUtil.getString(promGoodsEntry, "saleoption");
                // 销售办法为1的赠品不删除
                if (!StringUtils.equalsIgnoreCase(saleOption, "1")) {
                    deletePromGoodsEntrys.add(promGoodsEntry);
                }
            }
            // Only the promotion subentries of non-gift rows are scanned. A subentry ties a gift,
            // through promotegoodsseq, to its main rows listed in exegoodsseq; if any of those
            // main rows survives, the gift leaves the candidate list. A candidate that no subentry
            // ties to a surviving main row is removed.
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                boolean isPresent = goodsEntry.getBoolean("ispresent");
                // 跳过赠品分录
                if (isPresent) {
                    continue;
                }
                DynamicObjectCollection salesOrderPromote = goodsEntry.getDynamicObjectCollection("salesorderpromote");
                if (!CollectionUtils.isEmpty(salesOrderPromote)) {
                    boolean isDeleteAll;
                    for (DynamicObject promoteEntry : salesOrderPromote) {
                        isDeleteAll = true;
                        // 营销赠品行
                        int promoteGoodsSeq = DynamicObjectUtils.getInt(promoteEntry, "promotegoodsseq");
                        // promotegoodsseq is a before-delete seq, the same key
                        // promPromSeqGoodsEntryMap uses. A subentry whose gift is not in the map
                        // changes nothing.
                        DynamicObject promGoodsEntry = promPromSeqGoodsEntryMap.get(promoteGoodsSeq);
                        if (promGoodsEntry != null) {
                            // 执行商品序号
                            String exeGoodsSeq = DynamicObjectUtils.getString(promoteEntry, "exegoodsseq");
                            String[] lstExeGoodsSeq = exeGoodsSeq.split(",");
                            // 判断搭赠是否所有主商品行都选中
                            for (String goodsSeq : lstExeGoodsSeq) {
                                int goodsSeqIndex = CommonUtil.formatStringToInt(goodsSeq) - 1;
                                // 只要有一行主商品未被删除，赠品保留
                                if (!deleteRowIndexLst.contains(goodsSeqIndex)) {
                                    isDeleteAll = false;
                                    break;
                                }
                            }
                            // 主商品行未全部删除时，保留对应的赠品分录行
                            if (!isDeleteAll) {
                                deletePromGoodsEntrys.remove(promGoodsEntry);
                            }
                        }
                        // When every main row of a subentry is gone, the gift is dropped from the
                        // map, so a later subentry naming the same gift finds nothing and cannot
                        // release it.
                        if (isDeleteAll && promoteGoodsSeq > 0) {
                            promPromSeqGoodsEntryMap.remove(promoteGoodsSeq);
                        }
                    }
                }
            }
            if (!CollectionUtils.isEmpty(deletePromGoodsEntrys)) {
                // Each removed gift leaves the map at its current position, which counts the rows
                // removed before it, and then leaves the entry.
                for (DynamicObject deletePromGoodsEntry : deletePromGoodsEntrys) {
                    // 搭赠赠品行被删除，更新序号关系
                    int afterSeq = goodsEntryEntity.indexOf(deletePromGoodsEntry) + 1;
                    deleteSendGoodsSeqUpdateMap(beforeAfterGoodsSeqMap, afterSeq);
                    goodsEntryEntity.remove(deletePromGoodsEntry);
                }
            }
        }
    }

    /**
     * 从序号关系中移除被删除分录的序号，并将其后的序号前移
     * @param beforeAfterGoodsSeqMap             删除前序号与删除后序号的关系
     * @param deleteAfterSeq                     被删除分录的当前序号
     */
    public void deleteSendGoodsSeqUpdateMap(Map<Integer, Integer> beforeAfterGoodsSeqMap, int deleteAfterSeq) {
        // Removes the entry whose after-seq equals deleteAfterSeq and moves every larger after-seq
        // down by one; the keys, which are before-seqs, never change. Example: {1=1, 3=2, 5=3}
        // with deleteAfterSeq 2 becomes {1=1, 5=2}.
        List<Integer> deleteKeys = new ArrayList<>();
        // 1.value值为deleteAfterSeq时，key值加入待删除中
        // 2.value值大于deleteAfterSeq时，value减1
        for (Map.Entry<Integer, Integer> entry : beforeAfterGoodsSeqMap.entrySet()) {
            // 当前元素删除之前的序号
            int beforeSeq = entry.getKey();
            // 当前元素删除之后的序号
            int afterSeq = entry.getValue();
            // 序号相等说明该分录被删除，记录key值，后面在Map中删除
            if (afterSeq == deleteAfterSeq) {
                deleteKeys.add(beforeSeq);
            }
            // 分录的序号大于被删除的分录序号时，其序号减1
            else if (afterSeq > deleteAfterSeq) {
                // Replacing the value of an existing key is not a structural change to the
                // HashMap, so it is allowed during entrySet iteration. Removals wait until after
                // the loop, because removing while iterating would throw
                // ConcurrentModificationException.
                beforeAfterGoodsSeqMap.put(beforeSeq, afterSeq - 1);
            }
        }
        if (deleteKeys.size() > 0) {
            for (Integer deleteKey : deleteKeys) {
                beforeAfterGoodsSeqMap.remove(deleteKey);
            }
        }
    }

    /**
     * 根据记录下的商品序号变化信息更新其它分录的序号值
     *
     * @param dataEntity               单据数据包
     * @param goodsEntryEntity         商品分录
     * @param beforeAfterGoodsSeqMap   删除前序号与删除后序号的关系
     * @param manualPromSeqGoodsEntryMap 促销序号与手工赠品行的关系
     * @param promPromSeqGoodsEntryMap   删除前序号与搭赠赠品行的关系
     * @param billTypeId                 基础单据类型
     * @param notConfirm                 是否无需确认
     */
    public void updateEntityGoodsSeq(DynamicObject dataEntity, DynamicObjectCollection goodsEntryEntity, Map<Integer, Integer> beforeAfterGoodsSeqMap, Map<Integer, DynamicObject> manualPromSeqGoodsEntryMap,
        Map<Integer, DynamicObject> promPromSeqGoodsEntryMap, long billTypeId, boolean notConfirm) {
        // 更新营销促销分录的商品序号
        if ((!notConfirm && billTypeId == BillTypeEnum.CVTSALE.getId())
            || billTypeId == BillTypeEnum.RETURN.getId()
            || billTypeId == BillTypeEnum.CHANGE.getId()) {
            // For unconfirmed CVTSALE, return and change bills, each promotion subentry of a
            // non-gift row is remapped. Its exegoodsseq goes through the map, dropping seqs whose
            // rows are gone, and its promotegoodsseq is remapped or set to 0. Example: exegoodsseq
            // 1,3,5 with map {1=1, 5=2} becomes 1,2. When no main row survives, both fields are
            // cleared. Change-bill rows with sale option 1 keep their subentries as they are.
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                boolean isPresent = goodsEntry.getBoolean("ispresent");
                String saleOption = DynamicObjectUtil.getString(goodsEntry, "saleoption");
                // 跳过赠品分录及换货单中销售办法为1的分录
                if (isPresent || (billTypeId == BillTypeEnum.CHANGE.getId() && StringUtils.equalsIgnoreCase(saleOption, "1"))) {
                    continue;
                }
                DynamicObjectCollection salesOrderPromote = goodsEntry.getDynamicObjectCollection("salesorderpromote");
                if (!CollectionUtils.isEmpty(salesOrderPromote)) {
                    for (DynamicObject promoteEntry : salesOrderPromote) {
                        // 执行商品序号
                        StringBuilder seqSb = new StringBuilder();
                        // 营销赠品行
                        int promoteGoodsSeq = DynamicObjectUtils.getInt(promoteEntry, "promotegoodsseq");
                        String exeGoodsSeq = DynamicObjectUtils.getString(promoteEntry, "exegoodsseq");
                        String[] lstExeGoodsSeq = exeGoodsSeq.split(",");
                        for (String goodsSeq : lstExeGoodsSeq) {
                            Integer newSeq = beforeAfterGoodsSeqMap.get(CommonUtil.formatStringToInt(goodsSeq));
                            if (newSeq != null) {
                                seqSb.append(newSeq).append(',');
                            }
                        }
                        // 设置营销分录中，执行商品序号及搭赠赠品行序号
                        if (seqSb.length() > 0) {
                            promoteEntry.set("exegoodsseq", seqSb.substring(0, seqSb.length() - 1));
                            // A gift seq missing from the map because that gift row was removed
                            // becomes 0 through getOrDefault.
                            promoteEntry.set("promotegoodsseq", beforeAfterGoodsSeqMap.getOrDefault(promoteGoodsSeq, 0));
                        } else {
                            promoteEntry.set("exegoodsseq", "");
                            promoteEntry.set("promotegoodsseq", 0);
                        }
                    }
                }
            }
        }
        // 更新其它分录相关信息
        int promoteSeq = 1;
        boolean isDeleteSendEntry = true;
        // 1.更新商品赠送明细
        DynamicObjectCollection goodSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        if (!CollectionUtils.isEmpty(goodSendEntity)) {
            // 先收集待删除的分录，遍历结束后统一删除
            List<DynamicObject> deleteSendEntity = new ArrayList<>();
            for (DynamicObject sendEntry : goodSendEntity) {
                isDeleteSendEntry = true;
                int seq = DynamicObjectUtil.getInt(sendEntry, "seq");
                String giftSaleOption = DynamicObjectUtil.getString(sendEntry, "giftsaleoption");
                // A send row may be removed only while isDeleteSendEntry stays true: the bill is
                // not an unconfirmed CVTSALE, not a return bill, and the gift sale option is not
                // 0. Such a row goes at once when its manual gift row is gone, and otherwise when
                // any listed goods seq has no new seq.
                if ((!notConfirm && billTypeId == BillTypeEnum.CVTSALE.getId()) ||
                    billTypeId == BillTypeEnum.RETURN.getId() ||
                    StringUtils.equalsIgnoreCase(giftSaleOption, "0")) {
                    isDeleteSendEntry = false;
                }
                DynamicObject goodsEntry = manualPromSeqGoodsEntryMap.get(seq);
                if (isDeleteSendEntry && goodsEntry == null) {
                    deleteSendEntity.add(sendEntry);
                } else {
                    // 是否需要被删除的标志
                    boolean isDeleteChangeSeq = false;
                    StringBuilder seqSb = new StringBuilder();
                    // 赠送商品分录sendgoodsseq中商品序号数据更新
                    String sendGoodsSeq = DynamicObjectUtils.getString(sendEntry, "sendgoodsseq");
                    // An empty sendgoodsseq is left as it is and never marks the row for removal.
                    if (StringUtils.isNotEmpty(sendGoodsSeq)) {
                        String[] lstSendGoodsSeq = sendGoodsSeq.split(",");
                        for (String goodsSeq : lstSendGoodsSeq) {
                            // 根据当前Map收集的商品分录行的序号的数据，找到新的商品行的序号
                            Integer newSeq = beforeAfterGoodsSeqMap.get(CommonUtil.formatStringToInt(goodsSeq));
                            // 找到新序号则记录
                            if (newSeq != null) {
                                seqSb.append(newSeq).append(',');
                                // 关联商品行已删除，则需要标记删除
                            } else if (isDeleteSendEntry) {
                                isDeleteChangeSeq = true;
                            }
                        }
                        // 没有任何新序号时置空
                        if (seqSb.length() > 0) {
                            sendEntry.set("sendgoodsseq", seqSb.substring(0, seqSb.length() - 1));
                        } else {
                            sendEntry.set("sendgoodsseq", "");
                        }
                    }
                    // 关联商品行已删除时删除该分录
                    if (isDeleteChangeSeq) {
                        deleteSendEntity.add(sendEntry);
                    } else {
                        if (goodsEntry != null) {
                            goodsEntry.set("promoteseq", promoteSeq);
                        }
                        promoteSeq++;
                    }
                }
            }
            if (!CollectionUtils.isEmpty(deleteSendEntity)) {
                goodSendEntity.removeAll(deleteSendEntity);
            }
            this.getView().updateView("goodsendentity");
        }
        // 2.更新券赠送明细分录中商品序号数据
        DynamicObjectCollection ticketsendentity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
        // Ticket gift rows follow the goods-send rule using goodsseq, but with no gift row to
        // check. A row with an empty goodsseq is kept unchanged, and a row is removed only when it
        // is deletable and at least one listed seq has no new seq.
        if (!CollectionUtils.isEmpty(ticketsendentity)) {
            isDeleteSendEntry = true;
            List<DynamicObject> deleteTicketSendEntity = new ArrayList<>();
            for (DynamicObject sendEntry : ticketsendentity) {
                isDeleteSendEntry = true;
                String ticketSaleOption = DynamicObjectUtil.getString(sendEntry, "ticketsaleoption");
                if ((!notConfirm && billTypeId == BillTypeEnum.CVTSALE.getId())
                    || billTypeId == BillTypeEnum.RETURN.getId()
                    || StringUtils.equalsIgnoreCase(ticketSaleOption, "0")) {
                    isDeleteSendEntry = false;
                }
                StringBuilder seqSb = new StringBuilder();
                String sendGoodsSeq = DynamicObjectUtils.getString(sendEntry, "goodsseq");
                if (StringUtils.isNotEmpty(sendGoodsSeq)) {
                    boolean isDeleteChangeSeq = false;
                    String[] lstSendGoodsSeq = sendGoodsSeq.split(",");
                    for (String goodsSeq : lstSendGoodsSeq) {
                        // 根据当前Map收集的商品分录行的序号的数据，找到新的商品行的序号
                        Integer newSeq = beforeAfterGoodsSeqMap.get(CommonUtil.formatStringToInt(goodsSeq));
                        // 找到新序号则记录
                        if (newSeq != null) {
                            seqSb.append(newSeq).append(',');
                            // 关联商品行已删除，则需要标记删除
                        } else if (isDeleteSendEntry) {
                            isDeleteChangeSeq = true;
                        }
                    }
                    // 没有任何新序号时置空
                    if (seqSb.length() > 0) {
                        sendEntry.set("goodsseq", seqSb.substring(0, seqSb.length() - 1));
                    } else {
                        sendEntry.set("goodsseq", "");
                    }
                    // 关联商品行已删除时删除该分录
                    if (isDeleteChangeSeq) {
                        deleteTicketSendEntity.add(sendEntry);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(deleteTicketSendEntity)) {
                ticketsendentity.removeAll(deleteTicketSendEntity);
            }
            this.getView().updateView("ticketsendentity");
        }
        // 3.更新积分赠送明细分录中商品序号数据
        DynamicObjectCollection sendintegralentity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
        // Point gift rows use insgoodsseq, with the same remap and removal rule as ticket gift
        // rows.
        if (!CollectionUtils.isEmpty(sendintegralentity)) {
            isDeleteSendEntry = true;
            List<DynamicObject> deleteIntegralSendEntity = new ArrayList<>();
            for (DynamicObject sendEntry : sendintegralentity) {
                isDeleteSendEntry = true;
                String pointSaleOption = DynamicObjectUtil.getString(sendEntry, "pointsaleoption");
                if ((!notConfirm && billTypeId == BillTypeEnum.CVTSALE.getId())
                    || billTypeId == BillTypeEnum.RETURN.getId()
                    || StringUtils.equalsIgnoreCase(pointSaleOption, "0")) {
                    isDeleteSendEntry = false;
                }
                StringBuilder seqSb = new StringBuilder();
                String sendGoodsSeq = DynamicObjectUtils.getString(sendEntry, "insgoodsseq");
                if (StringUtils.isNotEmpty(sendGoodsSeq)) {
                    boolean isDeleteChangeSeq = false;
                    String[] lstSendGoodsSeq = sendGoodsSeq.split(",");
                    for (String goodsSeq : lstSendGoodsSeq) {
                        // 根据当前Map收集的商品分录行的序号的数据，找到新的商品行的序号
                        Integer newSeq = beforeAfterGoodsSeqMap.get(CommonUtil.formatStringToInt(goodsSeq));
                        // 找到新序号则记录
                        if (newSeq != null) {
                            seqSb.append(newSeq).append(',');
                            // 关联商品行已删除，则需要标记删除
                        } else if (isDeleteSendEntry) {
                            isDeleteChangeSeq = true;
                        }
                    }
                    // 没有任何新序号时置空
                    if (seqSb.length() > 0) {
                        sendEntry.set("insgoodsseq", seqSb.substring(0, seqSb.length() - 1));
                    } else {
                        sendEntry.set("insgoodsseq", "");
                    }
                    // 关联商品行已删除时删除该分录
                    if (isDeleteChangeSeq) {
                        deleteIntegralSendEntity.add(sendEntry);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(deleteIntegralSendEntity)) {
                sendintegralentity.removeAll(deleteIntegralSendEntity);
            }
            this.getView().updateView("sendintegralentity");
        }
        // 更新用券明细分录中用券对应商品行号数据
        List<DynamicObject> deleteUseTicketEntity = new ArrayList<>();
        DynamicObjectCollection useTicketEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "useticketentity");
        if (!CollectionUtils.isEmpty(useTicketEntity)) {
            for (DynamicObject sendEntry : useTicketEntity) {
                StringBuilder seqSb = new StringBuilder();
                String sendGoodsSeq = DynamicObjectUtils.getString(sendEntry, "utgoodsseq");
                if (StringUtils.isNotEmpty(sendGoodsSeq)) {
                    String[] lstSendGoodsSeq = sendGoodsSeq.split(",");
                    for (String goodsSeq : lstSendGoodsSeq) {
                        // 根据当前Map收集的商品分录行的序号的数据，找到新的商品行的序号
                        Integer newSeq = beforeAfterGoodsSeqMap.get(CommonUtil.formatStringToInt(goodsSeq));
                        // 找到新序号则记录
                        if (newSeq != null) {
                            seqSb.append(newSeq).append(',');
                            // 任一关联商品行被删除，则删除整个用券行
                        } else {
                            seqSb.setLength(0);
                            break;
                        }
                    }
                }
                // 没有有效的商品序号时删除该用券分录
                if (seqSb.length() > 0) {
                    sendEntry.set("utgoodsseq", seqSb.substring(0, seqSb.length() - 1));
                } else {
                    deleteUseTicketEntity.add(sendEntry);
                }
            }
            if (!CollectionUtils.isEmpty(deleteUseTicketEntity)) {
                useTicketEntity.removeAll(deleteUseTicketEntity);
            }
            this.getView().updateView("useticketentity");
        }
    }

    /**
     * 根据已删除的行索引，计算当前行在删除前的行索引
     *
     * @param deleteBeforeRowIndexLst 已删除的行索引集合
     * @param currentIndex            当前以0为起始的索引
     * @return 删除前的行索引
     */
    private int getEntityBeforeDeleteIndex(List<Integer> deleteBeforeRowIndexLst, int currentIndex) {
        // Walks pre-deletion indexes from 0, counting only those not in the deleted list, and
        // stops at the first index where the count reaches currentIndex. Example: deleted [1, 3]
        // and currentIndex 2 visit 0 (count 0), 1 (skipped), 2 (count 1), 3 (skipped) and 4 (count
        // 2), returning 4. The loop ends because the deleted list is finite.
        int beforeRowIndex = -1;
        int loopRowIndex = -1;
        do {
            beforeRowIndex++;
            if (!deleteBeforeRowIndexLst.contains(beforeRowIndex)) {
                loopRowIndex++;
            }
        } while (currentIndex > loopRowIndex);
        return beforeRowIndex;
    }

    /**
     * Handles the four deposit and final-payment confirm boxes against the current goods row and
     * returns when no row is current. Yes applies the field's present value through updateAmt and
     * refreshes the header totals. No writes back the value cached under PageCache_ plus the field
     * and redraws only the grid. Any result then clears that key, so propertyChanged computes the
     * field's next edit.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection goodsList = dataEntity.getDynamicObjectCollection("goodsentryentity");
        // 当前选择的行
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("goodsentryentity");
        if (entryCurrentRowIndex < 0)
            return;
        DynamicObject entryItem = goodsList.get(entryCurrentRowIndex);
        switch (key) {
            case KEY_FINALPAYMENT_TIP_CALLBACK:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, entryItem, "finalpayment", entryItem.getBigDecimal("finalpayment"));
                    this.getView().updateView("goodsentryentity");
                    CommonUtils.updateBaseInfoAmount(this.getView());
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = getPageCache().get("PageCache_finalpayment");
                    entryItem.set("finalpayment", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView("goodsentryentity");
                }
                getPageCache().remove("PageCache_finalpayment");
                break;
            case KEY_FINALPAYMENTSCALE_TIP_CALLBACK:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, entryItem, "finalpaymentscale", entryItem.getBigDecimal("finalpaymentscale"));
                    this.getView().updateView("goodsentryentity");
                    CommonUtils.updateBaseInfoAmount(this.getView());
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = getPageCache().get("PageCache_finalpaymentscale");
                    entryItem.set("finalpaymentscale", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView("goodsentryentity");
                }
                getPageCache().remove("PageCache_finalpaymentscale");
                break;
            case KEY_DEPOSIT_TIP_CALLBACK:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, entryItem, "deposit", entryItem.getBigDecimal("deposit"));
                    this.getView().updateView("goodsentryentity");
                    CommonUtils.updateBaseInfoAmount(this.getView());
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = getPageCache().get("PageCache_deposit");
                    entryItem.set("deposit", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView("goodsentryentity");
                }
                getPageCache().remove("PageCache_deposit");
                break;
            case KEY_DEPOSITSCALE_TIP_CALLBACK:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, entryItem, "depositscale", entryItem.getBigDecimal("depositscale"));
                    this.getView().updateView("goodsentryentity");
                    CommonUtils.updateBaseInfoAmount(this.getView());
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = getPageCache().get("PageCache_depositscale");
                    entryItem.set("depositscale", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView("goodsentryentity");
                }
                getPageCache().remove("PageCache_depositscale");
                break;
        }
    }

    /**
     * Asks the deposit helper, which also gets the view and the header, whether the posted value
     * is acceptable for this row; a non-blank tip rejects the edit.
     */
    private void beforeDepositFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        int index = e.getRowIndex();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.depositChanged(this.getView(), dataEntity, entryEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey, index);
            e.setCancel(true);
        }
    }

    /**
     * Same flow as the deposit check, using the deposit-scale helper.
     */
    private void beforeDepositScaleFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        int index = e.getRowIndex();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.depositScaleChanged(this.getView(), dataEntity, entryEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey, index);
            e.setCancel(true);
        }
    }

    /**
     * Runs the manual-discount check and then the deposit check, with the same field key and
     * value. A tip from either one cancels the postback, and when both return tips, both are
     * shown.
     */
    private void beforeManualDiscountFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        int index = e.getRowIndex();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.manualDiscountChanged(dataEntity, entryEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey, index);
            e.setCancel(true);
        }
        tip = SaleAmountHelper.depositChanged(this.getView(), dataEntity, entryEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey, index);
            e.setCancel(true);
        }
    }

    /**
     * Checks the posted value through the final-payment-scale helper. It is reached for both
     * finalpaymentscale and balamount, told apart by fieldKey.
     */
    private void beforeFinalPaymentScaleFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        int index = e.getRowIndex();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.finalPaymentScaleChanged(this.getView(), dataEntity, entryEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey, index);
            e.setCancel(true);
        }
    }

    /**
     * Same flow as the deposit check, using the final-payment helper.
     */
    private void beforeFinalPaymentFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        int index = e.getRowIndex();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.finalPaymentChanged(this.getView(), dataEntity, entryEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey, index);
            e.setCancel(true);
        }
    }

    /**
     * Only the row goes to this check, so the balance test depends on row values alone and not on
     * the header.
     */
    private void beforeAboutBalAmountFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        int index = e.getRowIndex();
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("goodsentryentity", index);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.checkBalAmount(entryEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey, index);
            e.setCancel(true);
        }
    }

    /*
     * description:删除商品行后，营销改为未执行*/
    private void unExecutePromote(DynamicObject dataEntity) {
        // Sets execute to false through the model, row by row, only where it is currently true;
        // rows already unexecuted are left alone. Returns early when there are no promotion rows.
        DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "promotionentity");
        if (CollectionUtils.isEmpty(docPromoteEntry)) {
            return;
        }
        for (int i = 0; i < docPromoteEntry.getRowCount(); i++) {
            boolean isExecute = DynamicObjectUtils.getBoolean(docPromoteEntry.get(i), "execute");
            if (isExecute) {
                this.getView().getModel().setValue("execute", Boolean.FALSE, i);
            }
        }
    }

    /**
     * Goes through each changed row: some keys run field-specific handlers, and amount keys call
     * updateAmt with the new value. The goods grid is redrawn once at the end. For the five
     * deposit, balance and final-payment keys, a value cached under PageCache_ plus the key skips
     * the amount update for that row.
     */
    private void propertyChanged(ChangeData[] changeSet, String key, DynamicObject dataEntity, DynamicObjectCollection entryEntities) {
        // 用于在最后确认是否需要重新进行商品金额合计相关计算
        boolean isCalculateAmt = false;
        for (ChangeData changeData : changeSet) {
            // 跳过值不变情况
            if (CommonUtil.checkChanged(changeData)) {
                continue;
            }
            String oldValue = "";
            // 当前行索引
            int rowIndex = changeData.getRowIndex();
            DynamicObject entryEntity = entryEntities.get(rowIndex);
            switch (key) {
                case "channelstocktypeid":
                    stockTypeChanged(entryEntity, rowIndex);
                    break;
                case "distributionmode":
                    distributionModeChanged(changeData, rowIndex);
                    break;
                case "goodssaler":
                    goodsSalerChanged(changeData, entryEntity);
                    break;
                case "deliverytime":
                    // deliveryTimeChanged walks the whole change set itself on each call, not only
                    // this change.
                    deliveryTimeChanged(changeSet);
                    break;
                case "unit":
                    unitChanged(changeData, entryEntity);
                    break;
                case "deposit":
                case "depositscale":
                case "balamount":
                case "finalpayment":
                case "finalpaymentscale":
                    // A non-blank cached value here makes the test below skip updateAmt and reset
                    // isCalculateAmt.
                    oldValue = getPageCache().get("PageCache_" + key);
                    isCalculateAmt = true;
                    break;
                case "manualdiscount":
                case "discountrate":
                case "discountprice":
                case "retailprice":
                case "isbook":
                case "promotiondiscount":
                case "notincomedisamount":
                case "stddiscountamount":
                case "giftdiscountamount":
                case "ticketshareamount":
                    isCalculateAmt = true;
                    break;
            }
            // 需要进行金额计算且页面缓存中无旧值时才执行相关计算
            if (isCalculateAmt && StringUtils.isBlank(oldValue)) {
                BigDecimal newValue = CommonUtil.formatObjectToDecimal(changeData.getNewValue());
                updateAmt(dataEntity, entryEntity, key, newValue);
                continue;
            }
            isCalculateAmt = false;
        }
        this.getView().updateView("goodsentryentity");
        if (isCalculateAmt) {
            SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
            CommonUtils.updateBaseInfoAmount(this.getView());
        }
    }

    /**
     * Recomputes the retail price for the row's goods and barcode after the channel stock type
     * changes, passing whether the price-policy system parameter is on.
     */
    private void stockTypeChanged(DynamicObject entryItem, int rowIndex) {
        long goodsId = DynamicObjectUtils.getPkValue(entryItem, "goodsid");
        long barCodeId = DynamicObjectUtils.getPkValue(entryItem, "barcode");
        boolean isEnablePricePolicy = checkIsEnablePricePolicy();
        CommonUtils.setRetailPrice(this.getView(), entryItem, goodsId, barCodeId, rowIndex, isEnablePricePolicy);
    }

    /**
     * A null new mode changes nothing. A different mode id clears the five stock and inventory
     * fields through the model. stockid is editable only for the two mode ids in the first test,
     * and isdelivery is false only for the two ids in the second; every other mode enables
     * delivery and locks stockid. Inventory is then matched for the row's goods.
     */
    private void distributionModeChanged(ChangeData changeData, int rowIndex) {
        DynamicObject distributionMode = (DynamicObject)changeData.getNewValue();
        if (distributionMode != null) {
            DynamicObject goods = (DynamicObject) this.getModel().getValue("goodsid", rowIndex);
            // A null old mode is read as its key value, so choosing any mode on a row without one
            // still clears the stock fields when the ids differ.
            DynamicObject oldMode = (DynamicObject)changeData.getOldValue();
            long newModeId = DynamicObjectUtils.getPkValue(distributionMode);
            long oldModeId = DynamicObjectUtils.getPkValue(oldMode);
            // 如果更改了配送方式，则将仓位、仓库、库存组织等数据直接清空
            if (newModeId != oldModeId) {
                this.getModel().setValue("erpstockposition", null, rowIndex);
                this.getModel().setValue("stockid", null, rowIndex);
                this.getModel().setValue("stockposition", null, rowIndex);
                this.getModel().setValue("inventoryorg", null, rowIndex);
                this.getModel().setValue("erpstock", null, rowIndex);
            }
            if (newModeId == 926596489101228032L || newModeId == 926601071999218688L) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"stockid"});
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"stockid"});
            }
            if (newModeId == 926601071999218688L || newModeId == 926601157210585088L) {
                this.getModel().setValue("isdelivery", Boolean.FALSE, rowIndex);
            } else {
                this.getModel().setValue("isdelivery", Boolean.TRUE, rowIndex);
            }
            inventoryMatch(goods, rowIndex);
        }
    }

    /**
     * A null salesperson leaves the row's department as it was; otherwise the department follows
     * the new salesperson.
     */
    private void goodsSalerChanged(ChangeData changeData, DynamicObject entryItem) {
        DynamicObject saler = (DynamicObject)changeData.getNewValue();
        if (saler != null) {
            // 根据销售员更新部门信息
            Object dpt = CommonUtils.getDeptObj(saler);
            entryItem.set("saledepartment", dpt);
        }
    }

    /**
     * Copies each changed row's new delivery time to every delivery subentry under that row,
     * skipping rows with no delivery subentries.
     */
    private void deliveryTimeChanged(ChangeData[] changeSet) {
        DynamicObjectCollection entryData = this.getModel().getDataEntity(true).getDynamicObjectCollection("goodsentryentity");
        for (ChangeData changeData : changeSet) {
            // 跳过值不变情况
            if (CommonUtil.checkChanged(changeData)) {
                continue;
            }
            int rowIndex = changeData.getRowIndex();
            DynamicObject entryItem = entryData.get(rowIndex);
            DynamicObjectCollection deliveryEntityList = DynamicObjectUtils.getDynamicObjectCollection(entryItem, "salesorderdelivery");
            if (!ObjectUtils.isEmpty(deliveryEntityList)) {
                for (DynamicObject delivery : deliveryEntityList) {
                    delivery.set("deliverdeliverytime", changeData.getNewValue());
                }
                this.getView().updateView("salesorderdelivery");
            }
        }
    }

    /**
     * Quantities are recomputed from the base-unit quantity when it is non-zero, and otherwise
     * from the sale quantity when that is non-zero. With both zero, or with a null unit, nothing
     * changes.
     */
    private void unitChanged(ChangeData changeData, DynamicObject entryItem) {
        DynamicObject unit = (DynamicObject) changeData.getNewValue();
        if (unit != null) {
            // 基本单位数量
            BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(entryItem, "baseunitqty");
            // 基本单位数量不为零时按新单位换算，否则根据销售数量换算
            if (baseUnitQty.compareTo(BigDecimal.ZERO) != 0) {
                UnitTransferUtils.updateMultiQuantities(this.getView(), entryItem, unit);
            } else {
                BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryItem, "saleqty");
                if (saleQty.compareTo(BigDecimal.ZERO) != 0) {
                    UnitTransferUtils.updateMultiQuantities(this.getView(), entryItem, saleQty);
                }
            }
        }
    }

    /**
     * description: 选择商品时进行库存判断
     */
    private void inventoryMatch(DynamicObject goods, int rowIndex) {
        // The availability query runs only when inventoryCheck returns false, which includes
        // booked rows and bills with no sale branch.
        boolean checkSuccess = inventoryCheck(rowIndex);
        // 校验通过时不再查询可用库存
        if (checkSuccess) {
            return;
        }
        SaleOrderInventoryHelper.saleOrderInventoryAvaiable(this.getView(), goods, rowIndex);
    }

    /**
     * description:修改分录的实收金额时，要改变其他金额
     */
    private void updateAmt(DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value) {
        // 售后单的金额，依赖于原销售行，和售后的售后方式。
        boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, entryEntity);
        // Return and change-return rows are updated through the return helper, which also gets the
        // base bill type; every other row goes through the sale helper. Both receive the changed
        // key and its new value.
        if (isChangeReturnOrReturn) {
            long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
            SaleAmountHelper.updateReturnAmountFields(dataEntity, entryEntity, billTypeId, key, value);
        } else {
            SaleAmountHelper.updateSaleAmountFields(dataEntity, entryEntity, key, value);
        }
    }

    /**
     * description: 检查库存
     */
    private boolean inventoryCheck(int index) {
        // Returns false, so the caller queries availability, when no sale branch is set or the row
        // is booked; otherwise the order-type check decides.
        DynamicObject branch = (DynamicObject) this.getModel().getValue("salebranchid");
        boolean isBook = (Boolean) this.getModel().getValue("isbook", index);
        // 为订货的情况下不需要判断库存
        if (branch != null && !isBook) {
            return CommonUtils.checkOrderType(this.getModel());
        }
        return false;
    }

    /**
     * Reads the price-policy switch from the system parameter scoped by business org and sale
     * branch, converted to a boolean.
     */
    private boolean checkIsEnablePricePolicy() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        return CommonUtil.formatObjectToBoolean(SystemParamUtil.getSystemParamValue(bizOrgId, branchId, "isenblepricepolicy"));
    }
}
