/*
 * Drives the sale order's goods-entry, serial-selection and return-entry plugins through scripted
 * runs of Run.script. Each test checks the resulting model, opened forms, notifications, messages
 * and saved records. Three builders each pair a fixed data set with steps from the caller. order
 * covers the items input form on bill types 1001 or 1010, serial covers the serial dialog fed from
 * an order's delivery rows, and returned covers the return form. Several tests derive a variant by
 * String.replace on a builder's output. A replace whose target text is not found leaves the script
 * unchanged, so those fragments must stay exactly as the builders write them.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** Goods rows entered through the items input form, and the serial numbers picked for delivery rows. */
class SaleOrderItemsTest {

    /**
     * This is the package prefix for plugin class names; the sub-package and class are appended,
     * as in items.SalesOrderItemsEdit.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.saleorder.edit.";

    /** Order 1 of the bill type given: row 1 is 1 x Tea at 10, row 2 is blank (or a gift when asked). */
    private static JSONObject order(long billType, String row2, String steps) {
        // row2 is spliced right after 'seq': 2, so it must be empty or start with a comma. Item
        // 502 has barcode 703 marked default, but store 11's sale content for 502 uses barcode
        // 702. Barcode 703 appears only in store 12's sale content.
        return Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'basebilltype': " + billType + ", 'biztype': 'A', 'bizorgid': 20, 'salebranchid': 11,"
            + " 'currencyid': 7, 'goodsentryentity': [{'seq': 1, 'goodsid': 501, 'barcode': 701, 'retailprice': 10, 'saleqty': 1, 'iscontrolprice': true, 'pricetype': 3, 'srcbillentryid': 41}, {'seq': 2" + row2 + "}]}],"
            + "'bos_billtype': [{'id': 1001}, {'id': 1010}], 'bos_org': [{'id': 20}], 'ocdbd_channel': [{'id': 11}], 'bd_currency': [{'id': 7}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cake'}, {'id': 503, 'name': 'Old', 'enable': '0'}],"
            + "'ocdbd_item_barcode': [{'id': 701, 'item': 501}, {'id': 703, 'item': 502, 'isdefault': true}, {'id': 702, 'item': 502}],"
            + "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'currency': 7, 'enable': '1', 'itemid': 502, 'barcodeid': 702},"
            + " {'id': 2, 'channel': 12, 'currency': 7, 'enable': '1', 'itemid': 502, 'barcodeid': 703}],"
            + "'ocdpm_promote': [{'id': 91, 'number': 'P1', 'name': 'Cake week', 'billstatus': 'C', 'itementity': [{'item': 502}]},"
            + " {'id': 92, 'number': 'P2', 'name': 'Ended', 'billstatus': 'C', 'enddate': '2020-01-01'}], 'ocdpm_promote_rule': [{'id': 95, 'promotebillid': 91, 'seqno': '1'}]},"
            + "'refs': {'ocpos_saleorder.basebilltype': 'bos_billtype', 'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.barcode':"
            + " 'ocdbd_item_barcode', 'ocpos_saleorder.bizorgid': 'bos_org', 'ocpos_saleorder.salebranchid': 'ocdbd_channel',"
            + " 'ocpos_saleorder.currencyid': 'bd_currency', 'ocdbd_item_barcode.item': 'ocdbd_iteminfo',"
            + " 'ocdpm_promote.item': 'ocdbd_iteminfo', 'itemsInfoEdit.goodsid': 'ocdbd_iteminfo'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['seq', 'goodsid', 'barcode', 'retailprice', 'saleqty', 'discountprice',"
            + " 'discountrate', 'balamount', 'ispresent', 'gifttype'], 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['deliversaleqty']},"
            + " 'promotionentity': ['promotionid', 'execute', 'promotiongoodseq']}}, 'controls': {'saleqty': 'DecimalEdit'},"
            + "'context': {'userId': 100}, 'form': 'ocpos_saleorder', 'kind': 'bill', 'pk': 1,"
            + "'plugins': ['" + PKG + "items.SalesOrderItemsEdit', '" + PKG + "entity.SalesOrderGoodsEntryEdit'], 'steps': [" + steps + "]}");
    }

    /**
     * This simulates the items input form closing with SUCCESS for row index 1, returning 2 of
     * item 502 at 8 with delivery on. Tests splice extra keys in by replacing the literal 'index':
     * 1, text.
     */
    private static final String CAKE_BACK = "{'closed': 'itemsInfoEdit', 'recordIn': ['data'], 'data': {'status': 'SUCCESS', 'index': 1,"
        + " 'data': {'goodsid': 502, 'saleqty': 2, 'retailprice': 8, 'isdelivery': true}}}";

    @Test
    void goodsChosenOnARowAreEnteredThroughTheInputFormWithTheirDeliveryRowAndPromotion() {
        // deliveryData is added inside the returned data, next to index, with warehouse 41 for the
        // delivery row.
        JSONObject result = order(1001, "", "{'set': 'goodsid', 'value': 502, 'row': 1}, "
            + CAKE_BACK.replace("'index': 1,", "'index': 1, 'deliveryData': [{'stockorgid': 20, 'warehouseid': 41}],"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_itemsinfoedit", form.getString("formId"));
        // 702 is the barcode taken from store 11's sale content, not item 502's default 703.
        assertEquals(702, form.getJSONObject("params").getIntValue("barcode"));
        assertEquals(11, form.getJSONObject("params").getIntValue("salebranchid"));
        assertEquals(1001, form.getJSONObject("params").getIntValue("basebilltype"));
        assertEquals("itemsInfoEdit", form.getString("callback"));
        JSONObject model = result.getJSONObject("model");
        JSONArray rows = model.getJSONArray("goodsentryentity");
        JSONObject cake = rows.getJSONObject(1);
        // 2 × 8 = 16.
        assertEquals(16.0, cake.getDoubleValue("balamount"));
        JSONObject delivery = cake.getJSONArray("salesorderdelivery").getJSONObject(0);
        assertEquals(2, delivery.getIntValue("deliversaleqty"));
        assertEquals(true, delivery.getBoolean("deliverisdelivery"));
        // Warehouse 41 from deliveryData ends up as the delivery row's erpstockid.
        assertEquals(41, delivery.getIntValue("erpstockid"));
        // a retail bill gets a blank row for the next goods
        assertEquals(3, rows.size());
        JSONArray promotions = model.getJSONArray("promotionentity");
        // Only promotion 91 lists item 502. Promotion 92 has no item rows.
        assertEquals(1, promotions.size());
        assertEquals("Cake week", promotions.getJSONObject(0).getString("promotionname"));
        // The promotion points at the cake row by its seq, 2.
        assertEquals("2", promotions.getJSONObject(0).getString("promotiongoodseq"));
        // Rule 95 is the rule row whose promotebillid is 91.
        assertEquals(95, promotions.getJSONObject(0).getIntValue("promoteruleid"));
        // The tea row is 1 × 10 = 10, the cake row is 16, so both totals are 26.
        assertEquals(26.0, model.getDoubleValue("sumamount"));
        assertEquals(26.0, model.getDoubleValue("receivableamount"));
    }

    @Test
    void aQuantityChangeRecomputesTheRowAndBadQuantitiesOrGoodsAreRefused() {
        // Three edits in order: quantity 0 is refused, quantity 3 is accepted, and the disabled
        // item 503 (enable '0') is refused on row 1.
        JSONObject result = order(1001, "", "{'set': 'saleqty', 'value': 0, 'row': 0}, {'set': 'saleqty', 'value': 3, 'row': 0},"
            + "{'set': 'goodsid', 'value': 503, 'row': 1}");
        JSONArray notes = result.getJSONArray("notifications");
        // The first notice is for the zero quantity; the second names the disabled item Old.
        assertEquals("销售数量必须大于0。", notes.getJSONObject(0).getString("text"));
        assertEquals("商品Old已禁用。", notes.getJSONObject(1).getString("text"));
        JSONObject tea = result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0);
        assertEquals(3, tea.getIntValue("saleqty"));
        // 3 × 10 = 30.
        assertEquals(30.0, tea.getDoubleValue("amount"));
        // the quantity change reopens the input form on the row, with its price control, price type and source row; the refused goods open nothing
        assertEquals(1, result.getJSONArray("forms").size());
        JSONObject params = result.getJSONArray("forms").getJSONObject(0).getJSONObject("params");
        // These come from row 0's own fields: iscontrolprice true, pricetype 3 passed as priority,
        // and srcbillentryid 41.
        assertEquals("true 3 41", params.getString("iscontrolprice") + " " + params.getString("priority") + " " + params.getString("srcbillentryid"));
        assertNull(result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(1).get("goodsid"));
    }

    @Test
    void aReturnRowsQuantityRecomputesThatRowOnly() {
        // Bill type 1010 runs the return path: row 0 becomes 2 × 10 = 20, while the header
        // balamount is never set.
        JSONObject model = order(1010, "", "{'set': 'saleqty', 'value': 2, 'row': 0}").getJSONObject("model");
        assertEquals(20.0, model.getJSONArray("goodsentryentity").getJSONObject(0).getDoubleValue("balamount"));
        assertNull(model.get("balamount"));
    }

    @Test
    void aCancelledInputResetsTheRowAndGiftsCannotBeModified() {
        // A FAIL close for index 1 clears row 1's goods and adds no new blank row, so two rows
        // remain.
        JSONArray rows = order(1001, ", 'goodsid': 502", "{'closed': 'itemsInfoEdit', 'data': {'status': 'FAIL', 'index': 1}}")
            .getJSONObject("model").getJSONArray("goodsentryentity");
        assertEquals(2, rows.size());
        assertNull(rows.getJSONObject(1).get("goodsid"));
        // The modify button is clicked twice: once with nothing selected, then after selecting the
        // gift row 1. Both clicks are refused with a notice and open no form.
        String modify = "{'itemClick': 'adv_modify', 'toolbar': 'advcontoolbarap'}";
        JSONObject result = order(1001, ", 'goodsid': 502, 'ispresent': true, 'gifttype': '1'", modify
            + ", {'select': 'goodsentryentity', 'rows': [1]}, " + modify);
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("请选择要处理的数据。", notes.getJSONObject(0).getString("text"));
        assertEquals("当前商品为赠品，不允许修改。", notes.getJSONObject(1).getString("text"));
        assertTrue(result.getJSONArray("forms").isEmpty());
    }

    /**
     * status sets serial 7's snstatus. Delivery order entry 51 points at delivery row 111 through
     * corebillentryid, which links the order's delivery row to its delivery order. Each params
     * data element becomes one itementry row, keyed to the order by PrimaryKeyValue and
     * EntryPrimaryKeyValue. The fixed first steps add a serial row under itementry row 0 and click
     * the serial field, which opens the query form.
     */
    private static String serial(String status, String steps) {
        return "{'data': {'ocpos_saleorder': [{'id': 1, 'billno': 'SO1', 'goodsentryentity': [{'id': 11,"
            + " 'salesorderdelivery': [{'id': 111, 'inventoryorgid': 20}]}]}],"
            + "'bd_snmainfile': [{'id': 7, 'number': 'SN7', 'snstatus': '" + status + "'}],"
            + "'ocococ_deliveryorder': [{'id': 5, 'entryentity': [{'id': 51, 'corebillentryid': 111}]}]},"
            + "'refs': {'ocpos_saleorder.snmainfile': 'bd_snmainfile', 'ocpos_saleorder_serial.supplyserialid': 'bd_snmainfile'},"
            + "'entries': {'ocpos_saleorder_serial': {'itementry': ['itemid', 'materialid', 'inventoryorgid', 'erpstockid', 'selectnumber',"
            + " 'parentid', 'serialnumber'], 'entryentity': {'parent': 'itementry', 'fields': ['supplyserialid', 'deliveryserialnumber']}}},"
            + "'controls': {'deliveryserialnumber': 'TextEdit'}, 'context': {'userId': 100}, 'form': 'ocpos_saleorder_serial', 'kind': 'bill',"
            + "'plugins': ['" + PKG + "items.SalesOrderSerialEdit'], 'params': {'data': [{'delivergoodsid': 501, 'deliverymaterial': 601,"
            + " 'inventoryorgid': 20, 'erpstockid': 30, 'deliversaleqty': 1, 'EntryPrimaryKeyValue': 11, 'PrimaryKeyValue': 1, 'EntityId': 'ocpos_saleorder'}]},"
            + "'steps': [{'addRow': 'entryentity', 'parentRow': 0}, {'click': 'deliveryserialnumber'}, " + steps + "]}";
    }

    /**
     * This simulates the serial query form returning serial 7, number SN7.
     */
    private static final String PICK_SN7 = "{'closed': 'ocpos_snmainfile_query', 'data': [{'snmainfile': 7, 'deliveryserialnumber': 'SN7'}]}";

    @Test
    void aPickedSerialGoesOnTheOrdersDeliveryRowAndItsDeliveryOrderAndLeavesStock() {
        JSONObject result = Run.script(serial("B", PICK_SN7 + ", {'click': 'btnok'}"));
        JSONObject query = result.getJSONArray("forms").getJSONObject(0).getJSONObject("params");
        // The query is filtered by the row's deliverymaterial 601 and erpstockid 30.
        assertEquals(601, query.getIntValue("material"));
        assertEquals(30, query.getIntValue("stock"));
        // serialnumber counts the serials picked on the row: one.
        assertEquals(1, result.getJSONObject("model").getJSONArray("itementry").getJSONObject(0).getIntValue("serialnumber"));
        assertEquals(true, result.getBoolean("returned"));
        assertTrue(result.getBooleanValue("closed"));
        // These indexes rely on write order: the delivery order entry, the sale order's delivery
        // row, the serial master with status C, then the move track.
        JSONArray saved = result.getJSONArray("saved");
        assertEquals("SN7", saved.getJSONObject(0).getJSONObject("record").getJSONArray("entryentity").getJSONObject(0).getString("serialnumber"));
        assertEquals("SN7", saved.getJSONObject(1).getJSONObject("record").getJSONArray("goodsentryentity").getJSONObject(0)
            .getJSONArray("salesorderdelivery").getJSONObject(0).getString("deliveryserialnumber"));
        assertEquals("C", saved.getJSONObject(2).getJSONObject("record").getString("snstatus"));
        JSONObject track = saved.getJSONObject(3).getJSONObject("record");
        assertEquals("bd_snmovetrack", saved.getJSONObject(3).getString("entity"));
        assertEquals("SO1", track.getString("billno"));
        // The move track carries the order's billno and delivery row id 111.
        assertEquals(111, track.getIntValue("billentryid"));
    }

    @Test
    void confirmingNeedsASerialPerUnitAndSetsThePickedSerialOut() {
        JSONObject result = Run.script(serial("B", "{'click': 'btnok'}"));
        // The row needs one unit (deliversaleqty 1) but has no serial picked, so confirming is
        // refused and the dialog stays open.
        assertEquals("第1行,商品数量与已选择序列号数量不同，请调整后再试。", result.getJSONArray("messages").getString(0));
        assertTrue(!result.getBooleanValue("closed"));
        JSONObject out = Run.script(serial("D", PICK_SN7 + ", {'click': 'btnok'}"));
        assertTrue(out.getBooleanValue("closed"));
        // A serial in status D also ends in status C.
        assertEquals("C", out.getJSONArray("saved").getJSONObject(2).getJSONObject("record").getString("snstatus"));
    }

    @Test
    void twoRowsOfOneOrderEachTakeTheirSerialAndTheDialogCloses() {
        // This adds goods row 12 with delivery row 121, serial 8 and a second params element keyed
        // to entry 12. The second addRow uses parentRow 1 so SN8 goes under the second item row.
        JSONObject result = Run.script(serial("B", PICK_SN7 + ", {'addRow': 'entryentity', 'parentRow': 1}, {'click': 'deliveryserialnumber'},"
            + " {'closed': 'ocpos_snmainfile_query', 'data': [{'snmainfile': 8, 'deliveryserialnumber': 'SN8'}]}, {'click': 'btnok'}")
            .replace("'inventoryorgid': 20}]}]}]", "'inventoryorgid': 20}]}, {'id': 12, 'salesorderdelivery': [{'id': 121, 'inventoryorgid': 20}]}]}]")
            .replace("'snstatus': 'B'}]", "'snstatus': 'B'}, {'id': 8, 'number': 'SN8', 'snstatus': 'B'}]")
            .replace("'EntityId': 'ocpos_saleorder'}]", "'EntityId': 'ocpos_saleorder'}, {'delivergoodsid': 502, 'deliverymaterial': 602,"
                + " 'inventoryorgid': 20, 'erpstockid': 30, 'deliversaleqty': 1, 'EntryPrimaryKeyValue': 12, 'PrimaryKeyValue': 1, 'EntityId': 'ocpos_saleorder'}]"));
        assertTrue(result.getBooleanValue("closed"));
        // The order record is found by entity rather than by index, since with two rows the write
        // order differs from the single-row case.
        JSONArray rows = result.getJSONArray("saved").stream().map(o -> (JSONObject) o).filter(o -> "ocpos_saleorder".equals(o.getString("entity")))
            .findFirst().get().getJSONObject("record").getJSONArray("goodsentryentity");
        assertEquals("SN7 SN8", rows.getJSONObject(0).getJSONArray("salesorderdelivery").getJSONObject(0).getString("deliveryserialnumber") + " "
            + rows.getJSONObject(1).getJSONArray("salesorderdelivery").getJSONObject(0).getString("deliveryserialnumber"));
    }

    @Test
    void twoDeliveryRowsOfOneGoodsRowEachTakeTheirOwnSerial() {
        // This adds delivery row 112 under the same goods row 11, and a second params element that
        // is also keyed to entry 11. The two serials must land on the two delivery rows in turn.
        JSONObject result = Run.script(serial("B", PICK_SN7 + ", {'addRow': 'entryentity', 'parentRow': 1}, {'click': 'deliveryserialnumber'},"
            + " {'closed': 'ocpos_snmainfile_query', 'data': [{'snmainfile': 8, 'deliveryserialnumber': 'SN8'}]}, {'click': 'btnok'}")
            .replace("{'id': 111, 'inventoryorgid': 20}]", "{'id': 111, 'inventoryorgid': 20}, {'id': 112, 'inventoryorgid': 20}]")
            .replace("'snstatus': 'B'}]", "'snstatus': 'B'}, {'id': 8, 'number': 'SN8', 'snstatus': 'B'}]")
            .replace("'EntityId': 'ocpos_saleorder'}]", "'EntityId': 'ocpos_saleorder'}, {'delivergoodsid': 501, 'deliverymaterial': 601,"
                + " 'inventoryorgid': 20, 'erpstockid': 30, 'deliversaleqty': 1, 'EntryPrimaryKeyValue': 11, 'PrimaryKeyValue': 1, 'EntityId': 'ocpos_saleorder'}]"));
        assertTrue(result.getBooleanValue("closed"));
        JSONArray deliveries = result.getJSONArray("saved").stream().map(o -> (JSONObject) o).filter(o -> "ocpos_saleorder".equals(o.getString("entity")))
            .findFirst().get().getJSONObject("record").getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery");
        assertEquals("SN7 SN8", deliveries.getJSONObject(0).getString("deliveryserialnumber") + " "
            + deliveries.getJSONObject(1).getString("deliveryserialnumber"));
        // the order is written once, so each serial's move is recorded once
        assertEquals(2, result.getJSONArray("saved").stream().filter(o -> "bd_snmovetrack".equals(((JSONObject) o).getString("entity"))).count());
    }

    private static JSONObject returned(String steps) {
        // The return form always starts by setting goods 502 on row 0, which may return up to 3
        // (mustretqty). Item 502 carries price 12, material 602 and brand 41. The material
        // inventory row 802 is found through its masterid 602.
        return Run.script("{'data': {'ocpos_saleorder_return': [{'id': 1, 'basebilltype': 1010, 'salebranchid': 11, 'currencyid': 7, 'goodsentryentity': [{'seq': 1, 'mustretqty': 3}]}],"
            + "'bos_billtype': [{'id': 1010}], 'ocdbd_iteminfo': [{'id': 502, 'name': 'Cake', 'retailprice': 12, 'material': 602, 'itembrands': 41}],"
            + "'ocdbd_brand': [{'id': 41, 'name': 'B1'}], 'ocdbd_item_barcode': [{'id': 702, 'item': 502}],"
            + "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'currency': 7, 'enable': '1', 'itemid': 502, 'barcodeid': 702}],"
            + "'bd_materialinventoryinfo': [{'id': 802, 'masterid': 602, 'status': 'C', 'enable': '1'}]},"
            + "'refs': {'ocpos_saleorder_return.basebilltype': 'bos_billtype', 'ocpos_saleorder_return.goodsid': 'ocdbd_iteminfo',"
            + " 'ocpos_saleorder_return.barcode': 'ocdbd_item_barcode', 'ocpos_saleorder_return.materialinv': 'bd_materialinventoryinfo',"
            + " 'ocpos_saleorder_return.brand': 'ocdbd_brand', 'ocdbd_iteminfo.itembrands': 'ocdbd_brand', 'ocdbd_item_barcode.item': 'ocdbd_iteminfo'},"
            + "'entries': {'ocpos_saleorder_return': {'goodsentryentity': ['seq', 'goodsid', 'barcode', 'saleqty', 'mustretqty', 'retailprice', 'ispresent',"
            + " 'materialinv'], 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['deliversaleqty']}}}, 'controls': {'saleqty': 'DecimalEdit'},"
            + "'context': {'userId': 100}, 'form': 'ocpos_saleorder_return', 'kind': 'bill', 'pk': 1,"
            + "'plugins': ['" + PKG + "items.SalesOrderReturnItemsEdit'], 'steps': [{'set': 'goodsid', 'value': 502, 'row': 0}, " + steps + "]}");
    }

    @Test
    void aReturnedGoodsTakesItsBarcodePriceAndMaterialAndCountsMinusOne() {
        JSONObject model = returned("{'set': 'ispresent', 'value': false, 'row': 0}").getJSONObject("model");
        JSONObject row = model.getJSONArray("goodsentryentity").getJSONObject(0);
        // 702 is store 11's sale-content barcode for item 502.
        assertEquals(702, row.getJSONObject("barcode").getIntValue("id"));
        assertEquals("B1", row.getJSONObject("brand").getString("name"));
        assertEquals(802, row.getJSONObject("materialinv").getIntValue("id"));
        // A return row starts at one unit, counted as -1, so the amount is -1 × 12 = -12.
        assertEquals(-1, row.getIntValue("saleqty"));
        assertEquals(-12.0, row.getDoubleValue("balamount"));
        assertEquals(-1, row.getJSONArray("salesorderdelivery").getJSONObject(0).getIntValue("deliversaleqty"));
        assertEquals(-12.0, model.getDoubleValue("receivableamount"));
    }

    @Test
    void aReturnQuantityMustBeNegativeAndWithinWhatMayBeReturnedAndAGiftIsFree() {
        // -5 is refused because it is more than the 3 that may be returned. 1 is refused because
        // it is positive. -2 is accepted.
        JSONObject result = returned("{'set': 'saleqty', 'value': -5, 'row': 0}, {'set': 'saleqty', 'value': 1, 'row': 0},"
            + "{'set': 'saleqty', 'value': -2, 'row': 0}");
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("退货数量应为负数, 且最多可退3。", notes.getJSONObject(0).getString("text"));
        assertEquals("退货数量必须小于0。", notes.getJSONObject(1).getString("text"));
        JSONObject row = result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0);
        // -2 × 12 = -24, and the delivery row's returnable quantity follows the quantity, -2.
        assertEquals(-24.0, row.getDoubleValue("amount"));
        assertEquals(-2, row.getJSONArray("salesorderdelivery").getJSONObject(0).getIntValue("deliveryavareturnqty"));
        JSONObject model = returned("{'set': 'ispresent', 'value': true, 'row': 0}").getJSONObject("model");
        // Marking the row a gift zeroes its amount and the receivable.
        assertEquals(0.0, model.getJSONArray("goodsentryentity").getJSONObject(0).getDoubleValue("balamount"));
        assertEquals(0.0, model.getDoubleValue("receivableamount"));
    }
}
