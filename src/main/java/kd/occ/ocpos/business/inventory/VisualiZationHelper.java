/*
 * Reads and writes delivery states across a retail bill's nested delivery lines and the downstream
 * delivery and retail bills that reference them. Delivery lines sit under
 * goodsentryentity.salesorderdelivery of the bill named by entityId. Downstream entries point back
 * to a line through entryentity.corebillentryid. Every writer loads whole bills matching the given
 * line ids, sets the field only on matching rows and saves the loaded bills in one update, so
 * callers pass delivery-line ids, not bill ids.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 配送可视化：零售单据的配送行（salesorderdelivery）与其下游发货单（ocococ_deliveryorder）、零售订单（ocococ_retailbill）
 * 分录（entryentity.corebillentryid 指向配送行）的发货、签收状态
 */
public final class VisualiZationHelper {

    private VisualiZationHelper() {
    }

    /**
     * 配送行中属于单据 entityId、且已有下游发货单的那些（发货单分录的 corebillentryid），无则为空
     */
    public static List<Object> getAllSubEntryIdFormSingle(String entityId, List<Object> subEntryIds) {
        List<Object> ids = new ArrayList<>();
        List<Object> own = new ArrayList<>();
        // This first query narrows the given ids to lines found in entityId, so ids from other
        // entities drop out here.
        QueryServiceHelper.query(entityId, "goodsentryentity.salesorderdelivery.id as deliveryid",
            new QFilter("goodsentryentity.salesorderdelivery.id", "in", subEntryIds).toArray()).forEach(row -> own.add(row.get("deliveryid")));
        QFilter filter = new QFilter("entryentity.corebillentryid", "in", own);
        for (DynamicObject row : QueryServiceHelper.query("ocococ_deliveryorder", "entryentity.corebillentryid", filter.toArray())) {
            Object id = row.get("entryentity.corebillentryid");
            // A delivery bill can carry several entries for one line, so repeated ids are skipped
            // and the first-seen order is kept.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 选中的配送行（子单据体）在单据（entityId）中的发货状态是否都为该状态（状态 id 的文本）
     */
    public static boolean checkOrderDelivery(kd.bos.entity.datamodel.ListSelectedRowCollection rows, String entityId, String statusId) {
        List<Object> subEntryIds = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : rows) {
            subEntryIds.add(row.getSubEntryPrimaryKeyValue());
        }
        QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", subEntryIds);
        for (DynamicObject row : QueryServiceHelper.query(entityId, "goodsentryentity.salesorderdelivery.id as deliveryid,"
            + "goodsentryentity.salesorderdelivery.deliverystatus as deliverystatus", filter.toArray())) {
            // Only selected ids are checked, and a single differing status makes the answer false;
            // the status is compared as text, e.g. statusId "123" matches a pk of 123L.
            if (subEntryIds.contains(row.get("deliveryid")) && !statusId.equals(String.valueOf(DynamicObjectUtils.getPkValue(row, "deliverystatus")))) {
                return false;
            }
        }
        // An empty selection, or no matching rows, yields true.
        return true;
    }

    /**
     * 单据（entityId）中这些配送行的字段设为该值并保存
     */
    public static void updataSaleOrderValue(String entityId, List<Object> subEntryIds, String field, Object value) {
        QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", subEntryIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "", filter.toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject goods : bill.getDynamicObjectCollection("goodsentryentity")) {
                for (DynamicObject delivery : goods.getDynamicObjectCollection("salesorderdelivery")) {
                    // A bill matched through one line also holds lines that were not selected; the
                    // id check leaves those unchanged.
                    if (subEntryIds.contains(delivery.getPkValue())) {
                        delivery.set(field, value);
                    }
                }
            }
        }
        // Every loaded bill is saved in one call.
        SaveServiceHelper.update(bills);
    }

    /** 下游发货单分录的发货状态（deliverystatus） */
    public static void updataDeliveryOrderStatus(List<Object> subEntryIds, DynamicObject deliveryStatus) {
        updateEntries("ocococ_deliveryorder", subEntryIds, "deliverystatus", deliveryStatus);
    }

    /** 下游发货单分录的签收状态（signstatus） */
    public static void updataSignStatus(List<Object> subEntryIds, String signStatus) {
        updateEntries("ocococ_deliveryorder", subEntryIds, "signstatus", signStatus);
    }

    /** 下游零售订单分录的字段 */
    public static void updataRetailOrderStatus(List<Object> subEntryIds, String field, Object value) {
        updateEntries("ocococ_retailbill", subEntryIds, field, value);
    }

    /** 取件信息（其各字段，id 除外）写入下游发货单分录 */
    public static void updataReturnDataToDeliveryOrder(List<Object> subEntryIds, DynamicObject pickup) {
        // Each pickup key except id is copied under the same name, so pickup fields must match
        // delivery entry field names; each key brings its own load and save.
        for (String key : pickup.rawValues().keySet()) {
            if (!"id".equals(key)) {
                updateEntries("ocococ_deliveryorder", subEntryIds, key, pickup.get(key));
            }
        }
    }

    /**
     * 单据整单发货状态（deliveryallstatus）：含这些配送行的单据，其配送行都已是该状态时设为该状态
     */
    public static void updateSaleOrderStatusAndChange(DynamicObject deliveryStatus, List<Object> subEntryIds, String entityId) {
        QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", subEntryIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "", filter.toArray());
        long statusId = DynamicObjectUtils.getPkValue(deliveryStatus);
        for (DynamicObject bill : bills) {
            // all starts true, so a bill with no delivery lines also receives the status.
            boolean all = true;
            for (DynamicObject goods : bill.getDynamicObjectCollection("goodsentryentity")) {
                for (DynamicObject delivery : goods.getDynamicObjectCollection("salesorderdelivery")) {
                    // Every delivery line of the bill counts, not only the ids passed in, e.g.
                    // three lines of which two reach the status leave deliveryallstatus unchanged.
                    all &= DynamicObjectUtils.getPkValue(delivery, "deliverystatus") == statusId;
                }
            }
            if (all) {
                bill.set("deliveryallstatus", deliveryStatus);
            }
        }
        SaveServiceHelper.update(bills);
    }

    /**
     * Shared by the downstream writers: entity is the delivery or retail bill, and entries match
     * on corebillentryid pointing back to a delivery line.
     */
    private static void updateEntries(String entity, List<Object> subEntryIds, String field, Object value) {
        QFilter filter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "", filter.toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries in the same bill that point to other lines are left as they were.
                if (subEntryIds.contains(entry.get("corebillentryid"))) {
                    entry.set(field, value);
                }
            }
        }
        SaveServiceHelper.update(bills);
    }
}
