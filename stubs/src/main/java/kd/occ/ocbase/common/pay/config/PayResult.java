// Replacement for the maker's pay module: a payment gateway's answer to a payment.
package kd.occ.ocbase.common.pay.config;

import com.alibaba.fastjson.JSONObject;

public class PayResult {

    private TradeStatus tradeStatus = TradeStatus.FAILED;
    private String errorMessage;
    private JSONObject payResponse;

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

    public JSONObject getPayResponse() {
        return payResponse;
    }

    public void setPayResponse(JSONObject payResponse) {
        this.payResponse = payResponse;
    }
}
