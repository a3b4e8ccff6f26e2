/*
 * Drives the order-tracking bill form and the tracking list plugin through host.Run scripts.
 * tracking() sets up a store's orders, change bills and flow records and fixes the date range
 * first, so every query step sees 2026-12-01 to 2026-12-31. The counts the form writes and the
 * list filters it opens are then checked. list() sets up sale orders whose flow records chain to
 * retail bills and delivery orders. The list tests check the cells the plugin fills, the bill a
 * hyperlink opens, manual handling, and re-execution, which saves bills and flow records.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** Order tracking: the counts of a store's orders and the downstream bills each order reached. */
class OrderTrackingTest {

    /**
     * Package prefix of the plugin classes named in each script.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.inventory.";

    /**
     * Orders 1 to 4 belong to store 11 and order 6 to store 12; change bill 5 records separate
     * sale and return states. Flow records mark orders 1, 2, 3 and 5 as initial nodes with
     * operation types '', 'A', 'B' and none, while order 4's record is not initial. User 100 is
     * the cashier of store 11, and the store filter reads [11] though no step sets it.
     */
    private static String tracking(String steps) {
        return "{'data': {'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1', 'iscashier': true}, {'id': 2, 'owner': 12, 'sysuser': 101, 'enable': '1', 'iscashier': true}],"
            + "'ocdbd_channel': [{'id': 11}, {'id': 12}],"
            + "'ocdbd_botpflowing': [{'id': 1, 'sourcebillid': 1, 'isinitialnode': true, 'operationtype': ''}, {'id': 2, 'sourcebillid': 2, 'isinitialnode': true, 'operationtype': 'A'},"
            + "  {'id': 3, 'sourcebillid': 3, 'isinitialnode': true, 'operationtype': 'B'}, {'id': 4, 'sourcebillid': 4}, {'id': 5, 'sourcebillid': 5, 'isinitialnode': true}],"
            + "'ocpos_saleorder': [{'id': 1, 'salebranchid': 11, 'salestarttime': '2026-12-10 10:00:00', 'executestate': '1'},"
            + "  {'id': 2, 'salebranchid': 11, 'salestarttime': '2026-12-11 10:00:00', 'executestate': '0'}, {'id': 3, 'salebranchid': 11, 'salestarttime': '2026-12-11 10:00:00', 'executestate': '0'},"
            + "  {'id': 4, 'salebranchid': 11, 'salestarttime': '2026-12-11 10:00:00', 'executestate': '0'}, {'id': 6, 'salebranchid': 12, 'salestarttime': '2026-12-11 10:00:00', 'executestate': '0'}],"
            + "'ocpos_salechange': [{'id': 5, 'salebranchid': 11, 'salestarttime': '2026-12-11 10:00:00', 'saleorderexecutestate': '1', 'returnexecutestate': '0'}]},"
            + "'refs': {'ocpos_ordertracking.salebranchfilter': 'ocdbd_channel', 'ocpos_ordertracking.cashierfilter': 'ocdbd_channeluser'},"
            + "'fields': {'ocpos_ordertracking': {'salebranchfilter': {'multi': true}, 'cashierfilter': {'multi': true}}}, 'controls': {'filterap': 'Container'},"
            + "'context': {'userId': 100}, 'form': 'ocpos_ordertracking', 'kind': 'bill', 'plugins': ['" + PKG + "OrderTrackingEdit'],"
            + "'steps': [{'set': 'starttime', 'value': '2026-12-01'}, {'set': 'endtime', 'value': '2026-12-31'}, " + steps + "]}";
    }

