// Stand-in for the maker's finance pay gateway: it never calls out and never takes money; it answers "not paid" unless a test set the next answer (PayTradeHelper.answer).
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;

public final class FinPayTradeHelper {

    private FinPayTradeHelper() {
    }

    /** A mini-program payment of the amount; with no answer set the gateway's response refuses it ({"bizMsg": "not paid"}, no bizCode). */
    public static MiniPayResult finPay(CheckOutCounterInfo info, BigDecimal amount) {
        MiniPayResult result = PayTradeHelper.payResult(new MiniPayResult(), PayTradeHelper.take("not paid"));
        if (result.getPayResponse() == null) {
            JSONObject refusal = new JSONObject();
            refusal.put("bizMsg", result.getErrorMessage());
            result.setPayResponse(refusal);
        }
        return result;
    }

    /** A refund of the amount against the original trade; with no answer set it fails. */
    public static RefundResult kingDeeRefund(RefundInfo info, BigDecimal amount) {
        return PayTradeHelper.refundResult(PayTradeHelper.take("not refunded"));
    }

    /** The state of a trade being processed ({"bizCode", "bizMsg"}); with no answer set it is not done. */
    public static JSONObject loopQueryResult(String tradeNo, String type, long storeId) {
        JSONObject response = PayTradeHelper.take("not done").getJSONObject("response");
        if (response == null) {
            response = new JSONObject();
            response.put("bizMsg", "not done");
        }
        return response;
    }
}
