/*
 * Looks up stores and administrative divisions for the online store. It finds a district by its
 * name chain, reads one store or the configured default store, and lists enabled online stores
 * sorted by distance and paged in memory. It follows merged divisions to the one still in use and
 * picks the online store nearest a position. Distances come from DistanceUitl.GetDistance, and
 * stores without coordinates are skipped or sorted last.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocpos.common.util.DistanceUitl;

/**
 * 线上门店的门店与地区查询
 */
public final class OlstoreStoreInfoHelper {

    private OlstoreStoreInfoHelper() {
    }

    /**
     * 按国家、省、市、区名称找到区一级的行政区划（bd_admindivision：name、parent、country），无则为 null
     */
    public static DynamicObject getDivisionIdByAddress(String nation, String province, String city, String district) {
        // The district must sit under the named city, which must sit under the named province in
        // the named country, so a same-named district elsewhere does not match.
        QFilter filter = new QFilter("name", "=", district).and("parent.name", "=", city)
            .and("parent.parent.name", "=", province).and("country.name", "=", nation);
        return QueryServiceHelper.queryOne("bd_admindivision", "id", filter.toArray());
    }

    /**
     * 门店（ocdbd_channel）的 id、编码、名称、地址、销售组织、图标、行政区划、电话与经纬度，无则为 null
     */
    public static DynamicObject getStoreInfo(long storeId) {
        return QueryServiceHelper.queryOne("ocdbd_channel", "id, number, name, address, saleorg, logo, area, phone, longitude, latitude",
            new QFilter("id", "=", storeId).toArray());
    }

    /**
     * 默认门店：线上门店配置（ocpos_olstoreconfig）的门店，未配置为 null
     */
    public static DynamicObject getDefaultStore() {
        // No filter is given, so whichever config row queryOne returns decides the default store.
        DynamicObject config = QueryServiceHelper.queryOne(OlstoreConfigHelper.CONFIG, "storeid", null);
        return config == null ? null : getStoreInfo(config.getLong("storeid"));
    }

    /**
     * 启用的线上门店（ocdbd_channel：isonlinestore、enable），第 page 页（从 1 起）：{id, number, name, address, logo, longitude,
     * latitude, distance}。给了位置时按离位置的距离（公里，两位小数）由近到远，无坐标的门店排后且无距离；否则按编码
     */
    public static List<Map<String, Object>> getStoreList(BigDecimal latitude, BigDecimal longitude, int page, int pageSize) {
        QFilter filter = new QFilter("isonlinestore", "=", "1").and("enable", "=", "1");
        List<Map<String, Object>> stores = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel", "id, number, name, address, logo, longitude, latitude", filter.toArray(), "number")) {
            Map<String, Object> store = new LinkedHashMap<>();
            for (String field : new String[]{"id", "number", "name", "address", "logo", "longitude", "latitude"}) {
                store.put(field, row.get(field));
            }
            // The id copied above is replaced by its long value, so callers always get a long id.
            store.put("id", row.getLong("id"));
            // A distance is added only when the caller gave both coordinates and the store has
            // both.
            if (latitude != null && longitude != null && row.get("latitude") != null && row.get("longitude") != null) {
                // The GetDistance result is divided by 1000 and rounded half-up to two places.
                store.put("distance", BigDecimal.valueOf(DistanceUitl.GetDistance(latitude, longitude, row.getBigDecimal("latitude"),
                    row.getBigDecimal("longitude")) / 1000).setScale(2, RoundingMode.HALF_UP));
            }
            stores.add(store);
        }
        // List.sort is stable and nulls sort last, so stores keep their number order among those
        // without a distance. For example, distances 3.20, none, 1.05 sort to 1.05, 3.20, none;
        // with no position given, the number order is kept.
        stores.sort(Comparator.comparing(store -> (BigDecimal) store.get("distance"), Comparator.nullsLast(Comparator.naturalOrder())));
        // A page of 0 or less is treated as page 1, and both ends are capped at the list size.
        int from = Math.min(stores.size(), Math.max(0, page - 1) * pageSize);
        return new ArrayList<>(stores.subList(from, Math.min(stores.size(), from + pageSize)));
    }

    /**
     * 行政区划的现行区划：被撤并的区划（newdivision 指向并入的区划）沿 newdivision 找到仍在用的那个，其余为自身；0 仍为 0
     */
    public static long getNewListrictId(Long districtId) {
        long current = districtId == null ? 0L : districtId;
        // At most ten steps are followed, so a long or circular newdivision chain still ends,
        // returning the id reached at that point.
        for (int hops = 0; current != 0L && hops < 10; hops++) {
            DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "newdivision", new QFilter("id", "=", current).toArray());
            // A division that is not found, or that has no replacement, is the current one.
            if (division == null || division.getLong("newdivision") == 0L) {
                break;
            }
            current = division.getLong("newdivision");
        }
        return current;
    }

    /**
     * 离定位最近的线上门店（ocdbd_channel：isonlinestore，带经纬度 latitude、longitude）：字段 id、name、latitude、longitude；没有为 null
     */
    public static DynamicObject getNearestStore(java.math.BigDecimal longitude, java.math.BigDecimal latitude) {
        DynamicObject nearest = null;
        double best = Double.MAX_VALUE;
        for (DynamicObject store : QueryServiceHelper.query("ocdbd_channel", "id, name, latitude, longitude",
                new QFilter("isonlinestore", "=", Boolean.TRUE).toArray())) {
            // Stores missing either coordinate cannot be measured and are skipped, so the result
            // is null when no store has coordinates.
            if (store.getBigDecimal("latitude") == null || store.getBigDecimal("longitude") == null) {
                continue;
            }
            double distance = DistanceUitl.GetDistance(store.getBigDecimal("latitude"), store.getBigDecimal("longitude"), latitude, longitude);
            // Only a strictly shorter distance replaces the best, so on a tie the store queried
            // first wins.
            if (distance < best) {
                best = distance;
                nearest = store;
            }
        }
        return nearest;
    }
}
