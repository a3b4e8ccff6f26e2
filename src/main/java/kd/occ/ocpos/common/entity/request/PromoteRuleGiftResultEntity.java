/*
 * Mutable bean for one gift a rule offers. Every field, including inventory type and unit, is a
 * String that starts as null and is filled through its setter. Instances sit in the gift list of
 * PromoteRuleGroupResultEntity.
 */
package kd.occ.ocpos.common.entity.request;

/**
 * 一个赠品：商品 id、名称、条码、库存类型与单位
 */
public class PromoteRuleGiftResultEntity {

    private String giftId;
    private String giftName;
    private String barCode;
    /**
     * Held as text, unlike the Long inventory type on MaterialEntryEntity.
     */
    private String inventoryType;
    private String unit;

    public String getGiftId() {
        return giftId;
    }

    public void setGiftId(String giftId) {
        this.giftId = giftId;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getInventoryType() {
        return inventoryType;
    }

    public void setInventoryType(String inventoryType) {
        this.inventoryType = inventoryType;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
