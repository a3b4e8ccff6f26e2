/*
 * Runs the menu action plugin on draft retail order S1 through Bill.run and checks settling,
 * manual coupons, credit pay, point accrual and whole-order discounts. The order helpers fix one
 * data set and vary only header fields, the goods row, the credit rule grade, the steps and the
 * permission item. Payment happens in child forms, so the steps replay their close events with the
 * data those forms return. Each test then reads the opened forms, notes, saved records and
 * callbacks.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class SaleOrderMenuActionTest {

    /**
     * Draft retail order S1 (converted from reserve order S5, which holds one reservation) for member 81 at store 11, which
     * sells on credit through account CA (balance used up, rule grade as given); user 100 may settle; cashier role 50 takes credit (pay way 15).
     */
    private static JSONObject order(String header, String row, String grade, String steps) {
        // The default permission item lets user 100 settle. Passing an empty string instead
        // removes that right, as the confirmed credit-pay test shows.
        return order(header, row, grade, steps, "18X97F3GNGE1");
    }

    /** The same order, with the permission item user 100 holds on sale orders. */
    private static JSONObject order(String header, String row, String grade, String steps, String perm) {
        // header is pasted inside S1's header and needs a trailing comma. row closes S1's only
        // goods row and needs none. The credit account has limitbalance 0, so any receivable
        // exceeds it. S5's billno matches the one reservation record.
        return Bill.run("ocpos_saleorder", "'ocpos_saleorder': [{'id': 1, 'billno': 'S1', 'basebilltype': 1001, 'biztype': 'A', 'bizorgid': 20, 'salebranchid': 11,"
            + " 'currencyid': 8, 'billstatus': 'A', 'sourcebillid': 5, 'member': 81, 'cashier': 0, " + header
            + " 'goodsentryentity': [{'id': 21, 'seq': 1, 'goodsid': 501, 'saleqty': 2, 'retailprice': 50, 'balamount': 100, 'linereceivableamount': 100, " + row + "}]},"
            + " {'id': 5, 'billno': 'S5'}], 'msmod_reserve_record': [{'id': 1, 'bill_no': 'S5'}], 'ocdbd_user': [{'id': 81}],"
            + "'perm_userperm': [{'id': 1, 'user': 100, 'entity': 'ocpos_saleorder', 'permitem': '" + perm + "'}],"
            + "'ocdbd_credit_accountinfo': [{'id': 500, 'name': 'CA', 'branch': 11, 'limitbalance': 0, 'creditruleid': 600}],"
            + "'ocdbd_credit_rule': [{'id': 600, 'entity': [{'billid': 'ocpos_saleorder', 'overproofgist': 'A', 'controlgrade': '" + grade + "'}]}],"
            + "'ocdbd_cashierrole': [{'id': 50, 'paymodeentity': [{'payway': 15}]}], 'ocdbd_paymode': [{'id': 15}], 'ocdbd_ticketstype': [{'id': 7, 'ticketvalue': 50}]",
            "'refs': {" + Bill.refs("ocpos_saleorder").replace("ocdbd_member", "ocdbd_user") + ", 'ocdbd_credit_accountinfo.creditruleid': 'ocdbd_credit_rule',"
            + " 'ocdbd_channeluser.cashierid': 'ocdbd_cashierrole', 'ocdbd_cashierrole.payway': 'ocdbd_paymode',"
            + " 'ticketsendclose.member': 'ocdbd_user', 'ticketsendclose.tickettype': 'ocdbd_ticketstype'}, 'pk': 1,"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['goodsid'], 'ticketsendentity': ['tickettype']}},"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderMenuActionEdit'], 'steps': [" + steps + "]");
    }

    @Test
    void settleSubmitsTheOrderOpensPaymentAndAPaidOrderIsAuditedAndReleasesItsSourceReservation() {
        // Closing the pay form with Success audits the order to billstatus C. It records the
        // callbacks settleafteraudit then srcRelease and deletes S5's reservation.
        JSONObject result = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 0", "A",
            "{'op': 'settle'}, {'closed': 'settleclose', 'data': 'Success'}");
        JSONObject pay = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_salepay", pay.getString("formId"));
        assertEquals("结算完成。", Bill.note(result));
        JSONObject bill = Bill.saved(result, "ocpos_saleorder");
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(31, bill.getJSONObject("cashier").getIntValue("id"));
        assertEquals("[settleafteraudit, srcRelease]", result.getJSONArray("clientCallBacks").toString().replace("\"", "").replace(",", ", "));
        assertEquals(1, result.getJSONArray("deleted").size());
    }

    @Test
    void settleRefusesSettledBillsAndDepositsOverTheRowReceivable() {
        assertEquals("单据已结算，不能重复结算。", Bill.note(order("'salestatus': 'S', 'receivableamount': 100,", "'deposit': 0", "A", "{'op': 'settle'}")));
        // A deposit of 120 over the row receivable of 100 fails and cancels the operation, naming
        // goods row 1.
        JSONObject deposit = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 120", "A", "{'op': 'settle'}");
        assertEquals("failed: 商品明细第1行,订金金额不能大于本行应收金额", Bill.note(deposit));
        assertTrue(deposit.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        // With receivable 0 there is nothing to pay, so no pay form opens and the order goes
        // straight to salestatus S.
        JSONObject free = order("'salestatus': 'A', 'receivableamount': 0,", "'deposit': 0", "A", "{'op': 'settle'}");
        assertEquals(0, free.getJSONArray("forms").size());
        assertEquals("S", Bill.saved(free, "ocpos_saleorder").getString("salestatus"));
    }

    @Test
    void manualCouponsOpenTheSendFormAndTheSentTicketsAreValuedAndShared() {
        JSONObject result = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 0", "A",
            "{'select': 'goodsentryentity', 'rows': [0]}, {'op': 'manualcoupon'},"
            + "{'closed': 'ticketsendclose', 'records': [{'seq': 1, 'goodsseq': '1', 'qty': 3, 'member': 81, 'tickettype': 7}]}");
        assertEquals("ocpos_ticketsend", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONObject sent = result.getJSONObject("model").getJSONArray("ticketsendentity").getJSONObject(0);
        // The sent value is qty times the ticket type's ticketvalue, 3 × 50 = 150, and the member
        // comes from the returned record.
        assertEquals(150, sent.getIntValue("ticketvalue"));
        assertEquals(81, sent.getJSONObject("emember").getIntValue("id"));
    }

    @Test
    void creditPayOverTheCreditLimitAsksFirstOrIsRefusedByTheRuleGrade() {
        // Receivable 100 against limitbalance 0 triggers the confirm under grade A. No opens
        // nothing and Yes opens the credit payment form, so exactly one form is expected, bound to
        // account 500.
        JSONObject asked = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 0", "A",
            "{'op': 'creditpay'}, {'confirm': 'creditpayconfirm', 'result': 'No'}, {'op': 'creditpay'}, {'confirm': 'creditpayconfirm', 'result': 'Yes'}");
        assertTrue(asked.getJSONArray("confirms").getJSONObject(0).getString("message").startsWith("门店Store A信用余额不足"));
        JSONArray forms = asked.getJSONArray("forms");
        assertEquals(1, forms.size());
        assertEquals("ocpos_creditpayment", forms.getJSONObject(0).getString("formId"));
        assertEquals(500, forms.getJSONObject(0).getJSONObject("params").getIntValue("creditaccountid"));
        // Closing the credit payment form with settleamount 100 on account 500 writes a finance
        // row whose whole 100 is still unsettled.
        JSONObject paid = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 0", "A", "{'closed': 'creditpayclose', 'recordIn': ['setllementid',"
            + " 'creditaccountid'], 'data': {'setllementid': {'id': 15}, 'creditaccountid': {'id': 500}, 'settleamount': 100, 'paytime': '2026-12-15 10:00:00'}}");
        JSONObject credit = Bill.saved(paid, "ocpos_saleorder").getJSONArray("finentity").getJSONObject(0);
        assertEquals(500, credit.getIntValue("creditaccountid"));
        assertEquals(100, credit.getIntValue("notsettleamount"));
        // Grade B refuses the credit sale outright, without a confirm.
        JSONObject refused = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 0", "B", "{'op': 'creditpay'}");
        assertEquals("门店Store A信用余额不足，或存在逾期应收账款，不允许赊销收款。", Bill.note(refused));
    }

    @Test
    void aCreditPaidOrderAddsAllItsPointRowsToTheMembersOneAccount() {
        JSONObject paid = Bill.run("ocpos_saleorder", "'ocpos_saleorder': [{'id': 1, 'billno': 'S1', 'basebilltype': 1001, 'biztype': 'A', 'bizorgid': 20,"
            + " 'salebranchid': 11, 'currencyid': 8, 'billstatus': 'A', 'salestatus': 'A', 'receivableamount': 100, 'member': 81, 'cashier': 0,"
            + " 'goodsentryentity': [{'id': 21, 'seq': 1, 'goodsid': 501, 'saleqty': 2, 'retailprice': 50, 'balamount': 100, 'linereceivableamount': 100}],"
            + " 'sendintegralentity': [{'id': 31, 'insmember': 81, 'insmempointtype': 1, 'insintegral': 5}, {'id': 32, 'insmember': 81, 'insmempointtype': 1,"
            + " 'insintegral': 3}]}], 'ocdbd_user': [{'id': 81}], 'ocdbd_mpointacct': [{'id': 70, 'user': 81, 'pointtype': 1, 'pointvalue': 10}],"
            + " 'ocdbd_credit_accountinfo': [{'id': 500, 'name': 'CA', 'branch': 11, 'limitbalance': 0}], 'ocdbd_paymode': [{'id': 15}]",
            "'refs': {" + Bill.refs("ocpos_saleorder").replace("ocdbd_member", "ocdbd_user") + "}, 'pk': 1,"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderMenuActionEdit'], 'steps': [{'closed': 'creditpayclose', 'recordIn': ['setllementid',"
            + " 'creditaccountid'], 'data': {'setllementid': {'id': 15}, 'creditaccountid': {'id': 500}, 'settleamount': 100, 'paytime': '2026-12-15 10:00:00'}}]");
        // Both point rows share member 81 and point type 1, so they add to account 70 instead of
        // opening new ones: 10 + 5 + 3 = 18.
        JSONObject account = Bill.saved(paid, "ocdbd_mpointacct");
        assertEquals(70, account.getIntValue("id"));
        assertEquals(18, account.getIntValue("pointvalue"));
    }

    @Test
    void aConfirmedCreditPayStillNeedsTheSettleRight() {
        // With an empty permission item, even a Yes to the confirm opens no payment form.
        JSONObject result = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 0", "A",
            "{'op': 'creditpay'}, {'confirm': 'creditpayconfirm', 'result': 'Yes'}", "");
        assertEquals(0, result.getJSONArray("forms").size());
        assertEquals("当前账号无结算权限，请联系管理员授权。", Bill.note(result));
    }

    @Test
    void aWholeOrderDiscountRatePricesTheRowsAtThatRate() {
        // Discount way 1 reads the value as a rate: price 50 × 85% = 42.5, and the row of quantity
        // 2 comes to 85.
        JSONObject result = order("'salestatus': 'A', 'receivableamount': 100,", "'deposit': 0", "A",
            "{'closed': 'discountwayclose', 'data': {'discountWay': '1', 'discountValue': 85}}");
        JSONObject row = result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0);
        assertEquals(42.5, row.getDoubleValue("discountprice"));
        assertEquals(85.0, row.getDoubleValue("balamount"));
    }
}
