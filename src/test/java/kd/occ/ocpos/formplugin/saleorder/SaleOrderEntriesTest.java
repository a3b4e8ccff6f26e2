/*
 * Exercises the sale order entry plugins. The goods entry plugin handles row amounts, ticket
 * sharing, bill totals, deletes and deposits; the final entry plugin computes the receivable from
 * final-payment rows; the delivery entry plugin covers delivery rows, logistics, return pickup and
 * serial numbers. The bill helper builds one script for any form and plugin, goods wraps it around
 * a fixed two-row order, and delivery builds a larger script of stores, stock, statuses and
 * delivery orders. Assertions read the model, notifications, control states, opened forms and the
 * records saved during the run.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The sale order's goods, final-payment and delivery entries: row amounts, bill totals and the rows that follow goods rows. */
class SaleOrderEntriesTest {

    /**
     * Plugins are named relative to this package, as entity.SalesOrderGoodsEntryEdit.
     */
    private static final String PKG = "kd.occ.ocpos.formplugin.saleorder.edit.";

    /** Sale order 1 of bill type 1001 (retail) unless the order given says otherwise; saler 31 works in department 40. */
    static JSONObject bill(String form, String order, String data, String plugin, String steps) {
        // The form name is spliced into the data key, refs and entries, so the same tables serve
        // the order, return and exchange forms. The data argument must start with a comma because
        // it is appended after the bill types. Every listed bill type exists, so any basebilltype
        // an order names resolves, and four fields are declared as decimal edit controls.
        return Run.script("{'data': {'" + form + "': [" + order + "], 'ocdbd_channeluser': [{'id': 31, 'sysuser': 100, 'name': 'Saler Li'}],"
            + "'bos_user': [{'id': 100, 'entryentity': [{'dpt': 40}]}], 'bos_adminorg': [{'id': 40, 'name': 'Front desk'}],"
            + "'bos_billtype': [{'id': 1001}, {'id': 1002}, {'id': 1004}, {'id': 1007}, {'id': 1008}, {'id': 1010}, {'id': 1011}]" + data + "},"
            + "'refs': {'" + form + ".basebilltype': 'bos_billtype', '" + form + ".saler': 'ocdbd_channeluser', '" + form + ".goodssaler': 'ocdbd_channeluser', '" + form + ".saledepartment': 'bos_adminorg',"
            + " 'bos_user.dpt': 'bos_adminorg', '" + form + ".goodsid': 'ocdbd_iteminfo', '" + form + ".unit': 'bd_measureunits', 'ocdpm_promote.item': 'ocdbd_iteminfo',"
            + " '" + form + ".distributionmode': 'ocdbd_distributionmode', '" + form + ".salebranchid': 'ocdbd_channel',"
            + " '" + form + ".baseunit': 'bd_measureunits', '" + form + ".materielid': 'bd_material'},"
            + "'entries': {'" + form + "': {'goodsentryentity': ['seq', 'goodsid', 'retailprice', 'saleqty', 'discountrate', 'discountprice', 'manualdiscount',"
            + " 'deposit', 'balamount', 'isbook', 'ispresent', 'goodssaler', 'unit', 'baseunit', 'baseunitqty', 'channelstocktypeid', 'deliverytime',"
            + " 'distributionmode', 'isdelivery', 'materielid', 'keeperid'],"
            + " 'useticketentity': ['utgoodsseq', 'utpayamount'],"
            + " 'ticketsendentity': ['goodsseq'], 'arentryentity': ['arentryamount'], 'promotionentity': ['promotionid', 'execute', 'promotiongoodseq'],"
            + " 'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['deliversaleqty', 'deliverdeliverytime']}}},"
            + "'controls': {'manualdiscount': 'DecimalEdit', 'discountrate': 'DecimalEdit', 'deposit': 'DecimalEdit', 'saleqty': 'DecimalEdit'},"
            + "'context': {'userId': 100}, 'form': '" + form + "', 'kind': 'bill', 'pk': 1, 'plugins': ['" + PKG + plugin + "'],"
            + "'steps': [" + steps + "]}");
    }

