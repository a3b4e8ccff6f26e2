package kd.occ.ocpos.formplugin.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The online store's cart page. */
class OlstoreCartPagesTest {

    /**
     * Member 5's delivery cart at store 11 holds 2 green teas (8.5) and 1 black tea (3); the teas' class is in the "Tea week" promotion;
     * the cart recommends the cup; the member's default address is in district 303.
     */
    private static JSONObject cart(long member, String steps) {
        return Run.script("{'data': {'ocpos_olstorecart': [{'id': 201, 'member': 5, 'customer': 11, 'carttype': 0, 'itemid': 501, 'auxptyid': 701,"
            + " 'qty': 2, 'barcodeid': 601}, {'id': 202, 'member': 5, 'customer': 11, 'carttype': 0, 'itemid': 503, 'auxptyid': 703, 'qty': 1, 'barcodeid': 603},"
            + " {'id': 203, 'member': 6, 'customer': 11, 'carttype': 0, 'itemid': 503, 'qty': 9}],"
            + "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 501, 'auxptyid': 701, 'barcodeid': 601, 'memberprice': 8.5},"
            + " {'id': 2, 'channel': 11, 'enable': '1', 'itemid': 502, 'auxptyid': 702, 'barcodeid': 602, 'memberprice': 20},"
            + " {'id': 3, 'channel': 11, 'enable': '1', 'itemid': 503, 'auxptyid': 703, 'barcodeid': 603, 'memberprice': 3}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Green tea', 'itemclass': 72}, {'id': 502, 'name': 'Tea cup', 'thumbnail': 'c.png'},"
            + " {'id': 503, 'name': 'Black tea', 'itemclass': 72}], 'mdr_item_class': [{'id': 71}, {'id': 72, 'parent': 71}],"
            + "'ocdbd_auxpty': [{'id': 701, 'name': 'Pack:250g'}, {'id': 702, 'name': 'White'}, {'id': 703, 'name': 'Pack:100g'}],"
            + "'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20}], 'ocpos_olstoreconfig': [{'id': 1, 'isscan': true}],"
            + "'ocdbd_user': [{'id': 5, 'ocdbd_user_addr_entry': [{'id': 51, 'districtid': 303, 'detailedaddress': ' 1 Rd', 'isdefault': true}]}],"
            + "'bd_admindivision': [{'id': 303, 'name': 'NS', 'fullname': 'GD-SZ-NS'}], 'ocdpm_promote': [{'id': 61, 'name': 'Tea week', 'billstatus': 'C',"
            + " 'itementity': [{'id': 611, 'itemclass': 71}]}, {'id': 62, 'name': 'Cup deal', 'billstatus': 'C', 'itementity': [{'id': 621, 'item': 502}]}],"
            + "'ocpos_olsitemrecom': [{'id': 71, 'status': 'C', 'enable': '1', 'recomposition': 'C', 'operatingsubject': 'You may like',"
            + " 'entryentity': [{'id': 711, 'itemid': 502, 'count': 1}]}]},"
            + "'refs': {'ocpos_olstorecart.itemid': 'ocdbd_iteminfo', 'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo', 'ocdbd_iteminfo.itemclass': 'mdr_item_class',"
            + " 'mdr_item_class.parent': 'mdr_item_class', 'ocdpm_promote.item': 'ocdbd_iteminfo', 'ocdpm_promote.itemclass': 'mdr_item_class',"
            + " 'ocpos_olsitemrecom.itemid': 'ocdbd_iteminfo', 'ocpos_cartlistm.auxpty': 'ocdbd_auxpty'}, 'context': {'memberId': " + member + "},"
            + "'localStorage': {'storeinfo': '{\\'id\\': 11, \\'name\\': \\'Store A\\'}'}, 'form': 'ocpos_cartlistm', 'kind': 'ext-bill',"
            + "'plugins': ['kd.occ.ocpos.formplugin.olstore.CartListMobPlugin'], 'steps': [" + steps + "]}");
    }

    @Test
    void cartListsTheMembersItemsWithTheirPromotionsAndTotalsTheSelectedOnes() {
        JSONObject result = cart(5, "{'select': 'cartlist', 'rows': [0, 1]}, {'change': 'qty', 'entry': 'cartlist', 'row': 0, 'value': 3,"
            + " 'eventParam': {'selections': {'cartlist': [{'row': 0}, {'row': 1}]}}}, {'click': 'more', 'row': 0, 'entry': 'cartlist'},"
            + "{'click': 'addcart', 'row': 0, 'entry': 'recomitemlist'}, {'click': 'createorderbtn'}");
        JSONObject model = result.getJSONObject("model");
        JSONArray rows = model.getJSONArray("cartlist");
        assertEquals("Black tea", rows.getJSONObject(0).getString("itemname"));
        assertEquals("Pack：100g", rows.getJSONObject(0).getString("specname"));
        assertEquals("Tea week", rows.getJSONObject(1).getString("promotion"));
        assertEquals("26", model.getString("totalamount"));
        assertEquals("GD-SZ-NS 1 Rd", result.getJSONObject("page").getJSONObject("values").getString("address"));
        assertEquals("Tea cup", model.getJSONArray("recomitemlist").getJSONObject(0).getString("recomitemname"));
        assertEquals("[{\"text\":\"加入购物车成功。\",\"type\":\"Toast\"}]", result.getString("messages"));
        JSONArray saved = result.getJSONArray("saved");
        assertEquals("3", saved.getJSONObject(0).getJSONObject("record").getString("qty"));
        assertEquals(502, saved.getJSONObject(1).getJSONObject("record").getJSONObject("itemid").getIntValue("id"));
        JSONArray forms = result.getJSONArray("forms");
        assertEquals("Tea week", forms.getJSONObject(0).getJSONObject("params").getString("promotion"));
        assertEquals("202,201,", forms.getJSONObject(1).getJSONObject("params").getString("cartIds"));
    }

    @Test
    void cartDeletesAnItemAndTheEmptyStoreCartCannotBeOrdered() {
        JSONObject result = cart(5, "{'click': 'deletebtn', 'row': 0, 'entry': 'cartlist'}, {'change': 'carttypebar', 'value': 'A'},"
            + "{'click': 'carttypebar'}, {'click': 'createorderbtn'}");
        assertEquals("[{\"entity\":\"ocpos_olstorecart\",\"id\":202}]", result.getString("deleted"));
        assertEquals("Store A", result.getJSONObject("page").getJSONObject("values").getString("address"));
        assertEquals("1", result.getJSONObject("localStorage").getString("isonlinepurchase511"));
        assertNull(result.getJSONObject("model").get("cartlist"));
        assertEquals("[\"请至少选择一件有库存的商品\"]", result.getString("messages"));
    }

    @Test
    void cartAsksAGuestToLogIn() {
        JSONObject hidden = cart(0, "").getJSONObject("page").getJSONObject("hidden");
        assertFalse(hidden.getBooleanValue("login_panel"));
        assertTrue(hidden.getBooleanValue("cartlist"));
    }
}
