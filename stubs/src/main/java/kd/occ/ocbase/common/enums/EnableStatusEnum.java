// Replacement for the maker's enable status of base data: "1" enabled, "0" disabled.
package kd.occ.ocbase.common.enums;

public enum EnableStatusEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
