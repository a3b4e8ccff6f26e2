/*
 * Tests the store receive bill form through scripted sessions run by host.Run. receive splices
 * step text into the shared BASE fixture, and row and tip read the first-level entry rows and the
 * first notification from the result. The tests cover header and row defaults taken from the
 * user's store, the inventory scheme and the default warehouse, and pricing with 13% tax. They
 * also cover refusals when goods or saving lack a supplier, inventory info, rows or lots, currency
 * and unit conversion, drawing purchase order lines, and a scheme whose out-owner is the supplier.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The store receive bill: defaults from the store and the inventory scheme, goods, units, prices and taxes, drawn purchase lines. */
class StoreReceiveEditTest {

    /**
     * Common opening steps: the supplier must be set before the goods, because goods chosen
     * without a supplier are refused. Goods 401 resolve through material 201 to inventory info
     * 301, and row 0's base unit is pcs. The trailing comma lets callers append further steps
     * directly.
     */
    private static final String GOODS = "{'set': 'supplierfield', 'value': 71}, {'set': 'goodsid', 'value': 401, 'row': 0},"
        + " {'set': 'baseunit', 'value': 51, 'row': 0},";
    /**
     * A complete script with no 'steps' key, ending in a closing brace that receive and
     * aSupplierOutOwnerSchemeTakesTheNewSupplier cut off before appending steps. The purchase
     * order 950 and the conversion rule to this form feed the draw test. The exchange-rate row
     * from currency 7 to 8 feeds the currency test, and the unit conversion 52 to 51 feeds the box
     * test.
     */
    private static final String BASE = ""
            + "{'data': {'ocdbd_channeluser': [{'id': 1, 'sysuser': 100, 'owner': 11, 'enable': '1', 'isdefault': true}],"
            + " 'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20, 'currency': 7}], 'bos_org': [{'id': 10, 'name': 'Co',"
            + " 'iscompany': true, 'currency': 7, 'exratetable': 3}, {'id': 20, 'name': 'Shop org', 'functions': '03,05', 'parent': 10}],"
            + " 'bd_currency': [{'id': 7, 'number': 'CNY', 'amtprecision': 2}, {'id': 8, 'number': 'USD', 'name': 'Dollar',"
            + " 'amtprecision': 2}], 'bos_billtype': [{'id': 1145072539484278784, 'name': 'Purchase in'}],"
            + " 'bd_biztype': [{'id': 422857170485263360, 'number': '110', 'name': 'Buy'}], 'im_invscheme': [{'id': 801, 'number': '001',"
            + " 'billform': 'im_purinbill', 'enable': '1', 'bitypeentry': [{'biztype': 422857170485263360, 'allowmanualadd': '1'}],"
            + " 'isinupdate': true, 'ownertype': 'bos_org', 'keepertype': 'bos_org', 'invstatusentry': [{'invstatus': 61}],"
            + " 'invtypeentry': [{'invtype': 62}]}], 'im_invstatus': [{'id': 61, 'name': 'OK'}], 'im_invtype': [{'id': 62,"
            + " 'name': 'Normal'}], 'ococic_warehouse': [{'id': 1, 'ownerchannelid': 11, 'isdefault': true, 'erpwarehouseid': 31}],"
            + " 'bd_warehouse': [{'id': 31, 'name': 'W1'}], 'bd_supplier': [{'id': 71, 'name': 'Sup'}], 'bd_taxrate': [{'id': 81,"
            + " 'taxrate': 13.0}], 'bd_material': [{'id': 201, 'name': 'Tea', 'masterid': 201, 'taxrate': 81, 'baseunit': 51}, {'id': 202,"
            + " 'name': 'Cup', 'masterid': 202}], 'bd_materialinventoryinfo': [{'id': 301, 'masterid': 201, 'status': 'C', 'enable': '1',"
            + " 'inventoryunit': 51}, {'id': 302, 'masterid': 202, 'status': 'C', 'enable': '1', 'enablelot': true}],"
            + " 'bd_measureunits': [{'id': 51, 'name': 'pcs', 'precision': 2}, {'id': 52, 'name': 'box', 'precision': 2}],"
            + " 'ocdbd_iteminfo': [{'id': 401, 'number': 'I1', 'name': 'Tea', 'material': 201, 'materialmasterid': 201, 'status': 'C',"
            + " 'enable': '1'}, {'id': 402, 'number': 'I2', 'material': 203, 'materialmasterid': 203, 'status': 'C', 'enable': '1'},"
            + " {'id': 403, 'number': 'I3', 'material': 202, 'materialmasterid': 202, 'status': 'C', 'enable': '1'}],"
            + " 'bd_exratetable': [{'id': 3, 'name': 'Rates'}], 'pm_purorderbill': [{'id': 950, 'supplier': 71, 'billentry': [{'id': 951,"
            + " 'material': 301, 'unit': 51, 'qty': 4.0, 'priceandtax': 11.3, 'taxrate': 13.0}, {'id': 952, 'material': 301, 'unit': 51,"
            + " 'qty': 1.0}]}], 'botp_convertrule': [{'id': '1154175946299831296', 'source': 'pm_purorderbill',"
            + " 'target': 'ocpos_store_receive', 'fields': {'supplierfield': 'supplier', 'entryentity.material': 'billentry.material',"
            + " 'entryentity.unit': 'billentry.unit', 'entryentity.baseunit': 'billentry.unit', 'entryentity.qty': 'billentry.qty',"
            + " 'entryentity.priceandtax': 'billentry.priceandtax', 'entryentity.taxrate': 'billentry.taxrate',"
            + " 'entryentity.srcbillentryid': 'billentry.id'},"
            + " 'plugins': ['kd.occ.ocpos.formplugin.inventory.StoreBuyTranReceiveBillConvertPlugin']}], 'bd_exrate': [{'id': 1,"
            + " 'exratetable': 3, 'fromcurrency': 7, 'tocurrency': 8, 'rate': 0.14, 'effectdate': '2026-01-01'}],"
            + " 'bd_measureunitconv': [{'id': 1, 'material': 201, 'srcunit': 52, 'desunit': 51, 'numerator': 10, 'denominator': 1}]},"
            + " 'refs': {'ocdbd_channeluser.owner': 'ocdbd_channel', 'ocpos_store_receive.receivebranchid': 'ocdbd_channel',"
            + " 'ocpos_store_receive.org': 'bos_org', 'ocpos_store_receive.receiveorg': 'bos_org', 'ocpos_store_receive.bizorg': 'bos_org',"
            + " 'ocpos_store_receive.bizdept': 'bos_org', 'ocpos_store_receive.currency': 'bd_currency',"
            + " 'ocpos_store_receive.settlecurrency': 'bd_currency', 'ocpos_store_receive.standardcurrency': 'bd_currency',"
            + " 'ocpos_store_receive.billtype': 'bos_billtype', 'ocpos_store_receive.biztype': 'bd_biztype',"
            + " 'im_invscheme.invstatus': 'im_invstatus', 'im_invscheme.invtype': 'im_invtype',"
            + " 'ococic_warehouse.erpwarehouseid': 'bd_warehouse', 'ocpos_store_receive.warehouse': 'bd_warehouse',"
            + " 'ocpos_store_receive.location': 'bd_location', 'ocpos_store_receive.goodsid': 'ocdbd_iteminfo',"
            + " 'ocpos_store_receive.material': 'bd_materialinventoryinfo', 'bd_materialinventoryinfo.masterid': 'bd_material',"
            + " 'bd_materialinventoryinfo.inventoryunit': 'bd_measureunits', 'bd_material.taxrate': 'bd_taxrate',"
            + " 'bd_material.baseunit': 'bd_measureunits', 'ocdbd_iteminfo.material': 'bd_material',"
            + " 'ocdbd_iteminfo.materialmasterid': 'bd_material', 'ocpos_store_receive.unit': 'bd_measureunits',"
            + " 'ocpos_store_receive.baseunit': 'bd_measureunits', 'ocpos_store_receive.taxrateid': 'bd_taxrate',"
            + " 'ocpos_store_receive.supplierfield': 'bd_supplier', 'ocpos_store_receive.owner': 'bos_org',"
            + " 'ocpos_store_receive.keeper': 'bos_org', 'ocpos_store_receive.invstatus': 'im_invstatus',"
            + " 'ocpos_store_receive.invtype': 'im_invtype', 'ocpos_store_receive.entrysettleorg': 'bos_org',"
            + " 'ocpos_store_receive.entryreqorg': 'bos_org', 'ocpos_store_receive.receiver': 'ocdbd_channeluser',"
            + " 'ocpos_store_receive.providerlinkman': 'bd_linkman', 'ocpos_store_receive.bizoperator': 'bd_operator',"
            + " 'ocpos_store_receive.providersupplier': 'bd_supplier', 'ocpos_store_receive.exratetable': 'bd_exratetable'},"
            + " 'entries': {'ocpos_store_receive': {'entryentity': {'rows': 1, 'fields': ['goodsid', 'goodsclass', 'material', 'unit',"
            + " 'baseunit', 'qty', 'baseqty', 'price', 'priceandtax', 'taxrate', 'taxrateid', 'amount', 'taxamount', 'amountandtax',"
            + " 'discountamount', 'discountrate', 'discounttype', 'curamount', 'curtaxamount', 'curamountandtax', 'warehouse', 'location',"
            + " 'lotnumber', 'producedate', 'expirydate', 'owner', 'keeper', 'ownertype', 'keepertype', 'outowner', 'outkeeper',"
            + " 'outownertype', 'outkeepertype', 'invstatus', 'invtype', 'outinvstatus', 'outinvtype', 'entrysettleorg', 'entryreqorg',"
            + " 'providersupplier', 'provideraddress', 'providerlinkman', 'invoicesupplier', 'receivesupplier', 'actualprice',"
            + " 'actualtaxprice', 'brand', 'auxpty', 'unit2nd', 'qtyunit2nd', 'lot', 'serialnumber', 'mversion', 'remaintransinqty',"
            + " 'remaintransinbaseqty']}}}, 'fields': {'ocpos_store_receive': {'istax': {'default': true},"
            + " 'bizdate': {'default': '2026-12-01'}, 'price': {'default': 0.0}, 'qty': {'default': 0.0}, 'paymode': {}}},"
            + " 'context': {'userId': 100}, 'parent': {'form': 'ocpos_home', 'kind': 'form'}, 'form': 'ocpos_store_receive', 'kind': 'bill',"
            + " 'plugins': ['kd.occ.ocpos.formplugin.inventory.StoreReceiveEdit'], 'params': {'billtype': '1145072539484278784'}}";