    /** Two goods rows (2 x 50 of goods 501, 1 x 30 of 502), a ticket of 8 used on both, and a promotion for each goods. */
    private static JSONObject goods(String steps) {
        // The seq values 1 and 2 are what utgoodsseq, goodsseq and promotiongoodseq point at, so a
        // delete must renumber those references; only promotion 91 is marked to execute.
        return bill("ocpos_saleorder", "{'id': 1, 'basebilltype': 1001, 'saler': 31, 'goodsentryentity': ["
            + "{'seq': 1, 'goodsid': 501, 'retailprice': 50, 'saleqty': 2}, {'seq': 2, 'goodsid': 502, 'retailprice': 30, 'saleqty': 1}],"
            + "'useticketentity': [{'utgoodsseq': '1,2', 'utpayamount': 8}], 'ticketsendentity': [{'goodsseq': '2'}],"
            + "'promotionentity': [{'promotionid': 91, 'execute': true, 'promotiongoodseq': '1'}, {'promotionid': 92, 'promotiongoodseq': '2'}]}",
            ", 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cake'}], 'ocdpm_promote': [{'id': 91, 'billstatus': 'C',"
            + " 'itementity': [{'item': 501}]}, {'id': 92, 'billstatus': 'C', 'itementity': [{'item': 502}]}]",
            "entity.SalesOrderGoodsEntryEdit", steps);
    }

