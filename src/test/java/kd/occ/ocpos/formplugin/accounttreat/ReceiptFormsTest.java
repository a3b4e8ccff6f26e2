/*
 * Drives the receipt bill plugin and the receipt update form through scripted sessions, then
 * checks the fetched amounts and the balances. FUNDS ends inside the first receipt's entry array,
 * so receipt closes it with "]}]", and the update test appends its own rows before closing it. The
 * fixture holds two adjustments that move money from type 1 to type 2. Only the one with status C,
 * for 5, appears as adjustamount; the 50 with status A never does.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The receipt bill and the form that updates receipts. */
class ReceiptFormsTest {

    /** Today store 11 took 100 by card in sales and 20 outside business; 5 was moved from cash to card; yesterday's receipt left 30. */
    private static final String FUNDS = "'ocpos_saleorder': [{'id': 1, 'salebranchid': 11, 'bizdate': '" + Data.TODAY + "',"
        + " 'finentity': [{'paywaytypeid': 2, 'settleamount': 100.0}]}],"
        + "'ocpos_nobusiness': [{'id': 2, 'branch': 11, 'nobusinessentry': [{'paytype': 2, 'paydate': '" + Data.TODAY + "', 'payamount': 20.0}]}],"
        + "'ocpos_adjustment': [{'id': 5, 'billstatus': 'C', 'adjustentry': [{'store': 11, 'adjustdate': '" + Data.TODAY + "',"
        + " 'outpaytype': 1, 'inpaytype': 2, 'outamount': 5.0}]}, {'id': 6, 'billstatus': 'A', 'adjustentry': [{'store': 11,"
        + " 'adjustdate': '" + Data.TODAY + "', 'outpaytype': 1, 'inpaytype': 2, 'outamount': 50.0}]}],"
        + "'ocpos_receipt': [{'id': 3, 'receiptentry': [{'store': 11, 'paytype': 2, 'receiptdate': '" + Data.YESTERDAY + "', 'todaybalanceamount': 30.0}";

    /**
     * Builds a receipt bill script that starts with one receipt row and uses today as the default
     * business date. The receipt rows are keyed by store and pay type.
     */
    private static String receipt(String steps) {
        return "{'data': {" + Data.STORE + "," + FUNDS + "]}]}, 'refs': {" + Data.STORE_REFS + ", 'ocpos_receipt.store': 'ocdbd_channel',"
            + " 'ocpos_receipt.processor': 'ocdbd_channeluser', 'ocpos_receipt.paytype': 'ocdbd_paywaytype', 'ocpos_receipt.currency': 'bd_currency'},"
            + "'entries': {'ocpos_receipt': {'receiptentry': {'rows': 1, 'fields': ['store', 'currency', 'paytype', 'receiptdate', 'receivableamount',"
            + "  'unreceivableamount', 'receiptamount', 'serviceamount', 'shouldreturnamount', 'beforebalanceamount', 'todaybalanceamount', 'adjustamount',"
            + "  'receiptcomment']}}}, 'fields': {'ocpos_receipt': {'bizdate': {'default': '" + Data.TODAY + "'}}},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_receipt', 'kind': 'bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.ReceiptBillPlugin'], 'steps': [" + steps + "]}";
    }

    /**
     * The card row traces as yesterday's 30 plus receivable 100, non-business 20 and adjustment 5,
     * less the 120 received and the service charge of 2, giving 33. The received amount defaults
     * to 100 + 20. The row added afterwards is filled with Store A and today's date, like the
     * first row.
     */
    @Test
    void receiptRowFetchesTheDaysAmountsAndBalancesWhatArrived() {
        JSONObject result = Run.script(receipt("{'f7': 'processor'}, {'f7': 'store'}, {'set': 'paytype', 'value': 2, 'row': 0},"
            + "{'set': 'serviceamount', 'value': 2.0, 'row': 0}, {'addRow': 'receiptentry'}, {'op': 'save'}"));
        JSONObject model = result.getJSONObject("model");
        assertEquals(31, model.getJSONObject("processor").getIntValue("id"));
        assertEquals(40, model.getIntValue("processpart"));
        JSONArray f7 = result.getJSONArray("f7");
        assertEquals("[31,32]", f7.getJSONObject(0).getString("rows"));
        assertEquals("[11]", f7.getJSONObject(1).getString("rows"));
        JSONArray rows = model.getJSONArray("receiptentry");
        JSONObject card = rows.getJSONObject(0);
        assertEquals("Store A", card.getJSONObject("store").getString("name"));
        assertEquals("CNY", card.getJSONObject("currency").getString("number"));
        assertEquals(Data.TODAY + " 00:00:00", card.getString("receiptdate"));
        assertEquals(100.0, card.getDoubleValue("receivableamount"));
        assertEquals(20.0, card.getDoubleValue("unreceivableamount"));
        assertEquals(120.0, card.getDoubleValue("receiptamount"));
        assertEquals(30.0, card.getDoubleValue("beforebalanceamount"));
        assertEquals(5.0, card.getDoubleValue("adjustamount"));
        assertEquals(33.0, card.getDoubleValue("todaybalanceamount"));
        JSONObject added = rows.getJSONObject(1);
        assertEquals("Store A", added.getJSONObject("store").getString("name"));
        assertEquals(Data.TODAY + " 00:00:00", added.getString("receiptdate"));
        assertEquals(1, result.getJSONArray("saved").size());
    }