    /**
     * Drops BASE's last character, its closing brace, so the steps array can be added inside the
     * same object.
     */
    private static String receive(String steps) {
        return BASE.substring(0, BASE.length() - 1) + ", 'steps': [" + steps + "]}";
    }

    /**
     * Row index 0 is the form's one default entry row, and drawn lines follow it from index 1.
     */
    private static JSONObject row(JSONObject result, int index) {
        return result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(index);
    }

    /**
     * Reads only the first notification, so a test that expects an earlier refusal to stay first
     * depends on no other notification coming before it.
     */
    private static String tip(JSONObject result) {
        return result.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /**
     * Two units at a tax-inclusive price of 11.3 with a 13% rate give a net price of 11.3 / 1.13 =
     * 10, tax of 2 × 11.3 − 2 × 10 = 2.6 and a header total of 22.6. The rate comes from material
     * 201's tax rate 81, not from a step.
     */
    @Test
    void defaultsFromTheStoreAndPricesTheGoodsWithTax() {
        JSONObject result = Run.script(receive(GOODS + "{'set': 'unit', 'value': 51, 'row': 0}, {'set': 'qty', 'value': 2.0, 'row': 0},"
            + " {'set': 'priceandtax', 'value': 11.3, 'row': 0}, {'op': 'save'}"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("Store A", model.getJSONObject("receivebranchid").getString("name"));
        assertEquals("Shop org", model.getJSONObject("org").getString("name"));
        assertEquals("CNY", model.getJSONObject("settlecurrency").getString("number"));
        // Scheme 801 is the fixture's only inventory scheme, and it is filled in without any step.
        assertEquals(801, model.getIntValue("invscheme"));
        // The receiver is channel user 1, the record linking user 100 to store 11.
        assertEquals(1, model.getJSONObject("receiver").getIntValue("id"));
        JSONObject row = row(result, 0);
        // The warehouse comes from the store's default ococic_warehouse entry, whose ERP warehouse
        // is 31. The owner is company org 10, the parent of the store's sales org 20.
        assertEquals("W1", row.getJSONObject("warehouse").getString("name"));
        assertEquals("Co", row.getJSONObject("owner").getString("name"));
        assertEquals("OK", row.getJSONObject("invstatus").getString("name"));
        assertEquals(301, row.getJSONObject("material").getIntValue("id"));
        assertEquals("13", row.getString("taxrate"));
        assertEquals("10", row.getString("price"));
        assertEquals("2.6", row.getString("taxamount"));
        assertEquals("22.6", model.getString("totalallamount"));
        assertEquals(1, result.getJSONArray("saved").size());
    }

    /**
     * Only entry 951 of purchase order 950 is chosen, so entry 952 is never drawn. The conversion
     * rule maps the line's material to inventory info 301, and the drawn row is then given goods
     * I1, whose material is 201, together with the same warehouse and owner defaults as row 0.
     */
    @Test
    void drawsTheChosenPurchaseLineWithItsGoods() {
        JSONObject result = Run.script(receive("{'op': 'choosebill'}, {'closed': 'choosebillclose', 'records': [{'billid': 950, 'entryid': 951}]}"));
        assertEquals("ocpos_storebuy_pick", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONObject drawn = row(result, 1);
        assertEquals(951, drawn.getIntValue("srcbillentryid"));
        assertEquals("I1", drawn.getJSONObject("goodsid").getString("number"));
        assertEquals("4", drawn.getString("qty"));
        assertEquals("W1", drawn.getJSONObject("warehouse").getString("name"));
        assertEquals("Co", drawn.getJSONObject("owner").getString("name"));
    }

    /**
     * Each refusal runs in its own script. Goods without a supplier are cleared from the row.
     * Goods 402 point at material 203, which has no inventory info record, so they are cleared
     * with a message naming I2. Saving the untouched form cancels the save operation. Goods 403
     * reach inventory info 302, which has lots enabled, so saving without a lot number saves
     * nothing.
     */
    @Test
    void goodsNeedASupplierAndInventoryInfoAndSavingNeedsGoodsAndLots() {
        JSONObject noSupplier = Run.script(receive("{'set': 'goodsid', 'value': 401, 'row': 0}"));
        assertEquals("请先维护供应商", tip(noSupplier));
        assertNull(row(noSupplier, 0).get("goodsid"));
        JSONObject noInfo = Run.script(receive("{'set': 'supplierfield', 'value': 71}, {'set': 'goodsid', 'value': 402, 'row': 0}"));
        assertEquals("请先维护商品I2物料库存信息", tip(noInfo));
        assertNull(row(noInfo, 0).get("goodsid"));
        JSONObject empty = Run.script(receive("{'op': 'save'}"));
        assertEquals("请先维护商品明细信息。", tip(empty));
        assertTrue(empty.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        JSONObject noLot = Run.script(receive("{'set': 'supplierfield', 'value': 71}, {'set': 'goodsid', 'value': 403, 'row': 0}, {'op': 'save'}"));
        assertEquals("第1行商品对应物料库存信息启用了批号,请录入批号", tip(noLot));
        assertEquals(0, noLot.getJSONArray("saved").size());
    }

    /**
     * After switching the settle currency to 8 and confirming, prices use the 0.14 rate: 11.3 ×
     * 0.14 = 1.582 tax-inclusive and 10 × 0.14 = 1.4 net. That gives an amount of 2 × 1.4 = 2.8
     * and a tax-inclusive amount of 2 × 1.582 = 3.164, rounded to 3.16 at the currency's two-place
     * precision.
     */
    @Test
    void aNewSettleCurrencyConvertsThePricesAndABoxConvertsToPieces() {
        JSONObject result = Run.script(receive(GOODS + "{'set': 'unit', 'value': 51, 'row': 0}, {'set': 'qty', 'value': 2.0, 'row': 0},"
            + " {'set': 'priceandtax', 'value': 11.3, 'row': 0}, {'set': 'settlecurrency', 'value': 8}, {'confirm': 'switchsettlecurrency', 'result': 'Yes'}"));
        JSONObject row = row(result, 0);
        assertEquals("1.582", row.getString("priceandtax"));
        assertEquals("3.16", row.getString("amountandtax"));
        assertEquals("2.8", row.getString("amount"));
        // Three boxes convert at 10 pieces each, giving a base quantity of 30.
        JSONObject boxes = row(Run.script(receive(GOODS + "{'set': 'unit', 'value': 52, 'row': 0}, {'set': 'qty', 'value': 3.0, 'row': 0}")), 0);
        assertEquals("30", boxes.getString("baseqty"));
        // With discount type 'B' the discount is an amount taken off the line: 3 × 11.3 = 33.9,
        // less 2.6, gives 31.3. The discount and price are set before the quantity, so the
        // quantity change must recount the discounted total.
        assertEquals("31.3", row(Run.script(receive(GOODS + "{'set': 'discounttype', 'value': 'B', 'row': 0}, {'set': 'priceandtax', 'value': 11.3, 'row': 0},"
            + " {'set': 'discountamount', 'value': 2.6, 'row': 0}, {'set': 'qty', 'value': 3.0, 'row': 0}")), 0).getString("amountandtax"));
    }

    @Test
    void aSupplierOutOwnerSchemeTakesTheNewSupplier() {
        // Swaps the scheme's in-update flag for an out-update flag with supplier as the out-owner
        // type. Setting the supplier then puts supplier 71 into row 0's out-owner.
        String scheme = BASE.replace("'isinupdate': true,", "'isoutupdate': true, 'outownertype': 'bd_supplier',");
        JSONObject result = Run.script(scheme.substring(0, scheme.length() - 1) + ", 'steps': [{'set': 'supplierfield', 'value': 71}]}");
        assertEquals("Sup", row(result, 0).getJSONObject("outowner").getString("name"));
    }

    /**
     * The first goods choice is refused for want of a supplier. After the supplier is set,
     * choosing the same goods again must still fill the material 301, so the refused attempt does
     * not stop the repeated value from being handled. The first notification is still that
     * refusal.
     */
    @Test
    void goodsRefusedForWantOfASupplierLeaveTheNextChoiceToFillItsMaterial() {
        JSONObject result = Run.script(receive("{'set': 'goodsid', 'value': 401, 'row': 0}, {'set': 'supplierfield', 'value': 71},"
            + " {'set': 'goodsid', 'value': 401, 'row': 0}"));
        assertEquals("请先维护供应商", tip(result));
        assertEquals(401, row(result, 0).getJSONObject("goodsid").getIntValue("id"));
        assertEquals(301, row(result, 0).getJSONObject("material").getIntValue("id"));
    }
}
