/*
 * Answers online-store product queries from the store's enabled sale contents, one per sellable
 * item, barcode and property combination. Every public lookup goes through saleContents, which
 * loads the store's enabled rows, and each row is turned by toJson into the JSON item shape used
 * by the cart, recommendation, window and inventory helpers. getItemList filters those rows in
 * memory by keyword, class ancestry, brand, label and price, then sorts and pages them. Ticket and
 * detail lookups reuse the same path.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 线上门店的商品：门店（channel）启用的销售内容 ocdbd_itemsalecontent（itemid、barcodeid、auxptyid、unitid、会员价 memberprice、
 * 零售价 retailprice）即门店在售的商品；商品资料 ocdbd_iteminfo 给出名称、短标题、主图、品牌 itembrands、分类 itemclass、SPU spuid，
 * 商品标签 ocdbd_item_label 的分录 entryentity.itemid 列出贴了该标签的商品。
 */
public final class OlstoreItemHelper {

    private static final String SALE_CONTENT = "ocdbd_itemsalecontent";

    private OlstoreItemHelper() {
    }

    /**
     * 商品所用的分类标准适用设置（ocdbd_classstdapply 中用途 applytype 为 "1" 的，字段 classstandardid.id）
     */
    public static DynamicObjectCollection getClassstandardApply() {
        // Only the classification-standard id is selected, through the path classstandardid.id.
        return QueryServiceHelper.query("ocdbd_classstdapply", "classstandardid.id", new QFilter("applytype", "=", "1").toArray());
    }

    /**
     * 门店在售商品：keyword 为名称所含文字，classIds 为分类（含下级分类），brands 为品牌 id（"0" 为无品牌），labels 为标签 id，
     * minPrice/maxPrice 为会员价范围；sort 为 asc/desc 时按会员价排序；page（从 1 起）与 pageSize 为空时不分页；
     * appendStr 为逗号分隔的要多带的商品字段。
     */
    public static JSONArray getItemList(String customerId, String keyword, String[] classIds, String sort, String page, String pageSize,
                                        String appendStr, List<String> brands, List<String> labels, String minPrice, String maxPrice) {
        // Label ids are resolved to item ids once, before the loop, so each row only needs a list
        // lookup.
        List<Long> labelled = labels == null || labels.isEmpty() ? null : labelledItems(labels);
        List<JSONObject> items = new ArrayList<>();
        // All of the store's enabled sale contents are loaded and every filter below is applied in
        // memory, in id order.
        for (DynamicObject row : saleContents(customerId, null)) {
            DynamicObject item = row.getDynamicObject("itemid");
            JSONObject json = toJson(row, appendStr);
            // A missing member price counts as 0 for the price range, but sorting still sees it as
            // null.
            BigDecimal price = json.getBigDecimal("memberprice") == null ? BigDecimal.ZERO : json.getBigDecimal("memberprice");
            // Each filter is skipped when it is null or empty. A class matches when it is the
            // item's class or any of its ancestors, so choosing a parent class also brings in
            // items of its child classes. Brands are compared as the decimal string of the brand
            // id.
            if (item == null || keyword != null && !keyword.isEmpty() && !String.valueOf(item.getString("name")).contains(keyword)
                || classIds != null && classIds.length > 0
                    && Collections.disjoint(OlstoreConfigHelper.getItemClassByItemId(DynamicObjectUtils.getPkValue(item)), Arrays.asList(classIds))
                || brands != null && !brands.isEmpty() && !brands.contains(String.valueOf(DynamicObjectUtils.getPkValue(item, "itembrands")))
                || labelled != null && !labelled.contains(DynamicObjectUtils.getPkValue(item))
                || minPrice != null && !minPrice.isEmpty() && price.compareTo(new BigDecimal(minPrice)) < 0
                || maxPrice != null && !maxPrice.isEmpty() && price.compareTo(new BigDecimal(maxPrice)) > 0) {
                continue;
            }
            items.add(json);
        }
        if ("asc".equals(sort) || "desc".equals(sort)) {
            // Items with no member price come first in ascending order and last in descending
            // order. Any other sort value keeps the load order.
            Comparator<JSONObject> byPrice = Comparator.comparing(item -> item.getBigDecimal("memberprice"), Comparator.nullsFirst(Comparator.naturalOrder()));
            items.sort("asc".equals(sort) ? byPrice : byPrice.reversed());
        }
        JSONArray result = new JSONArray();
        if (page == null || pageSize == null || page.isEmpty() || pageSize.isEmpty()) {
            result.addAll(items);
        } else {
            int size = Integer.parseInt(pageSize);
            // Pages start at 1, and a page below 1 counts as 1. With page 2 and pageSize 10, items
            // 10 to 19 are returned. A page past the end gives an empty array. A non-numeric page
            // or size throws.
            int from = Math.min(items.size(), Math.max(0, Integer.parseInt(page) - 1) * size);
            result.addAll(items.subList(from, Math.min(items.size(), from + size)));
        }
        return result;
    }

