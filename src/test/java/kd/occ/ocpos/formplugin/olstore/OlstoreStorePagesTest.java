/*
 * Drives the online store's mobile form plugins through the Run.script harness and checks what
 * each page produces. Each test builds a single-quoted JSON script holding in-memory table rows,
 * references between tables, a context with the member id, local storage, page params and a list
 * of UI steps (clicks, changes, selections, scans). It then reads the result: the model, page
 * state (values, hidden, disabled, selected), local storage, opened forms, messages and saved
 * records. Small helpers fill in the script shared by one form, so each test gives only the rows,
 * params or steps that differ.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.jupiter.api.Test;

import host.Run;

/** The online store's store, agreement, warranty, code and purchase pages (area P). */
class OlstoreStorePagesTest {

    /**
     * Builds the script for one plugin class in the olstore package, always as member 5. The more
     * argument is pasted straight before 'context', so when it is not empty it must end with a
     * comma, or the script is not valid JSON.
     */
    private static JSONObject page(String kind, String data, String more, String form, String plugin, String steps) {
        return Run.script("{'data': {" + data + "}, " + more + " 'context': {'memberId': 5}, 'form': '" + form + "', 'kind': '" + kind + "',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void storeInfoShowsTheStoreAndMakesItTheCurrentOneForTheMall() {
        // The area id 303 links the store to its division, whose fullname keeps a trailing space.
        // That space is what separates it from the street in the joined address.
        JSONObject result = page("ext-bill", "'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop', 'address': '1 Rd', 'logo': 's.png', 'area': 303,"
            + "'phone': '0755', 'longitude': 114.1, 'latitude': 22.5}], 'bd_admindivision': [{'id': 303, 'name': 'NS', 'fullname': 'GD-SZ-NS '}]",
            "'params': {'storeid': '11'},", "ocpos_storeinfom", "StoreInfoMobPlugin", "{'click': 'showitem'}");
        JSONObject model = result.getJSONObject("model");
        // The address is the division fullname followed directly by the street: "GD-SZ-NS " plus
        // "1 Rd" gives "GD-SZ-NS 1 Rd".
        assertEquals("GD-SZ-NS 1 Rd", model.getString("storeaddress"));
        // A bare logo file name is served under the /fileserver/ prefix.
        assertEquals("/fileserver/s.png", model.getString("storepic"));
        assertEquals("22.5", model.getString("latitude"));
        assertEquals("0755", result.getJSONObject("page").getJSONObject("values").getString("phone"));
        // The phone icon stays visible because the store has a phone number.
        assertFalse(result.getJSONObject("page").getJSONObject("hidden").getBooleanValue("phone_pic"));
        // The shown store becomes the current one in local storage, with its id as a string. The
        // showitem click then opens the mall.
        Run.same("{\"name\":\"Tea Shop\",\"id\":\"11\"}", result.getJSONObject("localStorage").getString("storeinfo"));
        assertEquals("ocpos_mall", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
        // The data holds no store 12, so the model stays an empty object rather than failing.
        JSONObject unknown = page("ext-bill", "", "'params': {'storeid': '12'},", "ocpos_storeinfom", "StoreInfoMobPlugin", "");
        assertEquals("{}", unknown.getString("model"));
    }

    @Test
    void storeInfoCardShowsThePassedStore() {
        // The card only copies its params into page values. No data rows are needed.
        JSONObject values = page("ext-bill", "", "'params': {'storepic': '/p.png', 'store': 'Tea Shop', 'storeTime': '9-18'},", "ocpos_storeinfo",
            "PosStoreInfoPlugin", "").getJSONObject("page").getJSONObject("values");
        Run.same("{\"storepic\":\"/p.png\",\"store\":\"Tea Shop\",\"storeTime\":\"9-18\"}", values.toJSONString());
    }

    @Test
    void agreementPagesShowTheConfiguredTextsWithLineBreaks() {
        // The texts carry escaped newlines, which the pages turn into HTML breaks.
        String config = "'ocpos_olstoreconfig': [{'id': 1, 'agreement': 'A\\nB', 'prestoresetting': 'T1\\nT2'}]";
        assertEquals("T1<br/>T2", page("ext-bill", config, "", "ocpos_ticketagreement", "PosTicketAgreementPlugin", "")
            .getJSONObject("model").getString("ticketagreement"));
        assertEquals("A<br/>B", page("ext-bill", config, "", "ocpos_useragreement", "PosUserAgreementPlugin", "")
            .getJSONObject("model").getString("useragreement"));
    }

    @Test
    void seckillListsTheGoodsAndOpensPayComplete() {
        // No data rows are given, yet the page still lists nine goods. Clicking pay opens the
        // pay-complete form.
        JSONObject result = page("ext-bill", "", "", "ocpos_seckill", "PosSeckillPlugin", "{'click': 'pay'}");
        assertEquals(9, result.getJSONObject("model").getJSONArray("goodslist").size());
        assertEquals("ocpos_paycomplete", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    @Test
    void transitPageOpensTheSharedPageOfTheParam() {
        // The cache entry under ocpos keyed by the id param names the view to open.
        JSONObject result = page("ext-bill", "", "'cache': {'ocpos': {'p1': {'viewId': 'ocpos_itemdetail'}}}, 'params': {'id': 'p1'},",
            "ocpos_transitbill", "PosTransitBillPlugin", "");
        // The param id is kept in local storage and passed on as paramid to the opened view.
        assertEquals("p1", result.getJSONObject("localStorage").getString("paramid"));
        JSONObject opened = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_itemdetail", opened.getString("viewId"));
        assertEquals("p1", opened.getJSONObject("params").getString("paramid"));
    }

    @Test
    void qrCodePageShowsAnImageThatReadsAsThePhoneNumber() throws Exception {
        // The phone number param becomes a QR image file whose URL is stored as the member code.
        String url = page("ext-bill", "", "'params': {'phoneNumber': '13800000000'},", "ocpos_qrcodeimgm", "QrCodeImgMobPlugin", "")
            .getJSONObject("model").getString("membercode");
        assertTrue(url.startsWith("/fileserver/qrcode/"));
        // The image is looked up on disk under the fileserver.dir system property, or else under a
        // fileserver folder in the temp directory. The part of the URL after "/fileserver/" is
        // taken as the relative path.
        File file = new File(System.getProperty("fileserver.dir", new File(System.getProperty("java.io.tmpdir"), "fileserver").getPath()),
            url.substring("/fileserver/".length()));
        BufferedImage image = ImageIO.read(file);
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // ZXing turns the RGB pixels into a binary bitmap and decodes it. The test passes only if
        // the image really encodes the phone number.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals("13800000000", new QRCodeReader().decode(bitmap).getText());
    }

    /**
     * Warranty 90 with a six-month period. The saler reaches the user Bob through two references:
     * the channel user, then its system user. The branch and goods resolve to the store and item
     * names. predictTime is pasted in raw, so callers pass a quoted date or null.
     */
    private static JSONObject warranty(String predictTime, String entries) {
        return page("ext-bill", "'ocpos_electwarranty': [{'id': 90, 'billno': 'W1', 'warrantyperiod': '6', 'effecttime': '2026-01-02',"
            + "'predicttime': " + predictTime + ", 'saler': 3, 'salebranchid': 11, 'customername': 'Ann', 'content': null, 'saleqty': 2,"
            + "'goodsid': 21, 'balamount': 199.999, 'entryentity': [" + entries + "]}], 'ocdbd_channeluser': [{'id': 3, 'sysuser': 100}],"
            + "'bos_user': [{'id': 100, 'name': 'Bob'}], 'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop'}], 'ocdbd_iteminfo': [{'id': 21, 'name': 'Kettle'}]",
            "'refs': {'ocpos_electwarranty.saler': 'ocdbd_channeluser', 'ocdbd_channeluser.sysuser': 'bos_user',"
            + "'ocpos_electwarranty.salebranchid': 'ocdbd_channel', 'ocpos_electwarranty.goodsid': 'ocdbd_iteminfo'}, 'params': {'warranty_id': '90'},",
            "ocpos_warrantym", "WarrantyMobPlugin", "");
    }

    @Test
    void warrantyShowsTheCardWithEachSchemeNamedOnItsFirstRow() {
        // Card A has two scheme rows and Card B has one, three rows in all.
        JSONObject result = warranty("'2099-01-02'", "{'scheme': 'Card A', 'subentryentity': [{'electtitle': 'T1', 'schemecontent': 'C1'},"
            + "{'electtitle': 'T2', 'schemecontent': 'C2'}]}, {'scheme': 'Card B', 'subentryentity': [{'electtitle': 'T3', 'schemecontent': 'C3'}]}");
        JSONObject model = result.getJSONObject("model");
        // The period "6" is shown as the text for half a year.
        assertEquals("半年", model.getString("period"));
        // A predicted end in 2099 is still ahead, so the state is in warranty.
        assertEquals("保内", model.getString("state"));
        assertEquals("Bob", model.getString("saler"));
        assertEquals("Tea Shop", model.getString("store"));
        // 199.999 is shown as 199.99, cut to two places rather than rounded up to 200.00.
        assertEquals("199.99", model.getString("totalamount"));
        // A null content gives an empty note, not null.
        assertEquals("", model.getString("note"));
        assertEquals(3, model.getJSONArray("contentList").size());
        // Only row 1, the second row of Card A, hides its card header. Rows 0 and 2 each start a
        // scheme and keep theirs.
        Run.same("{\"warrantycard#1\":true}", result.getJSONObject("page").getString("hidden"));
    }

    @Test
    void warrantyIsOutOfWarrantyAfterItsEndHasNoStateWithoutOneAndMissingOneIsTold() {
        // An end in 2020 has passed, so the state becomes out of warranty.
        JSONObject expired = warranty("'2020-01-02'", "");
        assertEquals("保外", expired.getJSONObject("model").getString("state"));
        // Without a predicted end, the cut-off time is blank and no state is set at all.
        JSONObject open = warranty("null", "").getJSONObject("model");
        assertEquals("", open.getString("cuttime"));
        assertNull(open.getString("state"));
        // No entry rows means the content list is hidden.
        assertTrue(expired.getJSONObject("page").getJSONObject("hidden").getBooleanValue("contentList"));
        JSONObject missing = page("ext-bill", "", "'params': {'warranty_id': '91'},", "ocpos_warrantym", "WarrantyMobPlugin", "");
        // An unknown warranty id yields only a message that the goods have no electronic warranty.
        assertEquals("[\"该商品没有电子保修单\"]", missing.getString("messages"));
    }

    private static JSONObject purchases(String orders) {
        // The list runs as member 5 over 2026-11-01 to 2026-12-31, ten rows per page. The click
        // opens the first row's order.
        return page("ext-list", "'ocpos_saleorder': [" + orders + "], 'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop'}],"
            + "'ocdbd_iteminfo': [{'id': 21, 'thumbnail': 'a.png'}, {'id': 22, 'thumbnail': 'b.png'}]",
            "'refs': {'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder.goodsid': 'ocdbd_iteminfo'}, 'pageSize': 10,"
            + "'params': {'startdate': '2026-11-01', 'enddate': '2026-12-31'},", "ocpos_purchaseinfolistm", "PurchaseInfoListMobPlugin",
            "{'click': 'imggroup1', 'row': 0, 'entry': 'purchaselist'}");
    }

    @Test
    void purchaseListSumsEachOrderSkipsOrdersWithoutGoodsAndShowsTheEmptyPanelWithoutOrders() {
        // Only 700 and 702 pass. Order 701 has no goods, 703 belongs to member 6, and 704 falls in
        // 2025, outside the date range.
        JSONObject result = purchases("{'id': 700, 'billno': 'SO1', 'member': 5, 'bizdate': '2026-12-01', 'salebranchid': 11,"
            + "'goodsentryentity': [{'goodsid': 21, 'saleqty': 2, 'discountprice': 3.5}, {'goodsid': 22, 'saleqty': 1, 'discountprice': 4}]},"
            + "{'id': 701, 'member': 5, 'bizdate': '2026-12-02', 'goodsentryentity': []},"
            + "{'id': 702, 'billno': 'SO3', 'member': 5, 'bizdate': '2026-12-03', 'goodsentryentity': [{'goodsid': 21, 'saleqty': 1, 'discountprice': 1}]},"
            + "{'id': 703, 'member': 6, 'bizdate': '2026-12-03', 'goodsentryentity': [{'goodsid': 21, 'saleqty': 1, 'discountprice': 1}]},"
            + "{'id': 704, 'member': 5, 'bizdate': '2025-12-03', 'goodsentryentity': [{'goodsid': 21, 'saleqty': 1, 'discountprice': 1}]}");
        JSONArray rows = result.getJSONArray("list");
        // Order 702 is row 0 and 700 is row 1, so the later business date comes first.
        assertEquals(2, rows.size());
        // Order 700 sums to a quantity of 2 + 1 = 3 and an amount of 2 × 3.5 + 1 × 4 = 11. It
        // shows one thumbnail per goods row.
        Run.same("{\"thumbnail1\":\"a.png\",\"thumbnail2\":\"b.png\",\"id\":\"700\",\"storename\":\"Tea Shop\",\"billno\":\"SO1\","
            + "\"totalqty\":\"3\",\"totalamount\":\"11\"}", rows.getJSONObject(1).toJSONString());
        JSONObject hidden = result.getJSONObject("page").getJSONObject("hidden");
        // Row 1 has a second goods line, so its second thumbnail stays visible.
        assertFalse(hidden.getBooleanValue("thumbnail2#1"));
        // With only two rows, nothing is set for a third row.
        assertNull(hidden.get("thumbnail1#2"));
        // The click on row 0 opens order 702, the newest one.
        assertEquals("702", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("billId"));
        // With no orders at all, the list is hidden and the empty panel is shown instead.
        JSONObject none = page("ext-list", "", "", "ocpos_purchaseinfolistm", "PurchaseInfoListMobPlugin", "")
            .getJSONObject("page").getJSONObject("hidden");
        assertTrue(none.getBooleanValue("purchaselist"));
        assertFalse(none.getBooleanValue("purchaselist_none_panel"));
    }

    @Test
    void purchaseSearchOpensThePurchasesFromTheStartUpToTomorrowOnlyWithAStart() {
        // The first search has a start date and opens the purchases. After the start is cleared,
        // the second search opens nothing.
        JSONObject result = page("ext-bill", "", "", "ocpos_purchasesearchm", "PurchaseSearchMobPlugin",
            "{'change': 'startdate', 'value': '2026-10-01'}, {'click': 'searchbtn'}, {'change': 'startdate', 'value': null}, {'click': 'searchbtn'}");
        // The end date field defaults to today at midnight.
        assertEquals(LocalDate.now() + " 00:00:00", result.getJSONObject("model").getString("enddate"));
        JSONArray forms = result.getJSONArray("forms");
        assertEquals(1, forms.size());
        // The opened list gets the end as tomorrow, so orders from today are included.
        Run.same("{\"startdate\":\"2026-10-01\",\"enddate\":\"" + LocalDate.now().plusDays(1) + "\"}", forms.getJSONObject(0).getString("params"));
    }

    private static JSONObject stores(String storage, String steps) {
        // Store 14 is not an online store and never appears. Store 13 has no coordinates. The
        // current store in local storage is 12, and callers may append a user position to that
        // storage.
        return page("ext-list", "'ocdbd_channel': [{'id': 11, 'number': 'S1', 'name': 'Far', 'isonlinestore': true, 'enable': '1', 'latitude': 23.5, 'longitude': 114.1},"
            + "{'id': 12, 'number': 'S2', 'name': 'Near', 'isonlinestore': true, 'enable': '1', 'latitude': 22.51, 'longitude': 114.1},"
            + "{'id': 13, 'number': 'S0', 'name': 'NoGeo', 'isonlinestore': true, 'enable': '1'}, {'id': 14, 'name': 'Shop', 'isonlinestore': false, 'enable': '1'}]",
            "'localStorage': {'storeinfo': '{\\'id\\': 12}'" + storage + "}, 'pageSize': 10,", "ocpos_storeseleclistm", "StoreSelecListMobPlugin", steps);
    }

    @Test
    void storeListShowsOnlineStoresNearestFirstAndPicksTheSelectedOne() {
        // The user stands at 22.5, 114.1 and selects row 1.
        JSONObject result = stores(", 'latitude': 22.5, 'longitude': 114.1", "{'select': 'storelist', 'rows': [1]}, {'click': 'storeinfo_pic'}");
        JSONArray rows = result.getJSONArray("list");
        // Store 12 is 0.01 degrees of latitude away, about 1.11 km. Store 11 is one degree away,
        // about 111.19 km. The store without coordinates goes last.
        assertEquals("[12,11,13]", JSONArray.toJSONString(rows.stream().map(row -> ((JSONObject) row).get("id")).toArray()));
        assertEquals("1.11Km", rows.getJSONObject(0).getString("distance"));
        assertEquals("111.19Km", rows.getJSONObject(1).getString("distance"));
        // A store without coordinates gets no distance.
        assertNull(rows.getJSONObject(2).get("distance"));
        // Row 0 is the current store 12 from local storage, marked selected when the list loads.
        assertTrue(result.getJSONObject("page").getJSONObject("selected").getBooleanValue("storelist#0"));
        // Selecting row 1 makes Far the current store and opens the index page.
        Run.same("{\"name\":\"Far\",\"id\":\"11\"}", result.getJSONObject("localStorage").getString("storeinfo"));
        JSONArray forms = result.getJSONArray("forms");
        assertEquals("ocpos_index", forms.getJSONObject(0).getString("viewId"));
        // The later picture click opens store 11, the newly chosen store, not the one from before.
        Run.same("{\"storeid\":\"11\"}", forms.getJSONObject(1).getString("params"));
    }

    @Test
    void storeListWithoutALocationGoesByNumberAndHidesTheDistance() {
        // With no user position, stores sort by number, so S0 (NoGeo) comes before S1 and S2.
        JSONObject result = stores("", "");
        assertEquals("NoGeo", result.getJSONArray("list").getJSONObject(0).getString("storename"));
        assertTrue(result.getJSONObject("page").getJSONObject("hidden").getBooleanValue("distanceicon"));
    }

    private static JSONObject userInfo(String context, String steps) {
        // Needs the config appid to match the WeChat user row of member 5. Recommendations come
        // from approved, enabled records at position D. Prices come from the sale content of store
        // 11, the store in local storage.
        return Run.script("{'data': {'ocpos_olstoreconfig': [{'id': 1, 'appid': 'wx01'}], 'ocdbd_wechatuser': [{'id': 9, 'appid': 'wx01', 'user': 5,"
            + "'nickname': 'Ann', 'avatarurl': '/a.png'}], 'ocpos_olsitemrecom': [{'id': 1, 'status': 'C', 'enable': '1', 'recomposition': 'D',"
            + "'operatingsubject': 'For you', 'entryentity': [{'itemid': 21}]}], 'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1',"
            + "'itemid': 21, 'barcodeid': 61, 'unitid': 3, 'memberprice': 8}], 'ocdbd_iteminfo': [{'id': 21, 'name': 'Green tea', 'thumbnail': 'g.png'}]},"
            + "'refs': {'ocpos_olsitemrecom.itemid': 'ocdbd_iteminfo', 'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo'}, 'context': {" + context + "},"
            + "'localStorage': {'storeinfo': '{\\'id\\': 11}'}, 'form': 'ocpos_userinfom', 'kind': 'ext-bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.UserInfoMobPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void userPageShowsTheMemberAndTheRecommendedGoodsAndAddsOneToTheCart() {
        // Opens the B order list, opens the first recommended item, then adds it to the cart
        // twice.
        JSONObject result = userInfo("'memberId': 5", "{'click': 'status_b'}, {'click': 'recomitemname', 'row': 0, 'entry': 'recomitemlist'},"
            + "{'click': 'addcart', 'row': 0, 'entry': 'recomitemlist'}, {'click': 'addcart', 'row': 0, 'entry': 'recomitemlist'}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("Ann", model.getString("username"));
        assertEquals("/a.png", model.getString("userimage"));
        assertEquals("For you", model.getString("recompanelname"));
        assertEquals("/fileserver/g.png", model.getJSONArray("recomitemlist").getJSONObject(0).getString("recomitemthumbnail"));
        // Two single adds give a cart count of 2.
        assertEquals(2, model.getIntValue("cartcount"));
        Run.same("{\"recompanel\":false,\"exitpanel\":false}", result.getJSONObject("page").getString("hidden"));
        // The success text is the second message.
        assertEquals("加入购物车成功。", result.getJSONArray("messages").getJSONObject(1).getString("text"));
        JSONObject cart = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // The id, auxiliary property, cart type and create time are left out of the comparison.
        // The rest ties the line to store 11, member 5 and barcode 61 with a quantity of 2 after
        // both adds.
        Run.same("{\"customer\":11,\"member\":5,\"itemid\":21,\"unitid\":3,\"barcodeid\":61,\"qty\":\"2\"}",
            JSONObject.toJSONString(cart.fluentRemove("id").fluentRemove("auxptyid").fluentRemove("carttype").fluentRemove("createtime")));
        JSONArray forms = result.getJSONArray("forms");
        Run.same("{\"status\":\"B\"}", forms.getJSONObject(0).getString("params"));
        assertEquals("ocpos_itemdetails", forms.getJSONObject(1).getString("viewId"));
    }

    @Test
    void userPageOfAGuestHasNoRecommendationsAndLoggingOutTurnsTheMemberIntoAGuest() {
        JSONObject guest = userInfo("", "");
        // Without a member, the name shows the log-in prompt and both the recommendation and exit
        // panels are hidden.
        assertEquals("点击登录账户", guest.getJSONObject("model").getString("username"));
        Run.same("{\"recompanel\":true,\"exitpanel\":true}", guest.getJSONObject("page").getString("hidden"));
        JSONObject out = userInfo("'memberId': 5", "{'click': 'exit'}");
        // Exit sets the member id to 0, and the picture falls back to the default user image.
        assertEquals(0, out.getIntValue("memberId"));
        assertEquals("/static/image/olstore/user_pic.png", out.getJSONObject("model").getString("userimage"));
    }

    private static JSONObject window(String more, String steps) {
        // The New window lists item 21 directly and class 41 as a whole. Class 42 has parent 41,
        // so item 23 counts too. Item 24 is in class 41 but its sale content is disabled. Item 22
        // belongs only to the Hot window. The window is approved, runs to 2099, and is for store
        // 11, the store in local storage. The 'entries' block makes subentryentity a child of
        // entryentity.
        return page("ext-list", "'ocpos_olstorewindow': [{'id': 1, 'billstatus': 'C', 'starttime': '2026-01-01', 'endtime': '2099-01-01', 'customerid': [11],"
            + "'entryentity': [{'windowname': 'New', 'subentryentity': [{'itemid': 21}, {'itemclassid': 41}]}, {'windowname': 'Hot', 'subentryentity': [{'itemid': 22}]}]}],"
            + "'ocdbd_channel': [{'id': 11}], 'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 21, 'barcodeid': 61, 'memberprice': 8},"
            + "{'id': 2, 'channel': 11, 'enable': '1', 'itemid': 22}, {'id': 3, 'channel': 11, 'enable': '1', 'itemid': 23, 'barcodeid': 63, 'memberprice': 7},"
            + "{'id': 4, 'channel': 11, 'enable': '0', 'itemid': 24}], 'ocdbd_iteminfo': [{'id': 21, 'name': 'Green tea', 'thumbnail': 'g.png', 'itemclass': 41},"
            + "{'id': 22, 'name': 'Milk'}, {'id': 23, 'name': 'Oolong', 'thumbnail': 'o.png', 'itemclass': 42}, {'id': 24, 'name': 'Puer', 'itemclass': 41}],"
            + "'mdr_item_class': [{'id': 41}, {'id': 42, 'parent': 41}]", "'refs': {'ocpos_olstorewindow.customerid': 'ocdbd_channel',"
            + "'ocpos_olstorewindow.itemid': 'ocdbd_iteminfo', 'ocpos_olstorewindow.itemclassid': 'mdr_item_class', 'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo',"
            + "'ocdbd_iteminfo.itemclass': 'mdr_item_class', 'mdr_item_class.parent': 'mdr_item_class'}, 'entries': {'ocpos_olstorewindow': {'entryentity':"
            + "['windowname'], 'subentryentity': {'parent': 'entryentity', 'fields': ['itemclassid', 'itemid']}}}, 'localStorage': {'storeinfo': '{\\'id\\': 11}'},"
            + "'params': {'windowname': '1_New'}," + more, "ocpos_windowitemlist", "PosWindowItemListPlugin", steps);
    }

    @Test
    void windowPageListsTheWindowsGoodsOnSaleWithTheTimeLeftByPage() {
        JSONObject result = window("'pageSize': 10,", "{'click': 'itempanel', 'row': 1, 'entry': 'goodslist'}, {'click': 'searchpanel'}");
        assertEquals("New", result.getJSONObject("model").getString("windowname"));
        // Only 21 and 23 make the list. Thumbnails get the /fileserver/ prefix and the member
        // price becomes the tax price.
        Run.same("[{\"id\":21,\"thumbnail\":\"/fileserver/g.png\",\"itemname\":\"Green tea\",\"barcodeid\":61,\"taxprice\":\"8\"},"
            + "{\"id\":23,\"thumbnail\":\"/fileserver/o.png\",\"itemname\":\"Oolong\",\"barcodeid\":63,\"taxprice\":\"7\"}]", result.getString("list"));
        JSONObject page = result.getJSONObject("page");
        // The countdown to the 2099 end is far above 2,000,000,000.
        assertTrue(page.getJSONObject("countDowns").getLongValue("countdowntime") > 2_000_000_000L);
        // Opening search shows the search history and hides the goods list.
        Run.same("{\"searchhistory\":false,\"goodslist\":true}", page.getString("hidden"));
        // Clicking row 1 opens item 23 with its barcode 63.
        Run.same("{\"itemid\":\"23\",\"barcodeid\":\"63\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
        // With one row per page, page 2 holds only the second item, Oolong.
        JSONObject second = window("'pageSize': 1, 'page': 2,", "");
        assertEquals("Oolong", second.getJSONArray("list").getJSONObject(0).getString("itemname"));
        assertEquals(1, second.getJSONArray("list").size());
    }

    private static JSONObject scan(String context, String stock, String warehouse, String steps) {
        // Barcode 6901 is id 61, which is on sale in store 11. Barcode 6902 is id 62, which has no
        // sale content. Stock is looked up through the store's warehouse row: stock org 30 and
        // warehouse 40 must match the balance row for material 71. stock is pasted raw after
        // 'qty'.
        return Run.script("{'data': {'ocpos_olstoreconfig': [{'id': 1, 'isscan': true}], 'ocdbd_channel': [{'id': 11, 'saleorg': 20}], 'bos_org': [{'id': 20}],"
            + "'ocdbd_item_barcode': [{'id': 61, 'barcode': '6901'}, {'id': 62, 'barcode': '6902'}], 'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11,"
            + "'enable': '1', 'itemid': 21, 'barcodeid': 61, 'unitid': 3}], 'ocdbd_iteminfo': [{'id': 21, 'material': 71}], 'bd_material': [{'id': 71}],"
            + "'ococic_warehouse': [{'id': 1, 'ownerchannelid': 11, " + warehouse + "}], 'im_inv_realbalance': [{'id': 1, 'material': 71, 'org': 30, 'warehouse': 40,"
            + "'qty': " + stock + "}]}, 'refs': {'ocdbd_channel.saleorg': 'bos_org', 'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo',"
            + "'ocdbd_iteminfo.material': 'bd_material'}, 'context': {" + context + "}, 'localStorage': {'storeinfo': '{\\'id\\': 11}'},"
            + "'form': 'ocpos_scancode', 'kind': 'ext-bill', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosScanCodePlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void scanningAGoodInStockPutsItInTheShopInStoreCartAndOpensTheCart() {
        JSONObject result = scan("'memberId': 5", "5", "'erpstockorgid': 30, 'erpwarehouseid': 40", "{'scan': '6901'}");
        // Scanning is enabled in the config, so the scan action is shown.
        assertFalse(result.getJSONObject("page").getJSONObject("globalActions").getBooleanValue("scan.hidden"));
        assertEquals("加入购物车成功。", result.getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONObject cart = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // Cart type 1 marks the shop-in-store cart, and the barcode comes from the scan.
        assertEquals(1, cart.getIntValue("carttype"));
        assertEquals(61, cart.getIntValue("barcodeid"));
        // The page marks an online purchase under this storage key and passes the same flag to the
        // opened cart list.
        assertEquals("1", result.getJSONObject("localStorage").getString("isonlinepurchase511"));
        JSONObject opened = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_cartlistm", opened.getString("viewId"));
        Run.same("{\"isonlinepurchase\":\"1\"}", opened.getString("params"));
    }

    @Test
    void scanningNeedsAMemberAKnownGoodOnSaleAWarehouseAndStock() {
        // A guest gets the log-in message. Answering the log-in message with result 1 opens the
        // grant form.
        JSONObject guest = scan("", "5", "'erpstockorgid': 30, 'erpwarehouseid': 40", "{'scan': '6901'}, {'messageBack': 'login', 'result': 1}");
        assertEquals("请在登录后使用扫码购功能", guest.getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals("ocpos_mpgrant", guest.getJSONArray("forms").getJSONObject(0).getString("viewId"));
        JSONObject unknown = scan("'memberId': 5", "5", "'erpstockorgid': 30, 'erpwarehouseid': 40", "{'scan': '6902'}, {'scan': '999'}");
        // A barcode not on sale and a barcode not known at all get the same message.
        assertEquals("[\"该商品不存在或未上架\",\"该商品不存在或未上架\"]", unknown.getString("messages"));
        assertEquals("[\"当前门店未配置渠道仓库对应的默认发货仓库，无法查询库存\"]",
            scan("'memberId': 5", "5", "'erpstockorgid': 30", "{'scan': '6901'}").getString("messages"));
        JSONObject empty = scan("'memberId': 5", "0", "'erpstockorgid': 30, 'erpwarehouseid': 40", "{'scan': '6901'}");
        // A quantity of 0 is refused, and nothing is saved.
        assertEquals("[\"该商品未上架\"]", empty.getString("messages"));
        assertEquals(0, empty.getJSONArray("saved").size());
    }

    @Test
    void scanningCountsTheStoresInventoryTypeLessWhatIsReserved() {
        // 10 of the store's default inventory type 51, %s of them reserved; 5 of type 52
        String stock = "10, 'reserveqty': %s, 'invtype': 51}, {'id': 2, 'material': 71, 'org': 30, 'warehouse': 40, 'invtype': 52, 'qty': 5}],"
            + "'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 11, 'saleorderdefinvtype': 51";
        // 10 − 2 = 8 remain free, so the good is added.
        JSONObject reserved = scan("'memberId': 5", String.format(stock, 2), "'erpstockorgid': 30, 'erpwarehouseid': 40", "{'scan': '6901'}");
        assertEquals("加入购物车成功。", reserved.getJSONArray("messages").getJSONObject(0).getString("text"));
        // 10 − 10 = 0 remain. The 5 units of type 52 do not count, so the good is refused.
        JSONObject allReserved = scan("'memberId': 5", String.format(stock, 10), "'erpstockorgid': 30, 'erpwarehouseid': 40", "{'scan': '6901'}");
        assertEquals("[\"该商品未上架\"]", allReserved.getString("messages"));
    }

    private static JSONObject spec(String data, String params, String steps) {
        // Item 21 has material 71 with 5 in stock at org 30 and warehouse 40. Item 23 has sale
        // content but no material. Item 22 has no sale content. The page opens from an item
        // details parent with a quantity of 2 and has no steps of its own; data adds rows and
        // params adds the item and place.
        return Run.script("{'data': {'ocdbd_channel': [{'id': 11, 'saleorg': 20}], 'bos_org': [{'id': 20}], 'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11,"
            + "'enable': '1', 'itemid': 21, 'barcodeid': 61, 'unitid': 3, 'memberprice': 8, 'retailprice': 10}, {'id': 2, 'channel': 11, 'enable': '1', 'itemid': 23,"
            + "'barcodeid': 62, 'unitid': 3, 'memberprice': 6, 'retailprice': 7}], 'ocdbd_iteminfo': [{'id': 21, 'name': 'Green tea',"
            + "'thumbnail': 'g.png', 'material': 71, 'shorttitle': 'GT', 'description_tag': 'Fresh', 'itemmodelentry': [{'modelkey': 'Weight', 'modelvalue': '100g'}]},"
            + "{'id': 22, 'name': 'Milk'}, {'id': 23, 'name': 'Oolong'}], 'bd_material': [{'id': 71}], 'bd_measureunits': [{'id': 3, 'name': 'box'}], 'ococic_warehouse': [{'id': 1, 'ownerchannelid': 11,"
            + "'erpstockorgid': 30, 'erpwarehouseid': 40}], 'im_inv_realbalance': [{'id': 1, 'material': 71, 'org': 30, 'warehouse': 40, 'qty': 5}]" + data + "},"
            + "'refs': {'ocdbd_channel.saleorg': 'bos_org', 'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo', 'ocdbd_iteminfo.material': 'bd_material'},"
            + "'context': {'memberId': 5}, 'localStorage': {'storeinfo': '{\\'id\\': 11}'}, 'parent': {'form': 'ocpos_itemdetails', 'kind': 'ext-bill'},"
            + "'params': {'spuid': '0', 'auxptyid': '0', 'qty': 2, 'productcount': 1, " + params + "}, 'form': 'ocpos_selectspec', 'kind': 'ext-bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosSelectSpecPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void specPageChecksTheStoresStockAndAddsTheSpecToTheCartForTheItemPage() {
        JSONObject result = spec("", "'itemid': '21', 'storename': 'Tea Shop'", "{'click': 'addcart'}");
        JSONObject model = result.getJSONObject("model");
        // The member price 8 and barcode 61 come from item 21's sale content.
        assertEquals("8", model.getString("memberprice"));
        assertEquals(61, model.getIntValue("barcodeid"));
        // Stock 5 covers the quantity 2, so the item counts as in stock.
        assertTrue(model.getBooleanValue("isinventory"));
        // The cart count follows the quantity of 2.
        assertEquals(2, model.getIntValue("cartcount"));
        assertEquals("加入购物车成功。", result.getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals("2", result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("qty"));
        // The parent item page receives the short title, material, image, model list and the
        // description from description_tag. After the add, the spec page closes.
        JSONObject parent = result.getJSONObject("parent");
        assertEquals("GT", parent.getString("shorttitle"));
        assertEquals(71, parent.getIntValue("materialid"));
        assertEquals("/fileserver/g.png", parent.getJSONArray("itemimgs").getJSONObject(0).getString("src"));
        Run.same("[{\"modelkey\":\"Weight\",\"modelvalue\":\"100g\"}]", parent.getString("modellist"));
        assertEquals("Fresh", parent.getString("description"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void pickingAnotherSpecShowsItsPricesAndChecksItsStock() {
        // Choosing base 23 switches to the second sale content: member price 6, barcode 62.
        JSONObject result = spec("", "'itemid': '21', 'storename': 'Tea Shop'", "{'flexGroup': 'spec', 'base': 23, 'auxpty': 0}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("6", model.getString("memberprice"));
        assertEquals(62, model.getIntValue("barcodeid"));
        // Item 23 has no material and so no stock, and the no-stock panel appears.
        assertFalse(result.getJSONObject("page").getJSONObject("hidden").getBooleanValue("noinventorypanel"));
    }

    @Test
    void specPageLocksAddToCartWhenTheQuantityPassesTheStock() {
        // A quantity of 9 exceeds the stock of 5, which disables adding to the cart.
        JSONObject result = spec("", "'itemid': '21', 'storename': 'Tea Shop'", "{'change': 'qty', 'value': 9}");
        assertFalse(result.getJSONObject("model").getBooleanValue("isinventory"));
        assertTrue(result.getJSONObject("page").getJSONObject("disabled").getBooleanValue("addcart"));
    }

    @Test
    void specPageBlocksBuyingWithoutStockAndOrdersAStockedSpecAtOnce() {
        JSONObject short_ = spec("", "'itemid': '21', 'storename': 'Tea Shop'", "{'change': 'qty', 'value': 9}");
        assertFalse(short_.getJSONObject("page").getJSONObject("hidden").getBooleanValue("noinventorypanel"));
        assertTrue(short_.getJSONObject("page").getJSONObject("disabled").getBooleanValue("quickorder"));
        // The parent gets the new quantity and the stock flag.
        assertEquals("9", short_.getJSONObject("parent").getString("qty"));
        assertFalse(short_.getJSONObject("parent").getBooleanValue("isinventory"));
        // With a district instead of a store name, stock is judged through a distribution rule.
        // With no rule, the item is not in stock.
        JSONObject noRule = spec("", "'itemid': '21', 'districtid': '303'", "");
        assertFalse(noRule.getJSONObject("model").getBooleanValue("isinventory"));
        // An approved, enabled rule for store 11 pointing at org 30 and warehouse 40 finds the 5
        // units. Quick order then opens the confirm page with the quantity 2.
        JSONObject delivered = spec(", 'ococic_distributionrule': [{'id': 1, 'channel': 11, 'stockorg': 30, 'warehouse': 40, 'priority': 1, 'enable': '1',"
            + "'status': 'C'}]", "'itemid': '21', 'districtid': '303'", "{'click': 'quickorder'}");
        assertTrue(delivered.getJSONObject("model").getBooleanValue("isinventory"));
        JSONObject confirm = delivered.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_confirmorder", confirm.getString("viewId"));
        assertEquals("2", confirm.getJSONObject("params").getString("qty"));
    }

    @Test
    void specPageRefusesGoodsNotSoldOnlineAndKeepsTheCartClosedForATicket() {
        // Item 22 has no sale content in store 11. Neither click saves anything, and the second
        // message tells the user to buy offline.
        JSONObject offline = spec(", 'ocdbd_ticketinfo': [{'id': 1}]", "'itemid': '22', 'storename': 'Tea Shop', 'ticketid': '1'",
            "{'click': 'quickorder'}, {'click': 'addcart'}");
        assertEquals("该商品未上架，请到线下门店完成购买。", offline.getJSONArray("messages").getJSONObject(1).getString("text"));
        assertEquals(0, offline.getJSONArray("saved").size());
        // With a ticket, adding to the cart is disabled while quick order stays enabled.
        JSONObject ticket = spec(", 'ocdbd_ticketinfo': [{'id': 1}]", "'itemid': '21', 'storename': 'Tea Shop', 'ticketid': '1'", "");
        assertTrue(ticket.getJSONObject("page").getJSONObject("disabled").getBooleanValue("addcart"));
        assertFalse(ticket.getJSONObject("page").getJSONObject("disabled").getBooleanValue("quickorder"));
    }
}
