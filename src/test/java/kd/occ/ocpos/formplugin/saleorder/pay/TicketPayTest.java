/*
 * Runs the gift ticket dialog of a sale order through scripted steps and checks how the member's
 * tickets are offered, refused and taken off what is due. script fills the DATA template with
 * three values: the first ticket's currency, the STATUS fields plus any extra ticket fields, and
 * extra type fields. The short run overload fixes currency 7, 100.37 due and a type with mode 0
 * and condition 0, and leaves the test to add type fields. Results are read from the model, the
 * lookup lists, the messages and the returned payment.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.occ.ocbase.common.enums.PaymentModeEnum;

/** Gift ticket payment: the member's tickets that the order may use, each checked by its type's rules, paying part of what is due. */
class TicketPayTest {

    /** Order 1 (sums 120 received, 110 dealt; goods 501: 2 at 120) of member 900; tickets TK1 and TK2 of type 810 (30 off, min. spend 100). */
    private static final String DATA = "'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'bizorgid': 20, 'salebranchid': 11, 'currencyid': 7, 'biztype': 'A',"
        + " 'financeexchangerate': 1, 'sumamount': 120, 'sumbalamount': 110,"
        + " 'goodsentryentity': [{'seq': '1', 'goodsid': 501, 'amount': 120, 'balamount': 110, 'saleqty': 2}]}],"
        + "'bos_org': [{'id': 20}], 'ocdbd_channel': [{'id': 11}], 'bd_currency': [{'id': 7}, {'id': 8}],"
        + "'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 0, 'wipezeromode': '1'}],"
        + "'ocdbd_ticketinfo': [{'id': 800, 'number': 'TK1', 'ticketvalue': 30, 'tickettypeid': 810, 'ticketcurrencyid': %s, 'vipid': 900, %s},"
        + " {'id': 801, 'number': 'TK2', 'ticketvalue': 30, 'tickettypeid': 810, 'ticketcurrencyid': 7, 'vipid': 900, %<s}],"
        + "'ocdbd_ticketstype': [{'id': 810, 'name': 'T30', 'isinsalesincome': true, 'isallgoods': true, 'lowamtcountway': '1', 'newamtpriceway': '1',"
        + " 'minconsumeamount': 100, %s}]";

    /**
     * These are the fields a ticket must carry to be offered. script places them before any extra
     * ticket fields.
     */
    private static final String STATUS = "'ticketstatus': 'P', 'status': 'C', 'enable': '1', 'cancelstatus': 'A'";

    private static JSONObject run(String currency, String ticket, String type, String due, String steps) {
        return Run.script(script(currency, ticket, type, due, steps));
    }

    /**
     * The %<s in DATA repeats the ticket argument for TK2, so a field such as an end time lands on
     * both tickets. TK2's currency stays 7 whatever the first argument is.
     */
    private static String script(String currency, String ticket, String type, String due, String steps) {
        return "{'data': {" + String.format(DATA, currency, STATUS + ticket, type) + "},"
            + "'refs': {" + PosPayTest.ORDER_REFS + ", 'ocpos_ticketpay.ticketid': 'ocdbd_ticketinfo', 'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype',"
            + " 'ocdbd_ticketinfo.ticketcurrencyid': 'bd_currency'},"
            + "'entries': {'ocpos_ticketpay': {'entryentity': ['eticketid', 'ticketnumber', 'ticketvalue', 'useamount', 'payamount', 'tickettypeid']}},"
            + "'controls': {'btnok': 'Button'}, 'form': 'ocpos_ticketpay', 'kind': 'bill', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.SaleOrderTicketPayPlugin'],"
            + "'params': {'entityid': 'ocpos_saleorder', 'Id': 1, 'needpayamount': " + due + ", 'member': 900, 'salebranchid': 11,"
            + " 'goodsentryentity': '[{\"seq\": \"1\", \"goodsid\": 501}]'}, 'steps': [" + steps + "]}";
    }

    private static JSONObject run(String type, String steps) {
        // Added type fields follow the default mode and condition, and the tests expect a key
        // given again here to take effect. The 200 minimum spend case shows this.
        return run("7", "", "'usagemode': '0', 'condition': '0'" + type, "100.37", steps);
    }

    private static JSONArray rows(JSONObject result) {
        return result.getJSONObject("model").getJSONArray("entryentity");
    }

