/*
 * Tests three visual delivery forms through host.Run scripts. board builds the dashboard session
 * over sale orders, returns and abnormal orders, with a December date range set before the given
 * steps. Its label counts, tab switches and list filters are checked. deliveries builds a list
 * session over sale order delivery sub-entries. Its toolbar actions deliver, sign, pick up returns
 * and query logistics, and the tests check the refusals each action gives for a wrong selection,
 * status, downstream bill or permission. The last test counts goods kinds and pieces over the
 * delivery rows passed in as params.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** Visual delivery: the store's order counts, the delivery list's delivery and sign-off, and the delivery summary. */
class VisualDeliveryTest {

    /**
     * Package prefix joined to the plugin class names named in each script.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.inventory.";

    /**
     * The two range steps always come first, so every caller's steps run with the date range
     * already set. Orders 3 and 4 belong to store 12 or fall outside the range, and returns and
     * abnormal orders sit in their own tables. Sub-entry rows use the 'parent' key to sit under
     * goodsentryentity.
     */
    private static String board(String steps) {
        return "{'data': {'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1', 'issaler': true}], 'ocdbd_channel': [{'id': 11}, {'id': 12}],"
            + "'ocpos_saleorder': [{'id': 1, 'salebranchid': 11, 'bizdate': '2026-12-10', 'ordersource': 'A', 'basebilltype': 1001,"
            + "  'goodsentryentity': [{'isbook': true, 'salesorderdelivery': [{'deliverystatus': 1026065142993238016, 'signstatus': 'A'}, {'deliverystatus': 1026065142993238019, 'signstatus': 'C'}]},"
            + "  {'salesorderdelivery': [{'deliverystatus': 1026065142993238016}]}]},"
            + "  {'id': 2, 'salebranchid': 11, 'bizdate': '2026-12-11', 'ordersource': 'D', 'basebilltype': 1006, 'goodsentryentity': [{'salesorderdelivery': [{'deliverystatus': 1026065142993238019, 'signstatus': 'B'}]}]},"
            + "  {'id': 3, 'salebranchid': 12, 'bizdate': '2026-12-11', 'ordersource': 'A', 'basebilltype': 1001}, {'id': 4, 'salebranchid': 11, 'bizdate': '2026-10-01', 'ordersource': 'A'}],"
            + "'ocpos_saleorder_return': [{'id': 5, 'salebranchid': 11, 'bizdate': '2026-12-12'}],"
            + "'ocpos_abnormalorder': [{'id': 6, 'salebranchid': 11, 'bizdate': '2026-12-12'}, {'id': 7, 'salebranchid': 12, 'bizdate': '2026-12-12'}]},"
            + "'refs': {'ocpos_visualization.branchfilter': 'ocdbd_channel', 'ocpos_visualization.salerfilter': 'ocdbd_channeluser'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['isbook'], 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['deliverystatus', 'signstatus']}}},"
            + "'fields': {'ocpos_visualization': {'branchfilter': {'multi': true}, 'salerfilter': {'multi': true}, 'customerid': {'multi': true}, 'member': {'multi': true}}},"
            + "'controls': {'filterap': 'Container', 'tabap': 'Tab'}, 'context': {'userId': 100}, 'form': 'ocpos_visualization', 'kind': 'bill',"
            + "'plugins': ['" + PKG + "VisualiZationEdit'], 'steps': [{'set': 'bizdaterange_startdate', 'value': '2026-12-01'},"
            + "  {'set': 'bizdaterange_enddate', 'value': '2026-12-31'}, " + steps + "]}";
    }

    /**
     * The eight label texts are read in a fixed order and joined with a trailing space each, which
     * is why the expected string ends with a space. A query also makes the tab control visible and
     * opens the list form as the second form.
     */
    @Test
    void boardCountsTheStoresOrdersOfTheRangeByKind() {
        JSONObject result = Run.script(board("{'click': 'querybutton'}"));
        String[] labels = {"billcount", "olstorebillcount", "offlinebillcount", "tobedeliveredcount", "tobesignedcount", "returnbillcount", "abnormalbillcount", "bookingbillcount"};
        StringBuilder counts = new StringBuilder();
        for (String label : labels) {
            counts.append(Run.text(result, label)).append(' ');
        }
        assertEquals("3 1 1 1 2 1 1 2 ", counts.toString());
        assertEquals(true, result.getJSONObject("controls").getJSONObject("tabap").getBooleanValue("visible"));
        assertEquals("ocpos_visualizationlist", result.getJSONArray("forms").getJSONObject(1).getString("billFormId"));
    }

