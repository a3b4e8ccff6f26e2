// Replacement for the maker's member point detail view object: one line of a member's point ledger.
package kd.occ.ocdbd.common.mempoint;

import java.math.BigDecimal;

public class PointDetailVO {

    private Long pointBizTypeId;
    private String billNo;
    /** "A" points added, else taken. */
    private String changeSign;
    private BigDecimal qty;
    private String transactionTime;

    public Long getPointBizTypeId() {
        return pointBizTypeId;
    }

    public void setPointBizTypeId(Long pointBizTypeId) {
        this.pointBizTypeId = pointBizTypeId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getChangeSign() {
        return changeSign;
    }

    public void setChangeSign(String changeSign) {
        this.changeSign = changeSign;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }
}
