/*
 * Runs SaleOrderRefundInfoPlugin on ocpos_salereturnpay, whose parent is return bill 2 with source
 * order 1. DATA seeds that order's two payment flows, cash 60 and WeChat 40, and a role with three
 * main buttons. script varies the biztype ('B' for the sourced return, 'N' for the unsourced one)
 * and the negative receivable. Refunds arrive as child dialogs closing with negative amounts, and
 * their payflowid ties each refund to a source flow. Tests read the proposed refund per source
 * row, the forms opened, the model's needpayamount, messages and the saved write-backs. Run.error
 * captures the text of a thrown exception.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The refund dialog of a sale return: what each pay way of the source order may give back, the refunds and their write-back. */
class RefundInfoDialogTest {

    /** Source order 1 was paid 60 in cash (flow 5000000009) and 40 by WeChat (flow 5000000010); cheque 12 was not used. */
    private static final String DATA = "'ocdbd_paymode': [{'id': 3, 'number': 'cashpay', 'name': 'Cash'}, {'id': 12, 'number': 'cheque', 'name': 'Cheque'},"
        + " {'id': 1, 'number': 'wechatpay', 'name': 'WeChat', 'iselectronicpay': true}],"
        + "'ocdbd_cashierrole': [{'id': 50, 'paymodeentity': [{'payway': 3, 'displaytype': 'main'}, {'payway': 1, 'displaytype': 'main'},"
        + " {'payway': 12, 'displaytype': 'main'}]}], 'bd_currency': [{'id': 7, 'name': 'CNY'}], 'ocpos_saleorder': [{'id': 1, 'billno': 'SO1'}],"
        + "'ocdbd_paymentflow': [{'id': 5000000009, 'billid': 1, 'settlement': 3, 'settleamount': 60, 'payoption': '1', 'currency': 7},"
        + " {'id': 5000000010, 'billid': 1, 'settlement': 1, 'settleamount': 40, 'payoption': '1', 'currency': 7}]";

    private static JSONObject run(String bizType, String receivable, String steps) {
        return Run.script(script(bizType, receivable, steps));
    }

    /**
     * Kept apart from run so Run.error can take the raw script text.
     */
    private static String script(String bizType, String receivable, String steps) {
        String p = "'ocpos_salereturnpay.";
        // payrecords holds one row per source pay way with its refundable amounts.
        // returnpayrecords holds the refunds made, each tied back to its source flow.
        return "{'data': {" + DATA + ", 'ocpos_saleorder_return': [{'id': 2, 'billno': 'SR1', 'biztype': '" + bizType + "', 'sourcebillid': 1,"
            + " 'currencyid': 7, 'salestatus': 'A', 'receivableamount': " + receivable + ", 'totalrealamount': 0}]},"
            + "'refs': {" + PayInfoDialogTest.REFS + ", 'ocpos_saleorder_return.currencyid': 'bd_currency', " + p + "currency': 'bd_currency',"
            + p + "payway': 'ocdbd_paymode', " + p + "paycurrency': 'bd_currency', " + p + "returnpayway': 'ocdbd_paymode',"
            + p + "returncurrency': 'bd_currency', 'ocpos_saleorder_return.setllementid': 'ocdbd_paymode'},"
            + "'entries': {'ocpos_salereturnpay': {'payrecords': ['payway', 'paywayname', 'showamount', 'paybackamount', 'hasrefundamount',"
            + " 'paycurrency', 'payflowid', 'isrefundedthistimes'], 'returnpayrecords': ['returnpayway', 'hasreturnamount', 'returncurrency',"
            + " 'returnstatus', 'srcpayflowid', 'retcardno', 'refundmap']}},"
            + "'form': 'ocpos_salereturnpay', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.SaleOrderRefundInfoPlugin'],"
            + "'params': {'Id': 2, 'cashierid': 50, 'biztype': '" + bizType + "'},"
            + "'parent': {'form': 'ocpos_saleorder_return', 'kind': 'bill', 'pk': 2}, 'steps': [" + steps + "]}";
    }

    /**
     * The cash refund dialog closes under its own key, 'casecustomclose'. refundmap assigns the
     * -60 to source flow 5000000009.
     */
    private static final String CASH_BACK = "{'closed': 'casecustomclose', 'recordIn': ['payway'], 'data': {'payway': {'id': 3, 'name': 'Cash'},"
        + " 'showamount': -60, 'returncashamount': 0.0, 'paycurrency': 7, 'payflowid': 5000000009, 'refundmap': '{\"5000000009\":-60}'}}";

    /**
     * amount is spliced in as a JSON number, negative for a refund.
     */
    private static String wechatBack(String amount) {
        return "{'closed': 'elec_paymentclose', 'recordIn': ['payway'], 'data': {'payway': {'id': 1, 'name': 'WeChat', 'iselectronicpay': true},"
            + " 'showamount': " + amount + ", 'paycurrency': 7, 'payflowid': 5000000010}}";
    }

    /**
     * Row 0 is the cash flow and row 1 the WeChat flow, in the order of the seeded flows.
     */
    private static double refund(JSONObject result, int row) {
        return result.getJSONObject("model").getJSONArray("payrecords").getJSONObject(row).getDoubleValue("paybackamount");
    }