    /**
     * Clicking a label opens a filtered list. The to-be-signed label filters on sign statuses A
     * and B, and the first list, opened before any query, is limited to id -1. Clearing the store
     * filter and querying raises the store-required notification. The later steps open further
     * lists, nine forms in all, and leave the sale order tab active.
     */
    @Test
    void boardLabelsNarrowTheListsAndSwitchTabsAndNeedAStore() {
        JSONObject result = Run.script(board("{'click': 'tobesignedcount'}, {'click': 'returnbillcount'}, {'set': 'branchfilter', 'value': []}, {'click': 'querybutton'},"
            + "{'set': 'signedstate', 'value': 'A,'}, {'click': 'billcount'}"));
        JSONArray forms = result.getJSONArray("forms");
        // Filters come back as a JSON array of strings, so the inner quotes are escaped in the
        // expected text.
        assertEquals("[\"(id = -1)\"]", forms.getJSONObject(0).getString("filters"));
        assertTrue(forms.getJSONObject(1).getString("filters").contains("(goodsentryentity.salesorderdelivery.signstatus in [\\\"A\\\",\\\"B\\\"])"));
        assertEquals("请先录入销售门店。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(9, forms.size());
        assertEquals("[\"(id = -1) and (id != -1)\"]", forms.getJSONObject(6).getString("filters"));
        assertEquals("saleordertab", result.getJSONObject("controls").getJSONObject("tabap").getString("activeTab"));
    }

    private static String deliveries(String steps) {
        return "{'data': {'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'basebilltype': 1001, 'goodsentryentity': [{'id': 10, 'salesorderdelivery': ["
            + "  {'id': 100, 'deliverystatus': 1026065142993238016, 'signstatus': 'A', 'deliversaleqty': 2}, {'id': 101, 'deliverystatus': 1026065142993238018, 'signstatus': 'B'}]}]},"
            + "  {'id': 2, 'billno': 'SO2', 'basebilltype': 1001, 'goodsentryentity': [{'id': 20, 'salesorderdelivery': [{'id': 200, 'deliverystatus': 1026065142993238016, 'signstatus': 'A'}]}]}],"
            + "'ococic_deliverstatus': [{'id': 1026065142993238016}, {'id': 1026065142993238018}, {'id': 1026065142993238019}],"
            + "'ocococ_deliveryorder': [{'id': 7, 'entryentity': [{'id': 70, 'corebillentryid': 100}, {'id': 71, 'corebillentryid': 101}]}],"
            + "'ocpos_logistics': [{'id': 1, 'subentryid': 101, 'arrivaldate': '2026-12-10', 'logisticsbill': 'LB1', 'logisticcomp': 5},"
            + "  {'id': 2, 'subentryid': 101, 'arrivaldate': '2026-12-12', 'logisticsbill': 'LB2', 'logisticcomp': 5}], 'bd_logisticcomp': [{'id': 5, 'name': 'Fast'}],"
            + "'perm_userperm': [{'id': 1, 'user': 100, 'entity': 'ocpos_saleorder', 'permitem': '1Q48HBITO6UE'}, {'id': 2, 'user': 100, 'entity': 'ocpos_saleorder', 'permitem': '1Q48XQFT9KQX'}]},"
            + "'refs': {'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus', 'ocpos_logistics.logisticcomp': 'bd_logisticcomp'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['materialinv'], 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['deliverystatus', 'signstatus', 'deliversaleqty']}}},"
            + "'context': {'userId': 100}, 'operations': {'getlogisticsinfo': 'donothing'}, 'form': 'ocpos_saleorder', 'billFormId': 'ocpos_visualizationlist', 'kind': 'list',"
            + "'subEntry': 'goodsentryentity.salesorderdelivery', 'columns': 'billno, basebilltype, goodsentryentity.salesorderdelivery.signstatus as signstatus',"
            + "'plugins': ['" + PKG + "VisualiZationListPlugin'], 'steps': [" + steps + "]}";
    }

    @Test
    void deliveryListDeliversAWaitingLineAndSignsAnOutboundOne() {
        JSONObject result = Run.script(deliveries("{'select': 'billlistap', 'rows': [0]}, {'itemClick': 'orderdelivery', 'toolbar': 'toolbarap'},"
            + "{'closed': 'orderdelivery', 'record': {'carno': 'A123'}}, {'select': 'billlistap', 'rows': [1]}, {'itemClick': 'signfor', 'toolbar': 'toolbarap'},"
            + "{'confirm': 'signfor', 'result': 'Yes'}"));
        JSONObject list = result.getJSONObject("controls").getJSONObject("billlistap");
        assertEquals("LB2 Fast", list.getJSONObject("cells").getJSONObject("1").getString("logisticsbill") + " "
            + list.getJSONObject("cells").getJSONObject("1").getString("logisticscompany"));
        assertEquals("darkorange", list.getJSONObject("style signstatus").getString("backColor"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_fillindelivery", form.getString("formId"));
        Run.same("{\"name\":\"ocpos_saleorder\",\"id\":[100]}", form.getString("params"));
        // The sale order is the second saved record, because the delivery order is saved first
        // when the fill-in form closes.
        JSONArray lines = result.getJSONArray("saved").getJSONObject(1).getJSONObject("record").getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery");
        assertEquals("B 1026065142993238018", lines.getJSONObject(0).getString("signstatus") + " " + lines.getJSONObject(0).getJSONObject("deliverystatus").getString("id"));
        assertEquals("D 1026065142993238019", lines.getJSONObject(1).getString("signstatus") + " " + lines.getJSONObject(1).getJSONObject("deliverystatus").getString("id"));
        JSONObject deliveryOrder = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("A123", deliveryOrder.getString("carno"));
    }

    @Test
    void deliveryListRefusesLinesWithoutPermissionDownstreamBillOrTheRightStatus() {
        JSONObject result = Run.script(deliveries("{'itemClick': 'orderdelivery', 'toolbar': 'toolbarap'}, {'select': 'billlistap', 'rows': [2]},"
            + "{'itemClick': 'orderdelivery', 'toolbar': 'toolbarap'}, {'select': 'billlistap', 'rows': [1]}, {'itemClick': 'orderdelivery', 'toolbar': 'toolbarap'},"
            + "{'select': 'billlistap', 'rows': [0]}, {'itemClick': 'signfor', 'toolbar': 'toolbarap'}, {'itemClick': 'returnpickup', 'toolbar': 'toolbarap'},"
            + "{'op': 'getlogisticsinfo'}, {'select': 'billlistap', 'rows': [1]}, {'op': 'getlogisticsinfo'}"));
        String[] expected = {"请选择要执行的数据。", "没有查询到下游发货单,请手工下推后重新操作。", "当前商品不是待发货状态，无需进行发货处理。",
            "只有待签收状态的订单才允许签收。", "当前账号无退货取件权限，请联系管理员授权。", "未查到当前配送行对应物流信息。"};
        JSONArray tips = result.getJSONArray("notifications");
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], tips.getJSONObject(i).getString("text"));
        }
        JSONObject logistics = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_querylogisticsinfo", logistics.getString("formId"));
        assertEquals(2, logistics.getJSONObject("params").getJSONArray("deliveryData").size());
    }

