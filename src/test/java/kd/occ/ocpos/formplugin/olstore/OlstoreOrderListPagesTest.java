/*
 * Drives the online store's order list, after-sale list, purchase poster, coupon receiving and
 * exchange application plugins through Run.script. Run.script takes a single-quoted JSON scenario
 * and returns a JSON snapshot. The scenario holds seeded entity rows, reference links, the member
 * context, the form and plugin to load, and a list of UI steps. The snapshot holds the model, page
 * state, messages, opened forms and saved records. The helpers orders, tickets and exchange each
 * build one area's shared dataset, and each test adds its own form, params or steps, so every test
 * starts from a scenario built from scratch. Assertions read the saved, forms and messages arrays
 * by position, so they depend on the order in which a plugin saves records and opens forms.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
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

/** The online store's order, poster and ticket pages (rest of area M). */
class OlstoreOrderListPagesTest {

    /**
     * Loads the purchase assist form with an item name and member price, then checks that the
     * poster code it generates can be scanned back to text that starts with the item name.
     */
    @Test
    void purchaseAssistPosterShowsTheItemAndAReadableCode() throws Exception {
        JSONObject model = Run.script("{'form': 'ocpos_conductpurchase', 'kind': 'ext-bill', 'params': {'itemname': 'Green tea', 'memberprice': 8.5},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.ConductPurchaseAssist']}").getJSONObject("model");
        assertEquals("Green tea", model.getString("itemname"));
        // The model holds the poster as a path prefixed with /fileserver/; stripping that prefix
        // leaves a path relative to the fileserver folder in the system temp directory, which is
        // where the image is read from.
        String path = model.getString("productbarimg").substring("/fileserver/".length());
        java.awt.image.BufferedImage image = ImageIO.read(Paths.get(System.getProperty("java.io.tmpdir"), "fileserver", path).toFile());
        // ZXing's RGBLuminanceSource needs the packed ARGB pixels of the whole image row by row,
        // so the scan width passed here equals the image width and the offset is 0.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // HybridBinarizer turns luminance into black and white before QRCodeReader decodes; decode
        // throws when no code is found, and that fails the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // Only the prefix is checked, so the code may carry more text after the item name.
        assertTrue(read.startsWith("Green tea"));
        // Removes the generated image so repeated runs do not pile files up in the temp directory.
        Files.delete(Paths.get(System.getProperty("java.io.tmpdir"), "fileserver", path));
    }

    /** Member 5's paid order 700 (3 teas, 3 days ago), unpaid order 701 (1 cup, today); 702 is another member's, 703 a return of 700. */
    private static JSONObject orders(String form, String more) {
        // Dates are relative to today, so order 700 is always three days older than 701 whatever
        // day the test runs, and newest-first sorting puts 701 first.
        String ago = LocalDate.now().minusDays(3).toString();
        String today = LocalDate.now().toString();
        // refs tells the host which entity a foreign key resolves to, so goodsid shows an item
        // name and deliverystatus a status name. pageSize 10 is more than member 5's two sale
        // orders, so both fit on the first page.
        return Run.script("{'data': {'ocpos_saleorder': ["
            + "{'id': 700, 'billno': 'SO700', 'member': 5, 'bizdate': '" + ago + "', 'orderstatus': 'A', 'closestatus': 'A', 'invoicestatus': 'B',"
            + " 'salebranchid': 11, 'sumbalamount': 30, 'goodsentryentity': [{'id': 7001, 'goodsid': 501, 'saleqty': 3, 'balamount': 30, 'mustretqty': 3,"
            + " 'salesorderdelivery': [{'id': 70011, 'deliverystatus': 1}]}]},"
            + "{'id': 701, 'billno': 'SO701', 'member': 5, 'bizdate': '" + today + "', 'orderstatus': 'C', 'invoicestatus': 'A', 'salebranchid': 11,"
            + " 'sumbalamount': 9.9, 'goodsentryentity': [{'id': 7011, 'goodsid': 502, 'saleqty': 1, 'balamount': 9.9, 'mustretqty': 1, 'salesorderdelivery': [{'id': 70111}]}]},"
            + "{'id': 702, 'billno': 'SO702', 'member': 6, 'bizdate': '" + today + "', 'orderstatus': 'A', 'sumbalamount': 1,"
            + " 'goodsentryentity': [{'id': 7021, 'goodsid': 502, 'saleqty': 1, 'balamount': 1, 'mustretqty': 1, 'salesorderdelivery': [{'id': 70211}]}]}],"
            + "'ocpos_saleorder_return': [{'id': 703, 'billno': 'SR703', 'member': 5, 'bizdate': '" + today + "', 'orderstatus': 'Q', 'srcbillbiztype': 'H', 'sumbalamount': -10,"
            + " 'goodsentryentity': [{'id': 7031, 'goodsid': 501, 'saleqty': -1, 'balamount': -10, 'mustretqty': 0, 'salesorderdelivery': [{'id': 70311}]}]}],"
            + "'ocdbd_channel': [{'id': 11, 'name': 'Store A'}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Green tea'}, {'id': 502, 'name': 'Cup'}],"
            + "'ococic_deliverstatus': [{'id': 1, 'name': 'Packed'}]}, 'refs': {'ocpos_saleorder.salebranchid': 'ocdbd_channel',"
            + "'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder_return.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus'},"
            + "'context': {'memberId': 5},"
            + "'form': '" + form + "', 'kind': 'ext-list', 'pageSize': 10, 'plugins': ['kd.occ.ocpos.formplugin.olstore.OrderListMobPlugin'], " + more + "}");
    }

