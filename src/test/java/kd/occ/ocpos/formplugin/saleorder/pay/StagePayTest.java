/*
 * Drives the bank instalment dialog of a sale order through scripted steps and checks what it
 * shows, refuses and sends. run builds each case from one fixed data set and changes only the
 * platform number, the amount due and the steps. Each test then reads the result object: the entry
 * rows and texts under model, the errors and notifications, the request read through
 * PosPayTest.request, and the answer handed back to the caller.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Run;

/** Bank instalment payment: the store's instalment activities, their discounts and the request to the bank's POS. */
class StagePayTest {

    /** Activity 60 on platform 80 (CCB: 001): 200 off from 3000, borne 60% by the org and 40% by the supplier; plans of 6 and 12 stages. */
    private static JSONObject run(String platform, String due, String steps) {
        // Activity 70 has a branch entry and its own 3-stage plan 71, so it sits beside activity
        // 60 as a plan the dialog must keep out. The due amount feeds both the parent pay row and
        // the haspayamount parameter, so the two always agree.
        return Run.script("{'data': {'ocpos_saleorder': [{'id': 1, 'billno': 'SO1'}], 'ocpos_salepay': [{'id': 5, 'needpayamount': " + due + "}],"
            + "'ocdbd_stageplatform': [{'id': 80, 'number': '" + platform + "'}],"
            + "'ocdbd_bankstage': [{'id': 60, 'enable': '1', 'cooperbank': 'CCB', 'stageplatform': 80,"
            + "  'preferentialentity': [{'fullamount': 1000, 'reduceamount': 50}, {'fullamount': 3000, 'reduceamount': 200}],"
            + "  'costbearingentity': [{'objecttype': 'bos_org', 'costproportion': 60}, {'objecttype': 'bd_supplier', 'costproportion': 40}]},"
            + " {'id': 70, 'enable': '1', 'branchentity': [{'branch': 12}]}],"
            + "'ocdbd_stages': [{'id': 61, 'stageid': 60, 'stages': 6, 'interestrate': 6, 'minimumamount': 1000},"
            + " {'id': 62, 'stageid': 60, 'stages': 12, 'interestrate': 9, 'minimumamount': 2000}, {'id': 71, 'stageid': 70, 'stages': 3, 'minimumamount': 1}]},"
            + "'refs': {'ocpos_stagepay.bankstageid': 'ocdbd_bankstage', 'ocpos_stagepay.stagesid': 'ocdbd_stages', 'ocpos_stagepay.stageplatform': 'ocdbd_stageplatform',"
            + "  'ocdbd_bankstage.stageplatform': 'ocdbd_stageplatform', 'ocdbd_stages.stageid': 'ocdbd_bankstage'},"
            + "'entries': {'ocpos_stagepay': {'entryentity': ['bankstageid', 'cooperbank', 'stagesid', 'stageplatform', 'stageamount', 'exceptfee']}},"
            + "'controls': {'customcontrolap': 'CustomControl'}, 'form': 'ocpos_stagepay', 'plugins': ['kd.occ.ocpos.formplugin.saleorder.pay.SaleOrderStagePayPlugin'],"
            + "'params': {'entityid': 'ocpos_saleorder', 'Id': 1, 'haspayamount': " + due + ", 'goodsList': [{'goodsid': 501}], 'branchId': 30000000011},"
            + "'parent': {'form': 'ocpos_salepay', 'kind': 'bill', 'pk': 5}, 'steps': [" + steps + "]}");
    }

