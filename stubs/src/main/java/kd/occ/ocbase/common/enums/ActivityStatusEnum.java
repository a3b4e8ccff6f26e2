// Replacement for the maker's activity status of an online invitation (activitystatus): "A" not started, "C" invalid.
package kd.occ.ocbase.common.enums;

public enum ActivityStatusEnum {
    UNENFORCED("A"), INVALID("C");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