    /** The first notification shown. */
    private static String tip(JSONObject result) {
        return result.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    /** A delivery row of the first goods row. */
    private static JSONObject deliveryRow(JSONObject result, int row) {
        // Always looks under the first goods row.
        return result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery").getJSONObject(row);
    }

    /** The record of the entity that the run saved. */
    private static JSONObject saved(JSONObject result, String entity) {
        // A run may save several entities; the first record of the wanted one is returned, and
        // finding none fails the test.
        JSONArray saved = result.getJSONArray("saved");
        for (int i = 0; i < saved.size(); i++) {
            if (entity.equals(saved.getJSONObject(i).getString("entity"))) {
                return saved.getJSONObject(i).getJSONObject("record");
            }
        }
        throw new AssertionError("nothing saved of " + entity);
    }

    private static double amount(JSONObject row, String key) {
        // fastjson gives 0.0 for a missing key, so an absent amount reads as zero.
        return row.getDoubleValue(key);
    }

    @Test
    void aDiscountRateRecomputesTheRowSharesTheTicketAndTotalsTheBill() {
        // Row 0 at 80 percent gives 50 x 0.8 = 40 a unit and 80 for the row, while amount keeps
        // the undiscounted 2 x 50 = 100.
        JSONObject model = goods("{'set': 'discountrate', 'value': 80, 'row': 0}").getJSONObject("model");
        JSONArray rows = model.getJSONArray("goodsentryentity");
        JSONObject first = rows.getJSONObject(0);
        assertEquals(40.0, amount(first, "discountprice"));
        assertEquals(100.0, amount(first, "amount"));
        // the ticket's 8 is shared 80 : 30 over the two rows
        assertEquals(5.82, amount(first, "coupondiscount"));
        // 80 - 5.82 = 74.18, which over 2 units is 37.09; row 1 takes the other 2.18, so 30 - 2.18
        // = 27.82.
        assertEquals(74.18, amount(first, "balamount"));
        assertEquals(37.09, amount(first, "realprice"));
        assertEquals(27.82, amount(rows.getJSONObject(1), "balamount"));
        // 130 is 100 + 30 before discount and 102 is 74.18 + 27.82; the 28 between them is the
        // discount, and the receivable equals the balance.
        assertEquals(130.0, amount(model, "sumamount"));
        assertEquals(102.0, amount(model, "sumbalamount"));
        assertEquals(28.0, amount(model, "sumdiscount"));
        assertEquals(102.0, amount(model, "receivableamount"));
    }

    @Test
    void aStockTypeRepricesTheRowADeliveryTimeReachesItsDeliveryRowsAndANewUnitConvertsTheQuantity() {
        // One row of goods 501, quantity 2 in unit 1 with 24 base units, and two delivery rows.
        // The item's retailprice is 20. Unit 2 converts to unit 1 as 12 for material 302 but as 6
        // for the row's material 301. The steps set the stock type, then the delivery time, then
        // unit 2.
        JSONObject model = bill("ocpos_saleorder", "{'id': 1, 'basebilltype': 1001, 'goodsentryentity': [{'goodsid': 501, 'saleqty': 2,"
            + " 'unit': 1, 'baseunit': 1, 'materielid': 301, 'baseunitqty': 24, 'salesorderdelivery': [{'deliversaleqty': 2}, {'deliversaleqty': 0}]}]}",
            ", 'ocdbd_iteminfo': [{'id': 501, 'retailprice': 20}], 'bd_measureunits': [{'id': 1}, {'id': 2}], 'bd_material': [{'id': 301}],"
            + " 'bd_measureunitconv': [{'id': 1, 'material': 302, 'srcunit': 2, 'desunit': 1, 'numerator': 12, 'denominator': 1},"
            + " {'id': 2, 'material': 301, 'srcunit': 2, 'desunit': 1, 'numerator': 6, 'denominator': 1}]", "entity.SalesOrderGoodsEntryEdit",
            "{'set': 'channelstocktypeid', 'value': 9, 'row': 0}, {'set': 'deliverytime', 'value': '2026-12-20', 'row': 0},"
            + "{'set': 'unit', 'value': 2, 'row': 0}").getJSONObject("model");
        JSONObject row = model.getJSONArray("goodsentryentity").getJSONObject(0);
        // Setting the stock type prices the row at the item's 20, giving 2 x 20 = 40.
        assertEquals(20.0, amount(row, "discountprice"));
        assertEquals(40.0, amount(model, "sumamount"));
        for (int i = 0; i < 2; i++) {
            // Both delivery rows take the goods row's delivery time with a midnight time part,
            // including the row with quantity 0.
            assertEquals("2026-12-20 00:00:00", row.getJSONArray("salesorderdelivery").getJSONObject(i).getString("deliverdeliverytime"));
        }
        // 24 pieces are 4 boxes of 6: the row material's own conversion, not another material's box of 12
        assertEquals(4, row.getIntValue("saleqty"));
    }

    @Test
    void aDeliveryModeOnAGoodsRowChecksItsStock() {
        // A row of 3 unbooked units of material 601, kept by org 20, against a real balance of 2
        // in warehouse 72; setting distribution mode 5 triggers the stock check.
        JSONObject result = bill("ocpos_saleorder", "{'id': 1, 'basebilltype': 1001, 'salebranchid': 11, 'goodsentryentity': [{'goodsid': 501,"
            + " 'saleqty': 3, 'isbook': false, 'materielid': 601, 'keeperid': 20}]}", ", 'ocdbd_channel': [{'id': 11}],"
            + " 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}], 'ocdbd_distributionmode': [{'id': 5}], 'bd_material': [{'id': 601}],"
            + " 'im_inv_realbalance': [{'id': 1, 'material': 601, 'org': 20, 'warehouse': 72, 'qty': 2}]", "entity.SalesOrderGoodsEntryEdit",
            "{'set': 'distributionmode', 'value': 5, 'row': 0}");
        // 3 wanted against 2 available gives the shortage notice naming the available 2.
        assertEquals("Tea库存不足，可用库存2。", tip(result));
        assertEquals(true, result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0).getBoolean("isdelivery"));
        // The row is marked for delivery and its stockid is disabled; enable@0 is that control's
        // state for row 0.
        assertEquals(false, result.getJSONObject("controls").getJSONObject("stockid").getBoolean("enable@0"));
    }

