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
}
