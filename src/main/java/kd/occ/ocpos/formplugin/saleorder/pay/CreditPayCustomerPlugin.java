/*
 * Changes a sale order's customer. On OK, it loads the order named by the entityid and Id custom
 * params, sets customerid to the customer picked on this form and saves it. It then returns the
 * customer's primary key under "customer" to the parent and closes.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * 修改零售订单赊销收款客户
 *
 */
public class CreditPayCustomerPlugin extends OcbaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        if (StringUtils.equals(source.getKey(), "btnok")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String entityId = (String) formShowParameter.getCustomParam("entityid");
            Object saleOrderId = formShowParameter.getCustomParam("Id");

            // The order is loaded before the customer check, so an empty customer costs one load
            // but causes no save.
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, entityId);
            DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
            if (customer == null) {
                this.getView().showTipNotification("请选择客户。");
                return;
            }
            saleOrder.set("customerid", customer);

            // The save is called before returning, so the parent receives the key only after the
            // order has been saved.
            SaveServiceHelper.save(new DynamicObject[]{saleOrder});

            HashMap<String, Object> map = new HashMap<>();
            map.put("customer", customer.getPkValue());
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
