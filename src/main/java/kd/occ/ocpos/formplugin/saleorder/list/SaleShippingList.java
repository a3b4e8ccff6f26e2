/*
 * Drives a sale order or sale order return list. It limits rows to goods entries whose delivery
 * detail appears on an audited delivery order, and turns the delivery and receive operations into
 * a modal fill-in form for one selected row. Before that form opens, checkAndInputSerialNumber may
 * send the user to a serial-number entry form instead, and the user must then run the operation
 * again. The close callback is keyed by action id: delivery or receive writes the returned data
 * and new statuses back through VisualiZationHelper and pushes delivery orders that carry serial
 * numbers onward, while EntityId only reports that serial entry finished.
 */
package kd.occ.ocpos.formplugin.saleorder.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.inventory.VisualiZationHelper;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.formplugin.base.OcposListPlugin;

/**
 * @description: The shipping list of sale order
 */
public class SaleShippingList extends OcposListPlugin {

    @Override
    protected String[] listBranchCols() {
        // The empty array adds no branch display columns, though branchKey still names the branch
        // field.
        return new String[0];
    }

    @Override
    protected String branchKey() {
        return "salebranchid";
    }

    @Override
    protected String[] listChannelUserCols() {
        return new String[0];
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The entity id decides which delivery status the subquery requires; any other entity
        // leaves statusFilter empty, so only the audited-bill condition applies.
        String entityId = this.getView().getEntityId();
        String statusFilter = "";
        switch (entityId) {
            case "ocpos_saleorder":
                // Sale orders only match delivery orders that carry this fixed delivery status id;
                // returns use the other id below.
                statusFilter = " tod.fdeliverystatusid = 1026065142993238016";
                break;
            case "ocpos_saleorder_return":
                statusFilter = " tod.fdeliverystatusid = 1026080127278495744";
                break;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("(");
        sql.append(" select toddx.fcorebillentryid from t_ocococ_deliveryorder tod ");
        // Joins delivery order headers to their detail extension rows and keeps only headers whose
        // bill status is 'C'; the selected fcorebillentryid values are then matched against the
        // order's delivery entry ids.
        sql.append(" inner join t_ocococ_delorder_det_x toddx on toddx.fid = tod.fid and tod.fbillstatus = 'C' ");
        if (StringUtils.isNotBlank(statusFilter)) {
            sql.append(" and ").append(statusFilter);
        }
        sql.append(" )");
        // sqlExpress embeds the raw parenthesised subquery, giving
        // goodsentryentity.salesorderdelivery.id in (select ...), which is added to the filters
        // super.setFilter already set.
        QFilter filter = QFilter.sqlExpress("goodsentryentity.salesorderdelivery.id", "in", sql.toString());
        e.getQFilters().add(filter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // Only the delivery and receive operations go on. The operate key is reused as the
        // close-callback action id so closedCallBack knows which flow returned.
        if (StringUtils.equals(opKey, "delivery") || StringUtils.equals(opKey, "receive")) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
                return;
            }
            // 一次只能执行单行数据
            if (selectedRows.size() > 1) {
                NotificationUtil.showDefaultTipNotify("只允许处理单行数据。", this.getView());
                return;
            }

            // 订单详情ID --- 修改发货状态
            List<Object> saleOrderSubEntryIds = selectedRows.stream()
                    .map(ListSelectedRow::getSubEntryPrimaryKeyValue)
                    .distinct()
                    .collect(Collectors.toList());
            // Sale orders open the delivery fill-in form and returns open the pickup form; any
            // other entity leaves formId blank, and nothing is shown.
            String entityId = ((IListView) this.getView()).getListModel().getEntityId();
            String formId = "";
            if (StringUtils.equals(entityId, "ocpos_saleorder")) {
                // 弹出发货填写界面
                formId = "ocpos_fillindelivery";
            } else if (StringUtils.equals(entityId, "ocpos_saleorder_return")) {
                // 弹出收货填写界面
                formId = "ocpos_fillpickupinfo";
            }
            if (StringUtils.isNotBlank(formId)) {
                // If any serial number is still missing, the serial entry form is shown instead
                // and this operation stops, so the user has to run delivery or receive again
                // afterwards.
                if (!this.checkAndInputSerialNumber(selectedRows)) return;

                Map<String, Object> customParams = new HashMap<>(2);
                // Passes the distinct sub-entry keys of the single selected row, which is a list
                // of one id, plus the list entity id so the form knows which order type it serves.
                customParams.put("id", saleOrderSubEntryIds);
                customParams.put("name", entityId);
                FormShowParameter parameter = FormShowUtils.openNewForm("", formId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
                // Using the operate key as the action id routes this form's return to the
                // status-update branch of closedCallBack.
                parameter.setCloseCallBack(new CloseCallBack(this, opKey));
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * @apiNote 检查订单是否需要填写序列号，不需要填写直接进入下一步。
     * @param selectedRows the selected rows
     * @return boolean - true 进行下一步 - false 暂停等待输入序列号
     */
    private boolean checkAndInputSerialNumber(ListSelectedRowCollection selectedRows) {
        // Collects one map per delivery entry that still needs a serial number, carrying quantity,
        // goods, material, inventory org, stock, and the order and entry keys the serial form
        // needs.
        List<Map<String, Object>> data = new ArrayList<>(10);
        BillList billList = this.getControl("billlistap");
        String entityId = billList.getEntityId();
        // 加载第一行选中的订单数据
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), entityId);


        // Walks every goods entry of the whole order, not only the selected sub-entry, so a
        // missing serial number anywhere on the order blocks the operation.
        DynamicObjectCollection entryEntities = saleOrder.getDynamicObjectCollection("goodsentryentity");
        for (DynamicObject entryEntity : entryEntities) {
            // 找到单据启用序列号的物料分录
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryEntity, "materialinv");
            boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
            if (isEnableSerial) {
                // 再找给到没有发货的发货分录
                DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
                if (!CollectionUtils.isEmpty(deliveryEntities)) {
                    for (DynamicObject deliveryEntity : deliveryEntities) {
                        String sn = DynamicObjectUtils.getString(deliveryEntity, "deliveryserialnumber");
                        // An entry qualifies only when serial tracking is on, its serial number is
                        // blank and its delivery quantity is nonzero. For example, a quantity of 2
                        // with no serial yields one map with deliversaleqty 2.
                        if (StringUtils.isBlank(sn)) {
                            int deliverSaleQty = DynamicObjectUtils.getInt(deliveryEntity, "deliversaleqty");
                            if (deliverSaleQty != 0) {
                                Map<String, Object> map = new HashMap<>(8);
                                map.put("deliversaleqty", deliverSaleQty);
                                map.put("delivergoodsid", DynamicObjectUtils.getPkValue(deliveryEntity, "delivergoodsid"));
                                map.put("deliverymaterial", DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial"));
                                map.put("inventoryorgid", DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid"));
                                map.put("erpstockid", DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid"));
                                map.put("PrimaryKeyValue", saleOrder.getPkValue());
                                map.put("EntryPrimaryKeyValue", entryEntity.getPkValue());
                                map.put("EntityId", entityId);
                                data.add(map);
                            }
                        }
                    }
                }
            }
        }
        // Any collected row opens the serial entry form modally and returns false; an empty list
        // returns true so the caller opens the fill-in form.
        if (!data.isEmpty()) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ocpos_inputserialnumber");
            formShowParameter.setCustomParam("data", data);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id EntityId marks this callback so closedCallBack can tell it apart from
            // the delivery and receive flows.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "EntityId"));
            this.getView().showForm(formShowParameter);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // A null return skips every branch, so no status changes and no push happen.
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        // afterDoOperation only registers these action ids for the two entity ids handled below,
        // so deliveryStatus is loaded before the updates run.
        if (StringUtils.equals(actionId, "delivery") || StringUtils.equals(actionId, "receive")) {
            // 找到 - 状态为已发货 的发货状态
            String entityId = ((IListView) this.getView()).getListModel().getEntityId();
            DynamicObject deliveryStatus = null;
            String orderStatus = "";
            if (StringUtils.equals(entityId, "ocpos_saleorder")) {
                // Sale orders move to the sale-outbound delivery status and returns to the
                // have-picked return status, both loaded from ococic_deliverstatus.
                deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_OUTBOUND, "ococic_deliverstatus");
                orderStatus = "D";
            } else if (StringUtils.equals(entityId, "ocpos_saleorder_return")) {
                deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.RETURN_HAVE_PICK, "ococic_deliverstatus");
                orderStatus = "G";
            }

            // Re-reads the current selection to rebuild the same sub-entry ids that were passed to
            // the fill-in form, relying on the selection being unchanged while the modal form was
            // open.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // 订单详情ID --- 修改发货状态
            List<Object> saleOrderSubEntryIds = selectedRows.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue)
                    .distinct()
                    .collect(Collectors.toList());

            // 将回传的数据更新到发货单上
            VisualiZationHelper.updataReturnDataToDeliveryOrder(saleOrderSubEntryIds, (DynamicObject) returnData);
            // 修改发货单发货状态
            VisualiZationHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds, deliveryStatus);
            // 修改订单的发货状态字段
            VisualiZationHelper.updataSaleOrderValue(entityId, saleOrderSubEntryIds, "deliverystatus", deliveryStatus);
            // 修改订单变更记录上的发货状态
            VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "deliverystatus", deliveryStatus);
            // 修改订单的收货状态字段
            VisualiZationHelper.updataSaleOrderValue(entityId, saleOrderSubEntryIds, "signstatus", "B");
            // 修改订单分录的收货状态
            VisualiZationHelper.updataSignStatus(saleOrderSubEntryIds, "B");
            // 修改订单变更记录上的收货状态
            VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "signstatus", "B");
            // 如果订单分录的执行状态都为 已出库|已收货
            VisualiZationHelper.updateSaleOrderStatusAndChange(deliveryStatus, saleOrderSubEntryIds, entityId);

