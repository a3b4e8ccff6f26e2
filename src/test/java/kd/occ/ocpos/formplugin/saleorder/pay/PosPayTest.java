/*
 * Runs each device pay plugin on the ocpos_pospay form, whose parent is pay record 5 with 100.37
 * due, and checks what it sends and returns. script seeds order SO1, the store's wipe-zero setting
 * and payment flow 9. Flow 9's interfacedata holds the original trade fields that refunds quote.
 * Params give haspayamount 100.37 and payflowid 9, and refund tests add saleoption '0' with an
 * orderno, paytime or paywayid. The plugin leaves its device request as a JSON string in
 * customcontrolap's data, which request parses. A 'custom' step stands for the device answering,
 * optionally with an answer object. Tests check the request fields, the saved log whose content is
 * the request text, and the object returned to the parent.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** Bank POS and device scan dialogs: the request goes to the device behind the custom control, its answer back to the parent. */
class PosPayTest {

    /**
     * Today's date at a fixed time, so the same-day refund branch is taken whenever the tests run.
     */
    static final String TODAY = LocalDate.now() + " 10:00:00";

    /** Order SO1 of org 20 and store 11 (wipe-zero mode 1: drop the cents); payment flow 9 paid 100.37 by card. */
    static final String ORDER = "'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'bizorgid': 20, 'salebranchid': 11, 'currencyid': 7}],"
        + "'bos_org': [{'id': 20}], 'ocdbd_channel': [{'id': 11}], 'bd_currency': [{'id': 7}],"
        + "'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 0, 'wipezeromode': '1'}],"
        + "'ocdbd_paymentflow': [{'id': 9, 'settleamount': 100.37, 'interfacedata': '{\"data\": {\"traceNo\": \"T1\", \"authNo\": \"A1\","
        + " \"tranDate\": \"1201\", \"tranTime\": \"1010\", \"transDate\": \"1201\", \"refer\": \"R1\"}}'}]";

    static final String ORDER_REFS = "'ocpos_saleorder.bizorgid': 'bos_org', 'ocpos_saleorder.salebranchid': 'ocdbd_channel',"
        + "'ocpos_saleorder.currencyid': 'bd_currency'";

    /**
     * params is appended after payflowid, so it must be empty or start with a comma. controls
     * gives each control its type so the plugins can find the custom control, the code field and
     * the OK button.
     */
    private static String script(String plugin, String params, String steps) {
        return "{'data': {" + ORDER + ", 'ocpos_salepay': [{'id': 5, 'needpayamount': 100.37}]}, 'refs': {" + ORDER_REFS + "},"
            + "'controls': {'customcontrolap': 'CustomControl', 'qrcode': 'TextEdit', 'btnok': 'Button'}, 'form': 'ocpos_pospay', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay." + plugin + "'],"
            + "'params': {'entityid': 'ocpos_saleorder', 'Id': 1, 'haspayamount': 100.37, 'payflowid': 9" + params + "},"
            + "'parent': {'form': 'ocpos_salepay', 'kind': 'bill', 'pk': 5}, 'steps': [" + steps + "]}";
    }

    /**
     * script is kept separate so a test can edit the raw text before running it (see the
     * haspayamount replacement below).
     */
    private static JSONObject run(String plugin, String params, String steps) {
        return Run.script(script(plugin, params, steps));
    }

    /** The request the device holds. */
    static JSONObject request(JSONObject result) {
        // The control's data holds a JSON string, not an object, so it is parsed here. Tests that
        // expect no request check the control directly instead.
        return JSONObject.parseObject(result.getJSONObject("controls").getJSONObject("customcontrolap").getString("data"));
    }

