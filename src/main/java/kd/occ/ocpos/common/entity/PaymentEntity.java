/*
 * Records whether a store has paid in for a given date, as an immutable value fixed in the
 * constructor.
 */
package kd.occ.ocpos.common.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 门店交款记录：门店、交款日期及当日是否已交款
 */
public class PaymentEntity {

    private final DynamicObject branch;
    private final Date payDate;
    private final long branchId;
    private final boolean hasPay;

    /**
     * branchId is stored as passed rather than read from branch, so callers must keep the two
     * consistent.
     */
    public PaymentEntity(DynamicObject branch, Date payDate, long branchId, boolean hasPay) {
        this.branch = branch;
        this.payDate = payDate;
        this.branchId = branchId;
        this.hasPay = hasPay;
    }

    public DynamicObject getBranch() {
        return branch;
    }

    public Date getPayDate() {
        return payDate;
    }

    public long getBranchId() {
        return branchId;
    }

    public boolean isHasPay() {
        return hasPay;
    }
}