            //查询带序列号的发货单，并下推生成销售出库单
            QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", saleOrderSubEntryIds);
            // Together with the corebillentryid filter, this selects delivery orders for the
            // updated sub-entries whose serial number is not a single space.
            qFilter.and("entryentity.deliveryserialnumber", "!=", " ");
            DynamicObjectCollection deliveryOrders = QueryServiceHelper.query("ocococ_deliveryorder", "id", qFilter.toArray());
            if (!CollectionUtils.isEmpty(deliveryOrders)) {
                for (DynamicObject deliveryOrder : deliveryOrders) {
                    // isPush checks the business-flow tracker for an existing downstream bill.
                    // Orders already pushed are skipped so a repeated callback does not create a
                    // second outbound bill.
                    boolean flag = BFTrackerServiceHelper.isPush("ocococ_deliveryorder", deliveryOrder.getLong("id"));// 是否做过下推
                    if (flag) {
                        continue;
                    }
                    // Pushes each remaining delivery order to a sales outbound bill
                    // (im_saloutbill) and runs audit on it.
                    AutoPushHelper.autoPushBill(deliveryOrder.getLong("id"), "ocococ_deliveryorder", "im_saloutbill", "audit");// 下推单据+审核
                }
            }
            // Refreshes the list so the changed statuses, and the status condition in setFilter,
            // are applied again.
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equals(actionId, "EntityId")) { //补录序列号界面关闭
            // Only a true Boolean from the serial entry form triggers the tip asking the user to
            // deliver again; any other return value is ignored.
            if (returnData instanceof Boolean && (Boolean) returnData) {
                NotificationUtil.showDefaultSuccessNotification("序列号补录完成，请重新发货。", this.getView());
            }
        }
    }
}
