// Replacement for the maker's enum of who bears an instalment activity's cost: each type's value is the entity of the bearer.
package kd.occ.ocbase.common.enums;

public enum StageCostBearingTypeEnum {
    BOS_ORG("bos_org"), BD_SUPPLIER("bd_supplier"), BD_FINORGINFO("bd_finorginfo"), BD_CUSTOMER("bd_customer");

    private final String value;

    StageCostBearingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
