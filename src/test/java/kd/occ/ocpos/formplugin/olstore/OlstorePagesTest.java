/*
 * Drives the online-store mobile form plugins through scripted scenarios and checks the page
 * state, messages, opened forms and saved records they leave behind. Each test builds a
 * single-quoted JSON script with the form, its kind, the plugin class, seed data, context and a
 * list of user steps, passes it to Run.script, and reads fields of the returned JSON. The helpers
 * page, portal, addressEdit, search and member fix the seed data so that each test varies only
 * steps, parameters or context. The CONFIG row is shared by most scenarios, so its values recur in
 * many assertions.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class OlstorePagesTest {

    /**
     * One store configuration row, written as a bare data entry without braces so it can be joined
     * with other tables by a comma. Its values are referenced throughout: storeid 11 resolves
     * through refs to channel 11 in portal, and privacypolicy is empty while agreement and
     * prestoresetting are set, which decides which panels the account setting test expects to be
     * hidden.
     */
    private static final String CONFIG = "'ocpos_olstoreconfig': [{'id': 1, 'name': 'Tea Shop', 'logo': '/logo.png', 'appid': 'wx01', 'appsecret': 's3',"
        + " 'storeid': 11, 'agreement': 'Be nice', 'privacypolicy': '', 'prestoresetting': 'Tickets'}]";

    /**
     * Wraps data and context in braces, so callers pass comma-separated entries and an empty
     * string gives an empty object. The plugin is a simple class name appended to the olstore
     * package, and steps are step objects joined into a list.
     */
    private static JSONObject page(String data, String context, String form, String plugin, String steps) {
        return Run.script("{'data': {" + data + "}, 'context': {" + context + "}, 'form': '" + form + "', 'kind': 'ext-bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    /**
     * Seed data is chosen so every lookup can be traced: channel 11 sells through org 20 and
     * channel 12 through org 30, the system parameter for org 30 and branch 12 enables counselors,
     * and channel user 77 of channel 12 is sysuser 100, matching context userId 100. Cache entry
     * p1 holds guide 801 and store 12. Only the portal part of the result is returned.
     */
    private static JSONObject portal(String request) {
        return Run.script("{'data': {" + CONFIG + ", 'ocdbd_channel': [{'id': 11, 'saleorg': 20}, {'id': 12, 'saleorg': 30}],"
            + "'bos_org': [{'id': 20}, {'id': 30}], 'ocpos_store_sysparam': [{'id': 1, 'org': 30, 'branch': 12, 'isenablecounselor': true}],"
            + "'ocdbd_channeluser': [{'id': 77, 'owner': 12, 'sysuser': 100}]},"
            + "'refs': {'ocdbd_channel.saleorg': 'bos_org', 'ocpos_olstoreconfig.storeid': 'ocdbd_channel'},"
            + "'context': {'memberId': 5, 'userId': 100}, 'cache': {'ocpos': {'p1': {'guideid': '801', 'storeid': '12', 'sourceviewid': 'brokerview'}}},"
            + "'request': {'eventparam': " + request + "}, 'form': 'store', 'kind': 'portal', 'portalNumber': 'store', 'register': true,"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.OlstorePortalGateWay']}").getJSONObject("portal");
    }

    @Test
    void loginPromptShowsTheStoreAndEnablesLoginOnceTheAgreementIsTicked() {
        // Ticking checkdeal off and then on leaves it ticked, so the final state must enable the
        // login button; the agreement click contributes the agreement text as the single message.
        JSONObject result = page(CONFIG, "", "ocpos_login_prompt", "LoginPrompt",
            "{'click': 'agreement'}, {'change': 'checkdeal', 'value': false}, {'change': 'checkdeal', 'value': true}");
        assertEquals("Tea Shop", result.getJSONObject("model").getString("storename"));
        assertEquals("/logo.png", result.getJSONObject("page").getJSONObject("values").getString("storeimg"));
        assertEquals("[\"Be nice\"]", result.getString("messages"));
        assertFalse(result.getJSONObject("page").getJSONObject("disabled").getBooleanValue("loginbutton"));
    }

    @Test
    void grantPageOpensTheLoginPromptWithoutHistoryOrTheUserPage() {
        // The forms array is read in the order the two clicks open them: grant first, then
        // ungrant.
        JSONObject result = page(CONFIG, "", "ocpos_mpgrant", "OlsMpgrant", "{'click': 'grant'}, {'click': 'ungrant'}");
        assertEquals("Tea Shop", result.getJSONObject("page").getJSONObject("values").getString("storetitle"));
        JSONArray forms = result.getJSONArray("forms");
        assertEquals("ocpos_login_prompt", forms.getJSONObject(0).getString("viewId"));
        assertFalse(forms.getJSONObject(0).getBooleanValue("enableHistory"));
        assertEquals("ocpos_userinfom", forms.getJSONObject(1).getString("viewId"));
    }

    @Test
    void locationPageNamesTheStoreAndGoesBackToTheIndexWithTheFlagReset() {
        JSONObject result = page(CONFIG, "", "ocpos_authorized_location", "PosAuthorizedLocation", "{'click': 'recommendstore'}");
        assertEquals("Tea Shop", result.getJSONObject("pageView").getString("name"));
        // The flag is stored as the string "0", not a number.
        assertEquals("0", result.getJSONObject("localStorage").getString("istriggeronLocation"));
        JSONObject index = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_index", index.getString("viewId"));
        assertEquals("ocpos_authorized_location", index.getJSONObject("params").getString("sourceviewid"));
        // With no configuration rows the page view name is absent rather than an empty string.
        assertNull(page("", "", "ocpos_authorized_location", "PosAuthorizedLocation", "").getJSONObject("pageView").get("name"));
    }

    @Test
    void accountSettingShowsTheMembersWechatNameAndTheConfiguredAgreements() {
        // The WeChat user row matches CONFIG's appid wx01 and user 5, the context memberId, so its
        // nickname and avatar fill the model.
        String wechat = CONFIG + ", 'ocdbd_wechatuser': [{'id': 9, 'appid': 'wx01', 'user': 5, 'nickname': 'Ann', 'avatarurl': '/a.png'}]";
        JSONObject result = page(wechat, "'memberId': 5", "ocpos_accountsetting", "PosAccountSettingPlugin", "{'click': 'username'}");
        assertEquals("Ann", result.getJSONObject("model").getString("username"));
        assertEquals("/a.png", result.getJSONObject("model").getString("userimage"));
        JSONObject hidden = result.getJSONObject("page").getJSONObject("hidden");
        // Run.same compares the whole flag map, so no extra or missing panel key is allowed. Only
        // privacypolicypanel is hidden, because privacypolicy is the one empty text in CONFIG.
        Run.same("{\"loginstatus\":false,\"ticketagreementpanel\":false,\"useragreementpanel\":false,\"privacypolicypanel\":true,\"exit\":false}",
            hidden.toJSONString());
        assertEquals("ocpos_membereditm", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    @Test
    void accountSettingKeepsTheGuestFaceForAnUnknownWechatUserAndAfterLogout() {
        // Member 6 has no WeChat user row, so the model keeps the fixed guest label and the exit
        // control stays visible.
        JSONObject unknown = page(CONFIG, "'memberId': 6", "ocpos_accountsetting", "PosAccountSettingPlugin", "");
        assertEquals("点击登录账户", unknown.getJSONObject("model").getString("username"));
        assertFalse(unknown.getJSONObject("page").getJSONObject("hidden").getBooleanValue("exit"));
        JSONObject out = page(CONFIG, "'memberId': 6", "ocpos_accountsetting", "PosAccountSettingPlugin", "{'click': 'exit'}");
        // After exit the context member is cleared to 0, the page is refreshed exactly once and
        // the exit control is hidden.
        assertEquals(0, out.getIntValue("memberId"));
        assertEquals(1, out.getIntValue("refreshed"));
        assertTrue(out.getJSONObject("page").getJSONObject("hidden").getBooleanValue("exit"));
    }

    @Test
    void addressListShowsTheMembersAddressesAndDeletesOrImportsOneOrTheEmptyPanel() {
        // Member 5 has address 51, not default, and address 52, the default, both in division 303,
        // whose chain runs 303 to 302 to 301. The steps open row 1 for editing, delete row 0, then
        // import an address whose province, city and county names GD, SZ and NS must resolve to
        // division 303.
        JSONObject result = Run.script("{'data': {'ocdbd_user': [{'id': 5, 'ocdbd_user_addr_entry': ["
            + "{'id': 51, 'contact': 'Ann', 'phone': '138', 'districtid': 303, 'detailedaddress': '1 Rd', 'isdefault': false},"
            + "{'id': 52, 'contact': 'Bo', 'phone': '139', 'districtid': 303, 'detailedaddress': '2 Rd', 'isdefault': true}]}],"
            + "'bd_country': [{'id': 1, 'name': '中国'}], 'bd_admindivision': [{'id': 301, 'name': 'GD', 'country': 1},"
            + "{'id': 302, 'name': 'SZ', 'parent': 301, 'country': 1}, {'id': 303, 'name': 'NS', 'fullname': 'GD-SZ-NS ', 'parent': 302, 'country': 1}]},"
            + "'refs': {'bd_admindivision.parent': 'bd_admindivision', 'bd_admindivision.country': 'bd_country'},"
            + "'context': {'memberId': 5}, 'form': 'ocpos_deliveryaddresslistm', 'kind': 'ext-list',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.DeliveryAddressListMobPlugin'], 'steps': [{'click': 'editimage', 'row': 1},"
            + "{'click': 'delbtn', 'row': 0}, {'custom': 'importwxaddr', 'eventParam': {'custom': {'value': {'provinceName': 'GD',"
            + "'cityName': 'SZ', 'countyName': 'NS', 'userName': 'Cy', 'telNumber': '137', 'detailInfo': '3 Rd'}}}}]}");
        JSONArray rows = result.getJSONArray("list");
        assertEquals(1, rows.size());
        // The expected text is division 303's fullname with its trailing space, 'GD-SZ-NS ',
        // followed by '2 Rd'; the single space comes from the fullname itself.
        assertEquals("GD-SZ-NS 2 Rd", rows.getJSONObject(0).getString("address"));
        // default#0 is shown because the remaining row is the default address 52. The list and
        // empty-panel flags are read as they stand after all the steps have run.
        Run.same("{\"default#0\":false,\"addressList\":false,\"address_none_panel\":true}",
            result.getJSONObject("page").getJSONObject("hidden").toJSONString());
        // The delete step adds the only message.
        assertEquals("[\"删除地址成功!\"]", result.getString("messages"));
        JSONArray forms = result.getJSONArray("forms");
        // Editing row 1 passes the row id 52 as a string, and the import passes the resolved
        // division id 303 as a string.
        assertEquals("52", forms.getJSONObject(0).getJSONObject("params").getString("id"));
        assertEquals("303", forms.getJSONObject(1).getJSONObject("params").getString("adminDivisionId"));
        // The deletion is persisted: the saved user keeps one address entry out of two.
        assertEquals(1, result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("ocdbd_user_addr_entry").size());
        // Member 7 has no ocdbd_user row, so the list is empty and the address list is hidden.
        JSONObject none = Run.script("{'data': {'ocdbd_user': [{'id': 5}]}, 'context': {'memberId': 7}, 'form': 'ocpos_deliveryaddresslistm',"
            + "'kind': 'ext-list', 'plugins': ['kd.occ.ocpos.formplugin.olstore.DeliveryAddressListMobPlugin']}");
        assertEquals(0, none.getJSONArray("list").size());
        assertTrue(none.getJSONObject("page").getJSONObject("hidden").getBooleanValue("addressList"));
    }

    private static JSONObject addressEdit(String params, String steps) {
        // Address 51 is complete and 52 is the default with only a contact. The one address type,
        // 9, has number shippingaddress. linkman, linkphone and address are declared required, and
        // params is spliced into the form parameters.
        return Run.script("{'data': {'ocdbd_user': [{'id': 5, 'ocdbd_user_addr_entry': [{'id': 51, 'contact': 'Ann', 'phone': '13800000000',"
            + "'districtid': 303, 'detailedaddress': '1 Rd'}, {'id': 52, 'contact': 'Bo', 'isdefault': true}]}],"
            + "'ocdbd_addresstype': [{'id': 9, 'number': 'shippingaddress'}]}, 'context': {'memberId': 5},"
            + "'required': ['linkman', 'linkphone', 'address'], 'form': 'ocpos_deliveryaddresseditm', 'kind': 'ext-bill', 'params': {" + params + "},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.DeliveryAddressEditMobPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void addressEditUpdatesTheStoredAddressAsTheOnlyDefaultAndGoesBack() {
        // Opening with id 51 loads that row into the model, so the edit updates 51 instead of
        // adding a row.
        JSONObject result = addressEdit("'id': '51', 'sourceviewid': 'ocpos_memberaddressm'",
            "{'change': 'linkphone', 'value': '13712345678'}, {'change': 'isdefaultaddr', 'value': true}, {'click': 'savebtn'}");
        assertEquals("Ann", result.getJSONObject("model").getString("linkman"));
        assertEquals("[\"更新成功。\"]", result.getString("messages"));
        assertTrue(result.getBooleanValue("closed"));
        JSONArray rows = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getJSONArray("ocdbd_user_addr_entry");
        assertEquals("13712345678", rows.getJSONObject(0).getString("phone"));
        // The saved row takes address type 9, the shippingaddress type.
        assertEquals(9, rows.getJSONObject(0).getIntValue("addresstypeid"));
        assertTrue(rows.getJSONObject(0).getBooleanValue("isdefault"));
        // Marking 51 as default clears the flag on 52, so exactly one default remains.
        assertFalse(rows.getJSONObject(1).getBooleanValue("isdefault"));
    }

    @Test
    void addressEditAddsAnImportedAddressOnlyOnceFilledAndWithAMobileNumber() {
        // Import parameters give division 303, name Cy, telephone 12345 and an empty detail. The
        // four saves fail, fail, add and update in turn.
        JSONObject result = addressEdit("'adminDivisionId': '303', 'userName': 'Cy', 'telNumber': '12345', 'detailInfo': ''",
            "{'click': 'savebtn'}, {'change': 'address', 'value': '3 Rd'}, {'click': 'savebtn'},"
            + "{'change': 'linkphone', 'value': '13712345678'}, {'click': 'savebtn'}, {'click': 'savebtn'}");
        // The first save stops on the empty required address, naming the field key. The second
        // stops because 12345 is not a valid mobile number. The third adds the row, and the fourth
        // updates it because the model now holds its addressid.
        assertEquals("[\"请填写address\",\"手机格式不正确，请检查。\",\"保存成功。\",\"更新成功。\"]", result.getString("messages"));
        JSONArray saved = result.getJSONArray("saved");
        JSONArray rows = saved.getJSONObject(saved.size() - 1).getJSONObject("record").getJSONArray("ocdbd_user_addr_entry");
        // Rows 51, 52 and the new entry; the repeated save did not add a fourth row.
        assertEquals(3, rows.size());
        assertEquals(rows.getJSONObject(2).get("id"), result.getJSONObject("model").get("addressid"));
        // The list form is the second opened form.
        assertEquals("ocpos_deliveryaddresslistm", result.getJSONArray("forms").getJSONObject(1).getString("viewId"));
    }

    private static JSONObject search(String more) {
        // storeinfo is itself a JSON string with id 11 inside localStorage; more is appended as
        // further top-level entries.
        return Run.script("{'form': 'ocpos_search', 'kind': 'ext-bill', 'localStorage': {'storeinfo': '{\\'id\\': 11}'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.OlsSearchPlugin'], " + more + "}");
    }

    @Test
    void searchFromTheBrandPageHandsTheKeywordBackAndCloses() {
        // Opened from the brand page with a matching sourceviewid, a search writes the keyword and
        // a one-entry history to local storage, refreshes the parent once and closes, without
        // opening a form.
        JSONObject result = search("'parent': {'form': 'ocpos_brand_select', 'kind': 'ext-bill'}, 'params': {'sourceviewid': 'ocpos_brand_select'},"
            + "'steps': [{'search': {'search': 'tea'}}]");
        assertEquals("tea", result.getJSONObject("localStorage").getString("keyword"));
        Run.same("[{\"name\":\"tea\"}]", result.getJSONObject("localStorage").getString("searchhistory"));
        assertEquals(1, result.getIntValue("refreshed"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void searchOnOpeningShowsTheBrandPageOfTheStoreButABlankKeywordDoesNothing() {
        // A search passed in at opening opens the brand page instead, with the keyword and
        // customerid 11 taken from storeinfo, as a string.
        JSONObject brand = search("'eventParam': {'search': 'milk'}").getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_brand_select", brand.getString("viewId"));
        assertEquals("milk", brand.getJSONObject("params").getString("keyword"));
        assertEquals("11", brand.getJSONObject("params").getString("customerid"));
        // A keyword of one space counts as blank: no form is opened and no history is written.
        JSONObject blank = search("'steps': [{'search': {'search': ' '}}]");
        assertEquals(0, blank.getJSONArray("forms").size());
        assertNull(blank.getJSONObject("localStorage").get("searchhistory"));
    }

    private static JSONObject member(String form, String plugin, String birthday, String steps) {
        // birthday is spliced in before viplevelid, so a non-empty value must end with a comma and
        // space. Member 5 has occupation 41 and level 3; point accounts give user 5 the values 10
        // and 2.5, and user 6 the value 7. birthdate is declared a Date control.
        return Run.script("{'data': {'ocdbd_user': [{'id': 5, 'name': 'Ann', 'mobile': '138', 'sex': 2, 'occupationid': 41, " + birthday
            + "'viplevelid': 3}], 'ocdbd_viplevel': [{'id': 3, 'name': 'Gold'}], 'bd_occupation': [{'id': 41, 'group': 1}, {'id': 42, 'group': 926705082425274368}],"
            + "'ocdbd_mpointacct': [{'id': 1, 'user': 5, 'pointvalue': 10}, {'id': 2, 'user': 5, 'pointvalue': 2.5}, {'id': 3, 'user': 6, 'pointvalue': 7}], " + CONFIG + "},"
            + "'refs': {'ocdbd_user.viplevelid': 'ocdbd_viplevel', 'ocdbd_user.occupationid': 'bd_occupation', 'ocpos_membereditm.occupation': 'bd_occupation'},"
            + "'context': {'memberId': 5}, 'controls': {'birthdate': 'Date'}, 'form': '" + form + "', 'kind': 'ext-bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void memberCardShowsLevelPointsAndTheMobileAsCodeNumber() {
        JSONObject result = member("ocpos_membercardm", "MemberCardMobPlugin", "", "{'click': 'membercode'}");
        JSONObject values = result.getJSONObject("page").getJSONObject("values");
        assertEquals("Gold", values.getString("level1"));
        // 10 + 2.5 = 12.5 from user 5's two accounts; user 6's 7 is excluded.
        assertEquals("12.5", values.getString("point"));
        assertEquals("Tea Shop", values.getString("appname"));
        // Clicking membercode opens a form with the mobile 138 as phoneNumber.
        assertEquals("138", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("phoneNumber"));
    }

    @Test
    void memberEditSavesAValidEmailAndLocksAStoredBirthday() {
        JSONObject result = member("ocpos_membereditm", "OlsMemberEditPlugin", "'birthday': '1990-05-06', ",
            "{'change': 'email', 'value': 'bad'}, {'click': 'savebtn'}, {'f7': 'occupation'}, {'change': 'occupation', 'value': 42},"
            + "{'change': 'email', 'value': 'ann@tea.cn'}, {'click': 'savebtn'}");
        // The bad email blocks the first save with no record written; the valid one saves.
        assertEquals("[\"保存失败,邮箱格式不正确。\",\"保存成功。\"]", result.getString("messages"));
        // A stored birthday locks the birthdate control.
        assertTrue(result.getJSONObject("controls").getJSONObject("birthdate").getBooleanValue("disable"));
        // Of occupations 41 and 42, only 42 is offered in the selection.
        assertEquals("[42]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("ann@tea.cn", saved.getString("email"));
        // The occupation changed after the selection is saved as a reference to row 42.
        assertEquals(42, saved.getJSONObject("occupationid").getIntValue("id"));
        // The date-only birthday is saved with a midnight time.
        assertEquals("1990-05-06 00:00:00", saved.getString("birthday"));
    }

    @Test
    void memberEditRefusesAFutureBirthdayAndOffersADefaultOne() {
        JSONObject result = member("ocpos_membereditm", "OlsMemberEditPlugin", "",
            "{'change': 'birthdate', 'value': '2999-01-01'}, {'click': 'savebtn'}");
        // With no stored birthday the control stays editable.
        assertFalse(result.getJSONObject("controls").getJSONObject("birthdate").getBooleanValue("disable"));
        assertEquals("[\"保存失败,生日不能大于当前时间。\"]", result.getString("messages"));
        // The future date blocks the save, so nothing is persisted.
        assertEquals(0, result.getJSONArray("saved").size());
        JSONObject unchanged = member("ocpos_membereditm", "OlsMemberEditPlugin", "", "");
        // With no birthday and no steps, the model is given 1990-01-01 at midnight.
        assertEquals("1990-01-01 00:00:00", unchanged.getJSONObject("model").getString("birthdate"));
    }

    @Test
    void ticketPayCompleteHandsTheBillAndTicketOnAndGoesBackToTheOrderList() {
        // goorder, usenow and goHistory each open one form, in that order. billId and ticketId are
        // strings.
        JSONArray forms = Run.script("{'form': 'ocpos_ticketorder_paycomplete', 'kind': 'ext-bill', 'params': {'billId': '700', 'ticketId': '71'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.OcposTicketOrderPayCompletePlugin'],"
            + "'steps': [{'click': 'goorder'}, {'click': 'usenow'}, {'goHistory': true}]}").getJSONArray("forms");
        assertEquals("ocpos_ticketorder_info", forms.getJSONObject(0).getString("viewId"));
        // usenow forwards both ids unchanged.
        Run.same("{\"billId\":\"700\",\"ticketId\":\"71\"}", forms.getJSONObject(1).getString("params"));
        assertEquals("ocpos_ticketorder_list", forms.getJSONObject(2).getString("viewId"));
        // goHistory opens the order list with empty params.
        assertEquals("{}", forms.getJSONObject(2).getString("params"));
    }

    @Test
    void portalRegistersAGuideSharedMemberAtTheSharedStoreWithItsConsultant() {
        // paramid p1 selects the cached guide 801 and store 12. Channel 12 sells through org 30,
        // which the system parameter for branch 12 also uses, and channel user 77 of channel 12
        // matches userId 100.
        JSONObject shared = portal("{'LocalStorage': {'paramid': 'p1'}, 'customparam': {}}");
        assertTrue(shared.getBooleanValue("role"));
        assertEquals("wx01", shared.getString("appId"));
        assertEquals(30, shared.getIntValue("orgId"));
        JSONObject register = shared.getJSONObject("register");
        assertEquals(801, register.getIntValue("agentId"));
        // A cached share records the guide as agent only, with no developer.
        assertNull(register.get("developerId"));
        assertEquals(12, register.getIntValue("channelId"));
        assertEquals(77, register.getIntValue("consultantId"));
    }

    @Test
    void portalTakesTheInvitingGuideOrElseTheConfiguredStore() {
        // Without a paramid the invitation's guide 802 becomes the developer and store 11 the
        // channel. No consultant is set: channel user 77 belongs to channel 12, not channel 11.
        JSONObject invited = portal("{'LocalStorage': {}, 'customparam': {'guideid': '802', 'storeid': '11'}}").getJSONObject("register");
        assertEquals(802, invited.getIntValue("developerId"));
        assertEquals(11, invited.getIntValue("channelId"));
        assertNull(invited.get("consultantId"));
        // With no guide or store given, the configured store 11 is used, whose sales org 20
        // becomes both the portal org and the registration org.
        JSONObject plain = portal("{'LocalStorage': {}, 'customparam': {}}");
        assertEquals(20, plain.getIntValue("orgId"));
        assertEquals(20, plain.getJSONObject("register").getIntValue("orgId"));
    }
}
