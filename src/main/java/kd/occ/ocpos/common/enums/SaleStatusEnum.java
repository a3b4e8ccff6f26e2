/*
 * Sale status codes that mark a bill as awaiting payment or finished.
 */
package kd.occ.ocpos.common.enums;

/**
 * 销售状态：B 未完成（待收款），S 已完成
 */
public enum SaleStatusEnum {

    STATUS_B("B"),
    STATUS_S("S");

    private final String value;

    SaleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
