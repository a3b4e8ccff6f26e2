/*
 * Maps electronic invoice type codes to names and back through two linear lookups.
 */
package kd.occ.ocpos.common.enums;

/**
 * 发票类型：A 增值税电子普通发票，B 增值税电子专用发票
 */
public enum InvoiceTypeEnum {

    ELECTRONIC_NORMAL("A", "增值税电子普通发票"),
    ELECTRONIC_SPECIAL("B", "增值税电子专用发票");

    private final String value;
    private final String name;

    InvoiceTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 类型值的名称，未知为空串 */
    public static String getName(String value) {
        for (InvoiceTypeEnum type : values()) {
            // Case-sensitive match on the code; an unknown or null code returns the empty string.
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return "";
    }

    /** 类型名称的值，未知为空串 */
    public static String getValue(String name) {
        for (InvoiceTypeEnum type : values()) {
            // Only the exact full name text matches. Any other text, including null, returns the
            // empty string, so an empty result means no match rather than a type.
            if (type.name.equals(name)) {
                return type.value;
            }
        }
        return "";
    }
}
