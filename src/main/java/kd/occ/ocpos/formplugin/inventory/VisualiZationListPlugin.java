/*
 * Runs a list of sales-order and return-order delivery rows (control "billlistap"): it styles two
 * columns, fills logistics cells, and turns toolbar clicks into delivery and sign status changes.
 * Each action checks the selection and the permission through checkPerm. It then maps the selected
 * sub-entry ids through VisualiZationHelper.getAllSubEntryIdFormSingle and checks the current
 * state. Finally it opens a modal form or a yes/no confirm. The writes happen later:
 * confirmCallBack handles the "sendout" and "signfor" confirms, and closedCallBack handles form
 * results by the action id given to each CloseCallBack. Both callbacks refresh the list and then
 * reselect the row keys that were selected before.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.inventory.LogisticsInfoHelper;
import kd.occ.ocpos.business.inventory.VisualiZationHelper;
import kd.occ.ocpos.business.inventory.VisualiZationListColumnsHelper;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.PermissionUtil;

/**
 * 可视化发货清单列表插件
 */
public class VisualiZationListPlugin extends AbstractListPlugin {


    /**
     * Goes over every column before the list is built and restyles only the ListColumn instances.
     * The same list is handed back through setListColumns, so the changed styles are on the
     * columns the list renders.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn tempColumn : columns) {
            if (tempColumn instanceof ListColumn) {
                changeFieldFormat(tempColumn);
            }
        }
        args.setListColumns(columns);
    }

    @Override
    public void afterBindData(EventObject e) {
        // After each data bind, four display cells of every row are filled from the logistics
        // record of that row's sub-entry. Each row needs one helper lookup, so the cost grows with
        // the number of rows shown.
        super.afterBindData(e);

        BillList billList = (BillList) this.getControl("billlistap");

        // Covers every row currently in the list, not only the selected ones. A row whose
        // sub-entry has no logistics record keeps the values it was bound with.
        ListSelectedRowCollection allRows = getCurrentListAllRowCollection();
        for (ListSelectedRow row : allRows) {
            //子单据体id
            Object subId = row.getSubEntryPrimaryKeyValue();
            DynamicObject logisticsInfo = VisualiZationListColumnsHelper.getLogisticsInfo(subId);
            if (logisticsInfo == null) {
                continue;
            }

            billList.setCellFieldValue("deliverytimelist", row.getRowKey(), DynamicObjectUtils.get(logisticsInfo, "arrivaldate"));
            billList.setCellFieldValue("receivedate", row.getRowKey(), DynamicObjectUtils.get(logisticsInfo, "receivingdate"));
            billList.setCellFieldValue("logisticsbill", row.getRowKey(), DynamicObjectUtils.get(logisticsInfo, "logisticsbill"));
            // The company cell shows the name of the referenced logisticcomp object, not its id.
            DynamicObject logisticsCompany = DynamicObjectUtils.getDynamicObject(logisticsInfo, "logisticcomp");
            billList.setCellFieldValue("logisticscompany", row.getRowKey(), DynamicObjectUtils.getString(logisticsCompany, "name"));

        }
    }

    private void changeFieldFormat(IListColumn tempColumn) {
        // The caller passes only columns that passed the instanceof ListColumn check, so this cast
        // holds. The delivery status name column gets a hotpink background and the sign status
        // column a darkorange one, both with ivory 12-point text. All other columns keep their
        // default look.
        ListColumn column = (ListColumn) tempColumn;
        switch (column.getListFieldKey()) {
            case "deliverystatus.name":
                tempColumn.setBackColor("hotpink");
                tempColumn.setForeColor("ivory");
                tempColumn.setFontSize(12);
                break;
            case "signstatus":
                tempColumn.setBackColor("darkorange");
                tempColumn.setForeColor("ivory");
                tempColumn.setFontSize(12);
                break;
            default:
                break;
        }
    }

    /**
     * listView 的菜单按钮点击事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The selected rows and their distinct sub-entry ids are read once here. They are read
        // before the switch, so the ship, adjustment and pickup branches all start from the same
        // list. Each branch then replaces that list with the mapped downstream ids.
        super.itemClick(evt);
        // 获取选中的单据体行集合
        ListSelectedRowCollection selectedRowCollection = getSelectedRows();

        // 获取销售订单明细id集合
        List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());
        // The ship, adjustment and pickup branches share one order of steps: empty-selection tip,
        // permission check, then id mapping. An empty mapping means no downstream delivery order
        // was found, and the user is told to push one manually.
        switch (evt.getItemKey()) {
            // 关闭发货清单返回主界面
            case "tblclose":
                // The parent view is closed first. sendFormAction then sends that parent view's
                // pending actions, so the close is carried out from this child list's event
                // handler.
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            // 发货 按钮操作
            case "orderdelivery":
                // 判断是否选择数据
                if (selectedRowCollection.isEmpty()) {
                    NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
                    return;
                }

                // checkPerm returns true when the permission is missing, and it has already shown
                // the given tip, so the branch only needs to return.
                if (checkPerm("ocpos_saleorder", "1Q48HBITO6UE", "当前账号无订单发货权限，请联系管理员授权。"))
                    return;

                // 通过销售订单id反向查询发货单获取发货单子单据体id
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder", saleOrderSubEntryIds);
                // 判断是否查询到下游发货单
                if (CollectionUtils.isEmpty(saleOrderSubEntryIds)) {
                    NotificationUtil.showDefaultTipNotify("没有查询到下游发货单,请手工下推后重新操作。", this.getView());
                    return;
                }

                // Runs before the status check. If any serial-enabled delivery line has no serial
                // number, the serial input form opens and shipping stops here. The user must press
                // ship again after the "EntityId" callback reports success.
                if (!checkAndInputSerialNumber(selectedRowCollection)) {
                    return;
                }

                // The state check uses the original selection, not the mapped ids, and requires
                // the waiting-for-shipment status. On success the fill-in form opens, and its
                // close callback "orderdelivery" does the actual updates in closedCallBack.
                if (VisualiZationHelper.checkOrderDelivery(selectedRowCollection, "ocpos_saleorder", Long.toString(DeliveryStatus.SALE_WAIT_DELIVERY))) {
                    // 弹窗
                    showDeliveryForm("ocpos_fillindelivery", "orderdelivery");
                } else {
                    NotificationUtil.showDefaultTipNotify("当前商品不是待发货状态，无需进行发货处理。", this.getView());
                    return;
                }
                break;
            // 配送调整 按钮操作
            case "deliveryadj":
                // 判断是否选择数据
                if (selectedRowCollection.isEmpty()) {
                    NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
                    return;
                }

                // 判断权限
                if (checkPerm(((IListView) getView()).getListModel().getEntityId(), "1Q48VJ=FKJ6E", "当前账号无配送调整权限，请联系管理员授权。"))
                    return;

                // Adjustment maps ids using the list's own entity id rather than a fixed one, so
                // the same branch serves both the forward list and the return list.
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle(
                        ((IListView) getView()).getListModel().getEntityId(), saleOrderSubEntryIds);
                // 判断是否查询到下游发货单
                if (CollectionUtils.isEmpty(saleOrderSubEntryIds)) {
                    NotificationUtil.showDefaultTipNotify("没有查询到下游发货单,请手工下推后重新操作。", this.getView());
                    return;
                }
                // 弹窗
                showDistributionChangeForm();
                break;
            // 取件 按钮操作
            case "returnpickup":
                // 判断是否选择数据
                if (selectedRowCollection.isEmpty()) {
                    NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
                    return;
                }
                // 判断权限
                if (checkPerm("ocpos_saleorder_return", "1Q4=9KRO17MN", "当前账号无退货取件权限，请联系管理员授权。"))
                    return;

                // Pickup maps ids through the return-order entity. It then requires the
                // waiting-for-pickup status before the pickup form opens with close callback
                // "returnpickup".
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder_return", saleOrderSubEntryIds);
                // 判断是否查询到下游发货单
                if (CollectionUtils.isEmpty(saleOrderSubEntryIds)) {
                    NotificationUtil.showDefaultTipNotify("没有查询到下游发货单,请手工下推后重新操作。", this.getView());
                    return;
                }
                // 校验当前选择商品是否为“待取件”状态
                if (VisualiZationHelper.checkOrderDelivery(selectedRowCollection, "ocpos_saleorder_return", Long.toString(DeliveryStatus.RETURN_WAIT_PICK))) {
                    // 弹窗
                    showDeliveryForm("ocpos_fillpickupinfo", "returnpickup");
                } else {
                    NotificationUtil.showDefaultTipNotify("当前商品不是待取货状态，无需进行退货取件。", this.getView());
                    return;
                }
                break;
            // 确认收货 按钮操作
            case "sendout":
                // Confirming receipt and confirming signing each do their own selection,
                // permission and mapping checks in a separate method before the confirm dialog.
                clickSendOut(selectedRowCollection);
                break;
            // 确认签收 按钮操作
            case "signfor":
                clickSignFor(selectedRowCollection);
                break;
            default:
                break;
        }
    }

    /**
     * 确认签收按钮操作
     */
    private void clickSignFor(ListSelectedRowCollection selectedRowCollection) {
        // 判断是否选择数据
        if (selectedRowCollection.isEmpty()) {
            // Same empty-selection guard as the other actions. The permission for signing is
            // checked against the sales-order entity.
            NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
            return;
        }
        // 判断权限
        if (checkPerm("ocpos_saleorder", "1Q48XQFT9KQX", "当前账号无确认签收权限，请联系管理员授权。"))
            return;
        // 获取销售订单明细id集合
        List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());
        // 通过销售订单id反向查询发货单获取发货单子单据体id
        saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder", saleOrderSubEntryIds);
        // 判断是否查询到下游发货单
        if (CollectionUtils.isEmpty(saleOrderSubEntryIds)) {
            NotificationUtil.showDefaultTipNotify("没有查询到下游发货单,请手工下推后重新操作。", this.getView());
            return;
        }

