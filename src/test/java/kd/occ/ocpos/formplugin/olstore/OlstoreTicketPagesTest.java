package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The online store's ticket pages: the member's tickets, a ticket's detail, ticket orders (area P). */
class OlstoreTicketPagesTest {

    private static final String TICKETS = "'ocdbd_ticketinfo': ["
        + "{'id': 1, 'number': 'T1', 'vipid': 5, 'ticketstatus': 'P', 'branchid': 11, 'starttime': '2026-01-01', 'endtime': '2026-12-31',"
        + "'ticketapplyterminal': 2, 'ticketvalue': 10, 'tickettypeid': 31},"
        + "{'id': 2, 'number': 'T2', 'vipid': 5, 'ticketstatus': 'P', 'starttime': '2026-02-01', 'ticketapplyterminal': 0, 'ticketvalue': 8.5, 'tickettypeid': 32},"
        + "{'id': 3, 'number': 'T3', 'vipid': 5, 'ticketstatus': 'P', 'branchid': 12, 'ticketvalue': 1, 'tickettypeid': 31},"
        + "{'id': 4, 'number': 'T4', 'vipid': 5, 'ticketstatus': 'C', 'branchid': 11, 'ticketvalue': 1, 'tickettypeid': 31},"
        + "{'id': 5, 'number': 'T5', 'vipid': 6, 'ticketstatus': 'P', 'branchid': 11, 'ticketvalue': 1, 'tickettypeid': 31},"
        + "{'id': 6, 'number': 'T6', 'vipid': 5, 'ticketstatus': 'D', 'ticketapplyterminal': 1, 'ticketvalue': 10, 'tickettypeid': 32}],"
        + "'ocdbd_ticketstype': [{'id': 31, 'minconsumeamount': 100, 'usagemode': 0}, {'id': 32, 'minconsumeamount': 50.5, 'usagemode': 1}]";

