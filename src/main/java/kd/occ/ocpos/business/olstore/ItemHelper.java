/*
 * Adds items, item classes, brands or labels chosen in a list dialog to a store's item list entry.
 */
package kd.occ.ocpos.business.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 线上店商品资料
 */
public final class ItemHelper {

    private ItemHelper() {
    }

    /**
     * 把选中的商品（类型 1）、商品分类（2）、品牌（3）或标签（4）追加为商品清单行；type 与 typecopy
     * 记下行的类型，清单中已有的资料不重复追加
     */
    public static void fillItemEntity(ListSelectedRowCollection selected, DynamicObjectCollection entry, String formId) {
        // Any formId other than the first three is treated as labels, type 4.
        String type = "ocdbd_iteminfo".equals(formId) ? "1" : "mdr_item_class".equals(formId) ? "2" : "mdr_item_brand".equals(formId) ? "3" : "4";
        // Each type writes a different reference field, e.g. type 2 fills itemclassid and leaves
        // the other three empty.
        String field = "1".equals(type) ? "itemid" : "2".equals(type) ? "itemclassid" : "3".equals(type) ? "brandid" : "itemlabelid";
        for (ListSelectedRow row : selected) {
            // Each selected row is loaded by its key, and a record that cannot be loaded is
            // skipped.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), formId);
            // A duplicate is a line of the same type that already references the same record; the
            // same id under another type is still added.
            if (record == null || entry.stream().anyMatch(old -> type.equals(old.getString("type"))
                    && old.getDynamicObject(field) != null && record.getPkValue().equals(old.getDynamicObject(field).getPkValue()))) {
                continue;
            }
            DynamicObject line = entry.addNew();
            line.set("type", type);
            line.set("typecopy", type);
            line.set(field, record);
        }
    }
}
