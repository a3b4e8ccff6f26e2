/*
 * Service types for evaluations, each a stored code and a display name. Only code A exists, and
 * there is no reverse lookup.
 */
package kd.occ.ocpos.common.enums;

/**
 * 评价的服务类型
 */
public enum EvaluateEnum {
    Enums_CleanServe("A", "家电清洗服务");

    private final String value;
    private final String name;

    EvaluateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
