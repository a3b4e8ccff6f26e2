/*
 * Transaction types sent to the bank terminal. Only the instalment type, number 15, is defined,
 * and there is no lookup by number.
 */
package kd.occ.ocpos.common.enums;

/**
 * 建行 POS 交易类型：交易类型编号（settleType）及名称
 */
public enum CcbTranTypeEnum {

    MARKETSTAGE("15", "分期消费");

    private final String number;
    private final String name;

    CcbTranTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
