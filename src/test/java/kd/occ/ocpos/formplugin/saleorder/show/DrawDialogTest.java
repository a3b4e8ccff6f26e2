/*
 * Checks the draw dialog, which lists source sale orders for a return and hands the chosen
 * delivery rows back to the return bill. draw formats one order template twice: as audited order
 * 1, and as order 2 in status A, both of member 7. It then appends any extra bills and data. Every
 * script clicks the query button before the test's own steps. Tests read the listed rows, the rows
 * handed back, the notifications and any result form that opens.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The draw dialog: source sale orders listed by type and their delivery rows drawn into a return. */
class DrawDialogTest {

    /** An audited retail order of member 7: 1.5 Tea delivered by pickup and signed, given 5 in points (id 1); more bills and data may be added. */
    private static JSONObject draw(String bills, String data, String steps) {
        // In the template, %d is the order id. %1$d reuses it for the billno, the goods row id and
        // the delivery row id, which are 101 and 1001 for order 1. %s is the bill status and the
        // last %d is the member.
        String bill = "{'id': %d, 'billno': 'SO%1$d', 'salebranchid': 11, 'basebilltype': 1001, 'billstatus': '%s', 'salestatus': 'S', 'closestatus': 'A',"
            + " 'member': %d, 'goodsentryentity': [{'id': %1$d01, 'ispresent': false, 'mustretqty': 2, 'ispushdown': true, 'integraldistamount': 5, 'salesorderdelivery': [{'id': %1$d001,"
            + " 'delivergoodsid': 501, 'deliveryavareturnqty': 1.5, 'deliverunitid': 601, 'deliverymode': 71, 'deliverystatus': 81, 'signstatus': 'D'}]}]}";
        return Run.script("{'data': {'ocpos_saleorder': [" + String.format(bill, 1, "C", 7) + ", " + String.format(bill, 2, "A", 7) + bills + "],"
            + "'ocdbd_member': [{'id': 7, 'name': 'Ann'}, {'id': 8, 'name': 'Bob'}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}],"
            + "'bd_measureunits': [{'id': 601, 'name': 'kg', 'precision': 2, 'precisionaccount': '1'}],"
            + "'ocdbd_distributionmode': [{'id': 71, 'name': 'Pickup'}], 'ococic_deliverstatus': [{'id': 81, 'name': 'Signed'}]" + data + "},"
            + "'refs': {'ocpos_saleorder.member': 'ocdbd_member', 'ocpos_saleorder.delivergoodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.deliverunitid': 'bd_measureunits',"
            + " 'ocpos_saleorder.deliverymode': 'ocdbd_distributionmode', 'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus',"
            + " 'ocpos_saleorder_draw.saler': 'ocdbd_channeluser', 'ocpos_saleorder_draw.salegroup': 'bos_adminorg', 'ocpos_saleorder_draw.billtype': 'bos_billtype'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['ispresent', 'mustretqty', 'ispushdown', 'integraldistamount', 'coupondiscount'], 'salesorderdelivery': {'parent': 'goodsentryentity',"
            + "  'fields': ['delivergoodsid', 'deliveryavareturnqty', 'deliverunitid', 'deliverymode', 'deliverystatus', 'signstatus']}},"
            + " 'ocpos_saleorder_draw': {'entryentity': ['seq', 'id', 'billno', 'saleqty', 'changeqty', 'memberid', 'signstatus']}},"
            + "'controls': {'changeqty': 'DecimalEdit'}, 'context': {'userId': 100}, 'form': 'ocpos_saleorder_draw',"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.show.SalesOrderDrawFormPlugin'],"
            + "'params': {'type': 'RETURNSALE', 'branchid': 11, 'orgid': 20, 'TargetBillPageId': 'page1'}, 'steps': [{'click': 'btn_query'}, " + steps + "]}");
    }

