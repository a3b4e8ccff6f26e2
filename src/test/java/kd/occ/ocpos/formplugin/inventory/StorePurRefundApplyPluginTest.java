/*
 * Drives the store purchase refund application form through scripted steps. It checks the header
 * defaults, the lines drawn from a store receipt, and how quantity, unit, discount, gift and tax
 * changes reprice those lines and the header totals. Every test builds its script through refund,
 * which fixes one data set and appends the steps under test, so cases differ only in their steps
 * or in a string replacement on the finished script. The pair in DRAW opens the receipt picker and
 * then answers it with one receipt line, and the pricing tests set the quantity only after that
 * draw. Each result is read back as JSON: the model, notifications, opened forms, picker calls and
 * saved records.
 */
package kd.occ.ocpos.formplugin.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The store purchase refund application: defaults, lines drawn from store receipts, quantities and amounts. */
class StorePurRefundApplyPluginTest {

    /**
     * The first step opens the source-bill picker. The second closes it with receipt 900 and only
     * its entry 902 (3 at 22.6 with 13% tax), so the draw adds exactly one line after the form's
     * single blank row, and receipt entry 901 is never drawn.
     */
    private static final String DRAW = "{'op': 'choosebill'}, {'closed': 'choosebillclose', 'records': [{'billid': 900, 'entryid': 902}]}";

