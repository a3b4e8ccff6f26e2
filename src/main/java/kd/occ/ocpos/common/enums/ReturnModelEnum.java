/*
 * Codes for how points and coupons are handed back on a return: deduction by value or customer
 * compensation.
 */
package kd.occ.ocpos.common.enums;

/**
 * 积分、券的退回形式：A 按价值冲抵，B 客户补偿；其他值由收银员选择
 */
public enum ReturnModelEnum {

    DeductionByValue("A"),
    CustomerCompensation("B");

    private final String value;

    ReturnModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
