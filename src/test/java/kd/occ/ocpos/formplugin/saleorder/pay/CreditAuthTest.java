/*
 * Drives CreditPayFormPlugin and the two authorisation dialogs it can open,
 * CreditAuthUserListPlugin and CreditAuthCodeEditPlugin. They run against store 11's cashiers, a
 * 350 receivable and credit account 500 with a 400 single limit. pay fills DATA's three slots (the
 * order's cashier, the account's limitbalance and the rule's controlgrade), adds extra rows and
 * runs the steps on ocpos_creditpay, opened from sale order 1. The authorisation tests check who
 * may be asked, which message goes over which channel, and that only the sent code is accepted.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** Credit sale confirmation: the cashier's credit right, else an authorisation code sent to an authoriser. */
class CreditAuthTest {

    /**
     * Both cashier roles list this same authority id, so only their isoperate flags tell cashier
     * 31 from cashier 32.
     */
    private static final long CREDIT_ITEM = 1135417618501760000L;

    /** Store 11 (credit on); cashier 31 (role 41, with the credit right) and 32 (role 42, without); sale order 1 by cashier 32. */
    private static final String DATA = "'ocdbd_channel': [{'id': 11, 'name': 'A', 'isenablecredit': true}],"
        + "'ocdbd_cashierrole': [{'id': 41, 'entryentity': [{'authority': " + CREDIT_ITEM + ", 'isoperate': true}]},"
        + " {'id': 42, 'entryentity': [{'authority': " + CREDIT_ITEM + ", 'isoperate': false}]}],"
        + "'ocdbd_channeluser': [{'id': 31, 'owner': 11, 'sysuser': 100, 'cashierid': 41}, {'id': 32, 'owner': 11, 'sysuser': 101, 'cashierid': 42}],"
        + "'bos_user': [{'id': 100}, {'id': 101}], 'bd_currency': [{'id': 7, 'sign': '¥'}],"
        + "'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'salebranchid': 11, 'cashier': %s, 'creditamount': 80, 'bizdate': '2026-12-01'}],"
        + "'ocdbd_credit_accountinfo': [{'id': 500, 'name': 'Acc', 'limitbalance': %s, 'singlelimitamount': 400, 'creditruleid': 600}],"
        + "'ocdbd_credit_rule': [{'id': 600, 'entity': [{'billid': 'ocpos_saleorder', 'overproofgist': 'A', 'controlgrade': '%s'}]}]";

    /**
     * Maps reference fields to entities so DATA's ids resolve to records; the order's cashier
     * reaches a role through ocdbd_channeluser.cashierid.
     */
    private static final String REFS = "'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder.cashier': 'ocdbd_channeluser',"
        + "'ocdbd_channeluser.cashierid': 'ocdbd_cashierrole', 'ocdbd_channeluser.owner': 'ocdbd_channel', 'ocdbd_channeluser.sysuser': 'bos_user',"
        + "'ocpos_creditpay.settlecurrid': 'bd_currency', 'ocpos_creditpay.creditaccountid': 'ocdbd_credit_accountinfo',"
        + "'ocpos_creditpay.creditruleid': 'ocdbd_credit_rule', 'ocdbd_credit_accountinfo.creditruleid': 'ocdbd_credit_rule'";

    private static JSONObject pay(String cashier, String balance, String grade, String more, String steps) {
        // The form starts with 350 receivable in currency 7, whose sign ¥ appears in the cap
        // message, against account 500, with order 1 as its parent bill.
        return Run.script("{'data': {" + String.format(DATA, cashier, balance, grade) + more + "}, 'refs': {" + REFS + "}, 'form': 'ocpos_creditpay',"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.CreditPayFormPlugin'], 'params': {'receivableamount': 350.0, 'settlecurrid': 7,"
            + " 'creditaccountid': 500}, 'parent': {'form': 'ocpos_saleorder', 'kind': 'bill', 'pk': 1}, 'steps': [" + steps + "]}");
    }

