/*
 * Drives the sale-order list plugins through Run.script and checks what each list shows, opens and
 * saves. The list helper builds one single-quoted JSON script from several parts: a shared set of
 * stores, goods and a warranty template, the form's own records, one plugin class and a sequence
 * of steps. Each test then reads the result's list rows, opened forms, messages, notifications and
 * saved records. Every script runs as user 100, so the store filter shows up in each row count.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SaleOrderListsTest {

    /**
     * Stores 11 and 12 both sit in sale org 20, which user 100 holds, but only store 11 has an
     * enabled channel-user row for user 100. The tests expect store 12's records to stay hidden.
     */
    private static final String STORES = "'ocdbd_channel': [{'id': 11, 'name': 'A', 'saleorg': 20}, {'id': 12, 'name': 'B', 'saleorg': 20}],"
        + "'perm_userorg': [{'id': 1, 'user': 100, 'org': 20}], 'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1'}]";

    /**
     * Records, steps and extra are pasted in raw. Records go inside the form's array and steps
     * inside the steps array. Extra lands right after the kind key, so it must be empty or end in
     * a comma. Only goods 501 has a warranty mode: a 12 month period and one scheme whose sub-row
     * holds Parts.
     */
    private static JSONObject list(String form, String records, String plugin, String steps, String extra) {
        return Run.script("{'data': {'" + form + "': [" + records + "], " + STORES + ","
            + "'ocdbd_iteminfo': [{'id': 501, 'number': 'TV'}, {'id': 502, 'number': 'FAN'}],"
            + "'ocpos_electwarrantymode': [{'id': 1, 'goodsid': 501, 'branch': 0, 'enable': '1', 'warrantyperiod': 12,"
            + "  'entryentity': [{'scheme': 'Card', 'subentryentity': [{'electtitle': 'Scope', 'schemecontent': 'Parts'}]}]}]},"
            + "'refs': {'" + form + ".salebranchid': 'ocdbd_channel', '" + form + ".adjustbranch': 'ocdbd_channel', '" + form + ".goodsid': 'ocdbd_iteminfo',"
            + "  'ocpos_electwarrantymode.goodsid': 'ocdbd_iteminfo', 'ocpos_electwarranty.goodsid': 'ocdbd_iteminfo',"
            + "  '" + form + ".materialinv': 'bd_materialinventoryinfo', '" + form + ".deliverystatus': 'ococic_deliverstatus'},"
            + "'columns': 'billno,basebilltype', 'context': {'userId': 100}, 'form': '" + form + "', 'kind': 'list'," + extra
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.list." + plugin + "'], 'steps': [" + steps + "]}");
    }

    private static JSONArray rows(JSONObject result) {
        return result.getJSONObject("list").getJSONArray("rows");
    }

    @Test
    void changeRecordAndWarrantyListsShowTheUsersStoresOnly() {
        // C2 sits on store 12 and is dropped, and the F7 filter on adjustbranch.name offers only
        // store 11, hence rows [11].
        JSONObject changes = list("ocpos_changerecord", "{'id': 1, 'billno': 'C1', 'adjustbranch': 11}, {'id': 2, 'billno': 'C2', 'adjustbranch': 12}",
            "ChangeRecordList", "{'filterF7': 'adjustbranch.name'}", "");
        assertEquals(1, rows(changes).size());
        assertEquals("[11]", changes.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONObject warranties = list("ocpos_electwarranty", "{'id': 1, 'billno': 'W1', 'salebranchid': 11}, {'id': 2, 'billno': 'W2', 'salebranchid': 12}",
            "ElectWarrantyList", "", "");
        assertEquals("W1", rows(warranties).getJSONObject(0).getString("billno"));
        assertEquals(1, rows(warranties).size());
    }

    @Test
    void saleOrderListShowsOpenBillsOfTheStoreAndMakesWarrantiesOnce() {
        // Only S1 qualifies, because S2 belongs to store 12 and S3 is an init bill. The steps open
        // S1 by its link, start a new bill, select S1 and run the warranty operation twice, so the
        // second run meets the warranty the first one saved.
        JSONObject result = list("ocpos_saleorder", "{'id': 1, 'billno': 'S1', 'salebranchid': 11, 'isinitbill': false, 'basebilltype': 1002, 'salestatus': 'S',"
            + " 'bizdate': '2026-12-01', 'goodsentryentity': [{'id': 21, 'goodsid': 501, 'saleqty': 1, 'channelstocktypeid': 7}, {'id': 22, 'goodsid': 502, 'saleqty': 1}]},"
            + "{'id': 2, 'billno': 'S2', 'salebranchid': 12, 'isinitbill': false}, {'id': 3, 'billno': 'S3', 'salebranchid': 11, 'isinitbill': true}",
            "SalesOrderList", "{'hyperlink': 'billno', 'row': 0}, {'op': 'new'}, {'select': 'billlistap', 'rows': [0]}, {'op': 'electwarranty'}, {'op': 'electwarranty'}", "");
        assertEquals(1, rows(result).size());
        JSONArray forms = result.getJSONArray("forms");
        // Forms are kept in opening order: index 0 is the bill opened by the link and index 1 is
        // the new bill.
        assertEquals("预订", forms.getJSONObject(0).getString("caption"));
        assertEquals("零售", forms.getJSONObject(1).getString("caption"));
        JSONArray messages = result.getJSONArray("messages");
        // Both goods rows share one message, each line ending in CRLF. TV (goods 501) has a
        // template and gets a warranty. FAN (goods 502) has none and is skipped.
        assertEquals("TV: 商品成功生成电子保修单\r\nFAN: 商品未预置电子保修的模板，无法生成电子保修单\r\n", messages.getString(0));
        assertTrue(messages.getString(1).startsWith("TV: 商品已生成电子保修单，请勿重复操作"));
        JSONObject warranty = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // The predicted time is S1's bizdate moved on by the template's warrantyperiod of 12
        // months, at midnight. invtype is copied from the row's channelstocktypeid 7.
        assertEquals("2027-12-01 00:00:00", warranty.getString("predicttime"));
        assertEquals(7, warranty.getIntValue("invtype"));
        assertEquals("Parts", warranty.getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity").getJSONObject(0).getString("schemecontent"));
    }

    @Test
    void warrantiesNeedASettledBillAndOneSelection() {
        JSONObject result = list("ocpos_saleorder", "{'id': 1, 'billno': 'S1', 'salebranchid': 11, 'salestatus': 'B'}, {'id': 2, 'billno': 'S2', 'salebranchid': 11}",
            "SalesOrderList", "{'select': 'billlistap', 'rows': [0, 1]}, {'op': 'electwarranty'}, {'select': 'billlistap', 'rows': [0]}, {'op': 'electwarranty'},"
            + "{'op': 'electwarranty', 'fail': 'x'}", "");
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals(2, notes.size());
        assertEquals("请仅选择一条单据生成。", notes.getJSONObject(0).getString("text"));
        assertEquals("单据未结算，无法生成电子保修单。", notes.getJSONObject(1).getString("text"));
    }

    @Test
    void initListsKeepTheirBillTypeAndNewInitBillsCarryIt() {
        // The list's params carry basebilltype 1002, so I2 with type 1001 is hidden. The import
        // form receives that same 1002.
        JSONObject result = list("ocpos_saleorder_init", "{'id': 1, 'billno': 'I1', 'salebranchid': 11, 'isinitbill': true, 'basebilltype': 1002},"
            + "{'id': 2, 'billno': 'I2', 'salebranchid': 11, 'isinitbill': true, 'basebilltype': 1001}", "SalesOrderList", "{'op': 'new'}, {'op': 'import'}",
            "'params': {'basebilltype': 1002},");
        assertEquals("I1", rows(result).getJSONObject(0).getString("billno"));
        assertEquals(1, rows(result).size());
        JSONObject opened = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("初始化预订开单", opened.getString("caption"));
        assertEquals("E", opened.getJSONObject("params").getString("biztype"));
        assertEquals(1002, result.getJSONArray("forms").getJSONObject(1).getJSONObject("params").getIntValue("basebilltype"));
    }

    @Test
    void distributionChangeOpensOnlyForDeliveriesStillReturnable() {
        // String.format puts 1 or 0 into mustretqty on S1's only goods row, whose single delivery
        // row 31 is already delivered.
        String order = "{'id': 1, 'billno': 'S1', 'salebranchid': 11, 'goodsentryentity': [{'id': 21, 'mustretqty': %s,"
            + " 'salesorderdelivery': [{'id': 31, 'deliverisdelivery': true}]}]}";
        String steps = "{'select': 'billlistap', 'rows': [0]}, {'op': 'dodistchange'}";
        String sub = "'subEntry': 'goodsentryentity.salesorderdelivery',";
        // With mustretqty 1 some quantity is left, so the change form opens on delivery row 31.
        // With 0 it is refused, and without the subEntry option no delivery details are found.
        JSONObject open = list("ocpos_saleorder", String.format(order, 1), "SalesOrderList", steps, sub);
        assertEquals("[31]", open.getJSONArray("forms").getJSONObject(0).getJSONObject("params").getString("subEntryPrimaryKeyValue"));
        JSONObject used = list("ocpos_saleorder", String.format(order, 0), "SalesOrderList", steps, sub);
        assertEquals("订单号：S1，当前选择的商品已退或已转销完，无需进行配送调整。", used.getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject noSub = list("ocpos_saleorder", String.format(order, 1), "SalesOrderList", steps, "");
        assertEquals("订单号：【S1】,未获取到配送明细信息。", noSub.getJSONArray("notifications").getJSONObject(0).getString("text"));
    }

    /** Order S1's delivery row 31 waits for delivery on audited delivery order D70 (serial SN1); row 32 of S2 has no delivery order. */
    private static JSONObject ship(String serial, String steps) {
        // The records string closes the order array early and slips extra data tables in after it.
        // The last table, ococic_deliverstatus, is left open because list appends the closing
        // bracket. Material 41 has serials enabled, so an empty serial sends the user to serial
        // entry before delivery.
        return list("ocpos_saleorder", "{'id': 1, 'billno': 'S1', 'salebranchid': 11, 'goodsentryentity': [{'id': 21, 'materialinv': 41,"
            + " 'salesorderdelivery': [{'id': 31, 'deliversaleqty': 1, 'deliveryserialnumber': '" + serial + "', 'deliverystatus': 1026065142993238016}]}]},"
            + "{'id': 2, 'billno': 'S2', 'salebranchid': 11, 'goodsentryentity': [{'id': 22, 'salesorderdelivery': [{'id': 32}]}]}],"
            + "'bd_materialinventoryinfo': [{'id': 41, 'enableserial': true}],"
            + "'t_ocococ_deliveryorder': [{'fid': 1, 'fbillstatus': 'C', 'fdeliverystatusid': 1026065142993238016}],"
            + "'t_ocococ_delorder_det_x': [{'fentryid': 1, 'fid': 1, 'fcorebillentryid': 31}, {'fentryid': 2, 'fid': 2, 'fcorebillentryid': 32}],"
            + "'ocococ_deliveryorder': [{'id': 70, 'billno': 'D70', 'entryentity': [{'id': 71, 'corebillentryid': 31, 'deliveryserialnumber': 'SN1'}]}],"
            + "'botp_convertrule': [{'id': 1, 'source': 'ocococ_deliveryorder', 'target': 'im_saloutbill', 'fields': {'srcbillno': 'billno'}}],"
            + "'ococic_deliverstatus': [{'id': 1026065142993238016}, {'id': 1026065142993238018}",
            "SaleShippingList", steps, "'subEntry': 'goodsentryentity.salesorderdelivery',");
    }

    @Test
    void shippingListDeliversTheWaitingRowAndPushesTheOutboundBillOnce() {
        // The fill-in form is closed twice, with L1 and then L2. The later close wins, yet the
        // outbound bill is pushed only once.
        JSONObject result = ship("SN1", "{'select': 'billlistap', 'rows': [0]}, {'op': 'delivery'}, {'closed': 'delivery', 'record': {'logisticsno': 'L1'}},"
            + "{'closed': 'delivery', 'record': {'logisticsno': 'L2'}}");
        assertEquals(1, rows(result).size());
        assertEquals("ocpos_fillindelivery", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONObject delivery = Bill.saved(result, "ocococ_deliveryorder").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("L2", delivery.getString("logisticsno"));
        // Delivery moves both the delivery entry and the order's overall status from the first to
        // the second id listed in ococic_deliverstatus.
        assertEquals(1026065142993238018L, delivery.getJSONObject("deliverystatus").getLongValue("id"));
        JSONObject order = Bill.saved(result, "ocpos_saleorder");
        assertEquals(1026065142993238018L, order.getJSONObject("deliveryallstatus").getLongValue("id"));
        assertEquals(1, result.getJSONArray("saved").stream().filter(s -> "im_saloutbill".equals(((JSONObject) s).getString("entity"))).count());
    }

    @Test
    void shippingTakesOneRowAndAsksForMissingSerialNumbersFirst() {
        // The delivery step is refused three ways in turn: with nothing selected, with row 0
        // selected twice, and with one row lacking a serial. The last opens serial entry, whose
        // close asks for a new delivery.
        JSONObject result = ship("", "{'op': 'delivery'}, {'select': 'billlistap', 'rows': [0, 0]}, {'op': 'delivery'}, {'select': 'billlistap', 'rows': [0]},"
            + "{'op': 'delivery'}, {'closed': 'EntityId', 'data': true}");
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("请选择要执行的数据。", notes.getJSONObject(0).getString("text"));
        assertEquals("只允许处理单行数据。", notes.getJSONObject(1).getString("text"));
        assertEquals("序列号补录完成，请重新发货。", notes.getJSONObject(2).getString("text"));
        JSONArray forms = result.getJSONArray("forms");
        // The fill-in form never opens while the serial is missing.
        assertEquals(1, forms.size());
        assertEquals("ocpos_inputserialnumber", forms.getJSONObject(0).getString("formId"));
    }

    @Test
    void receiptPrintsOnlyForASelectedSettledBill() {
        String print = "{'itemClick': 'print', 'toolbar': 'toolbarap', 'operation': 'print'}";
        // This builds its own script without the shared stores. Order 1 is settled (S) and order 2
        // is not (B). Print is clicked with no selection, then on order 2, then on order 1, so
        // only the last click passes.
        JSONObject result = Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'salestatus': 'S'}, {'id': 2, 'salestatus': 'B'}]},"
            + "'form': 'ocpos_saleorder', 'kind': 'list', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SaleOrderReceiptPrintPlugin'],"
            + "'steps': [" + print + ", {'select': 'billlistap', 'rows': [1]}, " + print + ", {'select': 'billlistap', 'rows': [0]}, " + print + "]}");
        JSONArray notes = result.getJSONArray("notifications");
        assertEquals("请选中一条数据进行打印。", notes.getJSONObject(0).getString("text"));
        assertEquals("当前单据未结算不能打印小票，请先结算。", notes.getJSONObject(1).getString("text"));
        assertEquals(1, result.getJSONArray("operations").size());
        assertEquals("print", result.getJSONArray("operations").getJSONObject(0).getString("op"));
    }

    @Test
    void returnListCaptionsByBizTypeAndOpensDistributionChange() {
        JSONObject result = list("ocpos_saleorder_return", "{'id': 1, 'billno': 'R1', 'salebranchid': 11, 'isinitbill': false, 'biztype': 'N',"
            + " 'goodsentryentity': [{'id': 21, 'salesorderdelivery': [{'id': 31}]}]}, {'id': 2, 'billno': 'R2', 'salebranchid': 11, 'isinitbill': true}",
            "SalesReturnOrderList", "{'hyperlink': 'billno', 'row': 0}, {'op': 'new'}, {'select': 'billlistap', 'rows': [0]}, {'op': 'dodistchange'}",
            "'subEntry': 'goodsentryentity.salesorderdelivery',");
        assertEquals(1, rows(result).size());
        JSONArray forms = result.getJSONArray("forms");
        // The link opens R1 with its biztype N caption. The new bill is a sales return with base
        // bill type 1010. The change step opens the distribution change form.
        assertEquals("无源退货", forms.getJSONObject(0).getString("caption"));
        assertEquals("销售退货", forms.getJSONObject(1).getString("caption"));
        assertEquals(1010, forms.getJSONObject(1).getJSONObject("params").getIntValue("basebilltype"));
        assertEquals("ocpos_distributionchange", forms.getJSONObject(2).getString("formId"));
    }
}
