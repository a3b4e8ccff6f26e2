/*
 * Runs the ticket and point dialogs of a sale order through the scripted host: showing a member's
 * tickets, giving tickets, giving points and using tickets. show, ticketSend, integral and
 * useTicket each build a full script from shared data strings, the dialog's params and its steps.
 * The tests then read the listed rows from model, the hand-back from returned, the lookup offers
 * from f7, and the refusals from notifications or messages. ORDER and GOODS serve the giving
 * dialogs, TICKETS serves the show dialog, and ticket builds the rows for the use dialog.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The ticket and point dialogs of a sale order: a member's tickets, tickets and points given away, tickets used. */
class TicketDialogsTest {

    private static final String PKG = "kd.occ.ocpos.formplugin.saleorder.show.";

    /**
     * Of the four tickets only T1 is member 7's, in status P and of a type usable at channel 11.
     * T2's type is for channel 12, T3 is in status U and T4 belongs to member 8. Type 21 counts as
     * sales income and type 22 does not.
     */
    private static final String TICKETS = "'ocdbd_ticketinfo': [{'id': 1, 'number': 'T1', 'vipid': 7, 'ticketstatus': 'P', 'endtime': '2099-01-01', 'tickettypeid': 21, 'ticketvalue': 10.0},"
        + " {'id': 2, 'number': 'T2', 'vipid': 7, 'ticketstatus': 'P', 'endtime': '2099-01-01', 'tickettypeid': 22, 'ticketvalue': 20.0},"
        + " {'id': 3, 'number': 'T3', 'vipid': 7, 'ticketstatus': 'U', 'endtime': '2099-01-01', 'tickettypeid': 21},"
        + " {'id': 4, 'number': 'T4', 'vipid': 8, 'ticketstatus': 'P', 'endtime': '2099-01-01', 'tickettypeid': 21}],"
        + "'ocdbd_ticketstype': [{'id': 21, 'name': 'Cash 10', 'minconsumeamount': 50.0, 'isinsalesincome': true, 'usechannel': [11]},"
        + " {'id': 22, 'name': 'Cash 20', 'isinsalesincome': false, 'usechannel': [12]}],"
        + "'ocdbd_channel': [{'id': 11, 'name': 'Store A'}, {'id': 12, 'name': 'Store B'}]";

    /**
     * Member 7 and store 11 are fixed. params follows a comma, so it must hold at least one entry,
     * while steps may be empty.
     */
    private static String show(String params, String steps) {
        return "{'data': {" + TICKETS + "}, 'refs': {'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype', 'ocdbd_ticketstype.usechannel': 'ocdbd_channel'},"
            + "'entries': {'ocpos_showticket': {'entryentity': ['ticketid', 'ticketnumber', 'tickettype', 'ticketvalue', 'minconsumeamount']}},"
            + "'controls': {'btnok': 'Button'}, 'form': 'ocpos_showticket', 'plugins': ['" + PKG + "ShowTicketFormPlugin'],"
            + "'params': {'member': 7, 'salebranchid': 11, " + params + "}, 'steps': [" + steps + "]}";
    }

