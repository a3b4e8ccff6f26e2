/*
 * Close status codes with their stored values. There is no lookup from a value back to a constant.
 */
package kd.occ.ocpos.common.enums;

/**
 * 关闭状态：A 正常（未关闭），B 已关闭
 */
public enum CloseStatusEnum {

    UNCLOSE("A"),
    CLOSE("B");

    private final String value;

    CloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
