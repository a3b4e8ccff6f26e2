/*
 * Runs the promotion edit plugin through Run.script on a bill with two goods rows and two
 * promotion rows. The tests toggle a promotion's execute flag and check the amounts, receivable
 * and forms that follow. The promote helper varies only whether used ticket type 3 is exclusive,
 * and the steps.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SaleOrderPromotionEditTest {

    /** Order rows 100 and 30; promotion P9 takes 13 off from 100 on both rows, P10 gives gifts on row 1; the used ticket type is exclusive or not. */
    private static JSONObject promote(boolean exclusive, String steps) {
        // Row 1 is 2 × 50 = 100 and row 2 is 1 × 30 = 30, 130 in all. P9 (type PM-001, rule 91, 13
        // off from 100) covers rows 1 and 2. P10 (type PM-031, rule 92) covers row 1.
        return Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'basebilltype': 1001, 'useticketentity': [{'id': 1, 'uttickettype': 3}],"
            + " 'goodsentryentity': [{'id': 21, 'seq': 1, 'goodsid': 501, 'saleqty': 2, 'retailprice': 50, 'discountprice': 50, 'discountrate': 100},"
            + "  {'id': 22, 'seq': 2, 'goodsid': 502, 'saleqty': 1, 'retailprice': 30, 'discountprice': 30, 'discountrate': 100}],"
            + " 'promotionentity': [{'id': 1, 'seq': 1, 'promotionid': 9, 'promoteruleid': 91, 'promotionnum': 'P9', 'promotiontype': 7, 'promotiongoodseq': '1,2'},"
            + "  {'id': 2, 'seq': 2, 'promotionid': 10, 'promoteruleid': 92, 'promotionnum': 'P10', 'promotiontype': 8, 'promotiongoodseq': '1'}]}],"
            + "'ocdpm_promotiontype': [{'id': 7, 'number': 'PM-001'}, {'id': 8, 'number': 'PM-031'}],"
            + "'ocdpm_promote_rule': [{'id': 91, 'fullamount': 100, 'reduceamount': 13}, {'id': 92}], 'ocdbd_ticketstype': [{'id': 3, 'isexclusive': " + exclusive + "}]},"
            + "'refs': {'ocpos_saleorder.promotiontype': 'ocdpm_promotiontype'},"
            + "'entries': {'ocpos_saleorder': {'promotionentity': ['execute', 'promotionid', 'promoteruleid', 'promotionnum', 'promotionname', 'promotiontype']}},"
            + "'form': 'ocpos_saleorder', 'kind': 'bill', 'pk': 1, 'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SaleOrderPromotionEdit'],"
            + "'steps': [" + steps + "]}");
    }

    @Test
    void executingAFullReductionSharesItOverItsRowsAndCancellingTakesItBack() {
        JSONObject on = promote(false, "{'set': 'execute', 'value': true, 'row': 0}").getJSONObject("model");
        JSONArray rows = on.getJSONArray("goodsentryentity");
        // The 13 off is shared by amount: row 1 takes 13 × 100 / 130 = 10 and row 2 the other 3.
        // That leaves 90 and 27, and the receivable drops from 130 to 117.
        assertEquals(90, rows.getJSONObject(0).getIntValue("balamount"));
        assertEquals(27, rows.getJSONObject(1).getIntValue("balamount"));
        assertEquals("P9", rows.getJSONObject(0).getJSONArray("salesorderpromote").getJSONObject(0).getString("promotionno"));
        assertEquals(117, on.getIntValue("receivableamount"));
        // Clearing execute on the same row takes the reduction back, restoring 130.
        JSONObject off = promote(false, "{'set': 'execute', 'value': true, 'row': 0}, {'set': 'execute', 'value': false, 'row': 0}").getJSONObject("model");
        assertEquals(130, off.getIntValue("receivableamount"));
    }

    @Test
    void giftPromotionsOpenTheGiftPickerAndExclusiveTicketsBlockPromotions() {
        // Executing gift promotion P10 opens the gift picker with type number PM-031. After the
        // picker closes with data 2, P10's execute flag is false.
        JSONObject gift = promote(false, "{'set': 'execute', 'value': true, 'row': 1}, {'closed': 'promotesendclose', 'data': '2'}");
        JSONObject picker = gift.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_promotesend", picker.getString("formId"));
        assertEquals("PM-031", picker.getJSONObject("params").getString("promotiontype"));
        assertFalse(gift.getJSONObject("model").getJSONArray("promotionentity").getJSONObject(1).getBooleanValue("execute"));
        // With the used ticket type exclusive, executing P9 is refused and its flag stays false.
        JSONObject blocked = promote(true, "{'set': 'execute', 'value': true, 'row': 0}");
        assertEquals("促销与单据已使用的礼券互斥。", blocked.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertFalse(blocked.getJSONObject("model").getJSONArray("promotionentity").getJSONObject(0).getBooleanValue("execute"));
    }
}
