/*
 * Drives the dedicated-service evaluation form through the scripted host and checks that each star
 * given on a panel is saved under the evaluation item that panel shows. The script seeds one
 * cleaning bill owned by member 5 and an evaluation template of the same service type with three
 * items. The test then rebuilds the expected item-to-star map from the labels the form displays
 * and compares it with the saved entry rows.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The online store's service pages: evaluating a dedicated service. */
class OlstoreServicePagesTest {

    @Test
    void evaluationSavesEachStarUnderTheItemOfItsPanel() {
        // The steps zero all three storages first, then give panels 0, 1 and 2 the stars 3, 5 and
        // 4, each followed by a click on that panel, and end with the editimage click whose save
        // the test reads.
        JSONObject result = Run.script("{'data': {'ocpos_cleaning': [{'id': 41, 'user': 5, 'channel': 11, 'servicetype': 'A', 'billstatus': 'D'}],"
            + "'ocpos_evaluate': [{'id': 51, 'servicetype': 'A', 'entryentity': [{'id': 511, 'evaluatetext': 'Speed'}, {'id': 512, 'evaluatetext': 'Care'},"
            + " {'id': 513, 'evaluatetext': 'Tidy'}]}]}, 'parent': {'form': 'ocpos_dedicatedservice', 'kind': 'ext-list'},"
            + "'params': {'billid': '41', 'evaluateMap': {'Speed': 1, 'Care': 1, 'Tidy': 1}}, 'context': {'memberId': 5}, 'form': 'ocpos_evaluation',"
            + "'kind': 'ext-bill', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosEvaluateServicePlugin'], 'steps': [{'change': 'storage0', 'value': '0'},"
            + "{'change': 'storage1', 'value': '0'}, {'change': 'storage2', 'value': '0'}, {'change': 'star0', 'value': '3'}, {'click': '0'},"
            + "{'change': 'star1', 'value': '5'}, {'click': '1'}, {'change': 'star2', 'value': '4'}, {'click': '2'}, {'click': 'editimage'}]}");
        JSONObject shown = result.getJSONObject("model");
        JSONObject panels = new JSONObject();
        for (int i = 0; i < 3; i++) {
            // Pairs the label shown on panel i with the star set for it, e.g. whatever starname1
            // shows must map to 5, so panel order is read from the form, not assumed.
            panels.put(shown.getString("starname" + i), new int[] {3, 5, 4}[i]);
        }
        JSONObject saved = new JSONObject();
        for (Object row : result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("evaluateentry")) {
            saved.put(((JSONObject) row).getString("evaluatetext"), ((JSONObject) row).getIntValue("starlevel"));
        }
        assertEquals(panels, saved);
    }
}
