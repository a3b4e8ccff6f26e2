/*
 * Exercises the member dialogs of the sale order, each run scripted through Run.script with seeded
 * entity data. form() wraps a single-form run with a fixed context of user 100 and org 10.
 * memberList, register and addresses build the seeded scripts for the member picker, the
 * registration form and the address editor. Each test then asserts on what gets saved, returned,
 * notified and displayed.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The member dialogs of the sale order: pick, register, add and edit addresses, consumption. */
class MemberDialogsTest {

    /**
     * Simple plugin class names are appended to this prefix to form the plugin's full class name.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.saleorder.show.member.";

    /**
     * more is placed before 'form', so when it is not empty it must end with a comma; params and
     * steps are inserted inside their braces and brackets.
     */
    private static String form(String form, String plugin, String params, String steps, String more) {
        return "{" + more + "'form': '" + form + "', 'kind': 'form', 'plugins': ['" + PKG + plugin + "'],"
            + "'context': {'userId': 100, 'orgId': 10}, 'params': {" + params + "}, 'steps': [" + steps + "]}";
    }

    /**
     * Users 7 and 10 are normal members (status '1') of split 5, user 8 belongs to split 6 and
     * user 9 has status '0'. User 7 owns two point accounts and user 10 owns one. params restricts
     * the list to split 5.
     */
    private static String memberList(String steps) {
        return "{'data': {'ocdbd_user': [{'id': 7, 'number': 'M7', 'name': 'Ann', 'shortmobile': '139', 'splitid': 5, 'userstatus': '1'},"
            + " {'id': 8, 'name': 'Ann', 'splitid': 6, 'userstatus': '1'}, {'id': 9, 'name': 'Ann', 'splitid': 5, 'userstatus': '0'},"
            + " {'id': 10, 'name': 'Bob', 'shortmobile': '136', 'splitid': 5, 'userstatus': '1'}],"
            + " 'ocdbd_mpointacct': [{'id': 1, 'user': 7, 'pointvalue': 30.0}, {'id': 2, 'user': 7, 'pointvalue': 12.5}, {'id': 3, 'user': 10, 'pointvalue': 9.0}]},"
            + "'form': 'ocdbd_user', 'kind': 'list', 'columns': 'id,name', 'lookUp': true, 'plugins': ['" + PKG + "MemberF7ListFormPlugin'],"
            + "'params': {'splitid': 5}, 'steps': [" + steps + "]}";
    }

