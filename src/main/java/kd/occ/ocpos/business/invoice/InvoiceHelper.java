/*
 * Re-invoicing a return bill goes through the shared push helper, which pushes it down to the
 * invoice source bill and runs audit.
 */
package kd.occ.ocpos.business.invoice;

import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocpos.business.push.AutoPushHelper;

/**
 * 开票：单据的开票信息（开票类型、抬头、税号等）在单据表头，开票即下推开票原始单（sim_original_bill）并审核，同销售单开票
 */
public final class InvoiceHelper {

    private InvoiceHelper() {
    }

    /**
     * 退货单重新开票：下推开票原始单并审核
     *
     * @return 错误信息，成功为空串
     */
    public static String reCreateInvoice(Object billId) {
        OperationResult result = AutoPushHelper.autoPushBill(billId, "ocpos_saleorder_return", "sim_original_bill", "audit");
        return result.isSuccess() ? "" : result.getMessage();
    }
}
