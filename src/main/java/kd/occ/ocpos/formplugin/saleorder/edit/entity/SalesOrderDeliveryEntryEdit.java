/*
 * Keeps the delivery sub-entry rows (salesorderdelivery, nested under goodsentryentity) of a
 * sales, return or exchange bill in step with their parent goods row, and drives their logistics
 * steps. A new delivery row is filled from its goods row and the bill header. Edits to quantity,
 * district, address, delivery mode or return type recompute the dependent fields. The logistics
 * operations first pass a chain of checks (audited bill, not an exchange price-difference bill,
 * not a booked item, matching delivery status, serial numbers entered) and then open a modal form.
 * That form's close callback, matched by action id, writes the new delivery and sign status to the
 * related orders and pushes any delivery order not yet pushed. Most branches choose their path by
 * the view's entity id: ocpos_saleorder, ocpos_saleorder_return or ocpos_salechange.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.entity;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.inventory.LogisticsInfoHelper;
import kd.occ.ocpos.business.inventory.VisualiZationHelper;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderInventoryHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.saleorder.UnitTransferUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.FormViewUtil;
import kd.occ.ocpos.common.util.PermissionUtil;

/**
 * Holds no per-instance state beyond what the model and view carry, so every handler reads the
 * current bill and row again when it runs.
 */
public class SalesOrderDeliveryEntryEdit extends AbstractBillPlugIn {

    //物流信息操作
    private static final String[] Logistics_Ops={"getlogisticsinfo","delivery","receive"};

    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        //配送信息分录
        if(StringUtils.equals(entityName, "salesorderdelivery")){
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            // An empty or null row set returns early, which also skips the focus call at the end
            // of the method.
            if (rowEntities == null || rowEntities.length <= 0) {
                return;
            }
            for(RowDataEntity rowEntity : rowEntities){
                int index = rowEntity.getRowIndex();
                DynamicObject row = rowEntity.getDataEntity();
                DynamicObject dataEntity = getModel().getDataEntity();
                // The parent row index points to the goods row that owns the new delivery row. A
                // negative index or an empty goods collection leaves that delivery row with no
                // defaults, and the loop moves on to the next row.
                int pIndex = rowEntity.getParentRowIndex();
                DynamicObjectCollection goodsEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
                if(CollectionUtils.isEmpty(goodsEntities)
                        || pIndex < 0){
                    continue;
                }
                // The four init steps below run in this order: goods, units, consignee and
                // address, then status, mode, keeper and owner. Each one sets fields on the row
                // and refreshes the matching cell at the delivery row index.
                DynamicObject goodsEntity = goodsEntities.get(pIndex);
                //初始化默认商品相关信息
                initDefaultItems(row, goodsEntity, index);
                //初始化单位相关信息
                initDefaultUnit(row, goodsEntity, index);
                //初始化收货人及收货地址信息
                initDefaultReceiving(row, dataEntity, index);
                //初始化发货状态、配送方式及库存信息
                initDefaultInventory(row, goodsEntity, index);
            }
        }

