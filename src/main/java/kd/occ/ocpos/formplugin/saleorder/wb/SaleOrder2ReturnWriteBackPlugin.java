/*
 * Runs after a sale order is saved as the upstream bill of a return, and rewrites delivery status
 * on that order, on its linked retail bill and on that bill's linked delivery order.
 * afterSaveSourceBill acts only on the save operation for the ocpos_saleorder source type, reloads
 * the full orders by primary key and passes them to onSaleReturnSubmitWriteBack. That method walks
 * each order's goods entries and delivery sub-entries, replacing any status whose ID is in the
 * cancel list with one status object that is loaded once and shared. It then follows lastbillid to
 * the retail bill, and from there to the delivery order. Touched bills are gathered in three lists
 * and saved only if at least one entry's status was replaced.
 */
package kd.occ.ocpos.formplugin.saleorder.wb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 退货单保存时回写上游单据
 */
public class SaleOrder2ReturnWriteBackPlugin extends AbstractWriteBackPlugIn {
    /** 零售单实体标识 */
    private static final String OcRetail_P_name = "ocococ_retailbill";

    /** 零售单明细信息单据体标识 */
    private static final String OcRetail_E_entryentity = "entryentity";

    /** 零售单送货信息单据体标识 */
    private static final String OcRetail_E_ribilldelivery = "ribilldelivery";

    /** 上游单据ID */
    private static final String KEY_LASTBILLID = "lastbillid";

    /** 送货状态 */
    private static final String KEY_DELIVERYSTATUS = "deliverystatus";

    /** 送货单实体标识 */
    private static final String OcDeliveryOrder_P_name = "ocococ_deliveryorder";

    /** 送货单送货明细单据体标识 */
    private static final String OcDeliveryOrder_E_entryentity = "entryentity";