    private static JSONObject page(String kind, String data, String more, String form, String plugin, String steps) {
        return Run.script("{'data': {" + data + "}, 'refs': {'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype'}, " + more
            + " 'context': {'memberId': 5}, 'localStorage': {'storeinfo': '{\\'id\\': 11}'}, 'form': '" + form + "', 'kind': '" + kind + "',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void ticketListShowsTheMembersUnusedTicketsOfTheStoreNewestFirst() {
        JSONObject result = page("ext-list", TICKETS, "", "ocpos_ticketlistm", "PosTicketListPlugin",
            "{'click': 'use', 'row': 0, 'entry': 'ticketlist'}, {'click': 'detail', 'row': 1, 'entry': 'ticketlist'}");
        JSONArray rows = result.getJSONArray("list");
        assertEquals(2, rows.size());
        assertEquals("{\"id\":1,\"number\":\"T1\",\"starttime\":\"2026-01-01\",\"endtime\":\"2026-12-31\",\"limitname\":\"线上门店\","
            + "\"ticketvalue\":\"10\",\"minconsumeamount\":\"满100元使用\"}", rows.getJSONObject(1).toJSONString());
        assertEquals("8.5", rows.getJSONObject(0).getString("ticketvalue"));
        JSONObject hidden = result.getJSONObject("page").getJSONObject("hidden");
        assertFalse(hidden.getBooleanValue("giftticketpanel#0"));
        assertFalse(hidden.getBooleanValue("cashticketpanel#1"));
        assertFalse(hidden.getBooleanValue("use"));
        JSONArray forms = result.getJSONArray("forms");
        assertEquals("{\"billsource\":\"ocpos_ticketorder_list\",\"ticketId\":\"2\"}", forms.getJSONObject(0).getString("params"));
        assertEquals("ocpos_ticketdetail", forms.getJSONObject(1).getString("viewId"));
        assertEquals("1", forms.getJSONObject(1).getJSONObject("params").getString("id"));
    }

    @Test
    void ticketListOfUsedOrExpiredTicketsHasNoUseButtonAndAnEmptyOneShowsThePanel() {
        JSONObject used = page("ext-list", TICKETS, "'filter': {'searchstatus': ['C', 'D']},", "ocpos_ticketlistm", "PosTicketListPlugin", "");
        assertEquals("[6,4]", JSONArray.toJSONString(used.getJSONArray("list").stream().map(row -> ((JSONObject) row).get("id")).toArray()));
        assertTrue(used.getJSONObject("page").getJSONObject("hidden").getBooleanValue("use#0"));
        assertTrue(used.getJSONObject("page").getJSONObject("hidden").getBooleanValue("use"));
        JSONObject none = page("ext-list", "", "", "ocpos_ticketlistm", "PosTicketListPlugin", "");
        assertFalse(none.getJSONObject("page").getJSONObject("hidden").getBooleanValue("subpanel"));
        assertTrue(none.getJSONObject("page").getJSONObject("hidden").getBooleanValue("ticketlistm_scroller"));
    }

    @Test
    void ticketDetailShowsTheTicketItsCodeAndItsStatus() {
        JSONObject result = page("ext-bill", TICKETS, "'params': {'id': '6'},", "ocpos_ticketdetail", "PosTicketDetailPlugin", "{'click': 'use'}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("券号：T6", model.getString("ticketnumber"));
        assertTrue(model.getString("qrcode").startsWith("/fileserver/qrcode/"));
        assertEquals("满50元可以使用", model.getString("minconsumeamount"));
        assertEquals("2、礼券适用终端：线下门店", model.getString("codition2"));
        assertEquals("3、最低消费金额：单笔消费金额满50.5元使用", model.getString("codition3"));
        assertEquals("{\"cashticketpanel\":true,\"giftticketpanel\":false,\"overtime\":false}", result.getJSONObject("page").getString("hidden"));
        assertEquals("{\"ticketId\":\"6\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
    }

    private static JSONObject ticketOrders(String steps) {
        return Run.script("{'data': {'ocgcm_ticketspublish': ["
            + "{'id': 70, 'billno': 'TP1', 'createtime': '2026-12-01', 'billstatus': 'B', 'olinvitateid': 81, 'branchid': 11, 'publishqty': 2, 'amount': 99,"
            + "'entryentity': [{'vipid': 5, 'ticketid': 1}]},"
            + "{'id': 71, 'billno': 'TP2', 'createtime': '2026-12-02', 'billstatus': 'C', 'publishqty': 1, 'amount': 50, 'entryentity': [{'vipid': 5, 'ticketid': 2}]},"
            + "{'id': 72, 'billno': 'TP3', 'createtime': '2026-12-03', 'billstatus': 'C', 'entryentity': [{'vipid': 5, 'ticketid': 1}]},"
            + "{'id': 73, 'billno': 'TP4', 'createtime': '2026-12-04', 'billstatus': 'C', 'entryentity': [{'vipid': 6, 'ticketid': 1}]}],"
            + "'ocdbd_ticketinfo': [{'id': 1, 'cancelstatus': 'A'}, {'id': 2, 'cancelstatus': 'B'}], 'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop'}],"
            + "'ocgcm_olinvitation': [{'id': 81, 'name': 'Expo'}]}, 'refs': {'ocgcm_ticketspublish.ticketid': 'ocdbd_ticketinfo',"
            + "'ocgcm_ticketspublish.branchid': 'ocdbd_channel', 'ocgcm_ticketspublish.olinvitateid': 'ocgcm_olinvitation'}, 'context': {'memberId': 5},"
            + "'form': 'ocpos_ticketorder_list', 'kind': 'ext-list', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosTicketOrderListPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void ticketOrderListShowsTheMembersOrdersNewestFirstAsToPayRefundingOrPaid() {
        JSONObject result = ticketOrders("{'select': 'ticketorderlist', 'rows': [2]}, {'click': 'todetail'}");
        JSONArray rows = result.getJSONArray("list");
        assertEquals("[\"TP3\",\"TP2\",\"TP1\"]", JSONArray.toJSONString(rows.stream().map(row -> ((JSONObject) row).get("ordernumber")).toArray()));
        assertEquals("{\"ordernumber\":\"TP1\",\"ordertime\":\"2026-12-01\",\"olinvitation\":\"Expo\",\"id\":70,\"storename\":\"Tea Shop\","
            + "\"allqty\":\"共2张 实付款:\",\"realprice\":\"99\"}", rows.getJSONObject(2).toJSONString());
        JSONObject hidden = result.getJSONObject("page").getJSONObject("hidden");
        assertFalse(hidden.getBooleanValue("paidpanel#0"));
        assertFalse(hidden.getBooleanValue("refundpanel#1"));
        assertFalse(hidden.getBooleanValue("paypanel#2"));
        assertEquals("{\"billId\":\"70\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
    }

    @Test
    void ticketOrderListWithoutOrdersShowsTheEmptyPanel() {
        JSONObject hidden = Run.script("{'context': {'memberId': 9}, 'form': 'ocpos_ticketorder_list', 'kind': 'ext-list',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosTicketOrderListPlugin']}").getJSONObject("page").getJSONObject("hidden");
        assertFalse(hidden.getBooleanValue("order_none_panel"));
        assertTrue(hidden.getBooleanValue("ticketorderlist"));
    }
}
