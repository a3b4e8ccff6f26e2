/*
 * Builds the error text shown for failed Alipay payments and refunds by overriding two hooks of
 * SaleOrderElectronicPayPlugin. Each hook appends the result's own error message and then the
 * response's sub_msg when it is present. Two refund sub_codes replace sub_msg with a fixed message
 * about an insufficient refundable amount.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import kd.bos.config.client.util.StringUtils;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundResult;

/**
 * <p>
 * 支付宝支付处理类<br>
 */
public class SaleOrderAliPayPlugin extends SaleOrderElectronicPayPlugin {

    /**
     * 拼接支付失败的错误信息
     */
    @Override
    protected StringBuilder getPayErrorMsg(PayResult payResult) {
        // Both parts are appended with no separator, and when neither is present an empty builder
        // is returned, not null.
        StringBuilder errorMessage = new StringBuilder();
        if (StringUtils.isNotNull(payResult.getErrorMessage())) {
            errorMessage.append(payResult.getErrorMessage());
        }
        if (payResult.getPayResponse() != null
                && StringUtils.isNotNull(payResult.getPayResponse().getString("sub_msg"))) {
            // sub_msg is read from the payment response JSON only after the null check above.
            errorMessage.append(payResult.getPayResponse().getString("sub_msg"));
        }
        return errorMessage;
    }

    /**
     * 拼接退款失败的错误信息，
     * ACQ.REASON_TRADE_REFUND_FEE_ERR、ACQ.REFUND_AMT_NOT_EQUAL_TOTAL 时提示可退金额不足
     */
    @Override
    protected StringBuilder getRefundErrorMsg(RefundResult refundResult) {
        StringBuilder errorMessage = new StringBuilder();
        if (StringUtils.isNotNull(refundResult.getErrorMessage())) {
            errorMessage.append(refundResult.getErrorMessage());
        }
        if (refundResult.getRefundResponse() != null) {
            String subMsg = refundResult.getRefundResponse().getString("sub_msg");
            if (StringUtils.isNotNull(subMsg)) {
                // sub_code is looked up only when sub_msg is non-empty, so a code with no message
                // adds nothing.
                String subCode = refundResult.getRefundResponse().getString("sub_code");
                // For these two codes the gateway text is replaced by "可退金额不足", and any other code
                // keeps sub_msg as it is.
                if ("ACQ.REASON_TRADE_REFUND_FEE_ERR".equals(subCode) || "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL".equals(subCode)) {
                    subMsg = "可退金额不足";
                }
                errorMessage.append(subMsg);
            }
        }
        return errorMessage;
    }
}
