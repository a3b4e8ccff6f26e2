/*
 * Supplies, through a static method, the entity name of the real-time inventory balance table.
 */
package kd.occ.ocpos.common.consts;

/**
 * 门店实时库存常量
 */
public final class StoreRealInvAccConst {

    private StoreRealInvAccConst() {
    }

    /**
     * 实时库存余额表实体
     */
    public static String getBalTb() {
        return "im_inv_realbalance";
    }
}
