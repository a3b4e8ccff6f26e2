/*
 * Codes for where a product recommendation is shown. Each constant holds only its stored code, and
 * there is no reverse lookup.
 */
package kd.occ.ocpos.common.enums;

/**
 * 商品推荐的位置：A 首页，B 商品详情，C 购物车，D 我的
 */
public enum RecomItemTypeEnum {

    RECOMITEM_INDEX("A"),
    RECOMITEM_ITEMDETAIL("B"),
    RECOMITEM_CART("C"),
    RECOMITEM_MYINFO("D");

    private final String value;

    RecomItemTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
