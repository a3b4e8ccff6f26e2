/*
 * Drives the booking, sales, trade and ranking-settings home cards and the sales ranking list
 * through scripted sessions for user 100, who owns channel 11. card builds a card script in which
 * date range and order-by default to A. order builds a completed sales order dated today with a
 * given bill type, a total of 100.6 and three settlement rows. Amounts come back through Run.text
 * as whole numbers cut toward zero, so 350.9 shows as 350 and 201.2 as 201.
 */
package kd.occ.ocpos.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class HomeCardsTest {

    /**
     * The local date as text, used as the business date of every order.
     */
    private static final String TODAY = java.time.LocalDate.now().toString();

    /**
     * User 100 is channel user 1 of store 11, and user 101 is channel user 2 of store 12; both are
     * enabled.
     */
    private static final String STORES = "'ocdbd_channel': [{'id': 11, 'name': 'A'}, {'id': 12, 'name': 'B'}],"
        + "'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1'}, {'id': 2, 'owner': 12, 'sysuser': 101, 'enable': '1'}]";

    private static String card(String form, String plugin, String orders, String steps) {
        return "{'data': {" + STORES + ", 'ocpos_saleorder': [" + orders + "]},"
            + "'refs': {'" + form + ".branch': 'ocdbd_channel'},"
            + "'fields': {'" + form + "': {'datarange': {'default': 'A'}, 'orderby': {'default': 'A'}}},"
            + "'controls': {'piechartap': 'PieChart'}, 'context': {'userId': 100},"
            + "'form': '" + form + "', 'kind': 'card', 'plugins': ['kd.occ.ocpos.formplugin.home." + plugin + "'],"
            + "'steps': [" + steps + "]}";
    }

    /**
     * Each order carries settlement ids 1, 9 and 12 with 60.7, 40 and 5, and a sumbalamount of
     * 100.6. type is spliced in unquoted as the bill type.
     */
    private static String order(int id, String type, int branch, String entries) {
        return "{'id': " + id + ", 'salestatus': 'S', 'bizdate': '" + TODAY + "', 'salebranchid': " + branch
            + ", 'basebilltype': " + type + ", 'sumbalamount': 100.6, 'goodsentryentity': [" + entries + "],"
            + "'finentity': [{'setllementid': 1, 'settleamount': 60.7}, {'setllementid': 9, 'settleamount': 40}, {'setllementid': 12, 'settleamount': 5}]}";
    }

    /**
     * Only order 1 is a 1002 booking of branch 11, since order 2 is in store 12 and order 3 has
     * type 1001. Its amounts trace as 300.9 + 50 = 350.9, shown as 350, and 100.5 + 20 = 120.5,
     * shown as 120. showlist opens the sales order list filtered to bill type 1002. With no
     * orders, the amount shows 0.
     */
    @Test
    void bookingCardCountsReserveOrdersOfTheOwnedBranchOrZero() {
        String orders = order(1, "1002", 11, "{'linereceivableamount': 300.9, 'expectfinalamount': 100.5}, {'linereceivableamount': 50, 'expectfinalamount': 20}")
            + "," + order(2, "1002", 12, "{'linereceivableamount': 1000, 'expectfinalamount': 500}")
            + "," + order(3, "1001", 11, "{'linereceivableamount': 7, 'expectfinalamount': 0}");
        JSONObject result = Run.script(card("ocpos_branchbook", "BranchBookEdit", orders, "{'set': 'datarange', 'value': 'C'}, {'f7': 'branch'}, {'op': 'showlist'}"));
        assertEquals("1", Run.text(result, "bookingnumber"));
        assertEquals("350", Run.text(result, "bookingamount"));
        assertEquals("120", Run.text(result, "outstandingpayment"));
        assertEquals("[11]", result.getJSONArray("f7").getJSONObject(0).getJSONArray("rows").toString());
        JSONObject list = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_saleorder", list.getString("billFormId"));
        assertTrue(list.getJSONArray("filters").getString(0).contains("basebilltype = 1002"));
        JSONObject none = Run.script(card("ocpos_branchbook", "BranchBookEdit", "", ""));
        assertEquals("0", Run.text(none, "bookingamount"));
    }

    /**
     * Types 1001 and 1006 of branch 11 count, while the 1002 booking and the store 12 order are
     * left out. Their total is 700.5 + 300 = 1000.5, shown as 1000 over 2 orders, and 1000.5 / 2 =
     * 500.25 shows as 500.
     */
    @Test
    void salesCardDividesTheUnbookedAmountByOrders() {
        String orders = order(1, "1001", 11, "{'balamount': 700.5}") + "," + order(2, "1006", 11, "{'balamount': 300}")
            + "," + order(3, "1002", 11, "{'balamount': 9000}") + "," + order(4, "1005", 12, "{'balamount': 5}");
        JSONObject result = Run.script(card("ocpos_branchsales", "BranchSalesEdit", orders, ""));
        assertEquals("1000", Run.text(result, "saleamount"));
        assertEquals("2", Run.text(result, "salenumber"));
        assertEquals("500", Run.text(result, "perticketsales"));
    }

    /**
     * Each order totals 100.6, so 201.2 shows as 201 and the pie gives 100 to sales and 100 to
     * bookings. Settlement id 1 adds 60.7 twice, and the resulting 121.4 shows as 121. The pie
     * click is echoed back as a message.
     */
    @Test
    void tradeCardSplitsSalesAndBookingsAndPayWays() {
        String orders = order(1, "1002", 11, "") + "," + order(2, "1001", 11, "");
        JSONObject result = Run.script(card("ocpos_tradeinfo", "TradeInfoCardEdit", orders,
            "{'click': 'piechartap', 'series': 'S', 'name': '销售', 'value': 100}"));
        assertEquals("201", Run.text(result, "totalamount"));
        Run.same("{\"销售\":100,\"预订\":100}", result.getJSONObject("controls").getJSONObject("piechartap")
            .getJSONObject("series").getJSONObject("销售占比图").getString("data"));
        assertEquals("121", Run.text(result, "wechatpayment"));
        // ids 9 and 12 fall to "other", each row adding to one running total
        assertEquals("90", Run.text(result, "otherpay"));
        assertEquals("SeriesName:S; Name: 销售; Value: 100", result.getJSONArray("messages").getString(0));
    }

    /**
     * Changing orderby to B reopens the ranking in the content panel, passing the current choices
     * and the owned branch id as text.
     */
    @Test
    void rankingSettingsOpenTheRankingWithTheirChoices() {
        JSONObject result = Run.script(card("ocpos_salesrankset", "SalesRankingEdit", "", "{'set': 'orderby', 'value': 'B'}"));
        JSONArray forms = result.getJSONArray("forms");
        JSONObject last = forms.getJSONObject(forms.size() - 1);
        assertEquals("ocpos_salesranking", last.getString("formId"));
        assertEquals("content", last.getString("targetKey"));
        Run.same("{\"datarange\":\"A\",\"orderby\":\"B\",\"branch\":[\"11\"]}", last.getString("params"));
    }

    /**
     * Builds a list script whose params are what the settings form passes: date range C, the given
     * order and branch 11. Orders 3 (status A) and 4 (branch 12) are left out, which leaves goods
     * 501, 502 and goods 0.
     */
    private static String ranking(String orderBy) {
        return "{'data': {'ocpos_saleorder': ["
            + "{'id': 1, 'salestatus': 'S', 'bizdate': '" + TODAY + "', 'salebranchid': 11, 'goodsentryentity': ["
            + "  {'goodsid': 501, 'saleqty': 2, 'linereceivableamount': 30.5}, {'goodsid': 502, 'saleqty': 5, 'linereceivableamount': 10},"
            + "  {'goodsid': 0, 'saleqty': 1, 'linereceivableamount': 1}]},"
            + "{'id': 2, 'salestatus': 'S', 'bizdate': '" + TODAY + "', 'salebranchid': 11, 'goodsentryentity': [{'goodsid': 501, 'saleqty': 1.5, 'linereceivableamount': 15.25}]},"
            + "{'id': 3, 'salestatus': 'A', 'bizdate': '" + TODAY + "', 'salebranchid': 11, 'goodsentryentity': [{'goodsid': 502, 'saleqty': 100, 'linereceivableamount': 999}]},"
            + "{'id': 4, 'salestatus': 'S', 'bizdate': '" + TODAY + "', 'salebranchid': 12, 'goodsentryentity': [{'goodsid': 502, 'saleqty': 100, 'linereceivableamount': 999}]}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'itembrands': 61, 'itemclass': 71}, {'id': 502, 'name': 'Cup', 'itembrands': 62}],"
            + "'ocdbd_brand': [{'id': 61, 'name': 'B1'}, {'id': 62, 'name': 'B2'}], 'mdr_item_class': [{'id': 71, 'name': 'Drinks'}]},"
            + "'refs': {'ocdbd_iteminfo.itembrands': 'ocdbd_brand', 'ocpos_salesranking.item': 'ocdbd_iteminfo',"
            + "  'ocpos_salesranking.itembrand': 'ocdbd_brand', 'ocpos_salesranking.itemclass': 'mdr_item_class'},"
            + "'entries': {'ocpos_salesranking': {'entryentity': ['item', 'itembrand', 'itemclass', 'salesvolumes', 'salesamount', 'ranking']}},"
            + "'form': 'ocpos_salesranking', 'plugins': ['kd.occ.ocpos.formplugin.home.SalesRankingList', 'kd.occ.ocpos.formplugin.home.HomePageTplPlugin'],"
            + "'params': {'datarange': 'C', 'orderby': '" + orderBy + "', 'branch': ['11']}}";
    }

    /**
     * By amount, goods 501 has 30.5 + 15.25 = 45.75 and ranks first, followed by 502 with 10.
     * Goods 502 has no item class, so its row's class is empty.
     */
    @Test
    void rankingSumsPerGoodsInAmountOrder() {
        JSONArray rows = Run.script(ranking("A")).getJSONObject("model").getJSONArray("entryentity");
        JSONObject first = rows.getJSONObject(0);
        assertEquals(501, first.getJSONObject("item").getIntValue("id"));
        assertEquals("45.75", first.getString("salesamount"));
        assertEquals(3, first.getIntValue("salesvolumes"));
        assertEquals("Drinks", first.getJSONObject("itemclass").getString("name"));
        assertEquals(1, first.getIntValue("ranking"));
        assertEquals(null, rows.getJSONObject(1).get("itemclass"));
    }

    /**
     * By quantity, goods 502's 5 beats 501's 2 + 1.5. Goods 0 is not filled in, which leaves the
     * third row empty.
     */
    @Test
    void rankingByQuantitySkipsGoodsZero() {
        JSONArray rows = Run.script(ranking("B")).getJSONObject("model").getJSONArray("entryentity");
        assertEquals(502, rows.getJSONObject(0).getJSONObject("item").getIntValue("id"));
        assertEquals(501, rows.getJSONObject(1).getJSONObject("item").getIntValue("id"));
        // the batch made a row for goods 0 too, which stays empty
        assertEquals(3, rows.size());
        assertEquals(null, rows.getJSONObject(2).get("item"));
    }
}
