/*
 * Drives the store count bill form plugin through scripted host runs and checks the resulting
 * model, notifications, opened forms and control states. Every test builds its script with check
 * from one shared data set. In that data, user 100 defaults to Store A, and only material 201 has
 * an item, so rows appear for that material alone. The convert rule is passed in separately, so a
 * run can leave it out and get the report form instead of converted rows.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The store count bill: drawn from a count sheet, or filled with items and their book stock. */
class StoreCheckEditTest {

    /**
     * Maps a count bill onto a store count: its org, its own id as checksheet, and each entry's
     * material and book quantity. It is spliced into the data map, so it must end with a comma.
     */
    private static final String RULE = "'botp_convertrule': [{'id': '1154180558943728640', 'source': 'im_invcountbill', 'target': 'ocpos_store_check',"
        + " 'fields': {'org': 'org', 'checksheet': 'id', 'billentry.material': 'billentry.material', 'billentry.qtyacc': 'billentry.qtyacc'}}],";

    /**
     * Returns one script: fixed data, then reference and entry declarations, then the given steps.
     * Count bill 501 holds materials 301 and 302 with book stock 8 and 2. Bill 502 holds only 302,
     * whose master 202 has no item. Material 201 has balances of 3 in warehouse 31 and 5 in
     * warehouse 32 under org 10, plus 7 in warehouse 31 under org 99.
     */
    private static String check(String rule, String steps) {
        return "{'data': {'ocdbd_channeluser': [{'id': 1, 'sysuser': 100, 'owner': 11, 'enable': '1', 'isdefault': true}],"
            + "'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'isstore': true}], 'bos_user': [{'id': 100, 'name': 'Ann'}], 'bos_org': [{'id': 10}],"
            + "'bd_material': [{'id': 201}, {'id': 202}],"
            + "'bd_materialinventoryinfo': [{'id': 301, 'masterid': 201}, {'id': 302, 'masterid': 202}],"
            + "'ocdbd_iteminfo': [{'id': 401, 'material': 201, 'status': 'C', 'enable': '1', 'itembrands': 801}],"
            + "'ocdbd_item_barcode': [{'id': 701, 'item': 401}], " + rule
            + "'im_invcountbill': [{'id': 501, 'org': 10, 'billentry': [{'id': 601, 'material': 301, 'qtyacc': 8}, {'id': 602, 'material': 302, 'qtyacc': 2}]},"
            + " {'id': 502, 'org': 10, 'billentry': [{'id': 603, 'material': 302, 'qtyacc': 1}]}],"
            + "'im_inv_realbalance': [{'id': 1, 'org': 10, 'material': 201, 'warehouse': 31, 'qty': 3, 'baseqty': 3},"
            + " {'id': 2, 'org': 10, 'material': 201, 'warehouse': 32, 'qty': 5, 'baseqty': 5}, {'id': 3, 'org': 99, 'material': 201, 'warehouse': 31, 'qty': 7}],"
            + "'bd_warehouse': [{'id': 31, 'isopenlocation': true, 'entryentity': [{'location': 41}, {'location': 42}]}, {'id': 32}],"
            + "'bd_location': [{'id': 41}, {'id': 42}, {'id': 43}]},"
            + "'refs': {'ocdbd_channeluser.owner': 'ocdbd_channel', 'ocpos_store_check.branch': 'ocdbd_channel', 'ocpos_store_check.checker': 'bos_user',"
            + " 'ocpos_store_check.secchecker': 'bos_user', 'ocpos_store_check.org': 'bos_org', 'im_invcountbill.material': 'bd_materialinventoryinfo',"
            + " 'ocpos_store_check.material': 'bd_materialinventoryinfo', 'ocpos_store_check.checksheet': 'im_invcountbill',"
            + " 'ocpos_store_check.location': 'bd_location', 'ocpos_store_check.warehouse': 'bd_warehouse', 'bd_warehouse.location': 'bd_location',"
            + " 'ocdbd_iteminfo.material': 'bd_material', 'bd_materialinventoryinfo.masterid': 'bd_material', 'im_inv_realbalance.material': 'bd_material',"
            + " 'im_inv_realbalance.warehouse': 'bd_warehouse'},"
            + "'entries': {'ocpos_store_check': {'billentry': ['material', 'goodsid', 'qty', 'qtyacc', 'baseqtyacc', 'lossqty', 'gainqty', 'warehouse', 'location']}},"
            + "'context': {'userId': 100}, 'form': 'ocpos_store_check', 'kind': 'bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.inventory.StoreCheckEdit'], 'steps': [" + steps + "]}";
    }

