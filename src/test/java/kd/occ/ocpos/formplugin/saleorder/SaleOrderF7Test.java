/*
 * Checks which rows the sale order's lookup (F7) pickers offer with SalesOrderBeforeF7Edit loaded,
 * by running scripted bills through Run.script. The helper f7 builds one fixed data set and
 * splices in only the header fields, the store-parameter flags and the picker steps. Each test
 * then reads, in step order, either the ids each picker offers or the cancel flag and the notices
 * it raised.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class SaleOrderF7Test {

    /** Order 1 of store 11 (org 20, currency 7); user 100 is cashier of store 11 and saler of store 12. */
    private static JSONObject f7(String header, String params, String steps) {
        // The header must be empty or end with a comma, because it sits just before
        // goodsentryentity. The params must be empty or start with a comma, because they follow
        // 'branch': 0. The steps become the body of the steps array.
        return Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'salebranchid': 11, 'bizorgid': 20, 'currencyid': 7, 'basebilltype': 1001, 'customerid': null,"
            + header + " 'goodsentryentity': [{'id': 21, 'goodsid': 501, 'goodssaler': 31, 'saledepartment': 40}]}],"
            + "'ocdbd_channel': [{'id': 11, 'saleorg': 20}, {'id': 12, 'saleorg': 20}],"
            + "'ocdbd_channeluser': [{'id': 31, 'owner': 11, 'sysuser': 100, 'enable': '1', 'iscashier': true, 'issaler': true},"
            + "  {'id': 32, 'owner': 12, 'sysuser': 100, 'enable': '1', 'issaler': true}, {'id': 33, 'owner': 11, 'sysuser': 101, 'enable': '1'}],"
            + "'bos_user': [{'id': 100, 'entryentity': [{'dpt': 40}]}], 'bos_adminorg': [{'id': 40}, {'id': 41}],"
            + "'ocdbd_itemsalecontent': [{'id': 1, 'channel': 11, 'currency': 7, 'enable': '1', 'itemid': 501}, {'id': 2, 'channel': 11, 'currency': 7, 'enable': '1', 'itemid': 503},"
            + "  {'id': 3, 'channel': 12, 'currency': 7, 'enable': '1', 'itemid': 502}],"
            + "'ocdbd_usersalescope': [{'id': 1, 'user': 100, 'dept': 40, 'item': 503}],"
            + "'ocdbd_iteminfo': [{'id': 501}, {'id': 502}, {'id': 503}], 'ocdbd_itembarcode': [{'id': 601, 'item': 501}, {'id': 602, 'item': 502}],"
            + "'bd_customer': [{'id': 1, 'status': 'C', 'enable': '1', 'useorg': 20}, {'id': 2, 'status': 'A', 'enable': '1', 'useorg': 20}, {'id': 3, 'status': 'C', 'enable': '1', 'useorg': 99}],"
            + "'ocpos_store_sysparam': [{'id': 1, 'org': 20, 'branch': 0" + params + "}]},"
            + "'refs': {'ocpos_saleorder.salebranchid': 'ocdbd_channel', 'ocpos_saleorder.saler': 'ocdbd_channeluser', 'ocpos_saleorder.goodssaler': 'ocdbd_channeluser',"
            + "  'ocpos_saleorder.goodsid': 'ocdbd_iteminfo', 'ocpos_saleorder.barcode': 'ocdbd_itembarcode', 'ocpos_saleorder.customerid': 'bd_customer',"
            + "  'ocpos_saleorder.saledepartment': 'bos_adminorg', 'ocpos_saleorder.member': 'ocdbd_member', 'ocdbd_channeluser.sysuser': 'bos_user',"
            + "  'ocpos_saleorder.itemsale': 'ocdbd_itemsalecontent'},"
            + "'entries': {'ocpos_saleorder': {'goodsentryentity': ['goodsid', 'barcode', 'goodssaler', 'saledepartment', 'itemsale']}},"
            + "'context': {'userId': 100}, 'form': 'ocpos_saleorder', 'kind': 'bill', 'pk': 1,"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderBeforeF7Edit'], 'steps': [" + steps + "]}");
    }

    private static String rows(JSONObject result, int index) {
        // The f7 array has one entry per f7 step, in step order. Rows are read as text, so the
        // expected lists must match exactly, for example [501,503].
        return result.getJSONArray("f7").getJSONObject(index).getString("rows");
    }

    @Test
    void pickersOfferTheStoresGoodsSalersAndDepartmentsOfTheBill() {
        JSONObject result = f7("'saler': 31,", "", "{'f7': 'salebranchid'}, {'f7': 'goodsid'}, {'f7': 'barcode'}, {'f7': 'saler'}, {'f7': 'saledepartment'}");
        // User 100 is an enabled channel user of both store 11 and store 12.
        assertEquals("[11,12]", rows(result, 0));
        // Only sale contents of store 11 in currency 7 count, which are items 501 and 503; item
        // 502 sells only in store 12.
        assertEquals("[501,503]", rows(result, 1));
        // 601 is the barcode of item 501. Barcode 602 belongs to item 502, which store 11 does not
        // sell, and item 503 has no barcode.
        assertEquals("[601]", rows(result, 2));
        // 32 belongs to store 12, and 33 has no saler flag.
        assertEquals("[31]", rows(result, 3));
        assertEquals("[40]", rows(result, 4));
    }

    @Test
    void goodsPickerFollowsTheSalesScopeAndStopsOnMissingMemberOrSaler() {
        JSONObject scoped = f7("'saler': 31,", ", 'isenableuserscopes': true", "{'f7': 'goodsid'}");
        // The scope row for user 100 and department 40 names only item 503, so the offer narrows
        // from 501 and 503 to just 503.
        assertEquals("[503]", rows(scoped, 0));
        JSONObject noSaler = f7("'saler': 0,", ", 'isenableuserscopes': true", "{'f7': 'goodsid'}");
        // A saler id of 0 counts as missing.
        assertTrue(noSaler.getJSONArray("f7").getJSONObject(0).getBooleanValue("cancelled"));
        assertEquals("请先录入销售员信息。", noSaler.getJSONArray("notifications").getJSONObject(0).getString("text"));
        JSONObject noMember = f7("'member': null,", ", 'ismustinputmember': true", "{'f7': 'goodsid'}, {'f7': 'customerid'}");
        JSONArray pickers = noMember.getJSONArray("f7");
        assertTrue(pickers.getJSONObject(0).getBooleanValue("cancelled"));
        assertEquals("门店系统参数启用了会员必录参数，请先录入会员信息。", noMember.getJSONArray("notifications").getJSONObject(0).getString("text"));
        // Only the goods picker is stopped. Customer 1 is offered because customer 2 is not in
        // status C and customer 3 belongs to org 99.
        assertEquals("[1]", rows(noMember, 1));
    }

    @Test
    void customerPickerOfANewBillOffersTheOrgsApprovedCustomers() {
        // There is no pk and no order row, so the org comes from the bizorgid default of 20.
        JSONObject result = Run.script("{'data': {'bd_customer': [{'id': 1, 'status': 'C', 'enable': '1', 'useorg': 20}, {'id': 2, 'status': 'C', 'enable': '1', 'useorg': 99}]},"
            + "'refs': {'ocpos_saleorder.customerid': 'bd_customer'}, 'fields': {'ocpos_saleorder': {'bizorgid': {'default': 20}}},"
            + "'form': 'ocpos_saleorder', 'kind': 'bill', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderBeforeF7Edit'], 'steps': [{'f7': 'customerid'}]}");
        assertEquals("[1]", rows(result, 0));
    }

    @Test
    void saleContentPickerOffersTheStoresSaleContentsInTheBillsCurrency() {
        // Store 12 owns sale content 3.
        assertEquals("[1,2]", rows(f7("", "", "{'f7': 'itemsale'}"), 0));
    }
}
