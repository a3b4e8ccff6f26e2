// Replacement for the maker's pay module: one payment or refund of a bill, as it goes into the bill's payment flow.
package kd.occ.ocbase.common.pay.payment.vo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class PaymentRecord {

    private long billId;
    private String billNo;
    private long payFlowId;
    private long sourcebillId;
    private String orderNo;
    private DynamicObject payCurrency;
    private DynamicObject payWay;
    private DynamicObject payWayType;
    private Date paytime;
    private BigDecimal amount;
    private String payStatus;
    private String cardNo;
    private String bankExchangeNo;
    private long creditAccountId;
    private long bankStageActId;
    private int stageNums;
    private BigDecimal stageFee;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getPayFlowId() {
        return payFlowId;
    }

    public void setPayFlowId(long payFlowId) {
        this.payFlowId = payFlowId;
    }

    public long getSourcebillId() {
        return sourcebillId;
    }

    public void setSourcebillId(long sourcebillId) {
        this.sourcebillId = sourcebillId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public DynamicObject getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(DynamicObject payCurrency) {
        this.payCurrency = payCurrency;
    }

    public DynamicObject getPayWay() {
        return payWay;
    }

    public void setPayWay(DynamicObject payWay) {
        this.payWay = payWay;
    }

    public DynamicObject getPayWayType() {
        return payWayType;
    }

    public void setPayWayType(DynamicObject payWayType) {
        this.payWayType = payWayType;
    }

    public Date getPaytime() {
        return paytime;
    }

    public void setPaytime(Date paytime) {
        this.paytime = paytime;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getBankExchangeNo() {
        return bankExchangeNo;
    }

    public void setBankExchangeNo(String bankExchangeNo) {
        this.bankExchangeNo = bankExchangeNo;
    }

    public long getCreditAccountId() {
        return creditAccountId;
    }

    public void setCreditAccountId(long creditAccountId) {
        this.creditAccountId = creditAccountId;
    }

    public void setBankStageActId(long bankStageActId) {
        this.bankStageActId = bankStageActId;
    }

    public void setStageNums(int stageNums) {
        this.stageNums = stageNums;
    }

    public void setStageFee(BigDecimal stageFee) {
        this.stageFee = stageFee;
    }
}
