/*
 * Runs the purchase order list plugins through Run.script. The sale order list opens delivery
 * records for the chosen orders, and the delivery record list narrows itself to those orders and
 * links back to them.
 */
package kd.occ.ocpos.formplugin.purorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class PurOrderListTest {

    /**
     * Three clicks of tosign1. With no row selected, a note asks for a selection. With only SO2
     * (status A) selected, a note refuses. With all three selected, the delivery record form opens
     * for orders 1 and 3, the ones in status D and E, with a refresh callback.
     */
    @Test
    void signingOpensTheDeliveryRecordsOfReceivableOrders() {
        JSONObject result = Run.script("{'data': {'ocbsoc_saleorder': [{'id': 1, 'billno': 'SO1', 'orderstatus': 'D'},"
            + "{'id': 2, 'billno': 'SO2', 'orderstatus': 'A'}, {'id': 3, 'billno': 'SO3', 'orderstatus': 'E'}]},"
            + "'columns': 'billno', 'form': 'ocbsoc_saleorder', 'kind': 'list', 'plugins': ['kd.occ.ocpos.formplugin.purorder.PurOrderListPlugin'],"
            + "'steps': [{'itemClick': 'tosign1', 'toolbar': 'toolbarap'}, {'select': 'billlistap', 'rows': [1]}, {'itemClick': 'tosign1', 'toolbar': 'toolbarap'},"
            + "  {'select': 'billlistap', 'rows': [0, 1, 2]}, {'itemClick': 'tosign1', 'toolbar': 'toolbarap'}]}");
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("请至少选择一条记录！", notes.getJSONObject(0).getString("text"));
        assertEquals("只有待收货和部分发货的订单才能确认收货。", notes.getJSONObject(1).getString("text"));
        JSONObject opened = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_delivery_record", opened.getString("billFormId"));
        assertEquals("[1,3]", opened.getJSONObject("params").getString("purorderIds"));
        assertEquals("refresh", opened.getString("callback"));
    }

    /**
     * Orders 1 and 3 lead, through deliverydetail mainbillid, to DR1 and DR2, which become the
     * billno filter defaults; DR4 points at order 9 and is left out. User 100 is the enabled
     * channel user of owner 11. The hyperlink on row 0 opens sale order 1 in view status.
     */
    @Test
    void deliveryRecordsPreselectTheOrdersRecordsAndLinkToTheOrder() {
        JSONObject result = Run.script("{'data': {"
            + "'ocpos_delivery_record': [{'id': 1, 'billno': 'DR1', 'customer': 11}, {'id': 2, 'billno': 'DR2', 'customer': 12}, {'id': 4, 'billno': 'DR4', 'customer': 11}],"
            + "'ocbsoc_delivery_record': [{'id': 1, 'billno': 'DR1', 'deliverydetail': [{'mainbillid': 1}]}, {'id': 2, 'billno': 'DR2', 'deliverydetail': [{'mainbillid': 3}]},"
            + "  {'id': 4, 'billno': 'DR4', 'deliverydetail': [{'mainbillid': 9}]}],"
            + "'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1'}]},"
            + "'filterColumns': {'fast': ['billno']}, 'columns': 'billno', 'context': {'userId': 100},"
            + "'form': 'ocpos_delivery_record', 'kind': 'list', 'params': {'purorderIds': [1, 3]},"
            + "'plugins': ['kd.occ.ocpos.formplugin.purorder.DeliveryRecordListPlugin'], 'steps': [{'hyperlink': 'mainbillnumber', 'row': 0}]}");
        JSONObject list = result.getJSONObject("list");
        assertEquals("[\"DR1\",\"DR2\"]", list.getJSONObject("columns").getJSONObject("billno").getString("defaults"));
        // the customer limit and the preselected numbers both apply
        assertEquals(1, list.getJSONArray("rows").size());
        JSONObject order = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocbsoc_saleorder", order.getString("formId"));
        assertEquals(1, order.getIntValue("pkId"));
        assertEquals("VIEW", order.getString("status"));
    }
}
