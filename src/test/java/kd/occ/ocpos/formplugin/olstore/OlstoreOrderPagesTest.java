/*
 * Checks the online store's after-order pages by running each page's plugin over a scripted data
 * set and reading back the model, page values, messages, opened forms, and saved and deleted
 * records. The pages covered are tracking, pay completion, logistics, after-sale entry and
 * success, return and exchange details, address editing and choice, and ticket lists. The refund,
 * return and exchange applications and the order detail, with its payment and cancellation, are
 * covered as well. page, apply and detail each wrap one data set, so a test varies only the form,
 * plugin, parameters, steps and sometimes extra tables. Payment tests call PayTradeHelper.answer
 * with a reply whose signature and trade numbers then show up in the result, and flow picks the
 * payment-flow record out of what was saved.
 */
package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;

/**
 * Two order data sets serve most tests: ORDER (order 700) for tracking, pay completion, logistics
 * and the after-sale entry page, and SOLD (order 710) for the apply pages. detail builds its own
 * order 702.
 */
class OlstoreOrderPagesTest {

    /** Order 700: Tea (row 11, delivered by express, signed) and Cup (row 12, nothing left to return, waiting). */
    private static final String ORDER = "'ocpos_saleorder': [{'id': 700, 'billno': 'SO1', 'sumbalamount': 12.5, 'salebranchid': 11, 'goodsentryentity': ["
        + "{'id': 11, 'goodsid': 501, 'saleqty': 2, 'mustretqty': 2, 'salesorderdelivery': [{'id': 81, 'deliverymode': 1, 'deliverystatus': 3,"
        + " 'isselfpickup': true, 'consignee': 'Ann', 'selfpickuptime': '2026-12-20 10:00:00'}]},"
        + "{'id': 12, 'goodsid': 502, 'saleqty': 1, 'mustretqty': 0, 'salesorderdelivery': [{'id': 82, 'deliverymode': 1, 'deliverystatus': 4}]}]}],"
        + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'thumbnail': 't.png'}, {'id': 502, 'name': 'Cup', 'thumbnail': 'c.png'}],"
        + "'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop'}], 'ocdbd_distributionmode': [{'id': 1, 'name': 'Express'}],"
        + "'ococic_deliverstatus': [{'id': 3, 'name': 'Signed'}, {'id': 4, 'name': 'Waiting'}],"
        + "'ocpos_returnrule': [{'id': 1, 'distributionmode': 1, 'deliverstates': 3, 'status': 'C', 'enable': '1'}]";

    /**
     * The references resolve the order's goods, branch, delivery mode and delivery status to their
     * tables, so rows show names such as Signed instead of ids.
     */
    private static final String REFS = "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.salebranchid': 'ocdbd_channel',"
        + "'ocpos_saleorder.deliverymode': 'ocdbd_distributionmode', 'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus',"
        + "'ocpos_saleorder_return.goodsid': 'ocdbd_iteminfo'}";

    /**
     * Appends data straight after ORDER, so any extra tables must begin with a comma. The
     * logged-in member is 5 in every script built here.
     */
    private static JSONObject page(String data, String form, String plugin, String params, String steps) {
        return Run.script("{'data': {" + ORDER + data + "}, " + REFS + ", 'context': {'memberId': 5}, 'form': '" + form + "', 'kind': 'ext-bill',"
            + "'params': {" + params + "}, 'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void trackingListShowsEachGoodsDeliveryStatusAndOpensItsTrackingWithTheOrder() {
        // Clicking tracking on row 1 opens the tracking page for the cup together with the order
        // id.
        JSONObject result = page("", "ocpos_ordertrackinglist", "PosOrderTrackingListPlugin", "'billId': '700'",
            "{'click': 'ordertracking', 'row': 1, 'entry': 'goodslist'}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("goodslist");
        // Row 11's delivery status 3 resolves to its name.
        assertEquals("Signed", rows.getJSONObject(0).getString("deliverystatus"));
        assertEquals("Cup", rows.getJSONObject(1).getString("itemname"));
        JSONObject params = result.getJSONArray("forms").getJSONObject(0).getJSONObject("params");
        assertEquals("502", params.getString("itemid"));
        assertEquals("700", params.getString("billId"));
    }

    @Test
    void payCompleteShowsThePickupStoreTimeAndCodeOrTheMailingAddress() {
        // goorder opens the order with only its bill id, and goHistory opens the mall view.
        JSONObject pickup = page("", "ocpos_paycomplete", "PosPayCompletePlugin", "'billId': '700'", "{'click': 'goorder'}, {'goHistory': true}");
        // The settle amount shown is the order's sumbalamount of 12.5.
        assertEquals("12.5", pickup.getJSONObject("model").getString("settleamount"));
        assertTrue(pickup.getJSONObject("model").getString("orderpic").endsWith(".png"));
        // Tea's delivery is a self-pickup, so the address shown is the branch name and the pickup
        // time appears in Date.toString form.
        assertEquals("Tea Shop", pickup.getJSONObject("page").getJSONObject("values").getString("fulladdress"));
        assertTrue(pickup.getJSONObject("page").getJSONObject("values").getString("pickuptime").startsWith("Sun Dec 20 10:00:00"));
        JSONArray forms = pickup.getJSONArray("forms");
        Run.same("{\"billId\":\"700\"}", forms.getJSONObject(0).getString("params"));
        assertEquals("ocpos_mall", forms.getJSONObject(1).getString("viewId"));
        // The extra table gives order 701 a delivery with only a mailing address. The pickup panel
        // is hidden, the delivery panel shown and the mailing address filled.
        JSONObject mail = page(", 'ocpos_saleorder': [{'id': 701, 'billno': 'SO2', 'goodsentryentity': [{'salesorderdelivery': [{'fulladdress': '1 Rd'}]}]}]",
            "ocpos_paycomplete", "PosPayCompletePlugin", "'billId': '701'", "");
        Run.same("{\"pickuppanel\":true,\"deliverpanel\":false}", mail.getJSONObject("page").getString("hidden"));
        assertEquals("1 Rd", mail.getJSONObject("page").getJSONObject("values").getString("shopaddress"));
    }

    @Test
    void logisticsShowTheLatestRecordOfTheItemsDeliveryOrTheEmptyPanel() {
        // Records 1 and 2 belong to Tea's delivery 81 and record 3 to the cup's delivery 82; of
        // the first two, record 2 has the later arrival date.
        String logistics = ", 'ocpos_logistics': [{'id': 1, 'subentryid': 81, 'logisticcomp': 5, 'logisticsbill': 'SF1', 'arrivaldate': '2026-12-01'},"
            + "{'id': 2, 'subentryid': 81, 'logisticcomp': 5, 'logisticsbill': 'SF2', 'infodescription': 'Arrived', 'arrivaldate': '2026-12-03'},"
            + "{'id': 3, 'subentryid': 82, 'logisticcomp': 5, 'logisticsbill': 'SF3', 'arrivaldate': '2026-12-09'}], 'ocdbd_logisticscomp': [{'id': 5, 'name': 'SF'}]";
        // This script has no steps and maps only the logistics company reference; it opens the
        // page for item 501.
        JSONObject model = Run.script("{'data': {" + ORDER + logistics + "}, 'refs': {'ocpos_logistics.logisticcomp': 'ocdbd_logisticscomp'},"
            + "'form': 'ocpos_ordertracking', 'kind': 'ext-bill', 'params': {'itemid': '501', 'itemname': 'Tea'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosLogisticsInfoPlugin']}").getJSONObject("model");
        // The page shows the company name and record 2's bill number and description, the latest
        // for delivery 81.
        assertEquals("SF", model.getString("logisticscompany"));
        assertEquals("SF2", model.getString("logisticsbill"));
        assertEquals("Arrived", model.getString("infodescription"));
        // page adds no logistics data, so for the cup the logistics panel is hidden and the empty
        // panel shown.
        JSONObject none = page("", "ocpos_ordertracking", "PosLogisticsInfoPlugin", "'itemid': '502'", "");
        Run.same("{\"logisticspanel\":true,\"nonelogistics\":false}", none.getJSONObject("page").getString("hidden"));
    }

    @Test
    void postSaleSuccessNamesAPickupExchangeOrAnExpressReturn() {
        // Coming from the exchange apply page with return type A, the page shows the exchange
        // label and the pickup time cut to its date part. godetail opens the detail with service
        // type salechange.
        JSONObject pickup = page("", "ocpos_postsale_success", "PosPostSaleSuccessPlugin", "'sourceviewid': 'ocpos_exchange_apply', 'billId': '900',"
            + "'returntype': 'A', 'pickuptime': '2026-12-20 10:00:00'", "{'click': 'godetail'}");
        assertEquals("2026-12-20", pickup.getJSONObject("model").getString("pickuptime"));
        assertEquals("换货", pickup.getJSONObject("model").getString("sourceview"));
        Run.same("{\"serviceType\":\"salechange\",\"billId\":\"900\"}", pickup.getJSONArray("forms").getJSONObject(0).getString("params"));
        // Without a source view, type B shows the express-return label, service type salereturn
        // and the express number.
        JSONObject express = page("", "ocpos_postsale_success", "PosPostSaleSuccessPlugin", "'returntype': 'B', 'expressno': 'SF9'", "");
        assertEquals("快递寄回", express.getJSONObject("model").getString("returntype"));
        assertEquals("salereturn", express.getJSONObject("model").getString("servicetype"));
        assertEquals("SF9", express.getJSONObject("model").getString("expressno"));
    }

    @Test
    void refundReturnApplyNeedsAPickAndAReturnRuleForEachPickedDelivery() {
        // First returngoods with nothing selected. Then row 1 (the cup) is selected and
        // changegoods clicked. Last, row 0 (tea) is selected and returngoods clicked.
        JSONObject result = page("", "ocpos_refundreturn_apply", "PosRefundReturnApplyPlugin", "'billId': '700'",
            "{'click': 'returngoods'}, {'select': 'goodslist', 'rows': [1]}, {'click': 'changegoods'}, {'select': 'goodslist', 'rows': [0]},"
            + "{'click': 'returngoods'}");
        assertEquals(2, result.getJSONObject("model").getJSONArray("goodslist").size());
        // The cup has mustretqty 0, so its check box is disabled.
        Run.same("{\"goodslist#1\":true}", result.getJSONObject("page").getString("selBoxDisabled"));
        // The first message answers the empty pick. The second names the cup's delivery mode and
        // status: the return rule covers mode 1 with status 3, and the cup's status is 4.
        assertEquals("[\"请至少选择一个商品发起售后服务\",\"配送方式Express、配送状态Waiting未匹配到售后退货规则，不允许退货。\"]", result.getString("messages"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_return_apply", form.getString("viewId"));
        // Only the tea's goods-row id 11 is handed to the return apply page.
        assertEquals("11", form.getJSONObject("params").getString("selectitemList"));
    }

    @Test
    void refundReturnApplyForOneItemFlagsItsOwnRowWhenNothingIsLeftToReturn() {
        // itemId 12 limits the page to the cup row, now at index 0. With nothing left to return,
        // its check box is disabled and its no-stock panel shown.
        JSONObject result = page("", "ocpos_refundreturn_apply", "PosRefundReturnApplyPlugin", "'billId': '700', 'itemId': '12'", "");
        assertEquals("Cup", result.getJSONObject("model").getJSONArray("goodslist").getJSONObject(0).getString("itemname"));
        Run.same("{\"goodslist#0\":true}", result.getJSONObject("page").getString("selBoxDisabled"));
        assertEquals(false, result.getJSONObject("page").getJSONObject("hidden").get("nostockpanel#0"));
    }

    /**
     * Return 900 has the given bill status and one tea row at -2 for -30, delivered by express
     * rather than self-pickup. It is opened as a sale return, and revoke is then clicked once.
     */
    private static JSONObject returnDetail(String billStatus) {
        return page(", 'ocpos_saleorder_return': [{'id': 900, 'billno': 'RT1', 'billstatus': '" + billStatus + "', 'orderstatus': 'A', 'receivableamount': -30,"
            + "'createtime': '2026-12-10 09:30:00', 'goodsentryentity': [{'goodsid': 501, 'saleqty': -2, 'balamount': -30,"
            + "'salesorderdelivery': [{'isselfpickup': false, 'consignee': 'Ann'}]}]}]", "ocpos_refundreturn_detail", "PosRefundReturnDetaillPlugin",
            "'billId': '900', 'serviceType': 'salereturn'", "{'click': 'revoke'}");
    }

    @Test
    void returnDetailRevokesASubmittedReturn() {
        JSONObject result = returnDetail("B");
        JSONObject values = result.getJSONObject("page").getJSONObject("values");
        // Amounts are shown without their sign: -30 becomes 30.
        assertEquals("30", values.getString("totalrealamount"));
        assertEquals("快递寄回", values.getString("returntype"));
        // After the revoke the page shows the revoked-application label, and the record is saved
        // with bill status A and order status Q.
        assertEquals("已撤销申请", values.getString("orderstatus"));
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("A", saved.getString("billstatus"));
        assertEquals("Q", saved.getString("orderstatus"));
    }

    @Test
    void returnDetailOfAnAuditedReturnOffersNoRevokeAndRefusesIt() {
        JSONObject result = returnDetail("C");
        // Bill status C hides the revoke button. The click is still refused, with a message that
        // the after-sale bill is already processed, and nothing is saved.
        assertTrue(result.getJSONObject("page").getJSONObject("hidden").getBooleanValue("revoke"));
        assertEquals("[\"售后单已处理，不能撤销。\"]", result.getString("messages"));
        assertEquals(0, result.getJSONArray("saved").size());
    }

    @Test
    void exchangeDetailShowsTheTotalQuantityAppliedForOfTheGoodsReturned() {
        // Exchange 901 has two return rows (saleoption 0) and one replacement row (saleoption 1).
        JSONObject result = Run.script("{'data': {'ocpos_salechange': [{'id': 901, 'billno': 'CH1', 'orderstatus': 'A', 'receivableamount': 0,"
            + "'createtime': '2026-12-10 09:30:00', 'goodsentryentity': [{'goodsid': 501, 'saleqty': -2, 'saleoption': 0, 'balamount': -30},"
            + "{'goodsid': 501, 'saleqty': 2, 'saleoption': 1, 'balamount': 30}, {'goodsid': 502, 'saleqty': -1, 'saleoption': 0, 'balamount': -5}]}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cup'}]}, 'refs': {'ocpos_salechange.goodsid': 'ocdbd_iteminfo'},"
            + "'context': {'memberId': 5}, 'form': 'ocpos_refundreturn_detail', 'kind': 'ext-bill', 'params': {'billId': '901', 'serviceType': 'salechange'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosRefundReturnDetaillPlugin']}");
        // The applied quantity adds the sizes of the return rows only: 2 + 1 = 3, and the
        // replacement row's 2 is left out.
        assertEquals("3", result.getJSONObject("page").getJSONObject("values").getString("applyqty"));
    }

    /**
     * Starts with a comma so it can follow other data; scripts that use it alone drop that comma
     * with substring(1). Member 5 has default entry 51 and a second entry 52, and the division's
     * full name ends with a space.
     */
    private static final String MEMBERS = ", 'ocdbd_user': [{'id': 5, 'ocdbd_user_addr_entry': [{'id': 51, 'contact': 'Ann', 'phone': '138', 'districtid': 302,"
        + "'detailedaddress': '1 Rd', 'isdefault': true}, {'id': 52, 'contact': 'Bo', 'phone': '139', 'districtid': 302, 'detailedaddress': '2 Rd'}]}, {'id': 6}],"
        + "'bd_country': [{'id': 1, 'name': '中国'}], 'bd_admindivision': [{'id': 302, 'name': 'SZ', 'fullname': 'GD-SZ ', 'country': 1}]";

    @Test
    void orderAddressEditSavesTheLoadedAddressInPlace() {
        // Linkman and address are required. The first save has an empty address and is refused;
        // the second save follows an address change and succeeds.
        JSONObject result = Run.script("{'data': {" + MEMBERS.substring(1) + "}, 'context': {'memberId': 5}, 'required': ['linkman', 'address'],"
            + "'form': 'ocpos_orderaddressedit', 'kind': 'ext-bill', 'params': {'id': '51'}, 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderAddressEditMobPlugin'],"
            + "'steps': [{'change': 'address', 'value': ''}, {'click': 'savebtn'}, {'change': 'address', 'value': '3 Rd'}, {'click': 'savebtn'}]}");
        // The refusal message names the field id address.
        assertEquals("[\"请填写address\",\"保存成功。\"]", result.getString("messages"));
        assertTrue(result.getBooleanValue("closed"));
        // The save writes the whole member 5 with both entries, updating entry 51 in place and
        // keeping its contact.
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(5, saved.getIntValue("id"));
        assertEquals(2, saved.getJSONArray("ocdbd_user_addr_entry").size());
        JSONObject row = saved.getJSONArray("ocdbd_user_addr_entry").getJSONObject(0);
        assertEquals(51, row.getIntValue("id"));
        assertEquals("Ann", row.getString("contact"));
        assertEquals("3 Rd", row.getString("detailedaddress"));
        // The model keeps entry 51's id as the address id.
        assertEquals(row.get("id"), result.getJSONObject("model").get("addressid"));
    }

    @Test
    void memberAddressListPreselectsTheOrdersAddressAndHandsThePickedOneToTheOrder() {
        // The list is opened for address 52 under a confirm-order parent, and row 1 is then
        // picked.
        JSONObject result = Run.script("{'data': {" + MEMBERS.substring(1) + "}, 'context': {'memberId': 5},"
            + "'parent': {'form': 'ocpos_confirmorder', 'kind': 'ext-bill'}, 'form': 'ocpos_ordermemberaddress', 'kind': 'ext-list', 'params': {'addressid': '52'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderMemberAddress'], 'steps': [{'select': 'addresslist', 'rows': [1]}]}");
        // Each row joins the full district name with the detail address; the full name's trailing
        // space gives the gap.
        assertEquals("GD-SZ 1 Rd", result.getJSONArray("list").getJSONObject(0).getString("address"));
        // Row 1 (entry 52) is preselected because it matches the addressid parameter.
        Run.same("{\"addresslist#1\":true}", result.getJSONObject("page").getString("selected"));
        JSONObject parent = result.getJSONObject("parent");
        // The pick hands entry 52's id and contact to the parent and closes the list.
        assertEquals("52", parent.getString("addressid"));
        assertEquals("Bo", parent.getString("linkman"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void orderTicketListOffersNoTicketFirstThenNamesCashAndGiftTicketsNewestFirst() {
        // Ticket 71 has usage mode 0 with a minimum spend of 50 and a value of 5; ticket 72 has
        // usage mode 2.
        JSONArray rows = Run.script("{'data': {'ocpos_orderticketlist': [{'id': 71, 'number': 'T1', 'tickettypeid': 3, 'minconsumeamount': 50, 'ticketvalue': 5},"
            + "{'id': 72, 'number': 'T2', 'tickettypeid': 4}], 'ocdbd_ticketstype': [{'id': 3, 'usagemode': '0'}, {'id': 4, 'usagemode': '2'}]},"
            + "'refs': {'ocpos_orderticketlist.tickettypeid': 'ocdbd_ticketstype'}, 'parent': {'form': 'ocpos_confirmorder', 'kind': 'ext-bill'},"
            + "'form': 'ocpos_orderticketlist', 'kind': 'ext-list', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderTicketListPlugin']}").getJSONArray("list");
        // The first row is the no-coupon choice, and ticket 72 comes before 71. The mode 2 ticket
        // is labeled a gift ticket, and the mode 0 ticket reads as 5.00 off on spending 50.00,
        // both with two decimals.
        assertEquals("不使用优惠券", rows.getJSONObject(0).getString("content"));
        assertEquals("T2礼品券", rows.getJSONObject(1).getString("content"));
        assertEquals("T1满50.00减5.00", rows.getJSONObject(2).getString("content"));
    }

    /** Order 710 of member 5 (default address 51): Tea (row 21, signed, 2 for 30) and Cup (row 22, waiting, 1 for 10). */
    private static final String SOLD = "'ocpos_saleorder': [{'id': 710, 'billno': 'SO7', 'totalrealamount': 40, 'member': 5, 'salebranchid': 11, 'goodsentryentity': ["
        + "{'id': 21, 'goodsid': 501, 'saleqty': 2, 'mustretqty': 2, 'amount': 40, 'balamount': 30, 'salesorderdelivery': [{'id': 91,"
        + "'deliverystatus': 1026065142993238016, 'consignee': 'Ann'}]},"
        + "{'id': 22, 'goodsid': 502, 'saleqty': 1, 'mustretqty': 1, 'amount': 10, 'balamount': 10, 'salesorderdelivery': [{'id': 92, 'deliverystatus': 4}]}]}],"
        + "'ococic_deliverstatus': [{'id': 1026065142993238016, 'name': 'Signed'}, {'id': 4, 'name': 'Waiting'}],"
        + "'ocdbd_user': [{'id': 5, 'name': 'Ann', 'mobile': '138', 'ocdbd_user_addr_entry': [{'id': 51, 'districtid': 302, 'detailedaddress': '1 Rd', 'isdefault': true}]}],"
        + "'ocdbd_returnreason': [{'id': 9, 'name': 'Broken', 'group': 1062223569272256512}, {'id': 10, 'name': 'Other', 'group': 1}], 'ocdbd_logisticscomp': [{'id': 5, 'name': 'SF'}]";

    /**
     * Uses SOLD unchanged.
     */
    private static JSONObject apply(String form, String plugin, String params, String steps) {
        return apply(SOLD, form, plugin, params, steps);
    }

    /**
     * sold replaces SOLD for tests that alter a row. The reason and express-company references are
     * keyed by the form id, so each apply form resolves them.
     */
    private static JSONObject apply(String sold, String form, String plugin, String params, String steps) {
        return Run.script("{'data': {" + sold + ", 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cup'}]},"
            + "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus', '" + form + ".reason': 'ocdbd_returnreason',"
            + "'" + form + ".expresscomp': 'ocdbd_logisticscomp'}, 'context': {'memberId': 5}, 'form': '" + form + "', 'kind': 'ext-bill', 'params': {" + params + "},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void returnApplyFillsTheMembersDefaultsAndFilesAnExpressReturnOfThePickedGoods() {
        // Opens the return apply for goods row 21 and opens the reason picker, then answers it
        // with reason 9. It sets the remark, express return type B, express number and company 5,
        // then submits.
        JSONObject result = apply("ocpos_return_apply", "PosReturnApplyPlugin", "'billId': '710', 'selectitemList': '21'",
            "{'f7': 'reason'}, {'f7Picked': 'reason', 'pks': [9]}, {'change': 'remark', 'value': 'Cracked'}, {'change': 'returntype', 'value': 'B'},"
            + "{'change': 'expressno', 'value': 'SF9'}, {'f7Picked': 'expresscomp', 'pks': [5]}, {'click': 'submit'}");
        JSONObject model = result.getJSONObject("model");
        // The address defaults to the member's default entry 51.
        assertEquals("1 Rd", model.getString("address"));
        // The unit price is the row's balamount over its quantity: 30 / 2 = 15.
        assertEquals("15", model.getJSONArray("goodslist").getJSONObject(0).getString("memberprice"));
        // Only reason 9 is offered; reason 10 belongs to another group.
        assertEquals("[9]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // The submitted return is saved with bill status B and receivable -30, the row's paid
        // amount negated.
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(-30, bill.getIntValue("receivableamount"));
        // The return delivery keeps the express number, reason 9 and source delivery 91.
        JSONObject delivery = bill.getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery").getJSONObject(0);
        assertEquals("SF9", delivery.getString("expressno"));
        assertEquals(9, delivery.getIntValue("returnreason"));
        assertEquals(91, delivery.getIntValue("srcdeliveryentryid"));
        // The success page gets the new bill's id and the express company's name.
        JSONObject success = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_postsale_success", success.getString("viewId"));
        assertEquals(bill.getString("id"), success.getJSONObject("params").getString("billId"));
        assertEquals("SF", success.getJSONObject("params").getString("expresscomp"));
    }

    @Test
    void returnApplyNeedsAReasonAndAnExpressNumberAndStartsAsAllDeliveredReturn() {
        // Submitting without a reason is refused.
        assertEquals("[\"请选择退货原因。\"]", apply("ocpos_return_apply", "PosReturnApplyPlugin", "'billId': '710', 'selectitemList': '21'",
            "{'click': 'submit'}").getString("messages"));
        // Both rows are picked and express return chosen, but there is no express number.
        // Submission is refused and no tab becomes active.
        JSONObject express = apply("ocpos_return_apply", "PosReturnApplyPlugin", "'billId': '710', 'selectitemList': '21,22'",
            "{'f7Picked': 'reason', 'pks': [9]}, {'change': 'remark', 'value': 'x'}, {'change': 'returntype', 'value': 'B'}, {'click': 'submit'}");
        assertEquals("[\"请填写物流单号。\"]", express.getString("messages"));
        assertEquals(null, express.getJSONObject("page").getJSONObject("active"));
        // With only the signed row 21 picked, the return type starts as D.
        JSONObject signed = apply("ocpos_return_apply", "PosReturnApplyPlugin", "'billId': '710', 'selectitemList': '21'", "");
        assertEquals("D", signed.getJSONObject("model").getString("returntype"));
    }

    @Test
    void refundReturnAndExchangeApplyShowAUnitPriceThatDoesNotComeOutEvenToTheAmountsPrecision() {
        // Row 22 becomes 3 units for 10, so every apply page shows 10 / 3 = 3.333… rounded to
        // 3.33.
        String sold = SOLD.replace("'saleqty': 1, 'mustretqty': 1, 'amount': 10, 'balamount': 10", "'saleqty': 3, 'mustretqty': 3, 'amount': 10, 'balamount': 10");
        JSONObject refund = apply(sold, "ocpos_refund_apply", "PosRefundApplyPlugin", "'billId': '710', 'itemId': '22'", "");
        assertEquals("3.33", refund.getJSONObject("model").getJSONArray("goodslist").getJSONObject(0).getString("memberprice"));
        JSONObject ret = apply(sold, "ocpos_return_apply", "PosReturnApplyPlugin", "'billId': '710', 'selectitemList': '22'", "");
        assertEquals("3.33", ret.getJSONObject("model").getJSONArray("goodslist").getJSONObject(0).getString("memberprice"));
        JSONObject change = apply(sold, "ocpos_exchange_apply", "PosExchangeApplyPlugin", "'billId': '710', 'selectitemList': '22'", "");
        assertEquals("3.33", change.getJSONObject("model").getJSONArray("goodslist").getJSONObject(0).getString("memberprice"));
    }

    @Test
    void refundApplyOfOneItemCapsTheQuantityAndFilesASavedPartialRefund() {
        // Quantity 5 is entered first and then 1, reason 9 is picked, and the form is submitted.
        JSONObject result = apply("ocpos_refund_apply", "PosRefundApplyPlugin", "'billId': '710', 'itemId': '21'",
            "{'change': 'applyqty', 'value': 5}, {'change': 'applyqty', 'value': 1}, {'f7Picked': 'reason', 'pks': [9]}, {'click': 'submit'}");
        // One tea at 15 gives a refund of 15, and the page keeps only row 21.
        assertEquals("15", result.getJSONObject("model").getString("totalrealamount"));
        assertEquals(1, result.getJSONObject("model").getJSONArray("goodslist").size());
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // Saved with bill status A, receivable -15 and quantity -1; the next page gets the bill id
        // and item 21.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(-15, bill.getIntValue("receivableamount"));
        assertEquals(-1, bill.getJSONArray("goodsentryentity").getJSONObject(0).getIntValue("saleqty"));
        Run.same("{\"billId\":\"" + bill.getString("id") + "\",\"itemId\":\"21\"}", result.getJSONArray("forms").getJSONObject(0).getString("params"));
    }

    @Test
    void refundApplyOfTheWholeOrderReturnsEveryRowAndRefusesMoreThanWasPaid() {
        // Without itemId every row is refunded: two rows, -40 against the paid 40, bill status B.
        JSONObject whole = apply("ocpos_refund_apply", "PosRefundApplyPlugin", "'billId': '710'", "{'click': 'submit'}");
        JSONObject bill = whole.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(2, bill.getJSONArray("goodsentryentity").size());
        assertEquals(-40, bill.getIntValue("receivableamount"));
        assertEquals("B", bill.getString("billstatus"));
        // Raising the refund to 41, above the paid 40, is refused and nothing is saved.
        JSONObject more = apply("ocpos_refund_apply", "PosRefundApplyPlugin", "'billId': '710'", "{'change': 'totalrealamount', 'value': 41}, {'click': 'submit'}");
        assertEquals("[\"退款金额不能大于实付金额。\"]", more.getString("messages"));
        assertEquals(0, more.getJSONArray("saved").size());
    }

    /**
     * Builds order 702 for member 5 with one tea row at 8 for self-pickup. order adds header
     * fields and must end with a comma; more adds tables and must begin with one. The branch hours
     * are 32400 to 64800 seconds, and the store config sets auto-cancel 30.
     */
    private static JSONObject detail(String order, String more, String steps) {
        return Run.script("{'data': {'ocpos_saleorder': [{'id': 702, 'billno': 'SO3', 'createtime': '2026-12-10 09:30:00', 'salebranchid': 11, 'member': 5, " + order
            + "'goodsentryentity': [{'id': 11, 'goodsid': 501, 'saleqty': 1, 'mustretqty': 1, 'discountprice': 8, 'balamount': 8, 'ispresent': false,"
            + "'salesorderdelivery': [{'id': 81, 'isselfpickup': true, 'consignee': 'Ann'}]}]}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}],"
            + "'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop', 'phone': '0755', 'beginstoreworktime': 32400, 'endstoreworktime': 64800}], 'ocdbd_user': [{'id': 5}],"
            + "'ocpos_olstoreconfig': [{'id': 1, 'appid': 'wx01', 'autocanceldate': 30}]" + more + "},"
            + "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder.member': 'ocdbd_user',"
            + "'ocpos_saleorder.payticketinfo': 'ocdbd_ticketinfo', 'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype'}, 'context': {'memberId': 5},"
            + "'form': 'ocpos_orderdetail', 'kind': 'ext-bill', 'params': {'billId': '702', 'sourceviewid': 'ocpos_confirmorder'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderDetailPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void orderDetailOfAPaidPickupShowsTheStoreHoursAndThePickupCode() {
        // Status A on a self-pickup order shows as awaiting pickup, and the hours 32400 and 64800
        // seconds show as 09:00:00 and 18:00:00.
        JSONObject result = detail("'orderstatus': 'A', 'sumbalamount': 8, 'receivableamount': 8, 'totalrealamount': 8,", "", "{'click': 'thumbnail', 'row': 0, 'entry': 'goodslist'}");
        JSONObject model = result.getJSONObject("model");
        assertEquals("待自提", model.getString("orderstatus"));
        assertEquals("09:00:00 - 18:00:00", model.getString("storeworktime"));
        // Nothing is left to pay: 8 receivable minus 8 already paid.
        assertEquals("0", model.getString("needtopay"));
        assertTrue(model.getString("orderpic").endsWith(".png"));
        // Clicking the thumbnail opens item 501.
        assertEquals("501", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("itemid"));
    }

    @Test
    void orderDetailPaysAToBePaidOrderWithACoveringTicketByWritingTheTicketOff() {
        // Ticket 71 with value 5 is attached to an order whose receivable is 5, so the ticket
        // covers the whole amount.
        JSONObject result = detail("'orderstatus': 'C', 'sumbalamount': 5, 'receivableamount': 5, 'payticketinfo': 71,",
            ", 'ocdbd_ticketinfo': [{'id': 71, 'number': 'T1', 'vipid': 5, 'tickettypeid': 3, 'ticketvalue': 5, 'ticketstatus': 'P', 'status': 'C',"
            + "'enable': '1', 'cancelstatus': 'A'}], 'ocdbd_ticketstype': [{'id': 3, 'usagemode': '0'}]", "{'click': 'pay'}");
        // The discount shows the ticket value 5, and the pay countdown is 1800, which is 30 × 60
        // from the config's 30.
        assertEquals("5", result.getJSONObject("model").getString("sumdiscount"));
        assertEquals(1800, result.getJSONObject("page").getJSONObject("countDowns").getIntValue("paycountdown"));
        assertEquals("ocpos_paycomplete", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
        JSONArray saved = result.getJSONArray("saved");
        // Paying writes the ticket off with status C and moves the order to status A and sale
        // status S. The ticket is the first saved record and the order the third.
        assertEquals("C", saved.getJSONObject(0).getJSONObject("record").getString("ticketstatus"));
        JSONObject order = saved.getJSONObject(2).getJSONObject("record");
        assertEquals("A", order.getString("orderstatus"));
        assertEquals("S", order.getString("salestatus"));
    }

    @Test
    void orderDetailWithoutPaymentFromTheGatewayCanBeCancelledReleasingItsReservation() {
        // No gateway reply is given before this run, so paying fails with the not-paid message.
        // Cancel is then confirmed through a message callback with result 1.
        JSONObject result = detail("'orderstatus': 'C', 'sumbalamount': 8, 'receivableamount': 8,", ", 'ocdbd_wechatuser': [{'id': 9, 'appid': 'wx01', 'user': 5,"
            + "'openid': 'o-5'}], 'ocdbd_paymode': [{'id': 1, 'isonlinepay': true, 'enable': '1'}], 'msmod_reserve_record': [{'id': 1, 'bill_no': 'SO3'},"
            + "{'id': 2, 'bill_no': 'SO9'}]", "{'click': 'pay'}, {'click': 'cancel'}, {'messageBack': '', 'result': 1}");
        assertEquals("微信支付失败,错误信息是：not paid", result.getJSONArray("messages").getString(0));
        // The order becomes status Q and only reservation 1, whose bill number matches SO3, is
        // deleted. The detail page is then reopened.
        assertEquals("Q", result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("orderstatus"));
        Run.same("[{\"entity\":\"msmod_reserve_record\",\"id\":1}]", result.getString("deleted"));
        assertEquals("ocpos_orderdetail", result.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    /**
     * A gateway user for member 5 under the config's app id, plus an enabled online pay mode;
     * payment tests pass this as extra tables.
     */
    private static final String WECHAT = ", 'ocdbd_wechatuser': [{'id': 9, 'appid': 'wx01', 'user': 5, 'openid': 'o-5'}],"
        + "'ocdbd_paymode': [{'id': 1, 'isonlinepay': true, 'enable': '1'}]";

    /**
     * Returns the first saved record of the payment-flow entity, or null when the run saved none.
     */
    private static JSONObject flow(JSONObject result) {
        JSONArray saved = result.getJSONArray("saved");
        for (int i = 0; i < saved.size(); i++) {
            if ("ocdbd_paymentflow".equals(saved.getJSONObject(i).getString("entity"))) {
                return saved.getJSONObject(i).getJSONObject("record");
            }
        }
        return null;
    }

    @Test
    void orderDetailRecordsTheWechatPaymentOnlyWhenThePaymentWindowReportsItPaid() {
        // The reply's paySign appears in the page's pay request. The payment window then reports
        // failure, so no flow is saved and no page opens.
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'out_trade_no': 'OUT9', 'trade_no': 'T9'}, 'paySign': 'sig'}"));
        JSONObject cancelled = detail("'orderstatus': 'C', 'sumbalamount': 8, 'receivableamount': 8,", WECHAT, "{'click': 'pay'}, {'pay': {'result': false}}");
        assertEquals("sig", cancelled.getJSONObject("payRequest").getString("paySign"));
        assertEquals(null, flow(cancelled));
        assertEquals(0, cancelled.getJSONArray("forms").size());
        // The reply is given again before the second run.
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'out_trade_no': 'OUT9', 'trade_no': 'T9'}, 'paySign': 'sig'}"));
        // When the window reports success, the flow takes the out trade number, the trade number
        // and the settle amount 8, and the pay-complete page opens.
        JSONObject paid = detail("'orderstatus': 'C', 'sumbalamount': 8, 'receivableamount': 8,", WECHAT, "{'click': 'pay'}, {'pay': {'result': true}}");
        assertEquals("OUT9", flow(paid).getString("orderno"));
        assertEquals("T9", flow(paid).getString("tradereference"));
        assertEquals(8, flow(paid).getIntValue("settleamount"));
        assertEquals("ocpos_paycomplete", paid.getJSONArray("forms").getJSONObject(0).getString("viewId"));
    }

    @Test
    void orderDetailChargesTheShownAmountLeftAfterCreditAndEarlierPayments() {
        PayTradeHelper.answer(JSONObject.parseObject("{'success': true, 'response': {'out_trade_no': 'OUT9'}, 'paySign': 'sig'}"));
        // Receivable 8, with 2 already paid and 3 on credit.
        JSONObject paid = detail("'orderstatus': 'C', 'sumbalamount': 8, 'receivableamount': 8, 'totalrealamount': 2, 'creditamount': 3,", WECHAT,
            "{'click': 'pay'}, {'pay': {'result': true}}");
        // 8 - 2 - 3 = 3, and that amount is both shown and charged.
        assertEquals("3", paid.getJSONObject("model").getString("needtopay"));
        assertEquals(3, flow(paid).getIntValue("settleamount"));
    }

    @Test
    void orderDetailOfAnUnpaidOrderPastItsPayTimeCancelsItReleasingItsReservation() {
        // The order is unpaid (status C), was created well before the run and has auto-cancel 30.
        // Opening the detail alone, with no steps, cancels it.
        JSONObject result = Run.script("{'data': {'ocpos_saleorder': [{'id': 702, 'billno': 'SO3', 'orderstatus': 'C', 'createtime': '2020-01-01 09:30:00',"
            + " 'sumbalamount': 8, 'receivableamount': 8, 'salebranchid': 11, 'member': 5, 'goodsentryentity': [{'id': 11, 'goodsid': 501, 'saleqty': 1,"
            + " 'mustretqty': 1, 'discountprice': 8, 'balamount': 8, 'ispresent': false, 'salesorderdelivery': [{'id': 81, 'isselfpickup': true}]}]}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}], 'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop', 'phone': '0755', 'beginstoreworktime': 32400, 'endstoreworktime': 64800}], 'ocdbd_user': [{'id': 5}],"
            + "'ocpos_olstoreconfig': [{'id': 1, 'autocanceldate': 30}], 'msmod_reserve_record': [{'id': 1, 'bill_no': 'SO3'}, {'id': 2, 'bill_no': 'SO9'}]},"
            + "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder.member': 'ocdbd_user'},"
            + "'context': {'memberId': 5}, 'form': 'ocpos_orderdetail', 'kind': 'ext-bill', 'params': {'billId': '702', 'sourceviewid': 'ocpos_orderlistm'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderDetailPlugin']}");
        // Status Q is saved, and only reservation 1, which matches the order's bill number, is
        // deleted.
        assertEquals("Q", result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("orderstatus"));
        Run.same("[{\"entity\":\"msmod_reserve_record\",\"id\":1}]", result.getString("deleted"));
    }
}
