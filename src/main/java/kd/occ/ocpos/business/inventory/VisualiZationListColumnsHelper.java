/*
 * Fetches logistics details for one delivery line so they can fill list columns.
 */
package kd.occ.ocpos.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 配送可视化清单的列：配送行的物流信息（ocpos_logistics）
 */
public final class VisualiZationListColumnsHelper {

    private VisualiZationListColumnsHelper() {
    }

    /**
     * 配送行（subentryid）最近到货的一条物流信息，无则为 null
     */
    public static DynamicObject getLogisticsInfo(Object subEntryId) {
        DynamicObject[] infos = BusinessDataServiceHelper.load("ocpos_logistics", "arrivaldate,receivingdate,logisticsbill,logisticcomp",
            new QFilter("subentryid", "=", subEntryId).toArray(), "arrivaldate desc");
        // Sorting by arrivaldate descending puts the latest arrival first, and only that record is
        // returned; an empty result gives null.
        return infos.length == 0 ? null : infos[0];
    }
}
