/*
 * Adds a "tosign1" toolbar action to a sale order list. The action takes the selected orders whose
 * orderstatus is "D" or "E" and opens a delivery record list for them in a new tab. The chosen ids
 * are passed to the opened list as the "purorderIds" custom parameter, and closing that list
 * raises a "refresh" callback on this plugin. The checks run in order: getSelectDataIds warns on
 * an empty selection, checkData loads the orders and filters them by status, and itemClick stops
 * if no order passes.
 */
package kd.occ.ocpos.formplugin.purorder;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

/**
 * 销售订单列表插件
 */
public class PurOrderListPlugin extends OcbaseListPlugin {

    private static final String BTN_TOSIGN = "tosign1";
    private static final String POS_DELIVERY_RECORD = "ocpos_delivery_record";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without registering the button key, itemClick would not receive clicks from this button.
        addItemClickListeners(BTN_TOSIGN);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_TOSIGN:
                Object[] selectIds = checkData();
                // Both null (nothing selected, or no orders loaded) and an empty array (no order
                // in an allowed status) end here. In each case the user has already been notified
                // by checkData or getSelectDataIds.
                if(selectIds == null || selectIds.length == 0) {
                    return;
                }
                ListShowParameter param = new ListShowParameter();
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.VIEW);
                // bos_list is the generic list form; setBillFormId chooses which bill's records it
                // lists.
                param.setFormId("bos_list");
                param.setBillFormId(POS_DELIVERY_RECORD);
                param.setCustomParam("purorderIds", selectIds);
                // The callback key "refresh" is handed back to this plugin when the opened list
                // closes.
                param.setCloseCallBack(new CloseCallBack(this, "refresh"));
                this.getView().showForm(param);
                break;
            default:
                break;
        }
    }

    /**
     * 检查选中的数据信息，其中要注意只有处于相应状态的订单才能进行收货。
     */
    private Object[] checkData() {
        Object[] ids = getSelectDataIds();
        if(ids == null || ids.length == 0) {
            return null;
        }
        // The orders are loaded by the primary keys taken straight from the list selection.
        Map<Object, DynamicObject> purOrderMap = BusinessDataServiceHelper
            .loadFromCache(ids, "ocbsoc_saleorder");
        if(purOrderMap != null){
            Collection<DynamicObject> purOrders = purOrderMap.values();
            Set<Long> rightIds = new HashSet<>(purOrders.size());
            for(DynamicObject purOrder : purOrders) {
                String orderstatus = purOrder.getString("orderstatus");
                // Example: selecting three orders with statuses "C", "D" and "E" keeps the ids of
                // the last two; the first is dropped without a message because at least one order
                // passed.
                if( "D".equals(orderstatus) || "E".equals(orderstatus)) {
                    rightIds.add(purOrder.getLong("id"));
                }
            }
            // When no order passes, an empty array is still returned rather than null, and
            // itemClick treats it the same way.
            if(rightIds.size() == 0) {
                getView().showErrorNotification("只有待收货和部分发货的订单才能确认收货。");
            }
            return rightIds.toArray();
        } else {
            getView().showErrorNotification("订单不存在待收货记录。");
        }
        return null;
    }

    /**
     * 获取所选择的数据信息。
     * @return
     */
    private Object[] getSelectDataIds() {
        // billlistap is the list control key; the primary keys of its selected rows are the
        // candidate order ids.
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        int size = ids.length;
        if (size == 0) {
            getView().showErrorNotification("请至少选择一条记录！");
        }
        return ids;
    }

}
