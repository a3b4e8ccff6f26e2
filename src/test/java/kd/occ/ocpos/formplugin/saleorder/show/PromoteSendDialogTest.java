/*
 * Drives the promotion gift dialog plugin through the scripted host. send assembles one sale order
 * world and splices in the promotion rules, any extra tables, the promotion type and the user
 * steps, and Run.script reports what the form showed and handed back. The tests read the listed
 * gift rows from model, refusals from notifications through tip, questions from confirms, and the
 * hand-back from returned and closed.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The promotion gift dialog: the gifts of the promotion rule the order reaches, chosen and handed back to the order. */
class PromoteSendDialogTest {

    /** An order of Tea for 150 at store 11; promotion 91 gives Cake (worth 8, 5 in stock) or Pen (no value) from 100 on, and 5 Pens from 200. */
    private static final String RULES = "[{'id': 1, 'promotebillid': 91, 'seqno': '1', 'groupno': 'G', 'targetamount': 100, 'sumitemqty': 2, 'pickqty': 1,"
        + " 'condition': 'A', 'giftitementry': [{'gitemid': 502, 'itemqty': 1, 'gdeliverystocktype': 51, 'gdeliverymode': 926601071999218688},"
        + " {'gitemid': 503, 'itemqty': 1, 'gdeliverystocktype': 51}]}, {'id': 2, 'promotebillid': 91, 'seqno': '2', 'groupno': 'G', 'targetamount': 200,"
        + " 'sumitemqty': 1, 'pickqty': 1, 'giftitementry': [{'gitemid': 503, 'itemqty': 5, 'gdeliverystocktype': 51}]}]";

