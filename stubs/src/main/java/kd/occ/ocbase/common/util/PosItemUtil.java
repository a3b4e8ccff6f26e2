// Replacement for the maker's item helpers: an item's class is the itemclass field of its ocdbd_iteminfo record.
package kd.occ.ocbase.common.util;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class PosItemUtil {

    private PosItemUtil() {
    }

    /**
     * The channel's enabled sale contents (ocdbd_itemsalecontent: channel, currency, itemid) in a currency; a keyword narrows them
     * to items whose number holds it.
     */
    public static kd.bos.orm.query.QFilter getSaleContentFilter(long channelId, long currencyId, String keyword) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("channel", "=", channelId);
        filter.and("currency", "=", currencyId);
        filter.and("enable", "=", "1");
        if (keyword != null && !keyword.trim().isEmpty()) {
            filter.and(kd.bos.orm.query.QFilter.like("itemid.number", keyword.trim()));
        }
        return filter;
    }

    /** The id of the item's class, 0 when the item or its class is missing. */
    public static Long queryItemClass(Object itemId) {
        DynamicObject item = Store.get().loadRef("ocdbd_iteminfo", itemId);
        return item == null ? 0L : DynamicObjectUtils.getPkValue(item, "itemclass");
    }

    /** The class standard applied to items: the ocdbd_classstdapply record of apply type "1" (its classstandardid), or null. */
    public static DynamicObject getClassStandardApply() {
        for (DynamicObject apply : Store.get().records("ocdbd_classstdapply")) {
            if ("1".equals(apply.getString("applytype"))) {
                return apply;
            }
        }
        return null;
    }

    /** The goods' class under the applied standard: the goodsclasssid of its itemclassentity row of that standard, or null. */
    public static DynamicObject queryItemClass(DynamicObject classStandardApply, DynamicObject goods) {
        DynamicObject stored = goods == null ? null : Store.get().loadRef("ocdbd_iteminfo", goods.getPkValue());
        if (stored == null || classStandardApply == null) {
            return null;
        }
        long standard = DynamicObjectUtils.getPkValue(classStandardApply, "classstandardid");
        for (DynamicObject row : stored.getDynamicObjectCollection("itemclassentity")) {
            if (DynamicObjectUtils.getPkValue(row, "classstandardid") == standard) {
                return row.getDynamicObject("goodsclasssid");
            }
        }
        return null;
    }

    /** The class record of the item, null when the item or its class is missing. */
    public static DynamicObject queryItemClass(DynamicObject item) {
        DynamicObject stored = item == null ? null : Store.get().loadRef("ocdbd_iteminfo", item.getPkValue());
        return stored == null ? null : stored.getDynamicObject("itemclass");
    }
}
