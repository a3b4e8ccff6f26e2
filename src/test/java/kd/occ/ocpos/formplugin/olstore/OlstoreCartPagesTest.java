/*
 * Drives the online store's cart page, its order confirmation page and the two gift popups of that
 * page through scripted steps. It checks what each page shows, saves, deletes and opens. cart
 * builds the cart page for a chosen member. ORDER and ORDER_META hold the data and references for
 * confirming cart rows 202 and 201, and CONFIRM names the confirmation form with the cart ids the
 * cart page hands over. confirm and giftPopup assemble scripts from these, and warehouse, stock
 * and address cases add tables or rewrite fragments of the strings, so the searched fragments must
 * keep their spelling. In the popup scripts the confirmation page is the parent, and the
 * assertions read the goods rows that parent receives.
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

/** The online store's cart page. */
class OlstoreCartPagesTest {

    /**
     * Member 5's delivery cart at store 11 holds 2 green teas (8.5) and 1 black tea (3); the teas' class is in the "Tea week" promotion;
     * the cart recommends the cup; the member's default address is in district 303.
     */
    private static JSONObject cart(long member, String steps) {
        // Cart row 203 belongs to member 6, so member 5's list holds rows 201 and 202 only. Both
        // teas are in class 72, whose parent is 71. Promotion 61 targets class 71, so the teas
        // reach that promotion only through the class parent. Promotion 62 names the cup, and the
        // recommendation lists the cup once.
        return Run.script("{'data': {'ocpos_olstorecart': [{'id': 201, 'member': 5, 'customer': 11, 'carttype': 0, 'itemid': 501, 'auxptyid': 701,"
            + " 'qty': 2, 'barcodeid': 601}, {'id': 202, 'member': 5, 'customer': 11, 'carttype': 0, 'itemid': 503, 'auxptyid': 703, 'qty': 1, 'barcodeid': 603},"
            + " {'id': 203, 'member': 6, 'customer': 11, 'carttype': 0, 'itemid': 503, 'qty': 9}],"
            + "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 501, 'auxptyid': 701, 'barcodeid': 601, 'memberprice': 8.5},"
            + " {'id': 2, 'channel': 11, 'enable': '1', 'itemid': 502, 'auxptyid': 702, 'barcodeid': 602, 'memberprice': 20},"
            + " {'id': 3, 'channel': 11, 'enable': '1', 'itemid': 503, 'auxptyid': 703, 'barcodeid': 603, 'memberprice': 3}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Green tea', 'itemclass': 72}, {'id': 502, 'name': 'Tea cup', 'thumbnail': 'c.png'},"
            + " {'id': 503, 'name': 'Black tea', 'itemclass': 72, 'thumbnail': 'b.png'}], 'mdr_item_class': [{'id': 71}, {'id': 72, 'parent': 71}],"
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
        // The change event's selections name both rows, so the recount after the quantity change
        // covers both.
        JSONObject result = cart(5, "{'select': 'cartlist', 'rows': [0, 1]}, {'change': 'qty', 'entry': 'cartlist', 'row': 0, 'value': 3,"
            + " 'eventParam': {'selections': {'cartlist': [{'row': 0}, {'row': 1}]}}}, {'click': 'more', 'row': 0, 'entry': 'cartlist'},"
            + "{'click': 'addcart', 'row': 0, 'entry': 'recomitemlist'}, {'click': 'createorderbtn'}");
        JSONObject model = result.getJSONObject("model");
        JSONArray rows = model.getJSONArray("cartlist");
        // Row order puts cart 202 (black tea) first, the same order in which the cart ids are
        // later passed to the order page.
        assertEquals("Black tea", rows.getJSONObject(0).getString("itemname"));
        // The thumbnail gains a /fileserver/ prefix, and the colon in the property name becomes a
        // full-width colon.
        assertEquals("/fileserver/b.png", rows.getJSONObject(0).getString("thumbnail"));
        assertEquals("Pack：100g", rows.getJSONObject(0).getString("specname"));
        // Green tea reaches "Tea week" through the parent 71 of its class 72.
        assertEquals("Tea week", rows.getJSONObject(1).getString("promotion"));
        // After row 0 becomes 3 black teas the total is 3 × 3 + 2 × 8.5 = 9 + 17 = 26.
        assertEquals("26", model.getString("totalamount"));
        // For a delivery cart the address joins the default address's full district name with its
        // detail address; the detail's leading space gives the gap.
        assertEquals("GD-SZ-NS 1 Rd", result.getJSONObject("page").getJSONObject("values").getString("address"));
        assertEquals("Tea cup", model.getJSONArray("recomitemlist").getJSONObject(0).getString("recomitemname"));
        // Adding the recommended cup shows one success toast and saves a second cart record for
        // item 502.
        Run.same("[{\"text\":\"加入购物车成功。\",\"type\":\"Toast\"}]", result.getString("messages"));
        JSONArray saved = result.getJSONArray("saved");
        // The first saved record is the quantity change on cart row 202.
        assertEquals("3", saved.getJSONObject(0).getJSONObject("record").getString("qty"));
        assertEquals(502, saved.getJSONObject(1).getJSONObject("record").getJSONObject("itemid").getIntValue("id"));
        JSONArray forms = result.getJSONArray("forms");
        // The more click on row 0 opens a form carrying that row's promotion name.
        assertEquals("Tea week", forms.getJSONObject(0).getJSONObject("params").getString("promotion"));
        // The order button passes the selected cart ids in row order, each followed by a comma.
        assertEquals("202,201,", forms.getJSONObject(1).getJSONObject("params").getString("cartIds"));
    }

    @Test
    void cartDeletesAnItemAndTheEmptyStoreCartCannotBeOrdered() {
        // Row 0 is cart 202. The cart type is then switched to A and the type bar clicked, and
        // finally ordering is attempted.
        JSONObject result = cart(5, "{'click': 'deletebtn', 'row': 0, 'entry': 'cartlist'}, {'change': 'carttypebar', 'value': 'A'},"
            + "{'click': 'carttypebar'}, {'click': 'createorderbtn'}");
        // Deleting removes only cart record 202.
        Run.same("[{\"entity\":\"ocpos_olstorecart\",\"id\":202}]", result.getString("deleted"));
        // For cart type A the address line shows the store name instead of a member address.
        assertEquals("Store A", result.getJSONObject("page").getJSONObject("values").getString("address"));
        // The type switch writes "1" under the isonlinepurchase511 local-storage key.
        assertEquals("1", result.getJSONObject("localStorage").getString("isonlinepurchase511"));
        // Member 5 has no carts of type A, so the list is empty and ordering is refused with a
        // message asking for at least one item in stock.
        assertNull(result.getJSONObject("model").get("cartlist"));
        assertEquals("[\"请至少选择一件有库存的商品\"]", result.getString("messages"));
    }

    @Test
    void cartAsksAGuestToLogIn() {
        // With member id 0 the login panel is not hidden and the cart list is.
        JSONObject hidden = cart(0, "").getJSONObject("page").getJSONObject("hidden");
        assertFalse(hidden.getBooleanValue("login_panel"));
        assertTrue(hidden.getBooleanValue("cartlist"));
    }

    /**
     * Member 5 orders the cart rows 202 (a black tea) and 201 (two green teas) for pickup at store 11, whose stock is in warehouse 41 when given;
     * buying green tea gives a cup or a saucer; ticket 91 of invitation 71 gives one of them.
     */
    private static final String ORDER = "'ocpos_olstorecart': [{'id': 201, 'member': 5, 'customer': 11, 'itemid': 501, 'auxptyid': 701, 'unitid': 81, 'qty': 2,"
        + " 'barcodeid': 601}, {'id': 202, 'member': 5, 'customer': 11, 'itemid': 503, 'auxptyid': 703, 'unitid': 81, 'qty': 1, 'barcodeid': 603}],"
        + "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'enable': '1', 'itemid': 501, 'auxptyid': 701, 'barcodeid': 601, 'unitid': 81, 'memberprice': 8.5},"
        + " {'id': 3, 'channel': 11, 'enable': '1', 'itemid': 503, 'auxptyid': 703, 'barcodeid': 603, 'unitid': 81, 'memberprice': 3},"
        + " {'id': 4, 'channel': 11, 'enable': '1', 'itemid': 504, 'barcodeid': 604}, {'id': 5, 'channel': 11, 'enable': '1', 'itemid': 505, 'barcodeid': 605}],"
        + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Green tea', 'itemclass': 72, 'material': 802}, {'id': 503, 'name': 'Black tea', 'material': 803},"
        + " {'id': 504, 'name': 'Cup'}, {'id': 505, 'name': 'Saucer'}], 'mdr_item_class': [{'id': 72}], 'ocdbd_auxpty': [{'id': 701}, {'id': 703}],"
        + "'bd_measureunits': [{'id': 81}], 'ocdbd_item_barcode': [{'id': 601}, {'id': 603}], 'bos_org': [{'id': 20}], 'bd_warehouse': [{'id': 41}],"
        + "'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20, 'address': '9 Tea St'}], 'ocdbd_user': [{'id': 5, 'name': 'Ann', 'mobile': '138'}],"
        + "'ocdpm_promotetype': [{'id': 1, 'number': 'PM-006'}], 'ocdpm_promote': [{'id': 61, 'name': 'Tea week', 'billstatus': 'C', 'itementity': [{'id': 611,"
        + " 'itemclass': 72}]}, {'id': 62, 'name': 'Cup deal', 'billstatus': 'C', 'priority': 1, 'promotiontype': 1, 'itementity': [{'id': 621, 'item': 501}]}],"
        + "'ocdpm_promote_rule': [{'id': 91, 'promotebillid': 61, 'seqno': '1'}, {'id': 92, 'promotebillid': 62, 'seqno': '1', 'pickqty': 1,"
        + " 'giftitementry': [{'id': 921, 'gitemid': 504}, {'id': 922, 'gitemid': 505}]}], 'ocdbd_ticketinfo': [{'id': 91, 'tickettypeid': 61, 'olinvitateid': 71}],"
        + "'ocdbd_olinvitate': [{'id': 71, 'giftradiogroup': 1, 'tickettypeentry': [{'id': 711, 'tickettypeid': 61, 'selectgiftentryentity': [{'id': 7111,"
        + " 'itemid': 504, 'giveqty': 1}, {'id': 7112, 'itemid': 505, 'giveqty': 2}]}]}], 'ocdbd_ticketstype': [{'id': 61}]";

    /**
     * The refs tie cart fields, promotions, gift items, channel warehouses and invitation tickets
     * to their tables. The entries declare the confirm page's goods list with two promotion-name
     * columns. giftPopup cuts this text from the localStorage key onward, so that part must stay
     * last.
     */
    private static final String ORDER_META = "'refs': {'ocpos_olstorecart.itemid': 'ocdbd_iteminfo', 'ocpos_olstorecart.auxptyid': 'ocdbd_auxpty',"
        + " 'ocpos_olstorecart.unitid': 'bd_measureunits', 'ocpos_olstorecart.barcodeid': 'ocdbd_item_barcode', 'ocdbd_itemsalecontent.itemid': 'ocdbd_iteminfo',"
        + " 'ocdbd_iteminfo.itemclass': 'mdr_item_class', 'ocdpm_promote.itemclass': 'mdr_item_class', 'ocdpm_promote.item': 'ocdbd_iteminfo',"
        + " 'ocdpm_promote.promotiontype': 'ocdpm_promotetype', 'ocdpm_promote_rule.gitemid': 'ocdbd_iteminfo', 'ococic_warehouse.erpstockorgid': 'bos_org',"
        + " 'ococic_warehouse.erpwarehouseid': 'bd_warehouse', 'ocdbd_ticketinfo.olinvitateid': 'ocdbd_olinvitate', 'ocdbd_ticketinfo.tickettypeid': 'ocdbd_ticketstype',"
        + " 'ocdbd_olinvitate.tickettypeid': 'ocdbd_ticketstype', 'ocdbd_olinvitate.itemid': 'ocdbd_iteminfo'},"
        + "'entries': {'ocpos_confirmorder': {'goodslist': ['itemid', 'pgiftname1', 'pgiftname2']}}, 'context': {'memberId': 5},"
        + "'localStorage': {'storeinfo': '{\\'id\\': 11, \\'name\\': \\'Store A\\'}'}";

    /**
     * Opens the confirmation page as the cart page would, with cart type B and the cart ids in the
     * same comma-terminated form. With no address id the page starts on the self-pickup tab, as
     * the first confirm test shows.
     */
    private static final String CONFIRM = "'form': 'ocpos_confirmorder', 'kind': 'ext-bill', 'params': {'sourceviewid': 'ocpos_cartlistm', 'carttype': 'B',"
        + " 'cartIds': '202,201,'}, 'plugins': ['kd.occ.ocpos.formplugin.olstore.PosConfirmOrderPlugin']";

    /**
     * Fills the channel-warehouse table with the given rows and clicks the order button once; an
     * empty string leaves that table empty.
     */
    private static JSONObject confirm(String warehouse) {
        return Run.script("{'data': {" + ORDER + ", 'ococic_warehouse': [" + warehouse + "]}, " + ORDER_META + ", " + CONFIRM
            + ", 'steps': [{'click': 'createorderbtn'}]}");
    }

    /** A gift popup of the confirm order page. */
    private static JSONObject giftPopup(String form, String plugin, String params, String steps) {
        // The parent page is the confirmation page, built from CONFIRM and the localStorage tail
        // of ORDER_META. The popup itself gets the same order data and references.
        return Run.script("{'data': {" + ORDER + "}, " + ORDER_META + ", 'parent': {" + CONFIRM + ", " + ORDER_META.substring(ORDER_META.indexOf("'localStorage'"))
            + "}, 'form': '" + form + "', 'kind': 'ext-bill', 'params': {" + params + "}, 'plugins': ['kd.occ.ocpos.formplugin.olstore." + plugin + "'],"
            + "'steps': [" + steps + "]}");
    }

    @Test
    void confirmOrderTurnsTheCartRowsIntoAnUnpaidPickupOrderAndEmptiesTheCart() {
        // Channel warehouse 31 is the store's default and maps to stock org 20 and warehouse 41.
        JSONObject result = confirm("{'id': 31, 'ownerchannelid': 11, 'isdefault': true, 'erpstockorgid': 20, 'erpwarehouseid': 41}");
        JSONObject model = result.getJSONObject("model");
        // One black tea at 3 plus two green teas at 8.5 gives 3 + 17 = 20.
        assertEquals("20", model.getString("totalmemberprice"));
        // Goods row 1 is green tea, whose class is in promotion 61.
        assertEquals("Tea week", model.getJSONArray("goodslist").getJSONObject(1).getString("pgiftname1"));
        assertEquals("selfpick", result.getJSONObject("page").getJSONObject("active").getString("picktypetab"));
        JSONObject order = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // The order is saved unpaid with status C and both amounts at 20.
        assertEquals("C", order.getString("orderstatus"));
        assertEquals("20", order.getString("sumbalamount"));
        assertEquals("20", order.getString("receivableamount"));
        // The pickup delivery takes warehouse 41 from the default channel warehouse and the
        // member's name as consignee.
        JSONObject pickup = order.getJSONArray("goodsentryentity").getJSONObject(1).getJSONArray("salesorderdelivery").getJSONObject(0);
        assertEquals(41, pickup.getIntValue("warehouseid"));
        assertEquals("Ann", pickup.getString("consignee"));
        // Both promotions reach green tea, one through its class and one by item, so two promotion
        // rows are saved.
        assertEquals(2, order.getJSONArray("promotionentity").size());
        // The page opened after saving receives the new order's id.
        assertEquals(order.getString("id"), result.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("billId"));
        // Both ordered cart rows are deleted once the order exists.
        assertEquals(2, result.getJSONArray("deleted").size());
    }

    @Test
    void confirmOrderToTheMembersAddressShipsFromTheSharingRuleWithTheStoresInventoryType() {
        // Adds address entry 55 to the member and passes its id, which makes this a delivery
        // order. The distribution rule for channel 11 names org 20 and warehouse 41. The store
        // parameters name inventory type 51, and both materials have 9 of that type in stock.
        JSONObject result = Run.script("{'data': {" + ORDER.replace("'mobile': '138'}", "'mobile': '138', 'ocdbd_user_addr_entry': [{'id': 55, 'contact': 'Ann',"
            + " 'phone': '138', 'districtid': 303, 'detailedaddress': '1 Rd'}]}") + ", 'ococic_distributionrule': [{'id': 1, 'channel': 11, 'stockorg': 20,"
            + " 'warehouse': 41, 'priority': 1, 'enable': '1', 'status': 'C'}], 'im_inv_realbalance': [{'id': 1, 'material': 802, 'org': 20, 'warehouse': 41,"
            + " 'invtype': 51, 'qty': 9}, {'id': 2, 'material': 803, 'org': 20, 'warehouse': 41, 'invtype': 51, 'qty': 9}], 'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 11,"
            + " 'saleorderdefinvtype': 51}]}, " + ORDER_META + ", " + CONFIRM.replace("'carttype': 'B',", "'carttype': 'B', 'addressid': '55',")
            + ", 'steps': [{'click': 'createorderbtn'}]}");
        JSONObject order = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        JSONObject delivery = order.getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery").getJSONObject(0);
        // The delivery carries the address entry's detail, the rule's warehouse and the store's
        // default inventory type.
        assertEquals("1 Rd", delivery.getString("fulladdress"));
        assertEquals(41, delivery.getIntValue("warehouseid"));
        assertEquals(51, delivery.getIntValue("invtypeid"));
    }

    @Test
    void confirmOrderMakesNoOrderWhenTheWarehouseHoldsOnlyAnotherInventoryType() {
        // Same as the previous script, except that all stock is of inventory type 52 while the
        // store default stays 51.
        JSONObject result = Run.script("{'data': {" + ORDER.replace("'mobile': '138'}", "'mobile': '138', 'ocdbd_user_addr_entry': [{'id': 55, 'contact': 'Ann',"
            + " 'phone': '138', 'districtid': 303, 'detailedaddress': '1 Rd'}]}") + ", 'ococic_distributionrule': [{'id': 1, 'channel': 11, 'stockorg': 20,"
            + " 'warehouse': 41, 'priority': 1, 'enable': '1', 'status': 'C'}], 'im_inv_realbalance': [{'id': 1, 'material': 802, 'org': 20, 'warehouse': 41,"
            + " 'invtype': 52, 'qty': 9}, {'id': 2, 'material': 803, 'org': 20, 'warehouse': 41, 'invtype': 52, 'qty': 9}], 'ocpos_store_sysparam': [{'id': 1,"
            + " 'org': 20, 'branch': 11, 'saleorderdefinvtype': 51}]}, " + ORDER_META + ", " + CONFIRM.replace("'carttype': 'B',", "'carttype': 'B', 'addressid': '55',")
            + ", 'steps': [{'click': 'createorderbtn'}]}");
        // Stock of the other type is not counted, so an insufficient-stock message is shown and no
        // order is saved.
        assertEquals("[\"库存不足。\"]", result.getString("messages"));
        assertEquals(0, result.getJSONArray("saved").size());
    }

    @Test
    void confirmOrderPicksUpFromTheStoresDefaultWarehouse() {
        // Channel warehouse 31 (warehouse 42) is not the default and 32 (warehouse 41) is. The
        // extra warehouse row lets 42 resolve too.
        JSONObject result = Run.script("{'data': {" + ORDER.replace("'bd_warehouse': [{'id': 41}]", "'bd_warehouse': [{'id': 41}, {'id': 42}]")
            + ", 'ococic_warehouse': [{'id': 31, 'ownerchannelid': 11, 'isdefault': false, 'erpstockorgid': 20, 'erpwarehouseid': 42},"
            + " {'id': 32, 'ownerchannelid': 11, 'isdefault': true, 'erpstockorgid': 20, 'erpwarehouseid': 41}]}, " + ORDER_META + ", " + CONFIRM
            + ", 'steps': [{'click': 'createorderbtn'}]}");
        JSONObject order = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // Pickup uses the default row's warehouse 41, not the first row's 42.
        assertEquals(41, order.getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery").getJSONObject(0).getIntValue("warehouseid"));
    }

    @Test
    void confirmOrderMakesNoOrderWhenTheStoreHasNoPickupWarehouse() {
        // With no channel warehouse, the page reports that the store has no default shipping
        // warehouse and cannot query stock, and it saves nothing.
        JSONObject result = confirm("");
        assertEquals("[\"当前门店未配置渠道仓库对应的默认发货仓库，无法查询库存\"]", result.getString("messages"));
        assertEquals(0, result.getJSONArray("saved").size());
    }

    @Test
    void promotionGiftPopupOffersTheRowsGiftsAndPutsThePickedOneBelowTheRow() {
        // Item index 1 is the green tea goods row, which promotion 62 names by item. The first
        // confirm has no pick and is refused; the second picks row 1 of the first gift list.
        JSONObject result = giftPopup("ocpos_giftlist_promotion", "PosGiftListPromotionPlugin", "'itemindex': '1'",
            "{'click': 'confirm'}, {'select': 'goodslist0', 'rows': [1]}, {'click': 'confirm'}");
        // The popup shows promotion 62's name and the number of its promotion type.
        assertEquals("Cup deal", result.getJSONObject("model").getString("pname"));
        assertEquals("PM-006", result.getJSONObject("model").getJSONArray("goodslist0").getJSONObject(0).getString("typename0"));
        assertEquals("[\"请选择赠品\"]", result.getString("messages"));
        JSONArray parentRows = result.getJSONObject("parent").getJSONArray("goodslist");
        // On the parent, the green tea row gets the promotion name in its second promotion column,
        // and the picked saucer is inserted as a gift row directly below it.
        assertEquals("Cup deal", parentRows.getJSONObject(1).getString("pgiftname2"));
        assertEquals("Saucer", parentRows.getJSONObject(2).getString("itemname"));
        assertTrue(parentRows.getJSONObject(2).getBooleanValue("isitemgift"));
        assertEquals(2, result.getJSONObject("parent").getIntValue("isgift"));
    }

    @Test
    void ticketGiftPopupOffersTheInvitationsGiftsAndAddsThePickedOneAsAPresent() {
        // Ticket 91 belongs to invitation 71, whose ticket-type entry offers the cup once or the
        // saucer twice. The first confirm has no pick and is refused; the second takes row 1.
        JSONObject result = giftPopup("ocpos_giftlist", "PosGiftListPlugin", "'ticketid': '91'",
            "{'click': 'confirm'}, {'select': 'goodslist', 'rows': [1]}, {'click': 'confirm'}");
        // The page's message asks the member to choose any one gift.
        assertEquals("请任选一种赠品", result.getJSONObject("model").getString("message"));
        assertEquals("[\"请勾选商品记录\"]", result.getString("messages"));
        JSONArray parentRows = result.getJSONObject("parent").getJSONArray("goodslist");
        // The gift is appended as the parent's last goods row, with the invitation's give quantity
        // of 2 and flagged as a present, and the popup closes.
        JSONObject present = parentRows.getJSONObject(parentRows.size() - 1);
        assertEquals("Saucer", present.getString("itemname"));
        assertEquals("2", present.getString("qty"));
        assertTrue(present.getBooleanValue("ispresent"));
        assertTrue(result.getBooleanValue("closed"));
    }
}
