/*
 * Runs each inventory detail form plugin on form ocpos_detail over the same balances and
 * parameters, and checks the rows put into the model's entryentity. The parameters fix item 501,
 * material 7, unit 31, org 20, warehouse 40, invtype 1 and channel 11. Data seeded outside these
 * keys shows what each plugin leaves out.
 */
package kd.occ.ocpos.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class DetailFormsTest {

    /**
     * Three balances of material 7: 61 is in warehouse 40 with lot L1 and qty 10, 62 is in
     * warehouse 40 without a lot, and 63 is in warehouse 41, outside the parameters.
     */
    private static final String DATA = "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}], 'bd_measureunits': [{'id': 31, 'name': 'Box'}],"
        + "'bd_material': [{'id': 7, 'modelnum': 'X-1'}], 'bd_invtype': [{'id': 1, 'name': 'Normal'}],"
        + "'im_inv_realbalance': [{'id': 61, 'org': 20, 'warehouse': 40, 'material': 7, 'unit': 31, 'baseunit': 31, 'invtype': 1, 'qty': 10, 'lotnum': 'L1'},"
        + "  {'id': 62, 'org': 20, 'warehouse': 40, 'material': 7, 'unit': 31, 'baseunit': 31, 'invtype': 1, 'qty': 4, 'lotnum': ''},"
        + "  {'id': 63, 'org': 20, 'warehouse': 41, 'material': 7, 'unit': 31, 'baseunit': 31, 'invtype': 1, 'qty': 99, 'lotnum': 'L9'}]";

    /**
     * data is joined to DATA with a comma, so it must hold at least one entity entry.
     */
    private static JSONArray rows(String plugin, String data) {
        JSONObject result = Run.script("{'data': {" + DATA + "," + data + "},"
            + "'refs': {'bd_snmainfile.material': 'bd_material', 'im_inv_realbalance.unit': 'bd_measureunits', 'im_inv_realbalance.invtype': 'bd_invtype'},"
            + "'entries': {'ocpos_detail': {'entryentity': ['billno']}}, 'form': 'ocpos_detail',"
            + "'params': {'goodsid': 501, 'material': 7, 'unit': 31, 'baseunit': 31, 'org': 20, 'warehouse': 40, 'invtype': 1, 'channelid': 11},"
            + "'plugins': ['kd.occ.ocpos.formplugin.report." + plugin + "']}");
        return result.getJSONObject("model").getJSONArray("entryentity");
    }

    /**
     * Only D1, with billstatus C, counts. Its two material 7 lines add up to 2 + 3 = 5, its
     * material 8 line is skipped, and D2 in status B adds nothing. One row is made per bill, with
     * the bill type text and the unit name read through the refs.
     */
    @Test
    void deliveryDetailSumsAuditedLinesPerBill() {
        JSONArray rows = rows("DeliveryDetailFormPlugin", "'ocococ_deliveryorder': ["
            + "{'id': 1, 'billno': 'D1', 'biztime': '2026-12-01', 'billstatus': 'C', 'deliveryallstatus': 1026065142993238016, 'entryentity': ["
            + "  {'material': 7, 'unit': 31, 'baseunit': 31, 'detailstockorg': 20, 'stock': 40, 'qty': 2, 'datefield': '2026-12-03'},"
            + "  {'material': 7, 'unit': 31, 'baseunit': 31, 'detailstockorg': 20, 'stock': 40, 'qty': 3, 'datefield': '2026-12-03'},"
            + "  {'material': 8, 'unit': 31, 'baseunit': 31, 'detailstockorg': 20, 'stock': 40, 'qty': 50}]},"
            + "{'id': 2, 'billno': 'D2', 'billstatus': 'B', 'deliveryallstatus': 1026065142993238016, 'entryentity': [{'material': 7, 'unit': 31, 'baseunit': 31, 'detailstockorg': 20, 'stock': 40, 'qty': 9}]}]");
        assertEquals(1, rows.size());
        assertEquals("5", rows.getJSONObject(0).getString("qty"));
        assertEquals("标准零售发货单", rows.getJSONObject(0).getString("billtype"));
        assertEquals("Box", rows.getJSONObject(0).getJSONObject("unit").getString("name"));
    }

    @Test
    void inStockDetailJoinsBalancesWithOpenPurchaseLinesOrKeepsThemAtZero() {
        // PO1 has status C and one open line: 10 ordered, 4 received. Its closed line (B) and all
        // of PO2 (status A) are left out.
        JSONArray rows = rows("InStockDetailFormPlugin", "'pm_purorderbill': [{'id': 1, 'billno': 'PO1', 'billstatus': 'C', 'billentry': ["
            + "  {'material': 7, 'unit': 31, 'baseunit': 31, 'qty': 10, 'receiveqty': 4, 'entryrecorg': 20, 'rowclosestatus': 'A', 'deliverdate': '2026-12-20'},"
            + "  {'material': 7, 'unit': 31, 'baseunit': 31, 'qty': 5, 'receiveqty': 0, 'entryrecorg': 20, 'rowclosestatus': 'B'}]},"
            + "{'id': 2, 'billno': 'PO2', 'billstatus': 'A', 'billentry': [{'material': 7, 'unit': 31, 'baseunit': 31, 'qty': 8, 'entryrecorg': 20, 'rowclosestatus': 'A'}]}]");
        assertEquals(1, rows.size());
        // the one open line of 10 - 4 counts once, however many balance rows share its keys
        assertEquals("6", rows.getJSONObject(0).getString("qty"));
        assertEquals("PO1", rows.getJSONObject(0).getString("billno"));
        assertEquals("A", rows.getJSONObject(0).getString("type"));
        // balances without an open order line stay, at zero
        JSONArray none = rows("InStockDetailFormPlugin", "'pm_purorderbill': []");
        assertEquals(1, none.size());
        assertEquals("0", none.getJSONObject(0).getString("qty"));
        assertEquals(null, none.getJSONObject(0).get("billno"));
    }

    /**
     * Of the three balances, only 61 is in warehouse 40 and has a lot. That gives one row with lot
     * L1 and the invtype name taken through the refs.
     */
    @Test
    void lotDetailListsTheBalancesOnlyWhenOneHasALot() {
        // The 'x' entry gives the comma after DATA something to follow; this plugin reads only the
        // balances.
        JSONArray rows = rows("LotNumDetailFormPlugin", "'x': []");
        // the balance without a lot is not a lot row
        assertEquals(1, rows.size());
        assertEquals("L1", rows.getJSONObject(0).getString("lotno"));
        assertEquals("Normal", rows.getJSONObject(0).getJSONObject("invtype").getString("name"));
    }

    /**
     * Policy 1 covers all shops (scope '0'), policy 2 only shop 12, and policy 3 shop 11. With
     * channel 11, policies 1 and 3 remain, ordered by expected arrival: 2026-12-20 comes before
     * 2026-12-30. lastqty is the allowed qty minus the sold qty, 10 - 3 = 7.
     */
    @Test
    void overSaleDetailTakesPoliciesForAllShopsOrThisShopByArrivalDate() {
        // The %d and %s slots take, in order, the policy id, the shop scope, the shop id and the
        // expected arrival date.
        String policy = "{'id': %d, 'status': 'C', 'enable': '1', 'oversaletype': '1', 'shopscope': '%s', 'shopscopeentity': [{'shopid': %d}],"
            + "'resoustockid': [{'stock': 40}], 'policyentity': [{'iscontrol': true, 'rowenable': '1', 'begindt': '2020-01-01', 'enddt': '2099-01-01',"
            + "  'material': 7, 'unit': 31, 'exparrdate': '%s', 'alwoversaleqty': 10, 'oversaledqty': 3}]}";
        JSONArray rows = rows("OverSaleDetailFormPlugin", "'ococic_oversalepolicy': [" + String.format(policy, 1, "0", 0, "2026-12-30") + ","
            + String.format(policy, 2, "1", 12, "2026-12-01") + "," + String.format(policy, 3, "1", 11, "2026-12-20") + "]");
        assertEquals(2, rows.size());
        assertEquals("7", rows.getJSONObject(0).getString("lastqty"));
        assertEquals(3, rows.getJSONObject(0).getJSONObject("billno").getIntValue("id"));
        assertEquals(1, rows.getJSONObject(1).getJSONObject("billno").getIntValue("id"));
    }

    @Test
    void reserveDetailSumsReservationsOfTheBalances() {
        // Reservations of balances 61 and 62 under bill R1 add up to 2 + 3 = 5. R2 reserves
        // balance 63 of warehouse 41 and is left out.
        JSONArray rows = rows("ReserveDetailFormPlugin", "'msmod_reserve_record': ["
            + "{'id': 1, 'bal_obj': 'im_inv_realbalance', 'bal_id': 61, 'bill_no': 'R1', 'create_date': '2026-12-01', 'qty': 2},"
            + "{'id': 2, 'bal_obj': 'im_inv_realbalance', 'bal_id': 62, 'bill_no': 'R1', 'create_date': '2026-12-01', 'qty': 3},"
            + "{'id': 3, 'bal_obj': 'im_inv_realbalance', 'bal_id': 63, 'bill_no': 'R2', 'create_date': '2026-12-01', 'qty': 7}]");
        assertEquals(1, rows.size());
        assertEquals("5", rows.getJSONObject(0).getString("qty"));
        assertEquals("R1", rows.getJSONObject(0).getString("reserveno"));
    }

    @Test
    void serialDetailListsTheMaterialsSerials() {
        // Only SN1 is of material 7, and its model X-1 comes from the material through the refs.
        JSONArray rows = rows("SnmainfileDetailFormPlugin", "'bd_snmainfile': [{'id': 1, 'material': 7, 'number': 'SN1', 'snstatus': 'A'}, {'id': 2, 'material': 8, 'number': 'SN2'}]");
        assertEquals(1, rows.size());
        assertEquals("X-1", rows.getJSONObject(0).getString("model"));
    }
}
