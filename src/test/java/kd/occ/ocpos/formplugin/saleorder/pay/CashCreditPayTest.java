/*
 * Runs the sale-order payment dialogs (cash, credit, customer compensation, credit customer, gift
 * ticket refund and pay-way picking), each through its own plugin on a scripted form. run joins
 * PosPayTest's shared order data with a store parameter row and per-test data, refs and params,
 * then applies the steps. That parameter row sets org 20, a maximum change of 60 and wipe-zero
 * mode 1. cash and credit wrap run with their own entity refs and default params. Tests read the
 * model, the returned values, messages and saved records, and whether the dialog closed.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.occ.ocbase.common.enums.PaymentModeEnum;

/** Cash, credit (on account), compensation and gift ticket refund dialogs, and the customer of a credit sale. */
class CashCreditPayTest {

    /** Store 30000000000 (a long id, as the host's) gives at most 60 change. */
    private static final String BRANCH = "30000000000";

    /**
     * The data, refs and params fragments are spliced in right after existing entries, so each
     * caller's fragment must start with a comma or be empty.
     */
    private static JSONObject run(String form, String plugin, String data, String refs, String params, String steps) {
        return Run.script("{'data': {" + PosPayTest.ORDER + ", 'ocdbd_paymode': [{'id': 1}, {'id': 3}], 'ocdbd_channel': [{'id': 11, 'isenablecredit': true}],"
            + "'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 0, 'wipezeromode': '1', 'iscontrolcashreturn': true, 'maxcashreturn': 60}]" + data + "},"
            + "'refs': {" + PosPayTest.ORDER_REFS + refs + "}, 'fields': {'" + form + "': {'org': {'default': 20}}}, 'form': '" + form + "',"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay." + plugin + "'], 'controls': {'btnok': 'Button'},"
            + "'params': {'entityid': 'ocpos_saleorder', 'Id': 1, 'salebranchid': " + BRANCH + params + "}, 'steps': [" + steps + "]}");
    }

    private static JSONObject cash(String params, String steps) {
        // Cash runs for bizorgid 20, whose store parameter row supplies the 60 change limit, in
        // currency 7.
        return run("ocpos_cashpay", "SaleOrderCashPayPlugin", "", ", 'ocpos_cashpay.payway': 'ocdbd_paymode', 'ocpos_cashpay.org': 'bos_org'",
            ", 'bizorgid': 20, 'paycurrencyid': 7" + params, steps);
    }

