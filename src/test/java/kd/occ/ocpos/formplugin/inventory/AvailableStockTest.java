/*
 * Runs the store available-stock query form through host.Run scripts and checks the rows its
 * plugin puts in the billlistap list. Each test builds one script with query(), which fixes the
 * data tables, reference links and multi-value fields and lets the test splice in form parameters
 * and UI steps. rows() then reads the list's data out of the result. The first test passes the
 * items, stock org and warehouse as parameters, so the list fills on open. The second drives the
 * search button and warehouse picker step by step and checks the tips raised along the way.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The available stock query of a store: the inventory service's stock of the chosen items and orgs, with the oversale policies. */
class AvailableStockTest {

    /**
     * Builds the script as single-quoted JSON. params is spliced straight after 'currency': 1, so
     * it must be empty or start with a comma. steps goes inside a JSON array, so it is empty or a
     * comma-separated list of step objects. Stock rows 1 and 2 share org 20, warehouse 7 and
     * material 301. Row 4 differs only in org 21, and row 3 sits in warehouse 8, which
     * im_warehousesetup links to org 20.
     */
    private static String query(String params, String steps) {
        return "{'data': {'ocdbd_channel': [{'id': 11, 'saleorg': 20}], 'bos_org': [{'id': 20}, {'id': 21}], 'bd_currency': [{'id': 1}], 'bd_warehouse': [{'id': 7}, {'id': 8}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'material': 301}, {'id': 502, 'name': 'Cup', 'material': 302}], 'bd_material': [{'id': 301}, {'id': 302}],"
            + "'im_warehousesetup': [{'id': 1, 'org': 20, 'warehouse': 8}],"
            + "'im_inv_realbalance': [{'id': 1, 'org': 20, 'warehouse': 7, 'material': 301, 'invtype': 3, 'unit': 1, 'keeper': 20, 'owner': 20, 'qty': 10, 'reserveqty': 2},"
            + "  {'id': 2, 'org': 20, 'warehouse': 7, 'material': 301, 'invtype': 3, 'unit': 1, 'keeper': 20, 'owner': 20, 'qty': 5},"
            + "  {'id': 3, 'org': 20, 'warehouse': 8, 'material': 302, 'invtype': 3, 'unit': 1, 'qty': 4}, {'id': 4, 'org': 21, 'warehouse': 7, 'material': 301, 'qty': 99}],"
            + "'ococic_oversalepolicy': [{'id': 1, 'status': 'C', 'enable': '1', 'shopscope': '0', 'oversaletype': '1', 'resoustockid': 90, 'policyentity': ["
            + "  {'material': 301, 'unit': 1, 'invtype': 3, 'exparrdate': '2026-12-20', 'canoversaleqty': 6, 'iscontrol': true, 'rowenable': '1', 'begindt': '2026-01-01', 'enddt': '2099-01-01'},"
            + "  {'material': 301, 'unit': 1, 'invtype': 3, 'exparrdate': '2026-12-18', 'canoversaleqty': 4, 'iscontrol': true, 'rowenable': '1', 'begindt': '2026-01-01', 'enddt': '2099-01-01'},"
            + "  {'material': 301, 'unit': 1, 'invtype': 3, 'canoversaleqty': 9, 'iscontrol': false, 'rowenable': '1', 'begindt': '2026-01-01', 'enddt': '2099-01-01'}]}],"
            + "'ococic_resourcestock': [{'id': 90, 'stockorg': 20, 'stock': 7}]},"
            + "'refs': {'ocpos_avbinvquery.salechannelid': 'ocdbd_channel', 'ocdbd_channel.saleorg': 'bos_org', 'ocpos_avbinvquery.saleorgid': 'bos_org',"
            + "  'ocpos_avbinvquery.currency': 'bd_currency', 'ocpos_avbinvquery.itemids': 'ocdbd_iteminfo', 'ocpos_avbinvquery.stockorgs': 'bos_org',"
            + "  'ocpos_avbinvquery.stocks': 'bd_warehouse', 'ocdbd_iteminfo.material': 'bd_material', 'ocpos_avbinvquery.billlistap': 'ocpos_avbinvlist',"
            + "  'ocpos_avbinvlist.itemid': 'ocdbd_iteminfo', 'ocpos_avbinvlist.warehouseid': 'bd_warehouse', 'ococic_oversalepolicy.resoustockid': 'ococic_resourcestock'},"
            + "'fields': {'ocpos_avbinvquery': {'itemids': {'multi': true}, 'stockorgs': {'multi': true}, 'stocks': {'multi': true}}},"
            + "'entries': {'ococic_oversalepolicy': {'policyentity': ['material', 'unit', 'invtype', 'exparrdate', 'canoversaleqty', 'iscontrol', 'rowenable', 'begindt', 'enddt']}},"
            + "'form': 'ocpos_avbinvquery', 'plugins': ['kd.occ.ocpos.formplugin.inventory.SaleOrderAvaliableInvQueryPlugin'],"
            + "'params': {'owner': 11, 'currency': 1" + params + "}, 'steps': [" + steps + "]}";
    }

