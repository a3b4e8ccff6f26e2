/*
 * Drives the store delivery form plugin through scripted host runs and checks store defaults, lot
 * matching, date handling and serial numbers. BASE holds one store, whose sale org 20 sits under
 * company org 10. It also holds one lot- and serial-managed material 301 with a six-month shelf
 * life, and two lots of it in warehouse 31. Most tests append steps through delivery; some first
 * edit the BASE text with replace to change one datum, such as a lot's org or expiry. Lot matching
 * runs through the matchingruleout operation on a selected row and may raise a confirm that a
 * later step answers.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The store delivery bill: defaults from the store, goods to material, lots matched by the outbound rule, dates and serials. */
class StoreDeliveryEditTest {

    /**
     * Puts item 401 and unit 51 on row 0; the unit's precision of 2 shapes the shortage amounts in
     * the tips. Ends with a comma so more steps can follow.
     */
    private static final String GOODS = "{'set': 'goodsid', 'value': 401, 'row': 0}, {'set': 'unit', 'value': 51, 'row': 0},";
    /**
     * Selects row 0, then runs lot matching on it.
     */
    private static final String MATCH = "{'select': 'entryentity', 'rows': [0]}, {'op': 'matchingruleout'}";
    /**
     * The two lots differ only in number, produce date, expiry and size: L2 is newer with 5, L1
     * older with 3, 8 in all. Only warehouse 31 is set up for org 20, which limits the warehouse
     * lookup.
     */
    private static final String BASE = ""
            + "{'data': {'ocdbd_channeluser': [{'id': 1, 'sysuser': 100, 'owner': 11, 'enable': '1', 'isdefault': true}],"
            + " 'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20, 'currency': 7}], 'bos_org': [{'id': 10, 'name': 'Co',"
            + " 'iscompany': true}, {'id': 20, 'name': 'Shop org', 'functions': '03,05', 'parent': 10}], 'bd_currency': [{'id': 7,"
            + " 'number': 'CNY'}], 'bos_billtype': [{'id': 1173164380335041536, 'name': 'Other out'}, {'id': 1173164848679414784}],"
            + " 'bd_biztype': [{'id': 739548857603766272, 'name': 'Out'}, {'id': 422889961931423744}],"
            + " 'im_invscheme': [{'id': 739551937573353472, 'isoutupdate': true, 'outownertype': 'bos_org', 'outkeepertype': 'bos_org',"
            + " 'outinvstatusentry': [{'outinvstatus': 61}],"
            + " 'outinvtypeentry': [{'outinvtype': 62}]}], 'im_invstatus': [{'id': 61, 'name': 'OK'}], 'im_invtype': [{'id': 62,"
            + " 'name': 'Normal'}], 'bd_material': [{'id': 201, 'name': 'Tea'}], 'bd_materialinventoryinfo': [{'id': 301, 'masterid': 201,"
            + " 'status': 'C', 'enable': '1', 'enablelot': true, 'outboundrules': 'A', 'leadtimeunit': 'day', 'dateofoverdueforout': 10,"
            + " 'enableshelflifemgr': true, 'shelflifeunit': 'month', 'shelflife': 6, 'calculationforenddate': '1', 'enableserial': true}],"
            + " 'bd_measureunits': [{'id': 51, 'name': 'pcs', 'precision': 2}], 'ocdbd_iteminfo': [{'id': 401, 'name': 'Tea',"
            + " 'material': 201, 'itemclassentity': [{'classstandardid': 5, 'goodsclasssid': 901}]}], 'ocdbd_classstdapply': [{'id': 1,"
            + " 'applytype': '1', 'classstandardid': 5}], 'mdr_item_class': [{'id': 901, 'name': 'Drinks'}], 'bd_warehouse': [{'id': 31,"
            + " 'name': 'W1'}, {'id': 32, 'name': 'W2'}], 'im_warehousesetup': [{'id': 1, 'org': 20, 'warehouse': 31}],"
            + " 'im_lotintrack': [{'id': 1, 'material': 301, 'org': 20, 'lotnumber': 'L2', 'producedate': '2026-02-01',"
            + " 'expirydate': '2099-07-01', 'warehouse': 31, 'qty': 5.0, 'invstatus': 61, 'invtype': 62, 'ownertype': 'bos_org', 'owner': 10,"
            + " 'keepertype': 'bos_org', 'keeper': 20}, {'id': 2, 'material': 301, 'org': 20, 'lotnumber': 'L1', 'producedate': '2026-01-01',"
            + " 'expirydate': '2099-06-01', 'warehouse': 31, 'qty': 3.0, 'invstatus': 61, 'invtype': 62, 'ownertype': 'bos_org', 'owner': 10,"
            + " 'keepertype': 'bos_org', 'keeper': 20}]}, 'refs': {'im_invscheme.outinvstatus': 'im_invstatus', 'im_invscheme.outinvtype': 'im_invtype',"
            + " 'ocdbd_channeluser.owner': 'ocdbd_channel',"
            + " 'ocpos_store_delivery.deliverybranch': 'ocdbd_channel', 'ocpos_store_delivery.receivebranch': 'ocdbd_channel',"
            + " 'ocpos_store_delivery.deliveryorg': 'bos_org', 'ocpos_store_delivery.receiveorg': 'bos_org',"
            + " 'ocpos_store_delivery.currency': 'bd_currency', 'ocpos_store_delivery.billtype': 'bos_billtype',"
            + " 'ocpos_store_delivery.biztype': 'bd_biztype', 'ocpos_store_delivery.goodsid': 'ocdbd_iteminfo',"
            + " 'ocpos_store_delivery.material': 'bd_materialinventoryinfo', 'bd_materialinventoryinfo.masterid': 'bd_material',"
            + " 'ocpos_store_delivery.unit': 'bd_measureunits', 'ocpos_store_delivery.outowner': 'bos_org',"
            + " 'ocpos_store_delivery.outkeeper': 'bos_org', 'ocpos_store_delivery.inowner': 'bos_org',"
            + " 'ocpos_store_delivery.inkeeper': 'bos_org', 'ocpos_store_delivery.outinvstatus': 'im_invstatus',"
            + " 'ocpos_store_delivery.outinvtype': 'im_invtype', 'ocpos_store_delivery.goodsclass': 'mdr_item_class',"
            + " 'ocpos_store_delivery.warehouse': 'bd_warehouse', 'ocpos_store_delivery.location': 'bd_location',"
            + " 'ocpos_store_delivery.dept': 'bos_org', 'ocpos_store_delivery.bizdept': 'bos_org',"
            + " 'ocpos_store_delivery.operator': 'bd_operator', 'ocdbd_iteminfo.material': 'bd_material',"
            + " 'ocdbd_iteminfo.goodsclasssid': 'mdr_item_class'}, 'entries': {'ocpos_store_delivery': {'entryentity': ['goodsid',"
            + " 'goodsclass', 'material', 'unit', 'baseunit', 'qty', 'warehouse', 'location', 'lotnumber', 'producedate', 'expirydate',"
            + " 'outowner', 'outkeeper', 'outownertype', 'outkeepertype', 'outinvstatus', 'outinvtype', 'inowner', 'inkeeper', 'inownertype',"
            + " 'inkeepertype', 'ininvstatus', 'ininvtype', 'auxpty']}}, 'fields': {'ocpos_store_delivery': {'biztype': {},"
            + " 'deliverybranch': {}, 'deliveryorg': {}, 'dept': {}, 'bizdept': {}, 'warehouse': {}, 'location': {}, 'goodsid': {}}},"
            + " 'context': {'userId': 100}, 'form': 'ocpos_store_delivery', 'kind': 'bill',"
            + " 'plugins': ['kd.occ.ocpos.formplugin.inventory.StoreDeliveryEdit'], 'controls': {'producedate': 'DateEdit',"
            + " 'expirydate': 'DateEdit'}}";