    /**
     * 商品（spuId 非空且不为 "0" 时为该 SPU 下所有商品）在门店在售的各个规格：{code: "0000", data: [商品]}
     */
    public static JSONObject getItemDetail(String customerId, String spuId, String itemId, String appendStr) {
        // An empty spuId or "0" falls back to the single item, whose id must then parse as a long.
        boolean bySpu = spuId != null && !spuId.isEmpty() && !"0".equals(spuId);
        return detail(customerId, bySpu ? new QFilter("itemid.spuid", "=", Long.parseLong(spuId))
            : new QFilter("itemid", "=", Long.parseLong(itemId)), appendStr);
    }

    /**
     * 条码（id）对应的门店在售商品：{code: "0000", data: [商品]}
     */
    public static JSONObject queryItemDetailByBarcode(String customerId, String barcodeId, String appendStr) {
        return detail(customerId, new QFilter("barcodeid", "=", Long.parseLong(barcodeId)), appendStr);
    }

    /** 满足条件的门店在售商品：{code: "0000", data: [商品]} */
    private static JSONObject detail(String customerId, QFilter filter, String appendStr) {
        JSONArray data = new JSONArray();
        // An empty match still returns code "0000" with an empty data array.
        for (DynamicObject row : saleContents(customerId, filter)) {
            data.add(toJson(row, appendStr));
        }
        JSONObject result = new JSONObject();
        result.put("code", "0000");
        result.put("data", data);
        return result;
    }

    /**
     * 商品（条码 barcodeId 非 0 时为该条码）是否在门店线上在售（启用的销售内容）
     */
    public static boolean isOlstoreSale(long customerId, long barcodeId, long itemId) {
        QFilter filter = new QFilter("itemid", "=", itemId);
        // Barcode 0 lets any barcode of the item count.
        if (barcodeId != 0L) {
            filter.and("barcodeid", "=", barcodeId);
        }
        return saleContents(String.valueOf(customerId), filter).length > 0;
    }

    /**
     * 券类型指定的适用商品（多选 applygoods）的 id
     */
    public static HashSet<Long> getItemListByTicketType(DynamicObject ticketType) {
        HashSet<Long> itemIds = new HashSet<>();
        for (DynamicObject goods : DynamicObjectUtils.getDynamicObjectCollection(ticketType, "applygoods")) {
            // Each multi-select row holds the referenced goods in fbasedataid.
            itemIds.add(goods.getLong("fbasedataid"));
        }
        return itemIds;
    }

