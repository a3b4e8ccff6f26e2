/*
 * Drives the customer credit adjustment bill, its sale order picker and its list, each through one
 * Run.script call. The JSON script carries the data tables, a reference map that turns stored ids
 * into linked records, entry columns, the user context, the form and plugin under test, and the
 * steps in the order a user would take them. The adjust helper builds that script for the bill
 * from the shared STORES tables, while the picker and list tests write theirs out in full. Results
 * are read back as the model, opened forms, F7 filters, notifications and list rows.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.occ.ocbase.common.enums.PaymentModeEnum;

/** The customer credit adjustment bill, its list and its sale order picker. */
class CreditAdjustTest {

    /**
     * Joined with a simple class name to give each script's plugin entry.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.saleorder.edit.creditadjust.";

    /**
     * The payment mode rows in STORES take these enum keys as ids, so the settlement ids on order
     * rows resolve to them; the picker test expects SO1's credit row to be listed and its cash row
     * not.
     */
    private static final long CREDIT = PaymentModeEnum.creditpay.getKey();
    private static final long CASH = PaymentModeEnum.cashpay.getKey();

    /**
     * User 100 is the enabled default channel user of store 11 only, both stores sit under sales
     * org 20, and the remaining records give the names the assertions read.
     */
    private static final String STORES = "'ocdbd_channeluser': [{'id': 31, 'sysuser': 100, 'enable': '1', 'isdefault': true, 'owner': 11}],"
        + "'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20}, {'id': 12, 'name': 'Store B', 'saleorg': 20}],"
        + "'bos_org': [{'id': 20, 'name': 'Sales Org'}], 'bd_customer': [{'id': 81, 'name': 'Cust Wang'}],"
        + "'ocdbd_user': [{'id': 71, 'name': 'Vip Li'}], 'ocdbd_paymode': [{'id': " + CREDIT + ", 'name': 'Credit'}, {'id': " + CASH + ", 'name': 'Cash'}]";

    /**
     * Only user 100 owns a channel user row, so any other userId runs the bill with no store to
     * default from. The refs map each bill field to its base table, and entryentity lists the
     * columns a picked record can fill.
     */
    private static JSONObject adjust(int userId, String steps) {
        String e = "'ocpos_customercreditadjust.";
        return Run.script("{'data': {" + STORES + "}, 'refs': {'ocdbd_channeluser.owner': 'ocdbd_channel', 'ocdbd_channel.saleorg': 'bos_org',"
            + e + "adjustbranch': 'ocdbd_channel', " + e + "org': 'bos_org', " + e + "customer': 'bd_customer', " + e + "member': 'ocdbd_user',"
            + e + "settlement': 'ocdbd_paymode', " + e + "salebranch': 'ocdbd_channel'},"
            + "'entries': {'ocpos_customercreditadjust': {'entryentity': ['billid', 'customer', 'member', 'settlement', 'amount', 'salebranch']}},"
            + "'context': {'userId': " + userId + "}, 'form': 'ocpos_customercreditadjust', 'kind': 'bill',"
            + "'plugins': ['" + PKG + "CustomerCreditAdjustEdit'], 'steps': [" + steps + "]}");
    }

    @Test
    void adjustmentOpensThePickerForItsStoreAndTakesThePickedCreditRows() {
        // Opens the adjustbranch F7, runs choosesrcbill to open the picker, then closes the picker
        // with two records; the second has customerid 0 and no member.
        JSONObject result = adjust(100, "{'f7': 'adjustbranch'}, {'op': 'choosesrcbill'}, {'closed': 'ocpos_saleorder_adjust', 'records': ["
            + "{'id': 1, 'entryid': 901, 'billno': 'SO1', 'customerid': 81, 'memberid': 71, 'bizdate': '2026-12-01', 'creditamount': 60, 'amount': 100},"
            + "{'id': 4, 'entryid': 905, 'billno': 'SO4', 'customerid': 0, 'creditamount': 5, 'amount': 5}]}");
        JSONObject model = result.getJSONObject("model");
        // The org comes from store 11's saleorg 20, store 11 being the one user 100 owns.
        assertEquals("Sales Org", model.getJSONObject("org").getString("name"));
        // The F7 is filtered to store 11, although store 12 lies under the same org.
        assertEquals("[11]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_saleorder_adjust", form.getString("formId"));
        Run.same("{\"branchid\":11,\"orgid\":20}", form.getString("params"));
        JSONArray rows = model.getJSONArray("entryentity");
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("SO1", first.getString("srcbillno"));
        // Each picked record becomes one entry row: billno goes to srcbillno and the order's
        // entryid 901 to finentryid.
        assertEquals(901, first.getIntValue("finentryid"));
        assertEquals("Cust Wang", first.getJSONObject("customer").getString("name"));
        assertEquals("Vip Li", first.getJSONObject("member").getString("name"));
        assertEquals("Credit", first.getJSONObject("settlement").getString("name"));
        assertEquals("Store A", first.getJSONObject("salebranch").getString("name"));
        // Takes the 60 still owed on credit, not the order amount of 100.
        assertEquals(60, first.getIntValue("creditamount"));
        // customerid 0 resolves to no customer, so the field stays empty.
        assertEquals(null, rows.getJSONObject(1).get("customer"));
    }

