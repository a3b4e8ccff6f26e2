/*
 * Collects static queries and checks used by the online store's back office and storefront. It
 * reads the single e-commerce configuration, the user's default online store and the store sales
 * organisations, and checks scroll-image and window bills for conflicting stores. It also turns
 * list search text about organisation or store into bill ids and records audit data.
 * Recommendation and window contents are resolved by calling OlstoreItemHelper.getItemList for the
 * store's sale contents and then narrowing by item id. Item-class ancestry from
 * getItemClassByItemId is in turn used by getItemList for class filtering.
 */
package kd.occ.ocpos.business.olstore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 电商参数配置及线上店后台设置（轮播图、橱窗）的查询与校验
 */
public final class OlstoreConfigHelper {

    /** 电商参数配置，全系统一条 */
    public static final String CONFIG = "ocpos_olstoreconfig";

    /**
     * Group 1 is the field, group 2 an optional dotted sub-path, group 3 the operator and group 4
     * the value text, with its surrounding parentheses dropped. For "customerid.name like %A%"
     * this gives customerid, ".name", like and "%A%".
     */
    private static final Pattern SEARCH = Pattern.compile("(orgid|customerid)((?:\\.\\w+)*)\\s*(=|in|like)\\s*\\(?([^()]*)\\)?");

    private OlstoreConfigHelper() {
    }

