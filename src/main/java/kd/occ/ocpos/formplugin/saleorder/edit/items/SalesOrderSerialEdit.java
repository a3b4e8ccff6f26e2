/*
 * A bill form plug-in that lets the user pick serial numbers for item rows handed over by a parent
 * order form, then writes those serials back to the order. afterCreateNewData builds one item row
 * per entry of the "data" custom parameter. Clicking the serial field's button saves the current
 * sub-row index in the page cache and opens the serial query form; closedCallBack fills sub-rows
 * from the returned list and recounts. On OK, confirm checks each row's counts, then
 * updateParentView loads each distinct order, fills delivery rows, saves it, and updates serial
 * status and move track in a separate transaction.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.items;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocpos.business.saleorder.SnServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 订货单序列号
 */
public class SalesOrderSerialEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取自定义参数
        List<Map<String, Object>> data = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("data");
        // With no "data" parameter or an empty list the item entry is left exactly as the new bill
        // created it.
        if (!CollectionUtils.isEmpty(data)) {
            // Existing rows are cleared first so that, after the batch create, row i holds data
            // entry i and the running index below addresses the right row.
            getModel().deleteEntryData("itementry");
            // 根据参数构建商品明细分录数据
            getModel().batchCreateNewEntryRow("itementry", data.size());
            int index = 0;
            for (Map<String, Object> datum : data) {
                // 商品ID
                Object goodsId = datum.get("delivergoodsid");
                // Base data fields are set by primary key; the key values come straight from the
                // parent's map, so the parent decides which records they point to.
                getModel().setItemValueByID("itemid", goodsId, index);
                // 物料ID
                Object materialId = datum.get("deliverymaterial");
                getModel().setItemValueByID("materialid", materialId, index);
                // 库存组织
                Object stockOrgId = datum.get("inventoryorgid");
                getModel().setItemValueByID("inventoryorgid", stockOrgId, index);
                // 仓库
                Object stockId = datum.get("erpstockid");
                getModel().setItemValueByID("erpstockid", stockId, index);
                // 数量
                Object qty = datum.get("deliversaleqty");
                getModel().setValue("selectnumber", qty, index);
                // 父分录ID
                Object parentId = datum.get("EntryPrimaryKeyValue");
                // parentid keeps the parent goods row key; updateParentView later matches it
                // against goodsentryentity rows to find where the serials belong.
                getModel().setValue("parentid", parentId, index);
                index++;
            }
            // The rows were written through the model, so the grid is refreshed once after the
            // loop.
            getView().updateView("itementry");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        // 序列号 输入框按钮
        TextEdit serialNumberEdit = getView().getControl("deliveryserialnumber");
        // Registering the plug-in on the text field's button makes those clicks arrive in click()
        // with the field key "deliveryserialnumber".
        serialNumberEdit.addButtonClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "btnok":
                // 确定
                confirm();
                break;
            // The index is taken from the sub-entry "entryentity", so serials are placed relative
            // to whichever sub-row has focus when the button is pressed.
            case "deliveryserialnumber":
                // 序列号 输入框按钮点击事件
                int currIndex = getModel().getEntryCurrentRowIndex("entryentity");

                // 记录当前行
                getPageCache().put("index_" + getView().getPageId(), String.valueOf(currIndex));

                // 查询
                querySerialNumber(currIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryKey = e.getEntryProp().getName();
        // Only deletions in the serial sub-entry change the selected count; deletions elsewhere
        // are ignored.
        if (StringUtils.equals(entryKey, "entryentity")) {
            // 更新已选数量
            updateSerialNumber();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // When the query form closes without returning data, nothing in this form changes.
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        // The action id matches the CloseCallBack set in querySerialNumber, and the data must be a
        // list because the query form is opened with multi-select.
        if (StringUtils.equals(actionId, "ocpos_snmainfile_query")
                && returnData instanceof List) {
            // 序列号列表查询窗口
            // 加载序列号对应分录、填充序列号相关字段值
            List<JSONObject> data = (List<JSONObject>) returnData;
            if (!CollectionUtils.isEmpty(data)) {
                // The sub-row index saved at click time is read back from the page cache under the
                // same page-scoped key.
                int currIndex = CommonUtil.formatStringToInt(getPageCache().get("index_" + getView().getPageId()));
                // beginInit and endInit bracket the batch of field writes and row inserts; the
                // grid is refreshed once afterwards.
                getModel().beginInit();
                int size = data.size();
                for (int i = 0; i < size; i++) {
                    // Worked example: three serials returned while row 2 is current. The first
                    // fills row 2 and inserts row 3, the second fills row 3 and inserts row 4, and
                    // the third fills row 4 with no further insert.
                    JSONObject datum = data.get(i);
                    // 序列号ID
                    long snMainFileId = datum.getLongValue("snmainfile");
                    getModel().setItemValueByID("supplyserialid", snMainFileId, currIndex);

                    // 配送序列号
                    String sn = datum.getString("deliveryserialnumber");
                    getModel().setValue("deliveryserialnumber", sn, currIndex);

                    // 最后一条不需要新增分录
                    if (i < size - 1) {
                        // 序列表多选后， 需要新增对应分录
                        currIndex = getModel().insertEntryRow("entryentity", currIndex + 1);
                    }
                }
                getModel().endInit();
                getView().updateView("entryentity");
                // The cached index is removed once used, so a later callback cannot reuse a stale
                // row position.
                getPageCache().remove("index_" + getView().getPageId());

                // 更新已选序列号
                updateSerialNumber();
            }
        }
    }

    /**
     * 确认
     */
    private void confirm() {
        // 校验分录中已选择序列号数量 是否等于商品数量
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "itementry");
        // With no item rows, OK does nothing: the form stays open and nothing goes back to the
        // parent.
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        int index = 1;
        for (DynamicObject entryEntity : entryEntities) {
            // 行数量
            int selectNumber = DynamicObjectUtils.getInt(entryEntity, "selectnumber");
            // 已选序列号
            int serialNumber = DynamicObjectUtils.getInt(entryEntity, "serialnumber");
            // serialnumber is the count kept by updateSerialNumber. For example, selectnumber 3
            // with only 2 serials chosen shows the message for that 1-based row and stops before
            // anything is written.
            if (selectNumber != serialNumber) {
                getView().showMessage(String.format("第%d行,商品数量与已选择序列号数量不同，请调整后再试。", index));
                return;
            }
            index++;
        }

        // 更新父页面
        updateParentView();
        getView().returnDataToParent(Boolean.TRUE);
        getView().close();
    }

    /**
     * 查询序列号
     *
     * @param currIndex 当前序列号分录行
     */
    private void querySerialNumber(int currIndex) {
        // 物料信息==>用于序列号分配
        DynamicObject subEntryEntity = getModel().getEntryRowEntity("entryentity", currIndex);
        // The selected sub-row's parent is the item row, which holds the material, auxiliary
        // attribute, organisation and warehouse used as query filters.
        DynamicObject entryEntity = (DynamicObject) subEntryEntity.getParent();

        // --查询序列号参数--
        // 物料、辅助属性、库存组织、仓库、锁定
        long materialId = DynamicObjectUtils.getPkValue(entryEntity, "materialid");
        // 辅助属性
        long auxPtyId = DynamicObjectUtils.getPkValue(entryEntity, "auxattrid");
        // 库存组织
        long stockOrgId = DynamicObjectUtils.getPkValue(entryEntity, "inventoryorgid");
        // 仓库
        long stockId = DynamicObjectUtils.getPkValue(entryEntity, "erpstockid");

        // 查询序列号
        Map<String, Object> customParams = new HashMap<>(0);
        customParams.put("material", materialId);
        customParams.put("auxpty", auxPtyId);
        customParams.put("stockorg", stockOrgId);
        customParams.put("stock", stockId);
        // ismul lets the query form return several serials; closedCallBack then spreads them over
        // consecutive sub-rows.
        customParams.put("ismul", Boolean.TRUE);
        // The IDs already chosen on any item row of this form are passed along, so the same serial
        // is not offered twice.
        customParams.put("locksnmainfiles", getExistId());

        // 参数
        FormShowParameter parameter = FormShowUtils.openNewForm("",
                "ocpos_snmainfile_query",
                ShowType.Modal,
                OperationStatus.ADDNEW,
                customParams);
        // 监听回调
        parameter.setCloseCallBack(new CloseCallBack(this, "ocpos_snmainfile_query"));
        // 打开
        getView().showForm(parameter);
    }

    /**
     * 更新父页面值
     */
    public void updateParentView() {
        List<Map<String, Object>> customParams = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("data");
        if (customParams == null) {
            return;
        }

        // 填充父页面值
        Set<Object> handledOrders = new HashSet<>();
        for (Map<String, Object> customParam : customParams) {
            Object pkValue = customParam.get("PrimaryKeyValue");
            // Several parameter maps can point at the same order; the set makes each order load,
            // save and serial update run only once.
            if (!handledOrders.add(pkValue)) {
                continue;
            }
            Object entityName = customParam.get("EntityId");
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(pkValue, entityName.toString());
            // 当前页面商品明细
            DynamicObjectCollection thisItemEntry = getView().getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
            for (DynamicObject thisItemEntity : thisItemEntry) {
                DynamicObjectCollection parentItemEntry = saleOrder.getDynamicObjectCollection("goodsentryentity");
                for (DynamicObject parentItemEntryRow : parentItemEntry) {
                    if (parentItemEntryRow.getPkValue().equals(thisItemEntity.getLong("parentid"))) {
                        DynamicObjectCollection salesOrderDelivery = parentItemEntryRow.getDynamicObjectCollection("salesorderdelivery");
                        if (!CollectionUtils.isEmpty(salesOrderDelivery)) {
                            // Only the serial in the first sub-row of each item row is written to
                            // the order.
                            DynamicObjectCollection entryEntity = thisItemEntity.getDynamicObjectCollection("entryentity");
                            //ocpos_snmainfile
                            DynamicObject supplySerial = entryEntity.get(0).getDynamicObject("supplyserialid");
                            // Each item row stands for the next delivery row of its goods row that has
                            // no serial yet, in the order the rows were handed to this form.
                            DynamicObject deliveryRow = salesOrderDelivery.stream()
                                    .filter(d -> StringUtils.isBlank(d.getString("deliveryserialnumber"))).findFirst().orElse(null);
                            if (deliveryRow != null) {
                                deliveryRow.set("snmainfile", supplySerial);
                                deliveryRow.set("deliveryserialnumber", supplySerial.getString("number"));

                                // The delivery row's key and the serial record go to
                                // SnServiceHelper.updateDeliveryOrder right after the row is
                                // filled in memory, before the order itself is saved.
                                SnServiceHelper.updateDeliveryOrder(deliveryRow.getPkValue(), supplySerial);
                            }
                        }
                    }
                }
            }
            // 保存订货单
            SaveServiceHelper.update(saleOrder);

            // 更新序列号
            updateSnMainFiles(saleOrder);
        }
    }

    /**
     * 更新序列号状态、移动履历
     * @param saleOrder 订货单
     */
    private void updateSnMainFiles(DynamicObject saleOrder) {
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }

        // 移动序列号事务参数
        List<JSONObject> params = new ArrayList<>();
        //序列号状态修改
        List<Long> snMainFileIds = new ArrayList<>();
        // Every delivery row of the order that carries a serial is included, not only rows filled
        // during this session.
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }

            // The supplier is read per goods row and passed to buildParam for each delivery row
            // beneath it.
            long supplierId = DynamicObjectUtils.getPkValue(entryEntity, "supplier");
            for (DynamicObject deliveryEntity : deliveryEntities) {
                long snMainFileId = DynamicObjectUtils.getPkValue(deliveryEntity, "snmainfile");
                // A key of 0 or less means no serial is linked, so that row adds neither an ID nor
                // a move-track parameter.
                if (snMainFileId > 0) {
                    snMainFileIds.add(snMainFileId);

                    // 准备参数
                    JSONObject param = SnServiceHelper.buildParam(saleOrder, supplierId, deliveryEntity);
                    params.add(param);
                }
            }
        }
        // When the order has no linked serials, no transaction is opened.
        if (!CollectionUtils.isEmpty(snMainFileIds)) {
            // 在同一事务中修改序列号状态 及 记录序列号移动履历
            updateSnState(snMainFileIds, params);
        }
    }

    /**
     * 在同一事务中修改序列号状态 及 记录序列号移动履历
     * @param snMainFileIds 序列号ID
     * @param params 移动履历参数
     */
    private void updateSnState(List<Long> snMainFileIds, List<JSONObject> params) {
        // TX.requiresNew runs both updates in their own new transaction. try-with-resources closes
        // the handle when the block ends.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                //修改序列号状态
                SnServiceHelper.updateSnStatus(snMainFileIds, "C");
                SnServiceHelper.updateSnMoveTrack(params);
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes the status change if writing the move
                // track fails, so the two updates succeed or fail together.
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 更新已选序列号数量
     */
    private void updateSerialNumber() {
        DynamicObjectCollection itemEntry = getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        for (DynamicObject itemEntity : itemEntry) {
            DynamicObjectCollection subEntry = itemEntity.getDynamicObjectCollection("entryentity");
            // The count is the number of sub-rows with a serial chosen; empty sub-rows are not
            // counted. Math.toIntExact turns the stream's long count into the int field value.
            int index = Math.toIntExact(subEntry.stream().filter(s -> s.get("supplyserialid") != null)
                    .count());
            // confirm compares this value with selectnumber.
            itemEntity.set("serialnumber", index);
        }
        getView().updateView("itementry");
    }

    /**
     * 获取已选择序列号ID，在调用序列号选择窗口时，提供锁定的已选择序列号。
     *
     * @return 以逗号分隔的序列号ID
     */
    public String getExistId() {
        DynamicObjectCollection entryEntities = getView().getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return "";
        }

        // A set merges duplicate IDs across item rows before they are joined.
        Set<Long> result = new HashSet<>(entryEntities.size());
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection subEntryEntities = entryEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(subEntryEntities)) {
                continue;
            }
            // Sub-rows with no serial are filtered out before their keys are read.
            Set<Long> subResult = subEntryEntities.stream().filter(p -> p.get("supplyserialid") != null)
                    .map(q -> DynamicObjectUtils.getPkValue(q, "supplyserialid"))
                    .collect(Collectors.toSet());
            result.addAll(subResult);
        }
        if (CollectionUtils.isEmpty(result)) {
            return "";
        }
        // For example, chosen IDs 101 and 102 give "101,102". The order follows the HashSet, so it
        // is not fixed.
        return StringUtils.join(result.toArray(), ",");
    }
}
