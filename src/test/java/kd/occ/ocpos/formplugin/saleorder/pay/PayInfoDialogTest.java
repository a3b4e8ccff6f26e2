/*
 * Runs SaleOrderPayInfoPlugin on the ocpos_salepay form, opened from sale order bill 1, with
 * cashier role 50 and the receivable each test gives. Steps click pay mode buttons, close child
 * dialogs with data (cash builds the cash dialog's answer), run the ops paybill, creditpay and
 * deleteentry, answer confirms and try to close. Assertions read needpayamount and payrecords from
 * the model, the btn_paymode_N controls, opened forms, notifications, messages and saved records.
 * The helpers note, button and due only pick values out of the result.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The pay dialog of a sale order: the cashier's pay modes, amounts per mode, what is still due, the change and the settlement. */
class PayInfoDialogTest {

    /** Cashier role 50 shows cash (default) and WeChat on the bar and credit under "more"; 24 is a bank POS; order SO1 of store 11 owes the amount given. */
    static final String MODES = "'ocdbd_paymode': [{'id': 3, 'number': 'cashpay', 'name': 'Cash'}, {'id': 7, 'number': 'ignoredecimal', 'name': 'Wipe'},"
        + " {'id': 1, 'number': 'wechatpay', 'name': 'WeChat', 'iselectronicpay': true}, {'id': 15, 'number': 'tosettleaccounts', 'name': 'Credit'},"
        + " {'id': 24, 'number': 'ccbpos', 'name': 'CCB POS'}],"
        + "'ocdbd_cashierrole': [{'id': 50, 'paymodeentity': [{'payway': 3, 'displaytype': 'main', 'isdefault': true},"
        + " {'payway': 1, 'displaytype': 'main'}, {'payway': 15, 'displaytype': 'more'}]}], 'bd_currency': [{'id': 7, 'name': 'CNY'}]";

    /**
     * Maps reference fields to the entities in MODES, so that ids in the data resolve to records
     * such as payway 3 resolving to Cash.
     */
    static final String REFS = "'ocdbd_cashierrole.payway': 'ocdbd_paymode', 'ocdbd_paymentflow.settlement': 'ocdbd_paymode',"
        + " 'ocdbd_paymentflow.currency': 'bd_currency'";

    /**
     * p shortens the pay form's ref keys, and entries declares the pay form's two entry lists with
     * their fields. Params cashierid 50 picks the cashier role from MODES, and data and params are
     * spliced in after existing members, so they must start with a comma.
     */
    private static JSONObject run(String receivable, String data, String params, String steps) {
        String p = "'ocpos_salepay.";
        return Run.script("{'data': {" + MODES + ", 'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'biztype': 'A', 'bizorgid': 20,"
            + " 'salebranchid': 11, 'currencyid': 7, 'salestatus': 'A', 'receivableamount': " + receivable + ", 'totalrealamount': 0}]" + data + "},"
            + "'refs': {" + REFS + ", 'ocpos_saleorder.currencyid': 'bd_currency', " + p + "currency': 'bd_currency', " + p + "payway': 'ocdbd_paymode',"
            + p + "paycurrency': 'bd_currency', 'ocpos_saleorder.setllementid': 'ocdbd_paymode', 'ocdbd_credit_accountinfo.creditruleid': 'ocdbd_credit_rule'},"
            + "'entries': {'ocpos_salepay': {'payrecords': ['payway', 'paywaytype', 'showamount', 'paybackamount', 'paytime', 'paycurrency', 'cardno',"
            + " 'orderno', 'iscandel', 'creditaccountid'], 'entryentity': ['eticketid', 'payamount']}},"
            + "'form': 'ocpos_salepay', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.SaleOrderPayInfoPlugin'],"
            + "'params': {'Id': 1, 'cashierid': 50, 'biztype': 'A', 'salebranchid': 11" + params + "},"
            + "'parent': {'form': 'ocpos_saleorder', 'kind': 'bill', 'pk': 1}, 'steps': [" + steps + "]}");
    }

    /** The cash dialog closing with the amount it settled and the change it gave. */
    static String cash(String amount, String change) {
        // The amount and change are inserted as raw JSON number text, so callers pass values such
        // as "50.0".
        return "{'closed': 'cashcustomclose', 'recordIn': ['payway'], 'data': {'payway': {'id': 3, 'name': 'Cash'}, 'showamount': " + amount
            + ", 'returncashamount': " + change + ", 'paycurrency': 7, 'paytime': '2026-12-15 10:00:00'}}";
    }

