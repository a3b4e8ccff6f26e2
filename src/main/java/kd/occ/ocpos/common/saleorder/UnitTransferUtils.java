/*
 * Keeps the sales quantity of a goods row consistent with its base-unit quantity, and derives the
 * base, stock and auxiliary quantities of delivery rows. Every conversion goes through rate(long,
 * long, long), which gives how many base units one unit equals, defaulting to 1. Quantities going
 * into base units are multiplied by the rate. Quantities coming out of base units are divided,
 * rounded to 4 places, and stripped of trailing zeros.
 */
package kd.occ.ocpos.common.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 单位换算：销售单位数量与基本单位数量（baseunitqty）。换算率取计量单位换算（bd_measureunitconv：行物料 material 的优先，srcunit 到 desunit 为
 * numerator / denominator），单位相同或无换算时为 1
 */
public final class UnitTransferUtils {

    private UnitTransferUtils() {
    }

    /**
     * 按销售数量重算行的基本单位数量
     *
     * @return 基本单位数量
     */
    public static BigDecimal updateMultiQuantities(DynamicObject entryEntity, BigDecimal qty) {
        // Multiplies by the rate of the row's current unit, with no rounding. For example, a unit
        // with numerator 12 and denominator 1 gives rate 12, so qty 2 stores 24 in baseunitqty.
        BigDecimal baseQty = qty.multiply(rate(entryEntity, DynamicObjectUtils.getDynamicObject(entryEntity, "unit")));
        entryEntity.set("baseunitqty", baseQty);
        return baseQty;
    }

    /**
     * The entity is written directly, so the goods entry grid is refreshed afterwards to show the
     * new base quantity.
     */
    public static void updateMultiQuantities(IFormView view, DynamicObject entryEntity, BigDecimal qty) {
        updateMultiQuantities(entryEntity, qty);
        view.updateView("goodsentryentity");
    }

    /**
     * 换了单位：基本单位数量不变，销售数量按新单位换算（经模型设置，金额随之重算）
     */
    public static void updateMultiQuantities(IFormView view, DynamicObject entryEntity, DynamicObject unit) {
        BigDecimal rate = rate(entryEntity, unit);
        // This is the inverse of the multiply above: baseunitqty 24 with a new unit of rate 12
        // gives 2. A rate of 1/3 is stored as 0.3333333333, so 1 divides to 3.0000000003, and the
        // 4-place rounding brings that back to 3.
        BigDecimal qty = entryEntity.getBigDecimal("baseunitqty").divide(rate, 4, RoundingMode.HALF_UP).stripTrailingZeros();
        // The row index is looked up so the value goes through setValue on the model rather than
        // the entity. The row must belong to goodsentryentity.
        int index = view.getModel().getEntryEntity("goodsentryentity").indexOf(entryEntity);
        view.getModel().setValue("saleqty", qty, index);
    }

    /**
     * 配送行数量变化：基本单位数量（deliverybaseunitqty）按配送单位（deliverunitid）换算到基本单位（deliverybaseunit）
     */
    public static void updateDeliveryMultiQuantities(IFormView view, DynamicObject delivery, BigDecimal qty) {
        BigDecimal rate = rate(DynamicObjectUtils.getPkValue(delivery, "deliverymaterial"), DynamicObjectUtils.getPkValue(delivery, "deliverunitid"),
            DynamicObjectUtils.getPkValue(delivery, "deliverybaseunit"));
        // Converts from deliverunitid to deliverybaseunit using the row's deliverymaterial; the
        // product is not rounded.
        delivery.set("deliverybaseunitqty", qty.multiply(rate));
    }

    /**
     * 配送行由基本单位数量换算库存单位数量（deliverystockunitqty，库存单位 deliverystockunit）与辅助单位数量
     * （deliveryauxunitqty，辅助单位 deliveryauxunit）
     */
    public static void updateDeliveryOtherQuantities(IFormView view, DynamicObject delivery, BigDecimal baseUnitQty, long materialId,
            long baseUnitId, String baseUnitName) {
        // Each pair names a unit field and the quantity field it feeds; the same division runs for
        // both pairs.
        for (String[] unit : new String[][]{{"deliverystockunit", "deliverystockunitqty"}, {"deliveryauxunit", "deliveryauxunitqty"}}) {
            long unitId = DynamicObjectUtils.getPkValue(delivery, unit[0]);
            // A row without that unit keeps its existing quantity untouched.
            if (unitId != 0L) {
                delivery.set(unit[1], baseUnitQty.divide(rate(materialId, unitId, baseUnitId), 4, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        }
    }

    /** 1 个该单位折合的基本单位数 */
    static BigDecimal rate(DynamicObject entryEntity, DynamicObject unit) {
        // Reads materielid and baseunit from the row itself, so the row's material and base unit
        // must be set before converting.
        return rate(DynamicObjectUtils.getPkValue(entryEntity, "materielid"), DynamicObjectUtils.getPkValue(unit), DynamicObjectUtils.getPkValue(entryEntity, "baseunit"));
    }

    static BigDecimal rate(long materialId, long unitId, long baseUnitId) {
        // Missing ids or identical units need no lookup.
        if (unitId == 0L || baseUnitId == 0L || unitId == baseUnitId) {
            return BigDecimal.ONE;
        }
        // 物料自己的换算优先，无则取不限物料的
        DynamicObject conv = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getMUConv(materialId, unitId, baseUnitId);
        // A missing conversion or a zero denominator falls back to 1 instead of dividing by zero.
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ONE;
        }
        // Ten decimal places keep the rate precise ahead of the 4-place rounding that callers
        // apply; numerator 1 and denominator 3 give 0.3333333333.
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
