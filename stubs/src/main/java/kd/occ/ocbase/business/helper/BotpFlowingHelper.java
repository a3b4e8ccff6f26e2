// Replacement for the maker's bill-flow helper: the chains of ocdbd_botpflowing records (sourceentitynumber, sourcebillid -> targetentitynumber, targetbillid, with targetbillno, billstatus and billcomment of the target) from sale bills down, each bill keyed by its form's entity.
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BotpFlowingHelper {

    private static final String FIELDS = "sourceentitynumber,sourcebillid,targetentitynumber,targetbillid,targetbillno,billstatus,billcomment";

    private BotpFlowingHelper() {
    }

    /**
     * One map per downstream path of the bills (the initial nodes of their flows): the source entity and each target
     * entity along the path (the entity of the bill's form) with its bill id, and the last target's targetbillno, billstatus and billcomment.
     */
    public static List<Map<String, Object>> getAllTargetBill(Object[] billIds) {
        QFilter filter = new QFilter("sourcebillid", "in", Arrays.asList(billIds)).and("isinitialnode", "=", Boolean.TRUE);
        return paths(QueryServiceHelper.query("ocdbd_botpflowing", FIELDS, filter.toArray()));
    }

    /** The same paths from sale change bills, through their bills of the entity only. */
    public static List<Map<String, Object>> getAllTargetBillByChange(Object[] changeIds, String entity) {
        QFilter filter = new QFilter("sourcebillid", "in", Arrays.asList(changeIds)).and("sourceentitynumber", "=", "ocpos_salechange")
            .and("targetentitynumber", "=", entity);
        return paths(QueryServiceHelper.query("ocdbd_botpflowing", FIELDS, filter.toArray()));
    }

    private static List<Map<String, Object>> paths(List<DynamicObject> starts) {
        List<Map<String, Object>> paths = new ArrayList<>();
        for (DynamicObject start : starts) {
            Map<String, Object> path = new LinkedHashMap<>();
            path.put(host.Meta.get().entityOf(start.getString("sourceentitynumber")), start.get("sourcebillid"));
            walk(start, path, paths);
        }
        return paths;
    }

    private static void walk(DynamicObject node, Map<String, Object> path, List<Map<String, Object>> paths) {
        Map<String, Object> here = new LinkedHashMap<>(path);
        here.put(host.Meta.get().entityOf(node.getString("targetentitynumber")), node.get("targetbillid"));
        here.put("targetbillno", node.get("targetbillno"));
        here.put("billstatus", node.get("billstatus"));
        here.put("billcomment", node.get("billcomment"));
        QFilter next = new QFilter("sourcebillid", "=", node.get("targetbillid")).and("sourceentitynumber", "=", node.get("targetentitynumber"));
        List<DynamicObject> children = QueryServiceHelper.query("ocdbd_botpflowing", FIELDS, next.toArray());
        if (children.isEmpty()) {
            paths.add(here);
        }
        for (DynamicObject child : children) {
            walk(child, here, paths);
        }
    }
}
