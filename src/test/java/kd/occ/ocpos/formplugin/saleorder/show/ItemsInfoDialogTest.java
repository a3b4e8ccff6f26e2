/*
 * Checks the dialog that edits one goods row of a sale order and hands it back with its delivery
 * stock. row builds every case from store 11 with a default channel warehouse, the store's system
 * parameters, a stock balance and three distribution modes. The parent order is open and index 3
 * names the row, and each test appends its own params, data and steps. Tests read the amounts and
 * defaults in the model, the notifications, and the status, index and deliveryData returned on
 * save or clear.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The item info dialog: one goods row of a sale order edited and handed back with its stock. */
class ItemsInfoDialogTest {

    /** A new retail row of 2 Tea (retail price 10) of order SO7 at store 11, whose default channel stock holds 5 in warehouse 41. */
    private static JSONObject row(String params, String data, String steps) {
        // The store parameter row supplies stock type 51 and lot code rule 71, which later cases
        // rely on. Order SO7 carries a business date of its own, separate from the bizdate
        // parameter.
        return Run.script("{'data': {'ocdbd_channel': [{'id': 11, 'name': 'Store A'}], 'bos_org': [{'id': 20}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea', 'retailprice': 10, 'retailunit': 601}], 'bd_measureunits': [{'id': 601}], 'bd_warehouse': [{'id': 41}],"
            + "'ococic_warehouse': [{'id': 31, 'ownerchannelid': 11, 'isdefault': true, 'erpstockorgid': 20, 'erpwarehouseid': 41}],"
            + "'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 11, 'saleorderdefinvtype': 51, 'loccoderule': 71, 'isenblepricepolicy': true}], 'im_invtype': [{'id': 51}],"
            + "'im_inv_realbalance': [{'id': 1, 'material': 0, 'org': 20, 'warehouse': 41, 'qty': 5}],"
            + "'ocdbd_distributionmode': [{'id': 926601071999218688, 'name': 'Pickup'}, {'id': 926596489101228032, 'name': 'Home'}, {'id': 1098521642067513344}],"
            + "'ocpos_saleorder': [{'id': 1, 'billno': 'SO7', 'bizdate': '2026-12-03'}], 'bd_supplier': [{'id': 61}], 'bd_materialinventoryinfo': [{'id': 901, 'enablelot': true}]"
            + data + "}, 'entries': {'bd_lotcoderule': {'entryentity': ['segtype', 'value']}}, 'parent': {'form': 'ocpos_saleorder', 'kind': 'bill', 'pk': 1},"
            + "'refs': {'ocpos_itemsinfoedit.goodsid': 'ocdbd_iteminfo', 'ocpos_itemsinfoedit.salebranchid': 'ocdbd_channel', 'ocpos_itemsinfoedit.bizorgid': 'bos_org',"
            + " 'ocpos_itemsinfoedit.unit': 'bd_measureunits', 'ocpos_itemsinfoedit.inventoryorgid': 'bos_org', 'ocpos_itemsinfoedit.erpstockid': 'bd_warehouse',"
            + " 'ocpos_itemsinfoedit.channelstocktypeid': 'im_invtype', 'ocpos_itemsinfoedit.distributionmode': 'ocdbd_distributionmode',"
            + " 'ocpos_itemsinfoedit.deliverstockid': 'ococic_warehouse', 'ocpos_itemsinfoedit.deliverdeliverybranchid': 'ocdbd_channel', 'ocpos_itemsinfoedit.keeperid': 'bos_org',"
            + " 'ocpos_itemsinfoedit.ownerid': 'bos_org', 'ocpos_itemsinfoedit.supplier': 'bd_supplier', 'ocpos_itemsinfoedit.materialinv': 'bd_materialinventoryinfo',"
            + " 'ococic_warehouse.erpstockorgid': 'bos_org', 'ococic_warehouse.erpwarehouseid': 'bd_warehouse', 'ocdbd_iteminfo.retailunit': 'bd_measureunits'},"
            + "'fields': {'ocpos_itemsinfoedit': {'admindivisionid': {}, 'customeraddress': {}, 'deliverytime': {}, 'customername': {}, 'customerphone': {},"
            + " 'installtime': {}, 'selfpickuptime': {}, 'expecttakeorderdate': {}, 'booktype': {}}}, 'controls': {'deliveryserialnumber': 'TextEdit'},"
            + "'context': {'userId': 100}, 'form': 'ocpos_itemsinfoedit', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.show.ItemsInfoEditFormPlugin'],"
            + "'params': {'type': true, 'index': 3, 'salebranchid': 11, 'bizorgid': 20, 'basebilltype': 1001, 'goodsid': 501, 'saleqty': 2, 'bizdate': '2026-12-01'" + params + "},"
            + "'steps': [" + steps + "]}");
    }

