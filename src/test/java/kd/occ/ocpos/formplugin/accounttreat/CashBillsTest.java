/*
 * Drives the petty cash, non-business and deposit adjustment bill plug-ins through scripts built
 * on the shared Data fixture. Each test lists its steps in order (F7 lookups, added rows, field
 * sets, operations, child-form closes), then checks the form model, the saved records and the
 * notifications the run produced. The petty and adjustment helpers fix refs, entry fields and
 * context, so a test supplies only its steps and, for adjustments, extra data.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The petty cash, non-business cash and deposit adjustment bills. */
class CashBillsTest {

    /**
     * steps becomes the body of the steps array; the imprest entry starts with no rows and has
     * only the cashier and imprestamount fields.
     */
    private static String petty(String steps) {
        return "{'data': {" + Data.STORE + "}, 'refs': {" + Data.STORE_REFS + ", 'ocpos_imprest.impreststore': 'ocdbd_channel',"
            + " 'ocpos_imprest.currency': 'bd_currency', 'ocpos_imprest.org': 'bos_org', 'ocpos_imprest.cashier': 'ocdbd_channeluser'},"
            + "'entries': {'ocpos_imprest': {'imprestentity': ['cashier', 'imprestamount']}}, 'context': {'userId': 100, 'orgId': 20},"
            + "'form': 'ocpos_imprest', 'kind': 'bill', 'plugins': ['kd.occ.ocpos.formplugin.accounttreat.PettyCashBillPlugin'],"
            + "'steps': [" + steps + "]}";
    }

