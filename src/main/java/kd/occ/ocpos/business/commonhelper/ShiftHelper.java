/*
 * Writes one shift-handover record from a ShiftQueryVO. It copies the store, the optional cashier,
 * the time window, the order count and the sales total, and adds one payment row per
 * payment-method type from the VO's amount map. Everything is saved in a single call at the end.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.vo.ShiftQueryVO;

/**
 * 交班
 */
public final class ShiftHelper {

    private ShiftHelper() {
    }

    /**
     * 按交班查询结果记下一张交班单（ocpos_payshift）：门店、收银员、起止时间、销售单笔数、成交金额，
     * 以及每个收款方式类型一行收款金额（payentry）；其结束时间即下个班次的开始
     */
    public static void setShiftInfo(ShiftQueryVO shiftQueryVO) {
        DynamicObject shift = BusinessDataServiceHelper.newDynamicObject("ocpos_payshift");
        shift.set("branch", BusinessDataServiceHelper.loadSingle(shiftQueryVO.getStoreId(), "ocdbd_channel"));
        // Without a user id the cashier field stays empty instead of loading a record by a null
        // id.
        if (shiftQueryVO.getUserId() != null) {
            shift.set("cashier", BusinessDataServiceHelper.loadSingle(shiftQueryVO.getUserId(), "ocdbd_channeluser"));
        }
        shift.set("starttime", shiftQueryVO.getStartTime());
        shift.set("endtime", shiftQueryVO.getEndTime());
        shift.set("ordercount", shiftQueryVO.getOrderCount());
        shift.set("saleamount", shiftQueryVO.getSaleAmount());
        DynamicObjectCollection payEntry = shift.getDynamicObjectCollection("payentry");
        // Each payment type costs one extra load, and row order follows the map's iteration order.
        for (Map.Entry<Long, BigDecimal> pay : shiftQueryVO.getPayAmounts().entrySet()) {
            DynamicObject row = payEntry.addNew();
            row.set("paytype", BusinessDataServiceHelper.loadSingle(pay.getKey(), "ocdbd_paywaytype"));
            row.set("payamount", pay.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{shift});
    }
}
