/*
 * Draws sale order rows into a return or guide bill through the draw picker, with the base and
 * draw edit plugins loaded together. The picker close in PICK names the order, its goods row and
 * delivery sub-row, the quantity to draw and the bill type. The draw then uses a botp_convertrule
 * from ocpos_saleorder to the bill's own entity to map the listed fields. The unit conversion in
 * ORDER fills the base quantity. A bill with no matching rule ends in a KDBizException.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SaleOrderDrawEditTest {

    /**
     * Base plugin listed before the draw plugin.
     */
    private static final String PLUGINS = "'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderBaseEdit', 'kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderDrawEdit']";

    /** Order 3000000001 (long ids, as the picker returns them) sold 3 boxes of 12 pieces; a rule draws it into returns. */
    private static final String ORDER = "'ocpos_saleorder': [{'id': 3000000001, 'billno': 'S1', 'goodsentryentity': [{'id': 3000000021, 'goodsid': 501,"
        + " 'saleqty': 3, 'unit': 91, 'baseunit': 92, 'materielid': 601}, {'id': 3000000022, 'goodsid': 502, 'saleqty': 1}]}],"
        + "'bd_measureunit': [{'id': 91}, {'id': 92}], 'bd_material': [{'id': 601}],"
        + "'bd_measureunitconv': [{'id': 1, 'srcunit': 91, 'desunit': 92, 'numerator': 12, 'denominator': 1}],"
        + "'botp_convertrule': [{'id': 1041435233737731072, 'source': 'ocpos_saleorder', 'target': 'ocpos_saleorder_return', 'fields': {'sourcebillid': 'id',"
        + "  'goodsentryentity.goodsid': 'goodsentryentity.goodsid', 'goodsentryentity.saleqty': 'goodsentryentity.drawqty', 'goodsentryentity.srcbillentryid':"
        + "  'goodsentryentity.id', 'goodsentryentity.unit': 'goodsentryentity.unit', 'goodsentryentity.baseunit': 'goodsentryentity.baseunit',"
        + "  'goodsentryentity.materielid': 'goodsentryentity.materielid'}}]";

    /**
     * %s takes the entity name; delivery rows are nested under goods rows.
     */
    private static final String ENTRIES = "'entries': {'%s': {'goodsentryentity': ['goodsid', 'saleqty', 'unit', 'baseunit', 'materielid'],"
        + " 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['delivergoodsid', 'deliverbarcodeid', 'deliversaleqty', 'deliverunitid']}}}";

    /**
     * The first %s is the form the close comes from and the second the target page id;
     * wholebillpush is false here, and the guide test swaps it to true.
     */
    private static final String PICK = "{'closed': '%s', 'data': [{'id': 3000000001, 'entryid': 3000000021, 'subentryid': 3000000031, 'saleqty': 2,"
        + " 'basebilltypeid': 1001, 'wholebillpush': false, 'TargetBillPageId': '%s-page'}]}";

    /**
     * Bill.run on the given form with ORDER as data, and with the params and steps placed into the
     * script.
     */
    private static JSONObject draw(String form, String params, String steps) {
        return Bill.run(form, ORDER, PLUGINS + ", " + String.format(ENTRIES, form) + ", 'params': {" + params + "}, 'steps': [" + steps + "]");
    }

    @Test
    void returnBillOpensThePickerAndDrawsThePickedQuantityOfTheOrder() {
        JSONObject result = draw("ocpos_saleorder_return", "", String.format(PICK, "adv_selectthd", "ocpos_saleorder_return"));
        JSONObject picker = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_saleorder_draw", picker.getString("formId"));
        // The return form asks the picker for type RETURNSALE.
        assertEquals("RETURNSALE", picker.getJSONObject("params").getString("type"));
        JSONObject bill = result.getJSONObject("model");
        assertEquals(3000000001L, bill.getLongValue("sourcebillid"));
        JSONArray rows = bill.getJSONArray("goodsentryentity");
        assertEquals(1, rows.size());
        // The picked 2 replaces the order's 3, and baseunitqty is 2 x 12 / 1 = 24 by the unit 91
        // to 92 conversion.
        assertEquals(2, rows.getJSONObject(0).getIntValue("saleqty"));
        assertEquals(24, rows.getJSONObject(0).getIntValue("baseunitqty"));
        JSONObject order = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(0, order.getJSONArray("goodsentryentity").getJSONObject(0).getIntValue("drawqty"));
    }

    @Test
    void guideFormOfTheOrderOpensTheGuidePickerAndMatchesEachDrawnRowsPromotionInRowOrder() {
        // The guide variant changes the rule id and points its target at ocpos_saleorder. It also
        // adds promotion 9 for goods 502 and promotion 8 for goods 501, listed in that order.
        String guide = ORDER.replace("1041435233737731072", "1041424963749506048").replace("'ocpos_saleorder_return'", "'ocpos_saleorder'")
            + ", 'ocdpm_promote': [{'id': 9, 'billstatus': 'C', 'number': 'P9', 'itementity': [{'item': 502}]}, {'id': 8, 'billstatus': 'C', 'number': 'P8',"
            + " 'itementity': [{'item': 501}]}]";
        // The guide form is backed by the ocpos_saleorder entity through entityOf. A bill type id
        // in the store data is swapped, and the close comes from adv_selectdgd with wholebillpush
        // true.
        JSONObject result = Run.script("{'data': {" + Bill.STORE.replace("{'id': 1008}", "{'id': 1006}") + ", " + guide + "}, 'refs': {" + Bill.refs("ocpos_saleorder")
            + "}, 'form': 'ocpos_saleorder_guide', 'entityOf': {'ocpos_saleorder_guide': 'ocpos_saleorder'}, 'kind': 'bill', 'context': {'userId': 100, 'loginIP': 'AA-BB'}, "
            + PLUGINS + ", " + String.format(ENTRIES, "ocpos_saleorder") + ", 'steps': [" + String.format(PICK, "adv_selectdgd", "ocpos_saleorder_guide")
            .replace("false", "true") + "]}");
        assertEquals("DGD", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("type"));
        JSONArray promotions = result.getJSONObject("model").getJSONArray("promotionentity");
        // Promotions follow the drawn rows, goods 501 then 502, so P8 comes first even though P9
        // is listed first.
        assertEquals("P8 P9", promotions.getJSONObject(0).getString("promotionnum") + " " + promotions.getJSONObject(1).getString("promotionnum"));
    }

    @Test
    void drawNeedsARuleForTheBillTypeAndNoSourceReturnsOpenNoPicker() {
        // The sale order form has only the rule whose target is the return, so the draw finds no
        // rule and Run.error returns the exception text.
        String error = Run.error("{'data': {" + Bill.STORE + ", " + ORDER + "}, 'refs': {" + Bill.refs("ocpos_saleorder") + "}, 'form': 'ocpos_saleorder',"
            + " 'kind': 'bill', 'context': {'userId': 100, 'loginIP': 'AA-BB'}, " + PLUGINS + ", 'steps': [" + String.format(PICK, "adv_selectdgd", "ocpos_saleorder") + "]}");
        assertEquals("KDBizException: 无匹配的单据转换规则。", error);
        // With biztype N and no steps, no picker form opens.
        JSONObject noSource = draw("ocpos_saleorder_return", "'biztype': 'N'", "");
        assertEquals(0, noSource.getJSONArray("forms").size());
    }
}