    @Test
    void aNewRowTakesItsPriceAndStoreStockAndGoesBackToTheOrderWhenSaved() {
        // Retail price 10 times 2 gives 20. A discount price of 8 gives rate 80 and 16 after
        // discount.
        JSONObject result = row("", "", "{'set': 'discountprice', 'value': 8}, {'op': 'savedata'}");
        JSONObject model = result.getJSONObject("model");
        assertEquals(20.0, model.getDoubleValue("amount"));
        assertEquals(80, model.getIntValue("discountrate"));
        assertEquals(16.0, model.getDoubleValue("balamount"));
        // Stock type 51, Pickup and warehouse 41 come from the store's parameters and its default
        // channel warehouse.
        assertEquals(51, model.getJSONObject("channelstocktypeid").getIntValue("id"));
        assertEquals("Pickup", model.getJSONObject("distributionmode").getString("name"));
        assertEquals(41, model.getJSONObject("erpstockid").getIntValue("id"));
        // The saved row goes back with SUCCESS and index 3. It also carries warehouse 31 with its
        // 5 in stock and keeper 20.
        JSONObject back = result.getJSONObject("returned");
        assertEquals("SUCCESS", back.getString("status"));
        assertEquals(3, back.getIntValue("index"));
        assertEquals(5, back.getJSONArray("deliveryData").getJSONObject(0).getIntValue("availableqty"));
        assertEquals(31, back.getJSONArray("deliveryData").getJSONObject(0).getIntValue("channelwarehouseid"));
        assertEquals(20, back.getJSONArray("deliveryData").getJSONObject(0).getIntValue("keeperid"));
        assertEquals(true, result.getBoolean("closed"));
    }

    @Test
    void aQuantityMustBePositiveAndInStock() {
        // 0 is refused, and 9 is refused as above the 5 in stock. 4 is kept and gives 40 at price
        // 10.
        JSONObject result = row("", "", "{'set': 'saleqty', 'value': 0}, {'set': 'saleqty', 'value': 9}, {'set': 'saleqty', 'value': 4}");
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("销售数量必须大于0。", notes.getJSONObject(0).getString("text"));
        assertEquals("库存不足。", notes.getJSONObject(1).getString("text"));
        assertEquals(2, notes.size());
        assertEquals(40.0, result.getJSONObject("model").getDoubleValue("amount"));
    }

    @Test
    void aDeliveredGiftTakesTheSharingRulesStockAndItsPolicyPriceAsGiftValue() {
        // Adds a sharing rule for store 11 and warehouse 41 on the Home mode, and a price policy
        // of 12 for the goods with sale attribute 81.
        String rule = ", 'ococic_distributionrule': [{'id': 1, 'channel': 11, 'stockorg': 20, 'warehouse': 41, 'distributionmode': 926596489101228032,"
            + " 'priority': 1, 'enable': '1', 'status': 'C'}], 'ocpos_pricepolicy': [{'id': 1, 'item': 501, 'channel': 11, 'price': 12, 'effectdate': '2026-01-01', 'enable': '1', 'saleattr': 81}]";
        JSONObject result = row(", 'ispresent': true", rule, "{'set': 'admindivisionid', 'value': '44'}, {'set': 'isdelivery', 'value': true},"
            + " {'set': 'saleqty', 'value': 6}, {'op': 'cleardata'}");
        JSONObject model = result.getJSONObject("model");
        // The gift value 24 matches the policy price 12 times the 2 still on the row after 6 is
        // refused.
        assertEquals(24.0, model.getDoubleValue("giftvalue"));
        assertEquals(81, model.getIntValue("saleattr"));
        assertEquals("Home", model.getJSONObject("distributionmode").getString("name"));
        // a gift may not be sold short: 6 is refused against the 5 in stock
        assertEquals("库存不足。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // Clearing the data, rather than saving, hands back a FAILURE status.
        assertEquals("FAILURE", result.getJSONObject("returned").getString("status"));
    }

    @Test
    void aDeliveredRowWithoutASharingRuleLosesItsMode() {
        // A delivered row in division 44 with no sharing rule gets a prompt, and its distribution
        // mode is cleared.
        JSONObject result = row("", "", "{'set': 'admindivisionid', 'value': '44'}, {'set': 'isdelivery', 'value': true}");
        assertEquals("未匹配到库存共享规则。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(null, result.getJSONObject("model").get("distributionmode"));
    }

    @Test
    void aVendorSoldLotGoodsGetsItsLotNumberFromTheStoresRuleOnSave() {
        // The supplier and this delivery mode id make the row vendor sold, and material inventory
        // 901 has lots enabled.
        String vendor = ", 'supplier': 61, 'deliverymode': 1098521642067513344";
        String save = "{'set': 'materialinv', 'value': 901}, {'op': 'savedata'}";
        JSONObject result = row(vendor, ", 'bd_lotcoderule': [{'id': 71, 'entryentity': [{'segtype': 'const', 'value': 'L'}, {'segtype': 'date', 'value': 'yyMMdd'},"
            + " {'segtype': 'bill', 'value': 'billno'}]}]", save);
        // Rule 71's constant, date and bill segments give L, the date as yyMMdd, then SO7. The
        // date comes from order SO7's business date, not the bizdate parameter.
        assertEquals("L261203SO7", result.getJSONObject("model").getString("deliverylotnum"));
        assertEquals("SUCCESS", result.getJSONObject("returned").getString("status"));
        // a rule that builds nothing keeps the row open
        result = row(vendor, "", save);
        // With no rule 71 in the data, saving prompts that the lot number could not be built.
        assertEquals("批号生成失败。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(false, result.getBoolean("closed"));
    }
}
