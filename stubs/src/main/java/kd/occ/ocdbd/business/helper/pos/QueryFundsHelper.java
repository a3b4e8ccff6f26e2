// Replacement for the maker's store fund queries: the day's receipts, non-business receipts, carried balances and adjustments, read from the store.
package kd.occ.ocdbd.business.helper.pos;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public final class QueryFundsHelper {

    private QueryFundsHelper() {
    }

    /** Settled amount of the store's sale orders of that day (finentity rows of the pay way type). */
    public static BigDecimal queryCurrentDayPayAmount(long storeId, long payTypeId, Date date) {
        QFilter filter = new QFilter("salebranchid", "=", storeId).and("finentity.paywaytypeid", "=", payTypeId);
        return sum(QueryServiceHelper.query("ocpos_saleorder", "finentity.settleamount as amount", day(filter, "bizdate", date).toArray()));
    }

    /** Amount of the store's non-business cash bills (ocpos_nobusiness) paid that day with the pay way type. */
    public static BigDecimal queryNoBusinessAmount(long storeId, Date date, long payTypeId) {
        QFilter filter = new QFilter("branch", "=", storeId).and("nobusinessentry.paytype", "=", payTypeId);
        return sum(QueryServiceHelper.query("ocpos_nobusiness", "nobusinessentry.payamount as amount",
            day(filter, "nobusinessentry.paydate", date).toArray()));
    }

    /** Balance left on the store's latest receipt row of the pay way type before that day, 0 for none. */
    public static BigDecimal queryPastReceiptAmount(long storeId, long payTypeId, Date date) {
        QFilter filter = new QFilter("receiptentry.store", "=", storeId).and("receiptentry.paytype", "=", payTypeId)
            .and("receiptentry.receiptdate", "<", DateUtil.getDayStart(date));
        return first(QueryServiceHelper.query("ocpos_receipt", "receiptentry.todaybalanceamount as amount, receiptentry.receiptdate as day",
            filter.toArray(), "day desc", 1));
    }

    /** What audited adjustments of the store moved that day into the pay way type, less what they moved out of it. */
    public static BigDecimal getAdjustAmount(long storeId, long payTypeId, Date date) {
        QFilter filter = day(new QFilter("billstatus", "=", "C").and("adjustentry.store", "=", storeId), "adjustentry.adjustdate", date);
        BigDecimal in = sum(QueryServiceHelper.query("ocpos_adjustment", "adjustentry.outamount as amount",
            filter.copy().and("adjustentry.inpaytype", "=", payTypeId).toArray()));
        BigDecimal out = sum(QueryServiceHelper.query("ocpos_adjustment", "adjustentry.outamount as amount",
            filter.copy().and("adjustentry.outpaytype", "=", payTypeId).toArray()));
        return in.subtract(out);
    }

    /** Today's balance on the store's latest payment bill row of the pay way type before that day, 0 for none. */
    public static BigDecimal queryBeforeRetainAmount(long storeId, Date date, long payTypeId) {
        QFilter filter = new QFilter("paystore", "=", storeId).and("paymententry.paytype", "=", payTypeId).and("paydate", "<", DateUtil.getDayStart(date));
        return first(QueryServiceHelper.query("ocpos_payment", "paymententry.todaybalapayamt as amount, paydate as day",
            filter.toArray(), "day desc", 1));
    }

    /** The day's receipts and non-business receipts of a payment row, less what was deposited of them. */
    public static BigDecimal queryDifferencePayment(DynamicObject paymentEntry) {
        return paymentEntry.getBigDecimal("samedaypayamt").add(paymentEntry.getBigDecimal("samedaynopayamt"))
            .subtract(paymentEntry.getBigDecimal("curbizfundamt")).subtract(paymentEntry.getBigDecimal("curbiznofundamt"));
    }

    /** What a payment row keeps today: the retained amount less its deposit, and the day's difference. */
    public static BigDecimal queryTodayBalancePayAmount(DynamicObject paymentEntry) {
        return paymentEntry.getBigDecimal("beforebalapayamt").subtract(paymentEntry.getBigDecimal("beforebalafundamt"))
            .add(queryDifferencePayment(paymentEntry));
    }

    /**
     * Refills a payment row's deposit rows (depositenery) with the banks of the store's bank account
     * setup (ocdbd_bankaccountcfg.bankentry), those of one fund org or, for 0, all; each deposit takes
     * the row's pay way type.
     */
    public static void showBankAccount(DynamicObject paymentEntry, long storeId, long fundOrgId) {
        DynamicObjectCollection deposits = paymentEntry.getDynamicObjectCollection("depositenery");
        deposits.clear();
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ocdbd_bankaccountcfg", "bankentry",
            new QFilter("store", "=", storeId).toArray());
        if (config == null) {
            return;
        }
        for (DynamicObject bank : config.getDynamicObjectCollection("bankentry")) {
            if (fundOrgId != 0L && DynamicObjectUtils.getPkValue(bank, "fundorg") != fundOrgId) {
                continue;
            }
            DynamicObject deposit = deposits.addNew();
            deposit.set("bankaccountid", bank.get("bank"));
            deposit.set("fundorg", bank.get("fundorg"));
            deposit.set("deposittype", paymentEntry.get("paytype"));
        }
    }


    /** The filter, narrowed to the date field falling on the given day. */
    static QFilter day(QFilter filter, String field, Date date) {
        Calendar next = Calendar.getInstance();
        next.setTime(DateUtil.getDayStart(date));
        next.add(Calendar.DAY_OF_MONTH, 1);
        return filter.and(field, ">=", DateUtil.getDayStart(date)).and(field, "<", next.getTime());
    }

    static BigDecimal sum(DynamicObjectCollection rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal("amount"));
        }
        return total;
    }

    private static BigDecimal first(DynamicObjectCollection rows) {
        return rows.isEmpty() ? BigDecimal.ZERO : rows.get(0).getBigDecimal("amount");
    }
}
