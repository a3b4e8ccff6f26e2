/*
 * Drives the payment bill plugin and three day-level payment forms through scripted sessions, then
 * checks the model, lookups, saves and notices that come back. Two builders splice one fixed funds
 * fixture into a script: store 11's sales, its non-business income, its bank account setup and
 * yesterday's bill. payment adds the bill's entry layout and field defaults, while dayForm only
 * names the form, its store reference and its plugin. Each test passes extra bill records and a
 * step list, runs the script through Run.script or Run.error and reads the returned JSON. The
 * bills argument must be empty or start with a comma, because it continues the ocpos_payment array
 * that FUNDS leaves open.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The payment bill and the forms that make, update and survey payment bills. */
class PaymentFormsTest {

    /** Today store 11 took 80 cash and 30 card in sales and 5 cash outside business; yesterday's bill kept 12 cash. */
    private static final String FUNDS = "'bd_bank': [{'id': 81, 'name': 'Bank 1'}],"
        + "'ocdbd_bankaccountcfg': [{'id': 90, 'store': 11, 'bankentry': [{'bank': 81, 'fundorg': 20}]}],"
        + "'ocpos_saleorder': [{'id': 1, 'salebranchid': 11, 'bizdate': '" + Data.TODAY + "',"
        + " 'finentity': [{'paywaytypeid': 1, 'settleamount': 80.0}, {'paywaytypeid': 2, 'settleamount': 30.0}]}],"
        + "'ocpos_nobusiness': [{'id': 2, 'branch': 11, 'nobusinessentry': [{'paytype': 1, 'paydate': '" + Data.TODAY + "', 'payamount': 5.0, 'paycurrency': 7}]}],"
        + "'ocpos_payment': [{'id': 3, 'billno': 'P-OLD', 'paystore': 11, 'org': 20, 'paydate': '" + Data.YESTERDAY + "',"
        + " 'paymententry': [{'paytype': 1, 'todaybalapayamt': 12.0}]}";

    /**
     * Builds a payment bill script in which paymententry starts with one row, and depositenery and
     * paymentstring are child entries under each payment row. A new bill defaults to today's date
     * and the number P-NEW. The "]" after bills closes the ocpos_payment array that FUNDS leaves
     * open, so bills is either empty or starts with a comma.
     */
    private static String payment(String bills, String steps) {
        return "{'data': {" + Data.STORE + "," + FUNDS + bills + "]},"
            + "'refs': {" + Data.STORE_REFS + ", 'ocdbd_bankaccountcfg.bank': 'bd_bank', 'ocpos_payment.paystore': 'ocdbd_channel',"
            + " 'ocpos_payment.payer': 'ocdbd_channeluser', 'ocpos_payment.org': 'bos_org', 'ocpos_payment.paypart': 'bos_adminorg',"
            + " 'ocpos_payment.paytype': 'ocdbd_paywaytype', 'ocpos_payment.paycurrency': 'bd_currency', 'ocpos_payment.deposittype': 'ocdbd_paywaytype',"
            + " 'ocpos_payment.bankaccountid': 'bd_bank'},"
            + "'entries': {'ocpos_payment': {'paymententry': {'rows': 1, 'fields': ['paytype', 'paymentdate', 'paycurrency', 'samedaypayamt',"
            + "  'samedaynopayamt', 'beforebalapayamt', 'curbizfundamt', 'curbiznofundamt', 'beforebalafundamt', 'todaybalapayamt', 'diffpatmentamt', 'guestabjamt']},"
            + " 'depositenery': {'parent': 'paymententry', 'fields': ['deposittype', 'bankaccountid', 'depositamt', 'depositnoamt', 'beforedepositamt']},"
            + " 'paymentstring': {'parent': 'paymententry', 'fields': ['stringamount']}}},"
            + "'fields': {'ocpos_payment': {'paydate': {'default': '" + Data.TODAY + "'}, 'billno': {'default': 'P-NEW'}}},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_payment', 'kind': 'bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.PaymentBillPlugin'], 'steps': [" + steps + "]}";
    }

