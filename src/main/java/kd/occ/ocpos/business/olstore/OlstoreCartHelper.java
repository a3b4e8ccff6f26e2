/*
 * Keeps a member's shopping cart in one store as rows keyed by store, member and cart type, which
 * are always filtered together through cart(). Rows are added or merged by addCart, read page by
 * page or by id, counted, re-quantified and deleted. A row is counted as the same goods by item,
 * auxiliary property and barcode. The unit is stored when the row is created and is never changed
 * afterwards.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 线上门店购物车（ocpos_olstorecart：会员 member、门店 customer、商品 itemid、单位 unitid、辅助属性 auxptyid、条码 barcodeid、
 * 数量 qty、购物车类型 carttype 0 配送 / 1 到店）
 */
public final class OlstoreCartHelper {

    /**
     * Cart rows keep their own unit, auxiliary property and barcode, so one item can take several
     * rows.
     */
    private static final String CART = "ocpos_olstorecart";

    private OlstoreCartHelper() {
    }

    /** 会员在门店某类购物车的商品行，新加的在前，第 pageIndex 页（从 0 起） */
    public static DynamicObjectCollection getOlstoreCartList(long memberId, long customerId, int cartType, int pageIndex, int pageSize) {
        // All matching rows are fetched, newest id first, and then paged in memory.
        DynamicObjectCollection rows = QueryServiceHelper.query(CART, "id, itemid, itemid.name, itemid.thumbnail, unitid, auxptyid, barcodeid, qty",
            cart(customerId, memberId, cartType).toArray(), "id desc");
        DynamicObjectCollection page = new DynamicObjectCollection();
        // The page window is [pageIndex*pageSize, (pageIndex+1)*pageSize). For example, pageIndex
        // 2 and pageSize 10 copy rows 20 to 29, or fewer if the cart ends sooner.
        for (int i = pageIndex * pageSize; i < rows.size() && i < (pageIndex + 1) * pageSize; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** 购物车里该商品（itemId 为 0 时为全部商品）的件数 */
    public static BigDecimal getOlstoreCartCount(long customerId, long memberId, long itemId, long auxptyId, int cartType) {
        QFilter filter = cart(customerId, memberId, cartType);
        // The auxptyId is only used when an item is given. With itemId 0, every row of the cart
        // type is summed, whatever its auxiliary property.
        if (itemId != 0L) {
            filter.and("itemid", "=", itemId).and("auxptyid", "=", auxptyId);
        }
        BigDecimal count = BigDecimal.ZERO;
        // Rows of the same item and auxiliary property with different barcodes are added together.
        // An empty result gives ZERO.
        for (DynamicObject row : QueryServiceHelper.query(CART, "qty", filter.toArray())) {
            count = count.add(row.getBigDecimal("qty"));
        }
        return count;
    }

    /** 加入购物车：同一商品规格已在车里时加数量，否则新增一行；门店没有在售（启用的销售内容）的商品不加 */
    public static void addCart(long customerId, long memberId, long itemId, long unitId, long auxptyId, long barcodeId, BigDecimal qty, int cartType) {
        // A call with no member, or for an item with no enabled sale content in the store, returns
        // without saving or signalling anything. Barcode 0 lets any barcode of the item qualify.
        if (memberId == 0L || !OlstoreItemHelper.isOlstoreSale(customerId, 0L, itemId)) {
            return;
        }
        // The barcode is part of the match, so the same item and property with another barcode
        // gets its own row. The unit is not part of the match.
        QFilter same = cart(customerId, memberId, cartType).and("itemid", "=", itemId).and("auxptyid", "=", auxptyId)
            .and("barcodeid", "=", barcodeId);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(CART, "id, qty", same.toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(CART);
            row.set("customer", customerId);
            row.set("member", memberId);
            row.set("itemid", itemId);
            row.set("unitid", unitId);
            row.set("auxptyid", auxptyId);
            row.set("barcodeid", barcodeId);
            row.set("carttype", cartType);
            row.set("createtime", TimeServiceHelper.now());
            row.set("qty", qty);
        } else {
            // Merging only adds quantities. If the row already exists, the unit passed in is
            // ignored and the one first stored is kept.
            row.set("qty", row.getBigDecimal("qty").add(qty));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** 删去购物车行 */
    public static void deleteCartById(List<Object> cartIds) {
        DeleteServiceHelper.delete(CART, new QFilter("id", "in", cartIds).toArray());
    }

    /** 改购物车行的数量 */
    public static void updateCartQtyById(long cartId, BigDecimal qty) {
        // An unknown id is ignored without saving.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(cartId, CART);
        if (row != null) {
            row.set("qty", qty);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * A new filter is built on each call, so callers can chain more and conditions onto it without
     * affecting other queries.
     */
    private static QFilter cart(long customerId, long memberId, int cartType) {
        return new QFilter("customer", "=", customerId).and("member", "=", memberId).and("carttype", "=", cartType);
    }

    /** 这些购物车行（商品、名称、主图、辅助属性、单位、条码、数量），isonlinepurchase 为到店购物车（carttype 1）的行 */
    public static DynamicObjectCollection getOlstoreCartList(List<Object> cartIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query(CART, "id, itemid, itemid.name, itemid.thumbnail, auxptyid.id, unitid.id, barcodeid.id,"
            + " qty, carttype", new QFilter("id", "in", cartIds.stream().map(id -> Long.valueOf(id.toString().trim())).toArray()).toArray(), "id desc");
        // Every row gets the flag, which is true only for cart type 1 and false otherwise.
        rows.forEach(row -> row.set("isonlinepurchase", row.getInt("carttype") == 1));
        return rows;
    }
}
