/*
 * Runs the accounting list plug-ins through one shared script builder in which each list holds
 * bill N1 in store 11 and N2 in store 12, both stores in org 20 but only store 11 linked to user
 * 100. Steps then drive operations and child-form closes, and the checks read which follow-up
 * forms opened and whether a refresh came last. The adjustment test builds its own data to check
 * single-row selection and how an audit posts amounts onto receipt rows.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class AccountListsTest {

    /**
     * entity, branchField and plugin are spliced into the script as raw text, so they must hold no
     * single quotes; steps becomes the body of the steps array and may be empty.
     */
    private static JSONObject list(String entity, String branchField, String plugin, String steps) {
        return Run.script("{'data': {'" + entity + "': [{'id': 1, 'billno': 'N1', '" + branchField + "': 11}, {'id': 2, 'billno': 'N2', '" + branchField + "': 12}],"
            + "'ocdbd_channel': [{'id': 11, 'name': 'A', 'saleorg': 20}, {'id': 12, 'name': 'B', 'saleorg': 20}],"
            + "'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1'}], 'perm_userorg': [{'id': 1, 'user': 100, 'org': 20}]},"
            + "'refs': {'" + entity + "." + branchField + "': 'ocdbd_channel'}, 'filterColumns': {'common': ['" + branchField + ".name']},"
            + "'columns': 'billno', 'context': {'userId': 100}, 'form': '" + entity + "', 'kind': 'list',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat." + plugin + "'], 'steps': [" + steps + "]}");
    }

    /**
     * Store 12 shares org 20 with store 11, so N2's absence shows the filter follows the user's
     * channel link, not the org alone.
     */
    private static void assertOnlyStoreA(JSONObject result) {
        JSONArray rows = result.getJSONObject("list").getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals("N1", rows.getJSONObject(0).getString("billno"));
    }

    @Test
    void noBusinessListShowsTheUsersStoresOnly() {
        JSONObject result = list("ocpos_nobusiness", "branch", "NoBusinessListPlugin", "{'filterF7': 'branch.name'}");
        assertOnlyStoreA(result);
        // The branch F7 offers store 11 only.
        assertEquals("[11]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
    }

    @Test
    void pettyCashListShowsTheUsersImprestStoresOnly() {
        assertOnlyStoreA(list("ocpos_pettycash", "impreststore", "PettyCashListPlugin", ""));
    }

    @Test
    void paymentListOpensTheFollowUpFormsOnSuccessAndRefreshesOnClose() {
        // Steps in order: autobill succeeds, updatebill is made to fail with the message locked,
        // then the payment child form closes.
        JSONObject result = list("ocpos_payment", "paystore", "PaymentListPlugin",
            "{'op': 'autobill'}, {'op': 'updatebill', 'fail': 'locked'}, {'closed': 'payment'}");
        assertOnlyStoreA(result);
        JSONArray forms = result.getJSONArray("forms");
        // Only the successful operation opened a form; the failed updatebill opened none.
        assertEquals(1, forms.size());
        assertEquals("ocpos_payment_autobill", forms.getJSONObject(0).getString("formId"));
        JSONArray ops = result.getJSONArray("operations");
        // The last recorded operation is the refresh that follows closing the payment form.
        assertEquals("refresh", ops.getJSONObject(ops.size() - 1).getString("op"));
    }

    @Test
    void receiptListOpensTheUpdateFormAfterASuccessfulUpdate() {
        // The first updatereceipt fails and the second succeeds, so exactly one update form opens.
        JSONObject result = list("ocpos_receipt", "store", "ReceiptListPlugin", "{'op': 'updatereceipt', 'fail': 'x'}, {'op': 'updatereceipt'}, {'closed': 'update'}");
        // This list shows both bills, N1 and N2, with no narrowing to the user's store.
        assertEquals(2, result.getJSONObject("list").getJSONArray("rows").size());
        JSONArray forms = result.getJSONArray("forms");
        assertEquals(1, forms.size());
        assertEquals("ocpos_receipt_update", forms.getJSONObject(0).getString("formId"));
        JSONArray ops = result.getJSONArray("operations");
        assertEquals("refresh", ops.getJSONObject(ops.size() - 1).getString("op"));
    }

    @Test
    void shiftListOpensTheStoreShiftAndRefreshesOnlyForIt() {
        // Closing a child form with any key other than shift must not refresh the list.
        JSONObject result = list("ocpos_payshift", "store", "ShiftListPlugin", "{'op': 'shift'}, {'closed': 'other'}, {'closed': 'shift'}");
        assertEquals("ocpos_payshift_store", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONArray ops = result.getJSONArray("operations");
        // Two operations: the shift operation itself and the one refresh after the shift form
        // closes.
        assertEquals(2, ops.size());
        assertEquals("refresh", ops.getJSONObject(1).getString("op"));
    }

    @Test
    void adjustmentListChecksOneSelectedBillAndItsAuditPostsToTheReceipts() {
        // Receipt and adjustment dates are both today, so A1's audit finds store 11's receipt rows
        // for the same day.
        String today = java.time.LocalDate.now().toString();
        // Each adjustment row moves outamount 5.0 away from pay way type 1 into inpaytype; A2's
        // row is built with no inpaytype.
        String row = "{'store': 11, 'adjustdate': '" + today + "', 'outpaytype': 1, 'inpaytype': %s, 'outamount': 5.0}";
        JSONObject result = Run.script("{'data': {'ocpos_adjustment': [{'id': 1, 'billno': 'A1', 'adjustentry': [" + String.format(row, "2") + "]},"
            + "  {'id': 2, 'billno': 'A2', 'adjustentry': [" + String.format(row, "null") + "]}],"
            + "'ocpos_receipt': [{'id': 3, 'receiptentry': [{'id': 1, 'store': 11, 'paytype': 2, 'receiptdate': '" + today + "', 'todaybalanceamount': 30.0},"
            + "  {'id': 2, 'store': 11, 'paytype': 1, 'receiptdate': '" + today + "', 'todaybalanceamount': 10.0}]}]},"
            + "'columns': 'billno', 'form': 'ocpos_adjustment', 'kind': 'list', 'plugins': ['kd.occ.ocpos.formplugin.accounttreat.AdjustmentListPlugin'],"
            + "'steps': [{'select': 'billlistap', 'rows': [0, 1]}, {'op': 'audit'}, {'select': 'billlistap', 'rows': [1]}, {'op': 'submit'},"
            + "  {'select': 'billlistap', 'rows': [0]}, {'op': 'audit'}]}");
        // Auditing with two rows selected is refused with the single-row notice.
        assertEquals("请选择单条数据进行操作", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONArray ops = result.getJSONArray("operations");
        // Operations in order: the two-row audit is cancelled, then the submit of A2, whose row
        // lacks inpaytype, is also cancelled.
        assertEquals(true, ops.getJSONObject(0).getBoolean("cancelled"));
        assertEquals(true, ops.getJSONObject(1).getBoolean("cancelled"));
        // The audit of A1 alone succeeds.
        assertEquals(true, ops.getJSONObject(2).getBoolean("success"));
        JSONArray receipt = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("receiptentry");
        // A1's audit adds 5.0 to the type-2 receipt row, 30 to 35, and takes 5.0 from the type-1
        // row, 10 to 5.
        assertEquals(35.0, receipt.getJSONObject(0).getDoubleValue("todaybalanceamount"));
        assertEquals(5.0, receipt.getJSONObject(1).getDoubleValue("todaybalanceamount"));
    }
}
