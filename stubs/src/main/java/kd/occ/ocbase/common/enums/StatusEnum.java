// Replacement for the maker's bill status enum: saved, submitted, audited; a draft is a bill not yet submitted (A).
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), DRAFT("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
