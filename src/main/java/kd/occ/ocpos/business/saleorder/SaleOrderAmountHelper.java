/*
 * Spreads each coupon-use row's amount over the goods rows it names, in proportion to each row's
 * share base, and then recalculates every goods row. recalculateShareAmount runs in a fixed order:
 * clear every coupon discount, share each coupon over its rows, then recompute all lines.
 * getRecalculateLineAmountMap lets a caller try a new value for one field on a copy of a row and
 * read the resulting amounts before deciding whether to write them back.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 零售单分摊：用券明细的用券金额按行折后金额比例分摊到其商品行的优惠券折让，再重算各行金额
 */
public final class SaleOrderAmountHelper {

    private SaleOrderAmountHelper() {
    }

    /**
     * 重新计算分摊金额。用券行的商品序号（utgoodsseq，逗号分隔、从 1 起）指向其商品行；最后一行取尾差
     */
    public static void recalculateShareAmount(DynamicObject saleOrder) {
        // The collection is fetched once and passed to every share call, so all coupon rows write
        // into the same goods row objects.
        DynamicObjectCollection goodsEntries = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        // Every coupondiscount is cleared first, so rows that no coupon row names end at zero, and
        // shareBase reads a zeroed coupon field.
        for (DynamicObject goods : goodsEntries) {
            goods.set("coupondiscount", BigDecimal.ZERO);
        }
        for (DynamicObject useTicket : DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "useticketentity")) {
            // rowsBySeq resolves the coupon row's sequence list to goods rows, and share splits
            // utpayamount over them by shareBase. For example, 10 over bases 60 and 40 gives 6 to
            // the first row and the remainder, 4, to the last.
            SaleOrderHelper.share(SaleOrderHelper.rowsBySeq(goodsEntries, DynamicObjectUtil.getString(useTicket, "utgoodsseq")),
                DynamicObjectUtil.getBigDecimal(useTicket, "utpayamount"), "coupondiscount", SaleOrderAmountHelper::shareBase);
        }
        for (DynamicObject goods : goodsEntries) {
            // Lines are recalculated only after every coupon has been shared, so a row named by
            // several coupon rows is totalled once with all of its shares.
            SaleAmountHelper.calculateLine(goods, "");
        }
    }

    /**
     * 商品行某一金额字段取新值后重算的行金额（该字段、金额、实收、实际售价、折让合计、定金尾款及应收）
     *
     * @param isSet 是否同时写回商品行；否则只返回结果，由调用方写回
     */
    public static Map<String, BigDecimal> getRecalculateLineAmountMap(DynamicObject goodsEntry, String key, BigDecimal value, boolean isSet) {
        // All work is done on a copy, so goodsEntry is unchanged unless isSet is true.
        DynamicObject line = goodsEntry.copy();
        line.set(key, value);
        SaleAmountHelper.calculateLine(line, key);
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        // The changed key comes first in the map. If it is also one of the fixed fields, the later
        // put only updates its value and the key keeps its first position in the LinkedHashMap.
        for (String field : new String[]{key, "amount", "balamount", "realprice", "sumsharediscount", "sumdiscountamount",
            "deposit", "depositscale", "finalpayment", "finalpaymentscale", "linereceivableamount"}) {
            result.put(field, line.getBigDecimal(field));
        }
        if (isSet) {
            // setData writes every entry of the returned map onto the real goods row.
            SaleAmountHelper.setData(result, goodsEntry);
        }
        return result;
    }

    /** 分摊基数：折后金额减去券以外的折让（券折让已清零） */
    private static BigDecimal shareBase(DynamicObject row) {
        // The base is the row's net amount less its other discounts, so rows with larger remaining
        // value take a larger part of the coupon.
        return SaleAmountHelper.netAmount(row).subtract(SaleAmountHelper.discounts(row));
    }
}