    @Test
    void stagePayAsksTheBankForTheAmountLessTheBorneDiscountAndReturnsTheStages() {
        // Choosing row 0 picks the 6-stage plan. The expected fee of 180 matches 6% of the 3000
        // stage amount, which is that plan's interest rate.
        JSONObject result = run("001", "3000.0", "{'rowClick': 'entryentity', 'row': 0}, {'click': 'btnok'}");
        JSONObject row = result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0);
        assertEquals(1, result.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals(180, row.getIntValue("exceptfee"));
        assertEquals("当前分期活动，享受满3000.00立减200.00", result.getJSONObject("model").getString("preferential"));
        assertEquals("15", PosPayTest.request(result).getString("settleType"));
        // The whole 200 from the 3000 tier is taken off, giving 2800.00, however it is split
        // between org and supplier.
        assertEquals("2800.00", PosPayTest.request(result).getString("payAmt"));
        assertEquals(6, PosPayTest.request(result).getIntValue("num"));
        // An answer with code 00 and no data is handed back unchanged. One that carries data comes
        // back filled with the 6 stages, the full 3000 and pay way 34, and the dialog closes.
        result = run("001", "3000.0", "{'rowClick': 'entryentity', 'row': 0}, {'click': 'btnok'}, {'custom': 'customcontrolap', 'answer': {'code': '00'}}");
        Run.same("{\"code\":\"00\"}", result.getString("returned"));
        result = run("001", "3000.0", "{'rowClick': 'entryentity', 'row': 0}, {'click': 'btnok'}, {'custom': 'customcontrolap', 'answer': {'code': '00', 'data': {}}}");
        JSONObject data = result.getJSONObject("returned").getJSONObject("data");
        assertEquals(6, data.getIntValue("stagenum"));
        assertEquals(3000, data.getIntValue("stagetotalamount"));
        assertEquals(34, data.getIntValue("payway"));
        assertTrue(result.getBooleanValue("closed"));
    }

    @Test
    void theStageAmountStaysBetweenThePlansMinimumAndWhatIsDue() {
        // 500 is under plan 61's minimum of 1000, so it is refused and the row falls back to the
        // 3000 due. 3500 is refused because it is above what is due.
        JSONObject result = run("001", "3000.0", "{'set': 'stageamount', 'value': 500.0, 'entry': 'entryentity', 'row': 0}");
        assertEquals("分期金额，不能低于最低消费金额", PosPayTest.error(result));
        assertEquals(3000, result.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getIntValue("stageamount"));
        assertEquals("分期金额，不能高于应支付金额", PosPayTest.error(run("001", "3000.0", "{'set': 'stageamount', 'value': 3500.0, 'entry': 'entryentity', 'row': 0}")));
        // The plan lookup offers only plans 61 and 62 of activity 60.
        JSONObject f7 = run("001", "3000.0", "{'f7': 'stagesid', 'row': 0}").getJSONArray("f7").getJSONObject(0);
        assertEquals("[61,62]", f7.getString("rows"));
    }

    @Test
    void aPlanMustBeChosenOnASupportedPlatformAndStayAbove1000AfterTheDiscount() {
        assertEquals("请选中分期活动方案!", PosPayTest.error(run("001", "3000.0", "{'click': 'btnok'}")));
        // With 1000 due, the 1000 tier gives 50 off, and 950 is under the 1000 floor. So that
        // error comes first and the no-plan prompt follows as the second notification.
        JSONObject low = run("001", "1000.0", "{'rowClick': 'entryentity', 'row': 0}, {'click': 'btnok'}");
        assertEquals("分期金额减去优惠金额小于1000，不能进行分期支付", PosPayTest.error(low));
        assertEquals("请选中分期活动方案!", low.getJSONArray("notifications").getJSONObject(1).getString("text"));
        // Platform 009 is refused as not connected. Platform 005 with plan 62 builds a request
        // with its own tranType and stageProjectCode.
        assertEquals("当前分期平台未对接,请选择可用分期方案", PosPayTest.error(run("009", "3000.0", "{'rowClick': 'entryentity', 'row': 0}, {'click': 'btnok'}")));
        JSONObject abc = PosPayTest.request(run("005", "3000.0", "{'set': 'stagesid', 'value': 62, 'entry': 'entryentity', 'row': 0}, {'rowClick': 'entryentity', 'row': 0}, {'click': 'btnok'}"));
        assertEquals("S03", abc.getString("tranType"));
        assertEquals("20001076", abc.getString("stageProjectCode"));
    }
}