    /**
     * Returns the script as single-quoted JSON text. User 100 in the context has a channel-user
     * record owned by channel 11. Channel 11's sales org 20 has parent company 10, which uses
     * currency 7, and the tests read this chain back as branch, org, settlement org and currency.
     * The conversion rule copies receipt fields onto refund lines and the receipt entry id into
     * srcbillentryid. The unit conversion makes one unit 52 equal 10 of unit 51 for material 201.
     */
    private static String refund(String steps) {
        // Some tests rewrite fragments of this text: the conversion-rule table name, the opening
        // of the supplier table and the opening of refs. Those fragments must keep exactly this
        // spelling, or the replacements silently do nothing.
        return ""
            + "{'data': {'ocdbd_channeluser': [{'id': 1, 'sysuser': 100, 'owner': 11, 'enable': '1', 'isdefault': true}],"
            + " 'ocdbd_channel': [{'id': 11, 'name': 'Store A', 'saleorg': 20}], 'bos_org': [{'id': 10, 'name': 'Pur', 'currency': 7,"
            + " 'exratetable': 3, 'iscompany': true}, {'id': 20, 'name': 'Shop org', 'functions': '03,05', 'parent': 10}],"
            + " 'bd_currency': [{'id': 7, 'number': 'CNY', 'amtprecision': 2}], 'im_invscheme': [{'id': 688329125542283264,"
            + " 'isinupdate': true, 'ownertype': 'bos_org', 'keepertype': 'bos_org', 'invstatusentry': [{'invstatus': 61}],"
            + " 'invtypeentry': [{'invtype': 62}]}],"
            + " 'im_invstatus': [{'id': 61, 'name': 'OK'}], 'im_invtype': [{'id': 62, 'name': 'Normal'}], 'bd_supplier': [{'id': 71,"
            + " 'name': 'Sup'}], 'bd_material': [{'id': 201, 'name': 'Tea', 'baseunit': 51}], 'bd_materialpurchaseinfo': [{'id': 301,"
            + " 'masterid': 201}], 'bd_measureunits': [{'id': 51, 'name': 'pcs', 'precision': 2}, {'id': 52, 'name': 'box', 'precision': 2}],"
            + " 'ocpos_store_receive': [{'id': 900, 'supplier': 71, 'billentry': [{'id': 901, 'material': 301, 'unit': 51, 'qty': 5.0,"
            + " 'priceandtax': 11.3, 'taxrate': 13.0}, {'id': 902, 'material': 301, 'unit': 51, 'qty': 3.0, 'priceandtax': 22.6,"
            + " 'taxrate': 13.0}]}], 'botp_convertrule': [{'id': '1170867801737500672', 'source': 'ocpos_store_receive',"
            + " 'target': 'ocpos_store_purrefapply', 'fields': {'supplier': 'supplier', 'billentry.material': 'billentry.material',"
            + " 'billentry.unit': 'billentry.unit', 'billentry.qty': 'billentry.qty', 'billentry.priceandtax': 'billentry.priceandtax',"
            + " 'billentry.taxrate': 'billentry.taxrate', 'billentry.srcbillentryid': 'billentry.id'}}], 'bd_measureunitconv': [{'id': 1,"
            + " 'material': 201, 'srcunit': 52, 'desunit': 51, 'numerator': 10, 'denominator': 1}]},"
            + " 'refs': {'im_invscheme.invstatus': 'im_invstatus', 'im_invscheme.invtype': 'im_invtype',"
            + " 'ocdbd_channeluser.owner': 'ocdbd_channel', 'ocpos_store_purrefapply.branch': 'ocdbd_channel',"
            + " 'ocpos_store_purrefapply.org': 'bos_org', 'ocpos_store_purrefapply.currency': 'bd_currency',"
            + " 'ocpos_store_purrefapply.settlecurrency': 'bd_currency', 'ocpos_store_purrefapply.settleorg': 'bos_org',"
            + " 'ocpos_store_purrefapply.supplier': 'bd_supplier', 'ocpos_store_purrefapply.material': 'bd_materialpurchaseinfo',"
            + " 'ocpos_store_purrefapply.unit': 'bd_measureunits', 'ocpos_store_purrefapply.baseunit': 'bd_measureunits',"
            + " 'ocpos_store_purrefapply.entrysettleorg': 'bos_org', 'ocpos_store_purrefapply.entryinvorg': 'bos_org',"
            + " 'ocpos_store_purrefapply.entrypurorg': 'bos_org', 'ocpos_store_purrefapply.owner': 'bos_org',"
            + " 'ocpos_store_purrefapply.keeper': 'bos_org', 'ocpos_store_purrefapply.invstatus': 'im_invstatus',"
            + " 'ocpos_store_purrefapply.invtype': 'im_invtype', 'ocpos_store_receive.material': 'bd_materialpurchaseinfo',"
            + " 'bd_materialpurchaseinfo.masterid': 'bd_material', 'bd_material.baseunit': 'bd_measureunits',"
            + " 'ocpos_store_purrefapply.biztype': 'bd_biztype', 'ocpos_store_purrefapply.goods': 'ocdbd_iteminfo'},"
            + " 'entries': {'ocpos_store_purrefapply': {'billentry': {'rows': 1, 'fields': ['material', 'unit', 'baseunit', 'qty', 'baseqty',"
            + " 'price', 'priceandtax', 'taxrate', 'amount', 'taxamount', 'amountandtax', 'discountamount', 'entrysettleorg', 'entryinvorg',"
            + " 'entrypurorg', 'owner', 'keeper', 'ownertype', 'keepertype', 'invstatus', 'invtype', 'srcbillentryid', 'outowner',"
            + " 'outkeeper', 'outownertype', 'outkeepertype', 'outinvstatus', 'outinvtype', 'entrypayorg', 'curamount', 'curtaxamount',"
            + " 'curamountandtax', 'auxqty', 'auxunit', 'discounttype', 'discountrate', 'taxrateid', 'materialmasterid', 'materialversion',"
            + " 'auxpty', 'goods', 'goodsclass', 'entryreqorg', 'ispresent']}}},"
            + " 'fields': {'ocpos_store_purrefapply': {'org': {'default': 10}, 'istax': {'default': true}, 'totalamount': {'default': 0.0},"
            + " 'totaltaxamount': {'default': 0.0}, 'totalallamount': {'default': 0.0}, 'amount': {'default': 0.0},"
            + " 'taxamount': {'default': 0.0}, 'amountandtax': {'default': 0.0}, 'qty': {'default': 0.0}}}, 'context': {'userId': 100},"
            + " 'form': 'ocpos_store_purrefapply', 'kind': 'bill',"
            + " 'plugins': ['kd.occ.ocpos.formplugin.inventory.StorePurRefundApplyPlugin']" + ", 'steps': [" + steps + "]}";
    }

