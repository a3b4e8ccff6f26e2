/*
 * Recomputes the amount fields of a retail order goods line after an edit and validates edited
 * values. Each update method first derives the field paired with the edited one (price from rate,
 * rate from price, or the manual discount from a typed balance) and then calls calculateLine.
 * calculateLine rebuilds the amount, balance, real price and discount totals and, for booking
 * lines, the deposit and final-payment split. Validators return a message or null; for deposit and
 * final-payment edits on a bill with receipts, they cache the old value and raise a yes/no
 * confirmation.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 零售单商品行金额：数量、单价、折扣、定金、尾款变化后重算行金额，及其录入校验。
 * 金额 amount = 零售价 × 数量；实收 balamount = 折后价 × 数量 − 各项折让；预订行应收为定金，其余为实收
 */
public final class SaleAmountHelper {

    /**
     * Rates and scales are percentages, so 100 means full price or the whole amount; dividing by
     * it always terminates exactly.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 从折后金额中扣减的各项折让 */
    private static final String[] DISCOUNTS = {"manualdiscount", "promotiondiscount", "stddiscountamount", "notincomedisamount",
        "giftdiscountamount", "ticketshareamount", "coupondiscount", "integraldistamount"};

    private SaleAmountHelper() {
    }

    /**
     * 支付界面的还需支付金额：应收减去各支付明细行的支付金额（showamount）
     */
    public static BigDecimal calculateSalePayNeedPayAmount(BigDecimal receivableAmount, kd.bos.dataentity.entity.DynamicObjectCollection payRecords) {
        BigDecimal needPayAmount = receivableAmount;
        for (DynamicObject payRecord : payRecords) {
            BigDecimal showAmount = payRecord.getBigDecimal("showamount");
            // Rows without showamount count as 0; the result goes negative on overpayment, so 100
            // receivable with 60 and 50 paid gives -10.
            needPayAmount = needPayAmount.subtract(showAmount == null ? BigDecimal.ZERO : showAmount);
        }
        return needPayAmount;
    }

    /**
     * 销售行某字段变化后重算行金额
     *
     * @param key   变化的字段
     * @param value 新值
     */
    public static void updateSaleAmountFields(DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value) {
        BigDecimal retailPrice = entryEntity.getBigDecimal("retailprice");
        switch (key) {
            case "discountrate":
                // Retail 200 at rate 85 gives a discounted price of 170.00.
                entryEntity.set("discountprice", round(retailPrice.multiply(value).divide(HUNDRED)));
                break;
            case "discountprice":
                // A retail price of 0 forces the rate to 100 to avoid dividing by zero; otherwise
                // a price of 170 on retail 200 gives 85.00.
                entryEntity.set("discountrate", retailPrice.signum() == 0 ? HUNDRED : round(value.multiply(HUNDRED).divide(retailPrice, 10, RoundingMode.HALF_UP)));
                break;
            case "retailprice":
                // A new retail price keeps the current rate, with rate 0 read as 100, so 300 at
                // rate 85 gives 255.00.
                entryEntity.set("discountprice", round(value.multiply(discountRate(entryEntity)).divide(HUNDRED)));
                break;
            case "balamount":
                // 直接改实收时，差额计入手工折扣
                BigDecimal others = discounts(entryEntity).subtract(entryEntity.getBigDecimal("manualdiscount"));
                entryEntity.set("manualdiscount", netAmount(entryEntity).subtract(others).subtract(value));
                break;
            default:
                break;
        }
        calculateLine(entryEntity, key);
    }

    /**
     * 退货（及换货退回）行某字段变化后重算行金额：同销售行，数量为负时金额随之为负
     */
    public static void updateReturnAmountFields(DynamicObject dataEntity, DynamicObject entryEntity, long billTypeId, String key, BigDecimal value) {
        updateSaleAmountFields(dataEntity, entryEntity, key, value);
    }

    /**
     * 转销行数量变化后重算行金额
     */
    public static void updateCvtAmountFieldsByQty(DynamicObject dataEntity, long billTypeId, DynamicObject entryEntity) {
        // Passing saleqty as the key makes a booking line take the default branch, which rescales
        // the deposit by depositscale.
        calculateLine(entryEntity, "saleqty");
    }

