/*
 * Computes money figures for sales and purchase lines. getAmountAfterWipeZeroMode trims a final
 * amount by the store's rounding parameter. getAmount fills in both prices, the discount, the net
 * amount, the tax and their local-currency copies on an AmountInfo in place. It reads the tax
 * rate, quantity, both precisions and the exchange rate from the object, and missing numbers count
 * as zero.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.occ.ocpos.common.vo.AmountInfo;

/**
 * 金额计算
 */
public final class AmountHelper {

    private AmountHelper() {
    }

    /**
     * 按组织、门店的抹零方式（系统参数 wipezeromode）处理金额：1 抹分（200.37 为 200.30），2 抹角分（200.37 为 200），
     * 3 分四舍五入到角，4 角四舍五入到元；无或其他值不抹零。负数（退款）按绝对值处理，符号不变
     */
    public static BigDecimal getAmountAfterWipeZeroMode(long orgId, long branchId, BigDecimal amount) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        // A missing parameter becomes the string "null" and falls to the default, which returns
        // the amount unchanged at its own scale.
        String mode = String.valueOf(SystemParamUtil.getSystemParamValue(orgId, branchId, "wipezeromode"));
        switch (mode) {
            case "1":
                // DOWN rounds toward zero, so -200.37 becomes -200.30 here; in mode 3, 200.37
                // rounds to 200.4 and is shown as 200.40.
                return amount.setScale(1, RoundingMode.DOWN).setScale(2);
            case "2":
                return amount.setScale(0, RoundingMode.DOWN).setScale(2);
            case "3":
                return amount.setScale(1, RoundingMode.HALF_UP).setScale(2);
            case "4":
                return amount.setScale(0, RoundingMode.HALF_UP).setScale(2);
            default:
                return amount;
        }
    }

    /**
     * 单行金额：含税时由含税单价推单价，否则由单价推含税单价（税率为百分数）。价税合计 = 数量 × 含税单价 − 折扣额，
     * 折扣额：A 为数量 × 含税单价 × 折扣率%；其他方式保留调用方传入的折扣额（门店收货录入折扣额），未传入时 B 为数量 × 单位折扣额
     * （折扣率字段，采购退货录入单位折扣），其他无折扣；金额 = 价税合计 ÷ (1 + 税率)，
     * 税额为其差。三项按结算币精度，本位币三项 = 各项 × 汇率按本位币精度。例：含税 2 × 11.3、税率 13%，得金额 20、税额 2.6
     */
    public static AmountInfo getAmount(AmountInfo info) {
        BigDecimal qty = zero(info.getQty());
        // A tax rate of 13 gives the divisor 1.13; 10 decimals keep the unit price precise before
        // amounts are rounded to precision.
        BigDecimal rate = BigDecimal.ONE.add(zero(info.getTaxRate()).divide(new BigDecimal(100), 10, RoundingMode.HALF_UP));
        if (info.isTax()) {
            info.setPriceAndTax(zero(info.getPriceAndTax()));
            info.setPrice(info.getPriceAndTax().divide(rate, 10, RoundingMode.HALF_UP).stripTrailingZeros());
        } else {
            info.setPrice(zero(info.getPrice()));
            info.setPriceAndTax(info.getPrice().multiply(rate).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros());
        }
        // Type A always recomputes the discount from the rate and ignores a passed amount;
        // otherwise a passed amount wins, and type B treats the rate field as a per-unit discount.
        // Example: type A with 2 × 11.3 and 10% gives 2.26.
        BigDecimal discount = "A".equals(info.getDiscountType())
            ? qty.multiply(info.getPriceAndTax()).multiply(zero(info.getDiscountRate())).divide(new BigDecimal(100), 10, RoundingMode.HALF_UP)
            : info.getDiscountAmount() != null ? info.getDiscountAmount()
            : "B".equals(info.getDiscountType()) ? qty.multiply(zero(info.getDiscountRate())) : BigDecimal.ZERO;
        int scale = info.getSettleAmtPrecision();
        info.setDiscountAmount(discount.setScale(scale, RoundingMode.HALF_UP));
        info.setAmountAndTax(qty.multiply(info.getPriceAndTax()).subtract(info.getDiscountAmount()).setScale(scale, RoundingMode.HALF_UP));
        // The net amount is derived backward from the rounded total, so amount plus tax always
        // equals the total exactly. With the 2.26 discount, the total is 20.34, 20.34 ÷ 1.13 gives
        // 18.00, and tax is 2.34.
        info.setAmount(info.getAmountAndTax().divide(rate, scale, RoundingMode.HALF_UP));
        info.setTaxAmount(info.getAmountAndTax().subtract(info.getAmount()));
        BigDecimal exRate = zero(info.getExChangeRate());
        int curScale = info.getCurrencyAmtPrecision();
        // Each local figure is rounded on its own, so curAmount plus curTaxAmount can differ from
        // curAmountAndTax by one unit; a missing exchange rate makes all three zero.
        info.setCurAmount(info.getAmount().multiply(exRate).setScale(curScale, RoundingMode.HALF_UP));
        info.setCurTaxAmount(info.getTaxAmount().multiply(exRate).setScale(curScale, RoundingMode.HALF_UP));
        info.setCurAmountAndTax(info.getAmountAndTax().multiply(exRate).setScale(curScale, RoundingMode.HALF_UP));
        return info;
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
