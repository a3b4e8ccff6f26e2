/*
 * Runs the shift form for a given user and checks the shift record it saves. shift(userId) puts
 * five sales orders of store 11 in the data. Only completed orders (status S) of cashier 31 dated
 * today pass, which excludes order 3 (status A), order 4 (yesterday) and order 5 (cashier 32). The
 * one step clicks the button, which saves the shift and closes the form.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** The shift form: it sums the cashier's completed sales since the last shift and records the shift. */
class ShiftQueryTest {

    /**
     * userId goes into the context, so that a user with no store can be used to exercise the store
     * check.
     */
    private static String shift(int userId) {
        return "{'data': {" + Data.STORE + ","
            + "'ocpos_saleorder': [{'id': 1, 'salebranchid': 11, 'cashier': 31, 'salestatus': 'S', 'bizdate': '" + Data.TODAY + "', 'sumbalamount': 110.0,"
            + "  'finentity': [{'paywaytypeid': 1, 'settleamount': 80.0}, {'paywaytypeid': 2, 'settleamount': 30.0}]},"
            + " {'id': 2, 'salebranchid': 11, 'cashier': 31, 'salestatus': 'S', 'bizdate': '" + Data.TODAY + "', 'sumbalamount': 20.0,"
            + "  'finentity': [{'paywaytypeid': 1, 'settleamount': 20.0}]},"
            + " {'id': 3, 'salebranchid': 11, 'cashier': 31, 'salestatus': 'A', 'bizdate': '" + Data.TODAY + "', 'sumbalamount': 9.0},"
            + " {'id': 4, 'salebranchid': 11, 'cashier': 31, 'salestatus': 'S', 'bizdate': '" + Data.YESTERDAY + "', 'sumbalamount': 9.0},"
            + " {'id': 5, 'salebranchid': 11, 'cashier': 32, 'salestatus': 'S', 'bizdate': '" + Data.TODAY + "', 'sumbalamount': 9.0}]},"
            + "'refs': {" + Data.STORE_REFS + ", 'ocpos_payshift_store.selectstore': 'ocdbd_channel', 'ocpos_payshift.branch': 'ocdbd_channel',"
            + " 'ocpos_payshift.cashier': 'ocdbd_channeluser', 'ocpos_payshift.paytype': 'ocdbd_paywaytype'},"
            + "'context': {'userId': " + userId + ", 'orgId': 20}, 'form': 'ocpos_payshift_store',"
            + "'plugins': ['kd.occ.ocpos.formplugin.accounttreat.ShiftQueryFormPlugin'], 'steps': [{'click': 'button'}]}";
    }

    /**
     * Orders 1 and 2 give 2 orders and 110 + 20 = 130 in sales. Cash is 80 + 20 = 100 and card is
     * 30. With no earlier shift, the shift starts today at midnight.
     */
    @Test
    void shiftSumsTheCashiersCompletedSalesOfTheShiftByPayType() {
        JSONObject result = Run.script(shift(100));
        assertEquals("Store A", result.getJSONObject("model").getJSONObject("selectstore").getString("name"));
        assertTrue(result.getBooleanValue("closed"));
        JSONObject shift = result.getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals("Store A", shift.getJSONObject("branch").getString("name"));
        assertEquals(31, shift.getJSONObject("cashier").getIntValue("id"));
        assertEquals(Data.TODAY + " 00:00:00", shift.getString("starttime"));
        assertEquals(2, shift.getIntValue("ordercount"));
        assertEquals(130.0, shift.getDoubleValue("saleamount"));
        JSONArray pays = shift.getJSONArray("payentry");
        assertEquals("Cash", pays.getJSONObject(0).getJSONObject("paytype").getString("name"));
        assertEquals(100.0, pays.getJSONObject(0).getDoubleValue("payamount"));
        assertEquals("Card", pays.getJSONObject(1).getJSONObject("paytype").getString("name"));
        assertEquals(30.0, pays.getJSONObject(1).getDoubleValue("payamount"));
    }

    /**
     * A previous shift of cashier 31 that ends at midnight today is added, together with order 6
     * one second later. Orders 1 and 2, dated exactly midnight, are left out, so the start
     * boundary is exclusive. Only order 6 counts: 1 order and 5.5 in sales.
     */
    @Test
    void shiftStartsAfterThePreviousShiftsEnd() {
        String script = shift(100).replace("'ocpos_saleorder': [", "'ocpos_payshift': [{'id': 9, 'branch': 11, 'cashier': 31, 'endtime': '" + Data.TODAY + " 00:00:00'}],"
            + "'ocpos_saleorder': [{'id': 6, 'salebranchid': 11, 'cashier': 31, 'salestatus': 'S', 'bizdate': '" + Data.TODAY + " 00:00:01', 'sumbalamount': 5.5},");
        JSONObject shift = Run.script(script).getJSONArray("saved").getJSONObject(0).getJSONObject("record");
        assertEquals(1, shift.getIntValue("ordercount"));
        assertEquals(5.5, shift.getDoubleValue("saleamount"));
    }

    /**
     * User 999 yields no store, so the run fails with the error that the store selection must not
     * be empty.
     */
    @Test
    void shiftNeedsAStore() {
        assertTrue(Run.error(shift(999)).endsWith("\"门店选择\"不能为空,请重新编辑"));
    }
}
