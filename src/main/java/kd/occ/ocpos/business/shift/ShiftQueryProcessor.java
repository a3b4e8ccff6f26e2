/*
 * Totals a store's sales for the current shift, optionally for one cashier. queryShiftInfo takes
 * the end time of the latest ocpos_payshift record for the same store and cashier as the window
 * start. It then runs two queries over ocpos_saleorder with the same filter. The first gives the
 * order count and summed sumbalamount, and the second adds settle amounts by payment way type into
 * the value object's map.
 */
package kd.occ.ocpos.business.shift;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.vo.ShiftQueryVO;

/**
 * 交班查询：统计门店（及收银员）本班次的销售
 */
public final class ShiftQueryProcessor {

    private ShiftQueryProcessor() {
    }

    /**
     * 本班次自上次交班（ocpos_payshift）结束后（不含结束时刻），无交班记录时自今天零点起，至当前时间止；
     * 统计该门店已完成（salestatus 为 S）的销售单笔数、成交金额及各收款方式类型的结算金额。
     * 收银员（渠道用户 id）为空时不按收银员区分
     *
     * @param store 门店
     * @param user  收银员，可为空
     */
    public static ShiftQueryVO queryShiftInfo(DynamicObject store, Long user) {
        long storeId = DynamicObjectUtil.getPkValue(store);
        QFilter shiftFilter = new QFilter("branch", "=", storeId);
        if (user != null) {
            // The cashier narrows the last-shift lookup only when one is given. With no cashier,
            // the latest shift of any cashier in the store sets the start.
            shiftFilter.and("cashier", "=", user);
        }
        // Sorting by endtime descending with a limit of 1 returns only the latest shift.
        DynamicObjectCollection lastShift = QueryServiceHelper.query("ocpos_payshift", "endtime", shiftFilter.toArray(), "endtime desc", 1);
        Date start = lastShift.isEmpty() ? TimeServiceHelper.today() : lastShift.get(0).getDate("endtime");
        Date end = TimeServiceHelper.now();

        QFilter filter = new QFilter("salebranchid", "=", storeId);
        filter.and("salestatus", "=", "S");
        // 上次交班结束的时刻已计入上一班次
        filter.and("bizdate", lastShift.isEmpty() ? ">=" : ">", start);
        filter.and("bizdate", "<=", end);
        if (user != null) {
            filter.and("cashier", "=", user);
        }
        ShiftQueryVO vo = new ShiftQueryVO();
        vo.setStoreId(storeId);
        vo.setUserId(user);
        vo.setStartTime(start);
        vo.setEndTime(end);
        BigDecimal saleAmount = BigDecimal.ZERO;
        DynamicObjectCollection orders = QueryServiceHelper.query("ocpos_saleorder", "id, sumbalamount", filter.toArray());
        for (DynamicObject order : orders) {
            saleAmount = saleAmount.add(order.getBigDecimal("sumbalamount"));
        }
        vo.setOrderCount(orders.size());
        vo.setSaleAmount(saleAmount);
        for (DynamicObject pay : QueryServiceHelper.query("ocpos_saleorder",
                "finentity.paywaytypeid as paytype, finentity.settleamount as amount", filter.toArray())) {
            long payType = pay.getLong("paytype");
            // Rows with a zero payment way type are skipped and are not added to any total.
            if (payType != 0L) {
                vo.getPayAmounts().merge(payType, pay.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        return vo;
    }
}
