// Replacement for the maker's retail chain helper: the enabled ocdbd_retailchain records (item, channel, supplier) of a goods at a store.
package kd.occ.ocdbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class RetailChainHelper {

    private RetailChainHelper() {
    }

    /** The ids of the goods' retail chains at the store with that supplier. */
    public static List<Long> queryRetailChain(long goodsId, long branchId, long supplierId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject chain : QueryServiceHelper.query("ocdbd_retailchain", "id", filter(goodsId, branchId).and("supplier", "=", supplierId).toArray())) {
            ids.add(chain.getLong("id"));
        }
        return ids;
    }

    /** The suppliers (franchisers) of the goods' retail chains at the store. */
    public static List<Long> queryFranChiser(long goodsId, long branchId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject chain : QueryServiceHelper.query("ocdbd_retailchain", "supplier", filter(goodsId, branchId).toArray())) {
            if (!ids.contains(chain.getLong("supplier"))) {
                ids.add(chain.getLong("supplier"));
            }
        }
        return ids;
    }

    private static QFilter filter(long goodsId, long branchId) {
        return new QFilter("item", "=", goodsId).and("channel", "=", branchId).and("enable", "=", "1");
    }
}
