package kd.occ.ocpos.business.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        DynamicObject config = QueryServiceHelper.queryOne(OlstoreConfigHelper.CONFIG, "storeid", null);
        return config == null ? null : getStoreInfo(config.getLong("storeid"));
    }
}
