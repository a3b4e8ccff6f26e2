/*
 * Drives the online-store member pages through host.Run scripts and checks what each page plugin
 * puts out. Each test builds a script holding seeded table rows, the session context, URL params
 * and a list of user steps such as clicks, value changes, row selects, searches and menu level
 * clicks. It then reads back the page model, hidden and disabled flags, the forms opened, messages
 * shown, records saved, share buttons and local storage. The expected values follow from the
 * seeded rows, so a change to a plugin's filtering, sorting or formatting shows up as a changed
 * count, order or string.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class OlstoreMemberPagesTest {

    /**
     * Runs one ext-bill page with the given rows, context, params and steps; the refs let
     * ticket-publish rows resolve their invitation and ticket references, which the invitation
     * tests need in order to find a member's joined ticket.
     */
    private static JSONObject page(String data, String context, String form, String plugin, String params, String steps) {
        return Run.script("{'data': {" + data + "}, 'refs': {'ocgcm_ticketspublish.olinvitateid': 'ocdbd_olinvitate',"
            + "'ocgcm_ticketspublish.ticketid': 'ocdbd_ticketinfo'}, 'context': {" + context + "}, 'form': '" + form + "', 'kind': 'ext-bill',"
            + "'params': {" + params + "}, 'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void mineInfoBlanksThePhoneAndPrivacyPolicyBreaksLines() {
        // With no member in the context, the phone field comes back as an empty string, not null.
        assertEquals("", page("", "", "ocpos_mineinfo", "PosMineInfoPlugin", "", "").getJSONObject("model").getString("tel"));
        // The newline in the stored privacy policy must come back as an HTML line break so the
        // mobile page shows two lines.
        JSONObject policy = page("'ocpos_olstoreconfig': [{'id': 1, 'privacypolicy': 'One\\nTwo'}]", "", "ocpos_privacypolicy", "PosPrivacyPolicyPlugin", "", "");
        assertEquals("One<br/>Two", policy.getJSONObject("model").getString("privacypolicy"));
    }

    /**
     * Three rights: R1 has a picture and description, R2 has an empty description, and R3 is
     * disabled with enable '0'; channel 12 is the store that the share params point at.
     */
    private static final String RIGHTS = "'ocdbd_rideclare': [{'id': 1, 'number': 'R1', 'name': 'Free tea', 'picture': 'r1.png', 'description': 'One a week',"
        + "'status': 'C', 'enable': '1'}, {'id': 2, 'number': 'R2', 'name': 'Gift', 'description': '', 'status': 'C', 'enable': '1'},"
        + "{'id': 3, 'number': 'R3', 'name': 'Off', 'status': 'C', 'enable': '0'}], 'ocdbd_channel': [{'id': 12, 'name': 'North'}]";

    @Test
    void receiveMemberListsEveryRightAndOpensTheBooking() {
        JSONObject result = Run.script("{'data': {" + RIGHTS + "}, 'form': 'ocpos_receivemember', 'kind': 'ext-list',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosReceiveMemberPlugin'], 'steps': [{'click': 'preolinvitation'}]}");
        JSONArray rows = result.getJSONArray("list");
        // All three rights are listed, including the disabled R3, so this list does not filter on
        // enable.
        assertEquals(3, rows.size());
        // The row id is taken from the right's number, not from its numeric id.
        assertEquals("R1", rows.getJSONObject(0).getString("id"));
        // A stored picture name gets the /fileserver/ prefix.
        assertEquals("/fileserver/r1.png", rows.getJSONObject(0).getString("picture"));
        assertEquals("ocpos_ticketorder_pay", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    @Test
    void memberRightShowsEnabledRightsTheMemberAndAGuidesShareAndCountsTheClick() {
        JSONObject result = page(RIGHTS, "'memberId': 5, 'user': {'id': 5, 'nickname': 'Ann', 'headimage': '/a.png'}", "ocpos_member_right",
            "PosMemberRightPlugin", "'storeid': '12', 'guideid': '801', 'billno': 'MR1'", "{'click': 'right_des', 'row': 0, 'entry': 'contentList'}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("Ann", model.getString("username"));
        // Only R1 and R2 are enabled, so two of the three rights reach contentList.
        assertEquals(2, model.getJSONArray("contentList").size());
        // Row 1 is Gift, whose description is empty, so its description button is hidden.
        assertEquals(true, result.getJSONObject("page").getJSONObject("hidden").get("right_des#1"));
        // The share URL carries the storeid, guideid and billno params forward so a later visitor
        // lands on the same page with the same guide.
        assertEquals("/layout/AppMain/AppMain?viewId=ocpos_member_right&sourceviewid=sharebutton&storeid=12&guideid=801&billno=MR1",
            result.getJSONObject("page").getJSONObject("shares").getJSONObject("sharebutton").getString("url"));
        // Store 12 from the params is looked up in the channel table, and its id is kept as a
        // string here.
        Run.same("{\"name\":\"North\",\"id\":\"12\"}", result.getJSONObject("localStorage").getString("storeinfo"));
        // Clicking the description of row 0 shows R1's description as a message.
        assertEquals("One a week", result.getJSONArray("messages").getJSONObject(0).getString("text"));
        // A record with the share's bill number MR1 is saved, and that record is how the click is
        // counted.
        assertEquals("MR1", result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("billno"));
    }

    /**
     * Runs the point list for member 5 with two business types, 7 and 8, and a switch tab bar for
     * point types; data is spliced inside the detail array, so a caller can close it and add
     * further tables.
     */
    private static JSONObject points(String data, String steps) {
        return Run.script("{'data': {'ocdbd_mpointbiztype': [{'id': 7, 'name': 'Buy'}, {'id': 8, 'name': 'Redeem'}], 'ocdbd_mpointdetail': [" + data + "]},"
            + "'context': {'memberId': 5}, 'controls': {'pointtypelist': 'SwitchTabBar'}, 'form': 'ocpos_pointlist', 'kind': 'ext-bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosPointListPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void pointListShowsEachTypesTotalAndTheLedgerOfThePickedType() {
        JSONObject result = points("{'id': 1, 'user': 5, 'pointtype': 1, 'pointbiztype': 7, 'billno': 'SO1', 'changesign': 'A', 'qty': 12, 'transactiontime': '2026-12-01'},"
            + "{'id': 2, 'user': 5, 'pointtype': 1, 'pointbiztype': 8, 'billno': 'RD1', 'changesign': 'B', 'qty': 2, 'transactiontime': '2026-12-05'},"
            + "{'id': 3, 'user': 6, 'pointtype': 2, 'pointbiztype': 7, 'billno': 'SO3', 'changesign': 'A', 'qty': 9, 'transactiontime': '2026-12-03'}],"
            + "'ocdbd_mpointacct': [{'id': 1, 'user': 5, 'pointtype': 1, 'pointvalue': 10}, {'id': 2, 'user': 5, 'pointtype': 2, 'pointvalue': 3}],"
            + "'ocdbd_mpointtype': [{'id': 1, 'name': 'Shop', 'enable': '1'}, {'id': 2, 'name': 'Game', 'enable': '1'}",
            "{'change': 'pointtypelist', 'value': '2'}, {'click': 'pointtypelist'}");
        // Tab index 1 is used for Shop, so something always comes before the point-type tabs.
        JSONArray tabs = result.getJSONObject("controls").getJSONObject("pointtypelist").getJSONArray("children");
        // Each tab name carries that type's account balance in full-width brackets, here 10 for
        // type 1.
        assertEquals("Shop（10）", tabs.getJSONObject(1).getString("name"));
        // The total adds every account of member 5 across types: 10 plus 3 gives 13.
        assertEquals("13", result.getJSONObject("model").getString("pointnumber"));
        // Type 2 was picked, and its only detail row belongs to user 6, so member 5's ledger for
        // it is empty.
        assertEquals(0, result.getJSONObject("model").getJSONArray("pointlist").size());
        // An empty ledger hides the list and shows the no-data picture and tip.
        Run.same("{\"pointlist\":true,\"nonepic\":false,\"nonetip\":false}", result.getJSONObject("page").getString("hidden"));
        // This run has no account or type tables, and its single detail row has no pointtype, yet
        // it still reaches the list because no type has been picked.
        JSONArray all = points("{'id': 1, 'user': 5, 'pointbiztype': 8, 'billno': 'RD1', 'changesign': 'B', 'qty': 2, 'transactiontime': '2026-12-05'}", "")
            .getJSONObject("model").getJSONArray("pointlist");
        // Change sign B turns qty 2 into "-2", type 8 resolves to Redeem, and the date-only time
        // gains a 00:00:00 time part.
        Run.same("{\"name\":\"Redeem\",\"billno\":\"RD1\",\"point\":\"-2\",\"transactiontime\":\"2026-12-05 00:00:00\"}", all.getString(0));
    }

    /**
     * Promotion 61 is audited and still running, 62 is audited but already ended, and 63 is in
     * draft status A.
     */
    private static final String PROMOTES = "'ocdbd_market_promote': [{'id': 61, 'name': 'Spring', 'subjectpic': 's.png', 'description_tag': '<p>Buy</p>',"
        + "'status': 'C', 'enable': '1', 'starttime': '2026-01-01', 'endtime': '2099-01-01'},"
        + "{'id': 62, 'name': 'Old', 'status': 'C', 'enable': '1', 'starttime': '2020-01-01', 'endtime': '2020-02-01'},"
        + "{'id': 63, 'name': 'Draft', 'status': 'A', 'enable': '1', 'starttime': '2026-01-01', 'endtime': '2099-01-01'}], 'ocdbd_channel': [{'id': 12, 'name': 'North'}]";

    @Test
    void promotionListShowsRunningAuditedPromotionsAndOpensThePicked() {
        JSONObject result = Run.script("{'data': {" + PROMOTES + "}, 'form': 'ocpos_promotion', 'kind': 'ext-list',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosPromotionListPlugin'], 'steps': [{'select': 'promotionlist', 'rows': [0]}, {'click': 'promotionpanel'}]}");
        JSONArray rows = result.getJSONArray("list");
        // Only 61 passes both the audited-status check and the time window.
        assertEquals(1, rows.size());
        // The end time is shown as a date only.
        assertEquals("2099-01-01", rows.getJSONObject(0).getString("promotionendtime"));
        // Opening the selected promotion passes only its id.
        Run.same("{\"promotionid\":\"61\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
        // With no data at all, the page swaps the scrolling list for the empty panel.
        JSONObject none = Run.script("{'form': 'ocpos_promotion', 'kind': 'ext-list', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosPromotionListPlugin']}");
        Run.same("{\"promotionList_scroller\":true,\"promotion_none_panel\":false}", none.getJSONObject("page").getString("hidden"));
    }

    @Test
    void promotionInfoFromAGuidesShareSetsTheStoreCountsTheClickAndAsksAGuestToLogIn() {
        // The page gets only a paramid; the promotion, bill, guide and store come from the cached
        // ocpos entry stored under that key.
        JSONObject result = Run.script("{'data': {" + PROMOTES + "}, 'cache': {'ocpos': {'p1': {'promotionid': '61', 'billno': 'MP1', 'guideid': '801', 'storeid': '12'}}},"
            + "'form': 'ocpos_promotion_info', 'kind': 'ext-bill', 'params': {'paramid': 'p1'}, 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosPromotionInfoPlugin'],"
            + "'steps': [{'click': 'share'}]}");
        // The promotion's HTML description goes into the model unchanged.
        assertEquals("<p>Buy</p>", result.getJSONObject("model").getString("promotioninfo"));
        JSONObject share = result.getJSONObject("page").getJSONObject("shares").getJSONObject("sharebutton");
        // This share URL carries only the promotion and store, unlike the member-right share,
        // which also passes the guide and bill.
        assertEquals("?viewId=ocpos_promotion_info&promotionid=61&storeid=12", share.getString("url"));
        assertEquals("/fileserver/s.png", share.getString("picture"));
        Run.same("{\"name\":\"North\",\"id\":\"12\"}", result.getJSONObject("localStorage").getString("storeinfo"));
        // The bill number from the cache, MP1, goes into the saved click record.
        assertEquals("MP1", result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("billno"));
        // The context has no memberId, so clicking share shows a YesNO login question whose answer
        // comes back under the login action key.
        Run.same("{\"text\":\"此操作需要登录，是否前往登录？\",\"type\":\"YesNO\",\"actionKey\":\"login\",\"btnKey\":\"receiveticket\"}",
            result.getJSONArray("messages").getString(0));
    }

    /**
     * For store 12: 41 is live with a ticket issued to member 5 through publish bill 91, 42 has
     * activity status C, and 43 is an agency invitation in status A. Invitation 44 belongs to
     * store 13.
     */
    private static final String INVITATIONS = "'ocdbd_olinvitate': [{'id': 41, 'name': 'Spring', 'subjectpic': 'sp.png', 'status': 'C', 'activitystatus': 'B',"
        + "'description_tag': '<p>Join</p>', 'activitytype': '1', 'starttime': '2026-12-01', 'endtime': '2026-12-31', 'storeentry': [{'storeid': 12}]},"
        + "{'id': 42, 'name': 'Old', 'status': 'C', 'activitystatus': 'C', 'starttime': '2026-01-01', 'storeentry': [{'storeid': 12}]},"
        + "{'id': 43, 'name': 'Agency', 'status': 'C', 'activitystatus': 'A', 'isagencyinvitate': true, 'starttime': '2026-12-20', 'storeentry': [{'storeid': 12}]},"
        + "{'id': 44, 'name': 'Other', 'status': 'C', 'activitystatus': 'B', 'starttime': '2026-12-01', 'storeentry': [{'storeid': 13}]}],"
        + "'ocgcm_ticketspublish': [{'id': 91, 'billstatus': 'B', 'olinvitateid': 41, 'entryentity': [{'ticketid': 71}]}], 'ocdbd_ticketinfo': [{'id': 71, 'vipid': 5}],"
        + "'ocpos_olstoreconfig': [{'id': 1, 'prestoresetting': 'Keep a year'}]";

    @Test
    void newsListShowsTheStoresLiveInvitationsAndOpensTheJoinedOnesTicketOrder() {
        // The store comes from the storeinfo kept in local storage, not from params.
        JSONObject result = Run.script("{'data': {" + INVITATIONS + "}, 'refs': {'ocgcm_ticketspublish.olinvitateid': 'ocdbd_olinvitate', 'ocgcm_ticketspublish.ticketid':"
            + "'ocdbd_ticketinfo'}, 'context': {'memberId': 5}, 'localStorage': {'storeinfo': '{\\'id\\': 12}'}, 'form': 'ocpos_latestnews_list',"
            + "'kind': 'ext-bill', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosLatestNewsListPlugin'],"
            + "'steps': [{'select': 'olinvitationlist', 'rows': [1]}, {'click': 'olinvitationpanel'}]}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("olinvitationlist");
        // Ended 42 and other-store 44 are dropped, and agency 43 is listed before 41.
        assertEquals("[\"Agency\",\"Spring\"]", JSONArray.toJSONString(rows.stream().map(row -> ((JSONObject) row).get("olinvitationname")).toArray()));
        // Start dates are reformatted with dots as separators.
        assertEquals("2026.12.01", rows.getJSONObject(1).getString("starttime"));
        // Member 5 already holds ticket 71 from publish bill 91 for invitation 41, so opening it
        // shows that bill instead of a booking.
        Run.same("{\"billId\":\"91\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
        // Here the store and member come from params, with member 6 holding no tickets.
        JSONObject agency = page(INVITATIONS, "", "ocpos_latestnews_list", "PosLatestNewsListPlugin", "'storeid': '12', 'storename': 'North', 'memberid': '6'",
            "{'select': 'olinvitationlist', 'rows': [0]}, {'click': 'olinvitationpanel'}");
        // With these params only one invitation is listed, and the next check shows it is agency
        // invitation 43.
        assertEquals(1, agency.getJSONObject("model").getJSONArray("olinvitationlist").size());
        // The opened form receives the invitation, the member from params and the list's view id
        // as its source.
        Run.same("{\"olinvitationid\":\"43\",\"memberid\":\"6\",\"sourceviewid\":\"ocpos_latestnews_list\"}",
            agency.getJSONArray("forms").getJSONObject(0).getString("params"));
        // The store from params is written back to local storage with a numeric id.
        Run.same("{\"name\":\"North\",\"id\":12}", agency.getJSONObject("localStorage").getString("storeinfo"));
    }

    @Test
    void newsInfoAsksForTheAgreementBeforeBookingAndCountsAMiniProgramShareClick() {
        // Member 6 has no ticket; the first booking click comes before checkbox7 is ticked, and
        // the last click opens the coupon agreement.
        JSONObject result = page(INVITATIONS, "'memberId': 6, 'fromMiniProgram': true", "ocpos_latestnews_info", "PosLatestNewsInfoPlugin",
            "'olinvitationid': '41', 'sourceviewid': 'ocpos_latestnews_info', 'guideid': '801', 'storeid': '12'",
            "{'click': 'preolinvitation'}, {'change': 'checkbox7', 'value': true}, {'click': 'preolinvitation'}, {'click': 'couponagreement'}");
        // The first click is refused with the agreement prompt; the agreement click shows the
        // prestore setting text from the store config.
        assertEquals("[\"请阅读并同意认筹邀约预存券说明\",\"Keep a year\"]", result.getString("messages"));
        // Once the box is ticked, the booking form gets the activity type, the invitation and the
        // guide from params.
        Run.same("{\"activitytype\":\"1\",\"olinvitationid\":\"41\",\"guideid\":\"801\"}",
            result.getJSONArray("forms").getJSONObject(0).getString("params"));
        // The mini-program share click is recorded with a click count of 1.
        assertEquals(1, result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getIntValue("clicktimes"));
        JSONObject joined = page(INVITATIONS, "'memberId': 5", "ocpos_latestnews_info", "PosLatestNewsInfoPlugin", "'olinvitationid': '41',"
            + "'sourceviewid': 'ocpos_latestnews_list'", "{'change': 'checkbox7', 'value': true}, {'click': 'preolinvitation'}");
        // Member 5 already joined 41, so the same click opens ticket-publish bill 91.
        Run.same("{\"billId\":\"91\"}", joined.getJSONArray("forms").getJSONObject(0).getString("params"));
        JSONObject ended = page(INVITATIONS, "", "ocpos_latestnews_info", "PosLatestNewsInfoPlugin", "'olinvitationid': '42'", "");
        // Invitation 42 has ended, so the invalid control is shown but disabled.
        assertEquals(false, ended.getJSONObject("page").getJSONObject("hidden").get("invalid"));
        assertEquals(true, ended.getJSONObject("page").getJSONObject("disabled").get("invalid"));
    }

    /**
     * Runs the mall page with store 11 as the configured default and search turned off. Category
     * standard 3 orders Drinks (sort 1) before Food (sort 2). Under Drinks it puts Green (subsort
     * 1) before a Brands group (subsort 2) that holds brand 41.
     */
    private static JSONObject mall(String context, String steps) {
        return Run.script("{'data': {'ocpos_olstoreconfig': [{'id': 1, 'storeid': 11, 'issearch': false}], 'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop'}],"
            + "'ocdbd_classstdapply': [{'id': 1, 'applytype': '1', 'classstandardid': 3}], 'ocdbd_classstandard': [{'id': 3}], 'ocdbd_brand': [{'id': 41, 'name': 'Leaf'}],"
            + "'ocdbd_itemclass': [{'id': 31, 'number': 'C1', 'name': 'Drinks'}, {'id': 32, 'number': 'C2', 'name': 'Food'}, {'id': 33, 'name': 'Green'}],"
            + "'ocpos_olspersonalized': [{'id': 1, 'classstandardid': 3, 'firstentryentity': [{'uid': 'u1', 'firstitemclassid': 32, 'sort': 2},"
            + "{'uid': 'u2', 'firstitemclassid': 31, 'sort': 1}], 'secondentryentity': [{'parententryuid': 'u2', 'isitembrand': true, 'isitemlable': false,"
            + "'titlename': 'Brands', 'subsort': 2, 'thirdentryentity': [{'itembrandid': 41, 'picture': 'b.png', 'thirdsort': 1}]}, {'parententryuid': 'u2',"
            + "'seconditemclassid': 33, 'titlename': 'Green', 'subsort': 1, 'isitembrand': false, 'isitemlable': false}]}]},"
            + "'refs': {'ocdbd_classstdapply.classstandardid': 'ocdbd_classstandard', 'ocpos_olspersonalized.firstitemclassid': 'ocdbd_itemclass',"
            + "'ocpos_olspersonalized.seconditemclassid': 'ocdbd_itemclass', 'ocpos_olspersonalized.itembrandid': 'ocdbd_brand'}, 'context': {" + context + "},"
            + "'form': 'ocpos_mall', 'kind': 'ext-bill', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosMallMobileBillPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void mallTakesTheDefaultStoreAndBuildsTheSortedMenuWhoseLevelsOpenTheGoods() {
        // The first level click has an empty third level and the second names brand 41; the final
        // change turns the self-pickup switch off.
        JSONObject result = mall("'memberId': 5", "{'levelClick': {'l1': '31', 'l2': '1', 'l3': ''}}, {'levelClick': {'l1': '31', 'l2': '33', 'l3': '41'}},"
            + "{'change': 'switch', 'value': false}");
        JSONArray menu = result.getJSONObject("model").getJSONArray("ocpos_menu");
        // First-level entries are ordered by sort, not by row order, so Drinks comes first.
        assertEquals("Drinks", menu.getJSONObject(0).getString("name"));
        JSONArray second = menu.getJSONObject(0).getJSONArray("children");
        // Second-level entries under Drinks are ordered by subsort, which puts Green before
        // Brands.
        assertEquals("Green", second.getJSONObject(0).getString("name"));
        JSONObject brand = second.getJSONObject(1).getJSONArray("children").getJSONObject(0);
        // A brand child is a level-3 node keyed brand, with its picture turned into a /fileserver/
        // icon.
        Run.same("{\"parent\":\"1\",\"children\":[],\"level\":\"3\",\"icon\":\"/fileserver/b.png\",\"name\":\"Leaf\",\"id\":\"41\",\"key\":\"brand\"}",
            brand.toJSONString());
        // With no store given, the configured default store 11 is written to local storage.
        Run.same("{\"name\":\"Tea Shop\",\"id\":11}", result.getJSONObject("localStorage").getString("storeinfo"));
        // The config's issearch is false, so the search panel is hidden.
        assertEquals(true, result.getJSONObject("page").getJSONObject("hidden").get("searchpanel"));
        JSONArray forms = result.getJSONArray("forms");
        // The first click's third level is empty, yet it still opens a brand goods query, and that
        // query uses the first-level id 31.
        assertEquals("brand", forms.getJSONObject(0).getJSONObject("params").getString("type"));
        assertEquals("31", forms.getJSONObject(0).getJSONObject("params").getString("queryId"));
        // When the third level is set, that brand id 41 becomes the query id.
        assertEquals("41", forms.getJSONObject(1).getJSONObject("params").getString("queryId"));
        assertEquals("ocpos_deliveryaddresseditm", forms.getJSONObject(2).getString("viewId"));
        // Turning self-pickup off for a logged-in member opens the delivery address editor and
        // stores false under this key.
        assertEquals(false, result.getJSONObject("localStorage").get("isSelfPickup511"));
    }

    @Test
    void mallSendsAGuestWhoTurnsOffSelfPickupToTheGrantPage() {
        // A mini-program guest has no memberId, so turning self-pickup off sends them to the grant
        // page instead.
        JSONObject result = mall("'fromMiniProgram': true", "{'change': 'switch', 'value': false}");
        assertEquals("ocpos_mpgrant", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    @Test
    void mallSearchAreaOpensTheGoodsOfTheKeywordAndAGoodsListSearchLoadsTheListAgain() {
        // A search on the mall's search area opens the goods list and passes the keyword under the
        // control's own name.
        JSONObject mall = mall("'memberId': 5", "{'search': {'searcharea': 'tea'}, 'control': 'searcharea'}");
        assertEquals("ocpos_itemlist", mall.getJSONArray("forms").getJSONObject(0).getString("viewId"));
        assertEquals("tea", mall.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("searcharea"));
        // The goods list finds its store in local storage, and a new search there opens the list
        // again with the text passed as keyword.
        JSONObject list = Run.script("{'form': 'ocpos_itemlist', 'kind': 'ext-list', 'localStorage': {'storeinfo': '{\\'id\\': 11}'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosItemListPlugin'], 'steps': [{'search': {'search': 'milk'}}]}");
        assertEquals("milk", list.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("keyword"));
    }
}
