/*
 * Drives the sale-return menu-action plugin through scripted operations and checks what it opens,
 * notes, saves and deletes. Every test goes through ret, which builds one return R9 of order S5.
 * It also adds the lookup, permission, reservation and convert-rule rows the actions read, then
 * splices in per-test header fields, goods-row fields and steps. Assertions read the result's
 * forms, saved, deleted, operations and note entries by position, so they depend on the order in
 * which the script produced them.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SaleOrderReturnMenuActionTest {

    /** Return R9 of order S5 (one reservation held), refunding 100 in cash; user 100 may settle returns. */
    private static JSONObject ret(String header, String row, String steps) {
        // The header fragment lands just before goodsentryentity and the row fragment just after
        // saleqty, so callers end header text with a comma and leave row text without one;
        // otherwise the script is not valid JSON. Reservation record 2 is filed under S6, so a
        // delete that ignored the bill number would show up in the deleted list.
        return Bill.run("ocpos_saleorder_return", "'ocpos_saleorder_return': [{'id': 9, 'billno': 'R9', 'basebilltype': 1010, 'bizorgid': 20, 'salebranchid': 11,"
            + " 'currencyid': 8, 'billstatus': 'A', 'sourcebillid': 5, 'receivableamount': -100, 'exratetable': 0, " + header
            + " 'goodsentryentity': [{'id': 91, 'goodsid': 501, 'saleqty': -1, " + row + "}], 'finentity': [{'id': 95, 'settleamount': -100}]}],"
            + "'ocpos_saleorder': [{'id': 5, 'billno': 'S5', 'finentity': [{'id': 51, 'settleamount': 100}]}],"
            + "'msmod_reserve_record': [{'id': 1, 'bill_no': 'S5'}, {'id': 2, 'bill_no': 'S6'}], 'bd_exratetable': [{'id': 5}], 'bd_invstatus': [{'id': 3}],"
            + "'perm_userperm': [{'id': 1, 'user': 100, 'entity': 'ocpos_saleorder_return', 'permitem': '18X97F3GNGE1'},"
            + " {'id': 2, 'user': 100, 'entity': 'ocpos_saleorder_return', 'permitem': '18X92ZU8TB4S'}],"
            + "'botp_convertrule': [{'id': 3, 'source': 'ocpos_saleorder_return', 'target': 'sim_original_bill', 'fields': {'billsourceno': 'billno'}}]",
            "'refs': {" + Bill.refs("ocpos_saleorder_return") + ", 'ocpos_saleorder_return.exratetable': 'bd_exratetable',"
            + " 'ocpos_saleorder_return.channelstockstatusid': 'bd_invstatus'}, 'pk': 9,"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderReturnMenuActionEdit'], 'steps': [" + steps + "]");
    }

    @Test
    void settlingAReturnOpensTheRefundAndAFinishedRefundWritesBackToTheOrder() {
        // Steps run in order: save, settle, then a settleclose close carrying Success, after which
        // the note and the writes below are checked.
        JSONObject result = ret("'biztype': 'B', 'salestatus': 'A',", "'balamount': -100",
            "{'op': 'save'}, {'op': 'settle'}, {'closed': 'settleclose', 'data': 'Success'}");
        JSONObject refund = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_srcreturnpay", refund.getString("formId"));
        assertEquals("退款完成。", Bill.note(result));
        JSONArray saved = result.getJSONArray("saved");
        JSONObject bill = saved.getJSONObject(0).getJSONObject("record");
        assertEquals(0.9, bill.getDoubleValue("financeexchangerate"));
        assertEquals(31, bill.getJSONObject("cashier").getIntValue("id"));
        assertEquals("1", bill.getString("ismergebill"));
        // Saved entry 1 is order S5; its finentity now has a second row after the original row 51,
        // carrying the return's -100.
        JSONArray orderFin = saved.getJSONObject(1).getJSONObject("record").getJSONArray("finentity");
        assertEquals(-100, orderFin.getJSONObject(1).getIntValue("settleamount"));
        // Only reservation 1, filed under S5, is deleted; the S6 record is left.
        Run.same("[{\"entity\":\"msmod_reserve_record\",\"id\":1}]", result.getString("deleted"));
    }

    @Test
    void settleChecksStatusPermissionZeroAmountsAndRedRush() {
        // Each call seeds one failing condition: salestatus S means the bill is already settled,
        // and balamount 0 hits the zero-unit-price store parameter.
        assertEquals("单据已结算，不能重复结算。", Bill.note(ret("'biztype': 'B', 'salestatus': 'S',", "'balamount': -100", "{'op': 'settle'}")));
        assertEquals("门店系统参数未启用非赠品允许零单价销售，不允许结算。", Bill.note(ret("'biztype': 'B',", "'balamount': 0", "{'op': 'settle'}")));
        JSONObject redRush = ret("'biztype': 'R',", "'balamount': -100", "{'op': 'settle'}");
        assertEquals("门店系统参数未启用强退，不允许退款。", Bill.note(redRush));
        // The red-rush settle is not only noted but also marked cancelled on the operation.
        assertTrue(redRush.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        // A cashier of 0 is caught on submit with the prompt to fill in the cashier.
        assertEquals("请填写“收银员”。", Bill.note(ret("'biztype': 'B', 'cashier': 0,", "'balamount': -100", "{'op': 'submit'}")));
    }

    @Test
    void invoicingAReturnPushesItToAnAuditedInvoiceBill() {
        // Convert rule 3 copies billno R9 into billsourceno of the pushed sim_original_bill, which
        // is saved first with status C.
        JSONObject invoice = ret("'biztype': 'B', 'salestatus': 'S',", "'balamount': -100", "{'op': 'doinvoice'}").getJSONArray("saved").getJSONObject(0);
        assertEquals("sim_original_bill", invoice.getString("entity"));
        assertEquals("R9", invoice.getJSONObject("record").getString("billsourceno"));
        assertEquals("C", invoice.getJSONObject("record").getString("billstatus"));
    }

    @Test
    void aReturnWithGiftDiscountsAsksHowToHandleThemFirst() {
        JSONObject result = ret("'biztype': 'B',", "'balamount': -100, 'giftdiscountamount': -5, 'coupondiscount': -3", "{'op': 'settle'}");
        JSONObject handle = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_discounthandle", handle.getString("formId"));
        // The handle dialog receives the discounts as positive amounts: -5 and -3 on the goods row
        // arrive as 5 and 3.
        assertEquals(5, handle.getJSONObject("params").getIntValue("giftdiscountamount"));
        assertEquals(3, handle.getJSONObject("params").getIntValue("coupondiscount"));
        assertEquals("当前退货商品存在赠品、赠券、赠积分，请选择处理方式", Bill.note(result));
    }
}