    /**
     * 把重算结果（字段 -> 金额）写回商品行
     */
    public static void setData(java.util.Map<String, BigDecimal> data, DynamicObject entryEntity) {
        for (java.util.Map.Entry<String, BigDecimal> entry : data.entrySet()) {
            entryEntity.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 预约转销的已收预存：源预订单（ocpos_saleorder）属该门店与会员时其已收金额（totalrealamount），否则为 0
     */
    public static BigDecimal getBookPreStoreAmount(long branchId, long memberId, long sourceBillId) {
        DynamicObject source = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder");
        // A missing source bill, or a mismatch in branch or member, gives 0, so another store's or
        // member's prepayment is never applied.
        if (source == null || kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(source, "salebranchid") != branchId
                || kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(source, "member") != memberId) {
            return BigDecimal.ZERO;
        }
        return source.getBigDecimal("totalrealamount");
    }

    /**
     * 退货行数量变化后重算行金额
     */
    public static void updateReturnAmountFieldsByQty(DynamicObject dataEntity, long billTypeId, DynamicObject entryEntity) {
        calculateLine(entryEntity, "saleqty");
    }

    /**
     * 重算一行：金额、实收、实际售价、折让合计，预订行的定金与尾款
     */
    static void calculateLine(DynamicObject entryEntity, String key) {
        BigDecimal qty = entryEntity.getBigDecimal("saleqty");
        BigDecimal retailPrice = entryEntity.getBigDecimal("retailprice");
        // Only both values at 0 mean an undiscounted line; a line where only one of them is 0
        // keeps its values.
        if (entryEntity.getBigDecimal("discountprice").signum() == 0 && entryEntity.getBigDecimal("discountrate").signum() == 0) {
            // 未打折：折后价为零售价
            entryEntity.set("discountprice", retailPrice);
            entryEntity.set("discountrate", HUNDRED);
        }
        // amount is the price before any discount, so retail 200 times quantity 3 gives 600.00.
        entryEntity.set("amount", round(retailPrice.multiply(qty)));
        // Net 170 × 3 = 510, minus a manual discount of 10 and a coupon of 20, gives a balance of
        // 480.00.
        BigDecimal balAmount = round(netAmount(entryEntity).subtract(discounts(entryEntity)));
        entryEntity.set("balamount", balAmount);
        // Real price is the balance per unit, so 480 / 3 gives 160.00; a quantity of 0 gives 0.
        entryEntity.set("realprice", qty.signum() == 0 ? BigDecimal.ZERO : round(balAmount.divide(qty, 10, RoundingMode.HALF_UP)));
        entryEntity.set("sumsharediscount", sum(entryEntity, "manualdiscount", "promotiondiscount", "coupondiscount", "integraldistamount", "giftdiscountamount"));
        // promotiondiscount is counted in both totals.
        entryEntity.set("sumdiscountamount", sum(entryEntity, "stddiscountamount", "notincomedisamount", "promotiondiscount"));
        // Non-booking lines receive the whole balance and skip the deposit split.
        if (!entryEntity.getBoolean("isbook")) {
            entryEntity.set("linereceivableamount", balAmount);
            return;
        }
        BigDecimal deposit;
        // The edited field decides which side of the split is given; everything else is derived
        // from it below.
        switch (key) {
            case "deposit":
                deposit = entryEntity.getBigDecimal("deposit");
                break;
            case "finalpayment":
                // A balance of 480 and a final payment of 80 give a deposit of 400.
                deposit = balAmount.subtract(entryEntity.getBigDecimal("finalpayment"));
                break;
            case "finalpaymentscale":
                // A final-payment scale of 25 on a balance of 480 gives a deposit of 360.00.
                deposit = round(balAmount.multiply(HUNDRED.subtract(entryEntity.getBigDecimal("finalpaymentscale"))).divide(HUNDRED));
                break;
            case "depositscale":
                deposit = round(balAmount.multiply(entryEntity.getBigDecimal("depositscale")).divide(HUNDRED));
                break;
            default:
                // 其余变化按定金比例（未设比例时保留定金，但不超过实收）
                BigDecimal scale = entryEntity.getBigDecimal("depositscale");
                // With scale 0, a deposit of 500 and a balance of 480, the deposit is cut to 480.
                deposit = scale.signum() != 0 ? round(balAmount.multiply(scale).divide(HUNDRED)) : entryEntity.getBigDecimal("deposit").min(balAmount);
                break;
        }
        // The scale is recomputed from the final deposit so the two stay consistent; a balance of
        // 0 gives 0 here and 100 for the final-payment scale.
        BigDecimal depositScale = balAmount.signum() == 0 ? BigDecimal.ZERO : round(deposit.multiply(HUNDRED).divide(balAmount, 10, RoundingMode.HALF_UP));
        entryEntity.set("deposit", deposit);
        entryEntity.set("depositscale", depositScale);
        entryEntity.set("finalpayment", balAmount.subtract(deposit));
        entryEntity.set("finalpaymentscale", HUNDRED.subtract(depositScale));
        // Booking lines are charged only the deposit now.
        entryEntity.set("linereceivableamount", deposit);
    }

    /**
     * 定金校验（改定金或手工折扣时）：定金须在 0 到实收之间；单据已收款时先请用户确认，旧值暂存于页面缓存
     *
     * @return 提示语，通过为 null
     */
    public static String depositChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value) {
        if ("manualdiscount".equals(key)) {
            if (!entryEntity.getBoolean("isbook")) {
                return null;
            }
            // The balance after the edit gives back the old manual discount and takes the new one.
            // With net 500, discounts 30 (including a manual discount of 10) and a new manual
            // discount of 50, the balance is 430, which must not fall below the deposit.
            BigDecimal balAmount = netAmount(entryEntity).subtract(discounts(entryEntity)).add(entryEntity.getBigDecimal("manualdiscount")).subtract(value);
            return entryEntity.getBigDecimal("deposit").compareTo(balAmount) > 0 ? "折扣后实收金额不能小于定金。" : null;
        }
        return checkPart(view, dataEntity, entryEntity, key, value, "定金", "depositChange");
    }

    /**
     * 定金比例校验：0 到 100
     */
    public static String depositScaleChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value) {
        return checkScale(view, dataEntity, entryEntity, key, value, "定金比例", "depositScaleChange");
    }

