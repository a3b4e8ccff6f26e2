/*
 * Runs the shared sale order edit plugin on its own against the exchange, sale order and store
 * forms. It checks the defaults a new bill takes, what a copy resets, and the checks on the user's
 * role and POS registration. Most runs go through Bill.run with a form, extra data rows and
 * further script parts. Runs needing another user or login IP build the script from Bill.STORE and
 * Bill.refs directly.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SaleOrderBaseEditTest {

    /**
     * Script fragment naming the plugin; every run here loads it alone.
     */
    private static final String PLUGIN = "'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderBaseEdit']";

    @Test
    void newExchangeBillDefaultsFromTheStoreAndSavesForTheCashier() {
        // A new exchange bill with one goods row: setting the header saler to 32 and saving should
        // give the type, business type, org, currencies, rate, customer, cashier and POS checked
        // below.
        JSONObject result = Bill.run("ocpos_salechange", "", PLUGIN + ", 'entries': {'ocpos_salechange': {'goodsentryentity': {'fields': ['goodssaler'], 'rows': 1}}},"
            + "'steps': [{'set': 'saler', 'value': 32}, {'op': 'save'}]");
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(1011, bill.getJSONObject("basebilltype").getIntValue("id"));
        assertEquals("H", bill.getString("biztype"));
        assertEquals(20, bill.getJSONObject("bizorgid").getIntValue("id"));
        assertEquals("HKD", bill.getJSONObject("currencyid").getString("number"));
        assertEquals("CNY", bill.getJSONObject("locurrencyid").getString("number"));
        assertEquals(0.9, bill.getDoubleValue("financeexchangerate"));
        assertEquals(61, bill.getJSONObject("customerid").getIntValue("id"));
        assertEquals(31, bill.getJSONObject("cashier").getIntValue("id"));
        assertEquals(7100000001L, bill.getJSONObject("pos").getLongValue("id"));
        JSONObject row = bill.getJSONArray("goodsentryentity").getJSONObject(0);
        // The goods row follows the header saler 32 and takes department 41 with it.
        assertEquals(32, row.getJSONObject("goodssaler").getIntValue("id"));
        assertEquals(41, row.getJSONObject("saledepartment").getIntValue("id"));
        assertEquals(true, result.getJSONObject("controls").getJSONObject("saler").getBooleanValue("mustInput"));
    }

    @Test
    void copyResetsDiscountsAndQuantitiesDropsAddedGiftsAndRematchesPromotions() {
        // Order 1 has one discounted goods row with delivery and promotion sub-rows, a gift row of
        // gifttype 2, and ticket use, payment and promotion entries; the copy step loads it as a
        // new bill.
        JSONObject result = Bill.run("ocpos_saleorder", "'ocpos_saleorder': [{'id': 1, 'basebilltype': 1001, 'bizorgid': 20, 'salebranchid': 11, 'saler': 31,"
            + " 'goodsentryentity': [{'id': 21, 'goodsid': 501, 'saleqty': 2, 'retailprice': 50, 'discountprice': 50, 'promotiondiscount': 10, 'coupondiscount': 5,"
            + "   'balamount': 85, 'mustretqty': 0, 'salesorderdelivery': [{'id': 31, 'deliversaleqty': 2}], 'salesorderpromote': [{'id': 1}]},"
            + "  {'id': 22, 'goodsid': 502, 'saleqty': 1, 'ispresent': true, 'gifttype': '2'}],"
            + " 'useticketentity': [{'id': 1}], 'finentity': [{'id': 1}], 'promotionentity': [{'id': 1, 'promotionid': 9}]}],"
            + "'ocdpm_promote': [{'id': 9, 'billstatus': 'C', 'number': 'P9', 'itementity': [{'item': 501}]}],"
            + "'ococic_deliverstatus': [{'id': 1026065142993238016}]", PLUGIN + ", 'pk': 1, 'steps': [{'op': 'copy'}]");
        JSONObject bill = result.getJSONObject("model");
        JSONArray rows = bill.getJSONArray("goodsentryentity");
        // The gift row is dropped, leaving only goods 501.
        assertEquals(1, rows.size());
        JSONObject row = rows.getJSONObject(0);
        // With the 10 promotion and 5 coupon discounts cleared, the balance is back to 2 x 50 =
        // 100, and the returnable quantities take the sale quantity 2 and the delivered quantity
        // 2.
        assertEquals(100, row.getIntValue("balamount"));
        assertEquals(2, row.getIntValue("mustretqty"));
        assertEquals(0, row.getJSONArray("salesorderpromote").size());
        assertEquals(2, row.getJSONArray("salesorderdelivery").getJSONObject(0).getIntValue("deliveryavareturnqty"));
        assertEquals(100, bill.getIntValue("receivableamount"));
        assertEquals(0, bill.getJSONArray("finentity").size());
        // Promotion 9 is matched again because its item list holds goods 501.
        assertEquals("P9", bill.getJSONArray("promotionentity").getJSONObject(0).getString("promotionnum"));
    }

    @Test
    void billsNeedAStoreACashierAndARegisteredPos() {
        String open = "'data': {'ocdbd_channeluser': []}, 'context': {'userId': 100}, 'form': 'ocpos_saleorder_store', 'kind': 'bill', 'params': {'basebilltype': 1009}, " + PLUGIN;
        // With no channel users at all, the store form refuses to open and shows the
        // not-cashier-or-saler message.
        assertEquals("当前用户不是收银员或销售员，无法执行门店导购业务。", Run.script("{" + open + "}").getString("openCancelled"));
        // Template taking the user id and the steps, filled per run with String.format.
        String client = "{'data': {" + Bill.STORE + "}, 'refs': {" + Bill.refs("ocpos_salechange") + "}, 'form': 'ocpos_salechange', 'kind': 'bill',"
            + "'context': {'userId': %s, 'loginIP': 'CC-DD'}, " + PLUGIN + ", 'steps': [%s]}";
        // User 101 gets the POS registration form, and closing it with an id fills pos; the save
        // is still cancelled because this user is not a cashier.
        JSONObject saler = Run.script(String.format(client, 101, "{'op': 'save'}, {'closed': 'ocpos_registerpos', 'data': 7100000001}"));
        assertEquals("ocpos_registerpos", saler.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals(7100000001L, saler.getJSONObject("model").getJSONObject("pos").getLongValue("id"));
        assertEquals(true, saler.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        assertEquals("当前用户不是收银员，不允许保存提交。", saler.getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject unregistered = Run.script(String.format(client, 100, "{'closed': 'ocpos_registerpos'}"));
        // Closing the registration form without returning a POS closes the bill as well.
        assertTrue(unregistered.getBooleanValue("closed"));
    }
}
