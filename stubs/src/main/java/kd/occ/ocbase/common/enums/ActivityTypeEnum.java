// Replacement for the maker's invitation activity types: "2" a cash or gift ticket package sold whole at the invitation's total price.
package kd.occ.ocbase.common.enums;

public enum ActivityTypeEnum {
    CASHORGIFTTICKET("2");

    private final String value;

    ActivityTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