    /**
     * Returns the first notification's text, for cases that stop with one prompt.
     */
    private static String tip(JSONObject result) {
        return result.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void aReturnListsTheAuditedOrdersDeliveryRowsAndHandsTheChosenRowBack() {
        // Only the audited SO1 is listed. Its delivery row goes back to the return bill with
        // subentryid 1001 from the delivery row, the returnable 1.5 as saleqty and its negative as
        // changeqty.
        JSONObject result = draw("", "", "{'select': 'entryentity', 'rows': [0]}, {'click': 'btn_confirm'}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals("SO1", rows.getJSONObject(0).getString("billno"));
        JSONObject back = result.getJSONArray("returned").getJSONObject(0);
        assertEquals("ocpos_saleorder_return", back.getString("TargetBillEntityId"));
        assertEquals(1001, back.getIntValue("subentryid"));
        assertEquals(1.5, back.getDoubleValue("saleqty"));
        assertEquals(-1.5, back.getDoubleValue("changeqty"));
        assertEquals(71, back.getIntValue("deliverymode"));
        assertEquals(1, back.getIntValue("seq"));
        assertEquals(true, result.getBoolean("closed"));
    }

    @Test
    void rowsOfSeveralBillsOrMembersAreRefusedTogether() {
        // Order 3 of member 8 adds a second bill. Choosing rows of SO1 and SO3 breaks both the
        // one-bill rule and the same-member rule, both messages come in one operation result form,
        // and the dialog stays open.
        JSONObject result = draw(", " + String.format("{'id': 3, 'billno': 'SO3', 'salebranchid': 11, 'basebilltype': 1001, 'billstatus': 'C', 'salestatus': 'S',"
            + " 'closestatus': 'A', 'member': 8, 'goodsentryentity': [{'id': 301, 'ispresent': false, 'mustretqty': 1, 'ispushdown': true, 'salesorderdelivery': [{'id': 3001,"
            + " 'deliveryavareturnqty': 1, 'signstatus': 'D'}]}]}"), "", "{'select': 'entryentity', 'rows': [0, 1]}, {'click': 'btn_confirm'}");
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("bos_operationresult", form.getString("formId"));
        assertEquals("[\"不支持多张源单同时退货，请重新选择。\",\"只能选择相同会员的源单，请重新选择。\"]", form.getJSONObject("params").getString("messages"));
        assertFalse(result.getBoolean("closed"));
    }

    @Test
    void aReturnQuantityMustBeNegativeAndWithinTheDeliveredQuantity() {
        // A positive 1 is refused with the 1.5 limit in the prompt, then -1 is kept, so there is
        // exactly one notification.
        JSONObject result = draw("", "", "{'set': 'changeqty', 'value': 1, 'row': 0}, {'set': 'changeqty', 'value': -1, 'row': 0}");
        assertEquals("退货数量为负数，且不能超过1.5。", tip(result));
        assertEquals(1, result.getJSONArray("notifications").size());
        assertEquals(-1, result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getIntValue("changeqty"));
    }

    @Test
    void anUnauditedFollowUpBillAMissingReturnRuleOrGivenPointsStopTheDraw() {
        String pick = "{'select': 'entryentity', 'rows': [0]}, {'click': 'btn_confirm'}";
        // Return RT9, drawn from order 1 and still in status A, blocks the draw, and the prompt
        // names it.
        JSONObject result = draw("", ", 'ocpos_saleorder_return': [{'id': 9, 'billno': 'RT9', 'sourcebillid': 1, 'billstatus': 'A'}]", pick);
        assertEquals("源单存在未审核的后续单据RT9，请先处理。", tip(result));
        // With return rules switched on for store 11 and no rule matching Pickup and Signed,
        // nothing is returned.
        result = draw("", ", 'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 11, 'isctrlwithreturnrule': true}]", pick);
        assertEquals("配送方式Pickup、配送状态Signed未匹配到售后退货规则，不允许退货。", tip(result));
        assertEquals(null, result.get("returned"));
        // An enabled rule for mode 71 and status 81 lets the row through.
        result = draw("", ", 'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 11, 'isctrlwithreturnrule': true}],"
            + " 'ocpos_returnrule': [{'id': 1, 'distributionmode': 71, 'deliverstates': 81, 'enable': '1', 'status': 'C'}]", pick);
        assertEquals(1, result.getJSONArray("returned").size());
        // Point mode 3 refuses row 1 because it carries 5 in given points.
        result = draw("", ", 'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 11, 'pointreturnmode': '3'}]", pick);
        assertEquals("第1行数据存在赠送积分，不允许退货，请执行其他操作。", tip(result));
    }
}
