// Replacement for the maker's goods class helper: a goods' class and the classes above it.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ItemClassUtil {

    private ItemClassUtil() {
    }

    /** The ids of the goods' class (ocdbd_iteminfo.itemclass) and of its parents (parent), nearest first. */
    public static List<Object> queryClassList(Object goodsId) {
        List<Object> ids = new ArrayList<>();
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(goodsId, "ocdbd_iteminfo");
        DynamicObject itemClass = DynamicObjectUtils.getDynamicObject(goods, "itemclass");
        while (itemClass != null && !ids.contains(itemClass.getPkValue())) {
            ids.add(itemClass.getPkValue());
            itemClass = DynamicObjectUtils.getDynamicObject(itemClass, "parent");
        }
        return ids;
    }
}
