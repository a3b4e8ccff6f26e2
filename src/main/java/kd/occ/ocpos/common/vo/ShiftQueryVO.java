/*
 * Collects one shift's totals for a store and cashier: the time span, the sale-order count, the
 * sale amount and a per-pay-way-type amount map that callers fill in place rather than replace.
 */
package kd.occ.ocpos.common.vo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 交班查询结果：门店、收银员、交班起止时间、销售单笔数、成交金额及各收款方式类型的收款金额
 */
public class ShiftQueryVO {

    private long storeId;
    /**
     * Boxed, so the cashier can be left null, unlike storeId, which defaults to 0 when never set.
     */
    private Long userId;
    private Date startTime;
    private Date endTime;
    private int orderCount;
    /**
     * Starts at zero rather than null so totals can be added onto it at once; the setter can still
     * put null back.
     */
    private BigDecimal saleAmount = BigDecimal.ZERO;
    /** 收款方式类型 id -> 收款金额 */
    private final Map<Long, BigDecimal> payAmounts = new LinkedHashMap<>();

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }

    public BigDecimal getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(BigDecimal saleAmount) {
        this.saleAmount = saleAmount;
    }

    /**
     * Returns the object's own map, not a copy, so a caller's puts and removals change this result
     * directly.
     */
    public Map<Long, BigDecimal> getPayAmounts() {
        return payAmounts;
    }
}
