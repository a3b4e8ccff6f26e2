package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The online store's goods, promotion and invoice pages (area N). */
class OlstoreGoodsPagesTest {

    private static JSONObject page(String kind, String data, String more, String form, String plugin, String steps) {
        return Run.script("{'data': {" + data + "}, " + more + " 'context': {'memberId': 5}, 'form': '" + form + "', 'kind': '" + kind + "',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'], 'steps': [" + steps + "]}");
    }

    @Test
    void cartPromotionListsOneRowPerLine() {
        JSONObject result = page("ext-list", "", "'params': {'promotion': 'Buy 2 get 1\\nSave 10\\n'},", "ocpos_cartpromotion",
            "PosCartPromotionPlugin", "");
        assertEquals("[{\"promotion\":\"Buy 2 get 1\"},{\"promotion\":\"Save 10\"}]", result.getString("list"));
    }

    @Test
    void enterpriseNameListShowsTheInvoiceTitlesAndSelectsTheTappedOne() {
        JSONObject result = page("ext-list", "'sim_invoicetitle': [{'id': 1, 'name': 'Tea Ltd', 'taxno': 'T1'}, {'id': 2, 'name': 'Milk Co', 'taxno': 'T2'}]",
            "", "ocpos_enterprisename", "PosEnterpriseNameListPlugin", "{'click': 'ticketpanel', 'row': 1, 'entry': 'dataList'}");
        assertEquals("[{\"name\":\"Tea Ltd\",\"number\":\"T1\"},{\"name\":\"Milk Co\",\"number\":\"T2\"}]", result.getString("list"));
        assertTrue(result.getJSONObject("page").getJSONObject("selected").getBooleanValue("dataList#1"));
    }

    @Test
    void itemSearchOpensTheBrandPageOfTheStoreAndKeepsTheKeyword() {
        JSONObject result = page("ext-list", "", "'localStorage': {'storeinfo': '{\\'id\\': 11}'}, 'eventParam': {'search': 'tea'},",
            "ocpos_itemlist", "PosItemListPlugin", "");
        JSONObject brand = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_brand_select", brand.getString("viewId"));
        assertEquals("11", brand.getJSONObject("params").getString("customerid"));
        assertEquals("[{\"name\":\"tea\"}]", result.getJSONObject("localStorage").getString("searchhistory"));
    }

    @Test
    void warrantyListShowsTheOrdersGoodsAndOpensTheCardOfOneThatHasOne() {
        JSONObject result = page("ext-bill", "'ocpos_saleorder': [{'id': 700, 'billno': 'SO700', 'goodsentryentity': [{'id': 7001, 'goodsid': 501},"
            + " {'id': 7002, 'goodsid': 502}]}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'thumbnail': 't.png'}, {'id': 502, 'name': 'Cup'}],"
            + "'ocpos_electwarranty': [{'id': 90, 'billno': 'SO700', 'goodsid': 502}]",
            "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo'}, 'params': {'billId': '700'},", "ocpos_electwarranty_list", "PosElectwarrantyListPlugin",
            "{'click': 'electwarranty', 'row': 0, 'entry': 'goodslist'}, {'click': 'electwarranty', 'row': 1, 'entry': 'goodslist'}");
        JSONArray goods = result.getJSONObject("model").getJSONArray("goodslist");
        assertEquals("/fileserver/t.png", goods.getJSONObject(0).getString("thumbnail"));
        assertEquals("[\"该商品没有电子保修单\"]", result.getString("messages"));
        assertEquals("90", result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("warranty_id"));
    }
}
