package kd.occ.ocpos.business.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 开票：单据的开票申请（ocpos_invoiceinfo：billid 单据、invoicestatus 开票状态 A 待申请、B 申请中、C 已开票）
 */
public final class InvoiceHelper {

    private InvoiceHelper() {
    }

    /**
     * 重新提交单据的开票申请：置为申请中并保存
     *
     * @return 错误信息，成功为空串
     */
    public static String reCreateInvoice(Object billId) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ocpos_invoiceinfo", "id,billid,invoicestatus",
                new QFilter("billid", "=", billId).toArray());
        if (invoice == null) {
            return "单据未填写开票信息。";
        }
        if ("C".equals(invoice.getString("invoicestatus"))) {
            return "单据已开票，不能重复开票。";
        }
        invoice.set("invoicestatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        return "";
    }
}
