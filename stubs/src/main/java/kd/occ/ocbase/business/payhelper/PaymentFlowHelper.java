// Replacement for the maker's pay module flow helper: reads a bill's payment flows (ocdbd_paymentflow) and records a ticket refund's flow.
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PaymentFlowHelper {

    private PaymentFlowHelper() {
    }

    /** Every flow of the bill, payments and refunds, in the order they were made. */
    public static DynamicObject[] getAllPaymentFlow(long billId) {
        return BusinessDataServiceHelper.load("ocdbd_paymentflow", "*", new QFilter("billid", "=", billId).toArray(), "id");
    }

    /** The payment flows of these bills that a refund can reverse: all but their refund flows (payoption 0). */
    public static DynamicObject[] getRedRefundFlowByIds(Set<Long> billIds) {
        ArrayList<DynamicObject> flows = new ArrayList<>();
        for (DynamicObject flow : BusinessDataServiceHelper.load("ocdbd_paymentflow", "*",
                new QFilter("billid", "in", billIds).toArray(), "id")) {
            if (!"0".equals(flow.getString("payoption"))) {
                flows.add(flow);
            }
        }
        return flows.toArray(new DynamicObject[0]);
    }

    /**
     * The refund flow (payoption 0) of a ticket return bill (ocgcm_ticketsreturn) whose refund went through (salestatus S): the amount given
     * back through the pay mode, against the original order. A bill not refunded gets no flow.
     */
    public static void afterPayTicketSuccess(Object billId, BigDecimal amount, String orderNo, String tradeReferenceNo, long storeId, long payWay) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "ocgcm_ticketsreturn");
        if (bill == null || !"S".equals(bill.getString("salestatus"))) {
            return;
        }
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocdbd_paymentflow");
        flow.set("billid", billId);
        flow.set("settleamount", amount.negate());
        flow.set("settlement", payWay);
        flow.set("orderno", orderNo);
        flow.set("tradereference", tradeReferenceNo);
        flow.set("branchid", storeId);
        flow.set("payoption", "0");
        flow.set("paytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }
}