    /**
     * Reads the list control's data rows from the script result; fastjson returns null for a
     * missing key, so a result without billlistap ends in a NullPointerException.
     */
    private static JSONArray rows(JSONObject result) {
        return result.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("data");
    }

    @Test
    void storeSeesTheSummedStockOfItsItemsOnTheEarliestPolicyLine() {
        // Stock rows 1 and 2 are summed: qty 10 + 5 = 15 and reserveqty 2, so avbqty is 15 - 2 =
        // 13. Row 4 (org 21) and row 3 (warehouse 8) are left out.
        JSONArray rows = rows(Run.script(query(", 'itemIdSet': [501, 502], 'stockOrgId': [20], 'warehouseId': 7", "")));
        // The test expects one row per controlled policy line of material 301 that has an arrival
        // date, and none for the uncontrolled line or for Cup, which has no stock in warehouse 7.
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        // The stock lands on the line with the earliest arrival date, 2026-12-18 ahead of
        // 2026-12-20, and that line's canoversaleqty of 4 is shown; the date gains a midnight time
        // part.
        assertEquals("Tea 15 2 13 4 2026-12-18 00:00:00", String.join(" ", first.getJSONObject("itemid").getString("name"), first.getString("qty"),
            first.getString("reserveqty"), first.getString("avbqty"), first.getString("canoversaleqty"), first.getString("exparrdate")));
        JSONObject second = rows.getJSONObject(1);
        // The later line keeps its own canoversaleqty of 6 but shows zero stock, so the summed
        // stock is counted once only.
        assertEquals("0 0 6 2026-12-20 00:00:00", String.join(" ", second.getString("qty"), second.getString("avbqty"), second.getString("canoversaleqty"),
            second.getString("exparrdate")));
    }

    @Test
    void searchNeedsItemsAndOrgsAndWarehousesAreThoseSetUpInTheOrgs() {
        // Steps in order: search with nothing chosen, then choose Cup and search with no org.
        // Next, open the warehouse picker with no org. Finally choose org 20, clear the
        // warehouses, reopen the picker and search.
        JSONObject result = Run.script(query("", "{'click': 'search'}, {'set': 'itemids', 'value': [502]}, {'click': 'search'}, {'f7': 'stocks'},"
            + "{'set': 'stockorgs', 'value': [20]}, {'set': 'stocks', 'value': []}, {'f7': 'stocks'}, {'click': 'search'}"));
        JSONArray tips = result.getJSONArray("notifications");
        // Tip 0 comes from the first search, tip 1 from the second and tip 2 from the first picker
        // opening. The search checks items before orgs, and the picker checks orgs as well.
        assertEquals("请先选择商品。", tips.getJSONObject(0).getString("text"));
        assertEquals("请先选择库存组织。", tips.getJSONObject(1).getString("text"));
        assertEquals("请先录入库存组织信息。", tips.getJSONObject(2).getString("text"));
        // The first picker opening is cancelled because no stock org is chosen yet.
        assertTrue(result.getJSONArray("f7").getJSONObject(0).getBooleanValue("cancelled"));
        // Once org 20 is chosen the picker offers only warehouse 8, the one im_warehousesetup
        // lists for org 20. It does not offer warehouse 7, where org 20 also holds stock.
        assertEquals("[8]", result.getJSONArray("f7").getJSONObject(1).getString("rows"));
        JSONArray rows = rows(result);
        // With the warehouse list left empty the search still finds Cup's 4 units in warehouse 8;
        // Cup has no reserveqty and no policy line, so avbqty equals qty.
        assertEquals(1, rows.size());
        assertEquals("Cup 4 4", rows.getJSONObject(0).getJSONObject("itemid").getString("name") + " " + rows.getJSONObject(0).getString("qty")
            + " " + rows.getJSONObject(0).getString("avbqty"));
    }
}
