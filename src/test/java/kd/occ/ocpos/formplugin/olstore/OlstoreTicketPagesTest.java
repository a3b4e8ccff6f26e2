/*
 * Tests for the online store's ticket pages that drive each page plugin through the Run.script
 * harness and check the JSON it returns. Each script holds data tables, 'refs' that link a field
 * to the table it points at, a context with member 5, a browser store id of 11 in localStorage, a
 * form, a page kind, one plugin and the user steps to replay. The result is read as 'list' rows,
 * the 'model', 'page.hidden' flags, opened 'forms', 'messages', 'saved' records and 'payRequest'.
 * The builders page, invitation, ticketOrders, ticketOrder and ticketItems stack fixtures on one
 * another, and saved() picks out what the plugin wrote. Payment and refund tests register the
 * gateway's answer with PayTradeHelper.answer before the step that calls the gateway.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;

/** The online store's ticket pages: the member's tickets, a ticket's detail, ticket orders (area P). */
class OlstoreTicketPagesTest {

    /**
     * Six tickets, each differing from T1 in one filter field so the list tests can tell which
     * rule keeps or drops a row: T3 is on branch 12, T4 has status 'C', T5 belongs to member 6 and
     * T6 has status 'D'. T2 has no branchid at all. Types 31 and 32 carry different minimums and
     * usage modes for the cash and gift panels.
     */
    private static final String TICKETS = "'ocdbd_ticketinfo': ["
        + "{'id': 1, 'number': 'T1', 'vipid': 5, 'ticketstatus': 'P', 'branchid': 11, 'starttime': '2026-01-01', 'endtime': '2026-12-31',"
        + "'ticketapplyterminal': 2, 'ticketvalue': 10, 'tickettypeid': 31},"
        + "{'id': 2, 'number': 'T2', 'vipid': 5, 'ticketstatus': 'P', 'starttime': '2026-02-01', 'ticketapplyterminal': 0, 'ticketvalue': 8.5, 'tickettypeid': 32},"
        + "{'id': 3, 'number': 'T3', 'vipid': 5, 'ticketstatus': 'P', 'branchid': 12, 'ticketvalue': 1, 'tickettypeid': 31},"
        + "{'id': 4, 'number': 'T4', 'vipid': 5, 'ticketstatus': 'C', 'branchid': 11, 'ticketvalue': 1, 'tickettypeid': 31},"
        + "{'id': 5, 'number': 'T5', 'vipid': 6, 'ticketstatus': 'P', 'branchid': 11, 'ticketvalue': 1, 'tickettypeid': 31},"
        + "{'id': 6, 'number': 'T6', 'vipid': 5, 'ticketstatus': 'D', 'ticketapplyterminal': 1, 'ticketvalue': 10, 'tickettypeid': 32}],"
        + "'ocdbd_ticketstype': [{'id': 31, 'minconsumeamount': 100, 'usagemode': 0}, {'id': 32, 'minconsumeamount': 50.5, 'usagemode': 1}]";