        // 查询选中订单中的换货订单
        Object[] pkValues = selectedRowCollection.getPrimaryKeyValues();
        // Selects the primary keys of the chosen orders whose srcbiztype is "H"; the existing
        // comment calls these exchange orders. Only their sourcebillid is read.
        QFilter qFilter = new QFilter("srcbiztype", "=", "H");
        qFilter.and("id", "in", pkValues);
        DynamicObjectCollection saleOrders = QueryServiceHelper.query("ocpos_saleorder", "sourcebillid", qFilter.toArray());

        // When no selected order has that business type, the array is empty and the exchange check
        // below is skipped entirely.
        Object[] sourceBillIds = saleOrders.stream().map(s -> s.get("sourcebillid")).toArray();
        if (!ArrayUtils.isEmpty(sourceBillIds)) {
            QFilter filter1 = new QFilter("sourcebillid", "in", sourceBillIds);
            filter1.and("srcbillbiztype", "=", "H");
            // Return orders from the same source bills with srcbillbiztype "H" are queried one row
            // per delivery line, each with its delivery status id.
            DynamicObjectCollection returnSaleOrders = QueryServiceHelper.query("ocpos_saleorder_return", "sourcebillid,goodsentryentity.salesorderdelivery.deliverystatus as deliverystatus", filter1.toArray());

            for (DynamicObject returnSaleOrder : returnSaleOrders) {
                Object deliveryStatus = returnSaleOrder.get("deliverystatus");

                /*换货订单的退货商品未取件时，不能签收当前商品*/
                boolean isAllow = DeliveryStatus.RETURN_HAVE_PICK.equals(deliveryStatus) || DeliveryStatus.RETURN_INBOUND.equals(deliveryStatus) || DeliveryStatus.CANCEL_DELIVERY.equals(deliveryStatus);
                // A line is allowed only when its status is return-picked-up, return-inbound or
                // cancelled. The first line with any other status stops signing. Only that one
                // blocking order is reported, even when several would block.
                if (!isAllow) {
                    Long sourceBillId = returnSaleOrder.getLong("sourcebillid");

                    filter1 = new QFilter("sourcebillid", "=", sourceBillId);
                    filter1.and("srcbiztype", "=", "H");
                    // Finds the sales order sharing that source bill, with srcbiztype "H", so the
                    // tip can show its bill number.
                    DynamicObject saleOrder = QueryServiceHelper.queryOne("ocpos_saleorder", "billno", filter1.toArray());

                    NotificationUtil.showDefaultTipNotify("编号:" + saleOrder.getString("billno") + ":换货商品未取货，不允许签收当前商品。", this.getView());
                    return;
                }
            }
        }