    /**
     * 尾款校验：0 到实收之间
     */
    public static String finalPaymentChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value) {
        return checkPart(view, dataEntity, entryEntity, key, value, "尾款", "finalPaymentChange");
    }

    /**
     * 尾款比例（0 到 100）或实收金额（0 到折后金额）校验
     */
    public static String finalPaymentScaleChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value) {
        if ("balamount".equals(key)) {
            if (value.signum() < 0) {
                return "实收金额不能小于0。";
            }
            // A typed balance may range from 0 up to the net amount, since updateSaleAmountFields
            // turns the difference into a manual discount.
            return value.compareTo(netAmount(entryEntity)) > 0 ? "实收金额不能大于折后金额。" : null;
        }
        return checkScale(view, dataEntity, entryEntity, key, value, "尾款比例", "finalPaymentScaleChange");
    }

    /** 定金、尾款须在 0 到实收之间，通过时已收款的单据先请用户确认 */
    private static String checkPart(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value, String name,
            String callBackId) {
        if (value.signum() < 0) {
            return name + "不能小于0。";
        }
        if (value.compareTo(entryEntity.getBigDecimal("balamount")) > 0) {
            return name + "不能大于实收金额。";
        }
        // Confirmation is raised only after the range checks pass, and null is returned before the
        // user answers.
        confirmIfPaid(view, dataEntity, entryEntity, key, callBackId);
        return null;
    }

    /** 比例须在 0 到 100 之间，通过时已收款的单据先请用户确认 */
    private static String checkScale(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value, String name,
            String callBackId) {
        // Both 0 and 100 are accepted.
        if (value.signum() < 0 || value.compareTo(HUNDRED) > 0) {
            return name + "必须在0到100之间。";
        }
        confirmIfPaid(view, dataEntity, entryEntity, key, callBackId);
        return null;
    }

    /**
     * 手工折扣校验：不小于 0，不大于扣除其他折让后的金额
     */
    public static String manualDiscountChanged(DynamicObject dataEntity, DynamicObject entryEntity, String key, BigDecimal value) {
        if (value.signum() < 0) {
            return "手工折扣不能小于0。";
        }
        // The current manual discount is given back; net 500 with discounts 30, including a manual
        // discount of 10, allows up to 480.
        BigDecimal available = netAmount(entryEntity).subtract(discounts(entryEntity)).add(entryEntity.getBigDecimal("manualdiscount"));
        return value.compareTo(available) > 0 ? "手工折扣不能大于实收金额。" : null;
    }

    /**
     * 影响实收的折让（不计收入折扣、标准折扣、小票分摊）校验：不小于 0，不大于该折让原值加实收
     */
    public static String checkBalAmount(DynamicObject entryEntity, String key, BigDecimal value) {
        if (value.signum() < 0) {
            return "折让金额不能小于0。";
        }
        // The cap is the balance plus this discount's current value, the most it can grow before
        // the balance reaches 0; a balance of 480 with a coupon of 20 allows up to 500.
        BigDecimal available = entryEntity.getBigDecimal("balamount").add(entryEntity.getBigDecimal(key));
        return value.compareTo(available) > 0 ? "折让金额不能大于实收金额。" : null;
    }

    /** 单据已有收款时，改定金、尾款须确认：旧值存入页面缓存 PageCache_字段，确认回调按是/否处理 */
    private static void confirmIfPaid(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, String key, String callBackId) {
        // Bills with nothing received skip confirmation.
        if (DynamicObjectUtil.getBigDecimal(dataEntity, "totalrealamount").signum() == 0) {
            return;
        }
        // The old value is kept as plain text under PageCache_ plus the key, for the callback
        // named callBackId; a later edit of the same field overwrites it.
        view.getPageCache().put("PageCache_" + key, entryEntity.getBigDecimal(key).toPlainString());
        view.showConfirm("单据已收款，确定修改金额吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, null));
    }

    private static BigDecimal discountRate(DynamicObject entryEntity) {
        BigDecimal rate = entryEntity.getBigDecimal("discountrate");
        return rate.signum() == 0 ? HUNDRED : rate;
    }

    /** 折后金额：折后价 × 数量 */
    static BigDecimal netAmount(DynamicObject entryEntity) {
        // Falls back to the retail price when both price and rate are 0, as calculateLine does, so
        // validators called before any recompute still see the undiscounted amount.
        BigDecimal price = entryEntity.getBigDecimal("discountprice").signum() == 0 && entryEntity.getBigDecimal("discountrate").signum() == 0
            ? entryEntity.getBigDecimal("retailprice") : entryEntity.getBigDecimal("discountprice");
        return round(price.multiply(entryEntity.getBigDecimal("saleqty")));
    }

    static BigDecimal discounts(DynamicObject entryEntity) {
        return sum(entryEntity, DISCOUNTS);
    }

    private static BigDecimal sum(DynamicObject entryEntity, String... keys) {
        BigDecimal total = BigDecimal.ZERO;
        for (String key : keys) {
            total = total.add(entryEntity.getBigDecimal(key));
        }
        return total;
    }

    static BigDecimal round(BigDecimal value) {
        // Rounds half up to 2 places, so 12.345 becomes 12.35.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 赠品价格（赠品的基准价）：赠品行的零售价，即单据门店在单据业务日期的价格政策价，无价格政策时为条码或商品的零售价。
     * isPromote 时赠品行为促销赠送明细 entryEntity（单据为 dataEntity），否则 dataEntity 本身即为赠品行
     */
    public static BigDecimal getGiftPrice(DynamicObject dataEntity, DynamicObject entryEntity, boolean isPromote) {
        // Goods, barcode, unit and stock type come from the gift row, while the branch and
        // business date always come from dataEntity.
        DynamicObject row = isPromote ? entryEntity : dataEntity;
        Object price = kd.occ.ocpos.common.saleorder.CommonUtils.getRetailPrice(kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "goodsid"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "barcode"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(dataEntity, "salebranchid"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "unit"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(row, "channelstocktypeid"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getDate(dataEntity, "bizdate"), true).get("retailprice");
        // When no retail price is found, the gift price is 0.
        return price == null ? BigDecimal.ZERO : (BigDecimal) price;
    }
}
