// Replacement for the maker's member statuses: 1 is a normal member.
package kd.occ.ocdbd.common.enums;

public enum UserStatusEnum {

    NORMAL("1");

    private final String value;

    UserStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
