// Replacement for the maker's pay module: a payment gateway's answer to a refund.
package kd.occ.ocbase.common.pay.config;

import com.alibaba.fastjson.JSONObject;

public class RefundResult {

    private TradeStatus tradeStatus = TradeStatus.FAILED;
    private String errorMessage;
    private JSONObject refundResponse;

    public TradeStatus getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(TradeStatus tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public JSONObject getRefundResponse() {
        return refundResponse;
    }

    public void setRefundResponse(JSONObject refundResponse) {
        this.refundResponse = refundResponse;
    }
}
