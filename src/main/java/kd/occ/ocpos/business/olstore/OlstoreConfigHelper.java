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

    private static final Pattern SEARCH = Pattern.compile("(orgid|customerid)((?:\\.\\w+)*)\\s*(=|in|like)\\s*\\(?([^()]*)\\)?");

    private OlstoreConfigHelper() {
    }

    /**
     * 电商参数配置，未配置时为 null
     */
    public static DynamicObject getOlstoreConfig() {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG, "id", null, "id");
        return configs.length == 0 ? null : configs[0];
    }

    /**
     * 当前用户默认（优先 isdefault）所属的线上店：字段 owner.id 与 owner.saleorg.id，无线上店为 null
     */
    public static DynamicObject getDefaultOlsCustomer() {
        QFilter filter = new QFilter("sysuser", "=", RequestContext.get().getCurrUserId());
        filter.and("enable", "=", "1").and("owner.isonlinestore", "=", "1");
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
        return customerNames("ocpos_olsscrollimage", null, customerIds);
    }

    /**
     * 在开始、结束时间内已有其他橱窗单据的所选门店名称，逗号分隔；无冲突为空串。时间为空视为不限
     */
    public static String checkWindowSingle(Object id, List<String> customerIds, Date startTime, Date endTime) {
        QFilter filter = new QFilter("id", "!=", id == null ? 0L : id);
        if (endTime != null) {
            filter.and(new QFilter("starttime", "<=", endTime).or("starttime", "is null", null));
        }
        if (startTime != null) {
            filter.and(new QFilter("endtime", ">=", startTime).or("endtime", "is null", null));
        }
        return String.join(",", customerNames("ocpos_olstorewindow", filter, customerIds));
    }

    /** The names of the chosen stores that a record of the entity passing the filter already holds. */
    private static List<String> customerNames(String entity, QFilter filter, List<String> customerIds) {
        List<String> names = new ArrayList<>();
        for (String customerId : customerIds) {
            QFilter holds = new QFilter("customerid", "=", customerId);
            if (QueryServiceHelper.exists(entity, filter == null ? holds.toArray() : new QFilter[]{filter, holds})) {
                DynamicObject customer = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel");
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
        Matcher matcher = SEARCH.matcher(filterValues);
        while (matcher.find()) {
            List<String> values = new ArrayList<>();
            for (String value : matcher.group(4).split(",")) {
                values.add(value.trim());
            }
            // a field of the chosen records is read through the multi-select field's fbasedataid
            String sub = matcher.group(2).isEmpty() || matcher.group(2).startsWith(".fbasedataid") ? matcher.group(2) : ".fbasedataid" + matcher.group(2);
            QFilter one = new QFilter(matcher.group(1) + sub, matcher.group(3), "in".equals(matcher.group(3)) ? values : values.get(0));
            filter = filter == null ? one : filter.and(one);
        }
        if (filter != null) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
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
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "auditor, auditdate", new QFilter("id", "in", ids).toArray());
        for (DynamicObject record : records) {
            record.set("auditor", RequestContext.get().getCurrUserId());
            record.set("auditdate", new Date());
        }
        SaveServiceHelper.save(records);
    }
}