    @Test
    void creditPayFormReturnsTheSettlementForACashierWithTheCreditRight() {
        // Cashier 31 holds the right and a balance of 1000 covers 300, so 300 is returned with
        // account 500 and the form closes.
        JSONObject result = pay("31", "1000", "B", "", "{'set': 'settleamount', 'value': 300}, {'click': 'btn_confirm'}");
        assertEquals(300, result.getJSONObject("returned").getIntValue("settleamount"));
        assertEquals(500, result.getJSONObject("returned").getJSONObject("creditaccountid").getIntValue("id"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void creditPayFormCapsTheAmountAndAppliesTheAccountsRule() {
        // A balance of 300, below the 350 receivable, caps the sale at ¥300; a balance of 0 with
        // grade B is refused outright, naming store A.
        assertEquals("当前单据允许最大赊销金额为：¥300", PosPayTest.error(pay("31", "300", "B", "", "{'click': 'btn_confirm'}")));
        assertEquals("门店A信用余额不足，或存在逾期应收账款，不允许赊销收款。", PosPayTest.error(pay("31", "0", "B", "", "{'click': 'btn_confirm'}")));
        // Grade A turns that refusal into a creditpayconfirm question, and Yes returns the full
        // 350.
        JSONObject confirmed = pay("31", "0", "A", "", "{'click': 'btn_confirm'}, {'confirm': 'creditpayconfirm', 'result': 'Yes'}");
        assertEquals(350, confirmed.getJSONObject("returned").getIntValue("settleamount"));
        // The apply button opens a temporary credit application carrying order number SO1.
        JSONObject apply = pay("31", "0", "A", "", "{'click': 'btn_apply'}");
        assertEquals("ocdbd_credittmpapply", apply.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals("SO1", apply.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("bizbillno"));
    }

    @Test
    void creditPayFormConfirmedPastTheRuleStillStopsAtTheReceivable() {
        // Confirming past the rule does not lift the receivable cap: asking 500 of a 350
        // receivable errors with ¥350 and returns nothing.
        JSONObject result = pay("31", "0", "A", "", "{'set': 'settleamount', 'value': 500}, {'click': 'btn_confirm'},"
            + " {'confirm': 'creditpayconfirm', 'result': 'Yes'}");
        assertEquals("当前单据允许最大赊销金额为：¥350", PosPayTest.error(result));
        assertNull(result.get("returned"));
    }

    @Test
    void creditPayFormSendsACashierWithoutTheRightToTheAuthorisationCode() {
        // Cashier 32 lacks the right and, with no authorise rule present, is simply refused.
        assertEquals("当前收银员没有赊销确认权限。", PosPayTest.error(pay("32", "1000", "B", "", "{'click': 'btn_confirm'}")));
        // Once an authorise rule exists, the same cashier gets the authorisation code form
        // carrying the entered 100; a NO close returns nothing.
        JSONObject result = pay("32", "1000", "B", ", 'ocdbd_posauthorizerule': [{'id': 1}]",
            "{'set': 'settleamount', 'value': 100}, {'click': 'btn_confirm'}, {'closed': 'creditauthcodeclose', 'data': 'NO'}");
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_creditauthcode", form.getString("formId"));
        assertEquals(100, form.getJSONObject("params").getIntValue("settleamount"));
        assertNull(result.get("returned"));
        // An OK close returns the settlement, here the untouched 350.
        result = pay("32", "1000", "B", ", 'ocdbd_posauthorizerule': [{'id': 1}]", "{'click': 'btn_confirm'}, {'closed': 'creditauthcodeclose', 'data': 'OK'}");
        assertEquals(350, result.getJSONObject("returned").getIntValue("settleamount"));
    }

    @Test
    void creditAuthUserListOffersTheStoreUsersWhoseRoleGrantsCredit() {
        // The entries declaration names sysuser on entryentity so the listed rows can be read back
        // from the model.
        String script = "{'data': {" + String.format(DATA, "31", "0", "A") + "}, 'refs': {" + REFS + ", 'ocpos_creditauthuser.sysuser': 'bos_user'},"
            + "'entries': {'ocpos_creditauthuser': {'entryentity': ['sysuser']}}, 'form': 'ocpos_creditauthuser',"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.CreditAuthUserListPlugin'], 'params': {'salebranchid': 11}, 'steps': [%s]}";
        // Confirming with no row selected errors.
        assertEquals("请选择授权用户。", PosPayTest.error(Run.script(String.format(script, "{'click': 'btn_confirm'}"))));
        JSONObject result = Run.script(String.format(script, "{'select': 'entryentity', 'rows': [0]}, {'click': 'btn_confirm'}"));
        // Only user 100, whose role 41 has isoperate true, is listed, so the list has one row and
        // selecting it returns that user.
        assertEquals(1, result.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals(100, result.getJSONObject("returned").getJSONObject("sysuser").getIntValue("id"));
    }

    private static String authCode(String rule, String steps) {
        // The rule fragment chooses the channel. The template's billno, bizdate and creditamount
        // placeholders are filled, and the code is appended after the text.
        return "{'data': {" + String.format(DATA, "31", "0", "A") + ", 'ocdbd_posauthorizerule': [{'id': 1, " + rule + ", 'msgtemplate': 9}],"
            + "'msg_template': [{'id': 9, 'msgtemplate': '{\"content\": \"Bill {billno} of {bizdate} owes {creditamount}, code: \"}'}]},"
            + "'refs': {" + REFS + "}, 'form': 'ocpos_creditauthcode', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.CreditAuthCodeEditPlugin'],"
            + "'params': {'Id': 1, 'salebranchid': 11, 'settleamount': 1234.5}, 'steps': [" + steps + "]}";
    }

    @Test
    void creditAuthCodeSendsACodeToThePickedAuthoriserAndAcceptsOnlyThatCode() {
        // The pick step closes the user list with sysuser 100 as the chosen authoriser.
        String pick = "{'closed': 'creditauthuserlistclose', 'record': {'sysuser': 100}}";
        // Rule type 1 with msgcheckaccess 1 sends by sms to user 100.
        JSONObject sent = Run.script(authCode("'ruletype': '1', 'msgcheckaccess': '1', 'verificationcodenum': '3'", pick));
        assertEquals("ocpos_creditauthuserlist", sent.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONObject message = sent.getJSONArray("sentMessages").getJSONObject(0);
        assertEquals("sms", message.getString("channel"));
        assertEquals("[100]", message.getString("userIds"));
        String content = message.getString("content");
        // creditamount shows the 1234.5 settleamount param to two places, not the order's 80,
        // followed by a six-digit code.
        assertTrue(content.matches("Bill SO1 of 2026-12-01 owes 1234.50, code: \\d{6}"), content);
        // The same six digits are kept in the page cache under a key made of authcode and the page
        // id.
        assertEquals(content.substring(content.length() - 6), sent.getJSONObject("pageCache").getString("authcodeocpos_creditauthcode-page"));
        // Rule type 2 reads the s-prefixed keys and sends over weixinqy; an empty code and a wrong
        // five-digit code are then refused in turn.
        JSONObject wrong = Run.script(authCode("'ruletype': '2', 'smsgcheckaccess': '3', 'sverificationcodenum': '9'",
            pick + ", {'set': 'authcode', 'value': ''}, {'click': 'btn_confirm'}, {'set': 'authcode', 'value': '12345'}, {'click': 'btn_confirm'}"));
        assertEquals("weixinqy", wrong.getJSONArray("sentMessages").getJSONObject(0).getString("channel"));
        assertEquals("请输入验证码。", wrong.getJSONArray("notifications").getJSONObject(1).getString("text"));
        assertEquals("验证码不正确。", wrong.getJSONArray("notifications").getJSONObject(2).getString("text"));
        // Neither refused attempt returns anything.
        assertNull(wrong.get("returned"));
    }
}