    /** The first notification's text. */
    static String error(JSONObject result) {
        return result.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void abcPosSendsTheWipedAmountAndHandsTheDevicesNotPaidAnswerBack() {
        // Under wipe mode 1 the due of 100.37 is sent as "100.30", formatted to two decimals.
        // Closing while the device is busy shows a message and leaves the dialog open.
        JSONObject result = run("SaleOrderAbcPosPlugin", "", "{'click': 'btnok'}, {'close': true}");
        assertEquals("S01", request(result).getString("tranType"));
        assertEquals("100.30", request(result).getString("payAmt"));
        assertEquals("支付中,请勿关闭", result.getJSONArray("messages").getString(0));
        assertFalse(result.getBooleanValue("closed"));

        // A device answer with no payload is returned as code "-1" with pay way 22 and the full
        // amount due. The dialog closes after saving two records.
        result = run("SaleOrderAbcPosPlugin", "", "{'click': 'btnok'}, {'custom': 'customcontrolap'}");
        JSONObject returned = result.getJSONObject("returned");
        assertEquals("-1", returned.getString("code"));
        assertEquals(22, returned.getJSONObject("data").getIntValue("payway"));
        assertEquals(100.37, returned.getJSONObject("data").getDoubleValue("needpayamount"));
        assertTrue(result.getBooleanValue("closed"));
        assertEquals(2, result.getJSONArray("saved").size());
    }

    @Test
    void abcScanRefundsByTheOriginalReferenceAndReturnsThePaidAnswer() {
        // saleoption '0' with orderno N7 makes a refund. The logged request quotes N7 as
        // ogReferNum, and the "00" answer is returned with pay way 31.
        JSONObject result = run("SaleOrderAbcScanPlugin", ", 'saleoption': '0', 'orderno': 'N7'",
            "{'click': 'btnok'}, {'custom': 'customcontrolap', 'answer': {'code': '00', 'data': {'amount': 10037}}}");
        // The first saved record is the log, and its content is the request's JSON text, so fields
        // are matched with contains.
        JSONObject log = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertTrue(log.getString("content").contains("\"tranType\":\"R21\""));
        assertTrue(log.getString("content").contains("\"ogReferNum\":\"N7\""));
        assertEquals("00", result.getJSONObject("returned").getString("code"));
        assertEquals(31, result.getJSONObject("returned").getJSONObject("data").getIntValue("payway"));
    }

    @Test
    void bocPosVoidsASameDayFullRefundAndReturnsOtherRefundsWithTheOriginalTrade() {
        // A same-day paytime voids the trade by invoice number (tranType 01). An earlier paytime
        // returns it (05), quoting trace number and time from flow 9's interfacedata (T1, 1010).
        JSONObject same = request(run("SaleOrderBocPosPlugin", ", 'saleoption': '0', 'orderno': 'V1', 'paytime': '" + TODAY + "'", "{'click': 'btnok'}"));
        assertEquals("01", same.getString("tranType"));
        assertEquals("V1", same.getString("ogInvoiceNo"));
        JSONObject later = request(run("SaleOrderBocPosPlugin", ", 'saleoption': '0', 'orderno': 'V1', 'paytime': '2020-01-02 10:00:00'", "{'click': 'btnok'}"));
        assertEquals("05", later.getString("tranType"));
        assertEquals("T1", later.getString("ogTraceNo"));
        assertEquals("1010", later.getString("ogTranTime"));
    }

    @Test
    void bocScanPaysAsSoonAsTheCodeIsScanned() {
        // Setting the code field sends the request at once. An empty value only raises the
        // notification.
        JSONObject result = run("SaleOrderBocScanPlugin", "", "{'set': 'qrcode', 'value': 'Q1'}");
        assertEquals("00", request(result).getString("tranType"));
        assertEquals("Q1", request(result).getString("qrCode"));
        assertEquals("请扫描手机条码", error(run("SaleOrderBocScanPlugin", "", "{'set': 'qrcode', 'value': ''}")));
    }

    @Test
    void bocScanOkWithNothingScannedAsksForTheCode() {
        // OK with no code scanned raises the notification and never writes a request to the custom
        // control.
        JSONObject result = run("SaleOrderBocScanPlugin", "", "{'click': 'btnok'}");
        assertEquals("请扫描手机条码", error(result));
        assertEquals(null, result.getJSONObject("controls").getJSONObject("customcontrolap"));
    }

    @Test
    void ccbPosReturnsAnEarlierDaysPaymentByDateAndReference() {
        // An earlier day's refund uses settleType 02 and gives paytime's date as yyyyMMdd, with
        // orderno as the old reference.
        JSONObject data = request(run("SaleOrderCcbPosPlugin", ", 'saleoption': '0', 'orderno': 'R9', 'paytime': '2020-01-02 10:00:00'", "{'click': 'btnok'}"));
        assertEquals("02", data.getString("settleType"));
        assertEquals("20200102", data.getString("oldDate"));
        assertEquals("R9", data.getString("txtOldRefSys"));
    }

    @Test
    void ccbScanPaysWithSettleType60AndClosesOnTheAnswer() {
        // The amount typed in (20) is sent as payAmt. Once the device answers, pay way 28 is
        // returned.
        JSONObject result = run("SaleOrderCcbScanPlugin", "", "{'set': 'payamount', 'value': 20}, {'click': 'btnok'}");
        assertEquals("60", request(result).getString("settleType"));
        assertEquals("20", request(result).getString("payAmt"));
        result = run("SaleOrderCcbScanPlugin", "", "{'click': 'btnok'}, {'custom': 'customcontrolap'}");
        assertEquals(28, result.getJSONObject("returned").getJSONObject("data").getIntValue("payway"));
    }

    @Test
    void umsPosRefundsByTheFlowsDateAndAddsTheYearToTheAnswersDate() {
        // The refund quotes refer R1 from flow 9. The answer's MMdd date "0102" is returned with
        // the current year in front.
        JSONObject result = run("SaleOrderUmsPosPlugin", ", 'saleoption': '0', 'paytime': '2020-01-02 10:00:00'",
            "{'click': 'btnok'}, {'custom': 'customcontrolap', 'answer': {'code': '00', 'data': {'transDate': '0102'}}}");
        JSONObject log = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertTrue(log.getString("content").contains("\"oldRefTrans\":\"R1\""));
        assertEquals(LocalDate.now().getYear() + "0102", result.getJSONObject("returned").getJSONObject("data").getString("transDate"));
    }

    @Test
    void stageRefundBuildsTheBanksRequestAndClosesWithItsStagePayWay() {
        // paywayid 35 refunded on the same day gives a V01 request quoting orderno S5. paywayid 36
        // with no paytime logs tranType 08 and returns 36 as the pay way.
        JSONObject result = run("SaleOrderStageRefundPlugin", ", 'saleoption': '0', 'paywayid': 35, 'orderno': 'S5', 'paytime': '" + TODAY + "'",
            "{'click': 'btnok'}");
        assertEquals("V01", request(result).getString("tranType"));
        assertEquals("S5", request(result).getString("ogSerialNum"));
        result = run("SaleOrderStageRefundPlugin", ", 'saleoption': '0', 'paywayid': 36", "{'click': 'btnok'}, {'custom': 'customcontrolap'}");
        assertTrue(result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("content").contains("\"tranType\":\"08\""));
        assertEquals(36, result.getJSONObject("returned").getJSONObject("data").getIntValue("payway"));
    }

    @Test
    void theAmountMustBePositiveWithinWhatIsDueAndSomethingMustBeDue() {
        // A zero amount, and 200 against 100.37 due, are each rejected before any request is sent.
        assertEquals("支付金额应大于0。", error(run("SaleOrderCcbPosPlugin", "", "{'set': 'payamount', 'value': 0}, {'click': 'btnok'}")));
        assertEquals("支付金额不能大于还需支付金额。", error(run("SaleOrderCcbPosPlugin", "", "{'set': 'payamount', 'value': 200}, {'click': 'btnok'}")));
        // The replace relies on the exact text script writes. With haspayamount 0.0 nothing is
        // due, so OK only notifies and no request is written.
        JSONObject result = Run.script(script("SaleOrderCcbPosPlugin", ", 'saleoption': '0', 'orderno': 'R9'", "{'set': 'payamount', 'value': 5}, {'click': 'btnok'}")
            .replace("'haspayamount': 100.37", "'haspayamount': 0.0"));
        assertEquals("还需支付金额为0，请勿操作。", error(result));
        assertEquals(null, result.getJSONObject("controls").getJSONObject("customcontrolap"));
    }
}