        // Only the first selected row's bill type is used to resolve the entity, and that entity
        // drives the status lookup below.
        String entityName = BillTypeEnum.getEntityIdById(selectedRowCollection.get(0).getBillTypeID());

        // 判断选中订单行是否在待签收的状态上
        boolean isSignFor = isSignFor(saleOrderSubEntryIds, entityName);
        // isSignFor is true when at least one selected delivery line is waiting for signing ("B").
        // The confirm id "signfor" is then handled in confirmCallBack.
        if (!isSignFor) {
            NotificationUtil.showDefaultTipNotify("只有待签收状态的订单才允许签收。", this.getView());
            return;
        }

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("signfor", this);
        this.getView().showConfirm("是否确认签收？",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 操作执行前校验预订转销售权限
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Intercepts only the "pushcvtsale" operation. A missing permission cancels it before it
        // runs; every other operation passes unchanged.
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();

        if ("pushcvtsale".equals(opKey)) {
            // 判断权限
            if (checkPerm("ocpos_saleorder", "1Q48XQFT9KQX", "当前账号无预订转销售权限，请联系管理员授权。"))
                args.setCancel(true);
        }
    }

    /**
     * 确认收货按钮操作
     */
    private void clickSendOut(ListSelectedRowCollection selectedRowCollection) {
        // 判断是否选择数据
        if (selectedRowCollection.isEmpty()) {
            // The receipt check mirrors clickSignFor but maps ids through the return-order entity.
            // It requires that at least one mapped line's status is flagged for return receipt.
            NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
            return;
        }
        // 判断权限
        if (checkPerm("ocpos_saleorder_return", "1Q4=CL64EW9V", "当前账号无确认收货权限，请联系管理员授权。"))
            return;

        // 获取销售订单明细id集合
        List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());
        // 通过销售订单id反向查询发货单获取发货单子单据体id
        saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder_return", saleOrderSubEntryIds);
        // 判断是否查询到下游发货单
        if (CollectionUtils.isEmpty(saleOrderSubEntryIds)) {
            NotificationUtil.showDefaultTipNotify("没有查询到下游发货单,请手工下推后重新操作。", this.getView());
            return;
        }