    @Test
    void drawsACountSheetWithTheItemsOfItsMaterialsAndCountsLossAndGain() {
        // Only entry 601 survives, because material 301 leads through master 201 to item 401.
        // Counting 5 against its book stock 8 gives a loss of 3 and no gain.
        JSONObject model = Run.script(check(RULE, "{'click': 'checksheet'}, {'closed': 'checksheet', 'data': 501}, {'set': 'qty', 'value': 5, 'row': 0}"))
            .getJSONObject("model");
        assertEquals("Store A", model.getJSONObject("branch").getString("name"));
        assertEquals("Ann", model.getJSONObject("secchecker").getString("name"));
        assertEquals(501, model.getJSONObject("checksheet").getIntValue("id"));
        JSONArray rows = model.getJSONArray("billentry");
        assertEquals(1, rows.size());
        assertEquals(401, rows.getJSONObject(0).getJSONObject("goodsid").getIntValue("id"));
        assertEquals(701, rows.getJSONObject(0).getJSONObject("barcode").getIntValue("id"));
        assertEquals("3", rows.getJSONObject(0).getString("lossqty"));
        assertEquals("0", rows.getJSONObject(0).getString("gainqty"));
    }

    @Test
    void aSheetWithoutItemsIsClearedAndAMissingRuleShowsTheReport() {
        // Bill 502 yields no item, so the run posts a tip and leaves the entry grid empty.
        JSONObject cleared = Run.script(check(RULE, "{'closed': 'checksheet', 'data': 502}"));
        assertEquals("请维护盘点表物料对应商品信息", cleared.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(0, cleared.getJSONObject("model").getJSONArray("billentry").size());
        // With an empty rule the conversion cannot run, so the report form opens and no rows
        // arrive, even for bill 501.
        JSONObject report = Run.script(check("", "{'closed': 'checksheet', 'data': 501}"));
        assertEquals("botp_report", report.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals(0, report.getJSONObject("model").getJSONArray("billentry").size());
    }

    @Test
    void itemsGetARowPerBalanceOfTheOrgAndAWarehouseRecountsBookStockAndLocations() {
        // Picking item 401 under org 10 gives one row per org-10 balance of material 201:
        // warehouse 31, then 32. The org-99 balance adds no row. Row 0 moved to warehouse 32 reads
        // book stock 5, and counting 9 against it gives a gain of 4.
        JSONObject result = Run.script(check(RULE, "{'set': 'org', 'value': 10}, {'itemClick': 'adv_item', 'toolbar': 'advcontoolbarap'},"
            + "{'closed': 'iteminfo', 'rows': [401]}, {'set': 'warehouse', 'value': 32, 'row': 0}, {'set': 'qty', 'value': 9, 'row': 0},"
            + "{'set': 'warehouse', 'value': 31, 'row': 1}, {'f7': 'location', 'row': 1}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("billentry");
        assertEquals(2, rows.size());
        assertEquals("5", rows.getJSONObject(0).getString("qtyacc"));
        assertEquals("4", rows.getJSONObject(0).getString("gainqty"));
        // The expected 10 is the sum of both warehouse-31 balances: 3 under org 10 and 7 under org
        // 99.
        assertEquals("10", rows.getJSONObject(1).getString("qtyacc"));
        // Warehouse 31 keeps locations 41 and 42, so row 1 takes the first one, and the lookup
        // offers just those two, not 43. Row 0's warehouse 32 keeps no locations, so its location
        // stays disabled.
        assertEquals(41, rows.getJSONObject(1).getJSONObject("location").getIntValue("id"));
        assertEquals("[41,42]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        Run.same("{\"enable@0\":false,\"enable@1\":true}", result.getJSONObject("controls").getString("location"));
    }
}