    @Test
    void drawsTheChosenReceiptLineAndPricesTheRefund() {
        // Quantity 2 is set on row 1, the drawn line, before the save, so the saved record carries
        // the repriced totals rather than the receipt's quantity of 3.
        JSONObject result = Run.script(refund(DRAW + ", {'set': 'qty', 'value': 2.0, 'row': 1}, {'op': 'save'}"));
        JSONObject model = result.getJSONObject("model");
        // Branch, org, settlement org and currency come in turn from the user's channel, that
        // channel's sales org, the org's parent company and the company's currency.
        assertEquals("Store A", model.getJSONObject("branch").getString("name"));
        assertEquals("Shop org", model.getJSONObject("org").getString("name"));
        assertEquals("Pur", model.getJSONObject("settleorg").getString("name"));
        assertEquals("CNY", model.getJSONObject("currency").getString("number"));
        // The first form the draw opens is the purchase-receipt selection form.
        assertEquals("ocpos_store_selpurchase", result.getJSONArray("forms").getJSONObject(0).getString("formId"));
        JSONArray rows = model.getJSONArray("billentry");
        // Row 0 is the form's initial blank row; it already carries the inventory status from the
        // scheme and the purchasing company as owner.
        assertEquals("OK", rows.getJSONObject(0).getJSONObject("invstatus").getString("name"));
        assertEquals("Pur", rows.getJSONObject(0).getJSONObject("owner").getString("name"));
        JSONObject drawn = rows.getJSONObject(1);
        // One blank row plus one drawn row, and the drawn row keeps the receipt entry id it came
        // from.
        assertEquals(2, rows.size());
        assertEquals(902, drawn.getIntValue("srcbillentryid"));
        // The receipt price 22.6 includes 13% tax, so the net price is 22.6 / 1.13 = 20. Quantity
        // 2 then gives amount 40, tax 5.2 and 45.2 with tax, which is also the header total
        // because the blank row adds nothing.
        assertEquals("40", drawn.getString("amount"));
        assertEquals("5.2", drawn.getString("taxamount"));
        assertEquals("45.2", model.getString("totalallamount"));
        assertEquals("45.2", result.getJSONArray("saved").getJSONObject(0).getJSONObject("record").getString("totalallamount"));
    }