        // The entity comes from the first selected row's bill type. isSendOut loads orders of that
        // entity to read the delivery line statuses.
        String entityName = BillTypeEnum.getEntityIdById(selectedRowCollection.get(0).getBillTypeID());

        // 判断选中订单行的发货状态是否允许退货入库
        boolean isSendOut = isSendOut(saleOrderSubEntryIds, entityName);
        if (!isSendOut) {
            NotificationUtil.showDefaultTipNotify("只有发货状态退货允许入库的订单才允许确认收货。", this.getView());
            return;
        }

        // The confirm id "sendout" routes the user's answer to the sendout branch of
        // confirmCallBack, which does the status writes and the automatic push.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("sendout", this);
        this.getView().showConfirm("是否确认收货？",
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 弹出窗口
     *
     * @param formID 弹窗表单标识
     * @param btn    确认按钮操作值
     */
    private void showDeliveryForm(String formID, String btn) {
        // Opens the ship or pickup form modally. The selection is read again here because the
        // caller passes only the form id and the callback key.
        FormShowParameter param = new FormShowParameter();

        // 获取选中的单据体行集合
        ListSelectedRowCollection selectedRowCollection = getSelectedRows();
        // 判断是否选择数据
        if (selectedRowCollection.isEmpty()) {
            NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
            return;
        }
        // 获取销售订单明细id集合
        List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());
        // The form gets the distinct original sub-entry ids, not the mapped ones, plus the entity
        // id of the first selected row's bill type.
        param.setCustomParam("id", saleOrderSubEntryIds);
        param.setCustomParam("name", BillTypeEnum.getEntityIdById(selectedRowCollection.get(0).getBillTypeID()));
        param.setFormId(formID);
        // btn becomes the close callback's action id, so closedCallBack branches on
        // "orderdelivery" or "returnpickup" when the form returns data.
        param.setCloseCallBack(new CloseCallBack(this, btn));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the literal "No" result stops here. Any other result goes on to the updates for the
        // matching callback id.
        super.confirmCallBack(messageBoxClosedEvent);

        // 判断是否点击 '是' 按钮
        if ("No".equals(messageBoxClosedEvent.getResultValue())) {
            return;
        }
        //  获取选中的单据体行集合
        ListSelectedRowCollection selectedRowCollection = getSelectedRows();
        // 获取销售订单明细id集合
        List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());
        // The selection is read again at callback time, and the entity again comes from the first
        // selected row's bill type.
        String entityName = BillTypeEnum.getEntityIdById(selectedRowCollection.get(0).getBillTypeID());

        BillList billList = this.getControl("billlistap");
        // Row keys are saved before the refresh so the same rows can be selected again afterwards.
        int[] rowIndex = selectedRowCollection.getRowKeys();

        switch (messageBoxClosedEvent.getCallBackId()) {
            // Receipt confirmation sets the return-inbound status on the order, the delivery order
            // and the retail order, in that order. It then pushes delivery orders and finally
            // recalculates the overall order status.
            case "sendout":
                // 通过销售订单id反向查询发货单获取发货单子单据体id
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle(entityName, saleOrderSubEntryIds);

                // 发货状态：退货已入库
                DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.RETURN_INBOUND, "ococic_deliverstatus");