    /**
     * rules fills the ocdpm_promote_rule table, and data is pasted right after it inside the data
     * object, so data must be empty or start with a comma; steps goes inside the steps array. The
     * params always point at promotion 91, rule 2 and promotion sequence 4 of goods row 1, and
     * only promotiontype varies.
     */
    private static JSONObject send(String type, String rules, String data, String steps) {
        // Goods row 1 is 3 Tea worth 150, and its delivery consignee is Ann. Channel 11 has
        // default warehouse 31, which maps to ERP org 20 and warehouse 41. The only stock balance
        // there is 5 of material 802, Cake's material.
        return Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'salebranchid': 11, 'bizorgid': 20, 'basebilltype': 1001, 'bizdate': '2026-12-01',"
            + " 'goodsentryentity': [{'seq': 1, 'goodsid': 501, 'saleqty': 3, 'balamount': 150, 'salesorderdelivery': [{'districtid': '44', 'consignee': 'Ann'}]}]}],"
            + "'ocdbd_channel': [{'id': 11, 'saleorg': 20}], 'bos_org': [{'id': 20}], 'ocdbd_iteminfo': [{'id': 501, 'name': 'Tea'},"
            + " {'id': 502, 'name': 'Cake', 'retailprice': 8, 'saleunit': 601, 'operationmodel': '1', 'material': 802},"
            + " {'id': 503, 'name': 'Pen', 'saleunit': 601, 'operationmodel': '1', 'material': 803}], 'bd_material': [{'id': 802}, {'id': 803}],"
            + "'bd_measureunits': [{'id': 601}], 'bd_warehouse': [{'id': 41}], 'im_invtype': [{'id': 51}], 'bd_invstatus': [{'id': 691928582720825344}],"
            + "'ocdbd_distributionmode': [{'id': 926601071999218688, 'name': 'Pickup'}], 'ocdpm_promote': [{'id': 91, 'number': 'P1'}],"
            + "'ococic_warehouse': [{'id': 31, 'ownerchannelid': 11, 'isdefault': true, 'erpstockorgid': 20, 'erpwarehouseid': 41}],"
            + "'im_inv_realbalance': [{'id': 1, 'material': 802, 'org': 20, 'warehouse': 41, 'qty': 5}], 'ocdpm_promote_rule': " + rules + data + "},"
            + "'refs': {'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder.bizorgid': 'bos_org', 'ocpos_saleorder.goodsid': 'ocdbd_iteminfo',"
            + " 'ocdbd_iteminfo.saleunit': 'bd_measureunits', 'ocdbd_iteminfo.material': 'bd_material', 'ocdbd_channel.saleorg': 'bos_org',"
            + " 'ocdpm_promote_rule.gitemid': 'ocdbd_iteminfo', 'ocdpm_promote_rule.gdeliverystocktype': 'im_invtype', 'ocdpm_promote_rule.gdeliverymode': 'ocdbd_distributionmode',"
            + " 'ococic_warehouse.erpstockorgid': 'bos_org', 'ococic_warehouse.erpwarehouseid': 'bd_warehouse', 'ocpos_promotesend.goodsid': 'ocdbd_iteminfo',"
            + " 'ocpos_promotesend.unit': 'bd_measureunits', 'ocpos_promotesend.materielid': 'bd_material', 'ocpos_promotesend.channelstocktypeid': 'im_invtype',"
            + " 'ocpos_promotesend.distributionmode': 'ocdbd_distributionmode', 'ocpos_promotesend.inventoryorgid': 'bos_org', 'ocpos_promotesend.erpstockid': 'bd_warehouse',"
            + " 'ocpos_promotesend.keeperid': 'bos_org', 'ocpos_promotesend.ownerid': 'bos_org', 'ocpos_promotesend.deliverstockid': 'ococic_warehouse'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['seq', 'goodsid', 'saleqty', 'balamount'],"
            + "  'salesorderdelivery': {'parent': 'goodsentryentity', 'fields': ['districtid', 'consignee']}},"
            + " 'ocdpm_promote_rule': {'giftitementry': ['gitemid', 'itemqty', 'gdeliverystocktype', 'gdeliverymode']},"
            + " 'ocpos_promotesend': {'entryentity': ['seq', 'goodsid', 'saleqty', 'groupno', 'pickqty', 'promotegiftvalue', 'distributionmode']}},"
            + "'controls': {'btnok': 'Button'}, 'context': {'userId': 100}, 'form': 'ocpos_promotesend', 'parent': {'form': 'ocpos_saleorder', 'kind': 'bill', 'pk': 1},"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.show.PromoteSendPlugin'], 'params': {'promotebillid': 91, 'promoteruleid': 2, 'promotionnum': 'P1',"
            + " 'promotionname': 'Spend more', 'promotiontype': '" + type + "', 'promoteseq': '4', 'goodsseq': '1'}, 'steps': [" + steps + "]}");
    }

    /**
     * Expects at least one notification and returns the first one's text.
     */
    private static String tip(JSONObject result) {
        return result.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void theGiftsOfTheReachedLadderAreListedAndTheChosenOneGoesBackWithItsStock() {
        // PM-020 with the first listed gift selected, then confirmed.
        JSONObject result = send("PM-020", RULES, "", "{'select': 'entryentity', 'rows': [0]}, {'click': 'btnok'}");
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        // At 150 only rule 1's ladder of 100 is reached, so its two gifts, Cake and Pen, are
        // listed, and rule 2's five Pens at 200 are not.
        assertEquals(2, rows.size());
        // The expected group is rule 1's groupno G followed by its seqno 1.
        assertEquals("G1", rows.getJSONObject(0).getString("groupno"));
        // The customer name comes from the goods row's delivery consignee.
        assertEquals("Ann", rows.getJSONObject(0).getString("customername"));
        // The first hand-back carries a status, the chosen row as data and the stock details as a
        // JSON string.
        JSONObject back = result.getJSONArray("returned").getJSONObject(0);
        assertEquals("SUCCESS", back.getString("status"));
        JSONObject gift = back.getJSONObject("data");
        assertEquals("Cake", gift.getJSONObject("goodsid").getString("name"));
        // Cake's retail price of 8 times its gift quantity of 1.
        assertEquals(8.0, gift.getDoubleValue("promotegiftvalue"));
        // The gift entry's gdeliverymode resolves through the refs to the distribution mode named
        // Pickup.
        assertEquals("Pickup", gift.getJSONObject("distributionmode").getString("name"));
        // 5 is the balance of material 802 at org 20 and warehouse 41, the ERP side of the store's
        // default warehouse.
        assertEquals(5, JSONObject.parseObject(back.getString("salesorderdelivery")).getIntValue("availableQty"));
        // A successful choice closes the dialog.
        assertEquals(true, result.getBoolean("closed"));
    }

    @Test
    void theChoiceIsLimitedByTheGroupTheStockAndTheGiftValueControl() {
        // Choosing both rows breaks group G1's limit of one pick among its two gifts, so the
        // dialog refuses and reports the count selected.
        assertEquals("促销组号G1，只支持2选1，当前选择数量为2,请重新选择。",
            tip(send("PM-020", RULES, "", "{'select': 'entryentity', 'rows': [0, 1]}, {'click': 'btnok'}")));
        // Pen alone has no stock balance, so row 2 is refused for short stock and the user is told
        // to book instead.
        assertEquals("赠品列表第2行，库存不足，请执行预订。", tip(send("PM-020", RULES, "", "{'select': 'entryentity', 'rows': [1]}, {'click': 'btnok'}")));
        // Adds 1 Pen in stock and a store parameter for org 20 and branch 11 whose
        // nogiftvaluecontrol takes the %s value; the leading comma joins it to the rule table
        // inside the data object.
        String penStock = ", 'im_inv_realbalance': [{'id': 2, 'material': 803, 'org': 20, 'warehouse': 41, 'qty': 1}], 'ocpos_store_sysparam': [{'id': 1,"
            + " 'org': 20, 'branch': 11, 'nogiftvaluecontrol': '%s'}]";
        // With the control at 3, Pen, which has no retail price, is refused for lacking a gift
        // value.
        JSONObject result = send("PM-020", RULES, String.format(penStock, "3"), "{'select': 'entryentity', 'rows': [1]}, {'click': 'btnok'}");
        assertEquals("第2行赠品无法获取赠品价值，不允许进行赠送。", tip(result));
        // A refusal hands nothing back.
        assertEquals(null, result.get("returned"));
        // With the control at 2 the dialog asks instead of refusing, and the confirm step answers
        // that question so the gift goes through.
        result = send("PM-020", RULES, String.format(penStock, "2"), "{'select': 'entryentity', 'rows': [1]}, {'click': 'btnok'}, {'confirm': 'nogiftvaluecontrol'}");
        assertEquals("第2行赠品无法获取赠品价值，请确认是否继续赠送？", result.getJSONArray("confirms").getJSONObject(0).getString("message"));
        assertEquals("Pen", result.getJSONArray("returned").getJSONObject(0).getJSONObject("data").getJSONObject("goodsid").getString("name"));
    }

    @Test
    void anEveryFullPromotionGivesEveryRuleItsGiftsTimesTheTargetsReached() {
        // One rule of group E gives one Cake for each 50 reached.
        String rule = "[{'id': 1, 'promotebillid': 91, 'seqno': '1', 'groupno': 'E', 'condition': 'A', 'targetamount': 50, 'sumitemqty': 1, 'pickqty': 1,"
            + " 'giftitementry': [{'gitemid': 502, 'itemqty': 1, 'gdeliverystocktype': 51}]}]";
        // PM-031 lists its gifts on opening, and the close step shuts the dialog without any
        // choice.
        JSONObject result = send("PM-031", rule, "", "{'close': true}");
        JSONObject gift = result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0);
        // 150 reaches the target of 50 three times, so 3 Cakes are given.
        assertEquals(3, gift.getIntValue("saleqty"));
        // 3 Cakes at a retail price of 8 make 24.
        assertEquals(24.0, gift.getDoubleValue("promotegiftvalue"));
        // closed without a choice: the order hears which promotion to undo
        assertEquals("4", result.getString("returned"));
    }
}
