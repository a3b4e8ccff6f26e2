// Stand-in for the maker's finance pay gateway: it never calls out and never takes money; it answers "not paid" unless a test set its next answer.
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;

public final class FinPayTradeHelper {

    private static JSONObject next;

    private FinPayTradeHelper() {
    }

    /** The gateway's answer to its next call ({"success": bool, "errorMessage": text, "response": {"bizCode", "bizMsg", ...}}); null for "not paid". */
    public static void answer(JSONObject answer) {
        next = answer;
    }

    private static JSONObject take() {
        JSONObject answer = next;
        next = null;
        return answer == null ? new JSONObject() : answer;
    }

    /** A mini-program payment of the amount; with no answer set there is no gateway response. */
    public static MiniPayResult finPay(CheckOutCounterInfo info, BigDecimal amount) {
        JSONObject answer = take();
        MiniPayResult result = new MiniPayResult();
        result.setTradeStatus(answer.getBooleanValue("success") ? TradeStatus.SUCCESS : TradeStatus.FAILED);
        result.setErrorMessage(answer.getString("errorMessage"));
        result.setPayResponse(answer.getJSONObject("response"));
        return result;
    }

    /** A refund of the amount against the original trade; with no answer set it fails. */
    public static RefundResult kingDeeRefund(RefundInfo info, BigDecimal amount) {
        JSONObject answer = take();
        RefundResult result = new RefundResult();
        result.setTradeStatus(answer.getBooleanValue("success") ? TradeStatus.SUCCESS : TradeStatus.FAILED);
        result.setErrorMessage(answer.getString("errorMessage") == null ? "not refunded" : answer.getString("errorMessage"));
        result.setRefundResponse(answer.getJSONObject("response"));
        return result;
    }

    /** The state of a trade being processed ({"bizCode", "bizMsg"}); with no answer set it is not done. */
    public static JSONObject loopQueryResult(String tradeNo, String type, long storeId) {
        JSONObject response = take().getJSONObject("response");
        if (response == null) {
            response = new JSONObject();
            response.put("bizMsg", "not done");
        }
        return response;
    }
}
