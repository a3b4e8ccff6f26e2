/*
 * Checks the abnormal-order list plug-in against one fixed script: user 100's enabled channel
 * links and org permissions decide which bills the list shows, which store and sales-person
 * choices the F7 pickers offer, and which bill types appear as filter items. The script is a
 * format string whose only %s sets lookUp, so both tests share the same data and steps.
 */
package kd.occ.ocpos.formplugin.abnormalorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

class AbnormalOrderListTest {

    /**
     * User 100 owns stores 11 and 12 through channel users 1 and 2 but holds only org 20, so of
     * the three bills only AB1 qualifies: AB2's store is owned but in org 30, and AB3's store is
     * in org 20 but not owned.
     */
    private static final String SCRIPT = "{'data': {"
        + "'ocpos_abnormalorder': [{'id': 1, 'billno': 'AB1', 'salebranchid': 11}, {'id': 2, 'billno': 'AB2', 'salebranchid': 12}, {'id': 3, 'billno': 'AB3', 'salebranchid': 13}],"
        + "'ocdbd_channel': [{'id': 11, 'name': 'A', 'saleorg': 20}, {'id': 12, 'name': 'B', 'saleorg': 30}, {'id': 13, 'name': 'C', 'saleorg': 20}],"
        + "'ocdbd_channeluser': [{'id': 1, 'owner': 11, 'sysuser': 100, 'enable': '1'}, {'id': 2, 'owner': 12, 'sysuser': 100, 'enable': '1'},"
        + "  {'id': 3, 'owner': 11, 'sysuser': 101, 'enable': '1'}, {'id': 4, 'owner': 13, 'sysuser': 102, 'enable': '1'}, {'id': 5, 'owner': 11, 'sysuser': 103, 'enable': '0'}],"
        + "'bos_user': [{'id': 100}, {'id': 101}, {'id': 102}, {'id': 103}], 'perm_userorg': [{'id': 1, 'user': 100, 'org': 20}],"
        + "'bos_billtype': [{'id': 1001, 'name': '零售'}, {'id': 1010, 'name': '退货'}, {'id': 9, 'name': 'Other'}]},"
        + "'refs': {'ocpos_abnormalorder.salebranchid': 'ocdbd_channel', 'ocpos_abnormalorder.saler': 'ocdbd_channeluser', 'ocdbd_channeluser.sysuser': 'bos_user'},"
        + "'filterColumns': {'common': ['basebilltype.name', 'salebranchid.name']}, 'columns': 'billno', 'context': {'userId': 100},"
        + "'form': 'ocpos_abnormalorder', 'kind': 'list', 'lookUp': %s, 'plugins': ['kd.occ.ocpos.formplugin.abnormalorder.AbnormalOrderListPlugin'],"
        + "'steps': [{'filterF7': 'salebranchid.name'}, {'filterF7': 'saler.sysuser.name'}]}";

    @Test
    void listShowsOnlyOwnedStoresOfPermittedOrgs() {
        JSONObject result = Run.script(String.format(SCRIPT, "false"));
        JSONObject list = result.getJSONObject("list");
        assertEquals(1, list.getJSONArray("rows").size());
        assertEquals("AB1", list.getJSONArray("rows").getJSONObject(0).getString("billno"));
        // Only bill types 1001 and 1010 become filter items; type 9 is left out.
        assertEquals("[\"1001:零售\",\"1010:退货\"]", list.getJSONObject("columns").getJSONObject("basebilltype.name").getString("items"));
        // the branch choices are the user's channels, not narrowed by org
        assertEquals("[\"11:A\",\"12:B\"]", list.getJSONObject("columns").getJSONObject("salebranchid.name").getString("items"));
        // The store F7 offers store 11 alone, narrowed by org, while the column items above still
        // list store 12.
        assertEquals("[11]", result.getJSONArray("f7").getJSONObject(0).getString("rows"));
        // The sales-person F7 lists users 100 and 101, the enabled channel users of store 11; 103
        // is disabled and 102 belongs to store 13.
        assertEquals("[100,101]", result.getJSONArray("f7").getJSONObject(1).getString("rows"));
    }

    @Test
    void lookupKeepsTheDefaultBillTypes() {
        JSONObject list = Run.script(String.format(SCRIPT, "true")).getJSONObject("list");
        // With lookUp true the bill-type column gets no items at all.
        assertEquals("[]", list.getJSONObject("columns").getJSONObject("basebilltype.name").getString("items"));
    }
}
