/*
 * Releases the stock reservations held by a bill's source retail order by deleting every
 * msmod_reserve_record row whose bill_no equals that order's bill number. The returned map tells
 * the caller which of three outcomes happened: empty when the bill has no source, false with a
 * message when the source cannot be loaded, or true with the deleted count.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 库存预留：预留记录（msmod_reserve_record：bill_no 预留单据编号、qty）
 */
public final class ReserveServiceHelper {

    private ReserveServiceHelper() {
    }

    /**
     * 释放单据的源单（sourcebillid 指向的零售单）所占的预留：删去其单据编号的预留记录。
     * 无源单时无可释放，为空；源单不存在时 releaseResult 为 false 并带 errorMsg；否则 releaseResult 为 true、count 为释放的记录数
     */
    public static Map<String, Object> release(DynamicObject bill) {
        Map<String, Object> result = new HashMap<>();
        long sourceId = DynamicObjectUtils.getLong(bill, "sourcebillid");
        // An id of 0 means no source, so the map carries neither releaseResult nor errorMsg.
        if (sourceId == 0L) {
            return result;
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, "ocpos_saleorder");
        if (source == null) {
            result.put("releaseResult", Boolean.FALSE);
            result.put("errorMsg", "源单不存在，无法释放预留。");
            return result;
        }
        // A count of 0 still reports success, for example when nothing was reserved.
        int count = DeleteServiceHelper.delete("msmod_reserve_record", new QFilter("bill_no", "=", source.getString("billno")).toArray());
        result.put("releaseResult", Boolean.TRUE);
        result.put("count", count);
        return result;
    }
}
