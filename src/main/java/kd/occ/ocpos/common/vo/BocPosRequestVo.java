/*
 * Request payload for one bank's POS terminal: the shared PosRequestVo fields plus an instalment
 * count kept as text.
 */
package kd.occ.ocpos.common.vo;

/**
 * 中行 POS 请求报文：另有分期期数
 */
public class BocPosRequestVo extends PosRequestVo {

    private String fenQiNum;

    public String getFenQiNum() {
        return fenQiNum;
    }

    public void setFenQiNum(String fenQiNum) {
        this.fenQiNum = fenQiNum;
    }
}
