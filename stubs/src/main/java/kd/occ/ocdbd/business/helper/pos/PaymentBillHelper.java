// Replacement for the maker's payment bill service: makes or refreshes a store's payment bill of a day from the store's fund records.
package kd.occ.ocdbd.business.helper.pos;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public final class PaymentBillHelper {

    private PaymentBillHelper() {
    }

    /**
     * The store's payment bill (ocpos_payment) of the day, made when there is none: one row per pay way
     * type the day's sale orders or non-business bills took, in the store's currency with the store's
     * bank deposit rows, and every row's amounts and balances queried afresh.
     */
    public static void autoPaymentBill(long storeId, Date date) {
        DynamicObject store = BusinessDataServiceHelper.loadSingle(storeId, "ocdbd_channel");
        Date day = DateUtil.getDayStart(date);
        QFilter sameDay = QueryFundsHelper.day(new QFilter("paystore", "=", storeId), "paydate", day);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("ocpos_payment", "id", sameDay.toArray());
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("ocpos_payment");
            bill.set("billno", DynamicObjectUtils.getString(store, "number") + "-" + new SimpleDateFormat("yyyyMMdd").format(day));
            bill.set("billstatus", "A");
            bill.set("paystore", store);
            bill.set("org", store.get("saleorg"));
            bill.set("paydate", day);
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("paymententry");
        Set<Long> payTypes = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            payTypes.add(DynamicObjectUtils.getPkValue(row, "paytype"));
        }
        for (Long payTypeId : dayPayTypes(storeId, day)) {
            if (payTypes.add(payTypeId)) {
                DynamicObject row = rows.addNew();
                row.set("paytype", BusinessDataServiceHelper.loadSingle(payTypeId, "ocdbd_paywaytype"));
                row.set("paycurrency", store.get("currency"));
                QueryFundsHelper.showBankAccount(row, storeId, 0L);
            }
        }
        for (DynamicObject row : rows) {
            long payTypeId = DynamicObjectUtils.getPkValue(row, "paytype");
            row.set("paymentdate", day);
            row.set("samedaypayamt", QueryFundsHelper.queryCurrentDayPayAmount(storeId, payTypeId, day));
            row.set("samedaynopayamt", QueryFundsHelper.queryNoBusinessAmount(storeId, day, payTypeId));
            row.set("beforebalapayamt", QueryFundsHelper.queryBeforeRetainAmount(storeId, day, payTypeId));
            row.set("diffpatmentamt", QueryFundsHelper.queryDifferencePayment(row));
            row.set("todaybalapayamt", QueryFundsHelper.queryTodayBalancePayAmount(row));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** Pay way types of the store's sale order settlements and non-business payments of the day. */
    private static Set<Long> dayPayTypes(long storeId, Date day) {
        Set<Long> payTypes = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ocpos_saleorder", "finentity.paywaytypeid as paytype",
                QueryFundsHelper.day(new QFilter("salebranchid", "=", storeId), "bizdate", day).toArray())) {
            payTypes.add(row.getLong("paytype"));
        }
        for (DynamicObject row : QueryServiceHelper.query("ocpos_nobusiness", "nobusinessentry.paytype as paytype",
                QueryFundsHelper.day(new QFilter("branch", "=", storeId), "nobusinessentry.paydate", day).toArray())) {
            payTypes.add(row.getLong("paytype"));
        }
        payTypes.remove(0L);
        return payTypes;
    }
}
