// Stand-in for the host's bill-flow tracker: the links from source bills to the bills made from them (botp_billtracker records).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** Whether any bill was made from this bill of the entity. */
    public static boolean isPush(String entity, Long billId) {
        QFilter filter = new QFilter("sentity", "=", entity).and(new QFilter("sbillid", "=", billId));
        return QueryServiceHelper.exists("botp_billtracker", filter.toArray());
    }

    /**
     * The bills made from these bills of the entity, by target entity. A link record holds sentity, sbillid (the
     * source) and tentity, tbillid (the target).
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        QFilter filter = new QFilter("sentity", "=", entity).and(new QFilter("sbillid", "in", Arrays.asList(billIds)));
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "tentity,tbillid", filter.toArray())) {
            targets.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return targets;
    }
}