    private static JSONObject params(JSONObject result, int form) {
        return result.getJSONArray("forms").getJSONObject(form).getJSONObject("params");
    }

    @Test
    void cashAndWeChatGiveBackWhatTheyTookAndTheRefundIsWrittenBack() {
        // With -100 due, each source way proposes its whole payment negated (-60 and -40), and
        // both refunds together clear the due.
        JSONObject result = run("B", "-100", "{'click': 'btn_paymode_1'}, " + CASH_BACK + ", {'click': 'btn_paymode_2'}, " + wechatBack("-40")
            + ", {'op': 'returnpay'}");
        assertEquals(-60, refund(result, 0));
        assertEquals(-40, refund(result, 1));
        // Cheque (button 3) is disabled because no source flow used it.
        assertFalse(PayInfoDialogTest.button(result, 3).getBooleanValue("enable"));
        assertEquals(-60, params(result, 0).getIntValue("needpayamount"));
        assertEquals("ocpos_wechatpay", result.getJSONArray("forms").getJSONObject(1).getString("formId"));
        assertEquals(-40, params(result, 1).getIntValue("haspayamount"));
        assertEquals(0, result.getJSONObject("model").getIntValue("needpayamount"));
        // Save order: [0] the new cash flow with payoption "0", [1] source flow 5000000009 marked
        // fully refunded, and [4] the return bill settled at -100.
        JSONArray saved = result.getJSONArray("saved");
        JSONObject flow = saved.getJSONObject(0).getJSONObject("record");
        assertEquals("0", flow.getString("payoption"));
        assertEquals(-60, flow.getIntValue("settleamount"));
        JSONObject source = saved.getJSONObject(1).getJSONObject("record");
        assertEquals(-60, source.getIntValue("refundamount"));
        assertTrue(source.getBooleanValue("isallrefund"));
        JSONObject bill = saved.getJSONObject(4).getJSONObject("record");
        assertEquals("S", bill.getString("salestatus"));
        assertEquals(-100, bill.getIntValue("totalrealamount"));
        assertEquals("Success", result.getString("returned"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void eachWayRefundsAtMostItsPaymentAndTheRowsMustAddUpToTheReturn() {
        // Worked spread for -70: cash takes up to its -60 first and WeChat gets the remaining -10.
        JSONObject result = run("B", "-70", "");
        assertEquals(-60, refund(result, 0));
        assertEquals(-10, refund(result, 1));
        // Raising WeChat to -30 makes the total -90 against -70, and the next click throws.
        assertEquals("KDBizException: 合计退款金额：-90 不等于应退金额，请修改待退金额。",
            Run.error(script("B", "-70", "{'set': 'paybackamount', 'value': -30, 'row': 1}, {'click': 'btn_paymode_1'}")));
        // Rows of -20 and -50 add up to -70, but -50 exceeds WeChat's -40, so the way's own limit
        // throws.
        assertEquals("KDBizException: 【WeChat】剩余可退金额为-40，请修改退款金额。", Run.error(script("B", "-70",
            "{'set': 'paybackamount', 'value': -20, 'row': 0}, {'set': 'paybackamount', 'value': -50, 'row': 1}, {'click': 'btn_paymode_2'}")));
    }

    @Test
    void theRefundWaitsForEveryWayAndAnUnpaidDeviceBooksNothing() {
        // A "-1" device answer books no refund row. returnpay then notifies that the refund falls
        // short, and nothing is saved.
        JSONObject result = run("B", "-100", "{'closed': 'ccbClose', 'data': {'code': '-1', 'data': {'payway': 24, 'amount': 4000, 'errorDesc': 'not paid'}}},"
            + " {'op': 'returnpay'}");
        assertEquals("-1 not paid", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("退款金额不足，无法结算。", result.getJSONArray("notifications").getJSONObject(1).getString("text"));
        assertEquals(0, result.getJSONObject("model").getJSONArray("returnpayrecords").size());
        assertEquals(0, result.getJSONArray("saved").size());

        // Once the WeChat refund of -40 is done, -60 stays due, the row is flagged as refunded
        // this time, and closing is refused.
        result = run("B", "-100", "{'click': 'btn_paymode_2'}, " + wechatBack("-40") + ", {'close': true}");
        assertEquals(-60, result.getJSONObject("model").getIntValue("needpayamount"));
        assertTrue(result.getJSONObject("model").getJSONArray("payrecords").getJSONObject(1).getBooleanValue("isrefundedthistimes"));
        assertEquals("电子支付已退款成功，不允许关闭", result.getJSONArray("messages").getString(0));
        assertFalse(result.getBooleanValue("closed"));
    }

    @Test
    void aReturnWithoutSourceRefundsItsWholeAmountByAnyWay() {
        // An 'N' return has no source flows, so the whole -80 is due by any way and the cheque
        // button is left enabled. Its form opens with the full amount.
        JSONObject result = run("N", "-80", "{'click': 'btn_paymode_3'}");
        assertEquals(-80, result.getJSONObject("model").getIntValue("needpayamount"));
        assertFalse(result.getJSONObject("controls").getJSONObject("btn_paymode_3").containsKey("enable"));
        assertEquals("支票支付", result.getJSONArray("forms").getJSONObject(0).getString("caption"));
        assertEquals(-80, params(result, 0).getIntValue("needpayamount"));
    }
}
