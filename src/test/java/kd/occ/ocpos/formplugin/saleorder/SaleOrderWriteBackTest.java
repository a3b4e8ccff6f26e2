/*
 * Exercises SaleOrder2ReturnWriteBackPlugin, which writes a sale return's quantity back to its
 * source order. writeBack builds one return row of -2 linked by srcbillentryid to order row 11
 * (mustretqty 5). That order row's delivery row points through lastbillid to retail bill 70, which
 * in turn points to delivery order 80. The rule links saleqty to mustretqty; save and delete runs
 * are then compared on returnable quantity and on the delivery statuses along that chain.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SaleOrderWriteBackTest {

    /**
     * Used only as ids of ococic_deliverstatus rows and compared against, so the tests hold for
     * any two distinct ids.
     */
    private static final long NOT_PICKED = 1026065142993238016L;
    private static final long CANCELLED = 1078251594119816192L;

    private static JSONObject writeBack(String op) {
        return Run.script("{'data': {'ocpos_saleorder_return': [{'id': 9, 'goodsentryentity': [{'id': 91, 'srcbillentryid': 11, 'saleqty': -2}]}],"
            + "'ocpos_saleorder': [{'id': 1, 'goodsentryentity': [{'id': 11, 'saleqty': 5, 'mustretqty': 5,"
            + "  'salesorderdelivery': [{'id': 111, 'deliverystatus': " + NOT_PICKED + ", 'lastbillid': 70}]}]}],"
            + "'ocococ_retailbill': [{'id': 70, 'lastbillid': 80, 'entryentity': [{'id': 71, 'ribilldelivery': [{'id': 72, 'deliverystatus': " + NOT_PICKED + "}]}]}],"
            + "'ocococ_deliveryorder': [{'id': 80, 'entryentity': [{'id': 81, 'deliverystatus': " + NOT_PICKED + "}, {'id': 82, 'deliverystatus': 5}]}],"
            + "'ococic_deliverstatus': [{'id': " + NOT_PICKED + "}, {'id': " + CANCELLED + "}, {'id': 5}]},"
            + "'refs': {'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus', 'ocococ_retailbill.deliverystatus': 'ococic_deliverstatus',"
            + "  'ocococ_deliveryorder.deliverystatus': 'ococic_deliverstatus'},"
            + "'form': 'ocpos_saleorder_return', 'kind': 'writeback', 'pk': 9, 'op': '" + op + "',"
            + "'rule': {'source': 'ocpos_saleorder', 'links': [{'entry': 'goodsentryentity', 'link': 'srcbillentryid', 'qty': 'saleqty', 'target': 'mustretqty'}]},"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.wb.SaleOrder2ReturnWriteBackPlugin']}");
    }

    @Test
    void savedReturnLowersTheOrdersReturnableQtyAndCancelsUnpickedDeliveriesDownTheChain() {
        // Save adds the return's quantity to the returnable one: 5 + (-2) = 3.
        JSONObject result = writeBack("save");
        JSONObject row = Bill.saved(result, "ocpos_saleorder").getJSONArray("goodsentryentity").getJSONObject(0);
        assertEquals(3, row.getIntValue("mustretqty"));
        assertEquals(CANCELLED, row.getJSONArray("salesorderdelivery").getJSONObject(0).getJSONObject("deliverystatus").getLongValue("id"));
        // Cancellation follows lastbillid from the order's delivery row to retail bill 70's
        // ribilldelivery row.
        assertEquals(CANCELLED, Bill.saved(result, "ocococ_retailbill").getJSONArray("entryentity").getJSONObject(0)
            .getJSONArray("ribilldelivery").getJSONObject(0).getJSONObject("deliverystatus").getLongValue("id"));
        JSONArray delivery = Bill.saved(result, "ocococ_deliveryorder").getJSONArray("entryentity");
        assertEquals(CANCELLED, delivery.getJSONObject(0).getJSONObject("deliverystatus").getLongValue("id"));
        // Row 82 had status 5 rather than NOT_PICKED, so it keeps it; only unpicked rows switch to
        // CANCELLED.
        assertEquals(5L, delivery.getJSONObject(1).getJSONObject("deliverystatus").getLongValue("id"));
    }

    @Test
    void deletedReturnGivesTheQtyBackAndLeavesDeliveryStatuses() {
        JSONObject deleted = writeBack("delete");
        // Delete reverses the sign, 5 - (-2) = 7, and only the order is saved, so the retail and
        // delivery bills keep their statuses.
        assertEquals(7, Bill.saved(deleted, "ocpos_saleorder").getJSONArray("goodsentryentity").getJSONObject(0).getIntValue("mustretqty"));
        assertEquals(1, deleted.getJSONArray("saved").size());
    }
}
