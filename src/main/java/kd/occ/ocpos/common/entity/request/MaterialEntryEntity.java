/*
 * Holds one goods line offered to promotion matching as a fixed value: every field is set by the
 * constructor, and only the row index, item id and class ids can be read back here.
 */
package kd.occ.ocpos.common.entity.request;

import java.math.BigDecimal;
import java.util.List;

/**
 * 促销匹配的商品行：行号、商品、单位、辅助属性、价格、数量、品牌、商品类别、销售属性、库存类型、是否改价
 */
public class MaterialEntryEntity {

    /**
     * A primitive int, so unlike the Long fields it is never null.
     */
    private final int index;
    private final String itemId;
    private final String itemName;
    private final String unitId;
    private final String auxAttrId;
    private final BigDecimal price;
    private final BigDecimal qty;
    private final String brandId;
    /**
     * Stored as the given list, so changes the caller makes to that list later are visible through
     * getClassIds.
     */
    private final List<String> classIds;
    private final Long saleAttr;
    /**
     * A Long here, while PromoteRuleGiftResultEntity keeps inventory type as a String.
     */
    private final Long inventoryType;
    private final boolean changePrice;

    public MaterialEntryEntity(int index, String itemId, String itemName, String unitId, String auxAttrId, BigDecimal price, BigDecimal qty,
            String brandId, List<String> classIds, Long saleAttr, Long inventoryType, boolean changePrice) {
        this.index = index;
        this.itemId = itemId;
        this.itemName = itemName;
        this.unitId = unitId;
        this.auxAttrId = auxAttrId;
        this.price = price;
        this.qty = qty;
        this.brandId = brandId;
        this.classIds = classIds;
        this.saleAttr = saleAttr;
        this.inventoryType = inventoryType;
        this.changePrice = changePrice;
    }

    public int getIndex() {
        return index;
    }

    public String getItemId() {
        return itemId;
    }

    public List<String> getClassIds() {
        return classIds;
    }
}
