/*
 * Keeps a store's cash figures consistent across adjustment bills, daily receipt confirmations
 * (ocpos_receipt) and payment bills (ocpos_payment). Auditing or unauditing an adjustment posts
 * its amount into the matching receipt rows. updateReceiptList and updatePaymentList rebuild each
 * day's figures from a start date onward, in date order and saving as they go, so an earlier day
 * is stored before a later one is worked out. Day queries use a half-open range from the start of
 * the day to the start of the next.
 */
package kd.occ.ocpos.business.fundhelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocdbd.business.helper.pos.QueryFundsHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 门店资金：预交金调整的校验与过账、营业外收款查询、缴款单与到账确认的重算
 */
public final class AutoPaymentBillHelper {

    private AutoPaymentBillHelper() {
    }

    /**
     * 预交金调整单的操作处理。保存、提交时校验调整明细，首个不合格行的提示显示在界面上并抛出异常；
     * 审核时把每行调整金额记入同门店、同日期到账确认行的调整金额与今日余额（调整后收款方式类型加，调整前减），
     * 反审核时冲回；其他操作不处理
     *
     * @param operateKey  操作标识
     * @param adjustEntry 调整明细（adjustentry）
     * @param view        预交金调整界面
     */
    public static void handlerAdjustmentBill(String operateKey, DynamicObjectCollection adjustEntry, IFormView view) {
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // Row numbering is one-based so the message matches the row the user sees.
            int row = 1;
            for (DynamicObject entry : adjustEntry) {
                String message = checkAdjustRow(entry);
                if (message != null) {
                    message = String.format("调整明细第%s行%s", row, message);
                    view.showErrorNotification(message);
                    // Only the first failing row is reported, and the exception stops the
                    // operation after the notification is shown.
                    throw new KDBizException(message);
                }
                row++;
            }
        } else if ("audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // Unaudit runs the same posting with the sign flipped, so it exactly reverses an audit
            // of unchanged rows.
            BigDecimal sign = "audit".equals(operateKey) ? BigDecimal.ONE : BigDecimal.ONE.negate();
            for (DynamicObject entry : adjustEntry) {
                BigDecimal amount = DynamicObjectUtil.getBigDecimal(entry, "outamount").multiply(sign);
                long storeId = DynamicObjectUtil.getLong(entry, "store");
                Date date = entry.getDate("adjustdate");
                // Example: auditing 100 from type X to type Y adds 100 to Y's adjustment and
                // balance and subtracts 100 from X's; unaudit does the opposite.
                postToReceipts(storeId, DynamicObjectUtil.getLong(entry, "inpaytype"), date, amount);
                postToReceipts(storeId, DynamicObjectUtil.getLong(entry, "outpaytype"), date, amount.negate());
            }
        }
    }

    /**
     * 调整明细行的校验：门店、调整前后收款方式类型、调整金额必填，调整前后收款方式类型不能相同
     */
    private static String checkAdjustRow(DynamicObject entry) {
        // Checks run in this order and the first failure wins, so a row missing both store and
        // types reports only the store.
        if (DynamicObjectUtil.getLong(entry, "store") == 0L) {
            return "\"门店\"不能为空,请重新编辑";
        }
        long outPayType = DynamicObjectUtil.getLong(entry, "outpaytype");
        long inPayType = DynamicObjectUtil.getLong(entry, "inpaytype");
        if (outPayType == 0L) {
            return "\"调整前收款方式类型\"不能为空,请重新编辑";
        }
        if (inPayType == 0L) {
            return "\"调整后收款方式类型\"不能为空,请重新编辑";
        }
        if (outPayType == inPayType) {
            return "调整前后的收款方式类型不能相同";
        }
        if (DynamicObjectUtil.getBigDecimal(entry, "outamount").signum() == 0) {
            return "\"调整金额\"不能为空,请重新编辑";
        }
        return null;
    }

    /**
     * 把金额记入门店当日该收款方式类型的到账确认行
     */
    private static void postToReceipts(long storeId, long payTypeId, Date date, BigDecimal amount) {
        // Rows without an adjustment date post nothing.
        if (date == null) {
            return;
        }
        for (DynamicObject receipt : BusinessDataServiceHelper.load("ocpos_receipt", "receiptentry",
                receiptFilter(storeId, payTypeId, DateUtil.getDayStart(date)).toArray())) {
            for (DynamicObject row : receipt.getDynamicObjectCollection("receiptentry")) {
                // The query selects whole receipts, so this repeated check updates only the row
                // for this store, type and day and leaves the receipt's other rows alone.
                if (DynamicObjectUtil.getLong(row, "store") == storeId && DynamicObjectUtil.getLong(row, "paytype") == payTypeId
                        && row.getDate("receiptdate") != null && DateUtil.getDayStart(row.getDate("receiptdate")).equals(DateUtil.getDayStart(date))) {
                    row.set("adjustamount", row.getBigDecimal("adjustamount").add(amount));
                    row.set("todaybalanceamount", row.getBigDecimal("todaybalanceamount").add(amount));
                }
            }
            // Each receipt is saved on its own as soon as its rows are updated.
            SaveServiceHelper.save(new DynamicObject[]{receipt});
        }
    }

    private static QFilter receiptFilter(long storeId, long payTypeId, Date day) {
        QFilter filter = new QFilter("receiptentry.store", "=", storeId);
        filter.and("receiptentry.paytype", "=", payTypeId);
        filter.and("receiptentry.receiptdate", ">=", day);
        // The upper bound is exclusive, so a row at exactly midnight of the next day belongs to
        // that next day.
        filter.and("receiptentry.receiptdate", "<", nextDay(day));
        return filter;
    }

    /**
     * 当日营业外收款：门店当日营业外现金收支登记（ocpos_nobusiness）中该收款方式类型、该支付币别的支付金额合计
     */
    public static BigDecimal queryNoBusinessAmount(long storeId, Date date, long payTypeId, long currencyId) {
        Date day = DateUtil.getDayStart(date);
        QFilter filter = new QFilter("branch", "=", storeId);
        filter.and("nobusinessentry.paytype", "=", payTypeId);
        filter.and("nobusinessentry.paycurrency", "=", currencyId);
        filter.and("nobusinessentry.paydate", ">=", day);
        filter.and("nobusinessentry.paydate", "<", nextDay(day));
        // The sum starts at zero, so a day with no records gives 0, not null.
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("ocpos_nobusiness", "nobusinessentry.payamount as payamount", filter.toArray())) {
            amount = amount.add(row.getBigDecimal("payamount"));
        }
        return amount;
    }

    /**
     * 交款单更新：门店自该日起的缴款单按缴款日期先后逐张重算每行的当日收款、当日营业外收款、昨日留存、差异金额与今日留存，
     * 先算的一天的今日留存即后一天的昨日留存
     */
    public static void updatePaymentList(long storeId, Date date) {
        QFilter filter = new QFilter("paystore", "=", storeId);
        filter.and("paydate", ">=", DateUtil.getDayStart(date));
        // Bills load in ascending pay date, so earlier days are recalculated and saved first.
        for (DynamicObject bill : BusinessDataServiceHelper.load("ocpos_payment", "paydate, paymententry", filter.toArray(), "paydate")) {
            Date payDate = bill.getDate("paydate");
            for (DynamicObject row : bill.getDynamicObjectCollection("paymententry")) {
                long payTypeId = DynamicObjectUtil.getLong(row, "paytype");
                // Rows without a payment type are left as they are.
                if (payTypeId == 0L) {
                    continue;
                }
                row.set("samedaypayamt", QueryFundsHelper.queryCurrentDayPayAmount(storeId, payTypeId, payDate));
                row.set("samedaynopayamt", queryNoBusinessAmount(storeId, payDate, payTypeId, DynamicObjectUtil.getLong(row, "paycurrency")));
                row.set("beforebalapayamt", QueryFundsHelper.queryBeforeRetainAmount(storeId, payDate, payTypeId));
                // These two calls receive the row only after the three fields above have been set
                // on it.
                row.set("diffpatmentamt", QueryFundsHelper.queryDifferencePayment(row));
                row.set("todaybalapayamt", QueryFundsHelper.queryTodayBalancePayAmount(row));
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * 到账确认更新：所选门店自该日起的到账行按到账日期先后逐行重算应收、营业外应收、前日余额、调整金额与今日余额
     * （今日余额 = 应收 + 营业外应收 + 前日余额 + 调整金额 - 到账金额 - 手续费 - 应退金额），
     * 先算的一天的今日余额即后一天的前日余额
     */
    public static void updateReceiptList(List<Long> storeIds, Date date) {
        Date day = DateUtil.getDayStart(date);
        QFilter filter = new QFilter("receiptentry.store", "in", storeIds);
        filter.and("receiptentry.receiptdate", ">=", day);
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject receipt : BusinessDataServiceHelper.load("ocpos_receipt", "receiptentry", filter.toArray())) {
            for (DynamicObject row : receipt.getDynamicObjectCollection("receiptentry")) {
                Date receiptDate = row.getDate("receiptdate");
                // The query picks receipts; this check keeps only rows for the chosen stores dated
                // on or after the start day.
                if (storeIds.contains(DynamicObjectUtil.getLong(row, "store")) && receiptDate != null && !receiptDate.before(day)) {
                    rows.add(new DynamicObject[]{receipt, row});
                }
            }
        }
        // Rows from different receipts are put into one date order; the sort is stable, so rows
        // with the same date keep their load order.
        rows.sort(Comparator.comparing(pair -> pair[1].getDate("receiptdate")));
        for (DynamicObject[] pair : rows) {
            DynamicObject row = pair[1];
            long storeId = DynamicObjectUtil.getLong(row, "store");
            long payTypeId = DynamicObjectUtil.getLong(row, "paytype");
            Date receiptDate = row.getDate("receiptdate");
            BigDecimal receivable = QueryFundsHelper.queryCurrentDayPayAmount(storeId, payTypeId, receiptDate);
            BigDecimal unreceivable = QueryFundsHelper.queryNoBusinessAmount(storeId, receiptDate, payTypeId);
            BigDecimal past = QueryFundsHelper.queryPastReceiptAmount(storeId, payTypeId, receiptDate);
            BigDecimal adjust = QueryFundsHelper.getAdjustAmount(storeId, payTypeId, receiptDate);
            row.set("receivableamount", receivable);
            row.set("unreceivableamount", unreceivable);
            row.set("beforebalanceamount", past);
            row.set("adjustamount", adjust);
            // Example: receivable 500, non-business 50, previous balance 100, adjustment -20,
            // received 600, fee 3 and refund 0 give a balance of 27.
            row.set("todaybalanceamount", receivable.add(unreceivable).add(past).add(adjust).subtract(row.getBigDecimal("receiptamount"))
                .subtract(row.getBigDecimal("serviceamount")).subtract(row.getBigDecimal("shouldreturnamount")));
            // The owning receipt is saved after every row, so a receipt with several rows is saved
            // once per row.
            SaveServiceHelper.save(new DynamicObject[]{pair[0]});
        }
    }


    private static Date nextDay(Date day) {
        // One calendar day is added in the default time zone, so a day with a clock change still
        // ends at the next midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
