/*
 * Runs the member edit plugin on one draft order through Bill.run and checks how choosing, picking
 * and quick-adding a member fills the order. The member helper keeps the data fixed and varies
 * only the order's bizorgid and the steps. The refs from Bill.refs are rewritten so member
 * references resolve against ocdbd_user.
 */
package kd.occ.ocpos.formplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class SaleOrderMemberEditTest {

    /** Order 1 of store 11; member 81 (a customer-type member of customer 62) with 42 points and a default delivery address. */
    private static JSONObject member(String bizOrg, String steps) {
        // bizOrg is pasted raw as the order's bizorgid: 20 is the org of split 5, and 0 leaves the
        // order without an org.
        return Bill.run("ocpos_saleorder", "'ocpos_saleorder': [{'id': 1, 'biztype': 'A', 'bizorgid': " + bizOrg + ", 'salebranchid': 11, 'member': 0,"
            + " 'customerid': 61, 'admindivisionid': '', 'goodsentryentity': [{'id': 21, 'goodsid': 501, 'salesorderdelivery': [{'id': 31}]}]}],"
            + "'ocdbd_user': [{'id': 81, 'name': 'Ann', 'mobile': '139', 'viptypeid': 1069513413337666560, 'customerid': 62, 'splitid': 5, 'userstatus': '1',"
            + "  'ocdbd_user_addr_entry': [{'id': 1, 'isdefault': true, 'addresstypeid': 749865059609482240, 'contact': 'Bob', 'phone': '0755-123',"
            + "  'detailedaddress': '1 Road', 'districtid': 9}]}, {'id': 82, 'splitid': 6, 'userstatus': '1'}, {'id': 83, 'splitid': 5, 'userstatus': '0'}],"
            + "'bd_customer': [{'id': 61}, {'id': 62}], 'bd_admindivision': [{'id': 9, 'fullname': 'Shenzhen '}],"
            + "'ocdbd_mpointacct': [{'id': 1, 'user': 81, 'pointvalue': 30}, {'id': 2, 'user': 81, 'pointvalue': 12}], 'ocdbd_usersplit': [{'id': 5, 'org': 20}],"
            + "'ocdpm_promote': [{'id': 9, 'billstatus': 'C', 'number': 'P9', 'itementity': [{'item': 501}]}]",
            "'refs': {" + Bill.refs("ocpos_saleorder").replace("ocdbd_member", "ocdbd_user") + "}, 'pk': 1,"
            + "'plugins': ['kd.occ.ocpos.formplugin.saleorder.edit.SalesOrderMemberEdit'], 'steps': [" + steps + "]");
    }

    @Test
    void choosingAMemberFillsCustomerPointsDeliveryContactsAndPromotions() {
        // integralbalance 42 is the sum of member 81's two point accounts, 30 + 12. Customer 62
        // replaces 61, and customername takes the default address contact Bob. The phone 0755-123
        // becomes 123, and the full address joins Shenzhen and 1 Road. P9 shows because its
        // audited promotion covers goods 501.
        JSONObject bill = member("20", "{'set': 'member', 'value': 81}").getJSONObject("model");
        assertEquals("Bob", bill.getString("customername"));
        assertEquals(62, bill.getJSONObject("customerid").getIntValue("id"));
        assertEquals(42, bill.getIntValue("integralbalance"));
        JSONObject delivery = bill.getJSONArray("goodsentryentity").getJSONObject(0).getJSONArray("salesorderdelivery").getJSONObject(0);
        assertEquals("123", delivery.getString("deliverphonenumber"));
        assertEquals("Shenzhen 1 Road", delivery.getString("fulladdress"));
        assertEquals("P9", bill.getJSONArray("promotionentity").getJSONObject(0).getString("promotionnum"));
    }

    @Test
    void memberPickerNeedsAnOrgWithASplitAndQuickAddOpensRegistration() {
        // The picker offers only member 81. Member 82 is in split 6, which has no org, and member
        // 83 is in split 5 but has userstatus 0.
        JSONObject picked = member("20", "{'f7': 'member'}, {'quickAddNew': 'member'}, {'closed': 'register', 'data': 8100000001}");
        assertEquals("[81]", picked.getJSONArray("f7").getJSONObject(0).getString("rows"));
        JSONArray forms = picked.getJSONArray("forms");
        assertEquals("ocpos_registermember", forms.getJSONObject(forms.size() - 1).getString("formId"));
        // With bizorgid 0 the picker is cancelled and the user is asked to enter the business org
        // first.
        JSONObject noOrg = member("0", "{'f7': 'member'}");
        assertTrue(noOrg.getJSONArray("f7").getJSONObject(0).getBooleanValue("cancelled"));
        assertEquals("请先录入业务组织。", noOrg.getJSONArray("notifications").getJSONObject(0).getString("text"));
    }
}
