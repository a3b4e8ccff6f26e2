/*
 * Plain getter and setter bean for one bank POS request; all three fields start null, and nothing
 * here checks them or ties them to each other.
 */
package kd.occ.ocpos.common.vo;

import java.math.BigDecimal;

/**
 * 银行 POS 请求报文：接口方法、交易类型、金额
 */
public class PosRequestVo {

    private String methodname;
    private String tranType;
    /**
     * Stored as the caller's BigDecimal, so the amount keeps whatever scale it was set with, e.g.
     * 10.00 stays distinct from 10.0.
     */
    private BigDecimal payAmt;

    public String getMethodname() {
        return methodname;
    }

    public void setMethodname(String methodname) {
        this.methodname = methodname;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public BigDecimal getPayAmt() {
        return payAmt;
    }

    public void setPayAmt(BigDecimal payAmt) {
        this.payAmt = payAmt;
    }
}