    @Test
    void pettyCashDefaultsFromTheUsersStoreOffersItsCashiersAndSaves() {
        JSONObject result = Run.script(petty("{'f7': 'cashier'}, {'f7': 'impreststore'}, {'addRow': 'imprestentity'},"
            + "{'set': 'cashier', 'value': 32, 'row': 0}, {'set': 'imprestamount', 'value': 50.5, 'row': 0}, {'op': 'save'}"));
        JSONObject model = result.getJSONObject("model");
        // The header defaults to Store A through user 100's default channel user 31, with currency
        // CNY and the org Sales Org from the fixture.
        assertEquals("Store A", model.getJSONObject("impreststore").getString("name"));
        assertEquals("CNY", model.getJSONObject("currency").getString("number"));
        assertEquals("Sales Org", model.getJSONObject("org").getString("name"));
        JSONArray f7 = result.getJSONArray("f7");
        // Cashier choices are 31 and 32, store 11's channel users flagged iscashier; 34 has no
        // flag and 33 belongs to store 12.
        assertEquals("[31,32]", f7.getJSONObject(0).getString("rows"));
        // The store picker offers only store 11, the one user 100 is linked to.
        assertEquals("[11]", f7.getJSONObject(1).getString("rows"));
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0);
        assertEquals("ocpos_imprest", saved.getString("entity"));
        // The saved record keeps the amount 50.5 set on row 0.
        assertEquals(50.5, saved.getJSONObject("record").getJSONArray("imprestentity").getJSONObject(0).getDoubleValue("imprestamount"));
    }

    @Test
    void pettyCashRowsNeedACashierAndAnAmount() {
        // An empty entry fails first; the messages count rows from 1, so entry row 0 is reported
        // as the first row.
        assertTrue(Run.error(petty("{'op': 'save'}")).endsWith("\"收款明细\"不能为空,请重新编辑"));
        // Only the amount is set, so the cashier check fails on the first row, and submit
        // validates just as save does.
        assertTrue(Run.error(petty("{'addRow': 'imprestentity'}, {'set': 'imprestamount', 'value': 5.0, 'row': 0}, {'op': 'submit'}"))
            .endsWith("收款明细第1行\"收银员\"不能为空,请重新编辑"));
        // Row 0 is complete and row 1 lacks an amount, so the message names the second row.
        assertTrue(Run.error(petty("{'addRow': 'imprestentity'}, {'set': 'cashier', 'value': 32, 'row': 0}, {'set': 'imprestamount', 'value': 5.0, 'row': 0},"
            + "{'addRow': 'imprestentity'}, {'set': 'cashier', 'value': 32, 'row': 1}, {'op': 'save'}")).endsWith("收款明细第2行\"金额\"不能为空,请重新编辑"));
    }

    @Test
    void noBusinessBillConvertsRowsToTheOrgCurrencyAndTotalsThem() {
        // Store and org currency is CNY (7) while row 0 is paid in USD (8), so the 7.1 rate from 8
        // to 7 gives baseamount 100.0 × 7.1 = 710.0.
        JSONObject result = Run.script("{'data': {" + Data.STORE + ","
            + "'bd_exrate': [{'id': 1, 'fromcurrency': 8, 'tocurrency': 7, 'rate': 7.1, 'effectdate': '2020-01-01'}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'itembrands': 61, 'itemclass': 71}],"
            + "'ocdbd_brand': [{'id': 61, 'name': 'B1'}], 'mdr_item_class': [{'id': 71, 'name': 'Drinks'}]},"
            + "'refs': {" + Data.STORE_REFS + ", 'ocdbd_iteminfo.itembrands': 'ocdbd_brand', 'ocdbd_iteminfo.itemclass': 'mdr_item_class',"
            + " 'ocpos_nobusiness.branch': 'ocdbd_channel', 'ocpos_nobusiness.receiver': 'ocdbd_channeluser', 'ocpos_nobusiness.org': 'bos_org',"
            + " 'ocpos_nobusiness.currency': 'bd_currency', 'ocpos_nobusiness.paycurrency': 'bd_currency', 'ocpos_nobusiness.basecurrency': 'bd_currency',"
            + " 'ocpos_nobusiness.paypart': 'bos_adminorg', 'ocpos_nobusiness.item': 'ocdbd_iteminfo', 'ocpos_nobusiness.itembrandid': 'ocdbd_brand',"
            + " 'ocpos_nobusiness.itemclassid': 'mdr_item_class'},"
            + "'entries': {'ocpos_nobusiness': {'nobusinessentry': {'rows': 1,"
            + " 'fields': ['paycurrency', 'basecurrency', 'paydate', 'payamount', 'baseamount', 'item', 'itembrandid', 'itemclassid']}}},"
            + "'fields': {'ocpos_nobusiness': {'bizdate': {'default': '" + Data.TODAY + "'}, 'payamount': {'default': 0.0}}},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': 'ocpos_nobusiness', 'kind': 'bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.NoBusinessBillPlugin'],"
            + "'steps': [{'f7': 'receiver'}, {'set': 'paycurrency', 'value': 8, 'row': 0}, {'set': 'payamount', 'value': 100.0, 'row': 0},"
            + " {'op': 'addrow'}, {'set': 'payamount', 'value': 50.5, 'row': 1}, {'set': 'item', 'value': 501, 'row': 1},"
            + " {'op': 'addrow'}, {'set': 'payamount', 'value': 9.5, 'row': 2}, {'op': 'deleteentry', 'entry': 'nobusinessentry', 'rows': [2]}]}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("Store A", model.getJSONObject("branch").getString("name"));
        // The receiver defaults to channel user 31 and paypart to department 40, Front desk, taken
        // from user 100's bos_user entry.
        assertEquals(31, model.getJSONObject("receiver").getIntValue("id"));
        assertEquals("Front desk", model.getJSONObject("paypart").getString("name"));
        assertEquals("[31,32]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONArray rows = model.getJSONArray("nobusinessentry");
        // The entry starts with one row, addrow adds two more, and deleting row 2 leaves two.
        assertEquals(2, rows.size());
        assertEquals(710.0, rows.getJSONObject(0).getDoubleValue("baseamount"));
        // Row 1 came from addrow, so it takes CNY as pay and base currency and today's paydate;
        // with no conversion its baseamount equals payamount 50.5.
        JSONObject added = rows.getJSONObject(1);
        assertEquals("CNY", added.getJSONObject("paycurrency").getString("number"));
        assertEquals("CNY", added.getJSONObject("basecurrency").getString("number"));
        assertEquals(Data.TODAY + " 00:00:00", added.getString("paydate"));
        assertEquals(50.5, added.getDoubleValue("baseamount"));
        // Setting item 501 fills brand and class from the item's itembrands and itemclass.
        assertEquals("B1", added.getJSONObject("itembrandid").getString("name"));
        assertEquals("Drinks", added.getJSONObject("itemclassid").getString("name"));
        // allamount sums the remaining rows' payamount, 100.0 + 50.5 = 150.5, not their
        // baseamount, and the deleted 9.5 no longer counts.
        assertEquals(150.5, model.getDoubleValue("allamount"));
    }
    /**
     * data follows the fixture text directly, so it must begin with a comma when not empty; the
     * adjustment entry starts with one row.
     */
    private static String adjustment(String data, String steps) {
        return "{'data': {" + Data.STORE + data + "}, 'refs': {" + Data.STORE_REFS + ", 'ocpos_adjustment.store': 'ocdbd_channel',"
            + " 'ocpos_adjustment.processor': 'ocdbd_channeluser', 'ocpos_adjustment.processpart': 'bos_adminorg', 'ocpos_adjustment.currency': 'bd_currency',"
            + " 'ocpos_adjustment.outpaytype': 'ocdbd_paywaytype', 'ocpos_adjustment.inpaytype': 'ocdbd_paywaytype'},"
            + "'entries': {'ocpos_adjustment': {'adjustentry': {'rows': 1,"
            + " 'fields': ['store', 'currency', 'adjustdate', 'outpaytype', 'inpaytype', 'outamount', 'adjustcomment']}}},"
            + "'fields': {'ocpos_adjustment': {'bizdate': {'default': '" + Data.TODAY + "'}}}, 'context': {'userId': 100, 'orgId': 20},"
            + "'form': 'ocpos_adjustment', 'kind': 'bill', 'plugins': ['kd.occ.ocpos.formplugin.accounttreat.AdjustmentBillPlugin'],"
            + "'steps': [" + steps + "]}";
    }

    @Test
    void adjustmentRowsTakeTheStoreAndDateAndImportedRowsAreAdded() {
        // One starting row plus addRow gives two, then the import form closes with one more row of
        // data, for three in all.
        JSONObject result = Run.script(adjustment("", "{'f7': 'processor'}, {'addRow': 'adjustentry'}, {'op': 'importentry'},"
            + "{'closed': 'adjust', 'data': [{'store': 12, 'currency': 7, 'adjustdate': '" + Data.TODAY + "', 'outpaytype': 1, 'inpaytype': 2,"
            + " 'outamount': 8.0, 'adjustcomment': 'moved'}]}"));
        JSONObject model = result.getJSONObject("model");
        assertEquals(31, model.getJSONObject("processor").getIntValue("id"));
        assertEquals("Front desk", model.getJSONObject("processpart").getString("name"));
        assertEquals("[31,32]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertEquals("ocpos_importadjust", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONArray rows = model.getJSONArray("adjustentry");
        assertEquals(3, rows.size());
        // Both rows made on the form take store 11, CNY and today's date.
        for (int i = 0; i < 2; i++) {
            assertEquals("Store A", rows.getJSONObject(i).getJSONObject("store").getString("name"));
            assertEquals("CNY", rows.getJSONObject(i).getJSONObject("currency").getString("number"));
            assertEquals(Data.TODAY + " 00:00:00", rows.getJSONObject(i).getString("adjustdate"));
        }
        // The imported row keeps its own store 12, pay way type 2 and comment.
        assertEquals("Store B", rows.getJSONObject(2).getJSONObject("store").getString("name"));
        assertEquals("Card", rows.getJSONObject(2).getJSONObject("inpaytype").getString("name"));
        assertEquals("moved", rows.getJSONObject(2).getString("adjustcomment"));
    }

    @Test
    void adjustmentSavesCheckedRowsAndItsAuditMovesTheAmountBetweenTheDaysReceipts() {
        // Store 11 has a type-2 receipt row at 30.0 and two type-1 rows at 10.0, one dated today
        // and one yesterday.
        JSONObject result = Run.script(adjustment(",'ocpos_receipt': [{'id': 3, 'receiptentry': ["
            + "{'id': 1, 'store': 11, 'paytype': 2, 'receiptdate': '" + Data.TODAY + "', 'todaybalanceamount': 30.0},"
            + "{'id': 2, 'store': 11, 'paytype': 1, 'receiptdate': '" + Data.TODAY + "', 'todaybalanceamount': 10.0},"
            + "{'id': 4, 'store': 11, 'paytype': 1, 'receiptdate': '" + Data.YESTERDAY + "', 'todaybalanceamount': 10.0}]}]",
            "{'set': 'outpaytype', 'value': 1, 'row': 0}, {'set': 'inpaytype', 'value': 2, 'row': 0}, {'set': 'outamount', 'value': 5.0, 'row': 0},"
            + "{'op': 'save'}, {'op': 'audit'}"));
        // No notification, so the row passed every check on save.
        assertEquals("[]", result.getString("notifications"));
        JSONArray saved = result.getJSONArray("saved");
        // saved[0] is the receipt and saved[1] the adjustment, whose billstatus reads C after the
        // audit.
        assertEquals("C", saved.getJSONObject(1).getJSONObject("record").getString("billstatus"));
        JSONArray receipt = saved.getJSONObject(0).getJSONObject("record").getJSONArray("receiptentry");
        // Today's type-2 row records adjustamount 5.0 and goes from 30 to 35; today's type-1 row
        // records −5.0 and goes from 10 to 5.
        assertEquals(5.0, receipt.getJSONObject(0).getDoubleValue("adjustamount"));
        assertEquals(35.0, receipt.getJSONObject(0).getDoubleValue("todaybalanceamount"));
        assertEquals(-5.0, receipt.getJSONObject(1).getDoubleValue("adjustamount"));
        assertEquals(5.0, receipt.getJSONObject(1).getDoubleValue("todaybalanceamount"));
        // Yesterday's type-1 row keeps 10.0 because its date differs from the adjustment's.
        assertEquals(10.0, receipt.getJSONObject(2).getDoubleValue("todaybalanceamount"));
    }

    @Test
    void anAdjustmentRowThatFailsItsCheckStopsTheSaveWithItsMessage() {
        // Four attempts in turn: inpaytype unset, inpaytype equal to outpaytype, outamount still
        // unset, then store cleared; each reports only its first failing check.
        JSONObject result = Run.script(adjustment("", "{'set': 'outpaytype', 'value': 1, 'row': 0}, {'op': 'save'},"
            + "{'set': 'inpaytype', 'value': 1, 'row': 0}, {'op': 'submit'}, {'set': 'inpaytype', 'value': 2, 'row': 0}, {'op': 'save'},"
            + "{'set': 'store', 'value': null, 'row': 0}, {'op': 'save'}"));
        JSONArray notifications = result.getJSONArray("notifications");
        // Messages count rows from 1 and arrive in the same order as the four attempts.
        assertEquals("调整明细第1行\"调整后收款方式类型\"不能为空,请重新编辑", notifications.getJSONObject(0).getString("text"));
        assertEquals("调整明细第1行调整前后的收款方式类型不能相同", notifications.getJSONObject(1).getString("text"));
        assertEquals("调整明细第1行\"调整金额\"不能为空,请重新编辑", notifications.getJSONObject(2).getString("text"));
        assertEquals("调整明细第1行\"门店\"不能为空,请重新编辑", notifications.getJSONObject(3).getString("text"));
        // Nothing was saved, and every recorded operation was cancelled.
        assertEquals("[]", result.getString("saved"));
        for (Object op : result.getJSONArray("operations")) {
            assertTrue(((JSONObject) op).getBooleanValue("cancelled"));
        }
    }
}
