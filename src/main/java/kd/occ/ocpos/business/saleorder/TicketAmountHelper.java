/*
 * Computes gift-ticket amounts and checks whether a ticket may be used on a retail order. Most
 * checks read the goods rows through two shared helpers. isApplyGoods decides whether a ticket
 * type covers a row, and goodsAmount picks amount or balamount by the pricing way. getGoodsSeq
 * produces a comma-separated row-number string that getApplyGoodsAmount and getTicketQty later
 * split to pick the same rows. The form-bound checks show an error and clear ticketid through
 * clearTicket when they fail, so they change the view as well as returning false.
 * calcTicketRetAmount prorates a ticket's payment for a return.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 礼券金额计算
 */
public final class TicketAmountHelper {

    private TicketAmountHelper() {
    }

    /**
     * 退货单按票号计算礼券可退金额（负数）：原单该券的支付金额按退货应退占原单应收的比例折算，不超过待退金额
     *
     * @param cardNo           券号
     * @param needRefundAmount 待退金额（负数）
     * @param saleReturn       退货单（含 sourcebillid、receivableamount）
     */
    public static BigDecimal calcTicketRetAmount(String cardNo, BigDecimal needRefundAmount, DynamicObject saleReturn) {
        long sourceBillId = saleReturn.getLong("sourcebillid");
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder", "receivableamount");
        // With no source order the base is zero, so the method returns needRefundAmount unchanged.
        BigDecimal sourceAmount = sourceBill == null ? BigDecimal.ZERO : sourceBill.getBigDecimal("receivableamount");
        BigDecimal ticketAmount = BigDecimal.ZERO;
        // All payment flows of the source order with this card number are summed; if there are
        // none, the sum is zero.
        for (DynamicObject flow : QueryServiceHelper.query("ocdbd_paymentflow", "settleamount",
                new QFilter("billid", "=", sourceBillId).and(new QFilter("cardno", "=", cardNo)).toArray())) {
            ticketAmount = ticketAmount.add(flow.getBigDecimal("settleamount"));
        }
        if (sourceAmount.signum() == 0) {
            return needRefundAmount;
        }
        // Multiplying before dividing keeps precision, and the quotient is rounded to 2 decimals,
        // half up. For example, a ticket payment of 50, a source receivable of 200 and a return
        // receivable of -100 give 50 × 100 / 200 = 25.00, negated to -25.00.
        BigDecimal share = ticketAmount.multiply(saleReturn.getBigDecimal("receivableamount").abs())
                .divide(sourceAmount, 2, RoundingMode.HALF_UP).negate();
        // Both values are negative, so max keeps the smaller refund. With -25.00 and a pending
        // -30, the result is -25.00; with a pending -20, it is -20.
        return share.max(needRefundAmount);
    }

    /**
     * 清空录入的礼券（不触发值改变）
     */
    public static void clearTicket(kd.bos.form.IFormView view) {
        // Between beginInit and endInit the value is set without firing change events. updateView
        // then redraws the field so the cleared value shows.
        view.getModel().beginInit();
        view.getModel().setValue("ticketid", null);
        view.getModel().endInit();
        view.updateView("ticketid");
    }

    /**
     * 礼券币别（ticketcurrencyid，未设为不限）须与单据币别一致
     */
    public static boolean currencyMatch(kd.bos.form.IFormView view, long currencyId, DynamicObject ticket) {
        long ticketCurrencyId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(ticket, "ticketcurrencyid");
        // A zero ticket currency id means the ticket has no currency set, so it matches any order.
        if (ticketCurrencyId == 0L || ticketCurrencyId == currencyId) {
            return true;
        }
        view.showErrorNotification(String.format("礼券编号%s的币别与单据币别不一致。", ticket.getString("number")));
        clearTicket(view);
        return false;
    }

    /**
     * 全部商品行的行号，逗号分隔
     */
    public static String getGoodsSeq(java.util.List<DynamicObject> goodsEntry) {
        return goodsEntry.stream().map(row -> row.getString("seq")).collect(java.util.stream.Collectors.joining(","));
    }

    /**
     * 礼券类型适用（isallgoods，或商品在适用商品 applygoods 中）且按计价方式金额大于 0 的商品行号
     */
    public static String getGoodsSeq(java.util.List<DynamicObject> goodsEntry, DynamicObject ticketType, String newAmtPriceWay) {
        // Rows with a zero or negative amount are left out even when the ticket type covers them.
        return goodsEntry.stream().filter(row -> isApplyGoods(ticketType, row) && goodsAmount(row, newAmtPriceWay).signum() > 0)
            .map(row -> row.getString("seq")).collect(java.util.stream.Collectors.joining(","));
    }