    @Test
    void ticketPayTakesTheMembersTicketOffWhatIsDueAndReturnsItWithTheWipedPart() {
        // Both tickets of member 900 are offered. Paying TK1 takes 30 off 100.37 and leaves 70.37,
        // and the returned payment shows 30 with a wipe part of 0.07.
        JSONObject result = run("", "{'f7': 'ticketid'}, {'set': 'ticketid', 'value': 800}, {'click': 'btnok'}");
        assertEquals("[800,801]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertEquals(30, rows(result).getJSONObject(0).getIntValue("payamount"));
        assertEquals("70.37", result.getJSONObject("model").getString("needpayamount"));
        JSONObject returned = result.getJSONObject("returned");
        assertEquals(30, returned.getIntValue("showamount"));
        assertEquals("0.07", returned.getString("wipeamount"));
        assertEquals(PaymentModeEnum.getKey("giftvoucherpay"), returned.getLongValue("payway"));
        assertEquals("TK1", returned.getJSONArray("ticketid").getJSONObject(0).getString("ticketnumber"));
    }

    @Test
    void aTypedTicketNumberListsThatTicketOnly() {
        assertEquals("[801]", run("", "{'f7': 'ticketid', 'search': 'TK2'}").getJSONArray("f7").getJSONObject(0).getString("rows"));
    }

    @Test
    void withNoMemberAndNoNumberNoTicketIsListed() {
        // The member parameter is set to 0 by replacing text. With no number searched either, the
        // lookup is empty.
        JSONObject result = Run.script(script("7", "", "'usagemode': '0'", "100.37", "{'f7': 'ticketid'}").replace("'member': 900", "'member': 0"));
        assertEquals("[]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
    }

    @Test
    void aTicketMustBeNewInTheOrdersCurrencyValidAndOverTheMinimumSpend() {
        // Choosing the same ticket twice adds a message to messages, not an error.
        assertEquals("礼券编号TK1已存在。", run("", "{'set': 'ticketid', 'value': 800}, {'set': 'ticketid', 'value': 800}").getJSONArray("messages").getString(0));
        assertEquals("礼券编号TK1券面币别与门店定价币别不匹配，不允许使用。",
            PosPayTest.error(run("8", "", "'usagemode': '0'", "100.37", "{'set': 'ticketid', 'value': 800}")));
        assertEquals("礼券编号TK1未生效或已过期。", PosPayTest.error(run("7", ", 'endtime': '2020-01-01'", "'usagemode': '0'", "100.37", "{'set': 'ticketid', 'value': 800}")));
        // The order's 120 is under the 200 minimum, so TK1 is refused and no row is kept.
        JSONObject low = run(", 'minconsumeamount': 200", "{'set': 'ticketid', 'value': 800}");
        assertEquals("礼券编号TK1最低消费额不能低于200.00，不允许使用。", PosPayTest.error(low));
        assertEquals(0, rows(low).size());
        // With 0 left to pay, any ticket is refused.
        assertEquals("还需支付金额为0，无需继续支付。", PosPayTest.error(run("7", "", "'usagemode': '0'", "0.0", "{'set': 'ticketid', 'value': 800}")));
    }

    @Test
    void theTypesConditionLimitsTicketsOfOneTypeAndADiscountTicketPaysItsShare() {
        // Condition 1 allows one ticket of the type, so TK2 is refused and one row stays.
        // Condition 2 with a single-item amount of 50 refuses TK2 as over the allowed count.
        JSONObject one = run(", 'condition': '1'", "{'set': 'ticketid', 'value': 800}, {'set': 'ticketid', 'value': 801}");
        assertEquals("礼券编号TK2不满足规则条件，只能使用一张。", PosPayTest.error(one));
        assertEquals(1, rows(one).size());
        JSONObject many = run(", 'condition': '2', 'singleitemamt': true, 'singleamount': 50", "{'set': 'ticketid', 'value': 800}, {'set': 'ticketid', 'value': 801}");
        assertEquals("礼券编号TK2超过累加使用张数。", PosPayTest.error(many));
        JSONObject discount = run("7", "", "'usagemode': '1', 'discountrate': 80", "100.37", "{'set': 'ticketid', 'value': 800}");
        // Usage mode 1 with rate 80 pays 22. That matches 20% of the order's 110 dealt amount.
        assertEquals(22, rows(discount).getJSONObject(0).getIntValue("payamount"));
    }

    @Test
    void deletingATicketGivesItsAmountBackAndNoTicketCannotBeConfirmed() {
        JSONObject result = run("", "{'set': 'ticketid', 'value': 800}, {'set': 'ticketid', 'value': 801},"
            + " {'op': 'deleteentry', 'entry': 'entryentity', 'rows': [0]}, {'op': 'deleteentry', 'entry': 'entryentity', 'rows': [0]}, {'click': 'btnok'}");
        // Deleting both rows gives their 60 back, so 100.37 is due again. Confirming with no
        // ticket is then refused and nothing is returned.
        assertEquals("100.37", result.getJSONObject("model").getString("needpayamount"));
        assertEquals("未选择支付礼券。", PosPayTest.error(result));
        assertTrue(result.get("returned") == null);
    }
}
