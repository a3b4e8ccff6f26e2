/*
 * Reads and writes logistics records, each tied to one delivery row by subentryid. It lists
 * records per delivery row or per product on a bill, loads a single record, and saves form values
 * as a new or an updated record.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物流信息：每条记录（ocpos_logistics）属于一个配送行（subentryid）
 */
public final class LogisticsInfoHelper {

    private static final String ENTITY = "ocpos_logistics";

    /**
     * These fields are copied from the form on save; receivingdate is read by getLogisticsData but
     * is not written here.
     */
    private static final String[] FIELDS = {"logisticcomp", "logisticsbill", "driver", "drivertel", "carno",
        "infodescription", "arrivaldate", "lsc_signstatus"};

    private LogisticsInfoHelper() {
    }

    /**
     * 配送行的物流信息，按到货时间降序；物流公司、司机为资料（查询界面按 logisticcomp.id、driver.id 读取）
     */
    public static DynamicObjectCollection getLogisticsData(long subEntryId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,logisticcomp,logisticsbill,driver,drivertel,carno,infodescription,"
            + "arrivaldate,lsc_signstatus,receivingdate", new QFilter("subentryid", "=", subEntryId).toArray(), "arrivaldate desc");
        // The collection takes its type from the first row; with no rows it is built with a null
        // type.
        return new DynamicObjectCollection(rows.length == 0 ? null : rows[0].getDynamicObjectType(), null, java.util.Arrays.asList(rows));
    }

    /**
     * 一条物流信息，无则为 null
     */
    public static DynamicObject getLogisticsInfo(Object logisticsInfoId) {
        return BusinessDataServiceHelper.loadSingle(logisticsInfoId, ENTITY);
    }

    /**
     * 单据（billEntity，如 ocpos_saleorder）中商品 itemId 的各配送行的物流信息，按到货时间降序
     */
    public static List<DynamicObject> getLogisticsInfo(long itemId, String billEntity) {
        List<Object> subEntryIds = new ArrayList<>();
        // Collects the delivery-row ids under every goods entry for this product, across all
        // matching bills.
        for (DynamicObject row : QueryServiceHelper.query(billEntity, "goodsentryentity.salesorderdelivery.id",
                new QFilter("goodsentryentity.goodsid", "=", itemId).toArray())) {
            subEntryIds.add(row.get("goodsentryentity.salesorderdelivery.id"));
        }
        return QueryServiceHelper.query(ENTITY, "logisticcomp.name,logisticsbill,infodescription",
            new QFilter("subentryid", "in", subEntryIds).toArray(), "arrivaldate desc");
    }

    /**
     * 保存物流信息表单的值：新增时记到配送行（subentryid）下，否则更新 lastbillentryid 指向的记录
     */
    public static void setLogisticsInfo(DynamicObject info, boolean isNew) {
        // An update needs lastbillentryid, and a missing record stops the save with an exception
        // instead of creating a new one.
        DynamicObject logistics = isNew ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : getLogisticsInfo(info.get("lastbillentryid"));
        if (logistics == null) {
            throw new IllegalStateException("物流信息不存在：" + info.get("lastbillentryid"));
        }
        if (isNew) {
            logistics.set("subentryid", info.get("subentryid"));
        }
        for (String field : FIELDS) {
            Object value = info.get(field);
            // Base-data values are stored by primary key, so form objects are reduced to their
            // ids; plain values are copied as they are.
            logistics.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        SaveServiceHelper.save(new DynamicObject[]{logistics});
    }
}