    /**
     * Drops the final closing brace of BASE so the steps key lands inside the top-level object
     * before it is closed again.
     */
    private static String delivery(String steps) {
        return BASE.substring(0, BASE.length() - 1) + ", 'steps': [" + steps + "]}";
    }

    /**
     * First delivery row of a run's model, where all these tests put their goods.
     */
    private static JSONObject row(JSONObject result) {
        return result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0);
    }

    @Test
    void defaultsFromTheStoreAndMatchesTheOldestLotOfTheGoods() {
        // Quantity 2 fits within the older lot L1's 3, so matching takes L1 and its warehouse W1.
        // The warehouse lookup offers only 31, the warehouse set up for org 20.
        JSONObject result = Run.script(delivery(GOODS + "{'set': 'qty', 'value': 2.0, 'row': 0}," + MATCH + ", {'f7': 'warehouse', 'row': 0}, {'op': 'save'}"));
        JSONObject model = result.getJSONObject("model");
        // Store A comes from user 100's default channel link. Its sale org gives the delivery org,
        // and its currency gives the bill currency.
        assertEquals("Store A", model.getJSONObject("deliverybranch").getString("name"));
        assertEquals("Shop org", model.getJSONObject("deliveryorg").getString("name"));
        assertEquals("CNY", model.getJSONObject("currency").getString("number"));
        JSONObject row = row(result);
        // The owner resolves to Co, the company above delivery org 20. The status comes from the
        // scheme's out status entry, and the goods class from the class standard applied with type
        // 1.
        assertEquals("Co", row.getJSONObject("outowner").getString("name"));
        assertEquals("OK", row.getJSONObject("outinvstatus").getString("name"));
        assertEquals("Drinks", row.getJSONObject("goodsclass").getString("name"));
        assertEquals(301, row.getJSONObject("material").getIntValue("id"));
        assertEquals("L1", row.getString("lotnumber"));
        assertEquals("W1", row.getJSONObject("warehouse").getString("name"));
        assertEquals("[31]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        assertEquals(1, result.getJSONArray("saved").size());
    }

    @Test
    void matchingNeedsAQuantityAndAsksWhenStockIsShortOrExpired() {
        // Matching without a quantity stops at a row-numbered tip before any lot is looked at.
        JSONObject empty = Run.script(delivery(GOODS + MATCH));
        assertEquals("第1行数量不能为空 ", empty.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // Quantity 10 against 8 in both lots leaves 2 short, shown with two decimals. The row gets
        // no lot while the confirm stands unanswered.
        JSONObject shortage = Run.script(delivery(GOODS + "{'set': 'qty', 'value': 10.0, 'row': 0}," + MATCH));
        assertEquals("第1行的物料:Tea 先进先出, 不足数量为：2.00;", shortage.getJSONArray("confirms").getJSONObject(0).getString("detail"));
        assertNull(row(shortage).get("lotnumber"));
        // Moving L1's expiry into the past makes matching ask about expired stock. Answering No
        // leaves the row without an expiry.
        JSONObject expired = Run.script(delivery(GOODS + "{'set': 'qty', 'value': 2.0, 'row': 0}," + MATCH
            + ", {'confirm': 'MaterialLifeDate', 'result': 'No'}").replace("'2099-06-01'", "'2020-01-01'"));
        assertEquals("存在即将过期或者已经过期物料", expired.getJSONArray("confirms").getJSONObject(0).getString("message"));
        assertNull(row(expired).get("expirydate"));
    }

    @Test
    void aProduceDateGivesTheExpiryDateByTheShelfLife() {
        // The expiry is the produce date plus six months, from shelflife 6 with unit month, at
        // midnight.
        JSONObject row = row(Run.script(delivery(GOODS + "{'set': 'producedate', 'value': '2099-01-01', 'row': 0}")));
        assertEquals("2099-07-01 00:00:00", row.getString("expirydate"));
    }

    @Test
    void aTransferBillStoresInByTheDeliverySide() {
        // Injects the second bill type as a form parameter ahead of the steps, then sets transfer
        // type A.
        JSONObject result = Run.script(delivery("{'set': 'transtype', 'value': 'A'}").replace("'steps'", "'params': {'billtype': 1173164848679414784}, 'steps'"));
        JSONObject model = result.getJSONObject("model");
        // The bill then takes relation C and the second business type. It receives into the shop
        // org itself and locks that field, while the delivery branch becomes optional.
        assertEquals("C", model.getString("transrelation"));
        assertEquals(422889961931423744L, model.getJSONObject("biztype").getLongValue("id"));
        assertEquals("Shop org", model.getJSONObject("receiveorg").getString("name"));
        assertEquals(false, result.getJSONObject("controls").getJSONObject("receiveorg").getBoolean("enable"));
        assertEquals(false, result.getJSONObject("controls").getJSONObject("deliverybranch").getBoolean("mustInput"));
    }

    @Test
    void serialNumbersOpenForASavedRowOnly() {
        // Entering serials on an unsaved bill is refused with a tip, and the operation is marked
        // cancelled. After saving, import opens with the bill type, the row's material and
        // delivery org 20.
        JSONObject result = Run.script(delivery(GOODS + "{'select': 'entryentity', 'rows': [0]}, {'op': 'entersnnumber'}, {'op': 'save'}, {'op': 'importsnnumber'}"));
        assertEquals("请先保存单据。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertTrue(result.getJSONArray("operations").getJSONObject(0).getBooleanValue("cancelled"));
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_importsn", form.getString("formId"));
        assertEquals("ocpos_store_delivery", form.getJSONObject("params").getString("billtype"));
        assertEquals(301, form.getJSONObject("params").getIntValue("material"));
        assertEquals(20, form.getJSONObject("params").getIntValue("invorg"));
    }

    @Test
    void enteringSerialNumbersAgainReopensTheRowsRelation() {
        // Seeds a saved bill 50 whose entry 501 already has serial relation 60, and opens the form
        // on pk 50 instead of a new bill.
        String saved = BASE.replace("{'data': {", "{'data': {'ocpos_store_delivery': [{'id': 50, 'entryentity': [{'id': 501, 'goodsid': 401,"
            + " 'material': 301, 'unit': 51, 'qty': 2.0}]}], 'ocpos_billsnrelation': [{'id': 60, 'billtype': 'ocpos_store_delivery',"
            + " 'billid': 50, 'entryid': 501}], ").replace("'kind': 'bill',", "'kind': 'bill', 'pk': 50,");
        // Same trailing-brace trim as in delivery, done by hand because this script starts from
        // the edited copy rather than BASE.
        JSONObject result = Run.script(saved.substring(0, saved.length() - 1) + ", 'steps': [{'select': 'entryentity', 'rows': [0]}, {'op': 'entersnnumber'}]}");
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        // An existing relation for the row makes the step reopen that relation record instead of
        // the import form.
        assertEquals("ocpos_billsnrelation", form.getString("formId"));
        assertEquals(60, form.getIntValue("pkId"));
    }

    @Test
    void confirmingAShortageMatchesTheLotsInStock() {
        // Moving L2 to org 99 leaves only L1's 3 for org 20, so quantity 10 is short by 7.
        // Confirming Yes still matches L1 in W1.
        JSONObject result = Run.script(delivery(GOODS + "{'set': 'qty', 'value': 10.0, 'row': 0}," + MATCH
            + ", {'confirm': 'bar_matchingrule', 'result': 'Yes'}").replace("'org': 20, 'lotnumber': 'L2'", "'org': 99, 'lotnumber': 'L2'"));
        assertEquals("第1行的物料:Tea 先进先出, 不足数量为：7.00;", result.getJSONArray("confirms").getJSONObject(0).getString("detail"));
        assertEquals("L1", row(result).getString("lotnumber"));
        assertEquals("W1", row(result).getJSONObject("warehouse").getString("name"));
    }
}
