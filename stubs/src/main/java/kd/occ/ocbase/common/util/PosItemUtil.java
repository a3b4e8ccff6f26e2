// Replacement for the maker's item helpers: an item's class is the itemclass field of its ocdbd_iteminfo record.
package kd.occ.ocbase.common.util;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class PosItemUtil {

    private PosItemUtil() {
    }

    /** The id of the item's class, 0 when the item or its class is missing. */
    public static Long queryItemClass(Object itemId) {
        DynamicObject item = Store.get().loadRef("ocdbd_iteminfo", itemId);
        return item == null ? 0L : DynamicObjectUtils.getPkValue(item, "itemclass");
    }

    /** The class record of the item, null when the item or its class is missing. */
    public static DynamicObject queryItemClass(DynamicObject item) {
        DynamicObject stored = item == null ? null : Store.get().loadRef("ocdbd_iteminfo", item.getPkValue());
        return stored == null ? null : stored.getDynamicObject("itemclass");
    }
}
