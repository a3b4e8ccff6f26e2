/*
 * Builds the failure text for electronic pay and refund from the gateway result objects by
 * overriding the two message hooks of SaleOrderElectronicPayPlugin. When the builder returned is
 * empty, the parent class falls back to its generic error text.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import kd.bos.config.client.util.StringUtils;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundResult;

public class SaleOrderKingDeeFinancePayPlugin extends SaleOrderElectronicPayPlugin {

    @Override
    protected StringBuilder getPayErrorMsg(PayResult payResult) {
        StringBuilder errorMessage = new StringBuilder();
        // The pieces are appended in order with no separator: the result's own error message, then
        // return_msg unless it is "OK", then err_code_des.
        if(StringUtils.isNotNull(payResult.getErrorMessage())){
            errorMessage.append(payResult.getErrorMessage());
        }
        if(payResult.getPayResponse() != null){
            String returnMsg = payResult.getPayResponse().getString("return_msg");
            if(StringUtils.isNotNull(returnMsg) && !"OK".equals(returnMsg)){
                errorMessage.append(returnMsg);
            }
            if(StringUtils.isNotNull(payResult.getPayResponse().getString("err_code_des"))){
                errorMessage.append(payResult.getPayResponse().getString("err_code_des"));
            }
        }
        return errorMessage;
    }

    @Override
    protected StringBuilder getRefundErrorMsg(RefundResult refundResult) {
        StringBuilder errorMessage = new StringBuilder();
        if(StringUtils.isNotNull(refundResult.getErrorMessage())){
            errorMessage.append(refundResult.getErrorMessage());
        }
        if(refundResult.getRefundResponse() != null){
            String returnMsg = refundResult.getRefundResponse().getString("return_msg");
            if(StringUtils.isNotNull(returnMsg) && !"OK".equals(returnMsg)){
                // A return_msg of "invalid refund_fee" is shown as the local text for an
                // insufficient refundable amount. Other non-OK messages pass through unchanged.
                if("invalid refund_fee".equals(returnMsg)){
                    returnMsg = "可退金额不足";
                }
                errorMessage.append(returnMsg);
            }
            if(StringUtils.isNotNull(refundResult.getRefundResponse().getString("err_code_des"))){
                errorMessage.append(refundResult.getRefundResponse().getString("err_code_des"));
            }
        }
        return errorMessage;
    }
}
