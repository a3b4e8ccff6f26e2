/*
 * Runs the electronic-pay dialog plugins for AliPay, WeChat, KingDee finance, the generic
 * electronic plugin and UMS scan through scripted host runs against one shared order fixture. Each
 * test first primes the gateway's answer with PayTradeHelper.answer where it needs one. It then
 * calls run with a plugin, extra params and steps, and reads the confirms, saved records, model,
 * controls and returned values from the result. Pay cases pass a positive haspayamount and enter a
 * code. Refund cases pass a negative haspayamount with saleoption '0' and an orderno, then click
 * btnok.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;

/** Payment-code dialogs: the code goes to the payment gateway, which answers "not paid" unless the test sets its answer. */
class ElectronicPayTest {

    /**
     * Builds one script from PosPayTest's order plus pay mode 7, whose two pay way types carry
     * code prefixes. A code of 1301 is expected to come back as type 72, which owns the '13'
     * prefix. The params text is spliced in directly after payflowid, so callers must start it
     * with a comma, and steps must be comma-joined step objects.
     */
    private static JSONObject run(String plugin, String params, String steps) {
        return Run.script("{'data': {" + PosPayTest.ORDER + ", 'ocdbd_paymode': [{'id': 7, 'name': 'Pay', 'paywaytype': [71, 72]}],"
            + "'ocdbd_paywaytype': [{'id': 71, 'codeprefix': '28'}, {'id': 72, 'codeprefix': '10,13'}]},"
            + "'refs': {" + PosPayTest.ORDER_REFS + ", 'ocdbd_paymode.paywaytype': 'ocdbd_paywaytype'},"
            + "'controls': {'qrcode': 'TextEdit'}, 'form': 'ocpos_elecpay', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay." + plugin + "'],"
            + "'params': {'entityid': 'ocpos_saleorder', 'Id': 1, 'paywayid': 7, 'payflowid': 9" + params + "}, 'steps': [" + steps + "]}");
    }

    private static String confirm(JSONObject result) {
        return result.getJSONArray("confirms").getJSONObject(0).getString("message");
    }

    /**
     * Scans the saved list and returns the record of the first entry for the given entity, or null
     * when there is none; the failure cases rely on that null.
     */
    private static JSONObject saved(JSONObject result, String entity) {
        for (Object saved : result.getJSONArray("saved")) {
            if (entity.equals(((JSONObject) saved).getString("entity"))) {
                return ((JSONObject) saved).getJSONObject("record");
            }
        }
        return null;
    }

    @Test
    void aliPayShowsTheGatewaysRefusalAndSendsTheNextCode() {
        // The expected message joins errorMessage and sub_msg with no separator, so E1 and bad
        // code read as E1bad code.
        PayTradeHelper.answer(JSONObject.parseObject("{'success': false, 'errorMessage': 'E1', 'response': {'sub_msg': 'bad code'}}"));
        // Two codes are sent in turn, and the second confirm expects the default not-paid answer
        // rather than the primed one.
        JSONObject result = run("SaleOrderAliPayPlugin", ", 'haspayamount': 50.0",
            "{'set': 'authcode', 'value': '2812'}, {'set': 'authcode', 'value': '2813'}");
        assertEquals("支付失败:E1bad code", confirm(result));
        assertEquals(2, result.getJSONArray("confirms").size());
        assertEquals("支付失败:not paid", result.getJSONArray("confirms").getJSONObject(1).getString("message"));
        // The code field must be empty after a refusal so that the next scan can be entered.
        assertNull(result.getJSONObject("model").get("authcode"));
        assertNull(saved(result, "ocpos_saleorder"));
    }