    @Test
    void deletingAGoodsRowRenumbersTheRowsTiedToItAndAnAddedRowTakesTheSaler() {
        // Deletes row 0 (goods 501), then adds a fresh goods row.
        JSONObject result = goods("{'op': 'deleteentry', 'entry': 'goodsentryentity', 'rows': [0]}, {'addRow': 'goodsentryentity'}");
        JSONObject model = result.getJSONObject("model");
        // The ticket sent on old row 2 follows it to row 1.
        assertEquals("1", model.getJSONArray("ticketsendentity").getJSONObject(0).getString("goodsseq"));
        // the ticket was used on the deleted row too, so its use goes
        assertTrue(model.getJSONArray("useticketentity").isEmpty());
        // the promotion of the deleted goods goes, the other one follows its goods to row 1
        JSONArray promotions = model.getJSONArray("promotionentity");
        assertEquals(1, promotions.size());
        assertEquals(92, promotions.getJSONObject(0).getIntValue("promotionid"));
        assertEquals("1", promotions.getJSONObject(0).getString("promotiongoodseq"));
        JSONArray rows = model.getJSONArray("goodsentryentity");
        // Only the 1 x 30 of goods 502 remains, and with the ticket use gone nothing is taken off
        // it.
        assertEquals(30.0, amount(model, "receivableamount"));
        JSONObject added = rows.getJSONObject(1);
        // The new row takes the header saler 31 and the department 40 that bos_user gives user
        // 100.
        assertEquals("Saler Li", added.getJSONObject("goodssaler").getString("name"));
        assertEquals("Front desk", added.getJSONObject("saledepartment").getString("name"));
        // Focus moves to the goods field so the new row can be filled in.
        assertEquals(true, result.getJSONObject("controls").getJSONObject("goodsid").getBoolean("focus"));
    }

    @Test
    void deletingTheMainRowsOfAReturnTakesTheirGiftsAndKeepsTheTicketOnTheRowLeft() {
        // A return of six rows: rows 1 and 3 are goods 501, row 2 is a gift of type 2 tied by
        // promoteseq 1, rows 4 and 5 are gifts of type 3, and row 6 is plain goods 502. Sent goods
        // are tied to row 1 and a ticket to row 6. Deleting rows 1 and 3 takes all four gifts with
        // them.
        JSONObject result = bill("ocpos_saleorder_return", "{'id': 1, 'basebilltype': 1010, 'goodsentryentity': ["
            + "{'seq': 1, 'goodsid': 501}, {'seq': 2, 'goodsid': 502, 'ispresent': true, 'gifttype': '2', 'promoteseq': 1},"
            + " {'seq': 3, 'goodsid': 501}, {'seq': 4, 'goodsid': 502, 'ispresent': true, 'gifttype': '3'},"
            + " {'seq': 5, 'goodsid': 502, 'ispresent': true, 'gifttype': '3'}, {'seq': 6, 'goodsid': 502}],"
            + "'goodsendentity': [{'seq': 1, 'sendgoodsseq': '1'}], 'ticketsendentity': [{'goodsseq': '6'}]}",
            ", 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'}, {'id': 502, 'name': 'Cake'}]",
            "entity.SalesOrderGoodsEntryEdit", "{'op': 'deleteentry', 'entry': 'goodsentryentity', 'rows': [0, 2]}");
        JSONObject model = result.getJSONObject("model");
        assertEquals(1, model.getJSONArray("goodsentryentity").size());
        // Row 6 is the one left, so it becomes row 1 and the ticket's goodsseq moves from 6 to 1.
        assertEquals("1", model.getJSONArray("ticketsendentity").getJSONObject(0).getString("goodsseq"));
    }