    /**
     * importentry opens the ocpos_importreceipt form, and the closed step returns one row from it.
     * That row is appended as row 1 and has its receivable, non-business and opening amounts
     * queried. With 110 received and 2 for service, the balance is 30 + 100 + 20 + 5 - 110 - 2 =
     * 43.
     */
    @Test
    void importedReceiptRowsGetTheirAmountsQueried() {
        JSONObject result = Run.script(receipt("{'op': 'importentry'}, {'closed': 'receipt', 'data': [{'paytype': 2, 'store': 11, 'currency': 7,"
            + " 'receiptdate': '" + Data.TODAY + "', 'receiptamount': 110.0, 'serviceamount': 2.0, 'receiptcomment': 'bank'}]}"));
        assertEquals("ocpos_importreceipt", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONObject imported = result.getJSONObject("model").getJSONArray("receiptentry").getJSONObject(1);
        assertEquals("Card", imported.getJSONObject("paytype").getString("name"));
        assertEquals("bank", imported.getString("receiptcomment"));
        assertEquals(100.0, imported.getDoubleValue("receivableamount"));
        assertEquals(20.0, imported.getDoubleValue("unreceivableamount"));
        assertEquals(30.0, imported.getDoubleValue("beforebalanceamount"));
        assertEquals(43.0, imported.getDoubleValue("todaybalanceamount"));
    }

    /**
     * Rows 1 and 3 share pay type 2 and the same store, so the submit names row 3 as the
     * duplicate.
     */
    @Test
    void twoReceiptRowsOfOneStoreAndPayTypeAreRefused() {
        assertTrue(Run.error(receipt("{'set': 'paytype', 'value': 2, 'row': 0}, {'addRow': 'receiptentry'}, {'set': 'paytype', 'value': 1, 'row': 1},"
            + "{'addRow': 'receiptentry'}, {'set': 'paytype', 'value': 2, 'row': 2}, {'op': 'submit'}")).endsWith("到账信息第3行收款方式类型和门店重复。"));
    }

    /**
     * The steps pick store 11 through the lookup and confirm without a date, which is refused with
     * a tip. They then set yesterday's date and confirm again, which recounts and saves the
     * receipt and closes the form. Only store 11 was chosen, so the store 12 row is left without a
     * balance.
     */
    @Test
    void receiptUpdateRecountsTheChosenStoresRowsFromTheDate() {
        JSONObject result = Run.script("{'data': {" + Data.STORE + "," + FUNDS + ", {'store': 11, 'paytype': 2, 'receiptdate': '" + Data.TODAY + "',"
            + " 'receiptamount': 100.0, 'serviceamount': 1.0}, {'store': 12, 'paytype': 2, 'receiptdate': '" + Data.TODAY + "', 'receiptamount': 7.0}]}]},"
            + "'refs': {" + Data.STORE_REFS + ", 'ocpos_receipt_update.store': 'ocdbd_channel'}, 'fields': {'ocpos_receipt_update': {'store': {'multi': true}}},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_receipt_update',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.ReceiptUpdateFormPlugin'],"
            + "'steps': [{'f7': 'store'}, {'op': 'confirm'}, {'set': 'date', 'value': '" + Data.YESTERDAY + "'}, {'op': 'confirm'}]}");
        assertEquals("Store A", result.getJSONObject("model").getJSONArray("store").getJSONObject(0).getString("name"));
        assertEquals("[11]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertEquals("请输入日期信息", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertTrue(result.getBooleanValue("closed"));
        JSONArray rows = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("receiptentry");
        // yesterday's row had nothing to receive: its stale 30 recounts to 0, and today carries the 0
        assertEquals(0.0, rows.getJSONObject(0).getDoubleValue("todaybalanceamount"));
        // Today's row carries in 0, then adds 100 + 20 + 5 and subtracts 100 received and 1 for
        // service, giving 24.
        JSONObject today = rows.getJSONObject(1);
        assertEquals(100.0, today.getDoubleValue("receivableamount"));
        assertEquals(20.0, today.getDoubleValue("unreceivableamount"));
        assertEquals(0.0, today.getDoubleValue("beforebalanceamount"));
        assertEquals(5.0, today.getDoubleValue("adjustamount"));
        assertEquals(24.0, today.getDoubleValue("todaybalanceamount"));
        assertNull(rows.getJSONObject(2).get("todaybalanceamount"));
    }
}
