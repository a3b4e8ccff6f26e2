// Replacement for the maker's pay module flow helper: reads a bill's payment flows (ocdbd_paymentflow).
package kd.occ.ocbase.business.payhelper;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
