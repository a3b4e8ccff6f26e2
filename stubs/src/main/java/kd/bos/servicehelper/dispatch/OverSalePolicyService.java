// Stand-in for the inventory cloud's over-sale policy service: what a bill sold beyond stock is ococic_oversalerecord records (billformid, billid, billentryid).
package kd.bos.servicehelper.dispatch;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public final class OverSalePolicyService {

    private OverSalePolicyService() {
    }

    /** Gives back what the listed rows of each bill (bill id -> row ids) sold beyond stock: their records go. */
    public static void releaseOverSalePolicy(String billFormId, Map<Long, List<Long>> billEntryIds) {
        for (Map.Entry<Long, List<Long>> bill : billEntryIds.entrySet()) {
            DeleteServiceHelper.delete("ococic_oversalerecord", new QFilter("billformid", "=", billFormId).and("billid", "=", bill.getKey())
                .and("billentryid", "in", bill.getValue()).toArray());
        }
    }
}