    /**
     * Adds a return-pickup permission for the user on the return entity. Row 0 is a sale order
     * line rather than a return, so the action finds no downstream bill and opens no form.
     */
    @Test
    void returnPickupOfASaleOrderLineFindsNoDownstreamBillOfAReturn() {
        JSONObject result = Run.script(deliveries("{'select': 'billlistap', 'rows': [0]}, {'itemClick': 'returnpickup', 'toolbar': 'toolbarap'}")
            .replace("'perm_userperm': [", "'perm_userperm': [{'id': 3, 'user': 100, 'entity': 'ocpos_saleorder_return', 'permitem': '1Q4=9KRO17MN'}, "));
        assertEquals("没有查询到下游发货单,请手工下推后重新操作。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(0, result.getJSONArray("forms").size());
    }

    /**
     * Only delivery rows 100, 101 and 102 are passed in. Their goods are 501, 501 and 502, so
     * there are 2 kinds, and their quantities sum to 2 + 3 + 4 = 9 pieces. Row 103's 9 pieces are
     * left out. The cancel button closes the form without returning a value.
     */
    @Test
    void visualDeliveryCountsTheKindsAndPiecesOfTheChosenDeliveryRows() {
        JSONObject result = Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'goodsentryentity': [{'id': 10, 'salesorderdelivery': ["
            + "  {'id': 100, 'delivergoodsid': 501, 'deliversaleqty': 2}, {'id': 101, 'delivergoodsid': 501, 'deliversaleqty': 3},"
            + "  {'id': 102, 'delivergoodsid': 502, 'deliversaleqty': 4}, {'id': 103, 'delivergoodsid': 503, 'deliversaleqty': 9}]}]}]},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['id'], 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['delivergoodsid', 'deliversaleqty']}}},"
            + "'form': 'ocpos_visualdelivery', 'kind': 'bill', 'plugins': ['" + PKG + "VisualiZationDeliveryFormEdit'],"
            + "'params': {'id': [100, 101, 102], 'name': 'ocpos_saleorder'}, 'steps': [{'click': 'btncancel'}]}");
        assertEquals("2种", Run.text(result, "species"));
        assertEquals("9件", Run.text(result, "number"));
        assertTrue(result.getBooleanValue("closed"));
        assertEquals(null, result.get("returned"));
    }
}