    @Test
    void wechatPayRecordsAPaidCodeOnTheOrderAndReturnsThePayment() {
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'transaction_id': 'W1'}}"));
        JSONObject result = run("SaleOrderWechatPayPlugin", ", 'haspayamount': 50.0", "{'set': 'authcode', 'value': '1301'}");
        assertEquals("支付成功", confirm(result));
        JSONObject returned = result.getJSONObject("returned");
        // No amount is set, so the returned showamount is the full 50 that is still due.
        assertEquals(50, returned.getIntValue("showamount"));
        assertEquals(72, returned.getJSONObject("paywaytype").getIntValue("id"));
        assertTrue(result.getBooleanValue("closed"));
        // The order's first finentity row settles the 50, and the payment flow keeps the sent code
        // as its orderno.
        JSONArray fin = saved(result, "ocpos_saleorder").getJSONArray("finentity");
        assertEquals(50, fin.getJSONObject(0).getIntValue("settleamount"));
        assertEquals("1301", saved(result, "ocdbd_paymentflow").getString("orderno"));
    }

    @Test
    void kingDeeFinanceRefundsTheOrderNumberOnOk() {
        // No answer is primed here, so the refund meets the default refusal; the code field is
        // disabled for refunds, and the pay log names the order number K1.
        JSONObject result = run("SaleOrderKingDeeFinancePayPlugin", ", 'haspayamount': -20.0, 'saleoption': '0', 'orderno': 'K1'", "{'click': 'btnok'}");
        assertEquals("退款失败:not refunded", confirm(result));
        assertEquals(false, result.getJSONObject("controls").getJSONObject("authcode").getBoolean("enable"));
        assertTrue(saved(result, "ocpos_paylog").getString("content").contains("K1"));
    }

    /**
     * A saleOption of "1" pays 50 by sending code 1301; any other value refunds 20 on order K1 by
     * clicking btnok. The first confirm message is returned.
     */
    private static String refused(String plugin, String saleOption, String response) {
        PayTradeHelper.answer(JSONObject.parseObject("{'success': false, 'errorMessage': 'E2', 'response': " + response + "}"));
        return confirm(run(plugin, "1".equals(saleOption) ? ", 'haspayamount': 50.0" : ", 'haspayamount': -20.0, 'saleoption': '0', 'orderno': 'K1'",
            "1".equals(saleOption) ? "{'set': 'authcode', 'value': '1301'}" : "{'click': 'btnok'}"));
    }

    @Test
    void eachPayWayWordsTheGatewaysRefusalFromItsAnswer() {
        // The same refund wording comes from AliPay's sub_code and from KingDee's invalid
        // refund_fee text. WeChat appends err_code_des, and the generic plugin adds nothing after
        // errorMessage.
        assertEquals("退款失败:E2可退金额不足", refused("SaleOrderAliPayPlugin", "0", "{'sub_code': 'ACQ.REFUND_AMT_NOT_EQUAL_TOTAL', 'sub_msg': 'x'}"));
        assertEquals("支付失败:E2USERPAYING", refused("SaleOrderWechatPayPlugin", "1", "{'return_msg': 'OK', 'err_code_des': 'USERPAYING'}"));
        assertEquals("退款失败:E2可退金额不足", refused("SaleOrderKingDeeFinancePayPlugin", "0", "{'return_msg': 'invalid refund_fee'}"));
        assertEquals("支付失败:E2", refused("SaleOrderElectronicPayPlugin", "1", "{'return_msg': 'x'}"));
    }

    @Test
    void electronicPayChecksTheAmountAgainstWhatIsDueAndItsDirection() {
        // The four checks are: an amount of 60 against 50 due, an amount of 0, a positive amount
        // on a refund, and nothing due at all. PosPayTest.error reads each error.
        assertEquals("支付金额不允许大于还需支付金额。",
            PosPayTest.error(run("SaleOrderElectronicPayPlugin", ", 'haspayamount': 50.0", "{'set': 'amount', 'value': 60}, {'set': 'authcode', 'value': '1'}")));
        assertEquals("支付金额应大于0。",
            PosPayTest.error(run("SaleOrderElectronicPayPlugin", ", 'haspayamount': 50.0", "{'set': 'amount', 'value': 0}, {'set': 'authcode', 'value': '1'}")));
        assertEquals("退款金额应小于0。", PosPayTest.error(run("SaleOrderElectronicPayPlugin", ", 'haspayamount': -20.0, 'saleoption': '0'",
            "{'set': 'amount', 'value': 5}, {'click': 'btnok'}, {'set': 'authcode', 'value': '1'}")));
        assertEquals("还需支付金额为0，无需发起支付。",
            PosPayTest.error(run("SaleOrderElectronicPayPlugin", ", 'haspayamount': 0.0", "{'set': 'authcode', 'value': '1'}")));
    }

    @Test
    void umsScanPaysOnTheScanAndRefundsOnOkAtTheOriginalPayTime() {
        // UMS pays as soon as qrcode is set, and its failure text has no colon before the gateway
        // message.
        assertEquals("支付失败not paid", confirm(run("SaleOrderUmsScanPlugin", ", 'haspayamount': 50.0", "{'set': 'qrcode', 'value': '1301'}")));
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'refund_id': 'U1'}}"));
        // The refund flow is saved with settleamount -20, the original pay time string as given,
        // and srcpayflowid 9 taken from run's payflowid.
        JSONObject result = run("SaleOrderUmsScanPlugin", ", 'haspayamount': -20.0, 'saleoption': '0', 'orderno': 'U0', 'paytime': '2026-01-02 10:00:00'",
            "{'click': 'btnok'}");
        assertEquals("退款成功", confirm(result));
        JSONObject flow = saved(result, "ocdbd_paymentflow");
        assertEquals(-20, flow.getIntValue("settleamount"));
        assertEquals("2026-01-02 10:00:00", flow.getString("paytime"));
        assertEquals(9, flow.getIntValue("srcpayflowid"));
    }

    @Test
    void umsScanSendsTheNextScanAfterARefusal() {
        // Each scan gets its own confirm, and qrcode is cleared after each refusal.
        JSONObject result = run("SaleOrderUmsScanPlugin", ", 'haspayamount': 50.0", "{'set': 'qrcode', 'value': '1301'}, {'set': 'qrcode', 'value': '1302'}");
        assertEquals(2, result.getJSONArray("confirms").size());
        assertNull(result.getJSONObject("model").get("qrcode"));
    }

    @Test
    void umsScanReturnsTheWipedOffCentsWhenTheRoundedAmountIsPaid() {
        // With 100.37 due, one decimal is kept, so 100.3 is paid and the remaining 0.07 comes back
        // as wipeamount.
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'transaction_id': 'U2'}}"));
        JSONObject returned = run("SaleOrderUmsScanPlugin", ", 'haspayamount': 100.37", "{'set': 'qrcode', 'value': '1301'}").getJSONObject("returned");
        assertEquals(100.3, returned.getDoubleValue("showamount"));
        assertEquals(0.07, returned.getDoubleValue("wipeamount"));
    }
}