    /**
     * 电商参数配置，未配置时为 null
     */
    public static DynamicObject getOlstoreConfig() {
        // The selector is empty, there is no filter and the results are ordered by id, so with
        // several records the one with the lowest id is returned.
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG, "", null, "id");
        return configs.length == 0 ? null : configs[0];
    }

    /**
     * 当前用户默认（优先 isdefault）所属的线上店：字段 owner.id 与 owner.saleorg.id，无线上店为 null
     */
    public static DynamicObject getDefaultOlsCustomer() {
        QFilter filter = new QFilter("sysuser", "=", RequestContext.get().getCurrUserId());
        filter.and("enable", "=", "1").and("owner.isonlinestore", "=", "1");
        // Sorting by isdefault descending puts the user's default channel first. Otherwise the
        // first enabled online-store channel returned is taken.
        List<DynamicObject> rows = QueryServiceHelper.query("ocdbd_channeluser", "owner.id, owner.saleorg.id", filter.toArray(), "isdefault desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 门店所属的销售组织，去重
     */
    public static List<Long> getOlsCustomerBizGroup(List<Long> customerIds) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel", "saleorg", new QFilter("id", "in", customerIds).toArray())) {
            long orgId = row.getLong("saleorg");
            // A store with no sales organisation (0) is skipped. Ids are kept once, in the order
            // first met.
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 已有轮播图的门店名称（按所选门店的顺序）
     */
    public static List<String> checkScrollImageCustomerDuplicate(List<String> customerIds) {
        // No extra condition is passed, so any existing scroll-image bill of a store counts,
        // whatever its status.
        return customerNames("ocpos_olsscrollimage", null, customerIds);
    }

    /**
     * 在开始、结束时间内已有其他橱窗单据的所选门店名称，逗号分隔；无冲突为空串。时间为空视为不限
     */
    public static String checkWindowSingle(Object id, List<String> customerIds, Date startTime, Date endTime) {
        // The bill being edited is left out of the check. A null id becomes 0, so for a new bill
        // nothing is excluded.
        QFilter filter = new QFilter("id", "!=", id == null ? 0L : id);
        if (endTime != null) {
            // This is an interval-overlap test in which a missing bound on either side is open.
            // For a new period 1–10, an existing bill 5–(no end) conflicts because 5 <= 10 and its
            // end is null.
            filter.and(new QFilter("starttime", "<=", endTime).or("starttime", "is null", null));
        }
        if (startTime != null) {
            filter.and(new QFilter("endtime", ">=", startTime).or("endtime", "is null", null));
        }
        return String.join(",", customerNames("ocpos_olstorewindow", filter, customerIds));
    }

    /** 所选门店中已有满足条件的该实体单据的门店名称 */
    private static List<String> customerNames(String entity, QFilter filter, List<String> customerIds) {
        List<String> names = new ArrayList<>();
        for (String customerId : customerIds) {
            QFilter holds = new QFilter("customerid", "=", customerId);
            // The time filter and the store condition are passed as two filters, so both must
            // hold.
            if (QueryServiceHelper.exists(entity, filter == null ? holds.toArray() : new QFilter[]{filter, holds})) {
                DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel");
                // If the store record cannot be loaded, its id string is reported instead of a
                // name.
                names.add(customer == null ? customerId : customer.getString("name"));
            }
        }
        return names;
    }

    /**
     * 商品所属的商品分类及其上级分类的 id
     */
    public static List<String> getItemClassByItemId(long itemId) {
        List<String> classIds = new ArrayList<>();
        DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
        DynamicObject itemClass = item == null ? null : item.getDynamicObject("itemclass");
        // The list starts with the item's own class and then climbs parent by parent. The contains
        // check ends the walk if a class comes up twice, so a cyclic parent chain cannot loop
        // forever.
        while (itemClass != null && !classIds.contains(itemClass.getPkValue().toString())) {
            classIds.add(itemClass.getPkValue().toString());
            itemClass = itemClass.getDynamicObject("parent");
        }
        return classIds;
    }

    /**
     * 列表搜索项中对组织（orgid）、门店（customerid）的条件，如 "orgid = 20"、"customerid.name like %A%"、
     * "customerid in (11, 12)"，换成满足这些条件的单据 id
     */
    public static List<Object> getOlsDefalutSearchId(String filterValues, String entity) {
        List<Object> ids = new ArrayList<>();
        QFilter filter = null;
        // Each match adds one condition. Text that has no orgid or customerid condition leaves
        // filter null and yields an empty list without any query.
        Matcher matcher = SEARCH.matcher(filterValues);
        while (matcher.find()) {
            List<String> values = new ArrayList<>();
            for (String value : matcher.group(4).split(",")) {
                values.add(value.trim());
            }
            // 多选基础资料字段的下级字段经 fbasedataid 取
            String sub = matcher.group(2).isEmpty() || matcher.group(2).startsWith(".fbasedataid") ? matcher.group(2) : ".fbasedataid" + matcher.group(2);
            // Only "in" uses the whole value list. For = and like, only the first comma-separated
            // value is used. For "customerid in (11, 12)" the values are ["11", "12"].
            QFilter one = new QFilter(matcher.group(1) + sub, matcher.group(3), "in".equals(matcher.group(3)) ? values : values.get(0));
            filter = filter == null ? one : filter.and(one);
        }
        if (filter != null) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
                // The same id can come back more than once from a query over a multi-select field,
                // so ids are kept once, in the order first seen.
                if (!ids.contains(row.get("id"))) {
                    ids.add(row.get("id"));
                }
            }
        }
        return ids;
    }

    /**
     * 记录审核人和审核时间
     */
    public static void saveAuditInfo(String entity, List<Object> ids) {
        // Ids that match no record are skipped. All records found get the current user and the
        // same server time.
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "auditor, auditdate", new QFilter("id", "in", ids).toArray());
        for (DynamicObject record : records) {
            record.set("auditor", RequestContext.get().getCurrUserId());
            record.set("auditdate", new Date());
        }
        SaveServiceHelper.save(records);
    }

    /**
     * 门店某位置（recomType，见 RecomItemTypeEnum）的推荐商品：已审核启用的商品推荐（ocpos_olsitemrecom，位置 recomposition，
     * 组织门店分录 treeentryentity.branch 为空或含该门店）的推荐行（entryentity：商品 itemid，或分类 itemclassid、品牌 brandid、
     * 标签 itemlabelid 下的商品，取前 count 个）中门店在售的商品。结果 {operatingsubject, itemRecomList}，门店没有推荐为 null
     */
    public static com.alibaba.fastjson.JSONObject getItemRecomList(long customerId, String recomType) {
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1").and("recomposition", "=", recomType);
        // Candidate bills are tried in id order and the first one that applies to the store is
        // returned, even when none of its rows yields an item.
        for (DynamicObject recom : BusinessDataServiceHelper.load("ocpos_olsitemrecom", "", filter.toArray(), "id")) {
            // An empty store list means the bill applies to every store. Otherwise the store must
            // be one of the branch rows.
            if (!recom.getDynamicObjectCollection("treeentryentity").isEmpty() && recom.getDynamicObjectCollection("treeentryentity").stream()
                    .noneMatch(row -> kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "branch") == customerId)) {
                continue;
            }
            com.alibaba.fastjson.JSONArray items = new com.alibaba.fastjson.JSONArray();
            for (DynamicObject row : recom.getDynamicObjectCollection("entryentity")) {
                long itemId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "itemid");
                long classId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "itemclassid");
                long brandId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "brandid");
                long labelId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "itemlabelid");
                // A count of zero or less means no limit for that row.
                int count = row.getInt("count") <= 0 ? Integer.MAX_VALUE : row.getInt("count");
                // A zero class, brand or label is passed as null, so that filter is not applied. A
                // row with only an item id therefore scans all of the store's sale contents and
                // keeps the entries with that id.
                for (Object found : OlstoreItemHelper.getItemList(String.valueOf(customerId), null, classId == 0L ? null : new String[]{String.valueOf(classId)},
                        "", null, null, null, brandId == 0L ? null : java.util.Collections.singletonList(String.valueOf(brandId)),
                        labelId == 0L ? null : java.util.Collections.singletonList(String.valueOf(labelId)), null, null)) {
                    com.alibaba.fastjson.JSONObject item = (com.alibaba.fastjson.JSONObject) found;
                    // The count is spent per recommendation row, while items already taken are
                    // skipped across all rows of the bill by itemid and barcodeid. With count 2
                    // and three new matches, only the first two are added.
                    if (count > 0 && (itemId == 0L || itemId == item.getLongValue("itemid")) && items.stream().noneMatch(old ->
                            ((com.alibaba.fastjson.JSONObject) old).getLongValue("barcodeid") == item.getLongValue("barcodeid")
                            && ((com.alibaba.fastjson.JSONObject) old).getLongValue("itemid") == item.getLongValue("itemid"))) {
                        items.add(item);
                        count--;
                    }
                }
            }
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("operatingsubject", recom.getString("operatingsubject"));
            result.put("itemRecomList", items);
            return result;
        }
        return null;
    }

    /**
     * 门店当前（开始、结束时间之内）已审核（billstatus C）的橱窗（ocpos_olstorewindow：门店 customerid，分录 entryentity 每行一个橱窗 windowname，
     * 子分录 subentryentity 为商品 itemid 或商品分类 itemclassid）中门店在售的商品，第 pageIndex 页（从 0 起）。
     * 键为 "橱窗单据 id_橱窗名"，值为商品 {itemid, itemname, thumbnail, barcodeid, memberprice...}
     */
    public static java.util.Map<String, List<com.alibaba.fastjson.JSONObject>> getOlsWindowList(Long customerId, int pageIndex, int pageSize) {
        Date now = new Date();
        java.util.Map<String, List<com.alibaba.fastjson.JSONObject>> windows = new java.util.LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("ocpos_olstorewindow", "", new QFilter("billstatus", "=", "C").toArray(), "id")) {
            // A missing start or end time leaves that side open. The store must be among the
            // bill's multi-select customerid values.
            if (bill.getDate("starttime") != null && bill.getDate("starttime").after(now) || bill.getDate("endtime") != null && bill.getDate("endtime").before(now)
                || bill.getDynamicObjectCollection("customerid").stream().noneMatch(row -> kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "fbasedataid") == customerId)) {
                continue;
            }
            for (DynamicObject window : bill.getDynamicObjectCollection("entryentity")) {
                List<com.alibaba.fastjson.JSONObject> items = new ArrayList<>();
                for (DynamicObject row : window.getDynamicObjectCollection("subentryentity")) {
                    long itemId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "itemid");
                    long classId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "itemclassid");
                    for (Object found : OlstoreItemHelper.getItemList(String.valueOf(customerId), null, classId == 0L ? null : new String[]{String.valueOf(classId)},
                            "", null, null, null, null, null, null, null)) {
                        com.alibaba.fastjson.JSONObject item = (com.alibaba.fastjson.JSONObject) found;
                        // Duplicates are dropped within one window only. The same item and barcode
                        // may appear in several windows.
                        if ((itemId == 0L || itemId == item.getLongValue("itemid")) && items.stream().noneMatch(old -> old.getLongValue("itemid")
                                == item.getLongValue("itemid") && old.getLongValue("barcodeid") == item.getLongValue("barcodeid"))) {
                            items.add(item);
                        }
                    }
                }
                // Paging is applied separately to each window, starting at 0. With pageIndex 1,
                // pageSize 4 and 10 items, entries 4 to 7 are returned. A page past the end gives
                // an empty list, and a negative pageIndex counts as 0.
                int from = Math.min(items.size(), Math.max(0, pageIndex) * pageSize);
                // The sub-list view is copied into a new list before it is stored. Two windows
                // with the same name in one bill share a key, so the later one replaces the
                // earlier one.
                windows.put(bill.getPkValue() + "_" + window.getString("windowname"), new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageSize))));
            }
        }
        return windows;
    }

    /**
     * 橱窗单据（id 为 getOlsWindowList 键的前段）的结束时间，单据不存在为 null
     */
    public static Date getOlsWindowEndTime(String windowId) {
        // The caller must pass only the numeric bill id, the part of the key before "_". Any other
        // text throws NumberFormatException.
        DynamicObject bill = QueryServiceHelper.queryOne("ocpos_olstorewindow", "endtime", new QFilter("id", "=", Long.parseLong(windowId)).toArray());
        return bill == null ? null : bill.getDate("endtime");
    }

    /**
     * 门店已审核（billstatus C）的轮播图（ocpos_olsscrollimage：门店 customerid，分录 entryentity 为图片 picture、顺序 sort、跳转 jumptype、jumpurl）
     */
    public static DynamicObject[] getOlsScrollImage(long customerId) {
        QFilter filter = new QFilter("billstatus", "=", "C").and("customerid", "=", customerId);
        return BusinessDataServiceHelper.load("ocpos_olsscrollimage", "", filter.toArray(), "id");
    }
}
