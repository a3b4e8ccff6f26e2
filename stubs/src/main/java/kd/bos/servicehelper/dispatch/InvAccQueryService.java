// Stand-in for the inventory cloud's stock query service: the im_inv_realbalance records (org, warehouse, material, auxpty, invtype, unit, keepertype, keeper, ownertype, owner, qty, reserveqty) of the asked orgs, warehouses and materials.
package kd.bos.servicehelper.dispatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Compare;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class InvAccQueryService {

    private static final String[] DIMENSIONS = {"org", "warehouse", "material", "auxpty", "invtype", "unit", "keeper", "owner"};

    private InvAccQueryService() {
    }

    /**
     * The stock rows that pass params "data": {dimension: {"id": [ids]}} (a dimension not asked is not limited),
     * each with its dimensions as ids, qty, reserveqty and the available avbbqty = qty - reserveqty.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
        Map<String, Object> data = (Map<String, Object>) params.get("data");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject balance : Store.get().records("im_inv_realbalance")) {
            if (!passes(balance, data)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String dimension : DIMENSIONS) {
                row.put(dimension, balance.getLong(dimension));
            }
            row.put("keepertype", balance.getString("keepertype") == null ? "bos_org" : balance.getString("keepertype"));
            row.put("ownertype", balance.getString("ownertype") == null ? "bos_org" : balance.getString("ownertype"));
            BigDecimal qty = balance.getBigDecimal("qty") == null ? BigDecimal.ZERO : balance.getBigDecimal("qty");
            BigDecimal reserve = balance.getBigDecimal("reserveqty") == null ? BigDecimal.ZERO : balance.getBigDecimal("reserveqty");
            row.put("qty", qty);
            row.put("reserveqty", reserve);
            row.put("avbbqty", qty.subtract(reserve));
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static boolean passes(DynamicObject balance, Map<String, Object> data) {
        for (Map.Entry<String, Object> condition : data.entrySet()) {
            Collection<Object> ids = (Collection<Object>) ((Map<String, Object>) condition.getValue()).get("id");
            if (ids.stream().noneMatch(id -> Compare.same(id, balance.get(condition.getKey())))) {
                return false;
            }
        }
        return true;
    }
}