    /**
     * 券类型适用（isallgoods 全部商品，否则 applygoods 所列商品）且门店在售的商品，名称含 keyword，第 pageIndex 页（从 0 起）
     */
    public static List<JSONObject> getTicketItemList(DynamicObject ticketType, Long customerId, String keyword, int pageIndex, int pageSize) {
        List<JSONObject> items = new ArrayList<>();
        HashSet<Long> applyGoods = ticketType == null ? null : getItemListByTicketType(ticketType);
        for (Object found : getItemList(String.valueOf(customerId), keyword, null, "", null, null, null, null, null, null, null)) {
            JSONObject item = (JSONObject) found;
            // A null ticket type yields an empty list. With isallgoods set, the applygoods list is
            // ignored.
            if (ticketType != null && (ticketType.getBoolean("isallgoods") || applyGoods.contains(item.getLongValue("itemid")))) {
                items.add(item);
            }
        }
        // Pages start at 0 here, unlike getItemList, and a negative index counts as 0.
        int from = Math.min(items.size(), Math.max(0, pageIndex) * pageSize);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageSize)));
    }

    /** 商品贴的标签（ocdbd_item_label），每个标签一次 */
    public static List<DynamicObject> queryItemLableByItemList(List<Long> itemIds) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("ocdbd_item_label", "id,number,name",
            new QFilter("entryentity.itemid", "in", itemIds).toArray(), "id")));
    }

    /** SPU 中商品该辅助属性的规格映射名：字段 entryentity_specmap.spumapname，无则为 null */
    public static DynamicObject getSpuMapName(Long itemId, Long auxptyId) {
        QFilter filter = new QFilter("entryentity_specmap.itemid", "=", itemId);
        // A null auxiliary property is looked up as 0.
        filter.and("entryentity_specmap.auxptyid", "=", auxptyId == null ? 0L : auxptyId);
        return QueryServiceHelper.queryOne("ocdbd_spu", "entryentity_specmap.spumapname", filter.toArray());
    }

    private static DynamicObject[] saleContents(String customerId, QFilter more) {
        // The store id must be a numeric string, otherwise parseLong throws.
        QFilter filter = new QFilter("channel", "=", Long.parseLong(customerId)).and("enable", "=", "1");
        if (more != null) {
            filter.and(more);
        }
        return BusinessDataServiceHelper.load(SALE_CONTENT, "", filter.toArray(), "id");
    }

    private static List<Long> labelledItems(List<String> labels) {
        List<Long> items = new ArrayList<>();
        // Label ids must be numeric strings, otherwise Long.valueOf throws.
        QFilter filter = new QFilter("id", "in", labels.stream().map(Long::valueOf).toArray());
        QueryServiceHelper.query("ocdbd_item_label", "entryentity.itemid", filter.toArray())
            .forEach(row -> items.add(row.getLong("entryentity.itemid")));
        return items;
    }

    private static JSONObject toJson(DynamicObject row, String appendStr) {
        DynamicObject item = row.getDynamicObject("itemid");
        JSONObject json = new JSONObject();
        json.put("itemid", DynamicObjectUtils.getPkValue(row, "itemid"));
        json.put("itemname", item == null ? null : item.getString("name"));
        json.put("thumbnail", item == null ? null : item.getString("thumbnail"));
        json.put("spuid", item == null ? 0L : DynamicObjectUtils.getPkValue(item, "spuid"));
        json.put("auxptyid", DynamicObjectUtils.getPkValue(row, "auxptyid"));
        json.put("barcodeid", DynamicObjectUtils.getPkValue(row, "barcodeid"));
        json.put("unitid", DynamicObjectUtils.getPkValue(row, "unitid"));
        json.put("materielid", item == null ? 0L : DynamicObjectUtils.getPkValue(item, "material"));
        json.put("baseunitid", item == null ? 0L : DynamicObjectUtils.getPkValue(item, "baseunit"));
        json.put("memberprice", row.getBigDecimal("memberprice"));
        // Each row is a single sale content, so the minimum member price is just that row's member
        // price.
        json.put("minmemberprice", row.getBigDecimal("memberprice"));
        json.put("retailprice", row.getBigDecimal("retailprice"));
        DynamicObject brand = item == null ? null : item.getDynamicObject("itembrands");
        json.put("itembrands", brand == null ? null : brand.getPkValue());
        // The brand id is written under two keys so that callers can read either form.
        json.put("itembrands.id", brand == null ? null : brand.getPkValue());
        json.put("itembrands.name", brand == null ? null : brand.getString("name"));
        DynamicObject itemClass = item == null ? null : item.getDynamicObject("itemclass");
        json.put("goodsclasssid.id", itemClass == null ? null : itemClass.getPkValue());
        json.put("goodsclasssid.name", itemClass == null ? null : itemClass.getString("name"));
        // Extra fields are trimmed, and blank names or names the item does not have are skipped.
        // The value is taken from the item record, not from the sale content row.
        for (String field : appendStr == null ? new String[0] : appendStr.split(",")) {
            if (item != null && !field.trim().isEmpty() && item.containsProperty(field.trim())) {
                json.put(field.trim(), item.get(field.trim()));
            }
        }
        return json;
    }
}
