/*
 * Holds the preset serial number status records, each as a numeric id and a code.
 */
package kd.occ.ocpos.common.consts.inventory;

/**
 * 序列号页面常量：序列号状态（bd_snstatus）预置数据的 id 与编码
 */
public final class SerialNumberPage {

    /** 待入库 */
    public static final long SN_STATUS_PENDING_IN_INV_ID = 1L;
    /** 在库 */
    public static final long SN_STATUS_IN_INV_ID = 2L;
    /** 调出在途 */
    public static final long SN_STATUS_TRANS_OUT_INV_ID = 3L;
    /** 出库 */
    public static final long SN_STATUS_OUT_INV_ID = 4L;

    /**
     * Each code pairs with the id constant of the same status above, so both must change together
     * if the preset data changes.
     */
    public static final String SN_STATUS_PENDING_IN_INV_NUMBER = "PENDINGIN";
    public static final String SN_STATUS_IN_INV_NUMBER = "ININV";
    public static final String SN_STATUS_TRANS_OUT_INV_NUMBER = "TRANSOUT";
    public static final String SN_STATUS_OUT_INV_NUMBER = "OUTINV";

    private SerialNumberPage() {
    }
}
