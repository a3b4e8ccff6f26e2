/*
 * Runs the online store's goods, search, filter, promotion, service evaluation, gift activity,
 * invoice, sharing and item detail pages through host.Run scripts. It then checks their models,
 * page state, messages, saved records and opened forms. Nearly every test goes through page, which
 * builds the script from entity data, extra top-level entries, the form, its plugin class and UI
 * steps, always as member 5. Shared fixtures (SERVICES, and GOODS with GOODS_META) and helpers
 * (invoice, gifts, itemDetails) each fix one scenario. Tests vary them through parameters or
 * string replacement, which must match the fixture text exactly. Some tests pass a 'parent' form,
 * and the result reports whether the page closed and how often the parent was refreshed.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The online store's goods, promotion and invoice pages (area N). */
class OlstoreGoodsPagesTest {

    /**
     * The more text is spliced in just before 'context' with no separator added, so a non-empty
     * more must end with a comma. Data is wrapped in the data map and steps in the steps list
     * exactly as given.
     */
    private static JSONObject page(String kind, String data, String more, String form, String plugin, String steps) {
        return Run.script("{'data': {" + data + "}, " + more + " 'context': {'memberId': 5}, 'form': '" + form + "', 'kind': '" + kind + "',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void cartPromotionListsOneRowPerLine() {
        // The promotion parameter is split on line breaks; the trailing newline after 'Save 10'
        // yields no third, empty row.
        JSONObject result = page("ext-list", "", "'params': {'promotion': 'Buy 2 get 1\\nSave 10\\n'},", "ocpos_cartpromotion",
            "PosCartPromotionPlugin", "");
        Run.same("[{\"promotion\":\"Buy 2 get 1\"},{\"promotion\":\"Save 10\"}]", result.getString("list"));
    }

    @Test
    void enterpriseNameListShowsTheInvoiceTitlesAndSelectsTheTappedOne() {
        // Each invoice title is listed with its name and its taxno as number; tapping row 1 marks
        // that row selected.
        JSONObject result = page("ext-list", "'sim_invoicetitle': [{'id': 1, 'name': 'Tea Ltd', 'taxno': 'T1'}, {'id': 2, 'name': 'Milk Co', 'taxno': 'T2'}]",
            "", "ocpos_enterprisename", "PosEnterpriseNameListPlugin", "{'click': 'ticketpanel', 'row': 1, 'entry': 'dataList'}");
        Run.same("[{\"name\":\"Tea Ltd\",\"number\":\"T1\"},{\"name\":\"Milk Co\",\"number\":\"T2\"}]", result.getString("list"));
        assertTrue(result.getJSONObject("page").getJSONObject("selected").getBooleanValue("dataList#1"));
    }

    @Test
    void itemSearchOpensTheBrandPageOfTheStoreAndKeepsTheKeyword() {
        // No steps run. The search event in eventParam alone opens brand select for the store id
        // from storeinfo and records 'tea' as the only search history entry.
        JSONObject result = page("ext-list", "", "'localStorage': {'storeinfo': '{\\'id\\': 11}'}, 'eventParam': {'search': 'tea'},",
            "ocpos_itemlist", "PosItemListPlugin", "");
        JSONObject brand = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_brand_select", brand.getString("viewId"));
        assertEquals("11", brand.getJSONObject("params").getString("customerid"));
        Run.same("[{\"name\":\"tea\"}]", result.getJSONObject("localStorage").getString("searchhistory"));
    }

    @Test
    void warrantyListShowsTheOrdersGoodsAndOpensTheCardOfOneThatHasOne() {
        // Warranty 90 matches the order by billno SO700 and goods 502. Tapping row 0 (goods 501)
        // gives the no-warranty message, and tapping row 1 opens warranty 90.
        JSONObject result = page("ext-bill", "'ocpos_saleorder': [{'id': 700, 'billno': 'SO700', 'goodsentryentity': [{'id': 7001, 'goodsid': 501},"
            + " {'id': 7002, 'goodsid': 502}]}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'thumbnail': 't.png'}, {'id': 502, 'name': 'Cup'}],"
            + "'ocpos_electwarranty': [{'id': 90, 'billno': 'SO700', 'goodsid': 502}]",
            "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo'}, 'params': {'billId': '700'},", "ocpos_electwarranty_list", "PosElectwarrantyListPlugin",
            "{'click': 'electwarranty', 'row': 0, 'entry': 'goodslist'}, {'click': 'electwarranty', 'row': 1, 'entry': 'goodslist'}");
        JSONArray goods = result.getJSONObject("model").getJSONArray("goodslist");
        // Thumbnails are shown under the /fileserver/ prefix; goods 502 has no thumbnail of its
        // own.
        assertEquals("/fileserver/t.png", goods.getJSONObject(0).getString("thumbnail"));
        assertEquals("[\"该商品没有电子保修单\"]", result.getString("messages"));
        assertEquals("90", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("warranty_id"));
    }

    /** Member 5's cleaning bills 41 (to evaluate) and 42 (pending) at store 11; the cleaning service's evaluation items. */
    private static final String SERVICES = "'ocpos_cleaning': [{'id': 41, 'billno': 'CL1', 'user': 5, 'channel': 11, 'servicetype': 'A', 'billstatus': 'D',"
        + " 'appointmentdate': '2026-12-01', 'salesman': 77}, {'id': 42, 'billno': 'CL2', 'user': 5, 'channel': 11, 'servicetype': 'A', 'billstatus': 'A',"
        + " 'appointmentdate': '2026-12-03', 'salesman': 77}, {'id': 43, 'user': 6, 'channel': 11, 'servicetype': 'A', 'billstatus': 'E'}],"
        + "'ocdbd_channeluser': [{'id': 77, 'sysuser': 100}], 'bos_user': [{'id': 100, 'name': 'Ben', 'phone': '139'}],"
        + "'ocpos_evaluate': [{'id': 51, 'servicetype': 'A', 'entryentity': [{'id': 511, 'evaluatetext': 'Speed'}, {'id': 512, 'evaluatetext': 'Care'}]}]";

    @Test
    void dedicatedServiceListsTheMembersOpenBillsAndOpensTheEvaluationOfOneToEvaluate() {
        // Only member 5's bills 41 and 42 are listed; bill 43 belongs to member 6. The step taps
        // the evaluate button of row 1.
        JSONObject result = page("ext-list", SERVICES, "'refs': {'ocdbd_channeluser.sysuser': 'bos_user'}, 'localStorage': {'storeinfo': '{\\'id\\': 11}',"
            + " 'isInitSearchStatus': '1'},", "ocpos_dedicatedservice", "PosDedicatedServicePlugin", "{'click': 'editimage', 'row': 1, 'entry': 'serviceList'}");
        JSONArray rows = result.getJSONArray("list");
        // CL2 comes first and CL1 second. Each field carries its label prefix, and the servicer is
        // reached through channel user 77 and its system user 100, Ben.
        assertEquals("单号：CL2", rows.getJSONObject(0).getString("billno"));
        assertEquals("待评价", rows.getJSONObject(1).getString("billstate"));
        assertEquals("服务人：Ben", rows.getJSONObject(1).getString("servicer"));
        // Only the per-row button keys are compared, after the list and empty-panel keys are
        // dropped: the pending bill in row 0 hides its evaluate button and the bill to evaluate in
        // row 1 shows it.
        Run.same("{\"editimage#0\":true,\"editimage#1\":false}", result.getJSONObject("page").getJSONObject("hidden").fluentRemove("serviceList")
            .fluentRemove("service_none_panel").toJSONString());
        JSONObject evaluation = result.getJSONArray("forms").getJSONObject(0).getJSONObject("params");
        // The evaluation page gets every evaluation text of service type A, each starting at 1.
        Run.same("{\"Speed\":1,\"Care\":1}", evaluation.getString("evaluateMap"));
    }

    @Test
    void evaluationSavesTheStarsOnTheBillOnceAndRefusesASecondOne() {
        // The two evaluation items get stars 4 and 5, each followed by its click, then editimage
        // submits and the close prompt is answered with 1.
        String steps = "{'change': 'storage0', 'value': '0'}, {'change': 'storage1', 'value': '0'}, {'change': 'star0', 'value': '4'}, {'click': '0'},"
            + "{'change': 'star1', 'value': '5'}, {'click': '1'}, {'click': 'editimage'}, {'messageBack': 'close', 'result': 1}";
        // %s takes the bill id, so the same steps run once on bill 41 and once on bill 43.
        String more = "'parent': {'form': 'ocpos_dedicatedservice', 'kind': 'ext-list'}, 'params': {'billid': '%s', 'evaluateMap': {'Speed': 1, 'Care': 1}},";
        JSONObject result = page("ext-bill", SERVICES, String.format(more, "41"), "ocpos_evaluation", "PosEvaluateServicePlugin", steps);
        assertTrue(result.getBooleanValue("closed"));
        assertEquals(1, result.getIntValue("refreshed"));
        // Bill 41 moves from status D to E and gets one evaluate entry per text with its star
        // level.
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("E", bill.getString("billstatus"));
        // Entry ids are dropped from each row before comparing, so only the text and star level
        // are checked.
        Run.same("[{\"evaluatetext\":\"Speed\",\"starlevel\":4},{\"evaluatetext\":\"Care\",\"starlevel\":5}]",
            bill.getJSONArray("evaluateentry").stream().map(row -> ((JSONObject) row).fluentRemove("id")).collect(JSONArray::new, JSONArray::add, JSONArray::addAll).toJSONString());
        JSONObject again = page("ext-bill", SERVICES, String.format(more, "43"), "ocpos_evaluation", "PosEvaluateServicePlugin", steps);
        // Bill 43 is already in status E, so the second run is refused with the already-evaluated
        // message.
        assertEquals("[\"该单据已被评价\"]", again.getString("messages"));
    }

    @Test
    void giftActivityListShowsTheStoresRunningActivitiesNewestFirst() {
        // Of five activities, only 31 (no branch rows) and 32 (branch 11) apply to store 11.
        // Activity 33 is for store 12, 34 ended in 2021 and 35 is in status A.
        JSONObject result = page("ext-list", "'ocdbd_giftset': [{'id': 31, 'name': 'Spring', 'schemeimg': 's.png', 'status': 'C', 'enable': '1',"
            + " 'startdate': '2026-01-01', 'enddate': '2099-01-01'}, {'id': 32, 'name': 'Winter', 'status': 'C', 'enable': '1', 'startdate': '2026-01-01',"
            + " 'enddate': '2099-01-01', 'branchentry': [{'id': 321, 'branch': 11}]}, {'id': 33, 'status': 'C', 'enable': '1', 'startdate': '2026-01-01',"
            + " 'enddate': '2099-01-01', 'branchentry': [{'id': 331, 'branch': 12}]}, {'id': 34, 'status': 'C', 'enable': '1', 'startdate': '2020-01-01',"
            + " 'enddate': '2021-01-01'}, {'id': 35, 'status': 'A', 'enable': '1', 'startdate': '2026-01-01', 'enddate': '2099-01-01'}],"
            + "'ocdbd_channel': [{'id': 11}, {'id': 12}]", "'refs': {'ocdbd_giftset.branch': 'ocdbd_channel'}, 'pageSize': 10,"
            + "'localStorage': {'storeinfo': '{\\'id\\': 11}'},", "ocpos_gift_marketing_list", "PosGiftPromotionListPlugin",
            "{'click': 'namepanel', 'row': 1, 'entry': 'giftlist'}");
        // Winter (32) comes before Spring (31), and fields an activity lacks, such as Winter's
        // picture, are left out of its row. Tapping row 1 opens Spring's detail with giftId 31.
        Run.same("[{\"id\":32,\"name\":\"Winter\"},{\"id\":31,\"name\":\"Spring\",\"schemeimg\":\"s.png\"}]",
            result.getString("list"));
        Run.same("{\"sourceviewid\":\"ocpos_gift_marketing_list\",\"giftId\":\"31\"}",
            result.getJSONArray("forms").getJSONObject(0).getString("params"));
    }

    /** Settled order 700 (tea and cup, 30) with the invoice status and more order fields given. */
    private static JSONObject invoice(String form, String plugin, String order, String more, String steps) {
        // When order is non-empty it must end with a comma, since it is spliced into the order row
        // before goodsentryentity. more goes inside params after billId, with no comma of its own.
        return page("ext-bill", "'ocpos_saleorder': [{'id': 700, 'billno': 'SO700', 'salestatus': 'S', 'sumbalamount': 30, " + order
            + " 'goodsentryentity': [{'id': 7001, 'goodsid': 501}, {'id': 7002, 'goodsid': 502}]}], 'ocdbd_iteminfo': [{'id': 501, 'thumbnail': 't.png'},"
            + " {'id': 502, 'thumbnail': 'c.png'}], 'sim_invoicetitle': [{'id': 1, 'name': 'Tea Ltd', 'taxno': 'T1'}]",
            "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo'}, 'controls': {'invoicetype': 'Select'}, 'params': {'billId': '700', " + more + "},", form, plugin, steps);
    }

    @Test
    void invoiceApplyTakesAPickedCompanyTitleAndChecksItsContactsBeforeConfirming() {
        // The steps choose invoice type A and title kind B, search 'Tea' in the enterprise name
        // picker and pick 'T1_Tea Ltd'. Submit is then pressed three times: without a phone, with
        // a bad email, and with a valid email.
        JSONObject result = invoice("ocpos_invoice_apply", "PosInvoiceApplyPlugin", "'invoicestatus': 'A',", "", "{'change': 'invoicetype', 'value': 'A'},"
            + "{'change': 'openquotype', 'value': 'B'}, {'f7': 'enterprisename', 'text': 'Tea'}, {'f7Picked': 'enterprisename', 'pks': ['T1_Tea Ltd']},"
            + "{'click': 'submit'}, {'change': 'enterprisetel', 'value': '13800001111'}, {'change': 'enterpriseemail', 'value': 'bad'}, {'click': 'submit'},"
            + "{'change': 'enterpriseemail', 'value': 'a@tea.cn'}, {'click': 'submit'}");
        // The first two submits are refused, in that order; only the third opens the confirm page.
        assertEquals("[\"请输入手机号码\",\"企业邮箱格式不正确，请检查。\"]", result.getString("messages"));
        assertEquals("T1_Tea Ltd", result.getJSONObject("page").getJSONObject("dropData").getJSONArray("enterprisename").getJSONObject(0).getString("id"));
        JSONObject confirm = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_invoice_confirm", confirm.getString("viewId"));
        // The picked key 'T1_Tea Ltd' yields tax number T1 and enterprise name Tea Ltd for the
        // confirm page.
        assertEquals("Tea Ltd", confirm.getJSONObject("params").getString("enterprisename"));
        assertEquals("T1", confirm.getJSONObject("params").getString("taxnumber"));
    }

    @Test
    void invoiceConfirmWritesTheApplicationOnTheOrderOnlyOnce() {
        // The first submit writes the application; the second finds the order already applied and
        // is refused.
        JSONObject result = invoice("ocpos_invoice_confirm", "PosInvoiceConfirmPlugin", "'invoicestatus': 'A',", "'invoicetype': 'A', 'openquotype': 'B',"
            + " 'enterprisename': 'Tea Ltd', 'taxnumber': 'T1'", "{'click': 'submit'}, {'click': 'submit'}");
        // Title kind B is shown by its label, not its code.
        assertEquals("企业", result.getJSONObject("model").getString("openquotype"));
        assertEquals("[\"该订单已申请开票。\"]", result.getString("messages"));
        JSONObject order = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // invoicestatus moves from A to B, the enterprise name is written on the order, and the
        // applying page opens.
        assertEquals("B", order.getString("invoicestatus"));
        assertEquals("Tea Ltd", order.getString("enterprisename"));
        assertEquals("ocpos_invoice_applying", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
        // The row text is the same order with salestatus 'A' following the settled 'S'; submitting
        // gives the settle-first message.
        JSONObject unsettled = invoice("ocpos_invoice_confirm", "PosInvoiceConfirmPlugin", "'salestatus': 'A',", "'openquotype': 'A'", "{'click': 'submit'}");
        assertEquals("[\"请先结算完成，才能开发票。\"]", unsettled.getString("messages"));
    }

    @Test
    void invoiceApplyingShowsTheAppliedTitleWithTheGoodsPictures() {
        // This is a status B order with a personal title (kind A), and the title shown is the
        // order's name field, Ann.
        JSONObject model = invoice("ocpos_invoice_applying", "PosInvoiceApplyingPlugin", "'invoicestatus': 'B', 'invoicetype': 'A', 'openquotype': 'A',"
            + " 'name': 'Ann',", "", "").getJSONObject("model");
        assertEquals("Ann", model.getString("invoicetitle"));
        assertEquals("增值税电子普通发票", model.getString("invoicetype"));
        // There is one thumbnail per goods entry under /fileserver/, and goodsqty counts the two
        // entries.
        assertEquals("/fileserver/c.png", model.getJSONArray("thumbnail").getJSONObject(1).getString("src"));
        assertEquals(2, model.getIntValue("goodsqty"));
    }

    @Test
    void invoiceDetailShowsTheIssuedInvoiceAndItsPdf() {
        // For an issued invoice (status C), the title, tax number, title kind and pdf link come
        // from invoice entry 71.
        JSONObject result = invoice("ocpos_invoice_detail", "PosInvoiceDetailPlugin", "'invoicestatus': 'C', 'invoicetype': 'B', 'invoiceentry': [{'id': 71,"
            + " 'entryinvoiceamount': 30, 'entryinvoicetype': 'B', 'entryinvoicetitle': 'Tea Ltd', 'entrycompanytaxno': 'T1', 'entryinvoicepdfurl': '/1.pdf'}],",
            "", "");
        JSONObject model = result.getJSONObject("model");
        assertEquals("Tea Ltd", model.getString("invoicetitle"));
        assertEquals("T1", model.getString("taxnumber"));
        assertEquals("企业", model.getString("openquotype"));
        assertEquals("/1.pdf", model.getJSONArray("invoicepdfurl").getJSONObject(0).getString("src"));
        // The tax number field is shown because the entry's title kind B is an enterprise title.
        assertEquals(false, result.getJSONObject("page").getJSONObject("hidden").getBoolean("taxnumber"));
    }

    @Test
    void itemShareNamesTheSharingMemberAndStoresTheItemsMiniProgramCode() throws Exception {
        // The nickname comes from the context user and the appid from the store config; the item
        // fields arrive as params.
        JSONObject result = Run.script("{'data': {'ocpos_olstoreconfig': [{'id': 1, 'appid': 'wx01'}]}, 'context': {'memberId': 5, 'user': {'id': 5,"
            + " 'nickname': 'Ann'}}, 'form': 'ocpos_itemdetailsshare', 'kind': 'ext-bill', 'params': {'itemid': '501', 'itemname': 'Tea',"
            + " 'thumbnail': 't.png', 'memberprice': '8.5'}, 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosItemDetailsShare']}");
        JSONObject share = result.getJSONObject("page").getJSONObject("shares").getJSONObject("sharefriends");
        // The share url opens item details for itemid 501 with the share page as source view. The
        // title joins the nickname, a fixed phrase and the item name.
        assertEquals("/layout/AppMain/AppMain?viewId=ocpos_itemdetails&sourceviewid=ocpos_itemdetailsshare&itemid=501", share.getString("url"));
        assertEquals("Ann给你分享了Tea", share.getString("title"));
        // productbarimg is a /fileserver/ path. The file behind it is read from a fileserver
        // folder under java.io.tmpdir, its text is checked to be the appid and itemid joined as a
        // query string, and the file is then deleted so no file is left behind.
        java.nio.file.Path code = java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "fileserver",
            result.getJSONObject("model").getString("productbarimg").substring("/fileserver/".length()));
        assertEquals("appid=wx01&itemid=501", new String(java.nio.file.Files.readAllBytes(code), "UTF-8"));
        java.nio.file.Files.delete(code);
    }

    /** Store 11 sells green tea (brand Leaf, class Tea leaves under Drinks, label New), a cup (brand Clay) and black tea (no brand); store 12 sells 504. */
    private static final String GOODS = "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 501, 'barcodeid': 601, 'memberprice': 8.5},"
        + " {'id': 2, 'channel': 11, 'enable': '1', 'itemid': 502, 'memberprice': 20}, {'id': 3, 'channel': 11, 'enable': '1', 'itemid': 503, 'memberprice': 3},"
        + " {'id': 4, 'channel': 12, 'enable': '1', 'itemid': 504, 'memberprice': 1}, {'id': 5, 'channel': 11, 'enable': '0', 'itemid': 504}],"
        + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Green tea', 'shorttitle': 'Fresh', 'thumbnail': 'g.png', 'itembrands': 81, 'itemclass': 72},"
        + " {'id': 502, 'name': 'Tea cup', 'itembrands': 82, 'itemclass': 73}, {'id': 503, 'name': 'Black tea', 'itemclass': 72}, {'id': 504, 'name': 'Far tea'}],"
        + "'mdr_item_brand': [{'id': 81, 'name': 'Leaf'}, {'id': 82, 'name': 'Clay'}], 'mdr_item_class': [{'id': 71, 'name': 'Drinks'},"
        + " {'id': 72, 'name': 'Tea leaves', 'parent': 71}, {'id': 73, 'name': 'Cups'}], 'ocdbd_item_label': [{'id': 91, 'name': 'New',"
        + " 'entryentity': [{'id': 911, 'itemid': 501}]}], 'ocpos_olstoreconfig': [{'id': 1, 'issearch': true}]";

    /**
     * Tests insert entries by replacing the "'}, 'localStorage'" fragment and the storeinfo text,
     * so both must stay as written. The string ends with a comma, as page requires.
     */
    private static final String GOODS_META = "'refs': {'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo', 'ocdbd_iteminfo.itembrands': 'mdr_item_brand',"
        + " 'ocdbd_iteminfo.itemclass': 'mdr_item_class', 'mdr_item_class.parent': 'mdr_item_class'}, 'localStorage': {'storeinfo': '{\\'id\\': 11}'},";

    @Test
    void brandPageListsTheStoresGoodsForTheKeywordAndSortsThemByPrice() {
        // The steps set isreverse to '1', search with status A and tap row 0. goodslist starts
        // with no rows and the page size is 10.
        JSONObject result = page("ext-bill", GOODS, GOODS_META + "'controls': {'brandlist': 'Select'}, 'entries': {'ocpos_brand_select': {'goodslist':"
            + " {'rows': 0}}}, 'pageSize': 10, 'params': {'keyword': 'tea', 'uuid': 'u1'},", "ocpos_brand_select", "PosBrandSelectPlugin",
            "{'change': 'isreverse', 'value': '1'}, {'search': {'searchstatus': ['A']}}, {'click': 'itempanel', 'row': 0, 'entry': 'goodslist'}");
        JSONArray goods = result.getJSONObject("model").getJSONArray("goodslist");
        // Only black tea and green tea come back, black tea at 3 before green tea at 8.5.
        assertEquals("[\"Black tea\",\"Green tea\"]", JSONArray.toJSONString(goods.stream().map(row -> ((JSONObject) row).get("itemname")).toArray()));
        assertEquals("Fresh", goods.getJSONObject(1).getString("shorttitle"));
        // The brand choices are Leaf, the brand of a listed item, plus a catch-all with id 0 for
        // items without a brand such as black tea. Clay is absent because the cup is not listed.
        Run.same("[{\"name\":\"Leaf\",\"id\":\"81\",\"value\":\"81\"},{\"name\":\"其他\",\"id\":\"0\",\"value\":\"0\"}]",
            result.getJSONObject("controls").getJSONObject("brandlist").getString("children"));
        // After sorting, row 0 is black tea, so the tap opens item 503.
        assertEquals("503", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("itemid"));
    }

    @Test
    void brandPageTakesTheFilterOfTheFilterPopupByClassBrandLabelAndPrice() {
        // The first replace adds entries and pageSize; the second adds a filterinfo key to
        // localStorage holding %s, which each case fills in.
        String meta = GOODS_META.replace("'}, 'localStorage'", "'}, 'entries': {'ocpos_brand_select': {'goodslist': {'rows': 0}}}, 'pageSize': 10, 'localStorage'");
        String filter = meta.replace("11}'}", "11}', 'filterinfo': '%s'}");
        // Class 71 reaches both teas through class 72's parent. A max price of 5 keeps black tea
        // at 3 and drops green tea at 8.5.
        JSONObject drinks = page("ext-bill", GOODS, String.format(filter, "{\\'filter_class\\': \\'71\\', \\'maxprice\\': \\'5\\'}"),
            "ocpos_brand_select", "PosBrandSelectPlugin", "");
        assertEquals("503", drinks.getJSONObject("model").getJSONArray("goodslist").getJSONObject(0).getString("id"));
        assertEquals(1, drinks.getJSONObject("model").getJSONArray("goodslist").size());
        // Label 91 tags only green tea, and the comma-ended brand list '81,' means Leaf.
        JSONObject labelled = page("ext-bill", GOODS, String.format(filter, "{\\'filter_label\\': \\'91\\', \\'filter_brand\\': \\'81,\\'}"),
            "ocpos_brand_select", "PosBrandSelectPlugin", "");
        assertEquals("501", labelled.getJSONObject("model").getJSONArray("goodslist").getJSONObject(0).getString("id"));
        // Nothing costs 50 or more, so the list is empty and the empty panel is shown.
        JSONObject none = page("ext-bill", GOODS, String.format(filter, "{\\'minprice\\': \\'50\\'}"), "ocpos_brand_select", "PosBrandSelectPlugin", "");
        assertEquals(false, none.getJSONObject("page").getJSONObject("hidden").getBoolean("service_none_panel"));
    }

    @Test
    void brandPageOpenedWithoutACurrentStoreListsTheGoodsOfTheChosenClassAtTheGivenStore() {
        // The storeinfo entry is replaced by a filter, so the store comes from the customerid
        // param. Class 73 holds only the tea cup.
        String meta = GOODS_META.replace("'}, 'localStorage'", "'}, 'entries': {'ocpos_brand_select': {'goodslist': {'rows': 0}}}, 'pageSize': 10,"
            + " 'params': {'customerid': '11'}, 'localStorage'").replace("'storeinfo': '{\\'id\\': 11}'", "'filterinfo': '{\\'filter_class\\': \\'73\\'}'");
        JSONArray goods = page("ext-bill", GOODS, meta, "ocpos_brand_select", "PosBrandSelectPlugin", "").getJSONObject("model").getJSONArray("goodslist");
        assertEquals("[\"Tea cup\"]", JSONArray.toJSONString(goods.stream().map(row -> ((JSONObject) row).get("itemname")).toArray()));
    }

    @Test
    void filterPopupOffersTheBrandsClassesAndLabelsOfTheFoundGoodsAndHandsTheChoiceBack() {
        // The page opens as a popup of brand select with keyword 'Tea' and brand '82'. Brand '82,'
        // is then ticked, min price 5 entered and submit pressed.
        JSONObject result = page("ext-bill", GOODS, GOODS_META + "'controls': {'checkboxgroup_brand': 'CheckBoxGroup', 'checkboxgroup_class': 'CheckBoxGroup',"
            + " 'checkboxgroup_label': 'CheckBoxGroup'}, 'parent': {'form': 'ocpos_brand_select', 'kind': 'ext-bill'}, 'params': {'customerid': '11',"
            + " 'keyword': 'Tea', 'uuid': 'u1', 'brand': '82'},", "ocpos_select_list", "PosFilterSelectPlugin",
            "{'change': 'checkboxgroup_brand', 'value': '82,'}, {'change': 'minprice', 'value': '5'}, {'click': 'submit'}");
        JSONObject controls = result.getJSONObject("controls");
        // Clay and Cups come first among the offered brands and classes, and the model's brand
        // keeps the param's value.
        assertEquals("Clay", controls.getJSONObject("checkboxgroup_brand").getJSONArray("children").getJSONObject(0).getString("name"));
        assertEquals("Cups", controls.getJSONObject("checkboxgroup_class").getJSONArray("children").getJSONObject(0).getString("name"));
        assertEquals("82", result.getJSONObject("model").getString("brand"));
        // The choice goes back in localStorage filterinfo holding only minprice and filter_brand;
        // the popup closes and the parent is refreshed once.
        Run.same("{\"minprice\":\"5\",\"filter_brand\":\"82,\"}", result.getJSONObject("localStorage").getString("filterinfo"));
        assertTrue(result.getBooleanValue("closed"));
        assertEquals(1, result.getIntValue("refreshed"));
    }

    @Test
    void discountDetailsListTheItemsPromotionsByPriorityWithTheirFurtherLadders() {
        // The request is for member 5, store 11, org 20 and item 501. Promotion 63 belongs to org
        // 99 and 64 ended in 2020, so only 61 (by item) and 62 (by parent class 71) apply.
        JSONObject result = page("ext-list", "'ocdbd_user': [{'id': 5}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'itemclass': 72}],"
            + "'mdr_item_class': [{'id': 71}, {'id': 72, 'parent': 71}], 'ocdpm_promotetype': [{'id': 1, 'number': 'PM-037'}, {'id': 2, 'number': 'PM-001'}],"
            + "'ocdpm_promote': [{'id': 61, 'name': 'Buy tea get a ticket', 'billstatus': 'C', 'priority': 2, 'promotiontype': 1, 'itementity': [{'id': 611, 'item': 501}]},"
            + " {'id': 62, 'name': 'Tea week', 'billstatus': 'C', 'priority': 1, 'promotiontype': 2, 'itementity': [{'id': 621, 'itemclass': 71}]},"
            + " {'id': 63, 'name': 'Other org', 'billstatus': 'C', 'org': 99}, {'id': 64, 'name': 'Ended', 'billstatus': 'C', 'enddate': '2020-01-01'}],"
            + "'ocdpm_promote_rule': [{'id': 91, 'promotebillid': 62, 'seqno': '1', 'name': '10% off'}, {'id': 92, 'promotebillid': 62, 'seqno': '2', 'name': '20% off from 3'}]",
            "'refs': {'ocdbd_iteminfo.itemclass': 'mdr_item_class', 'mdr_item_class.parent': 'mdr_item_class', 'ocdpm_promote.promotiontype': 'ocdpm_promotetype',"
            + " 'ocdpm_promote.item': 'ocdbd_iteminfo', 'ocdpm_promote.itemclass': 'mdr_item_class'}, 'params': {'promoteMap': {'orgId': '20', 'storeId': '11',"
            + " 'memberId': '5', 'itemId': '501', 'unitId': '0', 'auxId': '0'}},", "ocpos_discountdetails", "PosDiscountDetailsPlugin",
            "{'change': 'ishidden', 'entry': 'promote_list', 'row': 0, 'value': '1'}, {'click': 'more_img', 'row': 0, 'entry': 'promote_list'}");
        // Tea week, at priority 1, comes before the ticket promotion at priority 2, and each type
        // number is shown as a type label. more_content holds the rules after the first, here
        // seqno 2's name followed by a newline; 61 has no rules, so its more_content is empty.
        Run.same("[{\"type\":\"活动\",\"content\":\"Tea week\",\"more_content\":\"20% off from 3\\n\",\"ishidden\":\"0\"},"
            + "{\"type\":\"送券\",\"content\":\"Buy tea get a ticket\",\"more_content\":\"\"}]", result.getString("list"));
        // After row 0's ishidden is set to '1' and more_img is tapped, ishidden reads '0' and the
        // row's more content is shown.
        assertEquals(false, result.getJSONObject("page").getJSONObject("hidden").getBoolean("more_content#0"));
    }

    @Test
    void indexShowsTheDefaultStoresBannersWindowsAndPicksAndMovesToTheNearestStore() {
        // Store 11 is the config's default store. The step adds the recommended cup to the cart,
        // opens the first window's list, then reports a location.
        JSONObject result = page("ext-bill", "'ocpos_olstoreconfig': [{'id': 1, 'storeid': 11, 'distancestore': 2}], 'ocdbd_channel': [{'id': 11, 'name': 'Store A',"
            + " 'isonlinestore': true, 'latitude': 22.5, 'longitude': 113.9}, {'id': 12, 'name': 'Store B', 'isonlinestore': true, 'latitude': 22.6, 'longitude': 114.05}],"
            + "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 501, 'barcodeid': 601, 'memberprice': 8.5},"
            + " {'id': 2, 'channel': 11, 'enable': '1', 'itemid': 502, 'barcodeid': 602, 'memberprice': 20}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'},"
            + " {'id': 502, 'name': 'Cup'}], 'ocpos_olsscrollimage': [{'id': 31, 'billstatus': 'C', 'customerid': [11], 'entryentity': [{'id': 311, 'sort': 2,"
            + " 'picture': 'b.png', 'jumptype': 'ocdbd_iteminfo', 'jumpurl': 'view:x?itemid=502'}, {'id': 312, 'sort': 1, 'picture': 'a.png',"
            + " 'jumptype': 'ocdbd_iteminfo', 'jumpurl': 'view:x?itemid=509'}]}], 'ocpos_olstorewindow': [{'id': 41, 'billstatus': 'C', 'customerid': [11],"
            + " 'entryentity': [{'id': 411, 'windowname': 'Hot', 'subentryentity': [{'id': 4111, 'itemid': 501}]}]}], 'ocpos_olsitemrecom': [{'id': 71,"
            + " 'status': 'C', 'enable': '1', 'recomposition': 'A', 'operatingsubject': 'Picks', 'entryentity': [{'id': 711, 'itemid': 502}]}]",
            "'refs': {'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo', 'ocpos_olsscrollimage.customerid': 'ocdbd_channel', 'ocpos_olstorewindow.customerid':"
            + " 'ocdbd_channel'},", "ocpos_index", "PosIndexPlugin", "{'click': 'addcart', 'row': 0, 'entry': 'recomitemlist'}, {'click': 'more1'},"
            + "{'location': {'latitude': 22.601, 'longitude': 114.051, 'allow': true}}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("Store A", result.getJSONObject("page").getJSONObject("values").getString("storename"));
        // Banner pictures sort by their sort field, a.png (1) before b.png (2). a.png's jump url
        // names item 509, which store 11 does not sell, and it gets no href.
        Run.same("[{\"src\":\"/fileserver/a.png\",\"id\":\"scrollimage0\"},{\"src\":\"/fileserver/b.png\",\"href\":\"view:x?itemid=502\","
            + "\"id\":\"scrollimage1\"}]", model.getString("scrollImg"));
        assertEquals("Hot", model.getString("windowname1"));
        assertEquals("Tea", model.getJSONArray("windowlist1").getJSONObject(0).getString("itemname_1"));
        assertEquals("Cup", model.getJSONArray("recomitemlist").getJSONObject(0).getString("recomitemname"));
        // cartcount is 1 after adding the recommended cup.
        assertEquals(1, model.getIntValue("cartcount"));
        // more1 opens the first window's list, passing the window entry's id and name joined by an
        // underscore.
        assertEquals("41_Hot", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("windowname"));
        // The reported location is about 0.15 km from Store B and well over 10 km from Store A, so
        // the current store switches to Store B.
        Run.same("{\"name\":\"Store B\",\"id\":12}", result.getJSONObject("localStorage").getString("storeinfo"));
    }

    /** Gift activity 31 (2 claims a member) gives a mug (1 in all, already claimed by member 6) before tea bags (5 in all), one a claim. */
    private static JSONObject gifts(String more, String steps) {
        // more must end with a comma and supplies the localStorage or params. The mug has priority
        // 1 and the tea bag priority 2, so the mug is row 0.
        return page("ext-bill", "'ocdbd_giftset': [{'id': 31, 'name': 'Spring gifts', 'limitqty': 2, 'enable': true, 'goodsentry': [{'id': 311, 'goodsid': 501,"
            + " 'priority': 2, 'singgelimit': 1, 'singleqty': 5}, {'id': 312, 'goodsid': 502, 'priority': 1, 'singgelimit': 1, 'singleqty': 1}]}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea bag'}, {'id': 502, 'name': 'Mug'}], 'ocpos_giftrecbill': [{'id': 91, 'member': 6, 'store': 11,"
            + " 'giftset': 31, 'entryentity': [{'id': 911, 'item': 502, 'receivenum': 1}]}], 'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20}],"
            + "'ocdbd_user': [{'id': 5, 'name': 'Ann', 'mobile': '138'}]", "'refs': {'ocdbd_giftset.goodsid': 'ocdbd_iteminfo'}, " + more,
            "ocpos_gift_marketing_detail", "PosGiftPromotionDetailPlugin", steps);
    }

    @Test
    void giftDetailListsTheGiftsByPriorityAndRecordsAClaimOfOneStillAvailable() {
        // Receive on row 1, the tea bag, is tapped twice in a row: the first claim succeeds and
        // the second is turned away as a repeated click.
        JSONObject result = gifts("'localStorage': {'storeinfo': '{\\'id\\': 11}'}, 'params': {'giftId': '31'},",
            "{'click': 'receive', 'row': 1, 'entry': 'giftlist'}, {'click': 'receive', 'row': 1, 'entry': 'giftlist'}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("giftlist");
        assertEquals("[\"Mug\",\"Tea bag\"]", JSONArray.toJSONString(rows.stream().map(row -> ((JSONObject) row).get("itemname")).toArray()));
        // The tea bag row shows 1 claimed after one claim. Row 0's button is renamed to the
        // all-claimed label because the single mug is gone.
        assertEquals("1", rows.getJSONObject(1).getString("viphasreceiveqty"));
        assertEquals("已领完", result.getJSONObject("page").getJSONObject("names").getString("receive#0"));
        Run.same("[\"领取成功。\",{\"text\":\"请勿频繁重复点击。\",\"type\":\"Toast\"}]", result.getString("messages"));
        // The claim bill takes the member's mobile as telephone and store 11's sale org 20, with
        // one entry for tea bag 501.
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("138", bill.getString("telephone"));
        assertEquals(20, bill.getIntValue("org"));
        assertEquals(501, bill.getJSONArray("entryentity").getJSONObject(0).getIntValue("item"));
    }

    @Test
    void giftDetailFromAGuideLinkSwitchesToTheGuidesStoreAndCountsTheClick() {
        // With giftId '0', the activity, store and guide come from cache entry p1 under 'ocpos',
        // named by paramid; no steps run.
        JSONObject result = gifts("'params': {'giftId': '0', 'paramid': 'p1'}, 'cache': {'ocpos': {'p1': {'giftId': 31, 'storeid': 11, 'guideid': '801',"
            + " 'billno': 'SH1', 'role': '0'}}},", "");
        // storeinfo is replaced by store 11 with its name, the guide id is kept in localStorage,
        // and a market click record is saved.
        Run.same("{\"name\":\"Store A\",\"id\":11}", result.getJSONObject("localStorage").getString("storeinfo"));
        assertEquals("801", result.getJSONObject("localStorage").getString("guideid"));
        assertEquals("ocgsc_marketclick", result.getJSONArray("saved").getJSONObject(0).getString("entity"));
        assertEquals("Spring gifts", result.getJSONObject("model").getString("activename"));
    }

    /** Store 11 sells green tea (pickup only, 250g pack, in an activity, not in store 12's) from warehouse 41 holding the given stock. */
    private static JSONObject itemDetails(int stock, String item, String steps) {
        // stock is the qty of material 802 in warehouse 41, which is reached through store 11's
        // default channel warehouse 31. item fills the itemid param, so '502' asks for an item
        // that store 11 does not sell. Activity 61 lists item 501 and carries the picture act.png.
        return page("ext-bill", "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 501, 'barcodeid': 601, 'auxptyid': 701,"
            + " 'unitid': 81, 'memberprice': 8.5, 'retailprice': 10}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Green tea', 'shorttitle': 'Fresh', 'picture1': 'g1.png',"
            + " 'material': 802, 'baseunit': 81, 'description_tag': 'Good', 'itemmodelentry': [{'id': 5011, 'modelkey': 'Origin', 'modelvalue': 'Hangzhou'}]}],"
            + "'ocdbd_auxpty': [{'id': 701, 'name': 'Pack:250g'}], 'bd_measureunits': [{'id': 81, 'name': 'box'}], 'bd_material': [{'id': 802}],"
            + "'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20}], 'bos_org': [{'id': 20}], 'bd_warehouse': [{'id': 41}], 'ocdbd_user': [{'id': 5}],"
            + "'ococic_warehouse': [{'id': 31, 'ownerchannelid': 11, 'isdefault': true, 'erpstockorgid': 20, 'erpwarehouseid': 41}],"
            + "'im_inv_realbalance': [{'id': 1, 'material': 802, 'org': 20, 'warehouse': 41, 'qty': " + stock + "}],"
            + "'ocpos_olsactivitycfg': [{'id': 60, 'billstatus': 'C', 'enable': '1', 'activitystatus': '1', 'itemselected': '1', 'picture': 'b.png',"
            + " 'branchreeentryentity': [{'id': 601, 'branchid': 12}]}, {'id': 61, 'billstatus': 'C', 'enable': '1', 'activitystatus': '1', 'itemselected': '3',"
            + " 'picture': 'act.png', 'itemlistentry': [{'id': 611, 'itemid': 501}]}]", "'refs': {'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo', 'ocpos_itemdetails.auxpty':"
            + " 'ocdbd_auxpty', 'ococic_warehouse.erpstockorgid': 'bos_org', 'ococic_warehouse.erpwarehouseid': 'bd_warehouse', 'ocdbd_channel.saleorg': 'bos_org',"
            + " 'ocdbd_iteminfo.material': 'bd_material'}, 'localStorage': {'storeinfo': '{\\'id\\': 11, \\'name\\': \\'Store A\\'}'},"
            + " 'params': {'itemid': '" + item + "'},", "ocpos_itemdetails", "PosItemDetailsMobileBillPlugin", steps);
    }

    @Test
    void itemDetailsShowTheItemForPickupAtTheStoreAndPutItInTheCartOrOrderIt() {
        JSONObject result = itemDetails(5, "501", "{'click': 'addcart'}, {'click': 'quickorder'}");
        JSONObject model = result.getJSONObject("model");
        // The spec text joins the pack name (its colon made full-width), a full-width comma, the
        // qty 1 and the unit name box.
        assertEquals("Pack：250g，1box", model.getString("selectspec"));
        assertEquals("Store A", model.getString("storename"));
        assertEquals("/fileserver/g1.png", model.getJSONArray("itemimgs").getJSONObject(0).getString("src"));
        // bottomimg is activity 61's picture; activity 60's b.png is not used.
        assertEquals("/fileserver/act.png", model.getString("bottomimg"));
        assertEquals("Hangzhou", model.getJSONArray("modellist").getJSONObject(0).getString("modelvalue"));
        // A stock of 5 makes the item available. addcart saves one cart row, so cartcount becomes
        // 1, and quickorder then opens confirm order with the store name.
        assertTrue(model.getBooleanValue("isinventory"));
        assertEquals(1, model.getIntValue("cartcount"));
        assertEquals("ocpos_olstorecart", result.getJSONArray("saved").getJSONObject(0).getString("entity"));
        JSONObject order = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_confirmorder", order.getString("viewId"));
        assertEquals("Store A", order.getJSONObject("params").getString("storename"));
    }

    @Test
    void itemDetailsLockOrderingWithoutStockAndTellOfAnItemTheStoreDoesNotSell() {
        // With a stock of 0 the item is not available: quick order is disabled and the no-stock
        // panel is shown.
        JSONObject empty = itemDetails(0, "501", "");
        assertFalse(empty.getJSONObject("model").getBooleanValue("isinventory"));
        assertTrue(empty.getJSONObject("page").getJSONObject("disabled").getBooleanValue("quickorder"));
        assertFalse(empty.getJSONObject("page").getJSONObject("hidden").getBooleanValue("noinventorypanel"));
        // Item 502 has no sale content at store 11, so the page reports that the item does not
        // exist.
        assertEquals("[\"商品不存在。\"]", itemDetails(5, "502", "").getString("messages"));
    }

    @Test
    void itemDetailsWithoutStockKeepAddToCartLocked() {
        // Add to cart is also disabled while there is no stock.
        assertTrue(itemDetails(0, "501", "").getJSONObject("page").getJSONObject("disabled").getBooleanValue("addcart"));
    }
}