    private static String note(JSONObject result) {
        return result.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    static JSONObject button(JSONObject result, int index) {
        return result.getJSONObject("controls").getJSONObject("btn_paymode_" + index);
    }

    /**
     * A missing needpayamount reads as 0, because fastjson's getDoubleValue returns 0 for null.
     */
    private static double due(JSONObject result) {
        return result.getJSONObject("model").getDoubleValue("needpayamount");
    }

    @Test
    void cashWithChangeSettlesTheOrderAndWritesItsPayment() {
        // A receivable of 100 is paid with 100 in cash and 50 change; paybill then settles the
        // order.
        JSONObject result = run("100", "", "", "{'click': 'btn_paymode_1'}, " + cash("100", "50.0") + ", {'op': 'paybill'}");
        // The main modes fill the bar in role order, the third button opens the rest as more
        // modes, and the fourth stays hidden because credit is a more mode. The default mode,
        // cash, shows in red.
        assertEquals("Cash", button(result, 1).getJSONObject("text").getString("zh_CN"));
        assertEquals("#FF0000", button(result, 1).getString("fc"));
        assertEquals("WeChat", button(result, 2).getJSONObject("text").getString("zh_CN"));
        assertEquals("更多支付方式", button(result, 3).getJSONObject("text").getString("zh_CN"));
        assertFalse(button(result, 4).getBooleanValue("visible"));
        JSONObject cashForm = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_cashpay", cashForm.getString("formId"));
        assertEquals(100, cashForm.getJSONObject("params").getIntValue("needpayamount"));
        assertEquals(0, due(result));
        assertEquals(50, result.getJSONObject("model").getIntValue("returncashamount"));
        // The first saved record carries payoption 1. The second is the order, set to status S
        // with totalrealamount 100 and finentity settled by pay mode 3.
        JSONArray saved = result.getJSONArray("saved");
        assertEquals("1", saved.getJSONObject(0).getJSONObject("record").getString("payoption"));
        JSONObject order = saved.getJSONObject(1).getJSONObject("record");
        assertEquals("S", order.getString("salestatus"));
        assertEquals(100, order.getIntValue("totalrealamount"));
        assertEquals(3, order.getJSONArray("finentity").getJSONObject(0).getJSONObject("setllementid").getIntValue("id"));
        assertEquals("Success", result.getString("returned"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void settlingNeedsAPaymentAndTheWholeAmount() {
        // With no pay rows, paybill only notifies. After 60 in cash, 40 is still due, paybill
        // refuses, the close goes through and nothing is saved.
        JSONObject result = run("100", "", "", "{'op': 'paybill'}");
        assertEquals("请选择一种支付方式并支付。", note(result));
        result = run("100", "", "", "{'click': 'btn_paymode_1'}, " + cash("60", "0.0") + ", {'op': 'paybill'}, {'close': true}");
        assertEquals(40, due(result));
        assertEquals("付款金额不足，无法结算。", note(result));
        // with no electronic payment the dialog may be left while money is still due
        assertTrue(result.getBooleanValue("closed"));
        assertEquals(0, result.getJSONArray("saved").size());
    }

    @Test
    void wipeAndCreditRowsLowerTheAmountDueAndTheCreditAccountMustCoverTheCredit() {
        // The store parameter sets wipe mode 1 for org 20, which matches the order's bizorgid.
        // Credit account 500 at branch 11 has a balance of 30, and its rule controls sale orders
        // at grade A.
        String data = ", 'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 0, 'wipezeromode': '1'}],"
            + " 'ocdbd_credit_accountinfo': [{'id': 500, 'name': 'Acc', 'branch': 11, 'limitbalance': 30, 'creditruleid': 600}],"
            + " 'ocdbd_credit_rule': [{'id': 600, 'entity': [{'billid': 'ocpos_saleorder', 'controlgrade': 'A'}]}]";
        // 100.37 due, minus 50 credit and 0.07 wiped, leaves 50.3, which is what the cash dialog
        // is opened with; paying it brings the amount due to 0.
        JSONObject result = run("100.37", data, ", 'creditamount': 50, 'creditaccountid': 500",
            "{'click': 'btn_paymode_1'}, " + cash("50.3", "0.0") + ", {'op': 'paybill'}, {'op': 'creditpay'}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("payrecords");
        assertEquals(50, rows.getJSONObject(0).getIntValue("showamount"));
        assertEquals(0.07, rows.getJSONObject(1).getDoubleValue("showamount"));
        assertEquals(50.3, result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getDoubleValue("needpayamount"));
        assertEquals(0, due(result));
        // paybill refuses because the 50 of credit exceeds the 30 balance. The creditpay op then
        // opens a second form on account 500, and the dialog stays open.
        assertEquals("信用余额不足，目前信用余额30.00，本次结算金额50.00", note(result));
        assertTrue(result.getJSONObject("controls").getJSONObject("creditpay").getBooleanValue("visible"));
        // the credit can be entered again on the store's credit account
        assertEquals(500, result.getJSONArray("forms").getJSONObject(1).getJSONObject("params").getIntValue("creditaccountid"));
        assertFalse(result.getBooleanValue("closed"));
    }

    @Test
    void anUnpaidGatewayChangesNothingAndAPaidElectronicRowCanBeNeitherDeletedNorLeft() {
        // The WeChat dialog closes with a paid row of 40.
        String paid = "{'closed': 'elec_paymentclose', 'recordIn': ['payway'], 'data': {'payway': {'id': 1, 'name': 'WeChat', 'iselectronicpay': true},"
            + " 'showamount': 40, 'paycurrency': 7, 'paytime': '2026-12-15 10:00:00'}}";
        // Closing the WeChat dialog without data leaves 100 due and no rows, and the mode buttons
        // stay enabled; the dialog was opened with haspayamount 100.
        JSONObject result = run("100", "", "", "{'click': 'btn_paymode_2'}, {'closed': 'elec_paymentclose'}");
        assertEquals("ocpos_wechatpay", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals(100, result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getIntValue("haspayamount"));
        assertEquals(100, due(result));
        assertEquals(0, result.getJSONObject("model").getJSONArray("payrecords").size());
        assertTrue(result.getJSONObject("controls").getJSONObject("paymodebtnflex").getBooleanValue("enable"));

        // After 40 is paid, 60 is due. Deleting the electronic row and closing are both refused,
        // and the two messages appear in that order.
        result = run("100", "", "", "{'click': 'btn_paymode_2'}, " + paid + ", {'op': 'deleteentry', 'entry': 'payrecords', 'rows': [0]}, {'close': true}");
        assertEquals(60, due(result));
        assertEquals(1, result.getJSONObject("model").getJSONArray("payrecords").size());
        assertEquals("[\"电子支付及已有支付流水的金额不允许删除。\",\"存在电子支付，不允许关闭\"]", result.getString("messages"));
        assertFalse(result.getBooleanValue("closed"));
    }

    @Test
    void anElectronicPaymentOfTheWipedAmountBooksTheWipedCentsAndSettles() {
        // 100.3 paid plus 0.07 wiped covers 100.37, so nothing is due, a second row is booked on
        // the Wipe mode and the order's saved record shows status S.
        JSONObject result = run("100.37", "", "", "{'closed': 'elec_paymentclose', 'recordIn': ['payway'], 'data': {'payway': {'id': 1, 'name': 'WeChat',"
            + " 'iselectronicpay': true}, 'showamount': 100.3, 'wipeamount': 0.07, 'paycurrency': 7, 'paytime': '2026-12-15 10:00:00'}}, {'op': 'paybill'}");
        assertEquals(0, due(result));
        assertEquals("Wipe", result.getJSONObject("model").getJSONArray("payrecords").getJSONObject(1).getJSONObject("payway").getString("name"));
        assertEquals("S", result.getJSONArray("saved").getJSONObject(2).getJSONObject("record").getString("salestatus"));
    }

    @Test
    void duplicatePayRowsAreAskedAboutBeforeTheOrderIsSettled() {
        String paid = "{'closed': 'elec_paymentclose', 'recordIn': ['payway'], 'data': {'payway': {'id': 1, 'name': 'WeChat', 'iselectronicpay': true},"
            + " 'showamount': 40, 'paycurrency': 7, 'paytime': '2026-12-15 10:00:00'}}";
        // Two identical 40 rows cover the 80 due. paybill asks about duplicates and saves nothing;
        // answering Yes drops one row, leaving 40 due, so the order still isn't saved.
        JSONObject result = run("80", "", "", paid + ", " + paid + ", {'op': 'paybill'}");
        assertEquals("存在重复的支付记录，是否删除重复记录？", result.getJSONArray("confirms").getJSONObject(0).getString("message"));
        assertEquals(0, result.getJSONArray("saved").size());
        result = run("80", "", "", paid + ", " + paid + ", {'op': 'paybill'}, {'confirm': 'paybill', 'result': 'Yes'}");
        assertEquals(1, result.getJSONObject("model").getJSONArray("payrecords").size());
        assertEquals(40, due(result));
        assertEquals(0, result.getJSONArray("saved").size());
    }

    @Test
    void aBankPosPaymentIsBookedOnTheOrderOnlyWhenTheDeviceAnswersPaid() {
        // A bank POS answer template with the result code filled in by format. The device amount
        // 4000 books as 40, because the amount due falls from 100 to 60.
        String answer = "{'closed': 'ccbClose', 'data': {'code': '%s', 'data': {'payway': 24, 'amount': 4000, 'needpayamount': 100,"
            + " 'cardNo': '6222', 'trace': 'T1', 'refer': 'R1', 'errorDesc': 'not paid'}}}";
        // Code -1 shows the code and errorDesc, leaves 100 due and saves nothing.
        JSONObject result = run("100", "", "", String.format(answer, "-1"));
        assertEquals("-1 not paid", note(result));
        assertEquals(100, due(result));
        assertEquals(0, result.getJSONArray("saved").size());

        // Code 00 books the 40. The flow takes trace as orderno and refer as tradereference, and
        // the order's finentity row is settled by pay mode 24.
        result = run("100", "", "", String.format(answer, "00"));
        assertEquals(60, due(result));
        JSONObject flow = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(40, flow.getIntValue("settleamount"));
        assertEquals("T1", flow.getString("orderno"));
        assertEquals("R1", flow.getString("tradereference"));
        JSONObject order = result.getJSONArray("saved").getJSONObject(1).getJSONObject("record");
        assertEquals(24, order.getJSONArray("finentity").getJSONObject(0).getJSONObject("setllementid").getIntValue("id"));
    }
}
