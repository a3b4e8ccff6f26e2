// Replacement for the maker's bill status enum: audited (C); a draft is a bill not yet submitted (A).
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
    AUDIT("C"), DRAFT("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
