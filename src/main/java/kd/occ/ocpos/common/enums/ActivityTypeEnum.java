/*
 * Maps an activity status name to its stored code by a linear search over the constants.
 */
package kd.occ.ocpos.common.enums;

/**
 * 小程序活动状态：未生效、生效中、活动过期
 */
public enum ActivityTypeEnum {
    INVALID("invalid", "0"), ENABLE("enable", "1"), DISABLE("disable", "2");

    private final String name;
    private final String value;

    ActivityTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 状态名对应的状态值，未知的名称为 null
     */
    public static String getValue(String name) {
        for (ActivityTypeEnum status : values()) {
            // The call is made on the constant's name, so a null argument returns null instead of
            // throwing. The match is case-sensitive, so "Enable" returns null.
            if (status.name.equals(name)) {
                return status.value;
            }
        }
        return null;
    }
}
