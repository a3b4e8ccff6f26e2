/*
 * Runs the online store's back-office form plugins in the scripted host against one shared seed of
 * stores, orgs, items and item classes, and checks what each form shows, saves, refuses or
 * reports. script assembles the JSON run description from DATA, REFS, per-test data and refs,
 * extra keys and steps. run, window, activity, activityList, slides and evaluate each fix the
 * form-specific parts of that description. names flattens one field of a record list into a comma
 * list, taking a reference's name, and notices applies it to the notification texts, so a whole
 * sequence of messages is compared as one string.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The online store's back-office settings forms. */
class OlstoreSettingsTest {

    /** User 100 works at online stores 11 (org 20) and 12 (org 21); 13 is not online. Item 501 is in class 72 under 71. */
    private static final String DATA = "'ocdbd_channeluser': [{'id': 31, 'sysuser': 100, 'enable': '1', 'owner': 11}],"
        + "'ocdbd_channel': [{'id': 11, 'number': 'S01', 'name': 'Store A', 'saleorg': 20, 'isonlinestore': true, 'channelclass': 91},"
        + " {'id': 12, 'number': 'S02', 'name': 'Store B', 'saleorg': 21, 'isonlinestore': true, 'channelclass': 91},"
        + " {'id': 13, 'number': 'S03', 'name': 'Shop C', 'saleorg': 20, 'isonlinestore': false}],"
        + "'bos_org': [{'id': 20, 'name': 'Org A'}, {'id': 21, 'name': 'Org B'}], 'ocdbd_channelclass': [{'id': 91, 'name': 'Malls'}],"
        + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'itemclass': 72}, {'id': 502, 'name': 'Cup'}],"
        + "'mdr_item_class': [{'id': 71, 'name': 'Drinks'}, {'id': 72, 'name': 'Tea leaves', 'parent': 71}], 'mdr_item_brand': [{'id': 81, 'name': 'Leaf'}]";

    /**
     * Ties seeded fields to the entities they point at, so ids resolve to named records, e.g. item
     * 501's itemclass 72 resolves to 'Tea leaves', whose parent resolves to 71 'Drinks'.
     */
    private static final String REFS = "'ocdbd_channeluser.owner': 'ocdbd_channel', 'ocdbd_channel.saleorg': 'bos_org',"
        + "'ocdbd_iteminfo.itemclass': 'mdr_item_class', 'mdr_item_class.parent': 'mdr_item_class'";

    /** A run of a form of entity, with more data and refs, the entity's customerid and orgid multi-select store and org fields. */
    private static String script(String form, String kind, String plugin, String data, String refs, String more, String steps) {
        // Every form also gets references for customerid, orgid, itemid and itemclassid, and the
        // multi flags make customerid, orgid, orgrange and channelclassification arrays. refs is
        // spliced right after the itemclassid pair and more right before steps, so any non-empty
        // refs or more must start with a comma.
        return "{'data': {" + DATA + data + "}, 'refs': {" + REFS + ", '" + form + ".customerid': 'ocdbd_channel', '" + form + ".orgid': 'bos_org',"
            + " '" + form + ".itemid': 'ocdbd_iteminfo', '" + form + ".itemclassid': 'mdr_item_class'" + refs + "},"
            + "'fields': {'" + form + "': {'customerid': {'multi': true}, 'orgid': {'multi': true}, 'orgrange': {'multi': true},"
            + " 'channelclassification': {'multi': true}}}, 'context': {'userId': 100}, 'controls': {'tbmain': 'Toolbar'},"
            + "'form': '" + form + "', 'kind': '" + kind + "', 'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "']" + more
            + ", 'steps': [" + steps + "]}";
    }

    /**
     * Shortcut for forms that need no references beyond the defaults that script always adds.
     */
    private static JSONObject run(String form, String kind, String plugin, String data, String more, String steps) {
        return Run.script(script(form, kind, plugin, data, "", more, steps));
    }

    private static String names(JSONArray records, String field) {
        StringBuilder text = new StringBuilder();
        for (Object record : records) {
            // A reference arrives as an object, so its name is used; a plain value is appended as
            // is and an absent field prints as null, e.g. rows with no class and class 72 give
            // 'null,Tea leaves'.
            Object value = ((JSONObject) record).get(field);
            text.append(text.length() == 0 ? "" : ",").append(value instanceof JSONObject ? ((JSONObject) value).getString("name") : value);
        }
        return text.toString();
    }

    /**
     * Joins all notification texts with commas, so an empty string means no notice was raised.
     */
    private static String notices(JSONObject result) {
        return names(result.getJSONArray("notifications"), "text");
    }

    @Test
    void giftReceiptFillsTheItemClassOfTheRowWhoseItemChanged() {
        // Items are set out of order, 501 on row 1 and then 502 on row 0, so the check proves each
        // change fills only its own row: 502 has no class and row 0 stays null.
        JSONObject result = run("ocpos_giftreceive", "bill", "GiftReceiveBIllPlugin", "", ", 'entries': {'ocpos_giftreceive': {'entryentity':"
            + " {'rows': 2, 'fields': ['itemid', 'itemclassid']}}}", "{'set': 'itemid', 'value': 501, 'row': 1}, {'set': 'itemid', 'value': 502, 'row': 0}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        assertEquals("null,Tea leaves", names(rows, "itemclassid"));
    }

    // ---- store config and mini program

    @Test
    void storeConfigOpensTheOneStoredConfigAndSavesIt() {
        // The stored config has id 5, so the save must update that record rather than add one,
        // taking the new name while keeping the stored appid.
        JSONObject result = run("ocpos_olstoreconfig", "bill", "OlstoreConfigPlugin", ", 'ocpos_olstoreconfig': [{'id': 5, 'name': 'My Shop', 'appid': 'wx01'}]",
            "", "{'set': 'name', 'value': 'Tea Shop'}, {'op': 'save'}");
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(5, saved.getIntValue("id"));
        assertEquals("Tea Shop wx01", saved.getString("name") + " " + saved.getString("appid"));
    }

    @Test
    void storeConfigListAllowsNewOnlyWhileThereIsNoConfig() {
        String config = ", 'ocpos_olstoreconfig': [{'id': 5, 'name': 'My Shop'}]";
        // With a config present the new button is reported disabled; with none, the plugin leaves
        // the control untouched, so it has no entry at all.
        assertEquals(false, run("ocpos_olstoreconfig", "list", "OlstoreConfigListPlugin", config, "", "")
            .getJSONObject("controls").getJSONObject("tblnew").getBoolean("enable"));
        assertNull(run("ocpos_olstoreconfig", "list", "OlstoreConfigListPlugin", "", "", "").getJSONObject("controls").get("tblnew"));
    }

    @Test
    void miniProgramSettingsTakeTheAppIdOfTheStoreConfigElseTheOneOpenedWith() {
        String config = ", 'ocpos_olstoreconfig': [{'id': 5, 'appid': 'wx01'}]";
        // The stored config's appid wins over the one passed in params and the portal is set to
        // store; the second run, with no config, falls back to the param.
        JSONObject model = run("ocpos_minisettings", "form", "OlstoreMiniSettingsPlugin", config, ", 'params': {'appid': 'wx99'}", "").getJSONObject("model");
        assertEquals("wx01 store", model.getString("appid") + " " + model.getString("portal"));
        assertEquals("wx99", run("ocpos_minisettings", "form", "OlstoreMiniSettingsPlugin", "", ", 'params': {'appid': 'wx99'}", "")
            .getJSONObject("model").getString("appid"));
    }

    // ---- scroll images and show windows

    @Test
    void scrollImageStartsAtTheUsersOnlineStoreFollowsItsOrgsAndRefusesAStoreThatHasOne() {
        // The stored image already belongs to store 12. The store picker offers only the online
        // stores 11 and 12, choosing both fills orgs 20 and 21, and the save is refused with a
        // notice naming Store B, so nothing is saved.
        JSONObject result = run("ocpos_olsscrollimage", "bill", "OlsScrollImagePlugin", ", 'ocpos_olsscrollimage': [{'id': 1, 'customerid': [12]}]", "",
            "{'f7': 'customerid'}, {'set': 'customerid', 'value': [11, 12]}, {'itemClick': 'bar_save', 'operation': 'save'}");
        assertEquals("[11,12]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertEquals("Org A,Org B", names(result.getJSONObject("model").getJSONArray("orgid"), "name"));
        assertEquals("门店【Store B】已存在轮播图，请重新选择。", notices(result));
        assertTrue(result.getJSONArray("saved").isEmpty());
        // A new image with no changes defaults to the user's own store 11 and its org 20 and saves
        // with them.
        JSONObject saved = run("ocpos_olsscrollimage", "bill", "OlsScrollImagePlugin", "", "", "{'itemClick': 'bar_save', 'operation': 'save'}")
            .getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("Store A Org A", names(saved.getJSONArray("customerid"), "name") + " " + names(saved.getJSONArray("orgid"), "name"));
    }

    @Test
    void clearingTheStoresClearsTheOrgs() {
        // Emptying customerid must also empty orgid, since the orgs are derived from the chosen
        // stores.
        JSONObject result = run("ocpos_olsscrollimage", "bill", "OlsScrollImagePlugin", "", "", "{'set': 'customerid', 'value': []}");
        assertTrue(result.getJSONObject("model").getJSONArray("orgid").isEmpty());
    }

    /**
     * S1 belongs to store 12 and org 21, S2 to store 11 and org 20, both in status B; the show
     * window list reuses them by renaming the entity.
     */
    private static final String IMAGES = ", 'ocpos_olsscrollimage': [{'id': 1, 'billno': 'S1', 'billstatus': 'B', 'customerid': [12], 'orgid': [21]},"
        + " {'id': 2, 'billno': 'S2', 'billstatus': 'B', 'customerid': [11], 'orgid': [20]}]";

    @Test
    void scrollImageListFindsImagesByStoreAndRecordsWhoAudited() {
        // The filter on the store name keeps only S1 (Store B); auditing the selected row moves it
        // to status C, stamps user 100 as auditor and sets an audit date.
        JSONObject result = run("ocpos_olsscrollimage", "list", "OlsScrollImageListPlugin", IMAGES, ", 'columns': 'billno'",
            "{'filter': 'id', 'value': 'customerid.name like %B%'}, {'select': 'billlistap', 'rows': [0]}, {'op': 'audit'}");
        assertEquals("S1", names(result.getJSONObject("list").getJSONArray("rows"), "billno"));
        JSONObject audited = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("C 100", audited.getString("billstatus") + " " + audited.getString("auditor"));
        assertTrue(audited.containsKey("auditdate"));
    }

    @Test
    void searchesOnOrgOrStoreIdsAndPlainFiltersStayAsTheyAre() {
        // S1 gets orgs 20 and 21 so both images match orgid in (20, 22), and customerid = 12 then
        // keeps only S1.
        String images = IMAGES.replace("'orgid': [21]", "'orgid': [20, 21]");
        assertEquals("S1", names(run("ocpos_olsscrollimage", "list", "OlsScrollImageListPlugin", images, ", 'columns': 'billno'",
            "{'filter': 'id', 'value': 'orgid in (20, 22) and customerid = 12'}").getJSONObject("list").getJSONArray("rows"), "billno"));
        // A filter on billno passes through unchanged, and the list still carries the orgid and
        // customerid columns.
        JSONObject list = run("ocpos_olsscrollimage", "list", "OlsScrollImageListPlugin", images, ", 'columns': 'billno'",
            "{'filter': 'billno', 'value': 'S2'}").getJSONObject("list");
        assertEquals("S2", names(list.getJSONArray("rows"), "billno"));
        assertTrue(list.getJSONObject("columns").containsKey("orgid") && list.getJSONObject("columns").containsKey("customerid"));
    }

    @Test
    void showWindowListFindsWindowsByOrg() {
        // orgid = 20 matches only S2, whose rows come from the renamed IMAGES data.
        JSONObject result = run("ocpos_olstorewindow", "list", "OlsShowWindowListPlugin", IMAGES.replace("ocpos_olsscrollimage", "ocpos_olstorewindow"),
            ", 'columns': 'billno'", "{'filter': 'id', 'value': 'orgid = 20'}");
        assertEquals("S2", names(result.getJSONObject("list").getJSONArray("rows"), "billno"));
    }

    private static JSONObject window(String steps) {
        // Each run starts a new window beside stored window 1 on store 12 and first moves the new
        // times into a range overlapping window 1's, so the overlap check fires only once store 12
        // is among the chosen stores.
        return Run.script(script("ocpos_olstorewindow", "bill", "OlsShowWindowPlugin",
            ", 'ocpos_olstorewindow': [{'id': 1, 'starttime': '2026-12-01', 'endtime': '2026-12-10 23:59:59', 'customerid': [12]}]", "",
            ", 'entries': {'ocpos_olstorewindow': {'entryentity': ['windowname'], 'subentryentity': {'parent': 'entryentity', 'fields': ['itemclassid', 'itemid']}}}",
            "{'set': 'starttime', 'value': '2026-12-05'}, {'set': 'endtime', 'value': '2026-12-20'}, " + steps));
    }

    @Test
    void showWindowSavesItsRowsForTheChosenStores() {
        // One window row with a sub-row naming item 502 is enough to submit; the bill keeps the
        // user's store 11 and org 20 and ends in status B.
        JSONObject result = window("{'addRow': 'entryentity'}, {'set': 'windowname', 'value': 'New', 'row': 0}, {'addRow': 'subentryentity'},"
            + "{'set': 'itemid', 'value': 502, 'row': 0}, {'itemClick': 'bar_submit', 'operation': 'submit'}");
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("Store A Org A B", names(saved.getJSONArray("customerid"), "name") + " " + names(saved.getJSONArray("orgid"), "name")
            + " " + saved.getString("billstatus"));
        // The saved sub-row is nested under its window row, and its item resolves to the named
        // record.
        assertEquals("Cup", saved.getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0).getJSONObject("itemid").getString("name"));
    }

    @Test
    void showWindowSaveChecksTimesOverlapsRowsAndSubRows() {
        // A start after the end is reported before any other check.
        assertEquals("开始日期不能大于结束日期", notices(window("{'set': 'starttime', 'value': '2026-12-21'}, {'itemClick': 'bar_save', 'operation': 'save'}")));
        // Choosing store 12 overlaps window 1, so the save is refused and no operation runs.
        JSONObject overlap = window("{'set': 'customerid', 'value': [11, 12]}, {'itemClick': 'bar_save', 'operation': 'save'}");
        assertEquals("已选门店在开始时间和结束时间存在单据，保存失败！", notices(overlap));
        assertTrue(overlap.getJSONArray("operations").isEmpty());
        // Starting after window 1 ends clears the overlap, leaving the check for at least one
        // window row.
        assertEquals("请至少填写一行橱窗信息。", notices(window("{'set': 'customerid', 'value': [12]}, {'set': 'starttime', 'value': '2026-12-11'},"
            + "{'itemClick': 'bar_save', 'operation': 'save'}")));
        // A sub-row with neither class nor item is refused.
        assertEquals("商品分类和商品编码至少选择一项。", notices(window("{'addRow': 'entryentity'}, {'addRow': 'subentryentity'},"
            + "{'itemClick': 'bar_save', 'operation': 'save'}")));
    }

    @Test
    void aWindowRowDropsAnItemThatItsClassAlreadyHolds() {
        String row = "{'addRow': 'entryentity'}, {'addRow': 'subentryentity'}, ";
        // Class 71 holds item 501 through its child class 72, so setting 501 after the class
        // raises a notice and clears the item.
        JSONObject byItem = window(row + "{'set': 'itemclassid', 'value': 71, 'row': 0}, {'set': 'itemid', 'value': 501, 'row': 0}");
        assertEquals("已选分类已存在这个商品！", notices(byItem));
        assertNull(byItem.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0).get("itemid"));
        // Setting class 72 after item 501 clears the item without a notice.
        JSONObject byClass = window(row + "{'set': 'itemid', 'value': 501, 'row': 0}, {'set': 'itemclassid', 'value': 72, 'row': 0}");
        assertEquals("", notices(byClass));
        assertNull(byClass.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0).get("itemid"));
        // Item 502 has no class, so setting a class after it keeps the item.
        JSONObject other = window(row + "{'set': 'itemid', 'value': 502, 'row': 0}, {'set': 'itemclassid', 'value': 72, 'row': 0}");
        assertEquals("Cup", other.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0)
            .getJSONObject("itemid").getString("name"));
    }

    // ---- activities, item recommendations, slide shows

    private static final String ACTIVITY_REFS = ", 'ocpos_olsactivitycfg.orgrange': 'bos_org', 'ocpos_olsactivitycfg.channelclassification': 'ocdbd_channelclass',"
        + " 'ocpos_olsactivitycfg.applyorgid': 'bos_org', 'ocpos_olsactivitycfg.branchid': 'ocdbd_channel'";

    private static String activity(String activities, String steps) {
        // Activity runs use the tree grid of branches and the item list entry; activities seeds
        // the stored activities that the save checks compare against.
        return script("ocpos_olsactivitycfg", "bill", "OlsActivityCfgPlugin", ", 'ocpos_olsactivitycfg': [" + activities + "]", ACTIVITY_REFS,
            ", 'entries': {'ocpos_olsactivitycfg': {'branchreeentryentity': ['applyorgid', 'branchid'], 'itemlistentry': ['itemid', 'itemclassid', 'type']}},"
            + " 'controls': {'branchreeentryentity': 'TreeEntryGrid', 'tbmain': 'Toolbar'}", steps);
    }

    /** An audited activity in force on item 501 (class 72), of the given item selection. */
    private static String inForce(String itemselected) {
        // A1 is audited, enabled and in force on item 501 of class 72. Judging by the error texts,
        // itemselected '1' means all items, '2' all items except the list and '3' a chosen list.
        return "{'id': 1, 'billno': 'A1', 'itemselected': '" + itemselected + "', 'activitystatus': '1', 'enable': '1', 'billstatus': 'C',"
            + " 'itemlistentry': [{'itemid': 501, 'itemclassid': 72, 'type': '1'}]}";
    }

    @Test
    void activityTakesTheStoresOfItsChannelGroupAndPickedItemsAndIsInForceOnceAudited() {
        // Setting channel class 91 after org 20 clears the org range and fills the branch tree
        // with the class's stores A and B. The item picker opens on ocdbd_iteminfo filtered to
        // audited, enabled items, its choice 502 fills the list, and audit leaves the activity at
        // status 1 and bill status C.
        JSONObject result = Run.script(activity(inForce("3"), "{'set': 'orgrange', 'value': [20]}, {'set': 'channelclassification', 'value': [91]},"
            + "{'set': 'itemselected', 'value': '3'}, {'click': 'btn_item'}, {'closed': 'itemck', 'rows': [502]}, {'op': 'save'}, {'op': 'audit'}"));
        JSONObject model = result.getJSONObject("model");
        assertTrue(model.getJSONArray("orgrange").isEmpty());
        assertEquals("Store A,Store B", names(model.getJSONArray("branchreeentryentity"), "branchid"));
        assertEquals("Cup", names(model.getJSONArray("itemlistentry"), "itemid"));
        JSONObject picker = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocdbd_iteminfo (status = \"C\") and (enable = \"1\")", picker.getString("billFormId") + " " + picker.getJSONArray("filters").getString(0));
        assertEquals("1 C", model.getString("activitystatus") + " " + model.getString("billstatus"));
    }

    @Test
    void activityRangesClearEachOtherAndChangingTheSelectionEmptiesTheList() {
        // Setting orgrange after channelclassification clears the class and the branch tree;
        // picking class 71 adds one row of type 2.
        JSONObject model = Run.script(activity(inForce("3"), "{'set': 'channelclassification', 'value': [91]}, {'set': 'orgrange', 'value': [20]},"
            + "{'click': 'btn_itemclass'}, {'closed': 'itemclassck', 'rows': [71]}, {'set': 'controlmethod', 'value': 'A'}")).getJSONObject("model");
        assertTrue(model.getJSONArray("channelclassification").isEmpty());
        assertTrue(model.getJSONArray("branchreeentryentity").isEmpty());
        assertEquals("Drinks 2", names(model.getJSONArray("itemlistentry"), "itemclassid") + " " + names(model.getJSONArray("itemlistentry"), "type"));
        // Changing itemselected after items were picked empties the list.
        assertTrue(Run.script(activity(inForce("3"), "{'click': 'btn_item'}, {'closed': 'itemck', 'rows': [502]}, {'set': 'itemselected', 'value': '2'}"))
            .getJSONObject("model").getJSONArray("itemlistentry").isEmpty());
    }

    @Test
    void activitySaveChecksDatesTheListAndOtherActivitiesInForce() {
        // Each refused save surfaces as an error whose text ends with that check's message: start
        // after end, then an empty chosen list.
        assertTrue(Run.error(activity(inForce("3"), "{'set': 'starttime', 'value': '2026-12-20'}, {'set': 'endtime', 'value': '2026-12-10'}, {'op': 'save'}"))
            .endsWith("活动开始日期不能大于活动结束日期"));
        assertTrue(Run.error(activity(inForce("3"), "{'set': 'itemselected', 'value': '3'}, {'op': 'save'}")).endsWith("商品清单不能为空。"));
        // Against A1's chosen list an all-items activity conflicts; against an all-items A1, both
        // an all-but activity and a chosen list of item 502 conflict.
        assertTrue(Run.error(activity(inForce("3"), "{'set': 'itemselected', 'value': '1'}, {'op': 'submit'}")).endsWith("全部商品中已存在参与其他活动的商品。"));
        assertTrue(Run.error(activity(inForce("1"), "{'set': 'itemselected', 'value': '2'}, {'op': 'save'}")).endsWith("全部商品除外中已存在参与其他活动的商品。"));
        assertTrue(Run.error(activity(inForce("1"), "{'set': 'itemselected', 'value': '3'}, {'click': 'btn_item'}, {'closed': 'itemck', 'rows': [502]}, {'op': 'save'}"))
            .endsWith("选择的商品存在参与其他活动中。"));
        // Against A1's list, the second picked item, 501, is reported by its row number, 2.
        assertTrue(Run.error(activity(inForce("3"), "{'set': 'itemselected', 'value': '3'}, {'click': 'btn_item'}, {'closed': 'itemck', 'rows': [502, 501]},"
            + "{'op': 'save'}")).endsWith("第2行，商品已存在之前的活动配置中。"));
        // Disabling A1 removes the conflict, so the all-items activity saves.
        assertEquals(1, Run.script(activity(inForce("3").replace("'enable': '1'", "'enable': '0'"), "{'set': 'itemselected', 'value': '1'}, {'op': 'save'}"))
            .getJSONArray("saved").size());
    }

    @Test
    void activityOnItemClassesSavesAndChecksTheClassesAgainstOtherActivities() {
        // Class 71 is not A1's class and saves; class 72 is A1's and is reported on row 1.
        assertEquals(1, Run.script(activity(inForce("3"), "{'set': 'itemselected', 'value': '3'}, {'click': 'btn_itemclass'}, {'closed': 'itemclassck', 'rows': [71]},"
            + "{'op': 'save'}")).getJSONArray("saved").size());
        assertTrue(Run.error(activity(inForce("3"), "{'set': 'itemselected', 'value': '3'}, {'click': 'btn_itemclass'}, {'closed': 'itemclassck', 'rows': [72]},"
            + "{'op': 'save'}")).endsWith("第1行，商品分类已存在之前的活动配置中。"));
    }

    @Test
    void activityStatusFollowsTheTimeAtAuditAndIsClearedOnUnaudit() {
        // Audit sets status 0 for a range still ahead and 2 for one already past (the year swap
        // moves the range into the past); unaudit clears the status.
        String dates = "{'set': 'itemselected', 'value': '1'}, {'set': 'starttime', 'value': '2099-01-01'}, {'set': 'endtime', 'value': '2099-02-01'}, ";
        assertEquals("0", Run.script(activity("", dates + "{'op': 'audit'}")).getJSONObject("model").getString("activitystatus"));
        assertEquals("2", Run.script(activity("", dates.replace("2099", "2001") + "{'op': 'audit'}")).getJSONObject("model").getString("activitystatus"));
        assertNull(Run.script(activity("", dates + "{'op': 'audit'}, {'op': 'unaudit'}")).getJSONObject("model").get("activitystatus"));
    }

    private static JSONObject activityList(String steps) {
        // A1 is submitted and enabled with a past range; A2 is audited, disabled and in force.
        return run("ocpos_olsactivitycfg", "list", "OlsActivityCfgListPlugin", ", 'ocpos_olsactivitycfg': ["
            + "{'id': 1, 'billno': 'A1', 'billstatus': 'B', 'enable': '1', 'starttime': '2026-01-01', 'endtime': '2026-02-01'},"
            + "{'id': 2, 'billno': 'A2', 'billstatus': 'C', 'enable': '0', 'activitystatus': '1'}]", ", 'columns': 'billno, activitystatus, enable'", steps);
    }

    @Test
    void activityListAuditsSetsTheStatusAndDisablesAndEnablesOneActivity() {
        // Auditing A1 from the list sets status 2 since its range has passed and it is then
        // disabled; unauditing A2 clears its status and it is then enabled.
        JSONArray rows = activityList("{'select': 'billlistap', 'rows': [0]}, {'op': 'audit'}, {'op': 'disablelist'},"
            + "{'select': 'billlistap', 'rows': [1]}, {'op': 'unaudit'}, {'op': 'enablelist'}").getJSONObject("list").getJSONArray("rows");
        assertEquals("2,null", names(rows, "activitystatus"));
        assertEquals("0,1", names(rows, "enable"));
    }

    @Test
    void activityListRefusesARepeatedSwitchAndActsOnOneSelectedRowOnly() {
        // Disabling the already disabled A2 raises the only notice; audit on the already audited
        // A2 leaves its status 1, and enable with two rows selected changes neither row, leaving
        // enable 1,0.
        JSONObject result = activityList("{'select': 'billlistap', 'rows': [1]}, {'op': 'disablelist'}, {'op': 'audit'},"
            + "{'select': 'billlistap', 'rows': [0, 1]}, {'op': 'enablelist'}");
        assertEquals("数据已为禁用状态。", notices(result));
        assertEquals("1,0", names(result.getJSONObject("list").getJSONArray("rows"), "enable"));
        assertEquals("null,1", names(result.getJSONObject("list").getJSONArray("rows"), "activitystatus"));
    }

    @Test
    void itemRecommendationPicksItemsAndMarksARowFilteredByBrandClassOrLabel() {
        // Org 21 fills the branch tree with Store B; the item picker and the label picker both
        // return 501, which stays one row. Setting a brand, then a class, then clearing the brand
        // leaves type 5 with count 1, and the label picker is the second form opened.
        JSONObject result = Run.script(script("ocpos_olsitemrecom", "bill", "OlsItemRecomEditPlugin", "", ", 'ocpos_olsitemrecom.orgrange': 'bos_org',"
            + " 'ocpos_olsitemrecom.org': 'bos_org', 'ocpos_olsitemrecom.branch': 'ocdbd_channel', 'ocpos_olsitemrecom.brandid': 'mdr_item_brand'",
            ", 'entries': {'ocpos_olsitemrecom': {'treeentryentity': ['org', 'branch'], 'entryentity': ['itemid', 'itemclassid', 'brandid', 'itemlabelid',"
            + " 'type', 'typecopy', 'count']}}, 'controls': {'treeentryentity': 'TreeEntryGrid'}",
            "{'set': 'orgrange', 'value': [21]}, {'itemClick': 'btn_item', 'toolbar': 'advcontoolbarap'}, {'closed': 'itemck', 'rows': [501]},"
            + "{'itemClick': 'btn_itemlabel', 'toolbar': 'advcontoolbarap'}, {'closed': 'itemck', 'rows': [501]},"
            + "{'set': 'brandid', 'value': 81, 'row': 0}, {'set': 'itemclassid', 'value': 71, 'row': 0}, {'set': 'brandid', 'value': null, 'row': 0}"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("Store B", names(model.getJSONArray("treeentryentity"), "branch"));
        JSONArray rows = model.getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals("5 1", rows.getJSONObject(0).getString("type") + " " + rows.getJSONObject(0).getString("count"));
        assertEquals("ocdbd_item_label_layout", result.getJSONArray("forms").getJSONObject(1).getString("billFormId"));
        // Without a class on the row, clearing the brand returns the row to type 1.
        JSONObject cleared = Run.script(script("ocpos_olsitemrecom", "bill", "OlsItemRecomEditPlugin", "", ", 'ocpos_olsitemrecom.brandid': 'mdr_item_brand'",
            ", 'entries': {'ocpos_olsitemrecom': {'entryentity': ['itemid', 'brandid', 'type', 'typecopy', 'count']}}",
            "{'closed': 'itemck', 'rows': [501]}, {'set': 'brandid', 'value': 81, 'row': 0}, {'set': 'brandid', 'value': null, 'row': 0}"));
        assertEquals("1", cleared.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("type"));
    }

    private static JSONObject slides(String params, String steps) {
        // Item 501 is audited and enabled while 502 is disabled; two empty slide rows are added
        // before each test's own steps.
        return Run.script("{'data': {'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'status': 'C', 'enable': '1'}, {'id': 502, 'status': 'C', 'enable': '0'}]},"
            + "'refs': {'ocpos_olslideshow.jumpobject': 'ocdbd_iteminfo'},"
            + "'entries': {'ocpos_olslideshow': {'entryentity': ['sort', 'picture', 'jumptype', 'jumpobject', 'jumpurl']}},"
            + "'form': 'ocpos_olslideshow', 'kind': 'bill', 'params': {" + params + "}, 'plugins': ['kd.occ.ocpos.formplugin.olstore.OlslideShowEditPlugin'],"
            + "'steps': [{'addRow': 'entryentity'}, {'addRow': 'entryentity'}, " + steps + "]}");
    }

    @Test
    void slideShowNumbersItsRowsLinksThePickedItemAndTakesThePicture() {
        // Opened from the menu, the rows are numbered 1 and 2. Picking item 501 on row 1 builds
        // its item-details jump url, and the path returned by the picture form lands on the
        // selected row 1.
        JSONObject result = slides("'from': 'menu'", "{'set': 'jumptype', 'value': 'ocdbd_iteminfo', 'row': 1}, {'f7': 'jumpobject', 'row': 1, 'value': 501},"
            + "{'select': 'entryentity', 'rows': [1]}, {'click': 'picture'}, {'closed': 'picture', 'data': 'img/tea.png'}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        assertEquals("1,2", names(rows, "sort"));
        assertEquals("view:ocpos_itemdetails?itemid=501 img/tea.png", rows.getJSONObject(1).getString("jumpurl") + " " + rows.getJSONObject(1).getString("picture"));
        assertEquals("[501]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertEquals("ocpos_selectpicture", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
    }

    @Test
    void slideShowJumpTargetsFilterAndLinkByTheirType() {
        // Without the from param, rows get no sort value. An invitation target links to the
        // latest-news view with its id, and the picker filter depends on the type: invitations
        // require activitystatus 1, promotions get a starttime bound.
        JSONObject result = slides("", "{'set': 'jumptype', 'value': 'ocdbd_olinvitate', 'row': 0}, {'f7': 'jumpobject', 'value': 501},"
            + "{'set': 'jumptype', 'value': 'ocdbd_market_promote', 'row': 1}, {'f7': 'jumpobject', 'row': 1}, {'closed': 'picture'}");
        assertEquals("view:ocpos_latestnews_info?olinvitationid=501&sourceviewid=ocpos_latestnews_list",
            result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("jumpurl"));
        assertTrue(result.getJSONArray("f7").getJSONObject(0).getJSONArray("filters").getString(0).endsWith("and (activitystatus = \"1\")"));
        assertTrue(result.getJSONArray("f7").getJSONObject(1).getJSONArray("filters").getString(0).contains("and (starttime <= "));
        assertFalse(result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).containsKey("sort"));
    }

    // ---- evaluations

    private static String evaluate(String servicetype, String more, String steps) {
        // The stored evaluation's first entry has five star rows, seq 1 to 5, with the third as
        // default; servicetype is a combo whose items the plugin fills.
        return "{'data': {'ocpos_evaluate': [{'id': 1, 'servicetype': '" + servicetype + "', 'entryentity': [{'subentryentity':"
            + " [{'seq': 1}, {'seq': 2}, {'seq': 3, 'isdefault': true}, {'seq': 4}, {'seq': 5}]}]}]},"
            + "'entries': {'ocpos_evaluate': {'entryentity': ['evaluatetext'], 'subentryentity': {'parent': 'entryentity', 'fields': ['seq', 'star', 'isdefault']}}},"
            + "'controls': {'servicetype': 'ComboEdit'}, 'form': 'ocpos_evaluate', 'kind': 'bill'" + more
            + ", 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosEvaluateEdit'], 'steps': [" + steps + "]}";
    }

    @Test
    void evaluationOffersAServiceTypeNotYetEvaluatedAndLabelsTheStarsOfANewEntry() {
        String sub = "{'addRow': 'subentryentity', 'parentRow': 0}, ";
        // A stored evaluation of type B leaves A as the only type offered, and the five new star
        // rows are labelled one to five stars.
        JSONObject result = Run.script(evaluate("B", "", "{'addRow': 'entryentity'}, " + sub + sub + sub + sub + sub + "{'op': 'newentry'}"));
        assertEquals("[\"A:家电清洗服务\"]", result.getJSONObject("controls").getJSONObject("servicetype").getString("items"));
        assertEquals("一星,二星,三星,四星,五星", names(result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity"), "star"));
        // With A already evaluated no type is offered, and the default A is dropped from the
        // model.
        JSONObject used = Run.script(evaluate("A", ", 'fields': {'ocpos_evaluate': {'servicetype': {'default': 'A'}}}", ""));
        assertEquals("[]", used.getJSONObject("controls").getJSONObject("servicetype").getString("items"));
        assertNull(used.getJSONObject("model").get("servicetype"));
    }

    @Test
    void anOpenedEvaluationShowsItsStarsAndKeepsOneDefault() {
        // Opening record 1 labels its stars, and checking row 1 as default unchecks every other
        // row, including the old default on row 2.
        JSONArray stars = Run.script(evaluate("A", ", 'pk': 1", "{'set': 'isdefault', 'value': true, 'row': 1, 'parentRow': 0}"))
            .getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity");
        assertEquals("一星,二星,三星,四星,五星", names(stars, "star"));
        assertEquals("false,true,false,false,false", names(stars, "isdefault"));
        // Unchecking the only default sets that row to false and leaves the others as loaded, so
        // they print as null.
        JSONArray cleared = Run.script(evaluate("A", ", 'pk': 1", "{'set': 'isdefault', 'value': false, 'row': 2, 'parentRow': 0}"))
            .getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity");
        assertEquals("null,null,false,null,null", names(cleared, "isdefault"));
    }
}