    @Test
    void trackingCountsTheStoresAutomaticOrdersAndListsTheFailedOnes() {
        // Type A counts orders 1, 2 and 5: the blank and missing types go with A, order 3 has type
        // B, and order 4 has no initial flow record.
        JSONObject result = Run.script(tracking("{'set': 'operationtype', 'value': 'A'}, {'click': 'querybutton'}, {'click': 'failedbillcount'}"));
        assertEquals("3", Run.text(result, "billcount"));
        // Failed are order 2, whose executestate is 0, and change bill 5, whose returnexecutestate
        // is 0 although its sale state is 1; order 1 is the one success.
        assertEquals("2", Run.text(result, "failedbillcount"));
        assertEquals("1", Run.text(result, "successbillcount"));
        // Querying collapses the filter panel.
        assertEquals(true, result.getJSONObject("controls").getJSONObject("filterap").getBooleanValue("collapse"));
        JSONArray forms = result.getJSONArray("forms");
        assertEquals(6, forms.size());
        // The fifth form opened is the failed-order list, shown in listap.
        JSONObject failedOrders = forms.getJSONObject(4);
        assertEquals("listap", failedOrders.getString("targetKey"));
        assertEquals("ocpos_trackinglist", failedOrders.getString("billFormId"));
        // The end date becomes 2026-12-31 00:00:00 compared with <=, so an order at 10:00 on that
        // day would fall outside the range. The id list repeats the counted orders, and the failed
        // state is executestate = 0.
        assertEquals("[\"(salebranchid in [11]) and (salestarttime >= \\\"2026-12-01 00:00:00\\\") and (salestarttime <= \\\"2026-12-31 00:00:00\\\") and (id in [1,2,5])"
            + " and (executestate = \\\"0\\\")\"]", failedOrders.getString("filters"));
    }

