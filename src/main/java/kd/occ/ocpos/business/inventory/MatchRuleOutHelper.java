/*
 * Allocates lot numbers to an outbound line. getLotinTracksDataSet queries lot stock and
 * getOrderByRule sorts it by the material's rule. getInsertEntryInfo walks the sorted lots, keeps
 * those matching the line's dimensions, and takes quantity lot by lot until the need is met. It
 * closes the data set passed in, so that data set serves one call only.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * 按规则出库：按物料的出库规则（A 先进先出：生产日期早的先出；B 近效期先出：到期日期早的先出；C 后进先出）
 * 从批号在库记录（im_lotintrack）中为分录匹配批号
 */
public final class MatchRuleOutHelper {

    private static final String FIELDS = "lotnumber, producedate, expirydate, warehouse, location, auxpty, invstatus, invtype,"
        + " ownertype, owner, keepertype, keeper, baseunit, qty";

    private MatchRuleOutHelper() {
    }

    /** 出库规则的排序 */
    public static List<String> getOrderByRule(String rule) {
        // A null or unknown rule falls back to first-in first-out by production date.
        switch (rule == null ? "" : rule) {
            case "B":
                return Collections.singletonList("expirydate asc");
            case "C":
                return Collections.singletonList("producedate desc");
            default:
                return Collections.singletonList("producedate asc");
        }
    }

    /** 出库规则名称 */
    public static String getOutRule(String rule) {
        return "B".equals(rule) ? "近效期先出" : "C".equals(rule) ? "后进先出" : "先进先出";
    }

    /** 满足条件的批号在库记录 */
    public static DataSet getLotinTracksDataSet(List<QFilter> filters) {
        return QueryServiceHelper.queryDataSet("lotintrack", "im_lotintrack", FIELDS, filters.toArray(new QFilter[0]), null);
    }

    /**
     * 一行的匹配结果：qty 需出库数量，count 条件（params 中有值的维度：仓库、仓位、辅助属性、库存状态与类型、货主、保管者、基本单位）
     * 相符的批号在库数量合计，materialName、precision 物料名称与单位精度，entryInfo 按规则顺序依次取用各批号
     * （lotnumber、producedate、expirydate、warehouse、qty）直至取满
     */
    public static Map<String, Object> getInsertEntryInfo(DataSet lots, BigDecimal qty, Map<String, Object> params, List<String> orderBy) {
        // Example: a need of 10 with matching lots of 4, 3 and 8 in that order takes 4, 3 and 3,
        // and count is 15, because count totals every matching lot even after the need is filled.
        DataSet sorted = lots.orderBy(orderBy.toArray(new String[0]));
        BigDecimal count = BigDecimal.ZERO;
        BigDecimal left = qty;
        List<Map<String, Object>> entryInfo = new ArrayList<>();
        for (Row lot : sorted) {
            if (!matches(lot, params)) {
                continue;
            }
            BigDecimal lotQty = lot.getBigDecimal("qty") == null ? BigDecimal.ZERO : lot.getBigDecimal("qty");
            count = count.add(lotQty);
            // Lots with zero or negative quantity are counted but never taken.
            if (left.signum() > 0 && lotQty.signum() > 0) {
                BigDecimal take = left.min(lotQty);
                left = left.subtract(take);
                Map<String, Object> entry = new HashMap<>();
                entry.put("lotnumber", lot.getString("lotnumber"));
                entry.put("producedate", text(lot.get("producedate")));
                entry.put("expirydate", text(lot.get("expirydate")));
                entry.put("warehouse", lot.get("warehouse"));
                entry.put("qty", take);
                entryInfo.add(entry);
            }
        }
        // Both the sorted and the original data set are closed here, so the caller must not read
        // lots afterwards.
        sorted.close();
        lots.close();
        // Material and unit ids come from params, and a missing record leaves the name or
        // precision null.
        DynamicObject material = BusinessDataServiceHelper.loadSingle(params.get("material"), "bd_material");
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(params.get("unit"), "bd_measureunits");
        Map<String, Object> info = new HashMap<>();
        info.put("qty", qty);
        info.put("count", count);
        info.put("materialName", material == null ? null : material.getString("name"));
        info.put("precision", unit == null ? null : unit.getInt("precision"));
        info.put("entryInfo", entryInfo);
        return info;
    }

    /** 到期预警日期，同保质期的计算 */
    public static Date getDateOfOverdue(String leadTimeUnit, int leadTime, Date expiryDate) {
        return ShelfLifeDateHelper.getDateOfOverdue(leadTimeUnit, leadTime, expiryDate);
    }

    private static boolean matches(Row lot, Map<String, Object> params) {
        for (String key : new String[]{"warehouse", "location", "auxpty", "invstatus", "invtype", "ownertype", "owner", "keepertype", "keeper", "baseunit"}) {
            Object wanted = params.get(key);
            // Null, an empty string and a numeric 0 mean the dimension is not given and does not
            // restrict the match.
            boolean given = wanted != null && !"".equals(wanted) && !(wanted instanceof Number && ((Number) wanted).longValue() == 0L);
            // Values are compared as strings, so an id of 5 matches whether the lot stores it as a
            // number or as text.
            if (given && !String.valueOf(wanted).equals(String.valueOf(lot.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static String text(Object date) {
        // Non-date values, including null, give null.
        return date instanceof Date ? DateUtil.getDateFormat((Date) date) : null;
    }
}