    /**
     * The day's cash row traces as sales 80 plus non-business 5 minus the 60 deposited, a
     * difference of 25. Yesterday's balance of 12 plus that 25 gives today's balance of 37. Steps
     * run in order, so the deposit is set on row 0 before the payer lookup, the second row and the
     * bank lookup.
     */
    @Test
    void paymentBillFetchesTheDaysAmountsForAPayTypeAndSavesAsTheStoresOnlyBillOfTheDay() {
        // Bill 4 is a same-day bill of store 11 that carries the same number, P-NEW, as the form.
        // Saving deletes it and stores one bill, which is what "deleted" and "saved" check below.
        JSONObject result = Run.script(payment(",{'id': 4, 'billno': 'P-NEW', 'paystore': 11, 'org': 20, 'paydate': '" + Data.TODAY + "'}",
            "{'set': 'paytype', 'value': 1, 'row': 0}, {'set': 'depositamt', 'value': 60.0, 'row': 0, 'parentRow': 0},"
            + "{'f7': 'payer'}, {'op': 'addrow'}, {'f7': 'paytype', 'row': 1}, {'f7': 'bankaccountid'}, {'set': 'paytype', 'value': 2, 'row': 1}, {'op': 'save'}"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("Store A", model.getJSONObject("paystore").getString("name"));
        assertEquals(31, model.getJSONObject("payer").getIntValue("id"));
        assertEquals("Sales Org", model.getJSONObject("org").getString("name"));
        assertEquals("Front desk", model.getJSONObject("paypart").getString("name"));
        JSONObject cash = model.getJSONArray("paymententry").getJSONObject(0);
        assertEquals("CNY", cash.getJSONObject("paycurrency").getString("number"));
        assertEquals(Data.TODAY + " 00:00:00", cash.getString("paymentdate"));
        assertEquals(80.0, cash.getDoubleValue("samedaypayamt"));
        assertEquals(5.0, cash.getDoubleValue("samedaynopayamt"));
        assertEquals(12.0, cash.getDoubleValue("beforebalapayamt"));
        assertEquals(60.0, cash.getDoubleValue("curbizfundamt"));
        assertEquals(25.0, cash.getDoubleValue("diffpatmentamt"));
        assertEquals(37.0, cash.getDoubleValue("todaybalapayamt"));
        JSONObject deposit = cash.getJSONArray("depositenery").getJSONObject(0);
        assertEquals("Bank 1", deposit.getJSONObject("bankaccountid").getString("name"));
        assertEquals("Cash", deposit.getJSONObject("deposittype").getString("name"));
        // The card row fetches 30, the sales amount for pay type 2, and its deposit row takes the
        // deposit type Card to match the row's pay type.
        JSONObject card = model.getJSONArray("paymententry").getJSONObject(1);
        assertEquals(30.0, card.getDoubleValue("samedaypayamt"));
        assertEquals("Card", card.getJSONArray("depositenery").getJSONObject(0).getJSONObject("deposittype").getString("name"));
        // The lookups come back in step order. The payer lookup offers users 31 and 32. The second
        // row's pay type lookup offers only type 2 while row 0 already holds type 1. The bank
        // account lookup offers the one bank, 81, that is configured for store 11.
        JSONArray f7 = result.getJSONArray("f7");
        assertEquals("[31,32]", f7.getJSONObject(0).getString("rows"));
        assertEquals("[2]", f7.getJSONObject(1).getString("rows"));
        assertEquals("[81]", f7.getJSONObject(2).getString("rows"));
        Run.same("[{\"entity\":\"ocpos_payment\",\"id\":4}]", result.getString("deleted"));
        assertEquals(1, result.getJSONArray("saved").size());
    }

    /**
     * Two deposit rows are made: the first holds 40, the second holds 5 not counted as business
     * and 12 from before. Deleting the first leaves only the second. The totals then trace as 80 +
     * 5 - 0 - 5 = 80 for the difference and 12 - 12 + 80 = 80 for today's balance, so the removed
     * 40 no longer counts.
     */
    @Test
    void depositRowsAddedOrRemovedRollUpIntoTheirPaymentRow() {
        // Setting the pay type already gives payment row 0 its deposit row 0, as the first test
        // also relies on. With row 0 selected, newentrydeposit therefore adds deposit row 1.
        JSONObject result = Run.script(payment("", "{'set': 'paytype', 'value': 1, 'row': 0}, {'select': 'paymententry', 'rows': [0]},"
            + "{'op': 'newentrydeposit'}, {'set': 'depositamt', 'value': 40.0, 'row': 0, 'parentRow': 0},"
            + "{'set': 'depositnoamt', 'value': 5.0, 'row': 1, 'parentRow': 0}, {'set': 'beforedepositamt', 'value': 12.0, 'row': 1, 'parentRow': 0},"
            + "{'op': 'deleteentrydeposit', 'entry': 'depositenery', 'rows': [0]}"));
        JSONObject cash = result.getJSONObject("model").getJSONArray("paymententry").getJSONObject(0);
        JSONArray deposits = cash.getJSONArray("depositenery");
        assertEquals(1, deposits.size());
        assertEquals("Cash", deposits.getJSONObject(0).getJSONObject("deposittype").getString("name"));
        assertEquals(0.0, cash.getDoubleValue("curbizfundamt"));
        assertEquals(5.0, cash.getDoubleValue("curbiznofundamt"));
        assertEquals(12.0, cash.getDoubleValue("beforebalafundamt"));
        assertEquals(80.0, cash.getDoubleValue("diffpatmentamt"));
        assertEquals(80.0, cash.getDoubleValue("todaybalapayamt"));
    }

    /**
     * Three refusals are checked. The first is a second payment row left without a pay type. The
     * second is a submit where row 1 has an adjustment of 3 but no detail rows and row 2's
     * adjustment of 4 differs from its detail total of 1; both messages come joined in one error.
     * The third is a save while store 11 already has today's bill P-4, whose number differs from
     * the form's P-NEW.
     */
    @Test
    void paymentRowsNeedAPayTypeAndAdjustmentsTheirDetailsAndTheDayOneBill() {
        assertTrue(Run.error(payment("", "{'op': 'addrow'}, {'set': 'paytype', 'value': 1, 'row': 0}, {'op': 'save'}"))
            .endsWith("收款信息第2行的\"收款方式类型\"不能为空,请重新编辑"));
        String error = Run.error(payment("", "{'set': 'paytype', 'value': 1, 'row': 0}, {'set': 'guestabjamt', 'value': 3.0, 'row': 0},"
            + "{'op': 'addrow'}, {'set': 'paytype', 'value': 2, 'row': 1}, {'set': 'guestabjamt', 'value': 4.0, 'row': 1},"
            + "{'addRow': 'paymentstring', 'parentRow': 1}, {'set': 'stringamount', 'value': 1.0, 'row': 0, 'parentRow': 1}, {'op': 'submit'}"));
        assertTrue(error.endsWith("收款信息第1行的\"调整明细\"不能为空,请重新编辑。收款信息第2行的\"调整金额\"与\"调整明细总金额\"不相等,请重新编辑。"), error);
        assertTrue(Run.error(payment(",{'id': 4, 'billno': 'P-4', 'paystore': 11, 'paydate': '" + Data.TODAY + "'}", "{'op': 'save'}"))
            .endsWith("已存在当日门店缴款单：P-4"));
    }

    /**
     * Builds a script for a form that works on a store and a date rather than on a bill. As with
     * payment, bills must be empty or start with a comma so that it continues the open
     * ocpos_payment array.
     */
    private static String dayForm(String form, String plugin, String bills, String steps) {
        return "{'data': {" + Data.STORE + "," + FUNDS + bills + "]}, 'refs': {" + Data.STORE_REFS + ", 'ocdbd_bankaccountcfg.bank': 'bd_bank',"
            + " '" + form + ".store': 'ocdbd_channel'}, 'context': {'userId': 100, 'orgId': 20}, 'form': '" + form + "',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat." + plugin + "'], 'steps': [" + steps + "]}";
    }

    /**
     * The store lookup offers only store 11, and the button builds and saves the bill, then closes
     * the form. The bill number is a fixed prefix followed by today's date without dashes. With no
     * deposit on the cash row, its balance is 12 + 80 + 5 = 97. The card row takes bank 81 as its
     * deposit account and keeps the full 30 as its difference.
     */
    @Test
    void autoBillMakesTheStoresPaymentBillOfTheDayAndCloses() {
        JSONObject result = Run.script(dayForm("ocpos_payment_autobill", "PaymentAutoBillFormPlugin", "",
            "{'f7': 'store'}, {'set': 'date', 'value': '" + Data.TODAY + "'}, {'click': 'button'}"));
        assertEquals("[11]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertTrue(result.getBooleanValue("closed"));
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("S01-" + Data.TODAY.replace("-", ""), bill.getString("billno"));
        JSONArray rows = bill.getJSONArray("paymententry");
        assertEquals(2, rows.size());
        assertEquals("Cash", rows.getJSONObject(0).getJSONObject("paytype").getString("name"));
        assertEquals(5.0, rows.getJSONObject(0).getDoubleValue("samedaynopayamt"));
        assertEquals(97.0, rows.getJSONObject(0).getDoubleValue("todaybalapayamt"));
        assertEquals("Bank 1", rows.getJSONObject(1).getJSONArray("depositenery").getJSONObject(0).getJSONObject("bankaccountid").getString("name"));
        assertEquals(30.0, rows.getJSONObject(1).getDoubleValue("diffpatmentamt"));
    }

    /**
     * Without a store and a date, the auto-bill form shows one notice and stays open. The update
     * form, with its store cleared, shows one tip per missing field, cancels the confirm operation
     * and saves nothing.
     */
    @Test
    void autoBillAndUpdateNeedAStoreAndADate() {
        JSONObject auto = Run.script(dayForm("ocpos_payment_autobill", "PaymentAutoBillFormPlugin", "", "{'click': 'button'}"));
        assertEquals("门店与日期不能为空。", auto.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertFalse(auto.getBooleanValue("closed"));
        JSONObject update = Run.script(dayForm("ocpos_payment_update", "PaymentUpdateFormPlugin", "", "{'set': 'store', 'value': null}, {'op': 'confirm'}"));
        Run.same("[{\"type\":\"tip\",\"text\":\"请输入门店信息\"},{\"type\":\"tip\",\"text\":\"请输入日期信息\"}]", update.getString("notifications"));
        assertTrue(update.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        assertEquals("[]", update.getString("saved"));
    }

    /**
     * Today's bill 5 has 50 deposited in cash, so 80 + 5 - 50 gives a difference of 35 and 12 + 35
     * gives today's balance of 47. Bill 6, dated tomorrow with no sales, is saved after it, with
     * 47 carried in as its opening balance and kept as its closing one.
     */
    @Test
    void paymentUpdateRecountsTheStoresBillsFromTheDateCarryingEachDaysBalance() {
        JSONObject result = Run.script(dayForm("ocpos_payment_update", "PaymentUpdateFormPlugin",
            ",{'id': 5, 'paystore': 11, 'paydate': '" + Data.TODAY + "', 'paymententry': [{'paytype': 1, 'paycurrency': 7, 'curbizfundamt': 50.0}]},"
            + " {'id': 6, 'paystore': 11, 'paydate': '" + LocalDate.now().plusDays(1) + "', 'paymententry': [{'paytype': 1}]}",
            "{'set': 'date', 'value': '" + Data.TODAY + "'}, {'op': 'confirm'}"));
        assertTrue(result.getBooleanValue("closed"));
        JSONArray saved = result.getJSONArray("saved");
        assertEquals(2, saved.size());
        JSONObject today = saved.getJSONObject(0).getJSONObject("record").getJSONArray("paymententry").getJSONObject(0);
        assertEquals(80.0, today.getDoubleValue("samedaypayamt"));
        assertEquals(5.0, today.getDoubleValue("samedaynopayamt"));
        assertEquals(12.0, today.getDoubleValue("beforebalapayamt"));
        assertEquals(35.0, today.getDoubleValue("diffpatmentamt"));
        assertEquals(47.0, today.getDoubleValue("todaybalapayamt"));
        JSONObject tomorrow = saved.getJSONObject(1).getJSONObject("record").getJSONArray("paymententry").getJSONObject(0);
        assertEquals(47.0, tomorrow.getDoubleValue("beforebalapayamt"));
        assertEquals(47.0, tomorrow.getDoubleValue("todaybalapayamt"));
    }

    /**
     * Stores 11 and 12 pay automatically and store 13 does not, so the total is 2. Only bills with
     * status C count as paid. From a start date two days back, store 11 lacks d2, and store 12
     * lacks yesterday and today because its bill for today has status A. These gaps give the three
     * unpaid rows checked below. The script keeps a %s so that each run can insert its own steps.
     */
    @Test
    void paymentDetailCountsTheAutoPayingStoresAndListsTheirUnpaidDays() {
        String d1 = LocalDate.now().minusDays(1).toString();
        String d2 = LocalDate.now().minusDays(2).toString();
        String script = "{'data': {'ocdbd_channel': [{'id': 11, 'name': 'Store A'}, {'id': 12, 'name': 'Store B'}, {'id': 13, 'name': 'Store C'}],"
            + "'bos_org': [{'id': 20, 'name': 'Org A'}, {'id': 21, 'name': 'Org B'}], 'perm_userorg': [{'id': 1, 'user': 100, 'org': 20}],"
            + "'ocpos_store_sysparam': [{'id': 61, 'org': 20, 'branch': 11, 'isautopaymentbill': true}, {'id': 62, 'org': 20, 'branch': 12, 'isautopaymentbill': true},"
            + " {'id': 63, 'org': 20, 'branch': 13, 'isautopaymentbill': false}],"
            + "'ocpos_payment': [{'id': 3, 'org': 20, 'paystore': 11, 'billstatus': 'C', 'paydate': '" + Data.TODAY + "'},"
            + " {'id': 4, 'org': 20, 'paystore': 11, 'billstatus': 'C', 'paydate': '" + d1 + "'},"
            + " {'id': 5, 'org': 20, 'paystore': 12, 'billstatus': 'C', 'paydate': '" + d2 + "'},"
            + " {'id': 6, 'org': 20, 'paystore': 12, 'billstatus': 'A', 'paydate': '" + Data.TODAY + "'}]},"
            + "'refs': {'ocpos_paymentdetail.org': 'bos_org', 'ocpos_paymentdetail.branch': 'ocdbd_channel',"
            + " 'ocpos_store_sysparam.branch': 'ocdbd_channel', 'ocpos_payment.paystore': 'ocdbd_channel'},"
            + "'entries': {'ocpos_paymentdetail': {'entryentity': ['branch', 'date']}}, 'controls': {'filterap': 'Container'},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_paymentdetail',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.PaymentDetailFormPlugin'], 'steps': [%s]}";
        // Querying before any org is chosen gives a notice and leaves cardap hidden. The same run
        // shows that the start date defaults to thirty days back.
        JSONObject noOrg = Run.script(String.format(script, "{'click': 'querybutton'}"));
        assertEquals("请输入销售组织。", noOrg.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertFalse(noOrg.getJSONObject("controls").getJSONObject("cardap").getBooleanValue("visible"));
        JSONObject result = Run.script(String.format(script, "{'f7': 'org'}, {'set': 'org', 'value': [20]},"
            + "{'set': 'startdate', 'value': '" + d2 + "'}, {'click': 'querybutton'}, {'click': 'unpaystore'}"));
        assertEquals(LocalDate.now().minusDays(30) + " 00:00:00", noOrg.getJSONObject("model").getString("startdate"));
        assertEquals("[20]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertEquals("2", Run.text(result, "total"));
        assertEquals("2", Run.text(result, "count"));
        assertEquals("2", Run.text(result, "uncount"));
        assertTrue(result.getJSONObject("controls").getJSONObject("filterap").getBooleanValue("collapse"));
        JSONArray unpaid = result.getJSONObject("model").getJSONArray("entryentity");
        assertEquals(3, unpaid.size());
        assertEquals("Store B", unpaid.getJSONObject(0).getJSONObject("branch").getString("name"));
        assertEquals(Data.TODAY + " 00:00:00", unpaid.getJSONObject(0).getString("date"));
        assertEquals(d1 + " 00:00:00", unpaid.getJSONObject(1).getString("date"));
        assertEquals("Store A", unpaid.getJSONObject(2).getJSONObject("branch").getString("name"));
        assertEquals(d2 + " 00:00:00", unpaid.getJSONObject(2).getString("date"));
    }

    /**
     * Clearing the start date and then asking for unpaid stores gives a notice and leaves channeap
     * hidden.
     */
    @Test
    void paymentDetailUnpaidStoresAskForTheStartDateWhenItIsCleared() {
        JSONObject result = Run.script("{'data': {'bos_org': [{'id': 20, 'name': 'Org A'}]}, 'refs': {'ocpos_paymentdetail.org': 'bos_org'},"
            + "'entries': {'ocpos_paymentdetail': {'entryentity': ['branch', 'date']}}, 'controls': {'filterap': 'Container'},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_paymentdetail',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.PaymentDetailFormPlugin'],"
            + "'steps': [{'set': 'org', 'value': [20]}, {'set': 'startdate', 'value': null}, {'click': 'unpaystore'}]}");
        assertEquals("请输入开始日期。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertFalse(result.getJSONObject("controls").getJSONObject("channeap").getBooleanValue("visible"));
    }
}