    @Test
    void orderListShowsTheMembersOrdersNewestFirstWithTheButtonsOfTheirStatus() {
        // Row 1 is order 700 once the list is sorted newest first; clicking its checkinvoice
        // button should open the invoice applying form.
        JSONObject result = orders("ocpos_orderlistm", "'steps': [{'click': 'checkinvoice', 'row': 1, 'entry': 'orderList'}]");
        JSONArray rows = result.getJSONArray("list");
        // Only member 5's sale orders are listed: 702 belongs to member 6, and return bill 703
        // lives in the separate return entity.
        assertEquals(2, rows.size());
        // Row 0 is order 701, dated today, and its status C is rendered as the expected status
        // label.
        assertEquals("待支付", rows.getJSONObject(0).getString("orderstatusname"));
        // Row 1 is order 700: its balance of 30 over 3 teas gives a price of 10.
        assertEquals("10", rows.getJSONObject(1).getString("price"));
        // itemstatus comes from the delivery row's deliverystatus 1, which resolves through refs
        // to the name Packed.
        assertEquals("Packed", rows.getJSONObject(1).getString("itemstatus"));
        // hiddenFooters holds one flag per button and bill, keyed as button@billno; true means the
        // button is hidden.
        JSONObject footers = result.getJSONObject("page").getJSONObject("hiddenFooters");
        // Unpaid order 701 shows pay and hides refund. Paid order 700, whose invoicestatus is B,
        // keeps refund visible and hides applyinvoice.
        assertEquals(false, footers.getBoolean("pay@SO701"));
        assertEquals(true, footers.getBoolean("refund@SO701"));
        assertEquals(false, footers.getBoolean("refund@SO700"));
        assertEquals(true, footers.getBoolean("applyinvoice@SO700"));
        // The only opened form comes from the checkinvoice step.
        assertEquals("ocpos_invoice_applying", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    @Test
    void orderListFiltersByStatusAndGoodsAndTheAfterSaleListShowsReturnsRescinded() {
        // Status A,B keeps order 700 (A) and drops 701 (C). The search text tea occurs in the item
        // name Green tea, so SO700 is the single row.
        JSONObject paid = orders("ocpos_orderlistm", "'params': {'status': 'A,B'}, 'filter': {'searcharea': 'tea'}");
        assertEquals("[\"SO700\"]", column(paid.getJSONArray("list"), "billno"));
        // The status filter given in params is also written back to the page as the active
        // searchstatus value.
        assertEquals("A,B", paid.getJSONObject("page").getJSONObject("active").getString("searchstatus"));
        // No order has status D, so the plugin hides the list control itself rather than showing
        // an empty list.
        JSONObject none = orders("ocpos_orderlistm", "'params': {'status': 'D'}");
        assertTrue(none.getJSONObject("page").getJSONObject("hidden").getBooleanValue("orderlist"));
        // The after-sale form lists the return entity, so bill 703 is its only row; clicking row
        // 0's thumbnail opens that bill's detail.
        JSONObject postSale = orders("ocpos_postsalelist", "'steps': [{'click': 'thumbnail', 'row': 0, 'entry': 'orderList'}]");
        JSONObject row = postSale.getJSONArray("list").getJSONObject(0);
        // Bill 703 has orderstatus Q and srcbillbiztype H, which come out as the expected status
        // and return type labels, and goodsid 501 resolves to Green tea.
        assertEquals("已撤销", row.getString("orderstatusname"));
        assertEquals("换货", row.getString("returntype"));
        assertEquals("Green tea", row.getString("itemname"));
        JSONObject detail = postSale.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_refundreturn_detail", detail.getString("viewId"));
        // The detail form receives the return bill's id as the string 703.
        assertEquals("703", detail.getJSONObject("params").getString("billId"));
    }

    @Test
    void orderListKeepsTheListWhenALaterPageHasNoMoreOrders() {
        // Page 2 has no orders, because both of member 5's orders fit on the first page of ten;
        // the list must stay as it was and not switch to the no-order panel.
        JSONObject hidden = orders("ocpos_orderlistm", "'page': 2").getJSONObject("page").getJSONObject("hidden");
        // Passes only when hidden is absent, or when it holds neither the list key nor the
        // empty-panel key, so neither visibility was touched.
        assertFalse(hidden != null && (hidden.containsKey("orderlist") || hidden.containsKey("order_none_panel")));
    }

    /**
     * Collects one field from every row, in row order, into a JSON array string such as ["SO700"],
     * so a whole column can be compared in one assertion; a row without the field contributes
     * null.
     */
    private static String column(JSONArray rows, String key) {
        JSONArray values = new JSONArray();
        rows.forEach(row -> values.add(((JSONObject) row).get(key)));
        return values.toJSONString();
    }

    /** Scheme 81 (10 off, 5 in all, 1 each, 30 days) and 82 (15% off, 1 in all, already taken by member 6) for every store; 83 only for store 12. */
    private static JSONObject tickets(String form, String kind, String more) {
        // kind picks the plugin: ext-list loads the receive ticket list plugin, and any other kind
        // loads the detail plugin. localStorage storeinfo gives the member's store as id 11, which
        // is why scheme 83, limited to branch 12 through its branchentry, is expected to be left
        // out.
        return Run.script("{'data': {'ocdbd_ticketstype': [{'id': 61, 'number': 'TT1', 'usagemode': '0', 'ticketvalue': 10, 'minconsumeamount': 100,"
            + " 'ticketstyle': 'skin.png'}, {'id': 62, 'number': 'TT2', 'usagemode': '1', 'discountrate': 85, 'minconsumeamount': 0}],"
            + "'ocdbd_issuescheme': [{'id': 81, 'number': 'IS1', 'name': 'Ten off', 'tickettypeid': 61, 'status': 'C', 'enable': '1', 'totalqty': 5,"
            + " 'vipgetmaxqty': 1, 'validperiodtype': 'A', 'validitydays': 30}, {'id': 82, 'number': 'IS2', 'name': '15% off', 'tickettypeid': 62,"
            + " 'status': 'C', 'enable': '1', 'totalqty': 1, 'vipgetmaxqty': 1, 'validperiodtype': 'B', 'startdate': '2026-01-01', 'enddate': '2099-12-31'},"
            + " {'id': 83, 'number': 'IS3', 'tickettypeid': 61, 'status': 'C', 'enable': '1', 'totalqty': 1, 'vipgetmaxqty': 1, 'branchentry': [{'id': 831, 'branch': 12}]}],"
            + "'ocdbd_ticketinfo': [{'id': 91, 'schemeid': 82, 'vipid': 6, 'ticketstatus': 'P'}], 'ocdbd_channel': [{'id': 11, 'name': 'Store A'}]},"
            + "'refs': {'ocdbd_issuescheme.tickettypeid': 'ocdbd_ticketstype', 'ocdbd_ticketinfo.schemeid': 'ocdbd_issuescheme'},"
            + "'context': {'memberId': 5}, 'localStorage': {'storeinfo': '{\\'id\\': 11}'}, 'form': '" + form + "', 'kind': '" + kind + "', 'pageSize': 10,"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + (kind.equals("ext-list") ? "OlstoreReceiveTicketListPlugin" : "OlstoreReceiveTicketDetailPlugin")
            + "'], " + more + "}");
    }

    @Test
    void ticketListOffersTheStoresSchemesAndAReceivedOneTurnsIntoUse() {
        // Receives the ticket on row 0, scheme 81, then clicks useticket on the same row, which
        // should open the newly received ticket.
        JSONObject result = tickets("ocpos_receiveticket_list", "ext-list", "'steps': [{'click': 'receiveticket', 'row': 0, 'entry': 'receiveticket_list'},"
            + "{'click': 'useticket', 'row': 0, 'entry': 'receiveticket_list'}]");
        JSONArray rows = result.getJSONArray("list");
        // Ticket type 61 has a fixed value of 10. Type 62 has discountrate 85, shown as 8.5, which
        // is 85 divided by 10.
        assertEquals("[\"10\",\"8.5\"]", column(rows, "ticketvalue"));
        // minconsumeamount 100 is formatted into a spend-threshold label.
        assertEquals("满100元使用", rows.getJSONObject(0).getString("minconsumeamount"));
        JSONObject page = result.getJSONObject("page");
        // After the receive, row 0's useticket button is shown (hidden is false).
        assertEquals(false, page.getJSONObject("hidden").getBoolean("useticket#0"));
        // Scheme 82 has totalqty 1, and ticket 91 was already issued from it to member 6, so its
        // receive button is renamed to the sold-out label.
        assertEquals("已领完", page.getJSONObject("names").getString("receiveticket#1"));
        // The only message is the success message from the receive step; useticket adds none.
        assertEquals("[\"领取成功。\"]", result.getString("messages"));
        JSONObject ticket = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // The new ticket's number is the scheme number IS1, a dash, and the ticket's own id.
        assertEquals("IS1-" + ticket.getString("id"), ticket.getString("number"));
        // useticket passes that same new ticket id to the form it opens.
        assertEquals(ticket.getString("id"), result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("ticketId"));
    }

    @Test
    void ticketReceiveStopsAtTheSchemesLimits() {
        // Three receives in order: scheme 82, already used up; scheme 81, which succeeds; and
        // scheme 81 again, which vipgetmaxqty 1 refuses even though 4 of its 5 tickets remain.
        JSONObject result = tickets("ocpos_receiveticket_list", "ext-list", "'steps': [{'click': 'receiveticket', 'row': 1, 'entry': 'receiveticket_list'},"
            + "{'click': 'receiveticket', 'row': 0, 'entry': 'receiveticket_list'}, {'click': 'receiveticket', 'row': 0, 'entry': 'receiveticket_list'}]");
        // Messages follow step order: the used-up refusal, the success, then the per-member limit
        // refusal.
        assertEquals("[\"优惠券已领完。\",\"领取成功。\",\"已达到每人可领取数量。\"]", result.getString("messages"));
        // Only the middle step saves a ticket.
        assertEquals(1, result.getJSONArray("saved").size());
    }

    @Test
    void ticketDetailFromABrokerSharesTheSchemeAtTheBrokersStoreAndRecordsTheFlow() {
        // With paramid p1, the plugin reads its real parameters from the page cache under ocpos
        // and p1, so billId 0 in params gives way to the cached scheme 81, store 11, nickname and
        // guide.
        JSONObject result = tickets("ocpos_receiveticket_detail", "ext-bill", "'params': {'paramid': 'p1', 'billId': '0'}, 'localStorage': {},"
            + "'cache': {'ocpos': {'p1': {'sourceviewid': 'brokerview', 'storeid': '11', 'billId': 81, 'nickName': 'Amy', 'billno': 'SH1', 'guideid': '801'}}},"
            + "'steps': [{'click': 'receiveticket'}]");
        // The giftticket share points back at this detail view, with sourceviewid giftticket, the
        // scheme id and the broker's store id, so opening a shared link shows the scheme at that
        // store.
        JSONObject share = result.getJSONObject("page").getJSONObject("shares").getJSONObject("giftticket");
        assertEquals("/layout/AppMain/AppMain?viewId=ocpos_receiveticket_detail&sourceviewid=giftticket&billId=81&storeid=11", share.getString("url"));
        // The share picture is the ticket type's ticketstyle file, prefixed with /fileserver/.
        assertEquals("/fileserver/skin.png", share.getString("picture"));
        assertEquals("Ten off", result.getJSONObject("model").getString("ticketname"));
        // The broker's store id 11 is written into localStorage storeinfo together with the
        // store's name from ocdbd_channel, replacing the empty localStorage the scenario started
        // with.
        Run.same("{\"name\":\"Store A\",\"id\":\"11\"}", result.getJSONObject("localStorage").getString("storeinfo"));
        // The receive saves more than one record; the record at index 1 is the ticket flow, which
        // carries the broker's bill number SH1 from the cache.
        JSONObject flow = result.getJSONArray("saved").getJSONObject(1);
        assertEquals("ocgsc_ticketflow", flow.getString("entity"));
        assertEquals("SH1", flow.getJSONObject("record").getString("billno"));
    }

    @Test
    void ticketDetailShowsTheSchemeNumberAndTheTicketTypeNumber() {
        // Opened from a list row, the detail shows the scheme's own number and, through the
        // tickettypeid ref, the number of its ticket type.
        JSONObject model = tickets("ocpos_receiveticket_detail", "ext-bill", "'params': {'billId': '81', 'sourceviewid': 'row_panel'}").getJSONObject("model");
        assertEquals("IS1", model.getString("schemenumber"));
        assertEquals("TT1", model.getString("tickettypenumber"));
    }

    @Test
    void ticketDetailOfASchemeForAnotherStoreGivesNoTicket() {
        // Scheme 83 is limited to store 12 while the member's store is 11, so the receive is
        // refused with a message and nothing is saved.
        JSONObject result = tickets("ocpos_receiveticket_detail", "ext-bill", "'params': {'billId': '83', 'sourceviewid': 'row_panel'},"
            + "'steps': [{'click': 'receiveticket'}]");
        assertEquals("[\"优惠券方案不可领取。\"]", result.getString("messages"));
        assertEquals(0, result.getJSONArray("saved").size());
    }

    @Test
    void ticketDetailOpensTheSchemeWithoutASourcePageOrAGiftsStore() {
        // Without any sourceviewid, the scheme still loads into the model.
        assertEquals("IS1", tickets("ocpos_receiveticket_detail", "ext-bill", "'params': {'billId': '81'}").getJSONObject("model").getString("schemenumber"));
        // Opened from a guide's gift, the scheme loads as well, but the receive button is hidden.
        JSONObject gift = tickets("ocpos_receiveticket_detail", "ext-bill", "'params': {'billId': '81', 'sourceviewid': 'guide_givegift', 'billno': 'G1', 'guideid': '801'}");
        assertEquals("IS1", gift.getJSONObject("model").getString("schemenumber"));
        assertTrue(gift.getJSONObject("page").getJSONObject("hidden").getBooleanValue("receiveticket"));
    }

    /** Member 5's signed-for order 700 of 3 green teas (30) and a cup; the exchange is asked for the teas only. */
    private static JSONObject exchange(int qty) {
        // Both rows of order 700 are delivered with status 9, but only entry 7001 is passed in
        // selectitemList. The steps open the reason picker, set the quantity, reason and remark,
        // then submit. Reason 82 has neither a name nor a group.
        return Run.script("{'data': {'ocpos_saleorder': [{'id': 700, 'billno': 'SO700', 'member': 5, 'totalrealamount': 30, 'goodsentryentity': ["
            + "{'id': 7001, 'goodsid': 501, 'saleqty': 3, 'amount': 36, 'balamount': 30, 'mustretqty': 3, 'salesorderdelivery': [{'id': 70011, 'deliverystatus': 9}]},"
            + "{'id': 7002, 'goodsid': 502, 'saleqty': 1, 'amount': 5, 'balamount': 5, 'mustretqty': 1, 'salesorderdelivery': [{'id': 70021, 'deliverystatus': 9}]}]}],"
            + "'ococic_deliverstatus': [{'id': 9, 'name': 'Signed'}, {'id': 1026065142993238016, 'name': 'Signed'}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Green tea'},"
            + " {'id': 502, 'name': 'Cup'}], 'ocdbd_user': [{'id': 5, 'name': 'Ann', 'mobile': '138', 'ocdbd_user_addr_entry': [{'id': 51, 'districtid': 303,"
            + " 'detailedaddress': '1 Rd', 'isdefault': true}]}], 'ocdbd_returnreason': [{'id': 81, 'name': 'Broken', 'group': 1062223569272256512}, {'id': 82}]},"
            + "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus', 'ocpos_exchange_apply.reason':"
            + " 'ocdbd_returnreason'}, 'context': {'memberId': 5}, 'form': 'ocpos_exchange_apply', 'kind': 'ext-bill', 'params': {'billId': '700',"
            + " 'selectitemList': '7001'}, 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosExchangeApplyPlugin'], 'steps': [{'f7': 'reason'},"
            + "{'change': 'applyqty', 'entry': 'goodslist', 'row': 0, 'value': " + qty + "}, {'change': 'reason', 'value': 81}, {'change': 'remark', 'value': 'Cracked'},"
            + "{'click': 'submit'}]}");
    }

    @Test
    void exchangeApplyMakesAnExchangeBillOfTheChosenGoodsForAllArrivedOrders() {
        // Applies for 2 of the 3 teas.
        JSONObject result = exchange(2);
        JSONObject model = result.getJSONObject("model");
        // Contact and address are filled from member 5's name and the row of the member's address
        // entry marked isdefault.
        assertEquals("Ann", model.getString("linkman"));
        assertEquals("1 Rd", model.getString("address"));
        // With every chosen delivery signed, the return type starts as D.
        assertEquals("D", model.getString("returntype"));
        // The unit price is balamount over saleqty, 30 / 3 = 10, not amount 36 / 3 = 12.
        assertEquals("10", model.getJSONArray("goodslist").getJSONObject(0).getString("memberprice"));
        // The reason picker offers only reason 81; reason 82 is not listed.
        assertEquals("[81]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0);
        assertEquals("ocpos_salechange", bill.getString("entity"));
        // Goods handed back make the receivable negative: 2 × 10 = 20, saved as -20.
        assertEquals("-20", bill.getJSONObject("record").getString("receivableamount"));
        // Submit leaves the exchange bill with billstatus B.
        assertEquals("B", bill.getJSONObject("record").getString("billstatus"));
        JSONObject success = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_postsale_success", success.getString("viewId"));
        // The success page is opened with the new exchange bill's id.
        assertEquals(bill.getJSONObject("record").getString("id"), success.getJSONObject("params").getString("billId"));
        // Asking for 5 when only 3 were bought is capped at the row's 3, so the bill comes to 3 ×
        // 10, saved as -30.
        JSONObject tooMany = exchange(5);
        assertEquals("3", tooMany.getJSONObject("model").getJSONArray("goodslist").getJSONObject(0).getString("applyqty"));
        assertEquals("-30", tooMany.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("receivableamount"));
    }
}
