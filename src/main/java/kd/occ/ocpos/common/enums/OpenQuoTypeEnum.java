/*
 * Invoice title types, personal or enterprise, with lookups from code to name and from name to
 * code.
 */
package kd.occ.ocpos.common.enums;

/**
 * 开票抬头类型：A 个人，B 企业
 */
public enum OpenQuoTypeEnum {

    PERSONAL("A", "个人"),
    ENTERPRISE("B", "企业");

    private final String value;
    private final String name;

    OpenQuoTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** 类型值的名称，未知为空串 */
    public static String getName(String value) {
        for (OpenQuoTypeEnum type : values()) {
            // An unknown or null code returns the empty string, so the result is never null.
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return "";
    }

    /** 类型名称的值，未知为空串 */
    public static String getValue(String name) {
        for (OpenQuoTypeEnum type : values()) {
            // Only the exact name text matches; for example, the enterprise name gives "B".
            // Anything else returns the empty string.
            if (type.name.equals(name)) {
                return type.value;
            }
        }
        return "";
    }
}