    /** 送货全单状态 */
    private static final String KEY_DELIVERYALLSTATUS = "deliveryallstatus";

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);

        String opType = this.getOpType();
        // Only the save operation triggers the write-back; any other operation type leaves the
        // source bills as they are.
        if (opType.equalsIgnoreCase("save")) {
            String srcEntityTypeId = e.getSrcSubMainType().getName();
            if (StringUtils.equalsIgnoreCase(srcEntityTypeId, "ocpos_saleorder")) {
                DynamicObject[] srcDataEntities = e.getSrcDataEntities();
                if (srcDataEntities != null && srcDataEntities.length > 0) {
                    // 获取源单主键
                    List<Object> pkArray = new ArrayList<>(srcDataEntities.length);
                    // Primary keys are gathered so the orders can be reloaded against the full
                    // sale-order metadata, and the reloaded array replaces the event's array for
                    // the rest of the work.
                    for (DynamicObject srcDataEntity : srcDataEntities) {
                        pkArray.add(srcDataEntity.getPkValue());
                    }
                    // 1. 获取销售订单实体元数据。
                    MainEntityType orderEntityType = MetadataServiceHelper.getDataEntityType("ocpos_saleorder");

                    // 2. 从数据库重新加载完整的销售订单。
                    srcDataEntities = BusinessDataServiceHelper.load(pkArray.toArray(), orderEntityType);

                    // 送货状态更新
                    onSaleReturnSubmitWriteBack(srcDataEntities);
                }
            }
        }
    }


    /**
     * 退货单提交时，回写源单
     */
    private void onSaleReturnSubmitWriteBack(DynamicObject[] returnOrders) {
        // Becomes true only when some entry's status is actually replaced; if it stays false,
        // nothing is saved, even bills already queued in the lists below.
        boolean isUpdate = false;
        boolean isBook = false;
        long retailId = 0L;
        long deliverybillid = 0L;
        // The replacement status is loaded lazily, at most once per call, and the same object is
        // set on every sale, retail and delivery entry that gets changed.
        DynamicObject toDeliveryStatus = null;
        // An entry whose status primary key equals this single ID is switched to toDeliveryStatus;
        // an entry with any other status, or no status, keeps it.
        List<Long> cancelDeliveryStatusIds = Collections.singletonList(1026065142993238016L);
        int size = returnOrders.length;
        List<DynamicObject> updateSaleOrders = new ArrayList<>(size);
        List<DynamicObject> updateRetailOrders = new ArrayList<>(size);
        List<DynamicObject> updateDeliveryOrders = new ArrayList<>(size);
        for (DynamicObject saleOrder : returnOrders) {
            // 1.更新销售单明细数据
            // 1.1获取销售单明细数据
            DynamicObjectCollection itemEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
            // An order with no goods entries is neither changed nor queued, but steps 2 and 3
            // still run with whatever retailId and deliverybillid hold at that point.
            if (!CollectionUtils.isEmpty(itemEntrys)) {
                // 1.2循环更新销售单送货信息明细
                for (DynamicObject itemEntry : itemEntrys) {
                    // 1.2.1获取销售单送货信息明细
                    DynamicObjectCollection deliveryEntrys = itemEntry.getDynamicObjectCollection("salesorderdelivery");
                    if (CollectionUtils.isEmpty(deliveryEntrys)) {
                        continue;
                    }
                    // 已勾选isbook的明细不处理
                    isBook = itemEntry.getBoolean("isbook");
                    // Goods entries flagged isbook keep their delivery statuses untouched, but the
                    // retail bill ID is not read from their sub-entries either.
                    if (isBook) {
                        continue;
                    }
                    // 1.2.2循环获取单条明细的送货状况，判定是否是未提货
                    for (DynamicObject deliveryEntry : deliveryEntrys) {
                        // 获取送货状态
                        DynamicObject deliveryStatus = deliveryEntry.getDynamicObject(KEY_DELIVERYSTATUS);
                        if (deliveryStatus != null) {
                            // 获取状态ID
                            long deliveryStatusId = CommonUtil.formatObejctToLong(deliveryStatus.getPkValue());
                            if (cancelDeliveryStatusIds.contains(deliveryStatusId)) {
                                // The first matching entry triggers the load; later matches reuse
                                // the same object.
                                if (toDeliveryStatus == null) {
                                    toDeliveryStatus = BusinessDataServiceHelper.loadSingle(
                                            1078251594119816192L, "ococic_deliverstatus");
                                }
                                deliveryEntry.set(KEY_DELIVERYSTATUS, toDeliveryStatus);
                                isUpdate = true;
                            }
                        }
                        // 1.2.4记录零售单ID
                        retailId = deliveryEntry.getLong(KEY_LASTBILLID);
                    }
                }
                // Each order that has goods entries is queued whether or not any of its entries
                // changed, because the save decision is made once, for the whole batch, through
                // isUpdate.
                updateSaleOrders.add(saleOrder);
            }
            // 2.如果有对应零售单，则根据销售单上的明细信息，判断零售单上明细是否是未提货
            if (retailId > 0) {
                // retailId holds the lastbillid of the last delivery sub-entry read, so at most
                // one retail bill is followed for each sale order.
                DynamicObject retail = BusinessDataServiceHelper.loadSingle(retailId, OcRetail_P_name);
                // The retail bill's own lastbillid names the delivery order handled in step 3.
                deliverybillid = retail.getLong(KEY_LASTBILLID);
                // 2.1 零售单上取到明细集合，循环处理
                DynamicObjectCollection rtItemEntrys = retail.getDynamicObjectCollection(OcRetail_E_entryentity);
                if (!CollectionUtils.isEmpty(rtItemEntrys)) {
                    for (DynamicObject rtItemEntry : rtItemEntrys) {
                        // 2.2获取零售信息明细
                        DynamicObjectCollection rtDeliveryEntrys = rtItemEntry.getDynamicObjectCollection(OcRetail_E_ribilldelivery);
                        if (CollectionUtils.isEmpty(rtDeliveryEntrys)) {
                            continue;
                        }
                        // 2.3循环获取单条明细的送货状况，判定是否是未提货
                        for (DynamicObject rtDeliveryEntry : rtDeliveryEntrys) {
                            // 获取送货状态
                            DynamicObject deliveryStatus = rtDeliveryEntry.getDynamicObject(KEY_DELIVERYSTATUS);
                            if (deliveryStatus != null) {
                                // 获取状态ID
                                long deliveryStatusId = CommonUtil.formatObejctToLong(deliveryStatus.getPkValue());
                                // Retail delivery entries follow the same replacement rule as the
                                // sale order entries, with no isbook check at this level.
                                if (cancelDeliveryStatusIds.contains(deliveryStatusId)) {
                                    if (toDeliveryStatus == null) {
                                        toDeliveryStatus = BusinessDataServiceHelper.loadSingle(
                                            1078251594119816192L, "ococic_deliverstatus");
                                    }
                                    rtDeliveryEntry.set(KEY_DELIVERYSTATUS, toDeliveryStatus);
                                    isUpdate = true;
                                }
                            }
                        }
                    }
                    // A retail bill is queued only when it has item entries.
                    updateRetailOrders.add(retail);
                }
            }
            // 3.如果有对应的送货单，判断是否是未提货
            if (deliverybillid > 0) {
                DynamicObject deliveryOrder = BusinessDataServiceHelper.loadSingle(deliverybillid, OcDeliveryOrder_P_name);
                // 3.1 送货单上取到全单状态
                DynamicObject deliveryAllstatus = deliveryOrder.getDynamicObject(KEY_DELIVERYALLSTATUS);
                if (deliveryAllstatus != null) {
                    // 获取状态ID
                    long deliveryAllStatusId = CommonUtil.formatObejctToLong(deliveryAllstatus.getPkValue());
                    // The header status is checked only to preload the replacement status; the
                    // header field itself is not changed, only the entry rows below are.
                    if (cancelDeliveryStatusIds.contains(deliveryAllStatusId) && toDeliveryStatus == null) {
                        toDeliveryStatus = BusinessDataServiceHelper.loadSingle(
                            1078251594119816192L, "ococic_deliverstatus");
                    }
                }
                DynamicObjectCollection deliveryOrderEntrys = deliveryOrder.getDynamicObjectCollection(OcDeliveryOrder_E_entryentity);
                if (CollectionUtils.isEmpty(deliveryOrderEntrys)) {
                    // A delivery order with no entries is not queued, and this continue also moves
                    // straight on to the next sale order.
                    continue;
                }
                for (DynamicObject deliveryOrderEntry : deliveryOrderEntrys) {
                    // 获取送货状态
                    DynamicObject deliveryStatus = deliveryOrderEntry.getDynamicObject(KEY_DELIVERYSTATUS);
                    if (deliveryStatus != null) {
                        // 获取状态ID
                        long deliveryStatusId = CommonUtil.formatObejctToLong(deliveryStatus.getPkValue());
                        if (cancelDeliveryStatusIds.contains(deliveryStatusId)) {
                            if (toDeliveryStatus == null) {
                                toDeliveryStatus = BusinessDataServiceHelper.loadSingle(
                                        1078251594119816192L, "ococic_deliverstatus");
                            }
                            deliveryOrderEntry.set(KEY_DELIVERYSTATUS, toDeliveryStatus);
                            isUpdate = true;
                        }
                    }
                }
                updateDeliveryOrders.add(deliveryOrder);
            }

        }
        // With no replaced status anywhere, the method returns without saving any of the three
        // lists.
        if (!isUpdate) {
            return;
        }

        // Each bill type is saved in its own update call, in the order sale orders, retail bills,
        // delivery orders.
        if (!CollectionUtils.isEmpty(updateSaleOrders)) {
            SaveServiceHelper.update(updateSaleOrders.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(updateRetailOrders)) {
            SaveServiceHelper.update(updateRetailOrders.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(updateDeliveryOrders)) {
            SaveServiceHelper.update(updateDeliveryOrders.toArray(new DynamicObject[0]));
        }

    }


}