    @Test
    void cashPayGivesTheOverpaymentBackAsChange() {
        // Paying 150 against 100.37 due gives change 150 - 100.37 = 49.63, while the shown amount
        // stays the due 100.37.
        JSONObject result = cash(", 'saleoption': '1', 'needpayamount': 100.37, 'paywayid': 3", "{'set': 'amount', 'value': 150}, {'click': 'btnok'}");
        JSONObject returned = result.getJSONObject("returned");
        assertEquals("100.37", returned.getString("showamount"));
        assertEquals("49.63", returned.getString("returncashamount"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void cashPayLimitsChangeOverpaymentAndTheDirection() {
        // Change of 170 - 100 = 70 exceeds the 60 limit, so it is refused and the amount is reset
        // to the due 100.
        JSONObject result = cash(", 'saleoption': '1', 'needpayamount': 100.0, 'paywayid': 3", "{'set': 'amount', 'value': 170}, {'click': 'btnok'}");
        assertEquals("超过最大找零金额，请重新输入", PosPayTest.error(result));
        assertEquals(100, result.getJSONObject("model").getIntValue("amount"));
        // With pay way 1 even 101 against 100 due is refused as exceeding what is still due.
        assertEquals("其他支付方式支付金额不允许大于还需支付金额",
            PosPayTest.error(cash(", 'saleoption': '1', 'needpayamount': 100.0, 'paywayid': 1", "{'set': 'amount', 'value': 101}, {'click': 'btnok'}")));
        // In the refund direction (saleoption 0), -100 against -80 due shows -80 and gives 20 back
        // as change.
        JSONObject refund = cash(", 'saleoption': '0', 'needpayamount': -80.0, 'paywayid': 3", "{'set': 'amount', 'value': -100}, {'click': 'btnok'}");
        assertEquals(-80, refund.getJSONObject("returned").getIntValue("showamount"));
        assertEquals(20, refund.getJSONObject("returned").getIntValue("returncashamount"));
        // Without a saleoption the dialog reports an empty sale direction with no steps run.
        assertEquals("销售方向为空。", PosPayTest.error(cash(", 'needpayamount': 1.0, 'paywayid': 3", "")));
    }

    @Test
    void cashPayTakesTheChangeLimitOfTheCallersOrg() {
        // Parameter rows exist for orgs 20 and 21; bizorgid 21 selects the 80 limit, so the same
        // 70 change now passes.
        JSONObject result = run("ocpos_cashpay", "SaleOrderCashPayPlugin", ", 'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 0, 'iscontrolcashreturn': true,"
            + " 'maxcashreturn': 60}, {'id': 2, 'org': 21, 'branch': 0, 'iscontrolcashreturn': true, 'maxcashreturn': 80}]", ", 'ocpos_cashpay.payway': 'ocdbd_paymode'",
            ", 'bizorgid': 21, 'paycurrencyid': 7, 'saleoption': '1', 'needpayamount': 100.0, 'paywayid': 3", "{'set': 'amount', 'value': 170}, {'click': 'btnok'}");
        assertEquals(70, result.getJSONObject("returned").getIntValue("returncashamount"));
        assertTrue(result.getBooleanValue("closed"));
    }

    private static JSONObject credit(String rule, String params, String steps) {
        // Account 500 has a balance of 1000 but a single limit of 50, so the 100.3 due always
        // exceeds the single limit and the rule fragment decides the outcome.
        return run("ocpos_creditpay", "SaleOrderCreditPayPlugin", ", 'ocdbd_credit_accountinfo': [{'id': 500, 'limitbalance': 1000, 'singlelimitamount': 50,"
            + " 'overdueamount': 0, 'creditruleid': 600}], 'ocdbd_credit_rule': [{'id': 600, 'entity': [{'billid': 'ocpos_saleorder', " + rule + "}]}]",
            ", 'ocpos_creditpay.org': 'bos_org', 'ocpos_creditpay.currency': 'bd_currency', 'ocdbd_credit_accountinfo.creditruleid': 'ocdbd_credit_rule'",
            ", 'needpayamount': 100.37, 'creditaccountid': '500', 'payseq': 2" + params, steps);
    }

    @Test
    void creditPayReturnsTheWipedCreditWhenTheAccountRuleLetsItPass() {
        // With overproofgist B the over-limit amount passes; wipe-zero mode 1 shows 100.37 as
        // 100.3 and returns 0.07 as wiped.
        JSONObject result = credit("'overproofgist': 'B', 'controlgrade': 'B'", "", "{'click': 'btnok'}");
        JSONObject returned = result.getJSONObject("returned");
        assertEquals("100.3", returned.getString("showamount"));
        assertEquals("0.07", returned.getString("wipeamount"));
        assertEquals("500", returned.getString("creditaccountid"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void creditPayOverTheSingleLimitIsRefusedOrConfirmedByTheControlGrade() {
        // Gist A with grade B refuses with a credit-balance message and returns nothing; grade A
        // instead asks tosettleaccounts and, answered Yes, returns 100.3.
        JSONObject refused = credit("'overproofgist': 'A', 'controlgrade': 'B'", "", "{'click': 'btnok'}");
        assertTrue(refused.getJSONArray("messages").getString(0).startsWith("赊销信用余额不足"));
        assertNull(refused.get("returned"));
        JSONObject confirmed = credit("'overproofgist': 'A', 'controlgrade': 'A'", "", "{'click': 'btnok'}, {'confirm': 'tosettleaccounts', 'result': 'Yes'}");
        assertEquals("tosettleaccounts", confirmed.getJSONArray("confirms").getJSONObject(0).getString("callback"));
        assertEquals("100.3", confirmed.getJSONObject("returned").getString("showamount"));
        // On a return (saleoption 0), a positive credit amount of 5 is refused.
        assertEquals("销售退货赊账金额不允许大于0。", PosPayTest.error(credit("'overproofgist': 'A'", ", 'saleoption': '0'", "{'set': 'creditamount', 'value': 5}, {'click': 'btnok'}")));
        // A refund passes the refundmap string through to the returned values unchanged.
        JSONObject refund = credit("'overproofgist': 'A'", ", 'saleoption': '0', 'needpayamount': -30.0, 'refundmap': '{\"9\":-30}'", "{'click': 'btnok'}");
        assertEquals("{\"9\":-30}", refund.getJSONObject("returned").getString("refundmap"));
    }

    @Test
    void customerCompensationReturnsTheNegativeAmountAndOffersTheDiscountsBack() {
        // The two goods rows carry discounts of 5 + 3 and 2 + 0, 10 in total, which the dialog
        // shows as recoverableamount.
        String goods = ", 'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'currencyid': 7, 'goodsentryentity': [{'integraldistamount': 5, 'coupondiscount': 3},"
            + " {'integraldistamount': 2, 'coupondiscount': 0}]}]";
        String refs = ", 'ocpos_custcompensation.paycurrency': 'bd_currency', 'ocpos_custcompensation.currency': 'bd_currency'";
        // Paying back -10 of -50 due returns -10 as showamount and paybackamount 0.
        JSONObject result = run("ocpos_custcompensation", "CustCompensationPayPlugin", goods, refs,
            ", 'needpayamount': -50.0, 'paybackamount': -10.0, 'payway': 6, 'payseq': 3", "{'click': 'btnok'}");
        assertEquals(10, result.getJSONObject("model").getIntValue("recoverableamount"));
        assertEquals(-10, result.getJSONObject("returned").getIntValue("showamount"));
        assertEquals(0, result.getJSONObject("returned").getIntValue("paybackamount"));
        // A payback of -60 is larger in size than the -50 due and is refused.
        assertEquals("输入金额不允许大于还需支付金额。", PosPayTest.error(run("ocpos_custcompensation", "CustCompensationPayPlugin", goods, refs,
            ", 'needpayamount': -50.0, 'paybackamount': -60.0", "{'click': 'btnok'}")));
    }

    @Test
    void creditPayCustomerStoresTheChosenCustomerOnTheOrder() {
        JSONObject result = run("ocpos_creditpaycustomer", "CreditPayCustomerPlugin", ", 'bd_customer': [{'id': 70, 'name': 'C'}]",
            ", 'ocpos_creditpaycustomer.customer': 'bd_customer', 'ocpos_saleorder.customerid': 'bd_customer'", "", "{'set': 'customer', 'value': 70}, {'click': 'btnok'}");
        // The chosen customer 70 is written to the order's customerid, saved and also returned.
        assertEquals(70, result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONObject("customerid").getIntValue("id"));
        assertEquals(70, result.getJSONObject("returned").getIntValue("customer"));
    }

    @Test
    void creditPayCustomerWithoutACustomerLeavesTheOrderAlone() {
        // With no customer set the dialog errors and neither saves nor returns.
        JSONObject result = run("ocpos_creditpaycustomer", "CreditPayCustomerPlugin", ", 'bd_customer': [{'id': 70, 'name': 'C'}]",
            ", 'ocpos_creditpaycustomer.customer': 'bd_customer', 'ocpos_saleorder.customerid': 'bd_customer'", "", "{'click': 'btnok'}");
        assertEquals("请选择客户。", PosPayTest.error(result));
        assertEquals(0, result.getJSONArray("saved").size());
        assertNull(result.get("returned"));
    }

    @Test
    void ticketRefundReturnsTheSumOfTheTicketsLeftAsGiftVoucherPay() {
        String tickets = ", 'needpayamount': -100.0, 'ticketarray': [{'cardno': 'T1', 'refundamount': -30, 'payflowid': 9}, {'cardno': 'T2', 'refundamount': -20}]";
        // Deleting row 0 removes T1 (-30), and T2 (-20) is left. needpayamount becomes -100 -
        // (-20) = -80. The -20 is returned as gift voucher pay, with T2 as the only ticket.
        JSONObject result = run("ocpos_ticketrefund", "SaleOrderTicketRefundPlugin", "", "", tickets,
            "{'op': 'deleteentry', 'entry': 'entryentity', 'rows': [0]}, {'click': 'btnok'}");
        assertEquals(-80, result.getJSONObject("model").getIntValue("needpayamount"));
        assertEquals(-20, result.getJSONObject("returned").getIntValue("showamount"));
        assertEquals(PaymentModeEnum.getKey("giftvoucherpay"), result.getJSONObject("returned").getLongValue("payway"));
        assertEquals("T2", result.getJSONObject("returned").getJSONArray("ticketid").getJSONObject(0).getString("ticketnumber"));
        // With no ticketarray passed, confirming reports that no gift voucher was chosen.
        assertEquals("未选择支付礼券。", PosPayTest.error(run("ocpos_ticketrefund", "SaleOrderTicketRefundPlugin", "", "", "", "{'click': 'btnok'}")));
    }

    @Test
    void otherPayModeListsTheOfferedWaysAndReturnsTheFirstChosen() {
        // payway [2, 3] limits the list to those modes. The first confirm, made with nothing
        // selected, errors. Rows [1, 0] are then selected, and the second confirm returns 3, the
        // mode at row 1, which the selection named first.
        String script = "{'data': {'ocdbd_paymode': [{'id': 1}, {'id': 2}, {'id': 3}]}, 'refs': {'ocpos_otherpay.billlistap': 'ocdbd_paymode'},"
            + "'controls': {'btn_confirm': 'Button'}, 'form': 'ocpos_otherpay', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.OtherPayModeQueryPlugin'],"
            + "'params': {'payway': [2, 3]}, 'steps': [{'click': 'btn_confirm'}, {'select': 'billlistap', 'rows': [1, 0]}, {'click': 'btn_confirm'}]}";
        JSONObject result = Run.script(script);
        assertEquals("[2,3]", result.getJSONObject("controls").getJSONObject("billlistap").getString("rows"));
        assertEquals("请先选择支付方式。", PosPayTest.error(result));
        assertEquals(3, result.getJSONObject("returned").getIntValue("payway"));
        // Replacing the pay-way filter with 'all': 1 lists all three modes.
        assertEquals("[1,2,3]", Run.script(script.replace("'payway': [2, 3]", "'all': 1")).getJSONObject("controls").getJSONObject("billlistap").getString("rows"));
    }
}
