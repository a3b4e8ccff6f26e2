/*
 * Gift type codes written to goods lines. They tell manually added gifts apart from gifts added by
 * promotions.
 */
package kd.occ.ocpos.common.enums;

/**
 * 赠品类型（商品行 gifttype）：2 手工新增赠品，3 促销（搭赠）新增赠品
 */
public enum GiftTypeEnum {

    MANUALNEW("2"),
    PROMOTENEW("3");

    private final String value;

    GiftTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