                // 修改退货状态
                VisualiZationHelper.updataSaleOrderValue(entityName, saleOrderSubEntryIds, "deliverystatus", deliveryStatus);
                // 修改发货单状态
                VisualiZationHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds, deliveryStatus);
                // The retail order gets the same status object as the order and the delivery
                // order, which keeps all three aligned.
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "deliverystatus", deliveryStatus);

                // 未下推的发货单自动下推销售出库单
                QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", saleOrderSubEntryIds);
                // Finds delivery orders whose entries point at the mapped ids. An empty result
                // skips the push step.
                DynamicObjectCollection deliveryOrders = QueryServiceHelper.query("ocococ_deliveryorder", "id", qFilter.toArray());
                if (!CollectionUtils.isEmpty(deliveryOrders)) {
                    for (DynamicObject deliveryOrder : deliveryOrders) {
                        // 已下推的发货单跳过
                        boolean flag = BFTrackerServiceHelper.isPush("ocococ_deliveryorder", deliveryOrder.getLong("id"));
                        // Delivery orders already tracked as pushed are skipped, so a repeated
                        // confirm does not create a second sales outbound bill.
                        if (flag) continue;

                        // Pushes one delivery order into a sales outbound bill (im_saloutbill)
                        // using the "audit" rule key, one call per delivery order.
                        AutoPushHelper.autoPushBill(deliveryOrder.getLong("id"), "ocococ_deliveryorder", "im_saloutbill", "audit");
                    }
                }
                // 更新订单状态
                VisualiZationHelper.updateSaleOrderStatusAndChange(deliveryStatus, saleOrderSubEntryIds, entityName);
                break;
            // Signing writes the sign status code "D" to the order, the delivery order and the
            // retail order. It then sets the signed delivery status on all three, then
            // recalculates the order status.
            case "signfor":
                // 通过销售订单id反向查询发货单获取发货单子单据体id
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle(entityName, saleOrderSubEntryIds);
                // 修改订单签收状态
                VisualiZationHelper.updataSaleOrderValue(entityName, saleOrderSubEntryIds, "signstatus", "D");
                // 修改发货单签收状态
                VisualiZationHelper.updataSignStatus(saleOrderSubEntryIds, "D");
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "signstatus", "D");

                // 发货状态：已签收
                deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_SIGNED, "ococic_deliverstatus");
                VisualiZationHelper.updataSaleOrderValue(entityName, saleOrderSubEntryIds, "deliverystatus", deliveryStatus);
                // 修改发货单状态
                VisualiZationHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds, deliveryStatus);
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "deliverystatus", deliveryStatus);

                // 更新订单状态
                VisualiZationHelper.updateSaleOrderStatusAndChange(deliveryStatus, saleOrderSubEntryIds, entityName);
                break;
            default:
                break;
        }
        // Both branches end with a refresh, which rebinds the list and refills the logistics
        // cells. The saved row keys are then reselected.
        this.getView().invokeOperation("refresh");
        billList.selectRows(rowIndex);
    }

    /**
     * 是否允许确认收货
     */
    private boolean isSendOut(List<Object> saleOrderSubEntryIds, String entityName) {
        // 根据配送明细id查询订单
        QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", saleOrderSubEntryIds);
        // Loads the orders that contain any of the given delivery line ids, reading only the
        // fields listed here.
        DynamicObject[] saleOrders = BusinessDataServiceHelper.load(entityName, "orderstatus,salesorderdelivery,deliverystatus,goodsentryentity", qFilter.toArray());

        boolean isSignFor = false;
        // Collects the delivery status id of each matching line; duplicates are kept.
        List<Long> list = new ArrayList<>(0);
        for (DynamicObject saleOrder : saleOrders) {
            DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
                for (DynamicObject delivery : salesOrderDelivery) {
                    // 判断商品是否存在选中的订单子单据体行
                    if (saleOrderSubEntryIds.contains(delivery.getPkValue())) {
                        DynamicObject deliveryStatus = delivery.getDynamicObject("deliverystatus");
                        Long pkId = DynamicObjectUtils.getLong(deliveryStatus, "id");
                        list.add(pkId);
                    }
                }
            }
        }

        // No matching line leaves the list empty, and the method then returns false without
        // querying.
        if (!CollectionUtils.isEmpty(list)) {
            qFilter = new QFilter("id", "in", list);
            // Only the first returned status row is read. With statuses A (flag true) and B (flag
            // false), the result is true only if A's row comes first.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ococic_deliverstatus", "isreturnreceipt", qFilter.toArray(), null);
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                boolean isReturnReceipt = row.getBoolean("isreturnreceipt");
                if (isReturnReceipt) {
                    isSignFor = true;
                }
            }
            // The DataSet is closed after reading so it does not hold its query resources.
            dataSet.close();
        }

        return isSignFor;
    }

    /**
     * 是否签收订单
     */
    private boolean isSignFor(List<Object> saleOrderSubEntryIds, String entityName) {
        // 根据配送明细id查询订单
        QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", saleOrderSubEntryIds);
        // Loads the orders holding the given delivery lines. The result is true when any selected
        // line's sign status is "B", the waiting-for-signing mark.
        DynamicObject[] saleOrders = BusinessDataServiceHelper.load(entityName, "orderstatus,salesorderdelivery,signstatus,goodsentryentity", qFilter.toArray());

        // Example: two selected lines with statuses "B" and "D" give true. Lines with only "D"
        // give false.
        boolean isSignFor = false;
        for (DynamicObject saleOrder : saleOrders) {
            DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
                for (DynamicObject delivery : salesOrderDelivery) {
                    // 判断商品是否存在选中的订单子单据体行
                    if (saleOrderSubEntryIds.contains(delivery.getPkValue())) {
                        String signStatus = delivery.getString("signstatus");
                        // 发货单标志待签收
                        if (StringUtils.equals(signStatus, "B")) {
                            isSignFor = true;
                        }
                    }
                }
            }
        }
        return isSignFor;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the results of the ship, pickup, adjustment and serial number forms, keyed by
        // the action id each CloseCallBack was given.
        super.closedCallBack(closedCallBackEvent);

        BillList billList = this.getControl("billlistap");

        // A form closed without return data causes no update and no refresh.
        if (closedCallBackEvent.getReturnData() == null) return;

        // 获取选中的单据体行集合
        ListSelectedRowCollection selectedRowCollection = getSelectedRows();

        if (CollectionUtils.isEmpty(selectedRowCollection)) return;

        // Row keys are saved for reselecting the rows after the refresh at the end.
        int[] rowIndex = selectedRowCollection.getRowKeys();

        // 获取选中订单子单据体集合
        List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());
        String entityName = BillTypeEnum.getEntityIdById(selectedRowCollection.get(0).getBillTypeID());

        switch (closedCallBackEvent.getActionId()) {

            // 发货
            case "orderdelivery":
                // Ship form data must be a DynamicObject. The outbound status is set on the order
                // and the delivery order first. Then the form data is written into the delivery
                // order, then the retail order status.
                DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
                // 发货状态：已出库
                DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_OUTBOUND, "ococic_deliverstatus");
                // 通过销售订单id反向查询发货单获取发货单子单据体id
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle(entityName, saleOrderSubEntryIds);

                // 更新发货状态
                VisualiZationHelper.updataSaleOrderValue(entityName, saleOrderSubEntryIds, "deliverystatus", deliveryStatus);
                // 修改发货单状态
                VisualiZationHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds, deliveryStatus);
                // 回写弹窗返回数据到发货单
                VisualiZationHelper.updataReturnDataToDeliveryOrder(saleOrderSubEntryIds, returnData);

                // The retail order receives the same outbound status as the order and the delivery
                // order.
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "deliverystatus", deliveryStatus);

                /*发货后置为待签收*/
                // 修改订单签收状态
                VisualiZationHelper.updataSaleOrderValue(entityName, saleOrderSubEntryIds, "signstatus", "B");
                // 修改签收状态
                VisualiZationHelper.updataSignStatus(saleOrderSubEntryIds, "B");
                // After the ship, the sign status "B" (waiting for signing) goes to the order, the
                // delivery order and the retail order, and only then is the order status
                // recalculated.
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "signstatus", "B");

                // 更新订单状态
                VisualiZationHelper.updateSaleOrderStatusAndChange(deliveryStatus, saleOrderSubEntryIds, entityName);

                // 如果录入了序列号执行发货单出库动作
                QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", saleOrderSubEntryIds);
                // Only delivery orders that have an entry whose serial number differs from the
                // blank value compared here are pushed.
                qFilter.and("entryentity.deliveryserialnumber", "!=", " ");
                DynamicObjectCollection deliveryOrders = QueryServiceHelper.query("ocococ_deliveryorder", "id", qFilter.toArray());
                if (!CollectionUtils.isEmpty(deliveryOrders)) {
                    for (DynamicObject deliveryOrder : deliveryOrders) {
                        // 已下推的发货单跳过
                        boolean flag = BFTrackerServiceHelper.isPush("ocococ_deliveryorder", deliveryOrder.getLong("id"));
                        // Already pushed delivery orders are skipped; each remaining one is pushed
                        // into a sales outbound bill with the "audit" rule key.
                        if (flag) continue;

                        AutoPushHelper.autoPushBill(deliveryOrder.getLong("id"), "ocococ_deliveryorder", "im_saloutbill", "audit");
                    }
                }
                break;
            // Pickup follows the ship sequence with the picked-up status. The difference is that
            // the sign status "B" is written to the delivery order and the retail order, not
            // through updataSaleOrderValue.
            case "returnpickup":
                //  退货取件
                DynamicObject returnPickupData = (DynamicObject) closedCallBackEvent.getReturnData();
                // 通过销售订单id反向查询发货单获取发货单子单据体id
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle(entityName, saleOrderSubEntryIds);
                // 发货状态：已取件
                deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.RETURN_HAVE_PICK, "ococic_deliverstatus");
                // 更新发货状态
                VisualiZationHelper.updataSaleOrderValue(entityName, saleOrderSubEntryIds, "deliverystatus", deliveryStatus);
                // 修改发货单状态
                VisualiZationHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds, deliveryStatus);
                // The pickup form's returned object is written into the matching delivery orders.
                VisualiZationHelper.updataReturnDataToDeliveryOrder(saleOrderSubEntryIds, returnPickupData);
                // 修改零售订单发货状态
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "deliverystatus", deliveryStatus);

                // 取件后置为待签收
                // 修改签收状态
                VisualiZationHelper.updataSignStatus(saleOrderSubEntryIds, "B");
                // 修改零售订单签收状态
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "signstatus", "B");
                // Recalculates the order status from the picked-up status, after all the line
                // updates above.
                VisualiZationHelper.updateSaleOrderStatusAndChange(deliveryStatus, saleOrderSubEntryIds, entityName);
                break;
            // The adjustment form does its own saving; this branch only falls through to the
            // refresh and reselect below.
            case "deliveryadj":
                break;
            // Result of the serial number form opened by checkAndInputSerialNumber. The success
            // tip shows only when the returned value is Boolean true; shipping is not resumed
            // automatically.
            case "EntityId":
                Object booleanReturnData = closedCallBackEvent.getReturnData();
                if (booleanReturnData instanceof Boolean && (boolean) booleanReturnData) {
                    NotificationUtil.showDefaultSuccessNotification("序列号补录完成，请重新发货。", this.getView());
                }
                break;
            default:
                break;
        }
        // Every case reaching here, including "deliveryadj" and unknown ids, refreshes the list
        // and reselects the saved rows.
        this.getView().invokeOperation("refresh");
        billList.selectRows(rowIndex);
    }

    /**
     * 配送调整
     */
    private void showDistributionChangeForm() {
        // Builds a distinct, ordered list of selected sub-entry ids. The first row without one
        // stops the adjustment and its bill number is shown.
        ListSelectedRowCollection listSelectedRow = getSelectedRows();
        List<Object> lstDetailId = new ArrayList<>(0);
        for (ListSelectedRow selectedRow : listSelectedRow) {
            Object subEntryPrimaryKeyValue = selectedRow.getSubEntryPrimaryKeyValue();
            if (ObjectUtils.isEmpty(subEntryPrimaryKeyValue)) {
                NotificationUtil.showDefaultTipNotify(String.format("单号：【%s】,未获取到配送明细信息。", selectedRow.getBillNo()), getView());
                return;
            }
            // contains keeps the first occurrence and the selection order while dropping repeats
            // of the same sub-entry.
            if (!lstDetailId.contains(subEntryPrimaryKeyValue)) {
                lstDetailId.add(subEntryPrimaryKeyValue);
            }
        }
        // 校验配送调整时不能选择已退或已转销售的订单商品
        String entityNumber = ((IListView) this.getView()).getListModel().getEntityId();
        // On the forward list, each queried delivery line must be marked delivered and have a
        // nonzero mustretqty. Example: -2 gives abs 2 and passes, while 0 shows an error with the
        // bill number and stops.
        if (StringUtils.equals(entityNumber, "ocpos_saleorder")) {
            DynamicObjectCollection queryDelivery = SaleOrderHelper.queryDelivery(lstDetailId);
            if (lstDetailId.isEmpty() || CollectionUtils.isEmpty(queryDelivery)) {
                NotificationUtil.showDefaultTipNotify("未获取到配送明细信息。", this.getView());
                return;
            }
            for (DynamicObject delivery : queryDelivery) {
                String billNo = DynamicObjectUtils.getString(delivery, "billno");
                BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(delivery, "goodsentryentity.mustretqty");
                boolean isDelivery = DynamicObjectUtils.getBoolean(delivery, "goodsentryentity.salesorderdelivery.deliverisdelivery");
                if (isDelivery && mustRetQty.abs().compareTo(BigDecimal.ZERO) != 0) {
                    continue;
                }
                this.getView().showErrorNotification(String.format("订单号：%s，当前选择的商品已退或已转销完，无需进行配送调整。", billNo));
                return;
            }
        } else if (StringUtils.equals(entityNumber, "ocpos_saleorder_return")) {
            // On the return list, only the presence of delivery data is checked, with no per-line
            // state rule. Other entity ids skip both checks.
            DynamicObjectCollection queryDelivery = SaleOrderHelper.queryReturnDelivery(lstDetailId);
            if (lstDetailId.isEmpty() || CollectionUtils.isEmpty(queryDelivery)) {
                NotificationUtil.showDefaultTipNotify("未获取到配送明细信息。", this.getView());
                return;
            }
        }

        // The adjustment form gets the distinct ids, a parent form type marker "1" and the list's
        // entity id.
        Map<String, Object> customParams = new HashMap<>(0);
        customParams.put("subEntryPrimaryKeyValue", lstDetailId);
        customParams.put("parentformtype", "1");
        customParams.put("EntityNumber", entityNumber);
        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_distributionchange", ShowType.Modal, null, customParams);
        parameter.setShowTitle(true);
        // The "deliveryadj" callback only makes closedCallBack refresh the list when data comes
        // back.
        parameter.setCloseCallBack(new CloseCallBack(this, "deliveryadj"));
        this.getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Acts only after the "getlogisticsinfo" operation and uses the focused row rather than
        // the selection. The sub-entry key must be a Long, because both casts here require it.
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("getlogisticsinfo".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 点击【物流信息】按钮
            Donothing getLogisticsInfo = (Donothing) afterDoOperationEventArgs.getSource();
            ListSelectedRow listSelectedRow = getLogisticsInfo.getListFocusRow();
            Object id = listSelectedRow.getSubEntryPrimaryKeyValue();
            // An empty or null collection means no logistics records, and only a tip is shown.
            DynamicObjectCollection logisticsData = LogisticsInfoHelper.getLogisticsData((Long) id);
            if (!CollectionUtils.isEmpty(logisticsData)) {
                // 弹出物流信息查询窗口
                showLogisticsInfoQueryForm(logisticsData, (Long) id);
            } else {
                NotificationUtil.showDefaultTipNotify("未查到当前配送行对应物流信息。", this.getView());
            }
        }
    }

    private boolean checkAndInputSerialNumber(ListSelectedRowCollection selectedRowCollection) {
        // Returns true when shipping may go on. It returns false after opening the serial input
        // form for lines that still need serial numbers.
        List<Map<String, Object>> data = new ArrayList<>(10);
        BillList billList = this.getControl("billlistap");
        // The list's bill form id picks the entity: "ocpos_visualist_return" means return orders,
        // and anything else means sales orders.
        String billFormId = billList.getBillFormId();
        // 默认为正向发货列表
        String entityId = "ocpos_saleorder";
        // 逆向发货列表
        if (ObjectUtils.nullSafeEquals(billFormId, "ocpos_visualist_return")) {
            entityId = "ocpos_saleorder_return";
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        List<Object> duplicateList = new ArrayList<>(10);
        // Loads whole orders for the selected primary keys. Several selected rows can share one
        // order, so duplicateList makes each order be scanned once.
        DynamicObject[] orders = BusinessDataServiceHelper.load(selectedRowCollection.getPrimaryKeyValues(), entityType);
        if (orders != null && orders.length > 0) {
            for (DynamicObject order : orders) {
                Object pkId = order.getPkValue();
                if (duplicateList.contains(pkId)) {
                    continue;
                }
                duplicateList.add(pkId);
                DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(order, "goodsentryentity");
                if (CollectionUtils.isEmpty(entryEntities)) {
                    continue;
                }
                for (DynamicObject entryEntity : entryEntities) {
                    DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryEntity, "materialinv");
                    // Only entries whose stock material has serial control enabled are checked;
                    // the others cannot block shipping.
                    boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
                    if (!isEnableSerial) {
                        continue;
                    }
                    DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
                    if (CollectionUtils.isEmpty(deliveryEntities)) {
                        continue;
                    }
                    for (DynamicObject deliveryEntity : deliveryEntities) {
                        // A delivery line needs input only when its serial number is blank and its
                        // delivery quantity is nonzero. Example: qty 3 with a blank serial yields
                        // one entry with deliversaleqty 3.
                        String sn = DynamicObjectUtils.getString(deliveryEntity, "deliveryserialnumber");
                        if (!StringUtils.isBlank(sn)) {
                            continue;
                        }
                        int deliverSaleQty = DynamicObjectUtils.getInt(deliveryEntity, "deliversaleqty");
                        if (deliverSaleQty == 0) {
                            continue;
                        }
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("deliversaleqty", deliverSaleQty);
                        map.put("delivergoodsid", DynamicObjectUtils.getPkValue(deliveryEntity, "delivergoodsid"));
                        map.put("deliverymaterial", DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial"));
                        map.put("inventoryorgid", DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid"));
                        map.put("erpstockid", DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid"));
                        // Order, entry and entity keys let the serial form find the line it fills
                        // in.
                        map.put("PrimaryKeyValue", order.getPkValue());
                        map.put("EntryPrimaryKeyValue", entryEntity.getPkValue());
                        map.put("EntityId", entityId);
                        data.add(map);
                    }
                }
            }
            // Any collected line opens the serial form with callback "EntityId" and returns false,
            // so the caller stops the ship.
            if (!data.isEmpty()) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ocpos_inputserialnumber");
                formShowParameter.setCustomParam("data", data);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "EntityId"));
                this.getView().showForm(formShowParameter);
                return false;
            }
            return true;
        }
        // No loaded orders means nothing to check, so shipping may go on.
        return true;
    }

    private void showLogisticsInfoQueryForm(DynamicObjectCollection logisticData, long detailId) {
        // Passes the logistics records and the sub-entry id to the query form, which opens modally
        // in add-new status.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("deliveryData", logisticData);
        customParams.put("subentryid", detailId);
        FormShowParameter parameter = FormShowUtils.openNewForm(
                "", "ocpos_querylogisticsinfo", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        this.getView().showForm(parameter);
    }

    private boolean checkPerm(String entityId, String permId, String tip) {
        // Checks the given permission item for the entity within app "ocpos". The result is
        // inverted: true means the permission is missing and the tip was already shown, so callers
        // return or cancel on true.
        boolean hasPerm = PermissionUtil.checkPermission("ocpos", entityId, permId);
        if (!hasPerm)
            NotificationUtil.showDefaultTipNotify(tip, this.getView());

        return !hasPerm;
    }
}
