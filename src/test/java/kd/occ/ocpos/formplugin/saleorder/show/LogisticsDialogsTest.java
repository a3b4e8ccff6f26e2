/*
 * Tests drive two logistics form plugins through host.Run scripts: the edit dialog
 * ocpos_logisticsinfo and the query list ocpos_logisticsquery. Each script is built from the
 * shared DATA fragment plus a form, a plugin, params and a list of steps. The steps set fields,
 * run operations, click rows or feed a closed-dialog callback. Each test then reads the result
 * object's model, saved, returned, forms and messages to check what the plugin did.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The logistics dialogs of a delivery row: its tracking records, listed and edited. */
class LogisticsDialogsTest {

    /**
     * A brace-less fragment ending in a comma, so each builder wraps it in "{" and appends its own
     * keys. Stored record 61 belongs to delivery row 900 with company 4 and bill EMS9, and the
     * refs let logisticcomp resolve to a company name.
     */
    private static final String DATA = "'data': {'ocpos_logistics': [{'id': 61, 'subentryid': 900, 'logisticcomp': 4, 'logisticsbill': 'EMS9', 'arrivaldate': '2026-12-03'}],"
        + " 'bd_logisticcomp': [{'id': 3, 'name': 'SF'}, {'id': 4, 'name': 'EMS'}], 'bos_user': [{'id': 20, 'name': 'Wu'}]},"
        + "'refs': {'ocpos_logistics.logisticcomp': 'bd_logisticcomp', 'ocpos_logisticsinfo.logisticcomp': 'bd_logisticcomp',"
        + " 'ocpos_logisticsinfo.driver': 'bos_user', 'ocpos_logisticsquery.logisticcomp': 'bd_logisticcomp'},"
        + "'controls': {'arrivaldate': 'DateTimeEdit'},";

    /**
     * The data argument is spliced straight after subentryid, so it must be empty or start with a
     * comma; with it empty the dialog opens with no record to edit.
     */
    private static String edit(String data, String steps) {
        return "{" + DATA + "'form': 'ocpos_logisticsinfo', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.show.logistics.LogisticsInfoFormPlugin'],"
            + "'params': {'type': '1', 'subentryid': 900" + data + "}, 'steps': [" + steps + "]}";
    }

    @Test
    void editingARecordSavesItForTheDeliveryRow() {
        // Record 61 starts with company 3 (SF) and bill SF1; the steps change the bill to SF2, set
        // driver 20 and save. The saved record should keep id 61, resolve company 3 to SF, and
        // close the dialog with a success payload.
        JSONObject result = Run.script(edit(", 'data': {'id': 61, 'logisticcomp': {'id': 3}, 'logisticsbill': 'SF1', 'arrivaldate': '2026-12-01'}",
            "{'set': 'logisticsbill', 'value': 'SF2'}, {'set': 'driver', 'value': 20}, {'op': 'savedata'}"));
        // The plugin is expected to give the DateTimeEdit declared in DATA's controls this
        // caption.
        assertEquals("取件时间", result.getJSONObject("controls").getJSONObject("arrivaldate").getString("caption"));
        JSONObject record = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(61, record.getIntValue("id"));
        assertEquals("SF", record.getJSONObject("logisticcomp").getString("name"));
        assertEquals("SF2", record.getString("logisticsbill"));
        assertEquals(20, record.getIntValue("driver"));
        Run.same("{\"isSuccess\":true,\"errorMsg\":\"\"}", result.getString("returned"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void aNewRecordJoinsTheDeliveryRowAndNoChangeWritesNothing() {
        // The saved new record takes subentryid 900 from params, tying it to the delivery row.
        JSONObject added = Run.script(edit("", "{'set': 'logisticcomp', 'value': 3}, {'set': 'logisticsbill', 'value': 'SF7'}, {'op': 'savedata'}"));
        JSONObject record = added.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(900, record.getIntValue("subentryid"));
        assertEquals("SF7", record.getString("logisticsbill"));
        // Saving with no field changed should store nothing and return an empty object instead of
        // a success payload.
        JSONObject unchanged = Run.script(edit("", "{'op': 'savedata'}"));
        assertEquals("[]", unchanged.getString("saved"));
        assertEquals("{}", unchanged.getString("returned"));
    }

    /**
     * deliveryData lists record 62 (arrival 12-02) before 61 (12-03), so any reordering in the
     * result comes from the plugin. The entries key declares the columns of the logisticsinfo
     * grid.
     */
    private static String query(String steps) {
        return "{" + DATA + "'entries': {'ocpos_logisticsquery': {'logisticsinfo': ['id', 'logisticcomp', 'logisticsbill', 'arrivaldate']}},"
            + "'form': 'ocpos_logisticsquery', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.show.logistics.LogisticsInfoQueryFormPlugin'],"
            + "'params': {'subentryid': 900, 'deliveryData': [{'id': 62, 'logisticcomp': {'id': 3}, 'logisticsbill': 'SF2', 'arrivaldate': '2026-12-02'},"
            + " {'id': 61, 'logisticcomp': {'id': 3}, 'logisticsbill': 'SF1', 'arrivaldate': '2026-12-03'}]}, 'steps': [" + steps + "]}";
    }

    @Test
    void trackingListsTheRecordsNewestFirstAndRefreshesTheEditedOne() {
        // After sorting newest first, row 0 is record 61. Modify opens the edit dialog with id 61
        // and subentryid 900. The success callback makes row 0 reload from stored record 61, so it
        // shows EMS9 with company EMS, while row 1 keeps SF2.
        JSONObject result = Run.script(query("{'rowClick': 'logisticsinfo', 'row': 0}, {'op': 'modify'}, {'closed': 'ocpos_logisticsinfo', 'data': {'isSuccess': true}}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("logisticsinfo");
        assertEquals("EMS9", rows.getJSONObject(0).getString("logisticsbill"));
        assertEquals("EMS", rows.getJSONObject(0).getJSONObject("logisticcomp").getString("name"));
        assertEquals("SF2", rows.getJSONObject(1).getString("logisticsbill"));
        JSONObject opened = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_logisticsinfo", opened.getString("formId"));
        assertEquals(61, opened.getJSONObject("params").getJSONObject("data").getIntValue("id"));
        assertEquals(900, opened.getJSONObject("params").getIntValue("subentryid"));
    }

    @Test
    void trackingListsARecordWithoutArrivalDateLast() {
        // Dropping record 62's arrival date should still sort it after the dated record 61.
        JSONObject result = Run.script(query("").replace(", 'arrivaldate': '2026-12-02'}", "}"));
        assertEquals("SF2", result.getJSONObject("model").getJSONArray("logisticsinfo").getJSONObject(1).getString("logisticsbill"));
    }

    @Test
    void aFailedEditIsShownAndLeavesTheRow() {
        // A failed callback adds one message built from a fixed prefix and errorMsg. Row 0 keeps
        // SF1 because nothing is reloaded.
        JSONObject result = Run.script(query("{'closed': 'ocpos_logisticsinfo', 'data': {'isSuccess': false, 'errorMsg': 'boom'}}"));
        assertEquals("[\"物流信息更新失败: boom\"]", result.getString("messages"));
        assertEquals("SF1", result.getJSONObject("model").getJSONArray("logisticsinfo").getJSONObject(0).getString("logisticsbill"));
    }
}
