/*
 * Tests the online store personalization forms and the system parameter form through the scripted
 * host. The main form lists the top item classes of a class standard and keeps one keyboard panel
 * per class. The preview and sub forms read the main form's record 900 as their parent, the sub
 * form writes its rows back to it, and the picture selector returns a path. CLASSES, SAVED and
 * META hold the shared class data, the saved record and the field layout.
 */
package kd.occ.ocpos.formplugin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SystemFormsTest {

    /**
     * Standard 7 has two top classes, Drinks and Food, with Tea and Juice under Drinks; Old is
     * disabled.
     */
    private static final String CLASSES = "'mdr_item_class': [{'id': 71, 'name': 'Drinks', 'standard': 7, 'enable': '1', 'status': 'C'},"
        + "{'id': 72, 'name': 'Food', 'standard': 7, 'enable': '1', 'status': 'C'},"
        + "{'id': 73, 'name': 'Tea', 'standard': 7, 'enable': '1', 'status': 'C', 'parent': 71},"
        + "{'id': 75, 'name': 'Juice', 'standard': 7, 'enable': '1', 'status': 'C', 'parent': 71},"
        + "{'id': 74, 'name': 'Old', 'standard': 7, 'enable': '0'}],"
        + "'mdr_item_class_standard': [{'id': 7, 'name': 'Std'}], 'ocdbd_brand': [{'id': 61, 'name': 'B1'}]";

    /**
     * Top row u1 is Drinks and is marked shown, and u2 is Food. u1's second row has a brand third
     * row, a class third row and an empty one, while u2's second row is empty.
     */
    private static final String SAVED = "'ocpos_olspersonalized': [{'id': 900, 'iscreate': '0',"
        + "'firstentryentity': [{'id': 1, 'uid': 'u1', 'firstitemclassid': 71, 'isshow': true}, {'id': 6, 'uid': 'u2', 'firstitemclassid': 72}],"
        + "'secondentryentity': [{'id': 2, 'parententryuid': 'u1', 'subsort': 1, 'seconditemclassid': 73, 'titlename': 'T',"
        + "  'thirdentryentity': [{'id': 3, 'itembrandid': 61, 'picture': '/p/b1.png'}, {'id': 4, 'thirditemclassid': 73, 'picture': '/p/t.png'}, {'id': 7}]},"
        + " {'id': 5, 'parententryuid': 'u2', 'subsort': 1}]}]";

    /**
     * The sub form's second entry starts with one row, and both type flags default to false.
     */
    private static final String META = "'refs': {'ocpos_olspersonalized.classstanderedid': 'mdr_item_class_standard',"
        + "'ocpos_olspersonalized.firstitemclassid': 'mdr_item_class', 'ocpos_olspersonalized.seconditemclassid': 'mdr_item_class',"
        + "'ocpos_olspersonalized.thirditemclassid': 'mdr_item_class', 'ocpos_olspersonalized.itembrandid': 'ocdbd_brand',"
        + "'ocpos_olssubpersonalized.seconditemclassid': 'mdr_item_class', 'ocpos_olssubpersonalized.thirditemclassid': 'mdr_item_class',"
        + "'ocpos_olssubpersonalized.itembrandid': 'ocdbd_brand', 'ocpos_olssubpersonalized.itemlableid': 'ocdbd_label'},"
        + "'entries': {'ocpos_olspersonalized': {'firstentryentity': ['firstitemclassid', 'sort', 'uid', 'isshow'],"
        + "  'mappingentry': ['logotypeparententryuid', 'logotypeflexid'], 'secondentryentity': ['parententryuid', 'seconditemclassid', 'subsort', 'titlename'],"
        + "  'thirdentryentity': {'parent': 'secondentryentity', 'fields': ['thirditemclassid', 'itembrandid', 'itemlableid', 'picture', 'thirdsort']}},"
        + " 'ocpos_olssubpersonalized': {'secondentryentity': {'rows': 1, 'fields': ['parententryuid', 'seconditemclassid', 'isitembrand', 'isitemlable', 'subsort', 'titlename']},"
        + "  'thirdentryentity': {'parent': 'secondentryentity', 'fields': ['thirditemclassid', 'itembrandid', 'itemlableid', 'picture', 'thirdsort']}}},"
        + "'fields': {'ocpos_olssubpersonalized': {'isitembrand': {'default': false}, 'isitemlable': {'default': false}}},"
        + "'controls': {'dynamicpanel': 'Container'}";

    @Test
    void personalizedBuildsOnePanelPerTopClassAndDropsEmptyRowsOnSave() {
        // Saves, picks standard 7, clicks the second top row and asks for a preview.
        JSONObject result = Run.script("{'data': {" + CLASSES + "," + SAVED + "}," + META + ","
            + "'form': 'ocpos_olspersonalized', 'kind': 'bill', 'pk': 900,"
            + "'plugins': ['kd.occ.ocpos.formplugin.system.OlsPersonalizedFormPlugin'],"
            + "'steps': [{'op': 'save'}, {'set': 'classstanderedid', 'value': 7}, {'rowClick': 'firstentryentity', 'row': 1}, {'itemClick': 'preview'}]}");
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // The empty third row is dropped from the saved record, so 3 rows become 2.
        assertEquals(2, saved.getJSONArray("secondentryentity").getJSONObject(0).getJSONArray("thirdentryentity").size());
        JSONObject model = result.getJSONObject("model");
        JSONArray first = model.getJSONArray("firstentryentity");
        // Setting standard 7 lists only its enabled classes that have no parent: Drinks and Food.
        assertEquals(2, first.size());
        assertEquals("Food", first.getJSONObject(1).getJSONObject("firstitemclassid").getString("name"));
        // Sort numbers count from 1.
        assertEquals(2, first.getJSONObject(1).getIntValue("sort"));
        // Each mapping row carries the uid of its top row, so the second mapping row points at
        // Food's row.
        assertEquals(first.getJSONObject(1).getString("uid"), model.getJSONArray("mappingentry").getJSONObject(1).getString("logotypeparententryuid"));
        JSONObject controls = result.getJSONObject("controls");
        // One keyboard control is made per top row, named by its index.
        assertEquals("[\"keyboard0\",\"keyboard1\"]", controls.getJSONObject("dynamicpanel").getString("children"));
        assertFalse(controls.getJSONObject("keyboard0").getBoolean("visible"));
        // Clicking the second top row shows its keyboard and hides the other one.
        assertTrue(controls.getJSONObject("keyboard1").getBoolean("visible"));
        JSONArray forms = result.getJSONArray("forms");
        // The preview is the last form opened.
        assertEquals("ocpos_olspersonalizedpre", forms.getJSONObject(forms.size() - 1).getString("formId"));
        // The first opened form is given u1, the uid of the first top row.
        assertEquals("u1", forms.getJSONObject(0).getJSONObject("params").getString("parententryuid"));
    }

    @Test
    void previewDrawsTheFirstShownClassFromTheParent() {
        // There are no steps, so the preview only draws on opening.
        JSONObject result = Run.script("{'data': {" + CLASSES + "," + SAVED + "}," + META + ","
            + "'parent': {'form': 'ocpos_olspersonalized', 'kind': 'bill', 'pk': 900},"
            + "'form': 'ocpos_olspersonalizedpre', 'plugins': ['kd.occ.ocpos.formplugin.system.OlsPersonalizedPreviewFormPlugin']}");
        // u1 is the top row marked shown, so Drinks is drawn in the first slot.
        assertEquals("Drinks", Run.text(result, "firstlabel0"));
        // The slot beyond the shown class stays hidden.
        assertFalse(result.getJSONObject("controls").getJSONObject("firstpanel1").getBoolean("visible"));
        // Second labels show the second row's title name.
        assertEquals("T", Run.text(result, "secondlabel0"));
        // Third labels are named by second row index, then third row index; a brand row shows its
        // brand name.
        assertEquals("B1", Run.text(result, "thirdlabel00"));
        // A class row shows its class name, and its picture lands in the matching model field.
        assertEquals("Tea", Run.text(result, "thirdlabel01"));
        assertEquals("/p/t.png", result.getJSONObject("model").getString("picture01"));
        // u1 has only one second row, so the second slot is hidden.
        assertFalse(result.getJSONObject("controls").getJSONObject("secondpanel1").getBoolean("visible"));
    }

    @Test
    void subFormKeepsTypesExclusiveAndWritesBackToTheParent() {
        // Opens for top row u1, adds a row, marks it a brand row, opens the class lookup, and then
        // picks a picture through the selector.
        JSONObject result = Run.script("{'data': {" + CLASSES + "," + SAVED + "}," + META + ","
            + "'parent': {'form': 'ocpos_olspersonalized', 'kind': 'bill', 'pk': 900},"
            + "'form': 'ocpos_olssubpersonalized', 'params': {'parententryuid': 'u1'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.system.OlsSubPersonalizedFormPlugin'],"
            + "'steps': [{'addRow': 'secondentryentity'}, {'set': 'isitembrand', 'value': true, 'row': 1}, {'f7': 'seconditemclassid'},"
            + "  {'click': 'picture'}, {'closed': 'picture', 'data': '/img/a.png'}]}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("secondentryentity");
        JSONObject added = rows.getJSONObject(1);
        // The added row takes the uid passed in and the next sort number after row 1.
        assertEquals("u1", added.getString("parententryuid"));
        assertEquals(2, added.getIntValue("subsort"));
        // Marking the row a brand row fills in the brand filter title.
        assertEquals("品牌筛选", added.getString("titlename"));
        JSONObject controls = result.getJSONObject("controls");
        // On a brand row the class field and the label flag are disabled, so a row holds only one
        // type.
        assertFalse(controls.getJSONObject("seconditemclassid").getBoolean("enable@1"));
        assertFalse(controls.getJSONObject("isitemlable").getBoolean("enable@1"));
        // The brand field is shown.
        assertTrue(controls.getJSONObject("itembrandid").getBoolean("visible"));
        // Of Drinks's two children only Juice is offered, since Tea is already on the first row.
        assertEquals("[75]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        // Clicking picture opens the picture selector.
        assertEquals("ocpos_selectpicture", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        // The path returned by the selector is written to the first row's third row.
        assertEquals("/img/a.png", rows.getJSONObject(0).getJSONArray("thirdentryentity").getJSONObject(0).getString("picture"));
        JSONArray parentRows = result.getJSONObject("parent").getJSONArray("secondentryentity");
        // The parent had one second row under u1 and one under u2. After the write-back, u2's row
        // comes first and is followed by the sub form's two rows for u1.
        assertEquals(3, parentRows.size());
        assertEquals("u2", parentRows.getJSONObject(0).getString("parententryuid"));
        // The added row reaches the parent with its title.
        assertEquals("品牌筛选", parentRows.getJSONObject(2).getString("titlename"));
    }

    @Test
    void pictureSelectorReturnsTheChosenPictureOrNothing() {
        // The %s picks which button ends the dialog.
        String script = "{'form': 'ocpos_selectpicture', 'plugins': ['kd.occ.ocpos.formplugin.system.SelectPictureFormPlugin'],"
            + "'steps': [{'set': 'picture', 'value': '/img/x.png'}, {'click': '%s'}]}";
        JSONObject ok = Run.script(String.format(script, "btnok"));
        // Confirming returns the picture path and closes the dialog.
        assertEquals("/img/x.png", ok.getString("returned"));
        assertTrue(ok.getBoolean("closed"));
        JSONObject cancel = Run.script(String.format(script, "btncancel"));
        // Cancelling returns nothing but still closes the dialog.
        assertNull(cancel.get("returned"));
        assertTrue(cancel.getBoolean("closed"));
    }

    @Test
    void sysParamClearsTheDefaultCustomerOnlyWhenTheOrgReallyChanged() {
        // Customer 5 was created by org 20, customer 6 by org 30, and customer 7 is used by org
        // 30. The default customer is 5, and the orgid param fills %d.
        String script = "{'data': {'bd_customer': [{'id': 5, 'name': 'C5', 'createorg': 20}, {'id': 6, 'name': 'C6', 'createorg': 30}, {'id': 7, 'useorg': 30}]},"
            + "'refs': {'ocpos_sysparam.saleorderdefcustomer': 'bd_customer'}, 'fields': {'ocpos_sysparam': {'saleorderdefcustomer': {'default': 5}}},"
            + "'context': {'userId': 100, 'orgId': 10}, 'form': 'ocpos_sysparam', 'kind': 'param', 'params': {'orgid': %d},"
            + "'plugins': ['kd.occ.ocpos.formplugin.system.SysParamFormPlugin'], 'steps': [%s]}";
        // On org 20 the default customer is kept, and the page is then closed.
        JSONObject first = Run.script(String.format(script, 20, "{'close': true}"));
        assertEquals(5, first.getJSONObject("model").getJSONObject("saleorderdefcustomer").getIntValue("id"));
        JSONObject other = Run.script(String.format(script, 30, "{'f7': 'saleorderdefcustomer'}"));
        // opened again after the close, on org 30, which becomes the default org
        assertEquals(5, other.getJSONObject("model").getJSONObject("saleorderdefcustomer").getIntValue("id"));
        // The customer lookup offers org 30's customers: 6 through its creating org and 7 through
        // its using org.
        assertEquals("[6,7]", other.getJSONArray("f7").getJSONObject(0).getString("rows"));
        // a page of org 40 while org 30's is open: neither the default org nor the last released one
        JSONObject switched = Run.script(String.format(script, 40, "{'close': true}"));
        // On org 40 the default customer is cleared.
        assertNull(switched.getJSONObject("model").get("saleorderdefcustomer"));
    }
}
