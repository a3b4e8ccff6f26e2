/*
 * Request payload for one bank's POS terminal. It extends PosRequestVo with a goods code, a
 * transaction type and an instalment count.
 */
package kd.occ.ocpos.common.vo;

/**
 * 建行 POS 请求报文：另有商品码、交易类型（settleType）、分期期数
 */
public class CcbPosRequestVo extends PosRequestVo {

    private String goodscode;
    private String settleType;
    /**
     * num is a primitive int, so an unset instalment count reads as 0, not null like the String
     * fields.
     */
    private int num;

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
