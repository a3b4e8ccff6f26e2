package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class OlstoreOrderPagesTest {

    /** Order 700: Tea (row 11, delivered by express, signed) and Cup (row 12, nothing left to return, waiting). */
    private static final String ORDER = "'ocpos_saleorder': [{'id': 700, 'billno': 'SO1', 'sumbalamount': 12.5, 'salebranchid': 11, 'goodsentryentity': ["
        + "{'id': 11, 'goodsid': 501, 'saleqty': 2, 'mustretqty': 2, 'salesorderdelivery': [{'id': 81, 'deliverymode': 1, 'deliverystatus': 3,"
        + " 'isselfpickup': true, 'consignee': 'Ann'}]},"
        + "{'id': 12, 'goodsid': 502, 'saleqty': 1, 'mustretqty': 0, 'salesorderdelivery': [{'id': 82, 'deliverymode': 1, 'deliverystatus': 4}]}]}],"
        + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'thumbnail': 't.png'}, {'id': 502, 'name': 'Cup', 'thumbnail': 'c.png'}],"
        + "'ocdbd_channel': [{'id': 11, 'name': 'Tea Shop'}], 'ocdbd_distributionmode': [{'id': 1, 'name': 'Express'}],"
        + "'ococic_deliverstatus': [{'id': 3, 'name': 'Signed'}, {'id': 4, 'name': 'Waiting'}],"
        + "'ocpos_returnrule': [{'id': 1, 'distributionmode': 1, 'deliverstates': 3, 'status': 'C', 'enable': '1'}]";

    private static final String REFS = "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.salebranchid': 'ocdbd_channel',"
        + "'ocpos_saleorder.deliverymode': 'ocdbd_distributionmode', 'ocpos_saleorder.deliverystatus': 'ococic_deliverstatus',"
        + "'ocpos_saleorder_return.goodsid': 'ocdbd_iteminfo'}";

    private static JSONObject page(String data, String form, String plugin, String params, String steps) {
        return Run.script("{'data': {" + ORDER + data + "}, " + REFS + ", 'context': {'memberId': 5}, 'form': '" + form + "', 'kind': 'ext-bill',"
            + "'params': {" + params + "}, 'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void trackingListShowsEachGoodsDeliveryStatusAndOpensItsTrackingWithTheOrder() {
        JSONObject result = page("", "ocpos_ordertrackinglist", "PosOrderTrackingListPlugin", "'billId': '700'",
            "{'click': 'ordertracking', 'row': 1, 'entry': 'goodslist'}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("goodslist");
        assertEquals("Signed", rows.getJSONObject(0).getString("deliverystatus"));
        assertEquals("Cup", rows.getJSONObject(1).getString("itemname"));
        JSONObject params = result.getJSONArray("forms").getJSONObject(0).getJSONObject("params");
        assertEquals("502", params.getString("itemid"));
        assertEquals("700", params.getString("billId"));
    }

    @Test
    void payCompleteShowsThePickupStoreAndCodeOrTheMailingAddress() {
        JSONObject pickup = page("", "ocpos_paycomplete", "PosPayCompletePlugin", "'billId': '700'", "{'click': 'goorder'}, {'goHistory': true}");
        assertEquals("12.5", pickup.getJSONObject("model").getString("settleamount"));
        assertTrue(pickup.getJSONObject("model").getString("orderpic").endsWith(".png"));
        assertEquals("Tea Shop", pickup.getJSONObject("page").getJSONObject("values").getString("fulladdress"));
        JSONArray forms = pickup.getJSONArray("forms");
        assertEquals("{\"billId\":\"700\"}", forms.getJSONObject(0).getString("params"));
        assertEquals("ocpos_mall", forms.getJSONObject(1).getString("viewId"));
        JSONObject mail = page(", 'ocpos_saleorder': [{'id': 701, 'billno': 'SO2', 'goodsentryentity': [{'salesorderdelivery': [{'fulladdress': '1 Rd'}]}]}]",
            "ocpos_paycomplete", "PosPayCompletePlugin", "'billId': '701'", "");
        assertEquals("{\"pickuppanel\":true,\"deliverpanel\":false}", mail.getJSONObject("page").getString("hidden"));
        assertEquals("1 Rd", mail.getJSONObject("page").getJSONObject("values").getString("shopaddress"));
    }

    @Test
    void logisticsShowTheLatestRecordOfTheItemsDeliveryOrTheEmptyPanel() {
        String logistics = ", 'ocpos_logistics': [{'id': 1, 'subentryid': 81, 'logisticcomp': 5, 'logisticsbill': 'SF1', 'arrivaldate': '2026-12-01'},"
            + "{'id': 2, 'subentryid': 81, 'logisticcomp': 5, 'logisticsbill': 'SF2', 'infodescription': 'Arrived', 'arrivaldate': '2026-12-03'},"
            + "{'id': 3, 'subentryid': 82, 'logisticcomp': 5, 'logisticsbill': 'SF3', 'arrivaldate': '2026-12-09'}], 'ocdbd_logisticscomp': [{'id': 5, 'name': 'SF'}]";
        JSONObject model = Run.script("{'data': {" + ORDER + logistics + "}, 'refs': {'ocpos_logistics.logisticcomp': 'ocdbd_logisticscomp'},"
            + "'form': 'ocpos_ordertracking', 'kind': 'ext-bill', 'params': {'itemid': '501', 'itemname': 'Tea'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosLogisticsInfoPlugin']}").getJSONObject("model");
        assertEquals("SF", model.getString("logisticscompany"));
        assertEquals("SF2", model.getString("logisticsbill"));
        assertEquals("Arrived", model.getString("infodescription"));
        JSONObject none = page("", "ocpos_ordertracking", "PosLogisticsInfoPlugin", "'itemid': '502'", "");
        assertEquals("{\"logisticspanel\":true,\"nonelogistics\":false}", none.getJSONObject("page").getString("hidden"));
    }

    @Test
    void postSaleSuccessNamesAPickupExchangeOrAnExpressReturn() {
        JSONObject pickup = page("", "ocpos_postsale_success", "PosPostSaleSuccessPlugin", "'sourceviewid': 'ocpos_exchange_apply', 'billId': '900',"
            + "'returntype': 'A', 'pickuptime': '2026-12-20 10:00:00'", "{'click': 'godetail'}");
        assertEquals("2026-12-20", pickup.getJSONObject("model").getString("pickuptime"));
        assertEquals("换货", pickup.getJSONObject("model").getString("sourceview"));
        assertEquals("{\"serviceType\":\"salechange\",\"billId\":\"900\"}", pickup.getJSONArray("forms").getJSONObject(0).getString("params"));
        JSONObject express = page("", "ocpos_postsale_success", "PosPostSaleSuccessPlugin", "'returntype': 'B', 'expressno': 'SF9'", "");
        assertEquals("快递寄回", express.getJSONObject("model").getString("returntype"));
        assertEquals("salereturn", express.getJSONObject("model").getString("servicetype"));
        assertEquals("SF9", express.getJSONObject("model").getString("expressno"));
    }

    @Test
    void refundReturnApplyNeedsAPickAndAReturnRuleForEachPickedDelivery() {
        JSONObject result = page("", "ocpos_refundreturn_apply", "PosRefundReturnApplyPlugin", "'billId': '700'",
            "{'click': 'returngoods'}, {'select': 'goodslist', 'rows': [1]}, {'click': 'changegoods'}, {'select': 'goodslist', 'rows': [0]},"
            + "{'click': 'returngoods'}");
        assertEquals(2, result.getJSONObject("model").getJSONArray("goodslist").size());
        assertEquals("{\"goodslist#1\":true}", result.getJSONObject("page").getString("selBoxDisabled"));
        assertEquals("[\"请至少选择一个商品发起售后服务\",\"配送方式Express、配送状态Waiting未匹配到售后退货规则，不允许退货。\"]", result.getString("messages"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_return_apply", form.getString("viewId"));
        assertEquals("11", form.getJSONObject("params").getString("selectitemList"));
    }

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
        assertEquals("30", values.getString("totalrealamount"));
        assertEquals("快递寄回", values.getString("returntype"));
        assertEquals("已撤销申请", values.getString("orderstatus"));
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("A", saved.getString("billstatus"));
        assertEquals("Q", saved.getString("orderstatus"));
    }

    @Test
    void returnDetailOfAnAuditedReturnOffersNoRevokeAndRefusesIt() {
        JSONObject result = returnDetail("C");
        assertTrue(result.getJSONObject("page").getJSONObject("hidden").getBooleanValue("revoke"));
        assertEquals("[\"售后单已处理，不能撤销。\"]", result.getString("messages"));
        assertEquals(0, result.getJSONArray("saved").size());
    }

    private static final String MEMBERS = ", 'ocdbd_user': [{'id': 5, 'ocdbd_user_addr_entry': [{'id': 51, 'contact': 'Ann', 'phone': '138', 'districtid': 302,"
        + "'detailedaddress': '1 Rd', 'isdefault': true}, {'id': 52, 'contact': 'Bo', 'phone': '139', 'districtid': 302, 'detailedaddress': '2 Rd'}]}, {'id': 6}],"
        + "'bd_country': [{'id': 1, 'name': '中国'}], 'bd_admindivision': [{'id': 302, 'name': 'SZ', 'fullname': 'GD-SZ ', 'country': 1}]";

    @Test
    void orderAddressEditCopiesAStoredAddressToTheMember() {
        JSONObject result = Run.script("{'data': {" + MEMBERS.substring(1) + "}, 'context': {'memberId': 6}, 'required': ['linkman', 'address'],"
            + "'form': 'ocpos_orderaddressedit', 'kind': 'ext-bill', 'params': {'id': '51'}, 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderAddressEditMobPlugin'],"
            + "'steps': [{'change': 'address', 'value': ''}, {'click': 'savebtn'}, {'change': 'address', 'value': '3 Rd'}, {'click': 'savebtn'}]}");
        assertEquals("[\"请填写address\",\"保存成功。\"]", result.getString("messages"));
        assertTrue(result.getBooleanValue("closed"));
        JSONObject saved = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(6, saved.getIntValue("id"));
        JSONObject row = saved.getJSONArray("ocdbd_user_addr_entry").getJSONObject(0);
        assertEquals("Ann", row.getString("contact"));
        assertEquals("3 Rd", row.getString("detailedaddress"));
        assertEquals(row.get("id"), result.getJSONObject("model").get("addressid"));
    }

    @Test
    void memberAddressListPreselectsTheOrdersAddressAndHandsThePickedOneToTheOrder() {
        JSONObject result = Run.script("{'data': {" + MEMBERS.substring(1) + "}, 'context': {'memberId': 5},"
            + "'parent': {'form': 'ocpos_confirmorder', 'kind': 'ext-bill'}, 'form': 'ocpos_ordermemberaddress', 'kind': 'ext-list', 'params': {'addressid': '52'},"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderMemberAddress'], 'steps': [{'select': 'addresslist', 'rows': [1]}]}");
        assertEquals("GD-SZ 1 Rd", result.getJSONArray("list").getJSONObject(0).getString("address"));
        assertEquals("{\"addresslist#1\":true}", result.getJSONObject("page").getString("selected"));
        JSONObject parent = result.getJSONObject("parent");
        assertEquals("52", parent.getString("addressid"));
        assertEquals("Bo", parent.getString("linkman"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void orderTicketListOffersNoTicketFirstThenNamesCashAndGiftTicketsNewestFirst() {
        JSONArray rows = Run.script("{'data': {'ocpos_orderticketlist': [{'id': 71, 'number': 'T1', 'tickettypeid': 3, 'minconsumeamount': 50, 'ticketvalue': 5},"
            + "{'id': 72, 'number': 'T2', 'tickettypeid': 4}], 'ocdbd_tickettype': [{'id': 3, 'usagemode': '0'}, {'id': 4, 'usagemode': '2'}]},"
            + "'refs': {'ocpos_orderticketlist.tickettypeid': 'ocdbd_tickettype'}, 'parent': {'form': 'ocpos_confirmorder', 'kind': 'ext-bill'},"
            + "'form': 'ocpos_orderticketlist', 'kind': 'ext-list', 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosOrderTicketListPlugin']}").getJSONArray("list");
        assertEquals("不使用优惠券", rows.getJSONObject(0).getString("content"));
        assertEquals("T2礼品券", rows.getJSONObject(1).getString("content"));
        assertEquals("T1满50.00减5.00", rows.getJSONObject(2).getString("content"));
    }

    /** Member 5's signed-for order 700 of 3 green teas (30) and a cup; the exchange is asked for the teas only. */
    private static JSONObject exchange(int qty) {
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
        JSONObject result = exchange(2);
        JSONObject model = result.getJSONObject("model");
        assertEquals("Ann", model.getString("linkman"));
        assertEquals("1 Rd", model.getString("address"));
        assertEquals("D", model.getString("returntype"));
        assertEquals("10", model.getJSONArray("goodslist").getJSONObject(0).getString("memberprice"));
        assertEquals("[81]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONObject bill = result.getJSONArray("saved").getJSONObject(0);
        assertEquals("ocpos_salechange", bill.getString("entity"));
        assertEquals("-20", bill.getJSONObject("record").getString("receivableamount"));
        assertEquals("B", bill.getJSONObject("record").getString("billstatus"));
        JSONObject success = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_postsale_success", success.getString("viewId"));
        assertEquals(bill.getJSONObject("record").getString("id"), success.getJSONObject("params").getString("billId"));
        JSONObject tooMany = exchange(5);
        assertEquals("[\"申请退货数量不能大于实际购买数量。商品名称：Green tea的实际购买数量：3\"]", tooMany.getString("messages"));
        assertEquals(0, tooMany.getJSONArray("saved").size());
    }
}