    @Test
    void adjustmentWithoutAStoreOrAFailedChoiceOpensNoPicker() {
        // User 999 has no channel user, so no store or org is set and choosesrcbill stops at the
        // notice instead of opening the picker.
        JSONObject result = adjust(999, "{'op': 'choosesrcbill'}");
        assertEquals("请先维护调整门店和业务组织。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertTrue(result.getJSONArray("forms").isEmpty());
        // The choosesrcbill step is marked to fail and the close comes from a form other than the
        // picker, so neither a picker nor entry rows appear.
        result = adjust(100, "{'op': 'choosesrcbill', 'fail': 'no'}, {'closed': 'other', 'records': [{'id': 1}]}");
        assertTrue(result.getJSONArray("forms").isEmpty());
        assertTrue(result.getJSONObject("model").getJSONArray("entryentity") == null
            || result.getJSONObject("model").getJSONArray("entryentity").isEmpty());
    }

    @Test
    void pickerListsTheStoresAuditedOrdersStillOwedOnCreditAndReturnsTheChosen() {
        // Only SO1 qualifies: SO2's credit row has nothing unsettled, SO3 belongs to store 12, SO5
        // has billstatus B, and SO1's row 902 is cash. The steps press OK before querying, then
        // query, select the one row and press OK again.
        JSONObject result = Run.script("{'data': {" + STORES + ", 'ocpos_saleorder': ["
            + "{'id': 1, 'billno': 'SO1', 'basebilltype': 1001, 'bizdate': '2026-12-01', 'member': 71, 'customerid': 81, 'salebranchid': 11,"
            + " 'billstatus': 'C', 'salestatus': 'S', 'finentity': [{'id': 901, 'setllementid': " + CREDIT + ", 'settleamount': 100, 'notsettleamount': 60,"
            + " 'alrsettleamount': 40, 'creditaccountid': 55}, {'id': 902, 'setllementid': " + CASH + ", 'settleamount': 20, 'notsettleamount': 20}]},"
            + "{'id': 2, 'billno': 'SO2', 'basebilltype': 1001, 'salebranchid': 11, 'billstatus': 'C', 'salestatus': 'S',"
            + " 'finentity': [{'id': 903, 'setllementid': " + CREDIT + ", 'settleamount': 50, 'notsettleamount': 0}]},"
            + "{'id': 3, 'billno': 'SO3', 'basebilltype': 1001, 'salebranchid': 12, 'billstatus': 'C', 'salestatus': 'S',"
            + " 'finentity': [{'id': 904, 'setllementid': " + CREDIT + ", 'settleamount': 50, 'notsettleamount': 50}]},"
            + "{'id': 5, 'billno': 'SO5', 'basebilltype': 1001, 'salebranchid': 11, 'billstatus': 'B', 'salestatus': 'S',"
            + " 'finentity': [{'id': 906, 'setllementid': " + CREDIT + ", 'settleamount': 50, 'notsettleamount': 50}]}],"
            + "'bos_billtype': [{'id': 1001, 'number': 'ocpos_saleorder_retail', 'name': 'Retail'}]},"
            + "'refs': {'ocpos_saleorder.basebilltype': 'bos_billtype', 'ocpos_saleorder.member': 'ocdbd_user', 'ocpos_saleorder.customerid': 'bd_customer',"
            + " 'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder.setllementid': 'ocdbd_paymode', 'ocpos_saleorder_adjust.billtype': 'bos_billtype'},"
            + "'entries': {'ocpos_saleorder_adjust': {'entryentity': ['id', 'entryid', 'billno']}}, 'context': {'userId': 100},"
            + "'form': 'ocpos_saleorder_adjust', 'plugins': ['" + PKG + "SaleOrderAdjustChooseFormPlugin'], 'params': {'branchid': 11, 'orgid': 20},"
            + "'steps': [{'click': 'btnok'}, {'click': 'btn_query'}, {'select': 'entryentity', 'rows': [0]}, {'click': 'btnok'}]}");
        // The first OK comes with nothing selected, so only the notice is raised.
        assertEquals("请选择要调整的数据。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(1, result.getJSONObject("model").getJSONArray("entryentity").size());
        JSONObject row = result.getJSONArray("returned").getJSONObject(0);
        assertEquals("SO1", row.getString("billno"));
        assertEquals(901, row.getIntValue("entryid"));
        // billtypename comes through basebilltype 1001, and amount is the credit row's
        // settleamount 100 beside its notsettleamount 60.
        assertEquals("Retail", row.getString("billtypename"));
        assertEquals("Cust Wang", row.getString("customername"));
        assertEquals("Credit", row.getString("settlement"));
        assertEquals(60, row.getIntValue("creditamount"));
        assertEquals(100, row.getIntValue("amount"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void adjustmentListShowsTheUsersStoresOnly() {
        // A1 adjusts store 11 and A2 store 12; both stores share org 20, which user 100 holds
        // through perm_userorg, yet only A1 is listed, the store user 100 owns.
        JSONObject result = Run.script("{'data': {" + STORES + ", 'ocpos_customercreditadjust': [{'id': 1, 'billno': 'A1', 'adjustbranch': 11},"
            + " {'id': 2, 'billno': 'A2', 'adjustbranch': 12}], 'perm_userorg': [{'id': 1, 'user': 100, 'org': 20}]},"
            + "'refs': {'ocpos_customercreditadjust.adjustbranch': 'ocdbd_channel'}, 'filterColumns': {'common': ['adjustbranch.name']},"
            + "'columns': 'billno', 'context': {'userId': 100}, 'form': 'ocpos_customercreditadjust', 'kind': 'list',"
            + "'plugins': ['" + PKG + "CustomerCreditAdjustList']}");
        JSONArray rows = result.getJSONObject("list").getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals("A1", rows.getJSONObject(0).getString("billno"));
    }
}