    @Test
    void discountsAndDepositsOutsideTheRowsAmountAreRefused() {
        // Row 1 takes only 30, so a manual discount of 500 is refused and the 5 that follows is
        // kept.
        JSONObject result = goods("{'set': 'manualdiscount', 'value': 500, 'row': 1}, {'set': 'manualdiscount', 'value': 5, 'row': 1}");
        assertEquals("手工折扣不能大于实收金额。", tip(result));
        JSONObject row = result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(1);
        assertEquals(5.0, amount(row, "manualdiscount"));
        // the ticket's 8 is now shared 100 : 25
        assertEquals(1.6, amount(row, "coupondiscount"));
        // 8 x 25 / 125 = 1.6 goes to this row, so 30 - 5 - 1.6 = 23.4.
        assertEquals(23.4, amount(row, "balamount"));
        // a booked row: its deposit must lie within what the row takes
        result = bill("ocpos_saleorder", "{'id': 1, 'basebilltype': 1002, 'goodsentryentity': [{'retailprice': 100, 'saleqty': 1, 'isbook': true}]}", "",
            "entity.SalesOrderGoodsEntryEdit", "{'set': 'discountrate', 'value': 100, 'row': 0}, {'set': 'deposit', 'value': 150, 'row': 0},"
            + "{'set': 'deposit', 'value': 30, 'row': 0}");
        // The booked row of type 1002 takes 100 at rate 100, so a deposit of 150 is refused and 30
        // is kept. The final payment is 100 - 30 = 70, the deposit scale is 30 out of 100, and the
        // bill's receivable is only the deposit of 30.
        assertEquals("定金不能大于实收金额。", tip(result));
        row = result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0);
        assertEquals(70.0, amount(row, "finalpayment"));
        assertEquals(30.0, amount(row, "depositscale"));
        assertEquals(30.0, amount(result.getJSONObject("model"), "receivableamount"));
    }

    @Test
    void aDepositChangeOnAPaidBillWaitsForTheUsersAnswer() {
        // 20 has already been received on this booked order, whose deposit is 20, so a new deposit
        // waits on the depositChange confirm before it takes effect.
        String order = "{'id': 1, 'basebilltype': 1002, 'totalrealamount': 20, 'goodsentryentity': [{'retailprice': 100, 'saleqty': 1,"
            + " 'discountprice': 100, 'discountrate': 100, 'balamount': 100, 'isbook': true, 'deposit': 20}]}";
        JSONObject result = bill("ocpos_saleorder", order, "", "entity.SalesOrderGoodsEntryEdit",
            "{'set': 'deposit', 'value': 40, 'row': 0}, {'confirm': 'depositChange', 'result': 'No'}");
        assertEquals("depositChange", result.getJSONArray("confirms").getJSONObject(0).getString("callback"));
        // Answering No restores the old deposit of 20.
        assertEquals(20.0, amount(result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0), "deposit"));
        result = bill("ocpos_saleorder", order, "", "entity.SalesOrderGoodsEntryEdit",
            "{'set': 'deposit', 'value': 40, 'row': 0}, {'confirm': 'depositChange', 'result': 'Yes'}");
        JSONObject row = result.getJSONObject("model").getJSONArray("goodsentryentity").getJSONObject(0);
        // Answering Yes takes 40: the final payment becomes 100 - 40 = 60 and the bill's deposit
        // amount 40.
        assertEquals(60.0, amount(row, "finalpayment"));
        assertEquals(40.0, amount(result.getJSONObject("model"), "depositamount"));
    }

    @Test
    void bookedRowsOfAReturnCannotBeDeletedAlone() {
        // A booked return row and a plain one, both with quantity -1; deleting the booked row
        // alone is refused, while deleting both at once goes through.
        JSONObject result = bill("ocpos_saleorder_return", "{'id': 1, 'basebilltype': 1010, 'biztype': 'R', 'goodsentryentity': ["
            + "{'seq': 1, 'isbook': true, 'retailprice': 10, 'saleqty': -1}, {'seq': 2, 'retailprice': 5, 'saleqty': -1}]}", "",
            "entity.SalesOrderGoodsEntryEdit", "{'op': 'deleteentry', 'entry': 'goodsentryentity', 'rows': [0]},"
            + "{'op': 'deleteentry', 'entry': 'goodsentryentity', 'rows': [0, 1]}");
        assertEquals("第1行退货的是预订商品，不允许删除。", tip(result));
        assertEquals(true, result.getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
        // The second delete, holding both rows, empties the entry.
        assertTrue(result.getJSONObject("model").getJSONArray("goodsentryentity").isEmpty());
    }

    @Test
    void finalPaymentRowsMakeTheReceivable() {
        // Bill type 1004 with one goods row of balance 90 and final-payment rows of 30 and 20.
        String order = "{'id': 1, 'basebilltype': 1004, 'goodsentryentity': [{'amount': 100, 'balamount': 90}],"
            + " 'arentryentity': [{'arentryamount': 30}, {'arentryamount': 20}]}";
        JSONObject model = bill("ocpos_saleorder", order, "", "entity.SalesOrderFinalEntryEdit", "{'set': 'arentryamount', 'value': 20.5, 'row': 0}")
            .getJSONObject("model");
        // Row 0 is set to 20.5, so the receivable is 20.5 + 20 = 40.5.
        assertEquals(40.5, amount(model, "receivableamount"));
        model = bill("ocpos_saleorder", order, "", "entity.SalesOrderFinalEntryEdit", "{'op': 'deleteentry', 'entry': 'arentryentity', 'rows': [1]}")
            .getJSONObject("model");
        // After deleting the 20 row only 30 is receivable, while the goods balance stays 90.
        assertEquals(30.0, amount(model, "receivableamount"));
        assertEquals(90.0, amount(model, "sumbalamount"));
    }

    /**
     * Order 1 with a goods row whose delivery row 100 waits and has delivery order 6; the user may pick up returns. Status B: the
     * order is not audited, N: the user may not pick up, S: the row's material needs serial numbers.
     */
    private static JSONObject delivery(String form, String status, String steps) {
        String f = "'" + form + ".";
        // Return forms start their delivery row at the status numbered R000 and other forms at
        // F000, as the ococic_deliverstatus rows below show.
        long waiting = form.endsWith("return") ? 1026080127278495744L : 1026065142993238016L;
        // Store 11's default warehouse 71 maps to ERP warehouse 72 of org 20, which holds 1 unit
        // of material 601. Delivery order 6 has one entry tied to delivery row 100, and a convert
        // rule copies its billno to the outbound bill. The status argument only switches the
        // billstatus, the serial flag and the return pickup permission item. Keeper and owner
        // types default to bos_org.
        return Run.script("{'data': {'" + form + "': [{'id': 1, 'basebilltype': 1001, 'billstatus': '" + (status.equals("B") ? "B" : "C") + "', 'salebranchid': 11,"
            + " 'member': 61, 'admindivisionid': '81', 'customeraddress': '1 Main St', 'goodsentryentity': [{'id': 10, 'goodsid': 501,"
            + " 'operationmodel': '0', 'materielid': 601, 'materialinv': 801, 'salesorderdelivery': [{'id': 100, 'deliversaleqty': 2, 'deliverystatus': " + waiting + "}]}]}],"
            + "'bd_materialinventoryinfo': [{'id': 801, 'enableserial': " + status.equals("S") + "}], 'perm_userperm': [{'id': 1, 'user': 100,"
            + " 'entity': 'ocpos_saleorder_return', 'permitem': '" + (status.equals("N") ? "" : "1Q4=9KRO17MN") + "'}],"
            + "'ocdbd_iteminfo': [{'id': 501, 'name': 'Sofa'}], 'ocdbd_channel': [{'id': 11, 'saleorg': 20}], 'bos_org': [{'id': 20, 'functions': '05'}],"
            + "'ocdbd_user': [{'id': 61, 'name': 'Ann', 'telephone': '0755-1234567'}], 'bd_admindivision': [{'id': 81, 'fullname': 'Shenzhen '}],"
            + "'ococic_deliverstatus': [{'id': 1026065142993238016, 'number': 'F000'}, {'id': 1026065142993238018, 'number': 'F001'}, {'id': 5, 'number': 'F003'},"
            + " {'id': 1026080127278495744, 'number': 'R000'}, {'id': 1026080127278495745, 'number': 'R001'}],"
            + "'ocdbd_distributionmode': [{'id': 926601071999218688}, {'id': 926601157210585088}],"
            + "'ococic_warehouse': [{'id': 71, 'ownerchannelid': 11, 'isdefault': true, 'erpstockorgid': 20, 'erpwarehouseid': 72}],"
            + "'bd_warehouse': [{'id': 72}], 'bos_billtype': [{'id': 1001}],"
            + "'im_inv_realbalance': [{'id': 1, 'material': 601, 'org': 20, 'warehouse': 72, 'qty': 1}],"
            + "'ocococ_deliveryorder': [{'id': 6, 'billno': 'D1', 'entryentity': [{'id': 51, 'corebillentryid': 100}]}],"
            + "'botp_convertrule': [{'id': 1, 'source': 'ocococ_deliveryorder', 'target': 'im_saloutbill', 'fields': {'billno': 'billno'}}]},"
            + "'refs': {" + f + "goodsid': 'ocdbd_iteminfo', " + f + "delivergoodsid': 'ocdbd_iteminfo', " + f + "salebranchid': 'ocdbd_channel',"
            + f + "member': 'ocdbd_user', " + f + "districtid': 'bd_admindivision', " + f + "deliverystatus': 'ococic_deliverstatus',"
            + f + "deliverymode': 'ocdbd_distributionmode', " + f + "deliverykeeper': 'bos_org', " + f + "deliveryowner': 'bos_org',"
            + " 'ocdbd_channel.saleorg': 'bos_org', 'ococic_warehouse.erpstockorgid': 'bos_org', " + f + "inventoryorgid': 'bos_org',"
            + " 'ococic_warehouse.erpwarehouseid': 'bd_warehouse', " + f + "erpstockid': 'bd_warehouse', " + f + "basebilltype': 'bos_billtype',"
            + f + "materialinv': 'bd_materialinventoryinfo', 'ocococ_deliveryorder.deliverystatus': 'ococic_deliverstatus'},"
            + "'entries': {'" + form + "': {'goodsentryentity': ['goodsid', 'materielid'], 'salesorderdelivery': {'parent': 'goodsentryentity',"
            + " 'fields': ['deliversaleqty', 'deliverymode', 'deliverystatus', 'deliverykeepertype', 'deliveryownertype', 'deliverymaterial']}}},"
            + "'fields': {'" + form + "': {'deliverykeepertype': {'default': 'bos_org'}, 'deliveryownertype': {'default': 'bos_org'}}},"
            + "'context': {'userId': 100, 'orgId': 20}, 'form': '" + form + "', 'kind': 'bill', 'pk': 1,"
            + "'plugins': ['" + PKG + "entity.SalesOrderDeliveryEntryEdit'], 'steps': [" + steps + "]}");
    }

    @Test
    void aNewDeliveryRowFollowsItsGoodsRowAndSelfPickupTakesTheStoresStock() {
        // Adds a delivery row under goods row 0, then sets the first distribution mode, material
        // 601 and quantity 3 on it.
        JSONObject result = delivery("ocpos_saleorder", "C", "{'addRow': 'salesorderdelivery', 'parentRow': 0},"
            + "{'set': 'deliverymode', 'value': 926601071999218688, 'row': 1, 'parentRow': 0}, {'set': 'deliverymaterial', 'value': 601, 'row': 1, 'parentRow': 0},"
            + "{'set': 'deliversaleqty', 'value': 3, 'row': 1, 'parentRow': 0}");
        JSONObject row = deliveryRow(result, 1);
        // The new row copies the goods from its parent row and the consignee and phone from member
        // 61. The phone keeps only the part after the hyphen, and the address joins the division's
        // fullname with the customer address.
        assertEquals("Sofa", row.getJSONObject("delivergoodsid").getString("name"));
        assertEquals("Ann", row.getString("consignee"));
        assertEquals("1234567", row.getString("deliverphonenumber"));
        assertEquals("Shenzhen 1 Main St", row.getString("fulladdress"));
        // Keeper and owner are org 20, the store's sales org.
        assertEquals(20, row.getJSONObject("deliverykeeper").getIntValue("id"));
        assertEquals(20, row.getJSONObject("deliveryowner").getIntValue("id"));
        // self pickup: picked-up status and the store's default stock
        assertEquals("F003", row.getJSONObject("deliverystatus").getString("number"));
        // Warehouse 72 comes from the store's default warehouse; 3 asked against 1 in stock gives
        // the shortage notice for row 2, the 1-based number of the new row.
        assertEquals(72, row.getJSONObject("erpstockid").getIntValue("id"));
        assertEquals("第2行配送库存不足，可用库存1。", tip(result));
    }

    @Test
    void aNewDeliveryRowWaitsForDeliveryAndTakesItsLogistics() {
        // A new row starts waiting for delivery (F000), and the delivery operation on it opens the
        // logistics form.
        JSONObject result = delivery("ocpos_saleorder", "C", "{'addRow': 'salesorderdelivery', 'parentRow': 0},"
            + "{'select': 'salesorderdelivery', 'rows': [1]}, {'op': 'delivery'}");
        assertEquals("F000", deliveryRow(result, 1).getJSONObject("deliverystatus").getString("number"));
        assertEquals("ocpos_logisticsinfo", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
    }

    @Test
    void recordedLogisticsShipTheRowDownstreamAndPushTheOutboundBill() {
        // Runs delivery on the existing row 100, then closes the logistics form reporting success.
        JSONObject result = delivery("ocpos_saleorder", "C", "{'select': 'salesorderdelivery', 'rows': [0]}, {'op': 'delivery'},"
            + "{'closed': 'ocpos_logisticsinfo', 'data': {'isSuccess': true}}");
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_logisticsinfo", form.getString("formId"));
        // The logistics form gets the delivery row id 100 as subentryid.
        assertEquals(100, form.getJSONObject("params").getIntValue("subentryid"));
        JSONObject row = deliveryRow(result, 0);
        assertEquals("F001", row.getJSONObject("deliverystatus").getString("number"));
        assertEquals("B", row.getString("signstatus"));
        // The delivery order entry tied to row 100 moves to F001 as well, and the convert rule
        // pushes an outbound bill carrying the delivery order's billno D1, saved with status C.
        JSONObject order = saved(result, "ocococ_deliveryorder").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("F001", order.getJSONObject("deliverystatus").getString("number"));
        assertEquals("D1", saved(result, "im_saloutbill").getString("billno"));
        assertEquals("C", saved(result, "im_saloutbill").getString("billstatus"));
    }

    @Test
    void logisticsNeedAnAuditedBillAWaitingRowAndThePickupRight() {
        String select = "{'select': 'salesorderdelivery', 'rows': [0]}, ";
        // Each case breaks one condition: an unaudited bill (status B, with the operation key in
        // the message), an exchange row that is not waiting for pickup, a return user without the
        // pickup right (status N), and a row with no logistics record to show.
        assertEquals("单据未审核，无法进行delivery操作。", tip(delivery("ocpos_saleorder", "B", select + "{'op': 'delivery'}")));
        assertEquals("当前商品发货状态不是待取货，无需填写物流信息。", tip(delivery("ocpos_salechange", "C", select + "{'op': 'receive'}")));
        assertEquals("当前账号无退货取件权限，请联系管理员授权。", tip(delivery("ocpos_saleorder_return", "N", select + "{'op': 'receive'}")));
        assertEquals("未查到当前配送行对应物流信息。", tip(delivery("ocpos_saleorder", "C", select + "{'op': 'getlogisticsinfo'}")));
    }

    @Test
    void aReturnPickupIsRecordedOnTheReturnAndItsDeliveryOrder() {
        // Receive on the return's row 100 opens the pickup form with the row id list, and closing
        // it with a pickup man records that name.
        JSONObject result = delivery("ocpos_saleorder_return", "C", "{'select': 'salesorderdelivery', 'rows': [0]}, {'op': 'receive'},"
            + "{'closed': 'returnpickup', 'record': {'pickupman': 'Bob'}}");
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_fillpickupinfo", form.getString("formId"));
        assertEquals("[100]", form.getJSONObject("params").getString("id"));
        JSONObject order = saved(result, "ocococ_deliveryorder").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("R001", order.getJSONObject("deliverystatus").getString("number"));
        assertEquals("Bob", order.getString("pickupman"));
        // R001 is saved both on the delivery order entry and on the return's own delivery row.
        JSONObject bill = saved(result, "ocpos_saleorder_return");
        assertEquals("R001", bill.getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery").getJSONObject(0)
            .getJSONObject("deliverystatus").getString("number"));
    }

    @Test
    void aRowWhoseMaterialNeedsSerialsAsksForThemBeforeLogistics() {
        // Status S turns on enableserial for inventory info 801, so delivery first opens serial
        // number input instead of logistics.
        JSONObject result = delivery("ocpos_saleorder", "S", "{'select': 'salesorderdelivery', 'rows': [0]}, {'op': 'delivery'}");
        JSONObject form = result.getJSONArray("forms").getJSONObject(0);
        assertEquals("ocpos_inputserialnumber", form.getString("formId"));
        JSONObject row = form.getJSONObject("params").getJSONArray("data").getJSONObject(0);
        assertEquals(2, row.getIntValue("deliversaleqty"));
        // The row passed to that form carries the delivery quantity 2 and the goods row id 10 as
        // its entry key.
        assertEquals(10, row.getIntValue("EntryPrimaryKeyValue"));
    }
}