    @Test
    void showTicketsListsTheMembersUsableTicketsOfTheStoreAndReturnsTheChosen() {
        // isAllowSelect lets the user pick a row, here the first one, before confirming.
        JSONObject result = Run.script(show("'isAllowSelect': true", "{'select': 'entryentity', 'rows': [0]}, {'click': 'btnok'}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // Only T1 passes the member, status and store filters.
        assertEquals(1, rows.size());
        assertEquals("T1", rows.getJSONObject(0).getString("ticketnumber"));
        // The type name and the minimum consumption come from the ticket's type.
        assertEquals("Cash 10", rows.getJSONObject(0).getString("tickettype"));
        assertEquals(50, rows.getJSONObject(0).getIntValue("minconsumeamount"));
        // The chosen row is handed back with its ticket id.
        assertEquals(1, result.getJSONArray("returned").getJSONObject(0).getIntValue("ticketid"));
        // The operate panel shows when selection is allowed.
        assertEquals(true, result.getJSONObject("controls").getJSONObject("operatepanel").getBoolean("visible"));
    }

    @Test
    void ticketsGivenByIdAreFilteredByWhetherThePayWayCountsThemAsIncome() {
        // Given ticket ids replace the member search. Pay way 1 keeps T1, whose type counts as
        // income, and drops T2.
        JSONObject income = Run.script(show("'ticketid': [1, 2], 'payway': '1'", "{'click': 'btnok'}"));
        assertEquals("T1", income.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("ticketnumber"));
        assertEquals(1, income.getJSONObject("model").getJSONArray("entryentity").size());
        // With no row chosen, confirming hands nothing back.
        assertEquals(null, income.get("returned"));
        // Without isAllowSelect the operate panel is hidden.
        assertEquals(false, income.getJSONObject("controls").getJSONObject("operatepanel").getBoolean("visible"));
        // Pay way 2 keeps T2, whose type is not counted as income.
        JSONObject other = Run.script(show("'ticketid': [1, 2], 'payway': '2'", ""));
        assertEquals("T2", other.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("ticketnumber"));
    }

    /** A sale order of Tea (seq 1) and Cup (seq 2) by member 3000000007 of split 5, which belongs to org 10. */
    private static final String ORDER = "'data': {'ocdbd_user': [{'id': 3000000007, 'name': 'Ann', 'splitid': 5, 'userstatus': '1'},"
        + " {'id': 8, 'name': 'Bob', 'splitid': 5, 'userstatus': '0'}, {'id': 9, 'name': 'Cid', 'splitid': 6, 'userstatus': '1'}],"
        + " 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cup'}], 'ocdbd_usersplit': [{'id': 5, 'org': 10}],"
        + " 'ocdbd_mpointtype': [{'id': 1, 'name': 'Points'}], 'ocgcm_tickettype': [{'id': 1, 'name': '5 off'}], 'bos_org': [{'id': 10}]},"
        + "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.bizorgid': 'bos_org', 'ocpos_saleorder.emember': 'ocdbd_user',"
        + " 'ocpos_saleorder.tickettype': 'ocgcm_tickettype', 'ocpos_saleorder.insmember': 'ocdbd_user', 'ocpos_saleorder.insmempointtype': 'ocdbd_mpointtype',"
        + " 'ocpos_ticketsend.member': 'ocdbd_user', 'ocpos_ticketsend.tickettype': 'ocgcm_tickettype',"
        + " 'ocpos_integralsend.insmember': 'ocdbd_user', 'ocpos_integralsend.insmempointtype': 'ocdbd_mpointtype'},"
        + "'fields': {'ocpos_saleorder': {'bizorgid': {'default': 10}}}, 'parent': {'form': 'ocpos_saleorder', 'kind': 'bill'}, 'controls': {'btnok': 'Button'},";

    /**
     * Goods rows travel as a JSON string: seq 1 is Tea and seq 2 is Cup.
     */
    private static final String GOODS = "'goodsentryentity': '[{\"seq\": 1, \"goodsid\": 501}, {\"seq\": 2, \"goodsid\": 502}]'";

    /**
     * The dialog's member is Ann. params follows the goods after a comma, so it must start with an
     * entry.
     */
    private static String ticketSend(String params, String steps) {
        return "{" + ORDER + "'entries': {'ocpos_ticketsend': {'entryentity': ['member', 'tickettype', 'qty', 'goodsseq', 'goodsid']}},"
            + "'form': 'ocpos_ticketsend', 'plugins': ['" + PKG + "TicketSendPlugin'], 'params': {'member': {'id': 3000000007}, " + GOODS + ", " + params + "},"
            + "'steps': [" + steps + "]}";
    }

    @Test
    void ticketSendKeepsTheTicketsGivenAndAddsOneForTheChosenGoods() {
        // Business type A with Cup selected. Of the two given rows, the first is Ann's Tea ticket
        // and the second has member 0 and no quantity. The steps open the member lookup and set a
        // quantity of 1 on row 1.
        JSONObject result = Run.script(ticketSend("'biztype': 'A', 'goodsselectentity': '[{\"seq\": 2, \"goodsid\": 502}]',"
            + " 'ticketsendentity': '[{\"emember\": 3000000007, \"tickettype\": 1, \"qty\": 2, \"goodsseq\": \"1\", \"goodsname\": \"Tea\"}, {\"emember\": 0, \"tickettype\": 1}]'",
            "{'f7': 'member'}, {'set': 'qty', 'value': 1.0, 'row': 1}, {'click': 'btnok'}"));
        JSONArray rows = result.getJSONArray("returned");
        // Two rows come back: Ann's Tea ticket first, then a Cup ticket for the selected goods
        // row.
        assertEquals(2, rows.size());
        // Ticket type id 1 resolves to the type named 5 off.
        assertEquals("5 off", rows.getJSONObject(0).getJSONObject("tickettype").getString("name"));
        assertEquals("Tea", rows.getJSONObject(0).getString("goodsid"));
        assertEquals("Cup", rows.getJSONObject(1).getString("goodsid"));
        // The new row keeps the selected goods row's sequence as text.
        assertEquals("2", rows.getJSONObject(1).getString("goodsseq"));
        // The new row takes the dialog's member.
        assertEquals("Ann", rows.getJSONObject(1).getJSONObject("member").getString("name"));
        // Of the three users only Ann is both in status 1 and in split 5, the split that belongs
        // to the order's org 10.
        assertEquals("[3000000007]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
    }

    @Test
    void ticketSendOnAChangeStartsAfreshAndRefusesRowsWithoutQuantity() {
        // Business type H with nothing selected: the given Tea row is not kept, and one fresh row
        // covers every goods row.
        JSONObject result = Run.script(ticketSend("'biztype': 'H', 'goodsselectentity': '[]',"
            + " 'ticketsendentity': '[{\"emember\": 3000000007, \"tickettype\": 1, \"qty\": 2, \"goodsseq\": \"1\", \"goodsname\": \"Tea\"}]'",
            "{'click': 'btnok'}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // The single row names both goods, joined with a comma.
        assertEquals(1, rows.size());
        assertEquals("Tea,Cup", rows.getJSONObject(0).getString("goodsid"));
        // Confirming refuses the fresh row because it has no quantity, and the dialog stays open.
        assertTrue(result.getJSONArray("notifications").getJSONObject(0).getString("text").contains("数量不能小于0"));
        assertFalse(result.getBooleanValue("closed"));
    }

    /**
     * One given row already gives Ann 5 points of type 1 for goods 1 and 2.
     */
    private static String integral(String steps) {
        return "{" + ORDER + "'entries': {'ocpos_integralsend': {'sendintegralentity': ['insmember', 'insmempointtype', 'insintegral', 'insgoodsseq', 'inssalegoods']}},"
            + "'form': 'ocpos_integralsend', 'plugins': ['" + PKG + "IntegralSendPlugin'], 'params': {'insmember': {'id': 3000000007}, 'biztype': 'A', " + GOODS + ","
            + " 'goodsselectentity': '[]', 'sendintegralentity': '[{\"insmember\": 3000000007, \"insmempointtype\": 1, \"insintegral\": 5, \"insgoodsseq\": \"1,2\", \"insgoodsname\": \"Tea,Cup\"}]'},"
            + "'steps': [" + steps + "]}";
    }

    @Test
    void integralSendGivesPointsForAllGoodsOnceAndReturnsTheRows() {
        // Adds a row, then sets Ann, 20 points and point type 1 on that new row before confirming.
        JSONObject result = Run.script(integral("{'f7': 'insmember'}, {'addRow': 'sendintegralentity'}, {'op': 'newentry'},"
            + "{'set': 'insmember', 'value': 3000000007, 'row': 1}, {'set': 'insintegral', 'value': 20.0, 'row': 1}, {'set': 'insmempointtype', 'value': 1, 'row': 1},"
            + "{'click': 'btnok'}"));
        JSONArray rows = result.getJSONArray("returned");
        // The given row comes first and the added row second.
        assertEquals(2, rows.size());
        assertEquals(5, rows.getJSONObject(0).getIntValue("insintegral"));
        // With no goods selected, the added row covers all goods, with the names and the sequences
        // each joined by a comma.
        assertEquals("Tea,Cup", rows.getJSONObject(1).getString("inssalegoods"));
        assertEquals("1,2", rows.getJSONObject(1).getString("insgoodsseq"));
        // Point type id 1 resolves to the type named Points.
        assertEquals("Points", rows.getJSONObject(1).getJSONObject("insmempointtype").getString("name"));
        // The member lookup applies the same filter as the ticket dialog: active users of split 5.
        assertEquals("[3000000007]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
    }

    @Test
    void integralSendWantsAMemberPointsAndAPointType() {
        // A blank new row lacks a member, points and a point type.
        JSONObject result = Run.script(integral("{'addRow': 'sendintegralentity'}, {'op': 'newentry'}, {'click': 'btnok'}"));
        String text = result.getJSONArray("notifications").getJSONObject(0).getString("text");
        // All three refusals arrive in one notification.
        assertTrue(text.contains("会员姓名不能为空") && text.contains("赠送积分不能小于0") && text.contains("积分类别不能为空"), text);
        assertFalse(result.getBooleanValue("closed"));
    }

    private static String useTicket(String steps) {
        // T1 and T3 are type 21, a cash 10 for all goods with a minimum of 50. T2 and T4 are type
        // 22, a 10 percent discount on Tea only, with a minimum of 60 and condition 1. T1's
        // currency 9 matches the order's currency and T3's 8 does not. The order totals 70: Tea 40
        // at seq 1 and Cup 30 at seq 2.
        return "{'data': {'ocdbd_ticketinfo': [" + ticket(1, 21, ", 'ticketcurrencyid': 9") + ", " + ticket(2, 22, "") + ", " + ticket(3, 21, ", 'ticketcurrencyid': 8") + ","
            + "  " + ticket(4, 22, "") + "],"
            + " 'ocdbd_ticketstype': [{'id': 21, 'name': 'Cash 10', 'isoutlinestore': true, 'usagemode': '0', 'isallgoods': true, 'minconsumeamount': 50.0, 'condition': '0'},"
            + "  {'id': 22, 'name': 'Tea 10%', 'isoutlinestore': true, 'usagemode': '1', 'applygoods': [501], 'discountrate': 10.0, 'condition': '1', 'minconsumeamount': 60.0,"
            + "   'lowamtcountway': '1', 'newamtpriceway': '1'}],"
            + " 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cup'}]},"
            + "'refs': {'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype', 'ocdbd_ticketstype.applygoods': 'ocdbd_iteminfo', 'ocpos_saleorder.goodsid': 'ocdbd_iteminfo',"
            + " 'ocpos_useticket.ticketid': 'ocdbd_ticketinfo', 'ocpos_useticket.utticket': 'ocdbd_ticketinfo', 'ocpos_useticket.uttickettype': 'ocdbd_ticketstype'},"
            + "'entries': {'ocpos_useticket': {'entryentity': ['utticket', 'uttickettype', 'useamount', 'utpayamount', 'utgoodsseq']}},"
            + "'fields': {'ocpos_saleorder': {'sumamount': {'default': 70.0}}}, 'parent': {'form': 'ocpos_saleorder', 'kind': 'bill'}, 'controls': {'btnok': 'Button'},"
            + "'form': 'ocpos_useticket', 'kind': 'bill', 'plugins': ['" + PKG + "UseTicketListPlugin'], 'params': {'currencyid': 9, 'member': 7, 'salebranchid': 11,"
            + " 'seq': '1,2', 'useticketentity': '[]', 'goodsentryentity': '[{\"seq\": 1, \"goodsid\": 501, \"balamount\": 40.0}, {\"seq\": 2, \"goodsid\": 502, \"balamount\": 30.0}]'},"
            + "'steps': [" + steps + "]}";
    }

    private static String ticket(int id, int type, String more) {
        // Builds an active ticket of member 7 worth 10. more is pasted before the closing brace,
        // so it must be empty or start with a comma.
        return "{'id': " + id + ", 'number': 'T" + id + "', 'vipid': 7, 'ticketstatus': 'P', 'status': 'C', 'enable': '1', 'cancelstatus': 'A',"
            + " 'starttime': '2026-01-01', 'endtime': '2099-01-01', 'tickettypeid': " + type + ", 'ticketvalue': 10.0" + more + "}";
    }

    @Test
    void useTicketsListsTheMembersTicketsAndAppliesThemToTheGoods() {
        // Opens the ticket lookup, enters T1 and then T2, and confirms.
        JSONObject result = Run.script(useTicket("{'f7': 'ticketid'}, {'set': 'ticketid', 'value': 1}, {'set': 'ticketid', 'value': 2}, {'click': 'btnok'}"));
        // The lookup offers all four of member 7's tickets.
        assertEquals("[1,2,3,4]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONArray rows = result.getJSONArray("returned");
        // T1 pays its full 10 and, being for all goods, covers seq 1 and 2.
        assertEquals(10, rows.getJSONObject(0).getIntValue("utpayamount"));
        assertEquals("1,2", rows.getJSONObject(0).getString("utgoodsseq"));
        // T2 covers only Tea, and 36 matches Tea's 40 less 10 percent of it.
        assertEquals(36, rows.getJSONObject(1).getIntValue("utpayamount"));
        assertEquals("1", rows.getJSONObject(1).getString("utgoodsseq"));
        // Each entered ticket moves into the list and the ticket field is cleared.
        assertEquals(null, result.getJSONObject("model").get("ticketid"));
        assertTrue(result.getBooleanValue("closed"));
    }

    /**
     * Turns type 22 into a cash ticket still limited to Tea, and raises both type 22 tickets to a
     * value of 50.
     */
    @Test
    void aCashTicketForSomeGoodsPaysAtMostTheirAmount() {
        String script = useTicket("{'set': 'ticketid', 'value': 2}, {'click': 'btnok'}")
            .replace("'usagemode': '1', 'applygoods': [501]", "'usagemode': '0', 'applygoods': [501]")
            .replace("'tickettypeid': 22, 'ticketvalue': 10.0", "'tickettypeid': 22, 'ticketvalue': 50.0");
        JSONObject row = Run.script(script).getJSONArray("returned").getJSONObject(0);
        // The 50 is capped at Tea's 40, the only goods the ticket applies to.
        assertEquals(40, row.getIntValue("utpayamount"));
        assertEquals("1", row.getString("utgoodsseq"));
    }

    @Test
    void aTicketMustMatchTheCurrencyTheOrderAmountAndItsUseRule() {
        // Enters T3, T2, T4 and then T2 again, and each ticket is checked as it is entered.
        JSONObject result = Run.script(useTicket("{'set': 'ticketid', 'value': 3}, {'set': 'ticketid', 'value': 2}, {'set': 'ticketid', 'value': 4}, {'set': 'ticketid', 'value': 2},"
            + "{'click': 'btnok'}"));
        JSONArray notes = result.getJSONArray("notifications");
        // T3's currency 8 differs from the order's 9.
        assertEquals("礼券编号T3的币别与单据币别不一致。", notes.getJSONObject(0).getString("text"));
        // T4 has the same condition 1 type as T2, which is already in the list, and that rule
        // allows only one ticket.
        assertEquals("礼券编号T4不满足规则条件，只能使用一张。", notes.getJSONObject(1).getString("text"));
        // Entering T2 a second time is reported in messages, not in notifications.
        assertEquals("[\"礼券编号T2已存在。\"]", result.getString("messages"));
        // Only T2 is kept.
        assertEquals(1, result.getJSONArray("returned").size());
        JSONObject empty = Run.script(useTicket("{'click': 'btnok'}"));
        // Confirming with no ticket entered is refused.
        assertEquals("未选择优惠券。", empty.getJSONArray("notifications").getJSONObject(0).getString("text"));
    }
}
