package kd.occ.ocpos.formplugin.inventory;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.BotpFlowingHelper;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.common.enums.BillStatusEnum;
import kd.occ.ocpos.common.enums.BillTypeEnum;

/**
 * Every handler reads the list control under the key "billlistap". Its entity id
 * ("ocpos_saleorder", "ocpos_saleorder_return" or "ocpos_salechange") selects which flow lookup
 * and which group of columns applies. Any other entity id falls through the switches in
 * afterBindData and afterDoOperation, so it gets no node columns and no re-execution, though
 * afterBindData still labels its operation type.
 */
public class OrderTrackingListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers the listener for the "tbhandle" toolbar item so that itemClick receives its
        // clicks and can start the manual-handling confirmation.
        addItemClickListeners("tbhandle");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Takes all rows the list currently holds, not just the selected ones, so every displayed
        // row gets its tracking columns filled in one pass.
        ListSelectedRowCollection allRows = this.getCurrentListAllRowCollection();
        Object[] ids = allRows.getPrimaryKeyValues();
        // With no ids there is nothing to look up, so the method returns before any flow query or
        // cell write.
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        BillList billList = (BillList) this.getControl("billlistap");
        switch (billList.getEntityId()) {
            case "ocpos_saleorder":
            case "ocpos_saleorder_return":
                // A single call fetches flow maps for all ids at once. The three-argument
                // insertCellData then picks each row's own maps by comparing their
                // "ocpos_saleorder" entry with the row's primary key.
                List<Map<String, Object>> result = BotpFlowingHelper.getAllTargetBill(ids);
                for (ListSelectedRow row : allRows) {
                    this.insertCellData(billList, result, row);
                }
                break;
            case "ocpos_salechange":
                QFilter qFilter = new QFilter("sourceentitynumber", "=", "ocpos_salechange");
                qFilter.and("sourcebillid", "in", ids);
                // Change bills are tracked along two separate chains, one toward sale orders and
                // one toward sale returns. Each chain is fetched by its own call, and the
                // four-argument insertCellData writes the two chains into separate column groups
                // on the same row.
                List<Map<String, Object>> result1 = BotpFlowingHelper.getAllTargetBillByChange(ids, "ocpos_saleorder");
                List<Map<String, Object>> returnResult = BotpFlowingHelper.getAllTargetBillByChange(ids, "ocpos_saleorder_return");

                for (ListSelectedRow row : allRows) {
                    this.insertCellData(billList, result1, returnResult, row);
                }
                break;
        }
        // Collects the primary keys into a set, which drops duplicates, for the "in" condition of
        // the flow query below.
        Set<Object> idSet = allRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourcebillid", "in", idSet);
        qFilter.and("sourceentitynumber", "=", billList.getEntityId());
        // Reads only the operation type and source bill id of the flow records whose source is one
        // of the displayed bills and whose source entity matches this list's entity.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(this.getClass().getName(), "ocdbd_botpflowing", "operationtype,sourcebillid",
                qFilter.toArray(), null);
        // Every flow record is compared with every row. When one bill has several flow records,
        // each record writes that row in turn, so the last matching record in query order decides
        // the label and style that remain.
        for (DynamicObject dyo : dynamicObjectCollection) {
            for (ListSelectedRow row : allRows) {
                if (ObjectUtils.nullSafeEquals(dyo.get("sourcebillid"), row.getPrimaryKeyValue())) {
                    // An empty operation type is treated the same as "A": the row is labelled
                    // "自动生成" and only its operationtype cell is coloured. "B", the value
                    // confirmCallBack writes, is labelled "手动处理" and colours the whole row. Any
                    // other value leaves the cell as it was bound.
                    if (ObjectUtils.isEmpty(dyo.get("operationtype")) || ObjectUtils.nullSafeEquals(dyo.get("operationtype"), "A")) {
                        billList.setCellFieldValue("operationtype", row.getRowKey(), "自动生成");
                        this.setOperationTypeStyle(billList, row.getRowKey());
                    } else if (ObjectUtils.nullSafeEquals(dyo.get("operationtype"), "B")) {
                        billList.setCellFieldValue("operationtype", row.getRowKey(), "手动处理");
                        this.setListRowStyle(billList, row.getRowKey());
                    }

                }
            }
        }
    }

    /**
     * Colours only the operationtype cell of the given row in RoyalBlue. setListRowStyle is the
     * whole-row counterpart used for manually handled rows.
     */
    private void setOperationTypeStyle(BillList billList, int row) {
        List<CellStyle> cellStyles = new ArrayList<>(0);

        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey("operationtype");
        cellStyle.setRow(row);
        cellStyle.setForeColor("RoyalBlue");
        cellStyles.add(cellStyle);

        billList.setCellStyle(cellStyles);
    }

    /**
     * Fills the change-bill columns for one row. result holds the sale-order chain and
     * returnResult the sale-return chain, and each map is tied back to its change bill by its
     * "ocpos_salechange" entry.
     */
    private void insertCellData(BillList billList, List<Map<String, Object>> result, List<Map<String, Object>> returnResult, ListSelectedRow row) {
        Object subId = row.getPrimaryKeyValue();
        boolean isFirst = true;
        // For each map belonging to this row, the checks run from the earliest bill to the latest,
        // and every check that matches overwrites the same cells, so the deepest bill present in
        // the map wins. Example: a map with "ocococ_retailbill" and "ocococ_deliveryorder" but no
        // "im_saloutbill" skips the retail-bill check because a delivery order is present, then
        // matches the delivery-order check, so the cells end on "发货单".
        for (Map<String, Object> objectMap : result) {
            if (ObjectUtils.nullSafeEquals(objectMap.get("ocpos_salechange"), subId)) {
                if (!objectMap.containsKey("ocpos_saleorder")) {
                    this.setCellFieldValueSaleOrder(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售开单", isFirst);
                }

                if (!objectMap.containsKey("ocococ_retailbill")) {
                    this.setCellFieldValueSaleOrder(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售开单", isFirst);
                }

                if (!objectMap.containsKey("ocococ_deliveryorder") && objectMap.containsKey("ocococ_retailbill")) {
                    this.setCellFieldValueSaleOrder(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售单", isFirst);
                }

                if (!objectMap.containsKey("im_saloutbill") && objectMap.containsKey("ocococ_deliveryorder")) {
                    this.setCellFieldValueSaleOrder(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "发货单", isFirst);
                }

                if (objectMap.containsKey("im_saloutbill")) {

                    String billStatus = ObjectUtils.nullSafeToString(objectMap.get("billstatus"));
                    this.setCellFieldValueSaleOrder(billList, row, objectMap, billStatus, "销售出库单", isFirst);
                }
                // isFirst turns false after the first matching map. The writer methods write the
                // cells before they look at isFirst, so when several maps match one row, the last
                // map's values remain.
                isFirst = false;
            }
        }

        // The return chain restarts isFirst and writes its own return* columns. It shares the
        // billcomment cell with the sale-order chain, though. Because this loop runs second, a row
        // with maps in both lists ends up showing the return chain's comment.
        isFirst = true;
        for (Map<String, Object> objectMap : returnResult) {
            if (ObjectUtils.nullSafeEquals(objectMap.get("ocpos_salechange"), subId)) {
                if (!objectMap.containsKey("ocpos_saleorder")) {
                    this.setCellFieldValueReturn(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售开单", isFirst);
                }

                if (!objectMap.containsKey("ocococ_retailbill")) {
                    this.setCellFieldValueReturn(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售开单", isFirst);
                }

                if (!objectMap.containsKey("ocococ_deliveryorder") && objectMap.containsKey("ocococ_retailbill")) {
                    this.setCellFieldValueReturn(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售单", isFirst);
                }

                if (!objectMap.containsKey("im_saloutbill") && objectMap.containsKey("ocococ_deliveryorder")) {
                    this.setCellFieldValueReturn(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "发货单", isFirst);
                }

                if (objectMap.containsKey("im_saloutbill")) {

                    String billStatus = ObjectUtils.nullSafeToString(objectMap.get("billstatus"));
                    this.setCellFieldValueReturn(billList, row, objectMap, billStatus, "销售出库单", isFirst);
                }
                isFirst = false;
            }
        }


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // "tblclose" closes the parent view rather than this list, then sends that parent view's
        // form actions from this view. "tbhandle" only validates here; the actual marking happens
        // in confirmCallBack after the user answers.
        switch (evt.getItemKey()) {
            case "tblclose":
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "tbhandle":
                ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
                // An empty selection stops with a tip before any query runs.
                if (listSelectedRows.isEmpty()) {
                    NotificationUtil.showDefaultTipNotify("请选择要执行的数据。", this.getView());
                    return;
                }
                List<Object> idList = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList());
                // The entity comes from the first selected row's bill type alone. Every later
                // filter in this handler, and in confirmCallBack, uses that single entity for all
                // selected ids.
                String entity = BillTypeEnum.getEntityIdById(listSelectedRows.get(0).getBillTypeID());
                QFilter fFilter = new QFilter("sourcebillid", "in", idList);
                fFilter.and("sourceentitynumber", "=", entity);
                QFilter qFilter = new QFilter("operationtype", "=", "");
                qFilter.or("operationtype", "=", "A");
                fFilter.and(qFilter);
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "id", fFilter.toArray(), null);
                // The data set is only checked for a first row; its contents are never read.
                if (!dataSet.hasNext()) {
                    NotificationUtil.showDefaultTipNotify("单据已手工处理完成，无需重复执行。", this.getView());
                    return;
                }
                // This second gate needs at least one selected bill whose own execute state is
                // still "0". Change bills qualify when either their sale-order or their return
                // execute state is "0". Entities matched by no case skip the gate and go straight
                // to confirmation.
                switch (entity) {
                    case "ocpos_saleorder":
                    case "ocpos_saleorder_return":
                        qFilter = new QFilter("id", "in", idList);
                        qFilter.and("executestate", "=", "0");
                        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,"id", qFilter.toArray(), null);
                        if (!dataSet.hasNext()) {
                            NotificationUtil.showDefaultTipNotify("无需手动执行的单据。", this.getView());
                            return;
                        }
                        break;
                    case "ocpos_salechange":
                        qFilter = new QFilter("id", "in", idList);
                        QFilter filter3 = new QFilter("saleorderexecutestate", "=", "0");
                        filter3.or("returnexecutestate", "=", "0");
                        qFilter.and(filter3);
                        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,"id", qFilter.toArray(), null);
                        if (!dataSet.hasNext()) {
                            NotificationUtil.showDefaultTipNotify("无需手动执行的单据。", this.getView());
                            return;
                        }
                        break;
                    default:break;
                }
                // The callback id "tbhandle" is the value confirmCallBack compares before it marks
                // records, so the two strings must stay equal.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tbhandle", this);
                this.getView().showConfirm("是否手工处理？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * Fills the node, status, comment and target-number columns for one sale-order or return row.
     * It uses the flow maps whose "ocpos_saleorder" entry equals the row's primary key.
     */
    private void insertCellData(BillList billList, List<Map<String, Object>> result, ListSelectedRow row) {
        Object subId = row.getPrimaryKeyValue();
        boolean isFirst = true;
        for (Map<String, Object> objectMap : result) {
            if (ObjectUtils.nullSafeEquals(objectMap.get("ocpos_saleorder"), subId)) {
                // A map without a retail bill is either an order-bill flow or a flow that has not
                // left the sale order. The order-bill case writes "预订单" and returns, which skips
                // every later map for this row. Otherwise "零售开单" is written, and the later checks
                // and maps still run.
                if (!objectMap.containsKey("ocococ_retailbill")) {
                    if (objectMap.containsKey("ocococ_orderbill")) {
                        this.setCellFieldValue(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "预订单", isFirst);
                        return;
                    } else {
                        this.setCellFieldValue(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售开单", isFirst);
                    }
                }

                // The remaining checks move down the chain: a retail bill without a delivery
                // order, a delivery order without a sales outbound bill, then a sales outbound
                // bill. Each later match overwrites the earlier label. Example: a map with only
                // "ocpos_saleorder" and "ocococ_retailbill" keys ends on "零售单".
                if (!objectMap.containsKey("ocococ_deliveryorder") && objectMap.containsKey("ocococ_retailbill")) {
                    this.setCellFieldValue(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "零售单", isFirst);
                }

                if (!objectMap.containsKey("im_saloutbill") && objectMap.containsKey("ocococ_deliveryorder")) {
                    this.setCellFieldValue(billList, row, objectMap, ObjectUtils.nullSafeToString(objectMap.get("billstatus")), "发货单", isFirst);
                }

                if (objectMap.containsKey("im_saloutbill")) {

                    String billStatus = ObjectUtils.nullSafeToString(objectMap.get("billstatus"));
                    this.setCellFieldValue(billList, row, objectMap, billStatus, "销售出库单", isFirst);
                }
                // After the first matching map, isFirst is false for every later one. Since the
                // writer always writes the cells first, the last matching map in result is what
                // the row shows.
                isFirst = false;
            }
        }
    }

    /**
     * Writes the node label, the status name, the comment and the target bill number of one flow
     * map into the shared columns of the given row. The row comes from the list row key, so only
     * that row's cells change.
     */
    private void setCellFieldValue(BillList billList, ListSelectedRow row, Map<String, Object> objectMap, String billStatus, String entityNumber, boolean isFirst) {
        billList.setCellFieldValue("dwellnode", row.getRowKey(), entityNumber);
        // The status column shows the name BillStatusEnum gives for the status code, not the raw
        // code stored in the map.
        billList.setCellFieldValue("curexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
        billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
        billList.setCellFieldValue("targetbillno", row.getRowKey(), objectMap.get("targetbillno"));
        // When isFirst is false, the four cells are written again, unless entityNumber is
        // "im_saloutbill" and the status name equals BillStatusEnum.C's value. The callers in this
        // class pass Chinese node labels as entityNumber, so the first inner branch is the one
        // taken.
        if (!isFirst) {
            if (!StringUtils.equals(entityNumber, "im_saloutbill")) {
                billList.setCellFieldValue("dwellnode", row.getRowKey(), entityNumber);
                billList.setCellFieldValue("targetbillno", row.getRowKey(), objectMap.get("targetbillno"));
                billList.setCellFieldValue("curexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
                billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
            } else if (!StringUtils.equals(BillStatusEnum.C.getValue(), BillStatusEnum.getName(billStatus))) {
                billList.setCellFieldValue("dwellnode", row.getRowKey(), entityNumber);
                billList.setCellFieldValue("targetbillno", row.getRowKey(), objectMap.get("targetbillno"));
                billList.setCellFieldValue("curexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
                billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
            }
        }

    }

    /**
     * Works like setCellFieldValue, but writes the node and target number into saleorderdwellnode
     * and saleordertargetbillno. It still shares the curexecutestate and billcomment cells with
     * the plain sale-order columns.
     */
    private void setCellFieldValueSaleOrder(BillList billList, ListSelectedRow row, Map<String, Object> objectMap, String billStatus, String entityNumber, boolean isFirst) {
        billList.setCellFieldValue("saleorderdwellnode", row.getRowKey(), entityNumber);
        billList.setCellFieldValue("curexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
        billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
        billList.setCellFieldValue("saleordertargetbillno", row.getRowKey(), objectMap.get("targetbillno"));
        if (!isFirst) {
            if (!StringUtils.equals(entityNumber, "im_saloutbill")) {
                billList.setCellFieldValue("saleorderdwellnode", row.getRowKey(), entityNumber);
                billList.setCellFieldValue("saleordertargetbillno", row.getRowKey(), objectMap.get("targetbillno"));
                billList.setCellFieldValue("curexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
                billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
            } else if (!StringUtils.equals(BillStatusEnum.C.getValue(), BillStatusEnum.getName(billStatus))) {
                billList.setCellFieldValue("saleorderdwellnode", row.getRowKey(), entityNumber);
                billList.setCellFieldValue("saleordertargetbillno", row.getRowKey(), objectMap.get("targetbillno"));
                billList.setCellFieldValue("curexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
                billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
            }
        }

    }

    /**
     * The return-chain counterpart writes returndwellnode, returncurexecutestate and
     * returntargetbillno. Of its four cells, only billcomment is shared with the sale-order chain,
     * so the two chains can show different statuses on one change-bill row.
     */
    private void setCellFieldValueReturn(BillList billList, ListSelectedRow row, Map<String, Object> objectMap, String billStatus, String entityNumber, boolean isFirst) {
        billList.setCellFieldValue("returndwellnode", row.getRowKey(), entityNumber);
        billList.setCellFieldValue("returncurexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
        billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
        billList.setCellFieldValue("returntargetbillno", row.getRowKey(), objectMap.get("targetbillno"));
        if (!isFirst) {
            if (!StringUtils.equals(entityNumber, "im_saloutbill")) {
                billList.setCellFieldValue("returndwellnode", row.getRowKey(), entityNumber);
                billList.setCellFieldValue("returntargetbillno", row.getRowKey(), objectMap.get("targetbillno"));
                billList.setCellFieldValue("returncurexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
                billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
            } else if (!StringUtils.equals(BillStatusEnum.C.getValue(), BillStatusEnum.getName(billStatus))) {
                billList.setCellFieldValue("returndwellnode", row.getRowKey(), entityNumber);
                billList.setCellFieldValue("returntargetbillno", row.getRowKey(), objectMap.get("targetbillno"));
                billList.setCellFieldValue("returncurexecutestate", row.getRowKey(), BillStatusEnum.getName(billStatus));
                billList.setCellFieldValue("billcomment", row.getRowKey(), objectMap.get("billcomment"));
            }
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only bill-list hyperlink events carry a current row to resolve. Other event types pass
        // through with the default handling left in place.
        if (args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            // Each recognised column cancels the default hyperlink behaviour and opens the bill
            // found by walking the flow chain. targetbillno goes through getTargetMap from a sale
            // order or return. The two change columns go through getChangeTargetMap, along the
            // sale-order or the return chain. Other columns keep their default behaviour.
            switch (args.getFieldName()) {
                case "targetbillno":
                    args.setCancel(true);
                    Map<String, Object> map = this.getTargetMap(pkId);
                    this.showTargetPage(map);
                    break;
                case "saleordertargetbillno":
                    args.setCancel(true);
                    map = this.getChangeTargetMap(pkId, "ocpos_saleorder");
                    this.showTargetPage(map);
                    break;
                case "returntargetbillno":
                    args.setCancel(true);
                    map = this.getChangeTargetMap(pkId, "ocpos_saleorder_return");
                    this.showTargetPage(map);
                    break;
                default:
                    break;
            }
        }
    }

    private void showTargetPage(Map<String, Object> map) {
        // The resolvers return a map without "targetentitynumber" when nothing is found or when a
        // level has more than one downstream bill. In that case no form opens, and the tip the
        // resolver may have shown is the only feedback.
        if (map.containsKey("targetentitynumber")) {
            BillShowParameter billShowParameter = new BillShowParameter();
            String formId = (String) map.get("targetentitynumber");
            billShowParameter.setFormId(formId);
            billShowParameter.setPkId(map.get("targetbillid"));

            // The target bill is opened by its entity number and id as a modal window over the
            // list.
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // A form config is filled in from FormMetadataCache only when the parameter does not
            // already carry one.
            if (null == billShowParameter.getFormConfig()) {
                billShowParameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
            }
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Walks the flow chain from a change bill one level at a time: the given entity
     * ("ocpos_saleorder" or "ocpos_saleorder_return"), then "ocococ_retailbill",
     * "ocococ_deliveryorder" and "im_saloutbill". At each level, no downstream record means the
     * previous level is the answer. Exactly one means going one level deeper. More than one shows
     * a tip and ends with an empty map.
     */
    private Map<String, Object> getChangeTargetMap(Object pkId, String entity) {
        Map<String, Object> map = new HashMap<>(0);
        QFilter qFilter = new QFilter("sourcebillid", "=", pkId);
        qFilter.and("targetentitynumber", "=", entity);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", qFilter.toArray(), null);
        List<Object> list = new ArrayList<>(0);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            list.add(row.get("targetbillid"));
        }
        // With no flow from the change bill to the given entity, the empty map is returned
        // silently, without any notice.
        if (list.size() == 0) {
            return map;
        } else if (list.size() > 1) {
            this.getView().showTipNotification("单据存在两张正向下游单据，请手动下查处理。");
        } else {
            // From here the "in" filters always hold exactly one id, because each deeper step is
            // taken only when the previous level found a single bill.
            qFilter = new QFilter("sourcebillid", "in", list);
            qFilter.and("targetentitynumber", "=", "ocococ_retailbill");
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", qFilter.toArray(), null);
            List<Object> newList = new ArrayList<>(0);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                newList.add(row.get("targetbillid"));
            }
            // Example: a change bill with one sale order and no retail bill returns the sale order
            // itself. With one sale order, one retail bill and no delivery order, it returns
            // {targetentitynumber: "ocococ_retailbill", targetbillid: that retail bill's id}.
            if (newList.size() == 0) {
                map.put("targetentitynumber", entity);
                map.put("targetbillid", list.get(0));
                return map;
            } else if (newList.size() > 1) {
                // From the retail level on, the tip wording depends on the chain: the sale-order
                // chain uses the forward ("正向") message and the return chain the reverse ("负向")
                // one.
                if (StringUtils.equals(entity, "ocpos_saleorder")) {
                    this.getView().showTipNotification("单据存在两张正向下游单据，请手动下查处理。");
                } else {
                    this.getView().showTipNotification("单据存在两张负向下游单据，请手动下查处理。");
                }
            } else {
                qFilter = new QFilter("sourcebillid", "in", newList);
                qFilter.and("targetentitynumber", "=", "ocococ_deliveryorder");
                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", qFilter.toArray(), null);
                list = new ArrayList<>(0);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    list.add(row.get("targetbillid"));
                }
                if (list.size() == 0) {
                    map.put("targetentitynumber", "ocococ_retailbill");
                    map.put("targetbillid", newList.get(0));
                    return map;
                } else if (list.size() > 1) {
                    if (StringUtils.equals(entity, "ocpos_saleorder")) {
                        this.getView().showTipNotification("单据存在两张正向下游单据，请手动下查处理。");
                    } else {
                        this.getView().showTipNotification("单据存在两张负向下游单据，请手动下查处理。");
                    }
                } else {
                    qFilter = new QFilter("sourcebillid", "in", list);
                    qFilter.and("targetentitynumber", "=", "im_saloutbill");
                    dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", qFilter.toArray(), null);
                    newList = new ArrayList<>(0);
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        newList.add(row.get("targetbillid"));
                    }
                    // With one delivery order and no outbound bill, the delivery order is the
                    // answer. With exactly one outbound bill, the walk ends at the last level,
                    // "im_saloutbill".
                    if (newList.size() == 0) {
                        map.put("targetentitynumber", "ocococ_deliveryorder");
                        map.put("targetbillid", list.get(0));
                        return map;
                    } else if (newList.size() > 1) {
                        if (StringUtils.equals(entity, "ocpos_saleorder")) {
                            this.getView().showTipNotification("单据存在两张正向下游单据，请手动下查处理。");
                        } else {
                            this.getView().showTipNotification("单据存在两张负向下游单据，请手动下查处理。");
                        }
                    } else {
                        map.put("targetentitynumber", "im_saloutbill");
                        map.put("targetbillid", newList.get(0));
                        return map;
                    }
                }
            }
        }
        // Reached only after a tip about more than one downstream bill; every successful path
        // returns earlier with a filled map.
        return new HashMap<>(0);
    }


    /**
     * Walks the chain from a sale order or return: retail bill, then delivery order, then sales
     * outbound bill, stopping at the deepest level that has exactly one bill. At those three
     * levels, flow records whose targetbillid equals 0L are ignored, so they count as no bill.
     */
    private Map<String, Object> getTargetMap(Object pkId) {
        Map<String, Object> map = new HashMap<>(0);
        QFilter qFilter = new QFilter("sourcebillid", "=", pkId);
        qFilter.and("targetentitynumber", "=", "ocococ_retailbill");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", qFilter.toArray(), null);
        List<Object> list = new ArrayList<>(0);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (!row.get("targetbillid").equals(0L)) {
                list.add(row.get("targetbillid"));
            }
        }
        // With no retail bill, the walk falls back to an "ocococ_orderbill" flow. That lookup does
        // not skip 0L ids. If there is no record at all, the empty map is returned with no notice.
        if (list.size() == 0) {
            QFilter fFilter = new QFilter("sourcebillid", "=", pkId);
            fFilter.and("targetentitynumber", "=", "ocococ_orderbill");
            DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", fFilter.toArray(), null);
            while (dataSet1.hasNext()) {
                Row row = dataSet1.next();
                list.add(row.get("targetbillid"));
            }
            if (list.size() == 0) {
                return map;
            }
            // More than one downstream bill at any level shows a tip and leaves the map empty, so
            // showTargetPage opens nothing and doOperationBySaleOrder does nothing.
            if (list.size() > 1) {
                this.getView().showTipNotification("单据存在两张下游单据，请手动下查处理。");
            } else {
                map.put("targetentitynumber", "ocococ_orderbill");
                map.put("targetbillid", list.get(0));
            }
        } else {
            if (list.size() > 1) {
                this.getView().showTipNotification("单据存在两张下游单据，请手动下查处理。");
            } else {
                qFilter = new QFilter("sourcebillid", "in", list);
                qFilter.and("targetentitynumber", "=", "ocococ_deliveryorder");
                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", qFilter.toArray(), null);
                List<Object> newList = new ArrayList<>(0);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    if (!row.get("targetbillid").equals(0L)) {
                        newList.add(row.get("targetbillid"));
                    }
                }
                // Example: one retail bill whose delivery-order records are all 0L or absent gives
                // {"ocococ_retailbill", retail id}. One retail bill, one delivery order and one
                // outbound bill give {"im_saloutbill", outbound id}.
                if (CollectionUtils.isEmpty(newList)) {
                    map.put("targetentitynumber", "ocococ_retailbill");
                    map.put("targetbillid", list.get(0));
                } else {
                    if (newList.size() > 1) {
                        this.getView().showTipNotification("单据存在两张下游单据，请手动下查处理。");
                    } else {
                        qFilter = new QFilter("sourcebillid", "in", newList);
                        qFilter.and("targetentitynumber", "=", "im_saloutbill");
                        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_botpflowing", "targetbillid", qFilter.toArray(), null);
                        // The list that held the single retail id is cleared and reused for the
                        // outbound level. The retail id is no longer needed once a single delivery
                        // order has been found.
                        list.clear();
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            if (!row.get("targetbillid").equals(0L)) {
                                list.add(row.get("targetbillid"));
                            }
                        }
                        if (CollectionUtils.isEmpty(list)) {
                            map.put("targetentitynumber", "ocococ_deliveryorder");
                            map.put("targetbillid", newList.get(0));
                        } else {
                            if (list.size() > 1) {
                                this.getView().showTipNotification("单据存在两张下游单据，请手动下查处理。");
                            } else {
                                map.put("targetentitynumber", "im_saloutbill");
                                map.put("targetbillid", list.get(0));
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "reexecute" operation is handled here. Its source is cast to Donothing to read
        // the rows the operation ran on, and an empty row set or an empty id array stops quietly.
        if (StringUtils.equals(opKey, "reexecute")) {
            Donothing donothing = (Donothing) afterDoOperationEventArgs.getSource();
            ListSelectedRowCollection listSelectedData = donothing.getListSelectedData();
            if (CollectionUtils.isEmpty(listSelectedData)) {
                return;
            }

            Object[] idArray = listSelectedData.getPrimaryKeyValues();
            if (ArrayUtils.isEmpty(idArray)) {
                return;
            }

            BillList billList = (BillList) this.getControl("billlistap");
            switch (billList.getEntityId()) {
                case "ocpos_saleorder":
                case "ocpos_saleorder_return":
                    // Only the first selected id is processed, even when the operation ran on
                    // several rows.
                    this.doOperationBySaleOrder(idArray[0]);
                    break;
                case "ocpos_salechange":
                    this.doOperationByChange(idArray[0]);
                    break;
                default:break;
            }
        }
    }

    /**
     * Advances a change bill's flow by one step. It resolves the deepest single bill on the
     * sale-order chain and acts on its status. "A" is submitted and then audited. "B" is audited.
     * "C" either pushes the next bill, or, when the chain has reached an order bill or a sales
     * outbound bill, moves to the return chain and applies the same rules there.
     */
    private void doOperationByChange(Object pkId1) {
        Map<String, Object> targetMap = this.getChangeTargetMap(pkId1, "ocpos_saleorder");
        if (targetMap.containsKey("targetentitynumber")) {
            String formId = (String) targetMap.get("targetentitynumber");
            Object pkId = targetMap.get("targetbillid");
            QFilter qFilter = new QFilter("id", "=", pkId);
            // Only the status is queried here. A missing bill leaves the data set empty, and then
            // nothing happens and no message is shown.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, "billstatus", qFilter.toArray(), null);
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                OperationResult operationResult = null;
                OperateOption option = OperateOption.create();
                // The option carries the variable "ishasright" set to the string "true" into every
                // submit and audit call below.
                option.setVariableValue("ishasright", String.valueOf(true));
                // The full bill is loaded because the operation services need the whole entity;
                // the data set above supplied only its status.
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pkId, formId);
                switch (row.getString("billstatus")) {
                    case "A":
                        operationResult = OperationServiceHelper.executeOperate("submit",
                                formId, new DynamicObject[]{dyo}, option);
                        // A failed submit shows its errors and returns, so no audit is tried on a
                        // bill that did not submit.
                        if (!operationResult.isSuccess()) {
                            // The shown message joins the operation's error and validation info
                            // with the interaction context's simple message when there is one.
                            String errorMessage = ObjectUtils
                                    .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage = errorMessage
                                        + operationResult.getInteractionContext().getSimpleMessage();
                            }
                            this.getView().showMessage(errorMessage);
                            return;
                        }
                        // Audit runs right after a successful submit on the same loaded object. A
                        // failed audit only shows its message, and the list is not refreshed on
                        // this path.
                        operationResult = OperationServiceHelper.executeOperate("audit",
                                formId, new DynamicObject[]{dyo}, option);
                        if (!operationResult.isSuccess()) {
                            String errorMessage = ObjectUtils
                                    .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage = errorMessage
                                        + operationResult.getInteractionContext().getSimpleMessage();
                            }
                            this.getView().showMessage(errorMessage);
                        }
                        break;
                    case "B":
                        operationResult = OperationServiceHelper.executeOperate("audit",
                                formId, new DynamicObject[]{dyo}, option);
                        if (!operationResult.isSuccess()) {
                            String errorMessage = ObjectUtils
                                    .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage = errorMessage
                                        + operationResult.getInteractionContext().getSimpleMessage();
                            }
                            this.getView().showMessage(errorMessage);
                        }
                        break;
                    case "C":
                        // Sale order flow is complete, continue with the return flow
                        if (StringUtils.equals(formId, "ocococ_orderbill")
                                || StringUtils.equals(formId, "im_saloutbill")) {
                            // The return chain is resolved from the same change bill. If it yields
                            // no single target, or the bill's status row is missing, nothing
                            // further happens and no notice is shown.
                            targetMap = this.getChangeTargetMap(pkId1, "ocpos_saleorder_return");
                            if (targetMap.containsKey("targetentitynumber")) {
                                formId = (String) targetMap.get("targetentitynumber");
                                pkId = targetMap.get("targetbillid");
                                qFilter = new QFilter("id", "=", pkId);
                                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, "billstatus", qFilter.toArray(), null);
                                if (dataSet.hasNext()) {
                                    row = dataSet.next();
                                    option = OperateOption.create();
                                    option.setVariableValue("ishasright", String.valueOf(true));
                                    dyo = BusinessDataServiceHelper.loadSingle(pkId, formId);
                                    switch (row.getString("billstatus")) {
                                        case "A":
                                            operationResult = OperationServiceHelper.executeOperate("submit",
                                                    formId, new DynamicObject[]{dyo}, option);
                                            if (!operationResult.isSuccess()) {
                                                String errorMessage = ObjectUtils
                                                        .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                                                if (operationResult.getInteractionContext() != null) {
                                                    errorMessage = errorMessage
                                                            + operationResult.getInteractionContext().getSimpleMessage();
                                                }
                                                this.getView().showMessage(errorMessage);
                                                return;
                                            }
                                            operationResult = OperationServiceHelper.executeOperate("audit",
                                                    formId, new DynamicObject[]{dyo}, option);
                                            if (!operationResult.isSuccess()) {
                                                String errorMessage = ObjectUtils
                                                        .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                                                if (operationResult.getInteractionContext() != null) {
                                                    errorMessage = errorMessage
                                                            + operationResult.getInteractionContext().getSimpleMessage();
                                                }
                                                this.getView().showMessage(errorMessage);
                                            }
                                            break;
                                        case "B":
                                            operationResult = OperationServiceHelper.executeOperate("audit",
                                                    formId, new DynamicObject[]{dyo}, option);
                                            if (!operationResult.isSuccess()) {
                                                String errorMessage = ObjectUtils
                                                        .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                                                if (operationResult.getInteractionContext() != null) {
                                                    errorMessage = errorMessage
                                                            + operationResult.getInteractionContext().getSimpleMessage();
                                                }
                                                this.getView().showMessage(errorMessage);
                                            }
                                            break;
                                        case "C":
                                            // The return chain is also complete when its deepest
                                            // bill is an order bill or an outbound bill, which
                                            // only produces a notice.
                                            if (StringUtils.equals(formId, "ocococ_orderbill")
                                                    || StringUtils.equals(formId, "im_saloutbill")) {
                                                NotificationUtil.showDefaultTipNotify("订单流程已流转完成，无需重新操作。", this.getView());
                                            } else {
                                                // A "C" bill elsewhere on the chain has its next
                                                // bill pushed with the "audit" operation: a sale
                                                // order or return to a retail bill, a retail bill to
                                                // a delivery order, and a delivery order to a sales
                                                // outbound bill.
                                                switch (formId) {
                                                    case "ocpos_saleorder":
                                                    case "ocpos_saleorder_return":
                                                        operationResult = AutoPushHelper.autoPushBill(pkId, formId, "ocococ_retailbill", "audit");
                                                        break;
                                                    case "ocococ_retailbill":
                                                        operationResult = AutoPushHelper.autoPushBill(pkId, formId, "ocococ_deliveryorder", "audit");
                                                        break;
                                                    case "ocococ_deliveryorder":
                                                        operationResult = AutoPushHelper.autoPushBill(pkId, formId, "im_saloutbill", "audit");
                                                        break;
                                                    default:break;
                                                }
                                                // operationResult is still null when formId matches
                                                // no push case. In that case the list is refreshed
                                                // as if the push had succeeded.
                                                if (operationResult != null && !operationResult.isSuccess()) {
                                                    String errorMessage = ObjectUtils
                                                            .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                                                    if (operationResult.getInteractionContext() != null) {
                                                        errorMessage = errorMessage
                                                                + operationResult.getInteractionContext().getSimpleMessage();
                                                    }
                                                    this.getView().showMessage(errorMessage);
                                                } else {
                                                    ((IListView) this.getView()).refresh();
                                                }
                                            }
                                            break;
                                        default:break;
                                    }
                                }
                            }
                        } else {
                            // On the sale-order chain, a "C" bill that is neither an order bill
                            // nor an outbound bill is pushed one step with the same mapping used
                            // for the return chain.
                            switch (formId) {
                                case "ocpos_saleorder":
                                case "ocpos_saleorder_return":
                                    operationResult = AutoPushHelper.autoPushBill(pkId, formId, "ocococ_retailbill", "audit");
                                    break;
                                case "ocococ_retailbill":
                                    operationResult = AutoPushHelper.autoPushBill(pkId, formId, "ocococ_deliveryorder", "audit");
                                    break;
                                case "ocococ_deliveryorder":
                                    operationResult = AutoPushHelper.autoPushBill(pkId, formId, "im_saloutbill", "audit");
                                    break;
                                default:break;
                            }
                            // The list is refreshed only on this push path or after a null result;
                            // the submit and audit branches never refresh it.
                            if (operationResult != null && !operationResult.isSuccess()) {
                                String errorMessage = ObjectUtils
                                        .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                                if (operationResult.getInteractionContext() != null) {
                                    errorMessage = errorMessage
                                            + operationResult.getInteractionContext().getSimpleMessage();
                                }
                                this.getView().showMessage(errorMessage);
                            } else {
                                ((IListView) this.getView()).refresh();
                            }
                        }
                        break;
                    default:break;
                }
            }
        }
    }

    /**
     * Performs the same one-step advance for a sale order or return, using getTargetMap. Status
     * "A" is submitted then audited, "B" is audited, and "C" pushes the next bill. When the
     * deepest bill is an order bill or an outbound bill, "C" only shows a notice that the flow is
     * complete.
     */
    private void doOperationBySaleOrder(Object pkId1) {
        Map<String, Object> targetMap = this.getTargetMap(pkId1);
        if (targetMap.containsKey("targetentitynumber")) {
            String formId = (String) targetMap.get("targetentitynumber");
            Object pkId = targetMap.get("targetbillid");
            QFilter qFilter = new QFilter("id", "=", pkId);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, "billstatus", qFilter.toArray(), null);
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                OperationResult operationResult = null;
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                // The bill is loaded for every status, including "C", where the push path uses
                // only its id and form id.
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pkId, formId);
                switch (row.getString("billstatus")) {
                    case "A":
                        operationResult = OperationServiceHelper.executeOperate("submit",
                                formId, new DynamicObject[]{dyo}, option);
                        if (!operationResult.isSuccess()) {
                            String errorMessage = ObjectUtils
                                    .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage = errorMessage
                                        + operationResult.getInteractionContext().getSimpleMessage();
                            }
                            this.getView().showMessage(errorMessage);
                            // Stopping here keeps the audit from running on a bill whose submit
                            // failed, and the error stays visible.
                            return;
                        }
                        operationResult = OperationServiceHelper.executeOperate("audit",
                                formId, new DynamicObject[]{dyo}, option);
                        if (!operationResult.isSuccess()) {
                            String errorMessage = ObjectUtils
                                    .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage = errorMessage
                                        + operationResult.getInteractionContext().getSimpleMessage();
                            }
                            this.getView().showMessage(errorMessage);
                        }
                        break;
                    case "B":
                        operationResult = OperationServiceHelper.executeOperate("audit",
                                formId, new DynamicObject[]{dyo}, option);
                        if (!operationResult.isSuccess()) {
                            String errorMessage = ObjectUtils
                                    .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage = errorMessage
                                        + operationResult.getInteractionContext().getSimpleMessage();
                            }
                            this.getView().showMessage(errorMessage);
                        }
                        break;
                    case "C":
                        // An order bill or sales outbound bill at status "C" has no further step
                        // on this chain, so only the completion notice is shown.
                        if (StringUtils.equals(formId, "ocococ_orderbill")
                                || StringUtils.equals(formId, "im_saloutbill")) {
                            NotificationUtil.showDefaultTipNotify("订单流程已流转完成，无需重新操作。", this.getView());
                        } else {
                            // The push target depends on the current bill's form id. Since
                            // getTargetMap resolves only retail, order, delivery and outbound
                            // bills, the sale-order cases are reached only if such a form id were
                            // passed in.
                            switch (formId) {
                                case "ocpos_saleorder":
                                case "ocpos_saleorder_return":
                                    operationResult = AutoPushHelper.autoPushBill(pkId, formId, "ocococ_retailbill", "audit");
                                    break;
                                case "ocococ_retailbill":
                                    operationResult = AutoPushHelper.autoPushBill(pkId, formId, "ocococ_deliveryorder", "audit");
                                    break;
                                case "ocococ_deliveryorder":
                                    operationResult = AutoPushHelper.autoPushBill(pkId, formId, "im_saloutbill", "audit");
                                    break;
                                default:break;
                            }
                            // A null result, which occurs when no case matched, is treated like
                            // success and refreshes the list.
                            if (operationResult != null && !operationResult.isSuccess()) {
                                String errorMessage = ObjectUtils
                                        .nullSafeToString(operationResult.getAllErrorOrValidateInfo());
                                if (operationResult.getInteractionContext() != null) {
                                    errorMessage = errorMessage
                                            + operationResult.getInteractionContext().getSimpleMessage();
                                }
                                this.getView().showMessage(errorMessage);
                            } else {
                                ((IListView) this.getView()).refresh();
                            }
                        }
                        break;
                    default:break;
                }
            }
        }
    }

    /**
     * Builds one RoyalBlue style for each displayed column of the row. List columns use their
     * field key with dots turned into underscores, so "customer.name" becomes "customer_name".
     * Operation and dynamic-text columns use their key, and any other column type is skipped
     * without a style.
     */
    private void setListRowStyle(BillList billList, int row) {
        List<CellStyle> cellStyles = new ArrayList<>(0);
        List<IListColumn> list = billList.getShowListColumns();
        for (IListColumn iListColumn : list) {
            CellStyle cellStyle = new CellStyle();
            String key;
            if (iListColumn instanceof ListColumn) {
                key = ((ListColumn) iListColumn).getFieldKey();
                if (key.contains(".")) {
                    key = key.replace(".", "_");
                }
                cellStyle.setFieldKey(key);
            } else if (iListColumn instanceof ListOperationColumn) {
                cellStyle.setFieldKey(((ListOperationColumn) iListColumn).getKey());
            } else if (iListColumn instanceof DynamicTextListColumn) {
                cellStyle.setFieldKey(((DynamicTextListColumn) iListColumn).getKey());
            } else {
                continue;
            }
            cellStyle.setRow(row);
            cellStyle.setForeColor("RoyalBlue");
            cellStyles.add(cellStyle);
        }
        // All styles are applied in one call, so the whole row changes colour together.
        billList.setCellStyle(cellStyles);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any answer other than "No" goes on to mark the records.
        if ("No".equals(messageBoxClosedEvent.getResultValue())) {
            return;
        }
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        List<Object> idList = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
        if (StringUtils.equals(callBackId, "tbhandle")) {
            // The entity is again taken from the first selected row's bill type, matching the
            // check itemClick made before asking.
            String entity = BillTypeEnum.getEntityIdById(selectedRowCollection.get(0).getBillTypeID());
            QFilter qFilter = new QFilter("sourcebillid", "in", idList);
            qFilter.and("sourceentitynumber", "=", entity);
            // The flow records are loaded as full entities rather than queried, so their changed
            // operation types can be saved back.
            DynamicObject[] dyoArray = BusinessDataServiceHelper.load("ocdbd_botpflowing", "operationtype,sourcebillid", qFilter.toArray());
            switch (entity) {
                case "ocpos_saleorder":
                case "ocpos_saleorder_return":
                    // Only the flow records whose source bill still has execute state "0" are
                    // switched to "B". Example: selecting bills 1 and 2 where only bill 2 has
                    // state "0" marks bill 2's records "B" and leaves bill 1's as they were,
                    // although every loaded record is passed to save.
                    qFilter = new QFilter("id", "in", idList);
                    qFilter.and("executestate", "=", "0");
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            entity,"id,executestate", qFilter.toArray(), null);
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        for (DynamicObject dyo : dyoArray) {
                            if (ObjectUtils.nullSafeEquals(dyo.get("sourcebillid"), row.get("id"))) {
                                dyo.set("operationtype", "B");
                            }
                        }
                    }
                    SaveServiceHelper.save(dyoArray);
                    break;
                case "ocpos_salechange":
                    qFilter = new QFilter("id", "in", idList);
                    // Change bills are marked when either their sale-order or their return execute
                    // state is "0", the same condition itemClick checked.
                    QFilter filter1 = new QFilter("saleorderexecutestate", "=", "0");
                    filter1.or("returnexecutestate", "=", "0");
                    qFilter.and(filter1);
                    dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            entity, "id", qFilter.toArray(), null);
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        for (DynamicObject dyo : dyoArray) {
                            if (ObjectUtils.nullSafeEquals(dyo.get("sourcebillid"), row.get("id"))) {
                                dyo.set("operationtype", "B");
                            }
                        }
                    }
                    SaveServiceHelper.save(dyoArray);
                    break;
                default:break;
            }
            // The success notice and the list refresh run for every confirmed "tbhandle",
            // including an entity matched by no case, where nothing was saved.
            NotificationUtil.showDefaultSuccessNotification("手工处理完成。", this.getView());
            this.getView().invokeOperation("refresh");
        }
    }
}
