/*
 * Exercises the remaining sale-order dialogs: POS registration, invoice info, reservation choice,
 * delivery change, initial import and manual gifts. Each helper builds a Run.script script from
 * seeded entity data, the form and plugin, params and steps. The tests assert on the model, saved
 * records, returned value, notifications, opened forms and control states. sheet() writes real
 * xlsx files with Apache POI into a JUnit temp directory so the import dialog can read them.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The sale order's other dialogs: POS registration, invoice info, booking choice, delivery changes, gifts and init import. */
class OrderDialogsTest {

    /**
     * Plugin class names, including the choose subpackage, are appended to this prefix.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.saleorder.show.";

    /**
     * Machines 1 and 2 are free at branch 11, machine 3 is already registered and machine 4
     * belongs to branch 12. params supplies the store and the MAC address to record.
     */
    private static String pos(String steps) {
        return "{'data': {'ocdbd_pos': [{'id': 1, 'number': 'P1', 'branch': 11, 'registerstatus': '0', 'machinetype': 'A', 'status': 'C', 'enable': '1'},"
            + " {'id': 2, 'number': 'P2', 'branch': 11, 'registerstatus': '0', 'machinetype': 'A', 'status': 'C', 'enable': '1'},"
            + " {'id': 3, 'number': 'P3', 'branch': 11, 'registerstatus': '1', 'machinetype': 'A', 'status': 'C', 'enable': '1'},"
            + " {'id': 4, 'number': 'P4', 'branch': 12, 'registerstatus': '0', 'machinetype': 'A', 'status': 'C', 'enable': '1'}]},"
            + "'refs': {'ocpos_posregister.number': 'ocdbd_pos'}, 'entries': {'ocpos_posregister': {'entryentity': ['number']}},"
            + "'context': {'userId': 100}, 'form': 'ocpos_posregister', 'plugins': ['" + PKG + "PosRegisterFormPlugin'],"
            + "'params': {'branch': 11, 'macaddress': 'AA-BB'}, 'steps': [" + steps + "]}";
    }

