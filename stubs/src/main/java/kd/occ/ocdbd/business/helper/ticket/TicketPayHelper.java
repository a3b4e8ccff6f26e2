// Replacement for the maker's ticket sale pay helper: writes the payment flows (ocdbd_paymentflow) of a ticket sale bill.
package kd.occ.ocdbd.business.helper.ticket;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TicketPayHelper {

    private TicketPayHelper() {
    }

    /** One flow per payment ({amount, payWay, orderNo, payWayType, bankExchangeNo, salebranchid}) of the bill, with the pay option given ("1" a payment). */
    public static void afterPayTicketSuccess(DynamicObject ticketOrder, List<JSONObject> payments, String payOption) {
        for (JSONObject payment : payments) {
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocdbd_paymentflow");
            flow.set("billid", ticketOrder.getPkValue());
            flow.set("billno", ticketOrder.getString("billno"));
            flow.set("settleamount", payment.getBigDecimal("amount"));
            flow.set("settlement", payment.get("payWay"));
            flow.set("paywaytype", payment.get("payWayType"));
            flow.set("orderno", payment.getString("orderNo"));
            flow.set("tradereference", payment.getString("bankExchangeNo"));
            flow.set("branchid", payment.get("salebranchid"));
            flow.set("payoption", payOption);
            flow.set("paytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{flow});
        }
    }
}
