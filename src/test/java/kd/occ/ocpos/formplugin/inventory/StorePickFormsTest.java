/*
 * Drives five plugins through scripted host runs: picking a count bill, picking purchase source
 * lines, picking store purchase order lines, drawing receive lines, and filling a receive bill
 * converted from purchase orders. Each dialog test lists rows from seeded data and tries a
 * selection or entry that is refused with a tip. It then checks the returned rows and whether the
 * dialog closed. Tips are read by their order in the run, so each test's step order fixes the
 * indexes it asserts. The conversion test instead reads the converted target rows.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The dialogs that pick count bills, source bills, purchase orders and receive bills and the receive conversion. */
class StorePickFormsTest {

    /**
     * Package prefix joined to each plugin's simple class name in the scripts.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.inventory.";

    /**
     * Text of the notification at the given position, counted in the order the run raised them.
     */
    private static String tip(JSONObject result, int index) {
        return result.getJSONArray("notifications").getJSONObject(index).getString("text");
    }

    @Test
    void checkSheetListsTheOrgsOpenCountBillsOfTheDayAndReturnsOne() {
        // The first confirm comes before any selection and must only tip; the second confirm
        // returns the selected bill.
        String steps = "{'click': 'btn_query'}, {'click': 'btn_confirm'}, {'select': 'entryentity', 'rows': [0]}, {'click': 'btn_confirm'}";
        // Only IC1 qualifies: IC2 has status C, IC3 falls on the next day, and IC4 belongs to org
        // 11.
        JSONObject result = Run.script("{'data': {'im_invcountbill': [{'id': 1, 'billno': 'IC1', 'billstatus': 'A', 'biztime': '2026-12-10 09:00:00', 'org': 10},"
            + "  {'id': 2, 'billno': 'IC2', 'billstatus': 'C', 'biztime': '2026-12-10 10:00:00', 'org': 10}, {'id': 3, 'billno': 'IC3', 'billstatus': 'B', 'biztime': '2026-12-11 10:00:00', 'org': 10},"
            + "  {'id': 4, 'billno': 'IC4', 'billstatus': 'A', 'biztime': '2026-12-10 11:00:00', 'org': 11}], 'bos_org': [{'id': 10}, {'id': 11}]},"
            + "'refs': {'ocpos_checksheet.org': 'bos_org'}, 'entries': {'ocpos_checksheet': {'entryentity': ['billid', 'billno', 'billstatus', 'bizdate']}},"
            + "'form': 'ocpos_checksheet', 'plugins': ['" + PKG + "CheckSheetFormPlugin'], 'params': {'checkdate': '2026-12-10', 'org': 10}, 'steps': [" + steps + "]}");
        assertEquals("IC1", result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("billno"));
        assertEquals(1, result.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals("请选择要处理的数据。", tip(result, 0));
        // The returned value is the picked bill's id, 1.
        assertEquals(1, result.getIntValue("returned"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void selectSrcBillFindsTheOpenPurchaseLinesOfTheGoodsAndReturnsTheSelected() {
        JSONObject result = Run.script("{'data': {'pm_purorderbill': [{'id': 1, 'billno': 'PO1', 'billstatus': 'C', 'biztime': '2026-12-10', 'billtype': 7,"
            + "  'billentry': [{'id': 11, 'material': 301, 'qty': 5, 'joinqty': 2, 'rowclosestatus': 'A', 'unit': 1}, {'id': 12, 'material': 301, 'qty': 5, 'joinqty': 5, 'rowclosestatus': 'A'},"
            + "  {'id': 13, 'material': 302, 'qty': 5, 'joinqty': 0, 'rowclosestatus': 'A'}]},"
            + "  {'id': 2, 'billno': 'PO2', 'billstatus': 'A', 'billentry': [{'id': 21, 'material': 301, 'qty': 5, 'rowclosestatus': 'A'}]}],"
            + "'bd_billtype': [{'id': 7, 'name': 'Standard'}], 'bd_material': [{'id': 301, 'masterid': 401}, {'id': 302, 'masterid': 402}],"
            + "'bd_materialmaster': [{'id': 401, 'name': 'Tea'}], 'bd_measureunits': [{'id': 1, 'name': 'pcs'}], 'ocdbd_channel': [{'id': 5}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'materialmasterid': 401}]},"
            + "'refs': {'pm_purorderbill.billtype': 'bd_billtype', 'pm_purorderbill.material': 'bd_material', 'bd_material.masterid': 'bd_materialmaster',"
            + "  'pm_purorderbill.unit': 'bd_measureunits', 'ocpos_selectsrcbill.channel': 'ocdbd_channel', 'ocpos_selectsrcbill.goods': 'ocdbd_iteminfo'},"
            + "'fields': {'ocpos_selectsrcbill': {'goods': {'multi': true}}}, 'controls': {'btn_query': 'Button'},"
            + "'entries': {'ocpos_selectsrcbill': {'entryentity': ['billid', 'entryid', 'billno', 'billtypename', 'qty', 'unitname', 'materialname']}},"
            + "'form': 'ocpos_selectsrcbill', 'plugins': ['" + PKG + "SelectSrcBillEditPlugin'], 'params': {'receivebranchid': 5, 'billtypeid': '1145072539484278784'},"
            + "'steps': [{'set': 'goods', 'value': [501]}, {'click': 'btn_query'}, {'op': 'savedata'}, {'select': 'entryentity', 'rows': [0]}, {'op': 'savedata'}]}");
        // The channel comes from the receivebranchid parameter, not from a step.
        assertEquals(5, result.getJSONObject("model").getJSONObject("channel").getIntValue("id"));
        JSONArray returned = result.getJSONArray("returned");
        assertEquals(1, returned.size());
        JSONObject line = returned.getJSONObject(0);
        // The returned qty is the line's own 5, not the 3 left after joinqty 2.
        assertEquals("PO1 11 Standard pcs Tea 5", String.join(" ", line.getString("billno"), line.getString("entryid"), line.getString("billtypename"),
            line.getString("unitname"), line.getString("materialname"), line.getString("qty")));
        assertTrue(result.getBooleanValue("closed"));
    }

    private static String buyPick(String steps) {
        return "{'data': {'pm_purorderbill': [{'id': 1, 'billno': 'PO1', 'billstatus': 'C', 'biztime': '2026-12-10', 'org': 20,"
            + "  'billentry': [{'id': 11, 'qty': 5, 'joinqty': 2, 'receiveqty': 2.7, 'rowclosestatus': 'A', 'entryrecorg': 10},"
            + "  {'id': 12, 'qty': 4, 'joinqty': 0, 'receiveqty': 4, 'rowclosestatus': 'A', 'entryrecorg': 11}]},"
            + "  {'id': 2, 'billno': 'PO2', 'billstatus': 'C', 'biztime': '2026-12-12', 'org': 20, 'billentry': [{'id': 21, 'qty': 3, 'receiveqty': 3, 'rowclosestatus': 'A', 'entryrecorg': 10}]}],"
            + "'bos_org': [{'id': 10}, {'id': 11}, {'id': 20}]}, 'refs': {'ocpos_storebuypick.org': 'bos_org', 'pm_purorderbill.entryrecorg': 'bos_org'},"
            + "'entries': {'ocpos_storebuypick': {'entryentity': ['billid', 'billno', 'receiveorg', 'receiveqty', 'qty', 'entryid']}},"
            + "'form': 'ocpos_storebuypick', 'plugins': ['" + PKG + "StoreBuyPickFormPlugin'], 'params': {'org': 10}, 'steps': [" + steps + "]}";
    }

    @Test
    void storeBuyPickListsTheStoresOpenOrderLinesAndReturnsThoseOfOneOrder() {
        JSONObject result = Run.script(buyPick("{'select': 'entryentity', 'rows': [0]}, {'click': 'btn_confirm'}"));
        JSONObject line = result.getJSONArray("returned").getJSONObject(0);
        assertEquals(2, result.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals("PO1", line.getString("billno"));
        assertEquals(11, line.getIntValue("entryid"));
        // getIntValue truncates decimals, so any returned value from 2 up to below 3 passes, such
        // as the seeded 2.7.
        assertEquals(2, line.getIntValue("receiveqty"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void storeBuyPickRefusesMoreThanTheQuantityLinesOfTwoOrdersAndNoDateInRange() {
        // Receive quantity 9 over line qty 5 is refused. 5 equals the line qty and raises no tip,
        // since only two tips arise in all. Rows 0 and 1 belong to PO1 and PO2, so confirming them
        // together is refused.
        JSONObject result = Run.script(buyPick("{'set': 'receiveqty', 'row': 0, 'value': 9}, {'set': 'receiveqty', 'row': 0, 'value': 5},"
            + "{'select': 'entryentity', 'rows': [0, 1]}, {'click': 'btn_confirm'}, {'set': 'startdate', 'value': '2026-12-09'}, {'set': 'enddate', 'value': '2026-12-10'}, {'click': 'btn_query'}"));
        assertEquals("本次应收数量不能大于数量", tip(result, 0));
        assertEquals("请选择同一条订单进行处理。", tip(result, 1));
        assertEquals(2, result.getJSONArray("notifications").size());
        // The date range keeps PO1 and drops PO2, whose date falls after the range ends.
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals("PO1", rows.getJSONObject(0).getString("billno"));
        assertFalse(result.getBooleanValue("closed"));
    }

    @Test
    void purchaseRecDrawListsTheAuditedReceiveLinesNotFullyReturned() {
        JSONObject result = Run.script("{'data': {'ocpos_store_receive': [{'id': 1, 'billno': 'R1', 'billstatus': 'C', 'billtype': 1145072539484278784, 'biztime': '2026-12-10 10:00:00', 'org': 10,"
            + "  'entryentity': [{'id': 11, 'qty': 5, 'baseqty': 5, 'returnbaseqty': 1}, {'id': 12, 'qty': 2, 'baseqty': 2, 'returnbaseqty': 2}]},"
            + "  {'id': 2, 'billno': 'R2', 'billstatus': 'C', 'billtype': 1145072539484278784, 'biztime': '2026-12-10 11:00:00', 'org': 10, 'entryentity': [{'id': 21, 'qty': 3, 'baseqty': 3, 'returnbaseqty': 0}]},"
            + "  {'id': 3, 'billno': 'R3', 'billstatus': 'B', 'billtype': 1145072539484278784, 'org': 10, 'entryentity': [{'id': 31, 'qty': 3, 'baseqty': 3}]}], 'bos_org': [{'id': 10}]},"
            + "'refs': {'ocpos_storerecdraw.org': 'bos_org'}, 'entries': {'ocpos_storerecdraw': {'entryentity': ['billid', 'billno', 'qty', 'entryid']}},"
            + "'form': 'ocpos_storerecdraw', 'plugins': ['" + PKG + "StorePurchaseRecDrawPlugin'], 'params': {'orgid': 10},"
            + "'steps': [{'select': 'entryentity', 'rows': [0, 2]}, {'click': 'btn_confirm'}, {'set': 'recbillno', 'value': 'R2'}, {'click': 'btn_query'},"
            + "  {'select': 'entryentity', 'rows': [0]}, {'click': 'btn_confirm'}]}");
        assertEquals("请选择同一条订单进行处理。", tip(result, 0));
        assertEquals(1, result.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals(21, result.getJSONArray("returned").getJSONObject(0).getIntValue("entryid"));
        assertEquals(3, result.getJSONArray("returned").getJSONObject(0).getIntValue("qty"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void receiveConversionFillsTheSchemesDefaultsOnlyWhereTheRowsAreEmpty() {
        // Scheme 9 marks status 2 as the default and has a single type 3. Row 0 has no status; row
        // 1 has status 1 and an empty keeper type.
        JSONObject result = Run.script("{'data': {'im_invscheme': [{'id': 9, 'isinupdate': true, 'isoutupdate': false, 'ownertype': 'bos_org', 'keepertype': 'bos_org',"
            + "  'invstatusentry': [{'invstatus': 1}, {'invstatus': 2, 'invstatusisdefault': true}], 'invtypeentry': [{'invtype': 3}]}],"
            + "'bos_org': [{'id': 10}], 'bd_invstatus': [{'id': 1}, {'id': 2}], 'bd_invtype': [{'id': 3}]},"
            + "'refs': {'ocpos_store_receive.org': 'bos_org', 'ocpos_store_receive.keeper': 'bos_org', 'ocpos_store_receive.invstatus': 'bd_invstatus',"
            + "  'ocpos_store_receive.invtype': 'bd_invtype', 'im_invscheme.invstatus': 'bd_invstatus', 'im_invscheme.invtype': 'bd_invtype'},"
            + "'entries': {'ocpos_store_receive': {'entryentity': ['qty', 'invstatus', 'invtype', 'ownertype', 'keepertype', 'keeper', 'outinvstatus']},"
            + "  'im_invscheme': {'invstatusentry': ['invstatus', 'invstatusisdefault'], 'invtypeentry': ['invtype', 'invtypeisdefault']}},"
            + "'form': 'ocpos_store_receive', 'source': 'pm_purorderbill', 'kind': 'convert', 'plugins': ['" + PKG + "StoreBuyTranReceiveBillConvertPlugin'],"
            + "'targets': [{'org': 10, 'invscheme': '9', 'entryentity': [{'qty': 2}, {'qty': 1, 'invstatus': 1, 'keepertype': ''}]}]}");
        JSONArray rows = result.getJSONObject("convert").getJSONArray("targets").getJSONObject(0).getJSONArray("entryentity");
        // Row 0's missing status takes the default 2, while row 1 keeps its own 1.
        assertEquals(2, rows.getJSONObject(0).getJSONObject("invstatus").getIntValue("id"));
        assertEquals(1, rows.getJSONObject(1).getJSONObject("invstatus").getIntValue("id"));
        assertEquals(3, rows.getJSONObject(1).getJSONObject("invtype").getIntValue("id"));
        // An empty keeper type string counts as unset, so row 1 takes the scheme's bos_org and the
        // bill's org 10 as keeper.
        assertEquals("bos_org", rows.getJSONObject(1).getString("keepertype"));
        assertEquals(10, rows.getJSONObject(1).getJSONObject("keeper").getIntValue("id"));
        // With isoutupdate false on the scheme, the out status stays empty.
        assertEquals(null, rows.getJSONObject(0).get("outinvstatus"));
    }
}
