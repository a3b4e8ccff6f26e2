/*
 * Receiving types with their record ids and names. PosOrderTypeEnum picks one per entry form and
 * reads the id through getValue.
 */
package kd.occ.ocpos.common.enums;

/**
 * 收款类型：收款类型资料 id 及名称
 */
public enum ReceiveTypeEnum {

    GENERALCOLLECTION(2001L, "一般收款"),
    SALECOLLECTION(2002L, "销售收款");

    private final Long value;
    private final String name;

    ReceiveTypeEnum(Long value, String name) {
        this.value = value;
        this.name = name;
    }

    public Long getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
