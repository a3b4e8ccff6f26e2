/*
 * Maps the single-letter business type codes stored on retail bills to their names. The
 * return-side codes B, Q, H, N and R sit alongside the sales codes.
 */
package kd.occ.ocpos.common.enums;

/**
 * 零售单据业务类型：值（单据的 biztype）及名称。
 * 退货单的业务类型取收退款界面所认的 B、Q、H、N、R，销售退货为 B
 */
public enum BizTypeEnum {

    SALEBILL("A", "零售"),
    SALEORDER("E", "预订"),
    ORDERCONVERTSALE("C", "转销"),
    GUIDEORDER("D", "导购"),
    GROUPORDER("G", "团购"),
    CHANGE("H", "换货"),
    NOSRCRETURN("N", "无源退货"),
    CANCELORDER("Q", "退订"),
    REDRUSH("R", "强退"),
    SALERETURN("B", "销售退货");

    private final String value;
    private final String name;

    BizTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 根据业务类型值获取名称，未知值返回空串
     */
    public static String getName(String value) {
        // This static overload takes a code, while the instance getName() returns the constant's
        // own name. The match is case-sensitive, and an unknown or null code returns the empty
        // string.
        for (BizTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return "";
    }
}