    @Test
    void trackingNeedsAStoreAndOffersOnlyItsCashiers() {
        // The first picker opening happens while the store is still 11. The store filter is then
        // cleared, the picker reopened and the query run, before switching the type to C and
        // opening the successful list.
        JSONObject result = Run.script(tracking("{'f7': 'cashierfilter'}, {'set': 'salebranchfilter', 'value': []}, {'f7': 'cashierfilter'}, {'click': 'querybutton'},"
            + "{'set': 'operationtype', 'value': 'C'}, {'click': 'successbillcount'}"));
        JSONArray f7 = result.getJSONArray("f7");
        // Only channel user 1 belongs to store 11; user 2 of store 12 is left out.
        assertEquals("[1]", f7.getJSONObject(0).getString("rows"));
        // With no store chosen the picker offers no cashiers.
        assertEquals("[]", f7.getJSONObject(1).getString("rows"));
        assertEquals("请先录入销售门店。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // The query stops at the store tip and writes no bill count.
        assertEquals(null, Run.text(result, "billcount"));
        // The success list opens even with no store and filters on an empty store list. Type C
        // takes orders 1, 2, 3 and 5, including type B. Success here needs both the sale and the
        // return state to be 1.
        assertEquals("[\"(salebranchid in []) and (salestarttime >= \\\"2026-12-01 00:00:00\\\") and (salestarttime <= \\\"2026-12-31 00:00:00\\\") and (id in [1,2,3,5])"
            + " and (saleorderexecutestate = \\\"1\\\") and (returnexecutestate = \\\"1\\\")\"]", result.getJSONArray("forms").getJSONObject(2).getString("filters"));
    }

    /**
     * Order SO1, with state 0 and blank type, reaches retail bill 11 and then delivery order 21,
     * still in status A with a comment. Order SO2, with state 1 and type B, stops at retail bill
     * 12 in status C. The reexecute operation is configured to do nothing.
     */
    private static String list(String steps) {
        return "{'data': {'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'basebilltype': 1001, 'executestate': '0'}, {'id': 2, 'billno': 'SO2', 'basebilltype': 1001, 'executestate': '1'}],"
            + "'ocdbd_botpflowing': [{'id': 1, 'sourceentitynumber': 'ocpos_saleorder', 'sourcebillid': 1, 'targetentitynumber': 'ocococ_retailbill', 'targetbillid': 11,"
            + "  'targetbillno': 'RB11', 'billstatus': 'C', 'isinitialnode': true, 'operationtype': ''},"
            + "  {'id': 2, 'sourceentitynumber': 'ocococ_retailbill', 'sourcebillid': 11, 'targetentitynumber': 'ocococ_deliveryorder', 'targetbillid': 21, 'targetbillno': 'DO21',"
            + "  'billstatus': 'A', 'billcomment': 'stock short'},"
            + "  {'id': 3, 'sourceentitynumber': 'ocpos_saleorder', 'sourcebillid': 2, 'targetentitynumber': 'ocococ_retailbill', 'targetbillid': 12, 'targetbillno': 'RB12',"
            + "  'billstatus': 'C', 'isinitialnode': true, 'operationtype': 'B'}],"
            + "'ocococ_retailbill': [{'id': 11, 'billstatus': 'C'}, {'id': 12, 'billstatus': 'C'}], 'ocococ_deliveryorder': [{'id': 21, 'billno': 'DO21', 'billstatus': 'A'}]},"
            + "'operations': {'reexecute': 'donothing'}, 'form': 'ocpos_saleorder', 'kind': 'list', 'columns': 'billno, basebilltype, executestate',"
            + "'plugins': ['" + PKG + "OrderTrackingListPlugin'], 'steps': [" + steps + "]}";
    }

    @Test
    void trackingListShowsTheFurthestDownstreamBillOfEachOrderAndOpensIt() {
        // Clicks the bill-number link in the first row.
        JSONObject result = Run.script(list("{'hyperlink': 'targetbillno', 'row': 0}"));
        JSONObject cells = result.getJSONObject("controls").getJSONObject("billlistap").getJSONObject("cells");
        // Row 0 follows the flow chain past retail bill 11 to delivery order 21. It shows the
        // delivery-order node label, the status A label, DO21, the flow's comment and the label
        // for the blank operation type.
        assertEquals("发货单 暂存 DO21 stock short 自动生成", String.join(" ", cells.getJSONObject("0").getString("dwellnode"),
            cells.getJSONObject("0").getString("curexecutestate"), cells.getJSONObject("0").getString("targetbillno"),
            cells.getJSONObject("0").getString("billcomment"), cells.getJSONObject("0").getString("operationtype")));
        // Row 1's chain ends at retail bill 12, so it shows the retail-bill node, the status C
        // label, RB12 and the label for type B, with no comment.
        assertEquals("零售单 已审核 RB12 手动处理", String.join(" ", cells.getJSONObject("1").getString("dwellnode"),
            cells.getJSONObject("1").getString("curexecutestate"), cells.getJSONObject("1").getString("targetbillno"), cells.getJSONObject("1").getString("operationtype")));
        // Four styled cells in all across the two rows.
        assertEquals(4, result.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("cellStyles").size());
        JSONObject opened = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocococ_deliveryorder", opened.getString("formId"));
        // The link opens the furthest bill, delivery order 21, not the retail bill the order first
        // flowed to.
        assertEquals(21, opened.getIntValue("pkId"));
    }

    @Test
    void returnListOfTheOrderEntityShowsTheBillEachReturnReached() {
        // The form id ocpos_saleorder_return is mapped onto the ocpos_saleorder entity, and the
        // flow record names the form id as its source. Finding RB17 therefore means flows are
        // matched on the form id rather than the entity.
        JSONObject result = Run.script("{'data': {'ocpos_saleorder': [{'id': 7, 'billno': 'SR7', 'basebilltype': 1010}],"
            + "'ocdbd_botpflowing': [{'id': 1, 'sourceentitynumber': 'ocpos_saleorder_return', 'sourcebillid': 7, 'targetentitynumber': 'ocococ_retailbill',"
            + "  'targetbillid': 17, 'targetbillno': 'RB17', 'billstatus': 'C', 'isinitialnode': true}]},"
            + "'entityOf': {'ocpos_saleorder_return': 'ocpos_saleorder'}, 'form': 'ocpos_saleorder_return', 'kind': 'list', 'columns': 'billno, basebilltype',"
            + "'plugins': ['" + PKG + "OrderTrackingListPlugin']}");
        JSONObject cells = result.getJSONObject("controls").getJSONObject("billlistap").getJSONObject("cells").getJSONObject("0");
        assertEquals("零售单 已审核 RB17", String.join(" ", cells.getString("dwellnode"), cells.getString("curexecutestate"), cells.getString("targetbillno")));
    }

    @Test
    void trackingListHandsAnAutomaticFailedOrderToManualOnceAndReexecutesItsBill() {
        // Steps in order: handle with nothing selected, then select SO2 and handle. Next select
        // SO1 and re-execute, then handle SO1 and confirm with Yes. Last, handle SO1 again.
        JSONObject result = Run.script(list("{'itemClick': 'tbhandle', 'toolbar': 'tbhandle'}, {'select': 'billlistap', 'rows': [1]}, {'itemClick': 'tbhandle', 'toolbar': 'tbhandle'},"
            + "{'select': 'billlistap', 'rows': [0]}, {'op': 'reexecute'}, {'itemClick': 'tbhandle', 'toolbar': 'tbhandle'}, {'confirm': 'tbhandle', 'result': 'Yes'},"
            + "{'itemClick': 'tbhandle', 'toolbar': 'tbhandle'}"));
        JSONArray tips = result.getJSONArray("notifications");
        assertEquals("请选择要执行的数据。", tips.getJSONObject(0).getString("text"));
        // SO2 already has type B, so handling it is refused.
        assertEquals("单据已手工处理完成，无需重复执行。", tips.getJSONObject(1).getString("text"));
        // The confirmed handling of SO1 succeeds.
        assertEquals("手工处理完成。", tips.getJSONObject(2).getString("text"));
        // A second handling of SO1 is refused, since its flow now carries type B.
        assertEquals("单据已手工处理完成，无需重复执行。", tips.getJSONObject(3).getString("text"));
        JSONArray saved = result.getJSONArray("saved");
        // Re-executing SO1 saves its furthest bill, delivery order 21, moved from status A to C.
        assertEquals("C", saved.getJSONObject(0).getJSONObject("record").getString("billstatus"));
        assertEquals("ocococ_deliveryorder", saved.getJSONObject(0).getString("entity"));
        // The handling then saves the flow record with operation type B.
        assertEquals("B", saved.getJSONObject(1).getJSONObject("record").getString("operationtype"));
    }

    @Test
    void aReexecutedOrderContinuesFromTheBillItsPushMade() {
        // The replace injects a conversion rule from retail bill to delivery order into the data
        // tables. It depends on the exact text }]},'operations' that list() produces and changes
        // nothing if that text differs. SO2 is re-executed twice.
        JSONObject result = Run.script(list("{'select': 'billlistap', 'rows': [1]}, {'op': 'reexecute'}, {'op': 'reexecute'}").replace("}]},'operations'",
            "}], 'botp_convertrule': [{'id': 5, 'source': 'ocococ_retailbill', 'target': 'ocococ_deliveryorder', 'fields': {'billno': 'id'}}]},'operations'"));
        JSONArray saved = result.getJSONArray("saved");
        // The first re-execution pushes RB12 and saves a new delivery order.
        assertEquals("ocococ_deliveryorder", saved.getJSONObject(0).getString("entity"));
        JSONObject flow = saved.getJSONObject(2).getJSONObject("record");
        // The third save is the new flow record linking retail bill 12 to the delivery order, in
        // status C and not an initial node.
        assertEquals("ocococ_retailbill 12 ocococ_deliveryorder C false", String.join(" ", flow.getString("sourceentitynumber"), flow.getString("sourcebillid"),
            flow.getString("targetentitynumber"), flow.getString("billstatus"), flow.getString("isinitialnode")));
        assertEquals(3, saved.size());
        // The second re-execution starts from the delivery order, finds no rule to im_saloutbill
        // and reports it; nothing more is saved.
        assertEquals("[ocococ_deliveryorder无法下推im_saloutbill。]", result.getJSONArray("messages").getString(0));
    }
}
