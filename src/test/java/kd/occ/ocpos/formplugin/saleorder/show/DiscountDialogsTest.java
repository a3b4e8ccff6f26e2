/*
 * Checks two discount dialogs of the sale order through scripted steps. way builds the discount
 * way dialog under an order bill whose goods row can be marked as selected, with the value
 * defaulting to 0. handle builds the discount handling dialog from fixed coupon, points and gift
 * amounts and changes only the cash coupon return mode. Tests read the caption given to the value
 * field, the rows offered, the notifications and what comes back on confirm.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The discount dialogs: the whole-order discount way and the handling of discounts on a return. */
class DiscountDialogsTest {

    private static String way(String steps) {
        return "{'parent': {'form': 'ocpos_saleorder', 'kind': 'bill'}, 'entries': {'ocpos_saleorder': {'goodsentryentity': ['goodsid']}},"
            + "'fields': {'ocpos_discountway': {'discountvalue': {'default': 0.0}}}, 'controls': {'btnok': 'Button', 'discountvalue': 'DecimalEdit'},"
            + "'form': 'ocpos_discountway', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.show.DiscountWayEditPlugin'],"
            + "'params': {'basebilltype': 'B1'}, 'steps': [" + steps + "]}";
    }

    @Test
    void discountWayReturnsTheChosenWayAndValue() {
        // Way 2 captions the value as the whole-order amount and returns the way and 50.5 as set.
        // The basebilltype parameter is copied into the model.
        JSONObject result = Run.script(way("{'set': 'rdodiscount', 'value': '2'}, {'set': 'discountvalue', 'value': 50.5}, {'click': 'btnok'}"));
        assertEquals("整单金额", result.getJSONObject("controls").getJSONObject("discountvalue").getString("caption"));
        assertEquals("2", result.getJSONObject("returned").getString("discountWay"));
        assertEquals(50.5, result.getJSONObject("returned").getDoubleValue("discountValue"));
        assertEquals("B1", result.getJSONObject("model").getString("basebilltype"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void anItemWayOnTheGoodsChosenInTheOrderReturnsTheItemPrice() {
        // Marking goods row 0 of the parent as selected lets way 3 stand, with the item real price
        // caption.
        JSONObject result = Run.script(way("{'set': 'rdodiscount', 'value': '3'}, {'set': 'discountvalue', 'value': 8.5}, {'click': 'btnok'}")
            .replace("'kind': 'bill'}", "'kind': 'bill', 'select': 'goodsentryentity', 'rows': [0]}"));
        assertEquals("单品实价", result.getJSONObject("controls").getJSONObject("discountvalue").getString("caption"));
        assertEquals("3", result.getJSONObject("returned").getString("discountWay"));
    }

    @Test
    void anItemWayWithoutChosenGoodsFallsBackToTheRateAndNoValueKeepsTheDialogOpen() {
        // Way 4 with no goods row selected is reset to way 1 with the rate caption. The value is
        // still the default 0, so confirming is refused and the dialog stays open.
        JSONObject result = Run.script(way("{'set': 'rdodiscount', 'value': '4'}, {'click': 'btnok'}"));
        assertEquals("1", result.getJSONObject("model").getString("rdodiscount"));
        assertEquals("整单折率(%)", result.getJSONObject("controls").getJSONObject("discountvalue").getString("caption"));
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("没有选择商品行信息，不允许选择单品折扣。", notes.getJSONObject(0).getString("text"));
        assertEquals("请输入整单折率(%)。", notes.getJSONObject(1).getString("text"));
        assertFalse(result.getBooleanValue("closed"));
    }

    private static String handle(String ticketMode, String steps) {
        return "{'entries': {'ocpos_discounthandle': {'entryentity': ['chkselect', 'discounttype', 'discountamount', 'afdiscountamount', 'distsrctype']}},"
            + "'controls': {'btnok': 'Button'}, 'form': 'ocpos_discounthandle', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.show.DiscountHandleFormPlugin'],"
            + "'params': {'coupondiscount': '12.75', 'integraldistamount': '3.5', 'giftdiscountamount': 0, 'srcamount': '100', 'pointreturnmode': 'A',"
            + " 'cashcouponreturnmode': '" + ticketMode + "', 'retdiscounthandleway': 'C', 'giftvalue': 'G'}, 'steps': [" + steps + "]}";
    }

    @Test
    void discountHandlingOffersAWayPerDiscountAndReturnsTheChosenRows() {
        // With a gift discount of 0, only three rows are built. Rows 0 and 1 are the two ways for
        // the 12.75 coupon discount, as the two-ways error below shows.
        JSONObject result = Run.script(handle("C", "{'set': 'chkselect', 'value': true, 'row': 1}, {'click': 'btnok'}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        assertEquals(3, rows.size());
        assertEquals("[\"1\",\"2\",\"1\"]", JSONArray.toJSONString(rows.stream().map(r -> ((JSONObject) r).getString("discounttype")).toArray()));
        assertEquals(12.75, rows.getJSONObject(0).getDoubleValue("discountamount"));
        // afdiscountamount is read as an int, so only its whole part, 12, is checked.
        assertEquals(12, rows.getJSONObject(0).getIntValue("afdiscountamount"));
        // Row 2's box is locked, so it cannot be ticked or unticked.
        assertEquals(false, result.getJSONObject("controls").getJSONObject("chkselect").getBooleanValue("enable@2"));
        JSONArray chosen = result.getJSONObject("returned").getJSONArray("data");
        // Confirming with row 1 ticked returns two rows, of source types 1 and 2, and passes the
        // gift value G through.
        assertEquals("[\"1\",\"2\"]", JSONArray.toJSONString(chosen.stream().map(r -> ((JSONObject) r).getString("distsrctype")).toArray()));
        assertEquals("G", result.getJSONObject("returned").getString("giftvalue"));
    }

    @Test
    void eachDiscountWantsExactlyOneWay() {
        JSONObject none = Run.script(handle("C", "{'click': 'btnok'}"));
        // Leaving the coupon discount with no way is refused. Ticking both of its rows is refused
        // as well, and the dialog stays open.
        assertEquals("请选择券优惠额处理方式", none.getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject two = Run.script(handle("C", "{'set': 'chkselect', 'value': true, 'row': 0}, {'set': 'chkselect', 'value': true, 'row': 1}, {'click': 'btnok'}"));
        assertEquals("券优惠额只能选择一种优惠处理方式", two.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertFalse(two.getBooleanValue("closed"));
        // Coupon mode B returns two rows without any ticking, with row 0 set to type 2.
        JSONObject set = Run.script(handle("B", "{'click': 'btnok'}"));
        assertEquals(2, set.getJSONObject("returned").getJSONArray("data").size());
        assertEquals("2", set.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("discounttype"));
    }
}
