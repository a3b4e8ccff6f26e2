/*
 * Bill status codes A, B and C paired with display text, with a lookup from code to text.
 */
package kd.occ.ocpos.common.enums;

/**
 * 单据状态：编码与显示名
 */
public enum BillStatusEnum {

    A("A", "暂存"), B("B", "已提交"), C("C", "已审核");

    private final String code;
    private final String value;

    BillStatusEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /** 显示名 */
    public String getValue() {
        return value;
    }

    /** 编码对应的显示名，未知编码为空串 */
    public static String getName(String code) {
        for (BillStatusEnum status : values()) {
            if (status.code.equals(code)) {
                // Returns the display value, not the code. An unknown or null code returns the
                // empty string instead of null.
                return status.value;
            }
        }
        return "";
    }
}
