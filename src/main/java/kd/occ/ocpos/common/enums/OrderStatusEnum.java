/*
 * Online order status codes with display names; getName translates a stored code for display.
 */
package kd.occ.ocpos.common.enums;

/**
 * 线上订单状态：A 已支付（待发货），B 已发货，C 待支付，D 已完成，Q 已取消，Z 已关闭（已发起售后），R 已撤销（售后列表中的已取消单）
 */
public enum OrderStatusEnum {

    PAID("A", "已支付"),
    SHIPPED("B", "已发货"),
    TO_BE_PAID("C", "待支付"),
    COMPLETED("D", "已完成"),
    CANCELED("Q", "已取消"),
    CLOSED("Z", "已关闭"),
    RESCINDED("R", "已撤销");

    private final String value;
    private final String name;

    OrderStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** 状态值的名称，未知状态返回空串 */
    public static String getName(String value) {
        for (OrderStatusEnum status : values()) {
            // The codes are not consecutive letters (Q, Z and R follow D), so the lookup matches
            // each code rather than relying on order. An unknown or null code returns the empty
            // string.
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return "";
    }
}