    @Test
    void memberListFindsNormalMembersOfTheSplitAndReturnsTheChosenOneWithItsPoints() {
        // Filtering on the name shared by users 7, 8 and 9 leaves only user 7, because 8 is in
        // another split and 9 is not in status '1'.
        JSONObject result = Run.script(memberList("{'set': 'name', 'value': 'Ann'}, {'select': 'billlistap', 'rows': [0]}, {'click': 'btnok'}"));
        Run.same("[{\"id\":7,\"name\":\"Ann\"}]", result.getJSONObject("list").getString("rows"));
        JSONObject returned = result.getJSONObject("returned");
        assertEquals(7, returned.getJSONObject("member").getIntValue("id"));
        // 42.5 is the sum of user 7's two accounts, 30.0 + 12.5; user 10's account is not counted.
        assertEquals(42.5, returned.getDoubleValue("pointvalue"));
        assertEquals(0, returned.getIntValue("amountvalue"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void memberListWantsAConditionAndAChosenRowAndHandsOnARegisteredMember() {
        // Querying with no condition yields a tip and no rows, and ok with no row selected yields
        // a second tip. Register opens the registration form with split 5. The close with null
        // data leaves nothing returned, and the later close with 12 hands 12 back.
        JSONObject result = Run.script(memberList("{'click': 'btn_query'}, {'click': 'btnok'}, {'click': 'btn_register'},"
            + "{'closed': 'register', 'data': null}, {'closed': 'register', 'data': 12}"));
        assertEquals("[]", result.getJSONObject("list").getString("rows"));
        Run.same("[{\"type\":\"tip\",\"text\":\"请输入过滤条件。\"},{\"type\":\"tip\",\"text\":\"没有选中行\"}]", result.getString("notifications"));
        assertEquals("ocpos_registermember", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        assertEquals(5, result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getIntValue("splitid"));
        assertEquals(12, result.getIntValue("returned"));
    }

    /**
     * mobile and counselor vary per test. Store 11 lies in area 440300, the store parameters for
     * org 10 and branch 11 switch counselors on or off, channel user 31 links store 11 to system
     * user 100 (the context user), and user 8 already holds one mobile number.
     */
    private static String register(String mobile, boolean counselor) {
        return form("ocpos_registermember", "RegisterMemberEditPlugin", "'bizorgid': 10, 'salebranchid': 11, 'customerid': 3",
            "{'set': 'name', 'value': 'Cara'}, {'set': 'mobile', 'value': '" + mobile + "'}, {'set': 'sex', 'value': '2'},"
            + "{'set': 'birthday', 'value': '2000-02-03'}, {'set': 'splitid', 'value': 5}, {'set': 'detailedaddress', 'value': '5 Park Rd'}, {'op': 'register'}",
            "'data': {'ocdbd_channel': [{'id': 11, 'area': 440300}], 'ocdbd_usersplit': [{'id': 5, 'number': 'SP1'}],"
            + " 'ocpos_store_sysparam': [{'id': 1, 'org': 10, 'branch': 11, 'isenablecounselor': " + counselor + "}],"
            + " 'ocdbd_channeluser': [{'id': 31, 'owner': 11, 'sysuser': 100}], 'ocdbd_user': [{'id': 8, 'mobile': '13800000001'}]},"
            + "'refs': {'ocpos_registermember.splitid': 'ocdbd_usersplit'}, 'controls': {'customerid': 'FieldEdit'},");
    }

    @Test
    void registerSavesTheMemberWithTheStoresAreaAndTheCounselorOnDuty() {
        // The mobile carries a country prefix and dash; the saved value is expected to be only the
        // part after the dash.
        JSONObject result = Run.script(register("86-13800000002", true));
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0);
        assertEquals("ocdbd_user", saved.getString("entity"));
        JSONObject member = saved.getJSONObject("record");
        assertEquals("13800000002", member.getString("mobile"));
        // The district is never set in the steps; it comes from the area of store 11, the
        // salebranchid in params.
        assertEquals(440300, member.getIntValue("districtid"));
        assertEquals("2000-02-03", member.getString("birthday"));
        assertEquals("SP1", member.getString("splitnumber"));
        // With counselors enabled, the consultant is channel user 31, the one that store 11 links
        // to the logged-in user 100.
        assertEquals(31, member.getIntValue("consultantid"));
        assertEquals(100, member.getIntValue("creatorid"));
        // The register form's name and detailed address become a single address entry marked as
        // the default.
        JSONObject address = member.getJSONArray("ocdbd_user_addr_entry").getJSONObject(0);
        assertEquals("Cara 5 Park Rd true", address.getString("contact") + " " + address.getString("detailedaddress") + " " + address.getString("isdefault"));
        assertEquals(member.getIntValue("id"), result.getIntValue("returned"));
        // The customerid field is expected to lose its mustInput flag.
        assertEquals(false, result.getJSONObject("controls").getJSONObject("customerid").getBoolean("mustInput"));
    }

    @Test
    void registerOfAKnownMobileShowsTheServiceErrorAndNoCounselorWhenTheStoreHasNone() {
        // This mobile equals the one user 8 already holds, so the save is refused with a
        // notification and the form stays open. Counselors are disabled, so no consultant is
        // filled in (0).
        JSONObject result = Run.script(register("13800000001", false));
        assertEquals("手机号13800000001已注册会员。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(0, result.getJSONObject("model").getIntValue("consultantid"));
        assertEquals(false, result.getBooleanValue("closed"));
    }

    @Test
    void newAddressIsAddedToTheMemberAsItsDefaultAndReturned() {
        // Member 7 starts with one address, 51, which is the default; the new address is also
        // marked default before saving.
        JSONObject result = Run.script(form("ocpos_newvipaddr", "NewVipAddressFormPlugin", "'member': 7",
            "{'set': 'contact', 'value': 'Ann W'}, {'set': 'districtid', 'value': 440301}, {'set': 'detailedaddress', 'value': '2 Hill Rd'},"
            + "{'set': 'isdefault', 'value': true}, {'op': 'savedata'}",
            "'data': {'ocdbd_user': [{'id': 7, 'ocdbd_user_addr_entry': [{'id': 51, 'detailedaddress': '1 Sea Rd', 'isdefault': true}]}]},"
            + "'refs': {'ocpos_newvipaddr.member': 'ocdbd_user'},"));
        JSONArray rows = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("ocdbd_user_addr_entry");
        // Marking the new address default clears the old one, so exactly one default remains, and
        // the new entry is appended at index 1.
        assertEquals(false, rows.getJSONObject(0).getBoolean("isdefault"));
        assertEquals("Ann W", rows.getJSONObject(1).getString("contact"));
        assertEquals(true, rows.getJSONObject(1).getBoolean("isdefault"));
        // Only the detailed address and the district, as a string, are handed back.
        Run.same("{\"customeraddress\":\"2 Hill Rd\",\"admindivisionid\":\"440301\"}", result.getString("returned"));
    }

    private static String addresses(String steps) {
        // The member id 3000000001 is larger than the int maximum of 2147483647, so it must be
        // carried as a long. Address 51 starts as the default and address 52 does not.
        return form("ocpos_updatevipaddr", "UpdateVipAddressFormPlugin", "'member': 3000000001", steps,
            "'data': {'ocdbd_user': [{'id': 3000000001, 'ocdbd_user_addr_entry': ["
            + " {'id': 51, 'contact': 'Ann', 'phone': '139', 'districtid': 440300, 'detailedaddress': '1 Sea Rd', 'isdefault': true},"
            + " {'id': 52, 'contact': 'Ann W', 'phone': '138', 'districtid': 440301, 'detailedaddress': '2 Hill Rd', 'isdefault': false}]}]},"
            + "'entries': {'ocpos_updatevipaddr': {'entryentity': ['id', 'contact', 'phone', 'districtid', 'detailedaddress', 'isdefault']}},");
    }

    @Test
    void updateAddressesSavesTheEditsKeepsOneDefaultAndReturnsTheChosenAddress() {
        // Row 1 is made the default and given a new street, then selected and returned.
        JSONObject result = Run.script(addresses("{'set': 'isdefault', 'value': true, 'row': 1}, {'set': 'detailedaddress', 'value': '3 Hill Rd', 'row': 1},"
            + "{'select': 'entryentity', 'rows': [1]}, {'op': 'returndata'}"));
        JSONArray rows = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("ocdbd_user_addr_entry");
        // Row 0 loses its default flag, so the default is never held by two rows.
        assertEquals(false, rows.getJSONObject(0).getBoolean("isdefault"));
        assertEquals("3 Hill Rd", rows.getJSONObject(1).getString("detailedaddress"));
        assertEquals(true, rows.getJSONObject(1).getBoolean("isdefault"));
        // Unlike the new-address dialog, the returned object also carries the chosen row's contact
        // and phone.
        Run.same("{\"customeraddress\":\"3 Hill Rd\",\"admindivisionid\":\"440301\",\"customername\":\"Ann W\",\"customerphone\":\"138\"}",
            result.getString("returned"));
    }

    @Test
    void returningAnAddressWantsAChosenRowWhileSavingAloneClosesWithoutReturning() {
        // returndata with no selected row shows a notification and saves nothing.
        JSONObject kept = Run.script(addresses("{'op': 'returndata'}"));
        assertEquals("请选择所需的地址信息，如不需返回请点击保存数据。", kept.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("[]", kept.getString("saved"));
        // savedata alone writes the member once, closes, and leaves no returned key at all.
        JSONObject saved = Run.script(addresses("{'op': 'savedata'}"));
        assertEquals(null, saved.get("returned"));
        assertEquals(1, saved.getJSONArray("saved").size());
        assertTrue(saved.getBooleanValue("closed"));
    }

    @Test
    void consumptionListsTheMembersSalesAndReturnsInTheScopeNewestFirstWithAMaskedMobile() {
        // Member 7 is viewed from store 11 with query scope 'A'. Sales S1 (store 11) and S2 (store
        // 12) exist, along with the return T1 (store 11), whose amount is negative.
        JSONObject result = Run.script(form("ocpos_vipconsume", "VipConsumeDetailFormPlugin", "'member': 7, 'salebranchid': 11, 'bizorgid': 10", "",
            "'data': {'ocdbd_user': [{'id': 7, 'name': 'Ann', 'shortmobile': '13812345678'}], 'ocdbd_channel': [{'id': 11, 'name': 'Store A'}],"
            + " 'ocpos_store_sysparam': [{'id': 1, 'org': 10, 'branch': 11, 'queryvipconsumescope': 'A'}],"
            + " 'ocpos_saleorder': [{'id': 1, 'billno': 'S1', 'member': 7, 'salebranchid': 11, 'auditdate': '2026-12-01', 'goodsentryentity': [{'balamount': 10.0}]},"
            + "  {'id': 2, 'billno': 'S2', 'member': 7, 'salebranchid': 12, 'auditdate': '2026-12-02', 'goodsentryentity': [{'balamount': 5.0}]}],"
            + " 'ocpos_saleorder_return': [{'id': 3, 'billno': 'T1', 'member': 7, 'salebranchid': 11, 'auditdate': '2026-12-03', 'goodsentryentity': [{'balamount': -5.0}]}]},"
            + "'refs': {'ocpos_saleorder.member': 'ocdbd_user', 'ocpos_saleorder_return.member': 'ocdbd_user',"
            + " 'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder_return.salebranchid': 'ocdbd_channel'},"
            + "'entries': {'ocpos_vipconsume': {'entryentity': ['member', 'shortmobile', 'branch', 'orderbillno', 'balamount']}},"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // Two rows show that S2, sold at store 12, falls outside scope 'A' for store 11. The
        // return T1, the latest audited, is listed first.
        assertEquals(2, rows.size());
        assertEquals("T1", rows.getJSONObject(0).getString("orderbillno"));
        assertEquals(-5.0, rows.getJSONObject(0).getDoubleValue("balamount"));
        assertEquals("S1", rows.getJSONObject(1).getString("orderbillno"));
        // Only the first three and last four digits are kept: 13812345678 becomes 138****5678.
        assertEquals("138****5678", rows.getJSONObject(1).getString("shortmobile"));
        assertEquals("Store A", rows.getJSONObject(1).getString("branch"));
    }
}
