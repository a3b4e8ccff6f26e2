// Stand-in for the maker's pay module calling a payment gateway: it never calls out and never takes money; it answers "not paid" unless a test set its next answer.
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;

public final class PayTradeHelper {

    private static JSONObject next;

    private PayTradeHelper() {
    }

    /** The gateway's answer to its next call ({"success": bool, "errorMessage": text, "response": {...}}); null for "not paid". */
    public static void answer(JSONObject answer) {
        next = answer;
    }

    /** The answer a test set (used once), else a failure with that message; the finance pay gateway answers from it too. */
    static JSONObject take(String failure) {
        JSONObject answer = next;
        next = null;
        if (answer == null) {
            answer = new JSONObject();
            answer.put("success", false);
            answer.put("errorMessage", failure);
        }
        return answer;
    }

    /** The payment result of a gateway's answer. */
    static <T extends PayResult> T payResult(T result, JSONObject answer) {
        result.setTradeStatus(answer.getBooleanValue("success") ? TradeStatus.SUCCESS : TradeStatus.FAILED);
        result.setErrorMessage(answer.getString("errorMessage"));
        result.setPayResponse(answer.getJSONObject("response"));
        return result;
    }

    /** The refund result of a gateway's answer. */
    static RefundResult refundResult(JSONObject answer) {
        RefundResult result = new RefundResult();
        result.setTradeStatus(answer.getBooleanValue("success") ? TradeStatus.SUCCESS : TradeStatus.FAILED);
        result.setErrorMessage(answer.getString("errorMessage"));
        result.setRefundResponse(answer.getJSONObject("response"));
        return result;
    }

    /** A payment by the customer's payment code (scanned), for the amount, through the gateway of the pay way. */
    public static PayResult barcodePay(DynamicObject payWay, String billNo, String authCode, BigDecimal amount) {
        return payResult(new PayResult(), take("not paid"));
    }

    /** A refund of the amount against the original order number, through the gateway of the pay way. */
    public static RefundResult barcodeRefund(DynamicObject payWay, String orderNo, BigDecimal amount) {
        return refundResult(take("not refunded"));
    }

    /** The pay mode (ocdbd_paymode) of online payments: the first enabled one marked isonlinepay; 0 for none. */
    public static long getOlStorePayWay(long storeId) {
        DynamicObject mode = QueryServiceHelper.queryOne("ocdbd_paymode", "id",
            new QFilter("isonlinepay", "=", true).and("enable", "=", "1").toArray());
        return mode == null ? 0L : mode.getLong("id");
    }

    /** A mini-program prepay of the amount ({"response": {out_trade_no, ...}, "timeStamp", "nonceStr", "package", "signType", "paySign"}). */
    public static MiniPayResult getMiniPayData(CheckOutCounterInfo info, BigDecimal amount) {
        JSONObject answer = take("not paid");
        MiniPayResult result = payResult(new MiniPayResult(), answer);
        result.setTimeStamp(answer.getString("timeStamp"));
        result.setNonceStr(answer.getString("nonceStr"));
        result.setPackages(answer.getString("package"));
        result.setSignType(answer.getString("signType"));
        result.setPaySign(answer.getString("paySign"));
        return result;
    }

    /** A refund of the amount against the original trade of a mini-program payment. */
    public static RefundResult getRefundData(RefundInfo info, long payWay, String tradeReferenceNo, String outOrderNo, BigDecimal amount) {
        return refundResult(take("not refunded"));
    }
}