    /**
     * 行号内商品的金额合计：计价方式 1 取原价金额（amount），其他取售价金额（balamount）
     */
    public static BigDecimal getApplyGoodsAmount(java.util.List<DynamicObject> goodsEntry, String newAmtPriceWay, String goodsSeq) {
        // The string is split on commas with no trimming, and each part must equal a row's seq
        // string exactly, so "1, 2" would not match row 2.
        java.util.List<String> seqs = java.util.Arrays.asList(goodsSeq.split(","));
        return goodsEntry.stream().filter(row -> seqs.contains(row.getString("seq")))
            .map(row -> goodsAmount(row, newAmtPriceWay)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 适用金额须达到最低消费金额
     */
    public static boolean isMinConsumeAmount(kd.bos.form.IFormView view, BigDecimal sumAmount, String ticketNo, BigDecimal minConsumeAmount) {
        // An amount exactly equal to the minimum passes.
        if (sumAmount.compareTo(minConsumeAmount) >= 0) {
            return true;
        }
        view.showErrorNotification(String.format("礼券编号%s要求最低消费%s。", ticketNo, minConsumeAmount.stripTrailingZeros().toPlainString()));
        clearTicket(view);
        return false;
    }

    /**
     * 金额单品限定：须有一行适用商品的金额达到单品金额（singleamount）
     */
    public static java.util.Map<Boolean, String> isMatchSingleItemAmt(java.util.List<DynamicObject> goodsEntry, DynamicObject ticketType,
                                                                      String ticketNo, String newAmtPriceWay) {
        BigDecimal limit = ticketType.getBigDecimal("singleamount");
        boolean matched = goodsEntry.stream().anyMatch(row -> isApplyGoods(ticketType, row) && goodsAmount(row, newAmtPriceWay).compareTo(limit) >= 0);
        // The single-entry map's key is the result and its value is the message, which is empty on
        // success. The map is immutable.
        return java.util.Collections.singletonMap(matched, matched ? "" : String.format("礼券编号%s不满足金额单品限定。", ticketNo));
    }

    /**
     * 件数单品限定：须有一行适用商品的数量达到单品件数（singleqty）
     */
    public static java.util.Map<Boolean, String> isMatchSingleItemQty(java.util.List<DynamicObject> goodsEntry, DynamicObject ticketType, String ticketNo) {
        BigDecimal limit = ticketType.getBigDecimal("singleqty");
        boolean matched = goodsEntry.stream().anyMatch(row -> isApplyGoods(ticketType, row) && row.getBigDecimal("saleqty").compareTo(limit) >= 0);
        return java.util.Collections.singletonMap(matched, matched ? "" : String.format("礼券编号%s不满足件数单品限定。", ticketNo));
    }

    /**
     * 当前时间须在礼券生效（starttime）与失效（endtime）时间之间，未设的一端不限
     */
    public static boolean validateEndDate(kd.bos.form.IFormView view, DynamicObject ticket) {
        java.util.Date now = kd.bos.servicehelper.TimeServiceHelper.now();
        java.util.Date start = ticket.getDate("starttime");
        java.util.Date end = ticket.getDate("endtime");
        // Both ends are inclusive, so a ticket whose endtime equals now is still valid.
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /**
     * 符合条件、门店可用且有适用商品的礼券 id
     */
    public static java.util.List<Long> getMemberTicketInfo(QFilter filter, java.util.List<DynamicObject> goodsEntry, long branchId, long memberId,
                                                           String numberFilter) {
        DynamicObject[] tickets = BusinessDataServiceHelper.load("ocdbd_ticketinfo", "id,number,tickettypeid", filter.toArray());
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // Only tickets kept by SaleOrderHelper.getTicketInfosByBranch are checked, and tickets
        // without a type are skipped.
        for (DynamicObject ticket : SaleOrderHelper.getTicketInfosByBranch(tickets, branchId)) {
            DynamicObject ticketType = ticket.getDynamicObject("tickettypeid");
            if (ticketType != null && goodsEntry.stream().anyMatch(row -> isApplyGoods(ticketType, row))) {
                ids.add(ticket.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 可累加使用的张数：类型 1 按适用金额除以单品金额，类型 2 按适用件数除以单品件数，取整
     */
    public static long getTicketQty(java.util.List<DynamicObject> goodsEntry, DynamicObject ticketType, String goodsSeq, String newAmtPriceWay,
                                    String type) {
        java.util.List<String> seqs = java.util.Arrays.asList(goodsSeq.split(","));
        boolean byAmount = "1".equals(type);
        BigDecimal limit = ticketType.getBigDecimal(byAmount ? "singleamount" : "singleqty");
        BigDecimal total = goodsEntry.stream().filter(row -> seqs.contains(row.getString("seq")))
            .map(row -> byAmount ? goodsAmount(row, newAmtPriceWay) : row.getBigDecimal("saleqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // A zero or negative limit returns 0 before dividing, so there is never a division by
        // zero. For example, an applicable amount of 350 with singleamount 100 gives 3, rounding
        // down.
        return limit.signum() <= 0 ? 0L : total.divide(limit, 0, RoundingMode.DOWN).longValue();
    }

    static boolean isApplyGoods(DynamicObject ticketType, DynamicObject goodsRow) {
        // isallgoods covers every row. Otherwise the row's goodsid must equal an fbasedataid in
        // applygoods.
        if (ticketType.getBoolean("isallgoods")) {
            return true;
        }
        long goodsId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(goodsRow, "goodsid");
        return kd.occ.ocbase.common.util.DynamicObjectUtils.getDynamicObjectCollection(ticketType, "applygoods").stream()
            .anyMatch(goods -> goods.getLong("fbasedataid") == goodsId);
    }

    private static BigDecimal goodsAmount(DynamicObject goodsRow, String newAmtPriceWay) {
        // newAmtPriceWay "1" reads amount; any other value, including null, reads balamount.
        return goodsRow.getBigDecimal("1".equals(newAmtPriceWay) ? "amount" : "balamount");
    }
}
