/*
 * Tests drive three plugins for store-level system parameters. StoreSysParamEdit edits the
 * ocpos_store_sysparam bill. SynchronousDataFormPlugin lets the user pick stores and parameters.
 * InSynchronousFormPlugin writes the picked values to those stores. The tests follow that chain:
 * saving or syncing on the edit form opens the sync form with the parameter list, and the sync
 * form passes the chosen stores and parameters on. STORES and META are shared fixtures, and each
 * builder wraps them with a form, plugins, params and steps.
 */
package kd.occ.ocpos.formplugin.system.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class StoreSysParamTest {

    /**
     * A JSON array of two parameter entries, defcurrency and allownegative. It is escaped twice:
     * once for the Java literal and once because it is embedded inside a double-quoted string
     * value of the script.
     */
    private static final String PARAMS = "[{\\\"alias\\\":\\\"fdefcurrencyid\\\",\\\"displayValue\\\":\\\"CNY\\\",\\\"group\\\":\\\"\\\",\\\"key\\\":\\\"defcurrency\\\",\\\"name\\\":\\\"本位币\\\",\\\"value\\\":7},"
        + "{\\\"alias\\\":\\\"fallownegative\\\",\\\"displayValue\\\":\\\"0\\\",\\\"group\\\":\\\"\\\",\\\"key\\\":\\\"allownegative\\\",\\\"name\\\":\\\"允许负库存\\\",\\\"value\\\":\\\"0\\\"}]";

    /**
     * Three stores under sales org 20. User 100 is an enabled channel user of stores 11 and 12
     * only, so store 13 is not theirs. Row 300 holds org 20's existing parameters with branch 0.
     */
    private static final String STORES = "'ocdbd_channel': [{'id': 11, 'name': 'A', 'saleorg': 20}, {'id': 12, 'name': 'B', 'saleorg': 20}, {'id': 13, 'name': 'C', 'saleorg': 20}],"
        + "'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1'}, {'id': 2, 'owner': 12, 'sysuser': 100, 'enable': '1'}],"
        + "'bos_org': [{'id': 20, 'name': 'Org', 'functions': '01,03'}], 'bd_currency': [{'id': 7, 'number': 'CNY'}],"
        + "'ocpos_store_sysparam': [{'id': 300, 'org': 20, 'branch': 0, 'allownegative': '1', 'defcurrency': 7}]";

    /**
     * Field defaults (org 20, allownegative '1') and alias/name metadata, plus a context with user
     * 100 in org 20, shared by the edit and in-sync scripts.
     */
    private static final String META = "'refs': {'ocpos_store_sysparam.org': 'bos_org', 'ocpos_store_sysparam.branch': 'ocdbd_channel',"
        + "'ocpos_store_sysparam.defcurrency': 'bd_currency', 'ocpos_store_sysparam.olstoredefaultsaler': 'ocdbd_channeluser'},"
        + "'fields': {'ocpos_store_sysparam': {'org': {'default': 20}, 'branch': {}, 'allownegative': {'alias': 'FALLOWNEGATIVE', 'name': '允许负库存', 'default': '1'},"
        + "  'defcurrency': {'alias': 'fdefcurrencyid', 'name': '本位币'}}},"
        + "'context': {'userId': 100, 'orgId': 20}";

    /**
     * The raw t_ocdbd_channel and t_ocdbd_channel_x rows mark store 11 as an enabled store flagged
     * as default. The tests expect the plugin to open on that store.
     */
    private static String storeParam(String steps) {
        return "{'data': {" + STORES + ", 't_ocdbd_channel': [{'fid': 11, 'fsaleorgid': 20, 'fenable': '1', 'fstatus': 'C', 'fisstore': '1'}],"
            + "'t_ocdbd_channel_x': [{'fid': 11, 'fisdefaultstore': '1'}]}," + META + ","
            + "'form': 'ocpos_store_sysparam', 'kind': 'bill', 'plugins': ['kd.occ.ocpos.formplugin.system.param.StoreSysParamEdit'],"
            + "'steps': [" + steps + "]}";
    }

    @Test
    void storeParamsOpenOnTheDefaultStoreAndSyncKeyValuesOnSave() {
        // Sets allownegative to '0', saves, then opens the branch picker. Branch should become 11,
        // the currency should stay 7, and two key-value rows should be written. The picker should
        // offer only stores 11 and 12, the ones user 100 belongs to.
        JSONObject result = Run.script(storeParam("{'set': 'allownegative', 'value': '0'}, {'op': 'save'}, {'f7': 'branch'}"));
        JSONObject model = result.getJSONObject("model");
        assertEquals(11, model.getJSONObject("branch").getIntValue("id"));
        assertEquals(7, model.getJSONObject("defcurrency").getIntValue("id"));
        JSONArray rows = result.getJSONObject("tables").getJSONArray("t_ocpos_sysparams");
        assertEquals(2, rows.size());
        // Row order in the key-value table is not fixed, so the allownegative row is picked by its
        // fkey.
        JSONObject allow = "allownegative".equals(rows.getJSONObject(0).getString("fkey")) ? rows.getJSONObject(0) : rows.getJSONObject(1);
        assertEquals("0", allow.getString("fvalue"));
        assertEquals(11, allow.getIntValue("fbranchid"));
        assertEquals("[11,12]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
    }

    @Test
    void storeParamsOfAnOrgWithoutParamsAreMadeFromTheDefaultsAndOpened() {
        // The removed text begins with the comma that joins it to bd_currency, leaving STORES
        // valid JSON with org 20 having no parameter row. The form should then be built from the
        // field defaults, with allownegative '1', and still land on store 11.
        JSONObject result = Run.script(storeParam("").replace(",'ocpos_store_sysparam': [{'id': 300, 'org': 20, 'branch': 0, 'allownegative': '1', 'defcurrency': 7}]", ""));
        assertEquals(11, result.getJSONObject("model").getJSONObject("branch").getIntValue("id"));
        assertEquals("1", result.getJSONObject("model").getString("allownegative"));
    }

    @Test
    void syncForBranchSavesThenOpensTheSyncForm() {
        // The sync operation is expected to save once before opening the sync form. It passes type
        // ocdbd_channel and the parameter list, which must include allownegative.
        JSONObject result = Run.script(storeParam("{'op': 'syndataforbranch'}"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_synchronousdata", form.getString("formId"));
        assertEquals("ocdbd_channel", form.getJSONObject("params").getString("type"));
        assertTrue(form.getJSONObject("params").getString("ocpos_store_sysparam").contains("allownegative"));
        assertEquals(1, result.getJSONArray("saved").size());
    }

    @Test
    void aFailedSaveShowsItsResultAndSyncsNothing() {
        // The script's fail key makes the save fail with 'locked'. The test expects that text in a
        // notification and no key-value table written at all.
        JSONObject result = Run.script(storeParam("{'op': 'save', 'fail': 'locked'}"));
        assertEquals("failed: locked", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertTrue(result.getJSONObject("tables").getJSONArray("t_ocpos_sysparams") == null);
    }

    @Test
    void branchPickerNeedsAnOrgFirst() {
        // Clearing org first makes the olstoredefaultsaler picker show a notification asking for
        // the sales org and offer no rows.
        JSONObject result = Run.script(storeParam("{'set': 'org', 'value': null}, {'f7': 'olstoredefaultsaler'}"));
        assertEquals("请先录入销售组织。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("[]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
    }

    /**
     * The params carry PARAMS as a string, org 20 and current branch 11. The entries give the
     * grids for stores (dimensionentity) and parameters (paramentity), and the items give
     * dimensiontype captions for the title.
     */
    private static String syncForm(String steps) {
        return "{'data': {" + STORES + "},"
            + "'refs': {'ocpos_synchronousdata.dimension': 'ocdbd_channel'},"
            + "'entries': {'ocpos_synchronousdata': {'dimensionentity': ['dimensiontype', 'dimension'], 'paramentity': ['key', 'number', 'name', 'alias', 'group']}},"
            + "'fields': {'ocpos_synchronousdata': {'dimensiontype': {'items': {'bos_org': '销售组织', 'ocdbd_channel': '门店'}}}},"
            + "'controls': {'dimensiontype': 'ItemClassTypeEdit', 'dimension': 'ItemClassEdit'}, 'context': {'userId': 100, 'orgId': 20},"
            + "'form': 'ocpos_synchronousdata', 'params': {'type': 'ocdbd_channel', 'ocpos_store_sysparam': \"" + PARAMS + "\", 'org': 20, 'branch': 11},"
            + "'plugins': ['kd.occ.ocpos.formplugin.system.param.SynchronousDataFormPlugin'], 'steps': [" + steps + "]}";
    }

    @Test
    void syncFormListsOwnedStoresAndTheParamsButTheCurrency() {
        // The first OK, with nothing selected, should warn to choose stores. After row 1 is
        // selected, the second OK should warn to choose parameters. The store grid holds 11 and 12
        // (row 1 is 12). The parameter grid keeps only allownegative, leaving out defcurrency.
        JSONObject result = Run.script(syncForm("{'click': 'btnok'}, {'select': 'dimensionentity', 'rows': [1]}, {'click': 'btnok'}"));
        JSONObject model = result.getJSONObject("model");
        assertEquals(2, model.getJSONArray("dimensionentity").size());
        assertEquals(12, model.getJSONArray("dimensionentity").getJSONObject(1).getJSONObject("dimension").getIntValue("id"));
        assertEquals(1, model.getJSONArray("paramentity").size());
        assertEquals("allownegative", model.getJSONArray("paramentity").getJSONObject(0).getString("key"));
        assertEquals("门店", Run.text(result, "title"));
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("请选择要处理的门店。", notes.getJSONObject(0).getString("text"));
        assertEquals("请选择要同步的参数。", notes.getJSONObject(1).getString("text"));
    }

    @Test
    void syncFormPagesTheStoresAHundredAtATime() {
        // Builds 101 channel-user rows, each owning a store id 1 to 101, for user 100. The replace
        // then swaps them in for STORES with an empty bos_org.
        StringBuilder stores = new StringBuilder("'ocdbd_channel': [], 'ocdbd_channeluser': [");
        for (int id = 1; id <= 101; id++) {
            stores.append("{'id': ").append(id).append(", 'owner': ").append(id).append(", 'sysuser': 100, 'enable': '1'},");
        }
        String script = syncForm("{'click': 'd_last'}").replace(STORES, stores + "], 'bos_org': []");
        // The same script without the d_last click shows the first page. 101 stores give 100 rows
        // on page 1 of 2 with d_last enabled, and clicking d_last leaves the single remaining row
        // on page 2.
        JSONObject first = Run.script(script.replace("{'click': 'd_last'}", ""));
        assertEquals(100, first.getJSONObject("model").getJSONArray("dimensionentity").size());
        assertEquals("1/2", first.getJSONObject("model").getString("d_index") + "/" + first.getJSONObject("model").getString("d_total"));
        assertTrue(first.getJSONObject("controls").getJSONObject("d_last").getBooleanValue("enable"));
        JSONObject second = Run.script(script);
        assertEquals(1, second.getJSONObject("model").getJSONArray("dimensionentity").size());
        assertEquals("2", second.getJSONObject("model").getString("d_index"));
    }

    @Test
    void syncFormHandsTheChosenStoresAndParamsOn() {
        // Selecting store row 1 and parameter row 0 should open the next form with dimension [12]
        // and the chosen allownegative entry.
        JSONObject result = Run.script(syncForm("{'select': 'dimensionentity', 'rows': [1]}, {'select': 'paramentity', 'rows': [0]}, {'click': 'btnok'}"));
        JSONObject params = result.getJSONArray("forms").getJSONObject(0).getJSONObject("params");
        assertEquals("[12]", params.getString("dimension"));
        assertTrue(params.getString("param").contains("\"key\":\"allownegative\""));
    }

    @Test
    void inSyncUpdatesExistingParamsCreatesMissingOnesAndRewritesKeyValues() {
        // One chosen parameter, allownegative with value '0', escaped twice like PARAMS.
        String selected = "[{\\\"alias\\\":\\\"fallownegative\\\",\\\"group\\\":\\\"\\\",\\\"key\\\":\\\"allownegative\\\",\\\"name\\\":\\\"允许负库存\\\",\\\"value\\\":\\\"0\\\"}]";
        // Store 12 already has parameter row 301 and one key-value row, while store 13 has
        // neither. Both are listed in dimension, so one should be updated and one created.
        JSONObject result = Run.script("{'data': {" + STORES + ", 't_ocpos_sysparam': [{'fid': 301, 'forgid': 20, 'fbranchid': 12, 'fallownegative': '1'}],"
            + "'t_ocpos_sysparams': [{'fid': 1, 'forgid': 20, 'fbranchid': 12, 'fkey': 'allownegative', 'fvalue': '1'}]},"
            + META + ", 'controls': {'progressbarap': 'ProgressBar'},"
            + "'form': 'ocpos_insynchronous', 'plugins': ['kd.occ.ocpos.formplugin.system.param.InSynchronousFormPlugin'],"
            + "'params': {'type': 'ocdbd_channel', 'ocpos_store_sysparam': \"" + PARAMS + "\", 'org': 20, 'branch': 11, 'dimension': [12, 13], 'param': \"" + selected + "\"}}");
        // The test expects the progress bar to report success, two bills saved, and four key-value
        // rows in total, each under org 20.
        JSONObject progress = result.getJSONObject("controls").getJSONObject("progressbarap");
        assertEquals("同步成功", progress.getString("text"));
        assertEquals(2, result.getJSONArray("saved").size());
        JSONArray keyValues = result.getJSONObject("tables").getJSONArray("t_ocpos_sysparams");
        assertEquals(4, keyValues.size());
        for (Object row : keyValues) {
            assertEquals(20, ((JSONObject) row).getIntValue("forgid"));
        }
    }
}
