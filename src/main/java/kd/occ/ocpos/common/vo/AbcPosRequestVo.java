/*
 * Request payload for one bank's POS terminal. It adds two text fields for the instalment count
 * and the instalment project code to the shared PosRequestVo fields.
 */
package kd.occ.ocpos.common.vo;

/**
 * 农行 POS 请求报文：另有分期期数、分期项目编号
 */
public class AbcPosRequestVo extends PosRequestVo {

    private String stageNum;
    private String stageProjectCode;

    public String getStageNum() {
        return stageNum;
    }

    public void setStageNum(String stageNum) {
        this.stageNum = stageNum;
    }

    public String getStageProjectCode() {
        return stageProjectCode;
    }

    public void setStageProjectCode(String stageProjectCode) {
        this.stageProjectCode = stageProjectCode;
    }
}
