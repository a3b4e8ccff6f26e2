/*
 * Mutable holder for a single-line amount calculation. Callers fill in the input fields, and the
 * calculation writes the derived amounts back into the same object. It has no logic: every field
 * is a plain getter and setter pair, so nothing checks nulls or ranges, or that the derived
 * amounts agree with the inputs.
 */
package kd.occ.ocpos.common.vo;

import java.math.BigDecimal;

/**
 * 单行金额计算的入参与结果：数量、单价/含税单价、税率（%）、折扣方式（A 折扣率%，B 单位折扣额）与折扣、汇率及两种币的金额精度；
 * 算出单价、含税单价、折扣额、金额、税额、价税合计及本位币的三项金额
 */
public class AmountInfo {

    /**
     * The boolean and the two int precisions default to false and 0, while unset BigDecimal fields
     * stay null, so a calculator must set every input it reads before doing any arithmetic.
     */
    private boolean tax;
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal priceAndTax;
    /**
     * The rate is in percent: 13 means 13%, not 0.13.
     */
    private BigDecimal taxRate;
    private String discountType;
    /**
     * The meaning depends on discountType. A value of 10 means 10% under A and 10 off each unit
     * under B.
     */
    private BigDecimal discountRate;
    private BigDecimal exChangeRate;
    /**
     * Decimal places for settlement-currency amounts; currencyAmtPrecision is the same for the
     * base-currency amounts.
     */
    private int settleAmtPrecision;
    private int currencyAmtPrecision;
    /**
     * The output fields start here. discountAmount through curAmountAndTax stay null until the
     * calculation sets them.
     */
    private BigDecimal discountAmount;
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal amountAndTax;
    /**
     * The three cur fields are the base-currency counterparts of amount, taxAmount and
     * amountAndTax, derived through exChangeRate.
     */
    private BigDecimal curAmount;
    private BigDecimal curTaxAmount;
    private BigDecimal curAmountAndTax;

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }
}