        FormViewUtil.setFocus(this.getView(), "deliversaleqty");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String opKey = op.getOperateKey();
        if (Arrays.asList(Logistics_Ops).contains(opKey)){
            DynamicObject dataEntity = getModel().getDataEntity(true);
            //（1）销售单据必须为审核状态
            String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
            // The bill must be in the audited status from StatusEnum. Any other status, including
            // a blank one, is rejected.
            if(!StringUtils.equals(billStatus, StatusEnum.AUDIT.getValue())){
                NotificationUtil.showDefaultTipNotify(String.format("单据未审核，无法进行%s操作。", op.getOperateName()), getView());
                return;
            }
            //（2）换货补差单不可以进行配送信息的填写
            long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
            String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            // Only the combination of the CHANGE bill type and changeitemtype "3" is refused.
            // Other change item types on a change bill continue.
            if(billTypeId == BillTypeEnum.CHANGE.getId()
                    && StringUtils.equals(changeType, "3")){
                NotificationUtil.showDefaultTipNotify(String.format("当前单据为换货补差，不支持%s操作。", op.getOperateName()), getView());
                return;
            }
            //（3）当前商品为预订商品，不支持操作
            int index = getModel().getEntryCurrentRowIndex("salesorderdelivery");
            DynamicObject deliveryEntity = getModel().getEntryRowEntity("salesorderdelivery", index);
            if(deliveryEntity == null){
                NotificationUtil.showDefaultTipNotify(String.format("配送信息异常，无法进行%s操作。", op.getOperateName()), getView());
                return;
            }
            // The parent of a delivery sub-entry row is its goods entry row. That row holds isbook
            // and saleoption, which are read here and later.
            DynamicObject entryEntity = (DynamicObject)deliveryEntity.getParent();
            boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");
            if(isBook){
                NotificationUtil.showDefaultTipNotify(String.format("当前商品为预订商品，不支持%s操作。", op.getOperateName()), getView());
                return;
            }
            long shippingStatusId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverystatus");
            long detailId = DynamicObjectUtils.getPkValue(deliveryEntity);
            // "delivery" and "receive" lead to entering logistics data. "getlogisticsinfo" leads
            // to the else branch, which only reads records already stored.
            if (StringUtils.equals(opKey, "delivery") || StringUtils.equals(opKey, "receive")) {//填写物流信息
                boolean isRight;
                // For a sales bill the row must be waiting for delivery, and for a return bill it
                // must be waiting for pickup. An exchange bill uses the sales check only when
                // saleoption is "1" and the return check for any other value. Other entity ids
                // skip the status check.
                switch (getView().getEntityId()) {
                    case "ocpos_saleorder":
                        isRight = checkDeliveryStatus(shippingStatusId, true);
                        break;
                    case "ocpos_saleorder_return":
                        isRight = checkDeliveryStatus(shippingStatusId, false);
                        break;
                    case "ocpos_salechange": {
                        String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
                        if (StringUtils.equals(saleOption, "1")) {
                            isRight = checkDeliveryStatus(shippingStatusId, true);
                        } else {
                            isRight = checkDeliveryStatus(shippingStatusId, false);
                        }
                        break;
                    }
                    default:
                        isRight = true;
                }
                if(!isRight)
                    return;
                // The serial check reads the saved bill by its primary key. If any serial-enabled
                // row still lacks a serial number, the serial form opens and the operation ends
                // here, so the user has to start it again after filling the numbers in.
                if (!checkAndInputSerialNumber(dataEntity.getPkValue())){
                    return;
                }
                showLogisticsInfoForm(entryEntity,detailId);
            }else {//获取物流信息
                // The query form opens only when stored logistics records exist for this delivery
                // row id. Otherwise a tip is shown.
                DynamicObjectCollection deliveryRecord = LogisticsInfoHelper.getLogisticsData(detailId);
                if (!CollectionUtils.isEmpty(deliveryRecord)){
                    showLogisticsInfoQueryForm(entryEntity,deliveryRecord, detailId);
                }else {
                    NotificationUtil.showDefaultTipNotify("未查到当前配送行对应物流信息。", getView());
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String parentKey = e.getProperty().getParent().getName();
        if(StringUtils.equals(parentKey, "salesorderdelivery")){
            ChangeData[] changeData = e.getChangeSet();
            if(changeData == null || changeData.length <= 0){
                return;
            }
            String key = e.getProperty().getName();
            switch (key) {
                case "deliversaleqty":
                    // Every branch passes only the first ChangeData to its handler, so the handler
                    // works on that one row.
                    deliverySaleQty(changeData[0]);
                    break;
                case "districtid":
                    districtChanged(changeData[0]);
                    break;
                case "address":
                    deliveryAreaChange(changeData[0]);
                    break;
                case "deliverymode":
                    deliveryModeChange(changeData[0]);
                    break;
                case "returntype":
                    returnTypeChange(changeData[0]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only bills whose biztype equals BizTypeEnum.NOSRCRETURN are changed. Return type "A" or "B"
     * loads one delivery status record by fixed id, and any other value, null included, loads the
     * other record.
     */
    private void returnTypeChange(ChangeData changeData) {
        // The same CommonUtil.checkChanged guard opens every change handler here. When it returns
        // true, the handler leaves the row untouched.
        if(CommonUtil.checkChanged(changeData)){
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String bizType = dataEntity.getString("biztype");
        int deliveryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("salesorderdelivery");
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("goodsentryentity");
        // The row is found through the current row index of both the goods entry and the delivery
        // sub-entry, not through the ChangeData row.
        DynamicObject goodEntryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity").get(entryCurrentRowIndex);
        DynamicObject delivery = goodEntryEntity.getDynamicObjectCollection("salesorderdelivery").get(deliveryCurrentRowIndex);
        if (BizTypeEnum.NOSRCRETURN.getValue().equals(bizType)){
            String returnType = (String)changeData.getNewValue();
            DynamicObject deliverStatus;
            if ("A".equals(returnType)||"B".equals(returnType)){
                deliverStatus = BusinessDataServiceHelper.loadSingle(1026080127278495744L, "ococic_deliverstatus");
            }else {
                deliverStatus = BusinessDataServiceHelper.loadSingle(1026080809389766656L, "ococic_deliverstatus");
            }
            delivery.set("deliverystatus", deliverStatus);
            // Passing both indexes refreshes the delivery status cell of that sub-entry row under
            // the current goods row.
            this.getView().updateView("deliverystatus", deliveryCurrentRowIndex,entryCurrentRowIndex);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if(returnData == null)
            return;

        String actionId = e.getActionId();

        if (StringUtils.equals(actionId,"ocpos_logisticsinfo")) {
            if (returnData instanceof JSONObject) {
                JSONObject result = (JSONObject) returnData;
                Boolean isSuccess = result.getBoolean("isSuccess");
                // A missing isSuccess flag shows nothing. False shows the errorMsg text in an
                // error dialog.
                if (isSuccess != null) {
                    if (isSuccess) {
                        NotificationUtil.showDefaultSuccessNotification("当前配送明细行物流信息更新成功。", getView());
                        // Status propagation runs before the refresh operation, so the reloaded
                        // form shows the statuses just written.
                        updateOrderStatus(e);
                        this.getView().invokeOperation("refresh");

                    } else {
                        String errorMsg = result.getString("errorMsg");
                        this.getView().showErrMessage(errorMsg,"物流信息更新失败");
                    }
                }
            }
        }else if (StringUtils.equals(actionId,"returnpickup")){
            // The pickup form returns a DynamicObject holding the pickup details. It is written to
            // the delivery orders, and every related record is set to RETURN_HAVE_PICK with sign
            // status "B".
            if (returnData instanceof DynamicObject){
                DynamicObject ret = (DynamicObject)returnData;
                int index = getModel().getEntryCurrentRowIndex("salesorderdelivery");
                DynamicObject deliveryEntity = getModel().getEntryRowEntity("salesorderdelivery", index);
                List<Object> saleOrderSubEntryIds = Collections.singletonList(DynamicObjectUtils.getPkValue(deliveryEntity));
                // The single id of the focused delivery row is expanded by VisualiZationHelper
                // into the id list that every following update uses.
                saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder_return", saleOrderSubEntryIds);
                DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.RETURN_HAVE_PICK, "ococic_deliverstatus");
                VisualiZationHelper.updataSaleOrderValue("ocpos_saleorder_return",saleOrderSubEntryIds,"deliverystatus",deliveryStatus);
                VisualiZationHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds,deliveryStatus);
                VisualiZationHelper.updataReturnDataToDeliveryOrder(saleOrderSubEntryIds,ret);
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds,"deliverystatus",deliveryStatus);
                VisualiZationHelper.updataSignStatus(saleOrderSubEntryIds,"B");
                VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds,"signstatus","B");
                VisualiZationHelper.updateSaleOrderStatusAndChange(deliveryStatus,saleOrderSubEntryIds,"ocpos_saleorder_return");
            }
        }
    }

    /**
     * 初始化商品相关信息
     *
     * @param row
     * @param goodsEntity
     * @param index
     */
    private void initDefaultItems(DynamicObject row, DynamicObject goodsEntity, int index) {
        //发货商品
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(goodsEntity, "goodsid");
        // Each value is copied as-is from the goods row, null included. Both the goods cell and
        // delivergoodname are refreshed so the grid shows the goods at once.
        row.set("delivergoodsid", goods);
        getView().updateView("delivergoodsid", index);
        getView().updateView("delivergoodname", index);

        //发货条码
        DynamicObject barCode = DynamicObjectUtils.getDynamicObject(goodsEntity, "barcode");
        row.set("deliverbarcodeid", barCode);
        getView().updateView("deliverbarcodeid", index);

        //品牌
        DynamicObject brand = DynamicObjectUtils.getDynamicObject(goodsEntity, "brand");
        row.set("brandid", brand);
        getView().updateView("brandid", index);

        //商品类别
        DynamicObject goodsClass = DynamicObjectUtils.getDynamicObject(goodsEntity, "goodsclass");
        row.set("delivergoodsclass", goodsClass);
        getView().updateView("delivergoodsclass", index);
    }

    /**
     * 初始化单位相关信息
     * @param row
     * @param goodsEntity
     * @param index
     */
    private void initDefaultUnit(DynamicObject row, DynamicObject goodsEntity, int index) {

        //单位
        DynamicObject unit = DynamicObjectUtils.getDynamicObject(goodsEntity, "unit");
        // The sales, base, stock and auxiliary units are copied one-to-one from the goods row,
        // each followed by a refresh of its cell at index.
        row.set("deliverunitid", unit);
        getView().updateView("deliverunitid", index);

        //基本单位
        DynamicObject baseUnit = DynamicObjectUtils.getDynamicObject(goodsEntity, "baseunit");
        row.set("deliverybaseunit", baseUnit);
        getView().updateView("deliverybaseunit", index);

        //库存单位
        DynamicObject stockUnit = DynamicObjectUtils.getDynamicObject(goodsEntity, "stockunit");
        row.set("deliverystockunit", stockUnit);
        getView().updateView("deliverystockunit", index);

        //辅助单位
        DynamicObject auxUnit = DynamicObjectUtils.getDynamicObject(goodsEntity, "auxunit");
        row.set("deliveryauxunit", auxUnit);
        getView().updateView("deliveryauxunit", index);
    }

    /**
     * 初始化收货人及收货地址信息
     * @param row
     * @param dataEntity
     * @param index
     */
    private void initDefaultReceiving(DynamicObject row, DynamicObject dataEntity, int index) {
        //收货人,默认取销售单上的会员名称
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        // The consignee name and phone come from the header member.
        String memberName = DynamicObjectUtils.getString(member, "name");
        row.set("consignee", memberName);
        getView().updateView("consignee", index);

        //收货人联系方式:默认取销售单上的会员电话号码
        String memberPhone = DynamicObjectUtils.getString(member, "telephone");
        // Only the text after the first hyphen is kept, so "0755-1234-5678" becomes "1234-5678". A
        // value with no hyphen is stored unchanged.
        if(memberPhone.contains("-")){
            memberPhone = memberPhone.substring(memberPhone.indexOf('-') + 1);
        }
        row.set("deliverphonenumber", memberPhone);
        getView().updateView("deliverphonenumber", index);

        //收货地址:默认取销售单上相应的收货地址
        String address = DynamicObjectUtils.getString(dataEntity, "customeraddress");
        String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        // A blank admin division id or the value "0" leaves the address fields unset. Otherwise
        // the helper fills them from the division id and the header's customeraddress.
        if(StringUtils.isNotBlank(adminDivisionId)
                && !StringUtils.equals(adminDivisionId, "0")){
            //更新收货地址信息
            SaleOrderInventoryHelper.upadateDeliveryAddress(row, adminDivisionId, address);
            // Refreshes the district, address and full address cells after the helper has changed
            // the row.
            getView().updateView("districtid", index);
            getView().updateView("address", index);
            getView().updateView("fulladdress", index);
        }
    }

    /**
     * 设置发货状态、配送方式及默认库存信息
     * @param row
     * @param goodsEntity
     * @param index
     */
    private void initDefaultInventory(DynamicObject row, DynamicObject goodsEntity, int index){
        //发货状态
        DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_WAIT_DELIVERY, "ococic_deliverstatus");
        // Every new delivery row starts as SALE_WAIT_DELIVERY, whatever the bill type.
        row.set("deliverystatus", deliveryStatus);
        getView().updateView("deliverystatus", index);

        //配送方式，根据商品的操作模式确定
        String operationMode = DynamicObjectUtils.getString(goodsEntity, "operationmodel");
        // operationmodel "0" picks the first distribution mode id. Any other value, blank
        // included, picks the second, which is the same id deliveryModeChange handles specially.
        long distributionModeId = StringUtils.equals(operationMode, "0") ? 926601157210585088L : 926601071999218688L;
        DynamicObject deliveryMode = BusinessDataServiceHelper.loadSingle(distributionModeId, "ocdbd_distributionmode");
        row.set("deliverymode", deliveryMode);
        getView().updateView("deliverymode", index);
        //发货物品保管者类型
        String keeperType = DynamicObjectUtils.getString(row, "deliverykeepertype");
        //业务组织（销售单上的门店）
        DynamicObject branch = (DynamicObject)this.getModel().getValue("salebranchid");
        // The inventory org is derived from the sale branch on the header. It is used below only
        // where the row's keeper or owner type is "bos_org", and otherwise those fields stay
        // untouched.
        DynamicObject invOrg = InventoryUtils.getInvOrg(branch);
        if(StringUtils.equals(keeperType, "bos_org")){
            row.set("deliverykeeper", invOrg);
            this.getView().updateView("deliverykeeper", index);
        }
        //发货商品的物品归属人类型
        String ownerType = DynamicObjectUtils.getString(row, "deliveryownertype");
        if(StringUtils.equals(ownerType, "bos_org")){
            // The default owner is looked up by the inventory org's primary key, so the owner
            // depends on the org chosen just above.
            long invOrgId = DynamicObjectUtils.getPkValue(invOrg);
            DynamicObject owner = InventoryUtils.getDefaultOwner(invOrgId);
            row.set("deliveryowner", owner);
            this.getView().updateView("deliveryowner", index);
        }
    }

    /**
     * @param changeData 发货数变更事件
     */
    private void deliverySaleQty(ChangeData changeData){
        // After a quantity change, inventory for this row is recomputed first, then the multi-unit
        // quantities are derived from the new deliversaleqty, and the whole row is refreshed last.
        if(CommonUtil.checkChanged(changeData)){
            return;
        }
        int rowIndex = changeData.getRowIndex();
        int parentRowIndex = changeData.getParentRowIndex();
        // Both indexes are passed because a delivery row is only unique within its parent goods
        // row.
        SaleOrderInventoryHelper.deliveryInventory(getView(), rowIndex, parentRowIndex);

        DynamicObject delivery = changeData.getDataEntity();
        BigDecimal qty = DynamicObjectUtils.getBigDecimal(delivery, "deliversaleqty");
        // The quantity is read back from the row rather than from the ChangeData, so it reflects
        // whatever the inventory step above left in the row.
        UnitTransferUtils.updateDeliveryMultiQuantities(getView(), delivery, qty);

        getView().updateView("salesorderdelivery", rowIndex);
    }

    /**
     * @param changeData 配送方式变更事件
     */
    private void deliveryModeChange(ChangeData changeData){
        // Resets the stock fields for the new delivery mode and, except on NOSRCRETURN bills,
        // resets the delivery status through getDeliverySentStatus.
        if(CommonUtil.checkChanged(changeData)){
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String bizType = dataEntity.getString("biztype");
        //重新计算对应的默认值
        DynamicObject deliveryMode = (DynamicObject)changeData.getNewValue();
        DynamicObject delivery = changeData.getDataEntity();

        // NOSRCRETURN bills keep their delivery status, which returnTypeChange controls. For the
        // other bills a null mode results in a null status.
        if (!BizTypeEnum.NOSRCRETURN.getValue().equals(bizType)){
            DynamicObject deliveryStatus = getDeliverySentStatus(deliveryMode);
            delivery.set("deliverystatus", deliveryStatus);
        }
        long modeId = DynamicObjectUtils.getPkValue(deliveryMode);
        //自提，自动带出发货仓库
        if(modeId == 926601071999218688L){
            DynamicObject branch = (DynamicObject)this.getModel().getValue("salebranchid");
            delivery.set("deliverdeliverybranchid", branch);
            DynamicObject stock = InventoryUtils.getDefaultChannelStock(branch);
            delivery.set("deliverstockid", stock);
            DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(stock, "erpstockorgid");
            delivery.set("inventoryorgid", stockOrg);
            DynamicObject erpStock = DynamicObjectUtils.getDynamicObject(stock, "erpwarehouseid");
            delivery.set("erpstockid", erpStock);

        }else{
            delivery.set("deliverdeliverybranchid", null);
            delivery.set("deliverstockid", null);
            delivery.set("inventoryorgid", null);
            delivery.set("erpstockid", null);
        }

        // Stock positions are cleared in both branches because they belong to the stock that was
        // just replaced or removed.
        delivery.set("stockpositionid", null);
        delivery.set("erpstockpositionid", null);

        getView().updateView("salesorderdelivery", changeData.getRowIndex());
    }

    /**
     * @param changeData 区域变更事件
     */
    private void districtChanged(ChangeData changeData){
        // Changing the district blanks the street address and the full address, so the user enters
        // them again for the new district.
        if(CommonUtil.checkChanged(changeData)){
            return;
        }
        DynamicObject delivery = changeData.getDataEntity();
        delivery.set("address", "");
        delivery.set("fulladdress", "");
        getView().updateView("salesorderdelivery", changeData.getRowIndex());
    }

    /**
     * 收货地址变更事件
     * @param changeData
     */
    private void deliveryAreaChange(ChangeData changeData){
        // The full address is set to null before inventory is recomputed for the row, which uses
        // both indexes as in deliverySaleQty.
        if(CommonUtil.checkChanged(changeData)){
            return;
        }
        DynamicObject delivery = changeData.getDataEntity();
        int rowIndex = changeData.getRowIndex();
        int parentRowIndex = changeData.getParentRowIndex();
        delivery.set("fulladdress", null);
        SaleOrderInventoryHelper.deliveryInventory(getView(), rowIndex, parentRowIndex);
    }

    /**
     * 显示物流信息表单
     * @param entryEntity
     * @param detailId
     */
    private void showLogisticsInfoForm(DynamicObject entryEntity,long detailId){
        // Decides between a dispatch form (type "0") and a pickup flow (type "1"). Return bills
        // always use pickup, and exchange bills use pickup only when saleoption is "0".
        String caption = "物流信息";
        String entityId = getView().getEntityId();
        String type = "0";
        switch (entityId){
            case "ocpos_saleorder":
                caption = "发货处理";
                break;
            case "ocpos_saleorder_return":
                type = "1";
                caption = "取件处理";
                break;
            case "ocpos_salechange":{
                String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
                //换货，处理方式为0时进行取件处理，否则发货处理
                if(StringUtils.equals(saleOption, "0")){
                    type = "1";
                    caption = "取件处理";
                }else{
                    caption = "发货处理";
                }
                break;
            }
            default:
                break;
        }

        // Pickup opens the pickup-info form instead of the logistics form. It needs the return
        // pickup permission, at least one related sub-entry id, and a delivery status of
        // RETURN_WAIT_PICK.
        if(StringUtils.equals(type, "1")) {
            if (checkPerm())
                return;

            int index = getModel().getEntryCurrentRowIndex("salesorderdelivery");
            DynamicObject deliveryEntity = getModel().getEntryRowEntity("salesorderdelivery", index);
            List<Object> lstSubEntryIds = Collections.singletonList(DynamicObjectUtils.getPkValue(deliveryEntity));
            List<Object> saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder_return", lstSubEntryIds);
            if (CollectionUtils.isEmpty(saleOrderSubEntryIds)){
                NotificationUtil.showDefaultTipNotify("没有查询到下游发货单,请手工下推后重新操作。", getView());
                return;
            }
            // If the row is not waiting for pickup, only a tip is shown, even though related ids
            // were found.
            if (DynamicObjectUtils.getPkValue(deliveryEntity, "deliverystatus") == DeliveryStatus.RETURN_WAIT_PICK) {
                showDeliveryForm(lstSubEntryIds);
            }else {
                NotificationUtil.showDefaultTipNotify("当前商品不是待取货状态，无需进行退货取件。", getView());
            }
        }else {
            // The dispatch path sends the delivery row id and the type to ocpos_logisticsinfo. The
            // callback action id is the one closedCallBack checks before it calls
            // updateOrderStatus.
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("subentryid", detailId);
            customParams.put("type", type);
            FormShowParameter parameter=  FormShowUtils.openNewForm(caption,"ocpos_logisticsinfo",ShowType.Modal,OperationStatus.ADDNEW,customParams);
            parameter.setCloseCallBack(new CloseCallBack(this,"ocpos_logisticsinfo"));
            getView().showForm(parameter);
        }
    }

    /**
     * 打开退货取件信息填写表单
     * @param saleOrderSubEntryIds
     */
    private void showDeliveryForm(List<Object> saleOrderSubEntryIds) {

        // The pickup form receives the id list and the return bill entity id. Its close callback
        // uses the "returnpickup" action handled in closedCallBack.
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("id", saleOrderSubEntryIds);
        param.setCustomParam("name", "ocpos_saleorder_return");
        param.setFormId("ocpos_fillpickupinfo");
        param.setCloseCallBack(new CloseCallBack(this,"returnpickup"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /**
     * 显示物流查询表单
     * @param entryEntity
     * @param logisticData
     * @param detailId
     */
    private void showLogisticsInfoQueryForm(DynamicObject entryEntity, DynamicObjectCollection logisticData, long detailId){
        // The query form gets the stored records, the row id and the type, using the same return
        // or saleoption "0" rule as the entry form. No close callback is set, so closing it
        // changes nothing.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("deliveryData", logisticData);
        customParams.put("subentryid",detailId);
        String entityId = getView().getEntityId();
        String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
        String type ="0";
        if(StringUtils.equals(entityId, "ocpos_saleorder_return")
                || (StringUtils.equals(entityId, "ocpos_salechange") && StringUtils.equals(saleOption, "0"))){
            type = "1";
        }
        customParams.put("type", type);
        FormShowParameter parameter=  FormShowUtils.openNewForm("","ocpos_querylogisticsinfo",ShowType.Modal,OperationStatus.ADDNEW,customParams);
        getView().showForm(parameter);
    }

    //基于配送方式，获取相应已发货的发货状态
    private DynamicObject getDeliverySentStatus(DynamicObject deliveryMode){
        // An empty mode returns null. The two listed mode ids map to status number F003 and any
        // other mode maps to F001. The status is loaded by number, only its id field is fetched,
        // the first match is returned, and null is returned when none is found.
        if(ObjectUtils.isEmpty(deliveryMode)){
            return null;
        }
        long deliveryModeId = DynamicObjectUtils.getPkValue(deliveryMode);
        String filterNumber;
        if(deliveryModeId == 926601071999218688L
                || deliveryModeId == 926601157210585088L){
            filterNumber = "F003";
        }else{
            filterNumber = "F001";
        }
        QFilter numberFilter = new QFilter("number", "=", filterNumber);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ococic_deliverstatus", "id", numberFilter.toArray());
        if(dynamicObjects != null && dynamicObjects.length > 0){
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * 更新下游操作单据状态
     * @param closedCallBackEvent
     */
    private void updateOrderStatus(ClosedCallBackEvent closedCallBackEvent) {
        // Runs only after the logistics form reports success. It sets the new delivery status on
        // the bill, the delivery orders and the retail orders, sets the sign status, and pushes
        // delivery orders that were not yet pushed.
        int index = getModel().getEntryCurrentRowIndex("salesorderdelivery");
        DynamicObject deliveryEntity = getModel().getEntryRowEntity("salesorderdelivery", index);
        String entityId = getView().getEntityId();
        List<Object> saleOrderSubEntryIds = Collections.singletonList(DynamicObjectUtils.getPkValue(deliveryEntity));
        //物流信息表单返回的结果
        JSONObject returnData = (JSONObject)closedCallBackEvent.getReturnData();
        //发货失败时提示错误信息
        if (!returnData.getBoolean("isSuccess")){
            // Reached only if the returned flag is false. closedCallBack calls this method only
            // when it is true, so in that flow the check passes.
            NotificationUtil.showDefaultTipNotify("发货失败，"+ returnData.getString("errorMsg"), getView());
            return;
        }
        //发货状态：根据退货或销售两种情况重新取状态
        DynamicObject billType = (DynamicObject) getModel().getValue("basebilltype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        // Only the RETURN bill type gets RETURN_HAVE_PICK. Every other type, including exchange
        // bills, gets SALE_OUTBOUND.
        long deliveryStatusId = billTypeId == BillTypeEnum.RETURN.getId() ? DeliveryStatus.RETURN_HAVE_PICK : DeliveryStatus.SALE_OUTBOUND;

        DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(deliveryStatusId,"ococic_deliverstatus");
        //更新零售单、销售单、或退货单对应的发货商品发货状态、以及零售单签收状态、销售单和退货单发货状态
        saleOrderSubEntryIds = VisualiZationHelper.getAllSubEntryIdFormSingle(entityId,saleOrderSubEntryIds);
        VisualiZationHelper.updataSaleOrderValue(entityId,saleOrderSubEntryIds,"deliverystatus",deliveryStatus);
        VisualiZationHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds,deliveryStatus);
        VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds,"deliverystatus",deliveryStatus);
        //更新销售单签收状态
        if (ObjectUtils.nullSafeEquals(entityId, "ocpos_saleorder")){
            // The bill's own sign status is set to "B" only on sales orders. The retail order and
            // delivery order sign status are set on every path that reaches this point.
            VisualiZationHelper.updataSaleOrderValue(entityId,saleOrderSubEntryIds,"signstatus","B");
        }
        //始终更新零售单签收状态以及下层发货单签收状态
        VisualiZationHelper.updataSignStatus(saleOrderSubEntryIds,"B");
        VisualiZationHelper.updataRetailOrderStatus(saleOrderSubEntryIds,"signstatus","B");

        VisualiZationHelper.updateSaleOrderStatusAndChange(deliveryStatus,saleOrderSubEntryIds,entityId);
        //自动下推
        QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", saleOrderSubEntryIds);
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder", "id", qFilter.toArray());
        //尚未下推的发货单自动下推销售出库单
        if (!ArrayUtils.isEmpty(deliveryOrders)){
            for (DynamicObject deliveryOrder:deliveryOrders){
                // The push tracker check skips delivery orders that already have a downstream
                // bill, so rerunning this step does not push the same order twice.
                boolean flag = BFTrackerServiceHelper.isPush("ocococ_deliveryorder",deliveryOrder.getLong("id"));
                if (!flag){
                    // Pushes to a sales outbound bill with the "audit" operation key and ends the
                    // method without further checks.
                    AutoPushHelper.autoPushBill(deliveryOrder.getLong("id"),"ocococ_deliveryorder","im_saloutbill","audit");
                }
            }
        }
    }

    /**
     * Returns true when the permission is missing, after showing a tip. Callers therefore stop
     * when it returns true.
     */
    private boolean checkPerm(){
        boolean hasPerm = PermissionUtil.checkPermission("ocpos", "ocpos_saleorder_return", "1Q4=9KRO17MN");
        if(!hasPerm){
            NotificationUtil.showDefaultTipNotify("当前账号无退货取件权限，请联系管理员授权。", getView());
        }
        return !hasPerm;
    }

    /**
     * The sale check requires SALE_WAIT_DELIVERY and the return check requires RETURN_WAIT_PICK. A
     * mismatch shows a tip and returns false, and the caller then stops.
     */
    private boolean checkDeliveryStatus(long shippingStatusId,boolean isSale){
        if (isSale){
            if(shippingStatusId != DeliveryStatus.SALE_WAIT_DELIVERY){
                NotificationUtil.showDefaultTipNotify("当前商品发货状态不是待发货，无需填写物流信息。", getView());
                return false;
            }
        }else{
            if (shippingStatusId != DeliveryStatus.RETURN_WAIT_PICK){
                NotificationUtil.showDefaultTipNotify("当前商品发货状态不是待取货，无需填写物流信息。", getView());
                return false;
            }
        }
        return true;
    }

    /**
     * 检查当前单据的商品行有没启用序列号，如果有启用序列号的商品的，则必须录入序列号
     * @param pkValue
     */
    private boolean checkAndInputSerialNumber(Object pkValue){
        // Walks every goods row of the saved bill. A row takes part only if its materialinv has
        // enableserial set, and within it only delivery rows with a blank serial number and a
        // nonzero quantity are collected.
        List<Map<String,Object>> data = new ArrayList<>(10);
        String entityId = getView().getEntityId();
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(pkValue, entityId);
        DynamicObjectCollection entryEntities = saleOrder.getDynamicObjectCollection("goodsentryentity");
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryEntity, "materialinv");
            boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
            if (isEnableSerial) {
                DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
                if (!CollectionUtils.isEmpty(deliveryEntities)) {
                    for (DynamicObject deliveryEntity : deliveryEntities) {
                        String sn = DynamicObjectUtils.getString(deliveryEntity, "deliveryserialnumber");
                        if (StringUtils.isBlank(sn)) {
                            int deliverSaleQty = DynamicObjectUtils.getInt(deliveryEntity, "deliversaleqty");
                            // Rows with a zero quantity need no serial number and are left out of
                            // the form data.
                            if(deliverSaleQty == 0){
                                continue;
                            }
                            Map<String, Object> map = new HashMap<>(8);
                            map.put("deliversaleqty", deliverSaleQty);
                            map.put("delivergoodsid", DynamicObjectUtils.getPkValue(deliveryEntity, "delivergoodsid"));
                            map.put("deliverymaterial", DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial"));
                            map.put("inventoryorgid", DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid"));
                            map.put("erpstockid", DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid"));
                            // Each collected entry also carries the bill pk, the goods entry pk
                            // and the entity id, so the serial form can locate the row it belongs
                            // to.
                            map.put("PrimaryKeyValue", saleOrder.getPkValue());
                            map.put("EntryPrimaryKeyValue", entryEntity.getPkValue());
                            map.put("EntityId", entityId);
                            data.add(map);
                        }
                    }
                }
            }
        }

        if (!data.isEmpty()) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ocpos_inputserialnumber");
            formShowParameter.setCustomParam("data",data);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Returning false right after opening the form stops afterDoOperation before any
            // logistics form is shown. Returning true means no serial number is missing.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "EntityId"));
            this.getView().showForm(formShowParameter);
            return false;
        }
        return true;
    }
}