    /**
     * Builds the common script around one page; `more` is spliced in verbatim and so must end with
     * a comma when it is not empty. The ticketinfo-to-tickettype ref lets plugins read type fields
     * through a ticket.
     */
    private static JSONObject page(String kind, String data, String more, String form, String plugin, String steps) {
        return Run.script("{'data': {" + data + "}, 'refs': {'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype'},"
            + " 'context': {'memberId': 5}, 'localStorage': {'storeinfo': '{\\'id\\': 11}'}, " + more + " 'form': '" + form + "', 'kind': '" + kind + "',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    /**
     * With member 5 and store 11, only T1 (branch 11) and T2 (no branch) pass; T3, T4, T5 and T6
     * each fail one filter, which is why exactly 2 rows come back. T2 is listed at row 0, ahead of
     * T1.
     */
    @Test
    void ticketListShowsTheMembersUnusedTicketsOfTheStoreNewestFirst() {
        JSONObject result = page("ext-list", TICKETS, "", "ocpos_ticketlistm", "PosTicketListPlugin",
            "{'click': 'use', 'row': 0, 'entry': 'ticketlist'}, {'click': 'detail', 'row': 1, 'entry': 'ticketlist'}");
        JSONArray rows = result.getJSONArray("list");
        assertEquals(2, rows.size());
        // Row 1 is T1: its terminal value 2 yields the limitname text, and type 31's minimum of
        // 100 yields the minconsumeamount label. The values are compared as strings.
        Run.same("{\"id\":1,\"number\":\"T1\",\"starttime\":\"2026-01-01\",\"endtime\":\"2026-12-31\",\"limitname\":\"线上门店\","
            + "\"ticketvalue\":\"10\",\"minconsumeamount\":\"满100元使用\"}", rows.getJSONObject(1).toJSONString());
        // T2's fractional value 8.5 stays as "8.5" in the list.
        assertEquals("8.5", rows.getJSONObject(0).getString("ticketvalue"));
        // Hidden flags are keyed per row as "name#row". Row 0 (T2, type 32, usagemode 1) shows the
        // gift panel, and row 1 (T1, type 31, usagemode 0) shows the cash panel.
        JSONObject hidden = result.getJSONObject("page").getJSONObject("hidden");
        assertFalse(hidden.getBooleanValue("giftticketpanel#0"));
        assertFalse(hidden.getBooleanValue("cashticketpanel#1"));
        assertFalse(hidden.getBooleanValue("use"));
        // The 'use' click on row 0 opens a form with T2's id and billsource, and the 'detail'
        // click on row 1 opens ocpos_ticketdetail with T1's id. Both are taken in step order.
        JSONArray forms = result.getJSONArray("forms");
        Run.same("{\"billsource\":\"ocpos_ticketorder_list\",\"ticketId\":\"2\"}", forms.getJSONObject(0).getString("params"));
        assertEquals("ocpos_ticketdetail", forms.getJSONObject(1).getString("viewId"));
        assertEquals("1", forms.getJSONObject(1).getJSONObject("params").getString("id"));
    }

    /**
     * Filtering by statuses C and D leaves member 5's T6 and T4 (T4 passes because it is on branch
     * 11), listed id 6 first. A row of this list hides its own use button and the page-level one.
     */
    @Test
    void ticketListOfUsedOrExpiredTicketsHasNoUseButtonAndAnEmptyOneShowsThePanel() {
        JSONObject used = page("ext-list", TICKETS, "'filter': {'searchstatus': ['C', 'D']},", "ocpos_ticketlistm", "PosTicketListPlugin", "");
        assertEquals("[6,4]", JSONArray.toJSONString(used.getJSONArray("list").stream().map(row -> ((JSONObject) row).get("id")).toArray()));
        assertTrue(used.getJSONObject("page").getJSONObject("hidden").getBooleanValue("use#0"));
        assertTrue(used.getJSONObject("page").getJSONObject("hidden").getBooleanValue("use"));
        // An empty data set shows 'subpanel' and hides the scroller.
        JSONObject none = page("ext-list", "", "", "ocpos_ticketlistm", "PosTicketListPlugin", "");
        assertFalse(none.getJSONObject("page").getJSONObject("hidden").getBooleanValue("subpanel"));
        assertTrue(none.getJSONObject("page").getJSONObject("hidden").getBooleanValue("ticketlistm_scroller"));
    }

    /**
     * This script has no localStorage, so the store comes from the olstoreconfig row (storeid 12)
     * backed by channel 12. The list then holds T3 (branch 12) and T2, whose lack of a branch lets
     * it match any store.
     */
    @Test
    void ticketListWithNoStoreChosenShowsTheTicketsOfTheDefaultStore() {
        JSONObject result = Run.script("{'data': {" + TICKETS + ", 'ocpos_olstoreconfig': [{'id': 1, 'storeid': 12}], 'ocdbd_channel': [{'id': 12}]},"
            + "'refs': {'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype'}, 'context': {'memberId': 5}, 'form': 'ocpos_ticketlistm', 'kind': 'ext-list',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosTicketListPlugin']}");
        assertEquals("[3,2]", JSONArray.toJSONString(result.getJSONArray("list").stream().map(row -> ((JSONObject) row).get("id")).toArray()));
    }

    /**
     * T6 is type 32, whose minimum of 50.5 appears as 50 in minconsumeamount but as 50.5 in
     * codition3. Its terminal value 1 picks the codition2 text, and its usage mode hides the cash
     * panel. The 'use' click opens a form with ticketId 6.
     */
    @Test
    void ticketDetailShowsTheTicketItsCodeAndItsStatus() {
        JSONObject result = page("ext-bill", TICKETS, "'params': {'id': '6'},", "ocpos_ticketdetail", "PosTicketDetailPlugin", "{'click': 'use'}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("券号：T6", model.getString("ticketnumber"));
        assertTrue(model.getString("qrcode").startsWith("/fileserver/qrcode/"));
        assertEquals("满50元可以使用", model.getString("minconsumeamount"));
        assertEquals("2、礼券适用终端：线下门店", model.getString("codition2"));
        assertEquals("3、最低消费金额：单笔消费金额满50.5元使用", model.getString("codition3"));
        Run.same("{\"cashticketpanel\":true,\"giftticketpanel\":false,\"overtime\":false}", result.getJSONObject("page").getString("hidden"));
        Run.same("{\"ticketId\":\"6\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
    }

    /**
     * Four ticket orders: member 5 owns TP1 to TP3 through entry vipid, while TP4 belongs to
     * member 6 and must not be listed. Ticket 1 has cancelstatus 'A' and ticket 2 has 'B', which
     * decides between the paid and refund panels.
     */
    private static JSONObject ticketOrders(String steps) {
        return Run.script("{'data': {'ocgcm_ticketspublish': ["
            + "{'id': 70, 'billno': 'TP1', 'createtime': '2026-12-01', 'billstatus': 'B', 'olinvitateid': 81, 'branchid': 11, 'publishqty': 2, 'amount': 99,"
            + "'entryentity': [{'vipid': 5, 'ticketid': 1}]},"
            + "{'id': 71, 'billno': 'TP2', 'createtime': '2026-12-02', 'billstatus': 'C', 'publishqty': 1, 'amount': 50, 'entryentity': [{'vipid': 5, 'ticketid': 2}]},"
            + "{'id': 72, 'billno': 'TP3', 'createtime': '2026-12-03', 'billstatus': 'C', 'entryentity': [{'vipid': 5, 'ticketid': 1}]},"
            + "{'id': 73, 'billno': 'TP4', 'createtime': '2026-12-04', 'billstatus': 'C', 'entryentity': [{'vipid': 6, 'ticketid': 1}]}],"
            + "'ocdbd_ticketinfo': [{'id': 1, 'cancelstatus': 'A'}, {'id': 2, 'cancelstatus': 'B'}], 'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop'}],"
            + "'ocdbd_olinvitate': [{'id': 81, 'name': 'Expo'}]}, 'refs': {'ocgcm_ticketspublish.ticketid': 'ocdbd_ticketinfo',"
            + "'ocgcm_ticketspublish.branchid': 'ocdbd_channel', 'ocgcm_ticketspublish.olinvitateid': 'ocdbd_olinvitate'}, 'context': {'memberId': 5},"
            + "'form': 'ocpos_ticketorder_list', 'kind': 'ext-list', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosTicketOrderListPlugin'], 'steps': [" + steps + "]}");
    }

    /**
     * Rows come out TP3, TP2, TP1, so the 'todetail' click on selected row 2 targets TP1 and
     * passes billId 70.
     */
    @Test
    void ticketOrderListShowsTheMembersOrdersNewestFirstAsToPayRefundingOrPaidOrTheEmptyPanel() {
        JSONObject result = ticketOrders("{'select': 'ticketorderlist', 'rows': [2]}, {'click': 'todetail'}");
        JSONArray rows = result.getJSONArray("list");
        assertEquals("[\"TP3\",\"TP2\",\"TP1\"]", JSONArray.toJSONString(rows.stream().map(row -> ((JSONObject) row).get("ordernumber")).toArray()));
        // TP1's store and invitation names are read through its refs, and publishqty 2 and amount
        // 99 fill allqty and realprice.
        Run.same("{\"ordernumber\":\"TP1\",\"ordertime\":\"2026-12-01\",\"olinvitation\":\"Expo\",\"id\":70,\"storename\":\"Tea Shop\","
            + "\"allqty\":\"共2张 实付款:\",\"realprice\":\"99\"}", rows.getJSONObject(2).toJSONString());
        // Row 0 (TP3, status C, ticket 1 cancelstatus A) shows the paid panel, row 1 (TP2, status
        // C, ticket 2 cancelstatus B) the refund panel, and row 2 (TP1, status B) the pay panel.
        JSONObject hidden = result.getJSONObject("page").getJSONObject("hidden");
        assertFalse(hidden.getBooleanValue("paidpanel#0"));
        assertFalse(hidden.getBooleanValue("refundpanel#1"));
        assertFalse(hidden.getBooleanValue("paypanel#2"));
        Run.same("{\"billId\":\"70\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
        // Member 9 has no orders and the script has no data at all. The empty-order panel is shown
        // and the list is hidden.
        JSONObject none = Run.script("{'context': {'memberId': 9}, 'form': 'ocpos_ticketorder_list', 'kind': 'ext-list',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosTicketOrderListPlugin']}").getJSONObject("page").getJSONObject("hidden");
        assertFalse(none.getBooleanValue("order_none_panel"));
        assertTrue(none.getBooleanValue("ticketorderlist"));
    }

    /**
     * Invitation 81 sells types 31 and 32 at sale prices 80 and 40, and 150 for the whole package.
     * Type 33 lies outside the invitation, and channel 11's saleorg is available for the order.
     */
    private static final String INVITATION = "'ocdbd_olinvitate': [{'id': 81, 'name': 'Expo', 'tickettotalprice': 150, 'tickettypeentry': ["
        + "{'tickettypeid': 31, 'saleamount': 80}, {'tickettypeid': 32, 'saleamount': 40}]}], 'ocdbd_ticketstype': [{'id': 31, 'number': 'CASH',"
        + "'name': 'Cash 100', 'ticketvalue': 100, 'usagemode': '0', 'validitydays': 30}, {'id': 32, 'number': 'GIFT', 'name': 'Gift tea', 'ticketvalue': 50,"
        + "'usagemode': '2', 'ticketstyle': '/g.png'}, {'id': 33, 'number': 'X', 'name': 'Free', 'ticketvalue': 5}], 'ocdbd_channel': [{'id': 11, 'saleorg': 20}]";

    /**
     * Adds invitation 81, guide 801 and activity type 1 as page params. The 'refs' object given
     * here is written into the script after the default one that page() emits.
     */
    private static JSONObject invitation(String kind, String form, String plugin, String data, String more, String steps) {
        return page(kind, INVITATION + data, "'refs': {'ocdbd_olinvitate.tickettypeid': 'ocdbd_ticketstype', 'ocgcm_ticketspublish.ticketid':"
            + "'ocdbd_ticketinfo'}, " + more + " 'params': {'olinvitationid': '81', 'guideid': '801', 'activitytype': '1'},", form, plugin, steps);
    }

    /**
     * Scans from the end, so when an entity is saved more than once the last record wins. Returns
     * null when the entity was never saved, which the cancel and refund tests check for.
     */
    private static JSONObject saved(JSONObject result, String entity) {
        JSONArray saved = result.getJSONArray("saved");
        for (int i = saved.size() - 1; i >= 0; i--) {
            if (entity.equals(saved.getJSONObject(i).getString("entity"))) {
                return saved.getJSONObject(i).getJSONObject("record");
            }
        }
        return null;
    }

    /**
     * Row 0 is type 31 with qty raised to 2, and row 1 is type 32 with qty 1. The total of 200
     * equals 2 × 80 + 40 at the invitation's sale prices.
     */
    @Test
    void ticketOrderPayListsTheInvitationsTicketsAndOrdersTheChosenOnesToPay() {
        JSONObject result = invitation("ext-list", "ocpos_ticketorder_pay", "PosTicketOrderPayPlugin", "", "",
            "{'select': 'tickettypelist', 'rows': [0, 1]}, {'change': 'qty', 'entry': 'tickettypelist', 'row': 0, 'value': 2,"
            + "'eventParam': {'selections': {'tickettypelist': [{'row': 0}, {'row': 1}]}}}, {'click': 'settleaccount'}");
        assertEquals("200", result.getJSONObject("model").getString("totalamount"));
        Run.same("{\"ticketname\":\"Gift tea\",\"ticketvalue\":\"50\",\"id\":\"32\",\"qty\":\"1\",\"thumbnail\":\"/g.png\",\"billno\":\"billno1\","
            + "\"amount\":\"40\"}", result.getJSONArray("list").getJSONObject(1).toJSONString());
        // Row 1 is the gift type (usagemode '2'), whose ticketvalue field is hidden.
        assertTrue(result.getJSONObject("page").getJSONObject("hidden").getBooleanValue("ticketvalue#1"));
        // Settling saves an order with status B, amount 120 and an entry realsaleamount of 60, and
        // the last ticket saved has status A. It then opens ocpos_ticketorder_info for the new
        // order's id.
        JSONObject order = saved(result, "ocgcm_ticketspublish");
        assertEquals("B", order.getString("billstatus"));
        assertEquals("120", order.getString("amount"));
        assertEquals("60", order.getJSONArray("entryentity").getJSONObject(1).getString("realsaleamount"));
        assertEquals("A", saved(result, "ocdbd_ticketinfo").getString("ticketstatus"));
        JSONObject info = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_ticketorder_info", info.getString("viewId"));
        assertEquals(order.getString("id"), info.getJSONObject("params").getString("billId"));
    }

    /**
     * Settling with no row ticked only produces a prompt message.
     */
    @Test
    void ticketOrderPayNeedsAChoiceOnceAMemberAndSellsAPackageWhole() {
        JSONObject none = invitation("ext-list", "ocpos_ticketorder_pay", "PosTicketOrderPayPlugin", "", "", "{'click': 'settleaccount'}");
        assertEquals("[\"请勾选需购买的礼券。\"]", none.getString("messages"));
        // The existing order 70 for invitation 81 holds ticket 1 of member 5, so settling for the
        // same invitation is rejected with a message object.
        JSONObject joined = invitation("ext-list", "ocpos_ticketorder_pay", "PosTicketOrderPayPlugin", ", 'ocgcm_ticketspublish': [{'id': 70,"
            + "'olinvitateid': 81, 'entryentity': [{'ticketid': 1}]}], 'ocdbd_ticketinfo': [{'id': 1, 'vipid': 5}]",
            "'refs': {'ocgcm_ticketspublish.olinvitateid': 'ocdbd_olinvitate', 'ocgcm_ticketspublish.ticketid': 'ocdbd_ticketinfo',"
            + "'ocdbd_olinvitate.tickettypeid': 'ocdbd_ticketstype'},", "{'select': 'tickettypelist', 'rows': [0]}, {'click': 'settleaccount'}");
        assertEquals("您已参与该认筹邀约活动。", joined.getJSONArray("messages").getJSONObject(0).getString("text"));
        // With activity type 2 the invitation is sold as one package. The row total and the saved
        // amount stay at 150 even after row 1's qty is changed.
        JSONObject whole = page("ext-list", INVITATION, "'refs': {'ocdbd_olinvitate.tickettypeid': 'ocdbd_ticketstype'},"
            + "'params': {'olinvitationid': '81', 'activitytype': '2'},", "ocpos_ticketorder_pay", "PosTicketOrderPayPlugin",
            "{'change': 'qty', 'entry': 'tickettypelist', 'row': 1, 'value': 1}, {'select': 'tickettypelist', 'rows': [0, 1]}, {'click': 'settleaccount'}");
        assertEquals("150", whole.getJSONObject("model").getString("totalamount"));
        assertEquals("150", whole.getJSONArray("list").getJSONObject(1).getString("amount"));
        assertEquals("150", saved(whole, "ocgcm_ticketspublish").getString("amount"));
    }

    /**
     * Ticking only row 0 under activity type 2 still totals the package price of 150.
     */
    @Test
    void ticketOrderPayTotalsAPackagePickedByItsRowTick() {
        JSONObject result = page("ext-list", INVITATION, "'refs': {'ocdbd_olinvitate.tickettypeid': 'ocdbd_ticketstype'},"
            + "'params': {'olinvitationid': '81', 'activitytype': '2'},", "ocpos_ticketorder_pay", "PosTicketOrderPayPlugin",
            "{'select': 'tickettypelist', 'rows': [0]}");
        assertEquals("150", result.getJSONObject("model").getString("totalamount"));
    }

    /**
     * The cached payment values are keyed by member id, so each key begins with 5. They give the
     * trade numbers, the ticket types 31 and 32, a total of 120 and the pay way.
     */
    @Test
    void ticketOrderPayWaitingIssuesThePaidTicketsWithTheirPaymentFlow() {
        JSONObject result = invitation("ext-bill", "ocpos_ticketorder_paywaiting", "PosTicketOrderPayWaitingPlugin", ", 'ocdbd_paymode': [{'id': 1}]",
            "'sessionlessCache': {'ocpos-olstore-cache': {'5outTradeNo': 'OUT1', '5tradeNo': 'WX1', '5ticketypeids': '31,32', '5totalrealamount': '120',"
            + "'5payWay': '1'}},", "");
        JSONObject order = saved(result, "ocgcm_ticketspublish");
        assertEquals("C", order.getString("billstatus"));
        // The generated entry id is removed before comparing. paymodeid 1 is the only paymode in
        // the data, and the trade numbers come straight from the cache.
        Run.same("{\"paymodeid\":1,\"payamount\":\"120\",\"outorderno\":\"OUT1\",\"tradereference\":\"WX1\"}",
            order.getJSONArray("paymodeentry").getJSONObject(0).fluentRemove("id").toJSONString());
        // The last ticket saved carries realsaleamount 40, which is type 32's sale price. The
        // payment flow settles 120 against the saved order's id, and the filpay form opens for
        // that order.
        JSONObject ticket = saved(result, "ocdbd_ticketinfo");
        assertEquals("P", ticket.getString("ticketstatus"));
        assertEquals("40", ticket.getString("realsaleamount"));
        JSONObject flow = saved(result, "ocdbd_paymentflow");
        assertEquals("120", flow.getString("settleamount"));
        assertEquals(order.get("id"), flow.get("billid"));
        JSONObject done = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_ticketorder_filpay", done.getString("viewId"));
        assertEquals(order.getString("id"), done.getJSONObject("params").getString("billId"));
    }

    /**
     * Same fixture as the four-argument form, with nothing extra added to the script.
     */
    private static JSONObject ticketOrder(String status, String ticketStatus, String steps) {
        return ticketOrder(status, ticketStatus, "", steps);
    }

    /**
     * Order 70 holds tickets 1 and 2, and only ticket 1's status varies between tests. The store
     * config and WeChat user share an appid and tie member 5 to an openid, and paymode 1 is an
     * enabled online paymode.
     */
    private static JSONObject ticketOrder(String status, String ticketStatus, String more, String steps) {
        // The substring keeps TICKETS from its ticket type table onward, so the types are reused
        // without adding TICKETS' ticketinfo rows.
        return page("ext-bill", "'ocgcm_ticketspublish': [{'id': 70, 'billno': 'TP1', 'createtime': '2026-12-01', 'billstatus': '" + status + "',"
            + "'olinvitateid': 81, 'branchid': 11, 'publishqty': 2, 'amount': 99, 'realamount': 99, 'entryentity': [{'ticketid': 1}, {'ticketid': 2}],"
            + "'paymodeentry': [{'outorderno': 'OUT1', 'tradereference': 'WX1'}]}], 'ocdbd_ticketinfo': [{'id': 1, 'number': 'T1', 'cancelstatus': 'A',"
            + "'ticketstatus': '" + ticketStatus + "', 'starttime': '2026-12-01', 'ticketapplyterminal': 2, 'ticketvalue': 100, 'tickettypeid': 31},"
            + "{'id': 2, 'number': 'T2', 'cancelstatus': 'A', 'ticketstatus': 'P', 'ticketvalue': 50, 'tickettypeid': 32}], "
            + TICKETS.substring(TICKETS.indexOf("'ocdbd_ticketstype'")) + ", 'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop', 'saleorg': 20}],"
            + "'ocdbd_olinvitate': [{'id': 81, 'name': 'Expo'}], 'ocpos_olstoreconfig': [{'id': 1, 'appid': 'wx01', 'storeid': 11}], 'ocdbd_wechatuser': [{'id': 9,"
            + "'appid': 'wx01', 'user': 5, 'openid': 'o-5'}], 'ocdbd_paymode': [{'id': 1, 'isonlinepay': true, 'enable': '1'}]",
            "'refs': {'ocgcm_ticketspublish.ticketid': 'ocdbd_ticketinfo', 'ocgcm_ticketspublish.branchid': 'ocdbd_channel',"
            + "'ocgcm_ticketspublish.olinvitateid': 'ocdbd_olinvitate', 'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype'}, 'params': {'billId': '70'}," + more,
            "ocpos_ticketorder_info", "PosTicketOrderInfoPlugin", steps);
    }

    /**
     * Before any gateway answer is registered, the pay click ends in the failure message and no
     * payRequest. For status B the pay button panel is shown, and allqty is built from publishqty
     * 2.
     */
    @Test
    void ticketOrderInfoShowsTheOrderAndStartsAWechatPaymentOnlyWhenTheGatewayAccepts() {
        JSONObject refused = ticketOrder("B", "A", "{'click': 'paymoney'}");
        JSONObject model = refused.getJSONObject("model");
        assertEquals("共2张 需付款:", model.getString("allqty"));
        assertEquals("Tea Shop", model.getString("storename"));
        assertEquals("满100元使用", model.getJSONArray("ticketlist").getJSONObject(0).getString("minconsumeamount"));
        assertFalse(refused.getJSONObject("page").getJSONObject("hidden").getBooleanValue("paymoneybuttonpanel"));
        assertEquals("[\"微信支付失败,错误信息是：not paid\"]", refused.getString("messages"));
        assertEquals(null, refused.get("payRequest"));
        // Registers a gateway response carrying a trade number and signature that the next payment
        // uses.
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'out_trade_no': 'OUT9'}, 'paySign': 'sig'}"));
        // A successful pay result saves a payment flow with the gateway's out_trade_no, the
        // order's realamount of 99 and branch 11. It then opens a form with the order id and the
        // first ticket's id.
        JSONObject paid = ticketOrder("B", "A", "{'click': 'paymoney'}, {'pay': {'result': true}}");
        assertEquals("sig", paid.getJSONObject("payRequest").getString("paySign"));
        assertEquals("OUT9", saved(paid, "ocdbd_paymentflow").getString("orderno"));
        assertEquals("99", saved(paid, "ocdbd_paymentflow").getString("settleamount"));
        assertEquals("11", saved(paid, "ocdbd_paymentflow").getString("branchid"));
        Run.same("{\"billId\":\"70\",\"ticketId\":\"1\"}", paid.getJSONArray("forms").getJSONObject(0).getString("params"));
    }

    /**
     * A cancelled payment still returns the signed payRequest, but it saves no payment flow and
     * opens no form.
     */
    @Test
    void ticketOrderInfoRecordsNoPaymentWhenTheCustomerCancelsThePayment() {
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'out_trade_no': 'OUT9'}, 'paySign': 'sig'}"));
        JSONObject cancelled = ticketOrder("B", "A", "{'click': 'paymoney'}, {'pay': {'result': false}}");
        assertEquals("sig", cancelled.getJSONObject("payRequest").getString("paySign"));
        assertEquals(null, saved(cancelled, "ocdbd_paymentflow"));
        assertEquals(0, cancelled.getJSONArray("forms").size());
    }

    /**
     * The empty localStorage object removes the chosen store, yet the flow still gets branch 11
     * from the olstoreconfig row whose storeid is 11.
     */
    @Test
    void ticketOrderInfoWithNoStoreChosenPaysThroughTheDefaultStore() {
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'out_trade_no': 'OUT9'}, 'paySign': 'sig'}"));
        JSONObject paid = ticketOrder("B", "A", "'localStorage': {},", "{'click': 'paymoney'}, {'pay': {'result': true}}");
        assertEquals("sig", paid.getJSONObject("payRequest").getString("paySign"));
        assertEquals("11", saved(paid, "ocdbd_paymentflow").getString("branchid"));
    }

    /**
     * The refund click is confirmed by answering its message with result 1. The refund's outcome
     * is always read from messages index 2.
     */
    @Test
    void ticketOrderRefundRecyclesTheTicketsAndRecordsTheRefundOnlyWhenTheGatewayRefunds() {
        String confirm = "{'click': 'refund'}, {'messageBack': 'refund', 'result': 1}";
        // When ticket 1 has status C the button panel is hidden and the refund stops before
        // anything is saved.
        JSONObject used = ticketOrder("C", "C", confirm);
        assertTrue(used.getJSONObject("page").getJSONObject("hidden").getBooleanValue("buttonpanel"));
        assertEquals("退款失败, 原因: 订单中含有已核销的礼券。", used.getJSONArray("messages").getString(2));
        assertEquals(0, used.getJSONArray("saved").size());
        // Without a refund answer from the gateway, a recycle bill is still saved and ticket
        // cancelstatus becomes B. No payment flow is written, and the failure text carries the
        // recycle bill id.
        JSONObject refused = ticketOrder("C", "P", confirm);
        JSONObject recycle = saved(refused, "ocgcm_ticketsreturn");
        assertEquals("退款失败, 原因:not refunded, billId：" + recycle.get("id"), refused.getJSONArray("messages").getString(2));
        assertEquals("B", saved(refused, "ocdbd_ticketinfo").getString("cancelstatus"));
        assertEquals(null, saved(refused, "ocdbd_paymentflow"));
        // Once the gateway returns a transaction id, the recycle bill gets salestatus S and that
        // trade reference. The order gets a recycle bill number starting "TR-", a flow of -99
        // reverses the payment, and the ticket list opens.
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'transaction_id': 'RF1'}}"));
        JSONObject refunded = ticketOrder("C", "P", confirm);
        assertEquals("退款成功。", refunded.getJSONArray("messages").getJSONObject(2).getString("text"));
        assertEquals("S", saved(refunded, "ocgcm_ticketsreturn").getString("salestatus"));
        assertEquals("RF1", saved(refunded, "ocgcm_ticketsreturn").getJSONArray("ticrreturnentry").getJSONObject(0).getString("tradereference"));
        assertTrue(saved(refunded, "ocgcm_ticketspublish").getString("recyclebillno").startsWith("TR-"));
        assertEquals("-99", saved(refunded, "ocdbd_paymentflow").getString("settleamount"));
        assertEquals("ocpos_ticketlistm", refunded.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    /**
     * The paid 99 is split evenly over the 2 recycled tickets, giving 49.5 each; trailing zeros
     * are stripped so the scale of the stored decimal does not matter.
     */
    @Test
    void ticketOrderRefundSharesThePaidAmountOutOverTheRecycledTickets() {
        JSONArray rows = saved(ticketOrder("C", "P", "{'click': 'refund'}, {'messageBack': 'refund', 'result': 1}"), "ocgcm_ticketsreturn").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals("49.5", rows.getJSONObject(0).getBigDecimal("returnamount").stripTrailingZeros().toPlainString());
        assertEquals("49.5", rows.getJSONObject(1).getBigDecimal("returnamount").stripTrailingZeros().toPlainString());
    }

    /**
     * Items 21 and 22 are sold on channel 11, the stored store, and item 23 only on channel 12.
     * `type` injects either an applygoods list or the all-goods flag into ticket type 31, whose
     * minimum is 99.5.
     */
    private static JSONObject ticketItems(String type, String more, String steps) {
        return page("ext-list", "'ocdbd_ticketinfo': [{'id': 1, 'number': 'T1', 'tickettypeid': 31}], 'ocdbd_ticketstype': [{'id': 31,"
            + "'minconsumeamount': 99.5, " + type + "}], 'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 21, 'barcodeid': 61,"
            + "'memberprice': 8}, {'id': 2, 'channel': 11, 'enable': '1', 'itemid': 22, 'memberprice': 9}, {'id': 3, 'channel': 12, 'enable': '1', 'itemid': 23}],"
            + "'ocdbd_iteminfo': [{'id': 21, 'name': 'Green tea', 'thumbnail': 'g.png'}, {'id': 22, 'name': 'Milk'}, {'id': 23, 'name': 'Tea cup'}]",
            "'refs': {'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype', 'ocdbd_ticketstype.applygoods': 'ocdbd_iteminfo',"
            + "'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo'}, 'params': {'ticketId': '1'}, 'pageSize': 10," + more, "ocpos_ticketitem_search",
            "PosTicketItemSearchPlugin", steps);
    }

    /**
     * Of applygoods 21 and 23 only 21 is sold on store 11, so the list has one row. The label
     * shows the 99.5 minimum as 99, and the thumbnail gains a "/fileserver/" prefix.
     */
    @Test
    void ticketItemSearchListsTheStoresGoodsTheTicketAppliesTo() {
        JSONObject result = ticketItems("'applygoods': [21, 23]", "", "{'click': 'itempanel', 'row': 0, 'entry': 'itemlist'}");
        assertEquals("以下商品适用满99元可使用的优惠券（券号：T1）", result.getJSONObject("model").getString("ticketpanel"));
        Run.same("[{\"id\":\"21\",\"thumbnail\":\"/fileserver/g.png\",\"itemname\":\"Green tea\",\"minmemberprice\":\"8\",\"barcodeid\":\"61\"}]",
            result.getString("list"));
        // Clicking row 0 opens the item with its barcode and the ticket id.
        Run.same("{\"itemid\":\"21\",\"barcodeid\":\"61\",\"ticketid\":\"1\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
    }

    /**
     * An all-goods ticket lists both store-11 items. The keyword 'coffee' matches neither and
     * shows the empty panel, while 'Mi' passed as an event param puts Milk first.
     */
    @Test
    void ticketItemSearchOfAnAllGoodsTicketFiltersByKeywordAndShowsTheEmptyPanel() {
        assertEquals(2, ticketItems("'isallgoods': true", "", "").getJSONArray("list").size());
        JSONObject none = ticketItems("'isallgoods': true", "'filter': {'search': 'coffee'},", "");
        assertFalse(none.getJSONObject("page").getJSONObject("hidden").getBooleanValue("subpanel"));
        assertEquals("Milk", ticketItems("'isallgoods': true", "'eventParam': {'search': 'Mi'},", "").getJSONArray("list").getJSONObject(0)
            .getString("itemname"));
    }
}
