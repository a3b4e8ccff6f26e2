/*
 * Serves a member's service-order pages. queryCleanServeList picks order ids by member, store,
 * service type and a tab or status list. queryServeEvaluateStatus finds the evaluation template
 * for an order's service type. addServeEvaluate uses that template's items to record star ratings
 * and close the order. The template lookup runs against the same order id before any stars are
 * written, and an order can be rated only once.
 */
package kd.occ.ocpos.business.cleanservehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 专属服务（清洗服务单 ocpos_cleaning，状态 A 待处理 … D 待评价、E 已评价）与服务评价：服务类型的评价项在评价模板 ocpos_evaluate
 * （servicetype，分录 entryentity.evaluatetext）中，会员给出的星级记在服务单的评价分录 evaluateentry（evaluatetext、starlevel）上
 */
public final class CleanServerHelper {

    private static final String CLEANING = "ocpos_cleaning";
    private static final String EVALUATED = "E";

    private CleanServerHelper() {
    }

    /**
     * 会员（user）在门店（channel）的某类服务（servicetype）单 id，新单在前；billstatus 为页签：A 未评价（A-D）、B 已评价（E）、
     * C 待评价（D），其它为逗号分隔的单据状态（空为全部）；
     * pageSize 为 0 时不分页，否则取第 pageIndex 页（从 0 起）
     */
    public static List<Long> queryCleanServeList(Map<String, Object> params) {
        // User, servicetype and channel are always in the filter, so every caller must supply all
        // three.
        QFilter filter = new QFilter("user", "=", params.get("user")).and("servicetype", "=", params.get("servicetype"))
            .and("channel", "=", params.get("channel"));
        String status = (String) params.get("billstatus");
        // Tab codes become status lists: "A" gives "A,B,C,D", "B" gives "E" and "C" gives "D". Any
        // other value is taken as a status list itself, so "A,D" gives statuses A and D, and null
        // or "" adds no status condition.
        status = "A".equals(status) ? "A,B,C,D" : "B".equals(status) ? EVALUATED : "C".equals(status) ? "D" : status;
        if (status != null && !status.isEmpty()) {
            filter.and("billstatus", "in", Arrays.asList(status.split(",")));
        }
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(CLEANING, "id", filter.toArray(), "appointmentdate desc").forEach(row -> ids.add(row.getLong("id")));
        // pageSize and pageIndex must both be present, since they are unboxed directly.
        int pageSize = (Integer) params.get("pageSize");
        if (pageSize == 0) {
            return ids;
        }
        // Example: with 25 ids and pageSize 10, pageIndex 2 gives ids 20 to 24, and pageIndex 3
        // starts at 25 and gives an empty list; the min calls keep subList within bounds.
        int from = Math.min(ids.size(), (Integer) params.get("pageIndex") * pageSize);
        // The page is copied, so the returned list is not a view onto the full id list.
        return new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + pageSize)));
    }

    /** 服务单所属服务类型的评价模板 id，无模板为 0 */
    public static long queryServeEvaluateStatus(long billId) {
        DynamicObject bill = QueryServiceHelper.queryOne(CLEANING, "servicetype", new QFilter("id", "=", billId).toArray());
        DynamicObject evaluate = bill == null ? null
            : QueryServiceHelper.queryOne("ocpos_evaluate", "id", new QFilter("servicetype", "=", bill.getString("servicetype")).toArray());
        // 0 rather than null marks both a missing order and a service type with no template.
        return evaluate == null ? 0L : evaluate.getLong("id");
    }

    /**
     * 按评价页星级面板的顺序（评价模板的评价项，同名项只算一次，按哈希表的顺序）记下服务单的星级，服务单转为已评价；已评价过的单不再评价，返回 false
     */
    public static Boolean addServeEvaluate(long billId, List<Integer> stars) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, CLEANING);
        // The full order is loaded because it is saved below; an already evaluated order returns
        // false and nothing changes.
        if (bill == null || EVALUATED.equals(bill.getString("billstatus"))) {
            return Boolean.FALSE;
        }
        List<String> texts = new ArrayList<>();
        QueryServiceHelper.query("ocpos_evaluate", "entryentity.evaluatetext",
                new QFilter("id", "=", queryServeEvaluateStatus(billId)).toArray()).forEach(row -> {
            String text = row.getString("entryentity.evaluatetext");
            // Duplicate item texts are kept once, in first-seen order.
            if (!texts.contains(text)) {
                texts.add(text);
            }
        });
        // 评价页按打开方给的评价项哈希表（HashMap）的顺序排星级面板，第 i 个星级属于第 i 个面板的评价项
        List<String> panels = new ArrayList<>(new HashSet<>(texts));
        // Stars beyond the panel count are dropped, and panels beyond the star count get no row;
        // for example, 3 items and 2 stars add two rows.
        for (int i = 0; i < stars.size() && i < panels.size(); i++) {
            DynamicObject row = bill.getDynamicObjectCollection("evaluateentry").addNew();
            row.set("evaluatetext", panels.get(i));
            row.set("starlevel", stars.get(i));
        }
        bill.set("billstatus", EVALUATED);
        bill.set("evaluatetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return Boolean.TRUE;
    }
}