    @Test
    void discountsOutOfRangeAreRefusedAndAGiftLeavesTheTotals() {
        // Discount type A is the rate type, so a rate of 150 falls outside the range the notice
        // states.
        String steps = DRAW + ", {'set': 'qty', 'value': 2.0, 'row': 1}, {'set': 'discounttype', 'value': 'A', 'row': 1},"
            + "{'set': 'discountrate', 'value': 150.0, 'row': 1}";
        JSONObject refused = Run.script(refund(steps));
        // The notice says that for a discount rate the value must lie in [0,100]; the refused
        // value is not kept on the row.
        assertEquals("折扣方式为折扣率时，单位折扣(率)值范围为[0,100]。", refused.getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals(null, refused.getJSONObject("model").getJSONArray("billentry").getJSONObject(1).get("discountrate"));
        // A 10% rate on the 45.2 line leaves 45.2 × 0.9 = 40.68 as the header total.
        JSONObject discounted = Run.script(refund(steps + ", {'set': 'discountrate', 'value': 10.0, 'row': 1}"));
        assertEquals("40.68", discounted.getJSONObject("model").getString("totalallamount"));
        // Marking the discounted line as a gift zeroes its tax-inclusive price, so the header
        // total falls to 0 although the discount stays set.
        JSONObject gift = Run.script(refund(steps + ", {'set': 'discountrate', 'value': 10.0, 'row': 1}, {'set': 'ispresent', 'value': true, 'row': 1}"));
        assertEquals("0", gift.getJSONObject("model").getString("totalallamount"));
        assertEquals("0", gift.getJSONObject("model").getJSONArray("billentry").getJSONObject(1).getString("priceandtax"));
    }

    @Test
    void aNewUnitConvertsTheBaseQuantity() {
        // Changing row 1 from unit 51 to unit 52 converts through the material's 10-to-1 factor,
        // so quantity 2 gives base quantity 2 × 10 = 20.
        JSONObject row = Run.script(refund(DRAW + ", {'set': 'qty', 'value': 2.0, 'row': 1}, {'set': 'unit', 'value': 52, 'row': 1}"))
            .getJSONObject("model").getJSONArray("billentry").getJSONObject(1);
        assertEquals("box", row.getJSONObject("unit").getString("name"));
        assertEquals("20", row.getString("baseqty"));
    }

    @Test
    void pickersNeedTheirHeaderValuesAndADrawNeedsItsRule() {
        // Only pickers are opened here, with no draw. The row settlement-org picker is cancelled
        // and a notice asks for the purchasing organization first.
        JSONObject result = Run.script(refund("{'f7': 'entrysettleorg'}, {'f7': 'branch'}"));
        assertTrue(result.getJSONArray("f7").getJSONObject(0).getBooleanValue("cancelled"));
        assertEquals("请先选择采购组织。", result.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // The branch picker offers only channel 11, the owner on the current user's channel-user
        // record.
        assertEquals("[11]", result.getJSONArray("f7").getJSONObject(1).getString("rows"));
        // Renaming the rule table leaves no conversion rule from receipt to refund application.
        // The draw then opens a report form as the second form and adds no line, so only the blank
        // row remains.
        JSONObject noRule = Run.script(refund(DRAW).replace("'botp_convertrule'", "'botp_other'"));
        assertEquals("botp_report", noRule.getJSONArray("forms").getJSONObject(1).getString("formId"));
        assertEquals(1, noRule.getJSONObject("model").getJSONArray("billentry").size());
    }

    @Test
    void aPickedAddressFillsTheAddressTextAndClearingThePickClearsIt() {
        // Inserts an address table just before the supplier table by rewriting that table's
        // opening, while the refs replacement maps both address pickers to the new table.
        String addresses = "'bd_address': [{'id': 81, 'detailaddress': '1 Rd'}], 'bd_supplier': [";
        String steps = "{'set': 'addressf7', 'value': 81}, {'set': 'provideraddressf7', 'value': 81}";
        String script = refund(steps).replace("'bd_supplier': [", addresses)
            .replace("'refs': {", "'refs': {'ocpos_store_purrefapply.addressf7': 'bd_address', 'ocpos_store_purrefapply.provideraddressf7': 'bd_address', ");
        // Picking address 81 in the provider address picker fills the provider address text from
        // its detail address.
        assertEquals("1 Rd", Run.script(script).getJSONObject("model").getString("provideraddress"));
        // The replacement extends the step list in place, setting both pickers back to null after
        // picking them, and both text fields are then cleared.
        JSONObject model = Run.script(script.replace(steps, steps + ", {'set': 'addressf7', 'value': null}, {'set': 'provideraddressf7', 'value': null}"))
            .getJSONObject("model");
        assertEquals(null, model.get("address"));
        assertEquals(null, model.get("provideraddress"));
    }

    @Test
    void turningTheTaxFlagOffRecountsTheRowsAndKeepsTheHeaderTotals() {
        // Turning the tax flag off recounts the drawn row, yet the header totals stay at the
        // figures from the tax-inclusive price 22.6: 40 net, 5.2 tax and 45.2 in all.
        JSONObject model = Run.script(refund(DRAW + ", {'set': 'qty', 'value': 2.0, 'row': 1}, {'set': 'istax', 'value': false}"))
            .getJSONObject("model");
        assertEquals("40", model.getString("totalamount"));
        assertEquals("5.2", model.getString("totaltaxamount"));
        assertEquals("45.2", model.getString("totalallamount"));
    }
}