    @Test
    void posRegistrationListsTheStoresFreeMachinesAndRegistersTheChosenOne() {
        // Grid row 1 is selected before the register operation runs.
        JSONObject result = Run.script(pos("{'select': 'entryentity', 'rows': [1]}, {'op': 'register'}"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // Only machines 1 and 2 are listed: 3 is already registered and 4 is at another store. The
        // number column is a reference to ocdbd_pos, so a row holds an object with its own number.
        assertEquals("P1", rows.getJSONObject(0).getJSONObject("number").getString("number"));
        assertEquals(2, rows.size());
        JSONObject machine = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // Row 1 is machine 2. It is saved as registered ('1') with the MAC address from params and
        // user 100 as modifier, and its id is returned.
        assertEquals(2, machine.getIntValue("id"));
        assertEquals("1", machine.getString("registerstatus"));
        assertEquals("AA-BB", machine.getString("macaddress"));
        assertEquals(100, machine.getIntValue("modifier"));
        assertEquals(2, result.getIntValue("returned"));
    }

    @Test
    void posRegistrationWantsAChosenMachine() {
        // Without a selected row the operation is cancelled, a notification is shown and nothing
        // is saved.
        JSONObject result = Run.script(pos("{'op': 'register'}"));
        assertEquals("请选择要注册的POS机。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
        assertEquals("[]", result.getString("saved"));
    }

    @Test
    void invoiceInfoLooksUpTheEnterpriseTitlesAndFillsTheChosenOne() {
        // Three titles are seeded. The typed enterprise name matches the first two, and the combo
        // choice '1' then selects one of them before ok.
        JSONObject result = Run.script("{'data': {'sim_invoicetitle': [{'id': 1, 'name': 'Acme Trading', 'taxno': 'TX01'},"
            + " {'id': 2, 'name': 'Acme Foods', 'taxno': 'TX02', 'address': '2 Road', 'phone': '556'}, {'id': 3, 'name': 'Other', 'taxno': 'TX03'}]},"
            + "'controls': {'btnok': 'Button', 'enterprisenamelist': 'ComboEdit'}, 'form': 'ocpos_invoiceinfo',"
            + "'plugins': ['" + PKG + "InvoiceInfoEditFormPlugin'], 'params': {'name': 'Li'},"
            + "'steps': [{'set': 'enterprisename', 'value': 'Acme'}, {'set': 'enterprisenamelist', 'value': '1'}, {'click': 'btnok'}]}");
        // Combo items are numbered from 0 in match order as index:name taxno, so choice '1' is
        // title 2.
        assertEquals("[\"0:Acme Trading TX01\",\"1:Acme Foods TX02\"]",
            result.getJSONObject("controls").getJSONObject("enterprisenamelist").getString("items"));
        // Title 2's name, tax number and address are copied into the model, along with the fixed
        // codes for openquotype and invoicetype.
        JSONObject model = result.getJSONObject("model");
        assertEquals("Acme Foods", model.getString("enterprisename"));
        assertEquals("TX02", model.getString("taxnumber"));
        assertEquals("2 Road", model.getString("enterpriseaddr"));
        assertEquals("B", model.getString("openquotype"));
        assertEquals("026", model.getString("invoicetype"));
        // The name passed in params is handed back with the filled data.
        assertEquals("Li", result.getJSONObject("returned").getString("name"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void bookingChoiceListsTheMembersOpenPaidReservationsOldestFirstAndReturnsTheChosen() {
        // These are the fields shared by the reservation orders: base bill type, member 7,
        // unconfirmed, close status 'A', sale and bill status, and store 11.
        String order = "'basebilltype': 1002, 'member': 7, 'notconfirm': true, 'closestatus': 'A', 'salestatus': 'S', 'billstatus': 'C', 'salebranchid': 11";
        // Orders 1 and 2 qualify. Order 3 has a zero deposit, and order 4 has close status 'B'
        // because the replace swaps 'A'.
        JSONObject result = Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'billno': 'R2', 'bizdate': '2026-12-02', 'depositamount': 20.0, " + order + "},"
            + " {'id': 2, 'billno': 'R1', 'bizdate': '2026-12-01', 'depositamount': 30.0, 'cashier': 100, " + order + "},"
            + " {'id': 3, 'billno': 'R3', 'bizdate': '2026-12-01', 'depositamount': 0.0, " + order + "},"
            + " {'id': 4, 'billno': 'R4', 'bizdate': '2026-12-01', 'depositamount': 30.0, " + order.replace("'A'", "'B'") + "}],"
            + " 'ocdbd_member': [{'id': 7, 'name': 'Ann'}], 'bos_user': [{'id': 100, 'username': 'cash1'}]},"
            + "'refs': {'ocpos_saleorder.member': 'ocdbd_member', 'ocpos_saleorder.cashier': 'bos_user'},"
            + "'entries': {'ocpos_bookchoose': {'entryentity': ['vipname', 'depositamount', 'billno', 'cashier']}}, 'controls': {'btnok': 'Button'},"
            + "'form': 'ocpos_bookchoose', 'plugins': ['" + PKG + "choose.BookPrestoreChooseFormPlugin'], 'params': {'member': 7, 'salebranchid': 11},"
            + "'steps': [{'rowClick': 'entryentity', 'row': 1}, {'click': 'btnok'}]}");
        // Both the zero-deposit order and the order with a different close status are left out.
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        // R1 has the earlier business date and so comes first. Its cashier is resolved to a
        // username through the bos_user ref.
        assertEquals("R1", rows.getJSONObject(0).getString("billno"));
        assertEquals("cash1", rows.getJSONObject(0).getString("cashier"));
        // Row 1's member name comes through the ocdbd_member ref.
        assertEquals("Ann", rows.getJSONObject(1).getString("vipname"));
        // Clicking row 1 (R2, id 1) and pressing ok returns that order.
        assertEquals(1, result.getJSONObject("returned").getIntValue("id"));
    }

    @Test
    void bookingChoiceOfAMemberWithoutReservationsStaysOpenOnOk() {
        // No orders are seeded, so ok has nothing to return and the dialog stays open.
        JSONObject result = Run.script("{'entries': {'ocpos_bookchoose': {'entryentity': ['billno']}}, 'controls': {'btnok': 'Button'},"
            + "'form': 'ocpos_bookchoose', 'plugins': ['" + PKG + "choose.BookPrestoreChooseFormPlugin'], 'params': {'member': 7, 'salebranchid': 11},"
            + "'steps': [{'click': 'btnok'}]}");
        assertEquals(null, result.get("returned"));
        assertEquals(false, result.getBooleanValue("closed"));
    }

    /** Order S1 with one delivery row (3000000900, home delivery, status 2) from stock org 30, warehouse 40. */
    private static String delivery(String steps) {
        // The return rule for delivery mode 1 in status 2 allows the appointment time to change
        // but not the address. Distribution rule 1 names district 440301 with stock org 30,
        // warehouse 40 and mode 3. Rule 2 names no district and uses stock org 31 and mode 4.
        return "{'data': {'ocpos_saleorder': [{'id': 1, 'billno': 'S1', 'bizdate': '2026-12-01', 'bizorgid': 10, 'salebranchid': 11,"
            + " 'goodsentryentity': [{'id': 101, 'salesorderdelivery': [{'id': 3000000900, 'deliverymode': 1, 'deliverystatus': 2, 'deliverisdelivery': true,"
            + "  'deliverdeliverytime': '2026-12-05', 'districtid': '440300', 'address': '1 Sea Rd', 'consignee': 'Ann', 'deliverphonenumber': '139',"
            + "  'inventoryorgid': 30, 'erpstockid': 40}]}]}],"
            + " 'ocdbd_channel': [{'id': 11, 'saleorg': 10}], 'bd_admindivision': [{'id': 440301, 'fullname': 'GD_SZ'}, {'id': 440309, 'fullname': 'GD_HZ'}],"
            + " 'ocpos_returnrule': [{'id': 1, 'enable': '1', 'distributionmode': 1, 'deliverstates': 2, 'ischangeappoint': true, 'ischangeaddr': false}],"
            + " 'ococic_distributionrule': [{'id': 1, 'enable': '1', 'channel': 11, 'admindivision': 440301, 'stockorg': 30, 'warehouse': 40, 'distributionmode': 3, 'priority': 2},"
            + "  {'id': 2, 'enable': '1', 'channel': 11, 'stockorg': 31, 'warehouse': 41, 'distributionmode': 4, 'priority': 1}]},"
            + "'refs': {'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_distributionchange.salebranchid': 'ocdbd_channel'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': [], 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['deliverymode', 'deliverystatus',"
            + "  'deliverisdelivery', 'deliverdeliverytime', 'districtid', 'address', 'consignee', 'deliverphonenumber', 'inventoryorgid', 'erpstockid']}},"
            + " 'ocpos_distributionchange': {'entryentity': ['id', 'billno', 'bizdate', 'salebranchid', 'deliverydetailid', 'deliverymode', 'deliverystatus', 'newdeliverymode',"
            + "  'deliverdeliverytime', 'newdeliverytime', 'districtid', 'newdistrictid', 'newaddress', 'newfulladdress', 'newconsignee', 'newphonenumber',"
            + "  'deliverisdelivery', 'inventoryorgid', 'erpstockid']}},"
            + "'context': {'userId': 100}, 'form': 'ocpos_distributionchange', 'plugins': ['" + PKG + "DistributionChangePlugin'],"
            + "'params': {'parentformtype': '1', 'EntityNumber': 'ocpos_saleorder', 'subEntryPrimaryKeyValue': [3000000900]}, 'steps': [" + steps + "]}";
    }

    @Test
    void distributionChangeMovesTheDeliveryToTheNewAddressAndRecordsTheChange() {
        // The new district, address and time are set on delivery row 0 before confirming.
        JSONObject result = Run.script(delivery("{'set': 'newdistrictid', 'value': '440301', 'row': 0}, {'set': 'newaddress', 'value': '9 Bay Rd', 'row': 0},"
            + "{'set': 'newdeliverytime', 'value': '2026-12-08', 'row': 0}, {'op': 'doconfirm'}"));
        JSONObject controls = result.getJSONObject("controls");
        // The enable@0 keys are per-row enable states: the return rule leaves the time editable on
        // row 0 and locks the address.
        assertEquals(true, controls.getJSONObject("newdeliverytime").getBoolean("enable@0"));
        assertEquals(false, controls.getJSONObject("newaddress").getBoolean("enable@0"));
        JSONObject change = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // The first saved record is the change record, with a generated bill number, change type
        // '1' and the order's bill number.
        assertEquals("CHANGERECORD-00001", change.getString("billno"));
        assertEquals("1", change.getString("changetype"));
        assertEquals("S1", change.getString("salebillno"));
        // The new full address is the district fullname with its underscore removed, followed by
        // the street: GD_SZ becomes GDSZ.
        assertEquals("GDSZ9 Bay Rd", change.getString("newfulladdress"));
        // The second saved record is the sale order, and its delivery row is rewritten in place.
        JSONObject row = result.getJSONArray("saved").getJSONObject(1).getJSONObject("record").getJSONArray("goodsentryentity").getJSONObject(0)
            .getJSONArray("salesorderdelivery").getJSONObject(0);
        // Mode 3 comes from rule 1, the rule naming the new district; the stored time gains a
        // midnight time part.
        assertEquals(3, row.getIntValue("deliverymode"));
        assertEquals("2026-12-08 00:00:00", row.getString("deliverdeliverytime"));
        assertEquals("9 Bay Rd", row.getString("address"));
        // The returned list carries the change record, matched by id.
        assertEquals(change.getIntValue("id"), result.getJSONArray("returned").getJSONObject(0).getIntValue("id"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void distributionChangeRefusesAnAddressNoRuleServesAndAMissingDeliveryTime() {
        // District 440309 is named by no rule, so the change is refused with two notifications and
        // nothing is saved.
        JSONObject far = Run.script(delivery("{'set': 'newdistrictid', 'value': '440309', 'row': 0}, {'set': 'newaddress', 'value': '9 Bay Rd', 'row': 0},"
            + "{'set': 'newdeliverytime', 'value': '2026-12-08', 'row': 0}, {'op': 'doconfirm'}"));
        JSONArray notes = far.getJSONArray("notifications");
        assertEquals("配送明细第行当前地址超出配送范围，请修改配送地址。", notes.getJSONObject(0).getString("text"));
        assertEquals("配送明细第行当前地址超出配送范围，无法进行配送调整。", notes.getJSONObject(notes.size() - 1).getString("text"));
        assertEquals("[]", far.getString("saved"));
        // Clearing the new delivery time cancels the confirm operation with a notification.
        JSONObject undated = Run.script(delivery("{'set': 'newdeliverytime', 'value': null, 'row': 0}, {'op': 'doconfirm'}"));
        assertEquals("订单配送明细第行，请维护新配送时间", undated.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(true, undated.getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
    }

    @Test
    void distributionChangeOfANegativeSellRowTakesTheStoresOverSalePolicy() {
        // The replace calls turn the delivery row into a negative sell of goods 7 (quantity 2),
        // add the over-sale fields to the grid, and put two over-sale policies for item 7 before
        // the distribution rules: policy 5 for shop 12 and policy 6 for shop 11.
        JSONObject result = Run.script(delivery("{'set': 'newdistrictid', 'value': '440301', 'row': 0}, {'set': 'newaddress', 'value': '9 Bay Rd', 'row': 0},"
            + "{'set': 'newdeliverytime', 'value': '2026-12-09', 'row': 0}, {'op': 'doconfirm'}")
            .replace("'erpstockid': 40}", "'erpstockid': 40, 'deliveryisnegativesell': true, 'delivergoodsid': 7, 'deliversaleqty': 2}")
            .replace("'inventoryorgid', 'erpstockid']", "'inventoryorgid', 'erpstockid', 'deliveryisnegativesell', 'delivergoodsid', 'deliversaleqty', 'newoversalepolicyid', 'newoversalepolicyentryid']")
            .replace("'ococic_distributionrule':", "'ococic_oversalepolicy': [{'id': 5, 'enable': '1', 'oversaletype': '2', 'shopscope': '1', 'shopscopeentity': [{'shopid': 12}],"
                + " 'policyentity': [{'id': 50, 'item': 7, 'canoversaleqty': 9, 'exparrdate': '2026-12-07'}]}, {'id': 6, 'enable': '1', 'oversaletype': '2', 'shopscope': '1',"
                + " 'shopscopeentity': [{'shopid': 11}], 'policyentity': [{'id': 60, 'item': 7, 'canoversaleqty': 5, 'exparrdate': '2026-12-07'}]}], 'ococic_distributionrule':"));
        JSONObject change = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        // Policy 6 and its entry 60 are chosen because its shop scope lists store 11, the order's
        // store; policy 5 covers only shop 12.
        assertEquals("6 60", change.getString("oversalepolicyid") + " " + change.getString("oversalepolicyentryid"));
    }

    @Test
    void initImportTakesAValidTemplateAndHandsItToTheImporter(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // The first cell names the entity; only the good file matches the BillFormId in params.
        String good = sheet(dir, "good.xlsx", "Sale # ocpos_saleorder");
        String bad = sheet(dir, "bad.xlsx", "Sale # ocpos_other");
        // Steps run in this order: confirm with no file, upload the bad file, upload the good one,
        // download the template, then confirm again to open the importer.
        JSONObject result = Run.script("{'controls': {'btn_upload': 'Image'}, 'context': {'contextPath': 'http://localhost:8080/ierp'},"
            + "'form': 'ocpos_initimport', 'plugins': ['" + PKG + "InitImportDataFormPlugin'], 'params': {'basebilltype': 1002, 'BillFormId': 'ocpos_saleorder'},"
            + "'steps': [{'op': 'confirm'}, {'upload': 'btn_upload', 'files': ['" + bad + "']}, {'upload': 'btn_upload', 'files': ['" + good + "']},"
            + " {'op': 'downloadtpl'}, {'op': 'confirm'}]}");
        // The first two notifications come from the early confirm and from the rejected bad
        // template.
        assertEquals("请上传数据文件后再操作。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("数据模板格式错误，请上传正确格式的数据模板。", result.getJSONArray("notifications").getJSONObject(1).getString("text"));
        assertEquals("初始化预订开单", Run.text(result, "title"));
        // Only the accepted good file's name reaches the model.
        assertEquals("good.xlsx", result.getJSONObject("model").getString("name"));
        // The download link starts with the context path followed by the export path, the template
        // id and the form id.
        assertTrue(result.getJSONArray("downloads").getString(0).startsWith("http://localhost:8080/ierp/form/export.do?templateid=1168092927243617280&formid=ocpos_saleorder"));
        JSONObject importer = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("bos_importing", importer.getString("formId"));
        // The importer gets the uploaded file's path as Url and save as its save operation.
        assertEquals(good, importer.getJSONObject("params").getString("Url"));
        assertEquals("save", importer.getJSONObject("params").getString("OpSave"));
    }

    /** A template: the entity in its first row, a header row, then data rows 2, 3 and 5. */
    private static String sheet(java.nio.file.Path dir, String name, String entity) throws Exception {
        // Each array index is a row number and a row is created only for a non-null entry, so row
        // 4 does not exist at all.
        java.nio.file.Path file = dir.resolve(name);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
            String[] cells = {entity, "billno", "S1", "S1", null, "S2"};
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    sheet.createRow(i).createCell(0).setCellValue(cells[i]);
                }
            }
            // Closing the try block closes both the workbook and the stream, so the file is
            // complete before its path is returned.
            book.write(out);
        }
        return file.toString();
    }

    /** Gifts for an order of Tea (seq 1, chosen, delivered to Ann) and Cup; the store's gift value control is given. */
    private static String gifts(String control, String steps) {
        // Tea is inlined into two params values that are JSON strings, which is why it uses
        // escaped double quotes.
        String tea = "{\"seq\": 1, \"goodsid\": 501, \"salesorderdelivery\": [{\"districtid\": \"440300\", \"address\": \"1 Sea Rd\", \"consignee\": \"Ann\"}]}";
        // Goods 502 is a delivery item and 503 is disabled. The store parameter nogiftvaluecontrol
        // takes the control argument ('1', '2' or '3' in these tests).
        return "{'data': {'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cup', 'isdelivery': true}, {'id': 503, 'name': 'Old', 'enable': '0'}],"
            + " 'ocdbd_channel': [{'id': 11}], 'bos_org': [{'id': 10}], 'ocpos_store_sysparam': [{'id': 1, 'org': 10, 'branch': 11, 'nogiftvaluecontrol': '" + control + "'}]},"
            + "'refs': {'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_manualsend.goodsid': 'ocdbd_iteminfo', 'ocpos_manualsend.salebranchid': 'ocdbd_channel',"
            + " 'ocpos_manualsend.bizorgid': 'bos_org', 'itemsInfoEdit.goodsid': 'ocdbd_iteminfo'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['seq', 'goodsid'], 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['districtid', 'address', 'consignee']}},"
            + " 'ocpos_manualsend': {'goodsentryentity': ['goodsid', 'saleqty', 'giftprice', 'salegoods', 'sendgoodsseq', 'customeraddress', 'customername', 'data']}},"
            + "'parent': {'form': 'ocpos_saleorder', 'kind': 'bill'}, 'controls': {'btnok': 'Button', 'barcode': 'BasedataEdit'},"
            + "'form': 'ocpos_manualsend', 'plugins': ['" + PKG + "ManualSendGoodsPlugin'], 'params': {'salebranchid': 11, 'bizorgid': 10, 'basebilltype': 1001,"
            + " 'currencyid': 7, 'goodsentryentity': '[" + tea + ", {\"seq\": 2, \"goodsid\": 502}]', 'goodsselectentity': '[" + tea + "]'}, 'steps': [" + steps + "]}";
    }

    /**
     * Goods 502 is chosen on row 0, then the item input form closes with SUCCESS for index 0 at
     * gift price 0. Its nested data string holds delivery mode 3, and ok follows.
     */
    private static final String GIFT = "{'set': 'goodsid', 'value': 502, 'row': 0}, {'closed': 'itemsInfoEdit', 'recordIn': ['data'], 'data': {'status': 'SUCCESS', 'index': 0,"
        + " 'data': {'goodsid': 502, 'saleqty': 2, 'giftprice': 0, 'data': '{\"deliverymode\": 3}'}}}, {'click': 'btnok'}";

    @Test
    void manualGiftIsEnteredForTheChosenGoodsAndReturnedWithItsDelivery() {
        // Under control '2' a gift with no value needs a confirmation, which is answered Yes.
        JSONObject result = Run.script(gifts("2", GIFT + ", {'confirm': 'nogiftvaluecontrol', 'result': 'Yes'}"));
        // The input form opened for row 0 receives the goods name, its delivery flag, and the
        // customer from Tea's delivery row.
        JSONObject input = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_itemsinfoedit", input.getString("formId"));
        assertEquals("Cup", input.getJSONObject("params").getString("goodsname"));
        assertEquals(true, input.getJSONObject("params").getBoolean("isdelivery"));
        assertEquals("Ann", input.getJSONObject("params").getString("customername"));
        assertTrue(result.getJSONArray("confirms").getJSONObject(0).getString("message").contains("赠品无法获取赠品价值，请确认是否继续赠送？"));
        JSONObject gift = result.getJSONArray("returned").getJSONObject(0);
        assertEquals("SUCCESS", gift.getString("status"));
        assertEquals("Cup", gift.getJSONObject("data").getJSONObject("goodsid").getString("name"));
        // The gift is tied to the chosen goods Tea, by name and by its seq 1 as a string, and
        // takes Tea's delivery address.
        assertEquals("Tea", gift.getJSONObject("data").getString("salegoods"));
        assertEquals("1", gift.getJSONObject("data").getString("sendgoodsseq"));
        assertEquals("1 Sea Rd", gift.getJSONObject("data").getString("customeraddress"));
        // The nested data string is parsed into the returned salesorderdelivery, giving mode 3.
        assertEquals(3, gift.getJSONObject("salesorderdelivery").getIntValue("deliverymode"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void aGiftWithoutValueIsRefusedWhenTheStoreForbidsItAsIsADisabledGoods() {
        // Control '3' refuses the valueless gift with a notification and keeps the dialog open.
        JSONObject refused = Run.script(gifts("3", GIFT));
        assertTrue(refused.getJSONArray("notifications").getJSONObject(0).getString("text").contains("赠品无法获取赠品价值，不允许进行赠送。"));
        assertEquals(false, refused.getBooleanValue("closed"));
        // A disabled goods is refused by name as soon as it is set, and no input form is opened.
        JSONObject disabled = Run.script(gifts("1", "{'set': 'goodsid', 'value': 503, 'row': 0}"));
        assertEquals("商品Old已禁用。", disabled.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("[]", disabled.getString("forms"));
        // ok with no gift entered closes the dialog without a return value.
        JSONObject none = Run.script(gifts("1", "{'click': 'btnok'}"));
        assertEquals(null, none.get("returned"));
        assertTrue(none.getBooleanValue("closed"));
    }
}
