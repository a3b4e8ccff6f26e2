/*
 * Checks two small dialogs through the scripted host: the point-giving dialog refusing rows on
 * confirm, and the discount way dialog refusing a zero rate. Each test reads the first
 * notification and checks that the dialog stays open.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The point-giving dialog's rows as the user adds them, and the discount way's value as the user types it. */
class SendAndDiscountDialogsTest {

    private static final String PKG = "kd.occ.ocpos.formplugin.saleorder.show.";

    @Test
    void integralSendNamesTheRowsItRefusesByTheirNumbers() {
        // There is no order member and the step adds one row, so confirming meets a row lacking a
        // member and a row lacking sale goods.
        JSONObject result = Run.script("{'data': {'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}]},"
            + "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_integralsend.insmember': 'ocdbd_user'},"
            + "'entries': {'ocpos_integralsend': {'sendintegralentity': ['seq', 'insmember', 'insmempointtype', 'insintegral', 'insgoodsseq', 'inssalegoods']}},"
            + "'controls': {'btnok': 'Button'}, 'form': 'ocpos_integralsend', 'plugins': ['" + PKG + "IntegralSendPlugin'],"
            + "'params': {'biztype': 'A', 'goodsentryentity': '[{\"seq\": 1, \"goodsid\": 501}]', 'goodsselectentity': '[]', 'sendintegralentity': '[]'},"
            + "'steps': [{'addRow': 'sendintegralentity'}, {'click': 'btnok'}]}");
        String text = result.getJSONArray("notifications").getJSONObject(0).getString("text");
        // All refusals come in one notification, and each names its row number counted from 1.
        assertTrue(text.startsWith("赠送积分明细第1行，会员姓名不能为空。"), text);
        assertTrue(text.contains("赠送积分明细第2行，销售商品不能为空。"), text);
        // A refused confirm leaves the dialog open.
        assertFalse(result.getBooleanValue("closed"));
    }

    @Test
    void discountWayTakesAWholeNumberAndAsksForARateAboveZero() {
        // The rdodiscount default of 1 picks the whole-order rate, and a typed 0 counts as no rate
        // at all.
        JSONObject result = Run.script("{'fields': {'ocpos_discountway': {'rdodiscount': {'default': '1'}}},"
            + "'controls': {'btnok': 'Button', 'discountvalue': 'DecimalEdit'}, 'form': 'ocpos_discountway', 'plugins': ['" + PKG + "DiscountWayEditPlugin'],"
            + "'steps': [{'set': 'discountvalue', 'value': 0}, {'click': 'btnok'}]}");
        assertEquals("请输入整单折率(%)。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // The refusal keeps the dialog open.
        assertFalse(result.getBooleanValue("closed"));
    }
}
