/*
 * Runs a popup form for adjusting the delivery rows of a sales order or sales return order: it
 * copies the chosen delivery rows into its own entry grid, checks the edited values on confirm,
 * and writes them back. The custom param parentformtype picks where the rows come from. With "1",
 * rows are loaded by the ids in subEntryPrimaryKeyValue from the entity named by EntityNumber;
 * with any other value, they are the rows selected in the parent form's salesorderdelivery grid.
 * afterCreateNewData fills the grid through the two setFieldValue methods and then enables fields
 * by matched return rules, and propertyChanged rebuilds the full address and picks a delivery mode
 * when the district or address changes. On doconfirm, beforeDoOperation validates each row; after
 * success, afterDoOperation saves a change record per row, updates the delivery rows, and cascades
 * the values to retail bill rows and delivery orders before closing.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderReturnRuleHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * @Description 配送调整
 */
public class DistributionChangePlugin extends AbstractFormPlugin {

    /**
     * 确认按钮操作
     */
    private static final String OP_DOCONFIRM = "doconfirm";

    @Override
    public void registerListener(EventObject e) {
        // 添加事件监听
        super.registerListener(e);
    }

    /**
     * 打开时执行
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom params are set by whoever opens this form: parentformtype decides how the
        // rows are found, and EntityNumber names the bill entity that is queried and that the date
        // rules and changetype depend on.
        FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
        String parentViewType = (String) frmShowParameter.getCustomParam("parentformtype");
        String entityNumber = (String) frmShowParameter.getCustomParam("EntityNumber");
        // The properties of the entryentity type drive the name-by-name copy in the private
        // setFieldValue, so a field added to the grid is filled automatically when the delivery
        // row has a field of the same name.
        DynamicObjectCollection docEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection properties = docEntry.getDynamicObjectType().getProperties();
        // Collects one map of delivery mode id and delivery status id per copied row;
        // setEntryControl sends them all to the return-rule helper in one call once every row is
        // in the grid.
        List<Map<String, Object>> params = new ArrayList<>(0);
        // Any parentformtype other than "1", including null, takes the parent-form path, which
        // needs a parent view holding a salesorderdelivery grid with a selection.
        if (!StringUtils.equals(parentViewType, "1")) {
            EntryGrid entryGrid = this.getView().getParentView().getControl("salesorderdelivery");
            // With no grid or no selected row, the method returns before setEntryControl and
            // updateView, so the popup opens with an empty grid and the confirm check cancels on
            // it.
            if (entryGrid == null) {
                return;
            }
            int[] rowIndexes = entryGrid.getSelectRows();
            if (rowIndexes.length == 0) {
                return;
            }
            // 父界面中的订单数据
            long id = CommonUtil.formatObejctToLong(this.getView().getParentView().getModel().getDataEntity().getPkValue());
            String billNo = (String) this.getView().getParentView().getModel().getValue("billno");
            DynamicObject doSaleOrg = (DynamicObject) this.getView().getParentView().getModel().getValue("bizorgid");
            DynamicObject doSaleBranch = (DynamicObject) this.getView().getParentView().getModel().getValue("salebranchid");
            Date bizDate = (Date) this.getView().getParentView().getModel().getValue("bizdate");
            // Each selected parent row yields one params map and one grid row, in the order of the
            // selection.
            for (int rowIndex : rowIndexes) {
                DynamicObject data = this.getView().getParentView().getModel().getEntryRowEntity("salesorderdelivery", rowIndex);
                // The delivery row's parent is its goods entry row, which holds the aux attribute
                // and the over-sale policy ids copied into the grid row.
                DynamicObject doParent = (DynamicObject) data.getParent();
                DynamicObject doAuxAttr = DynamicObjectUtils.getDynamicObject(doParent, "auxattrid");
                long billEntryId = DynamicObjectUtils.getPkValue(doParent);
                long overSalePolicyId = DynamicObjectUtils.getLong(doParent, "oversalepolicyid");
                long overSalePolicyEntryId = DynamicObjectUtils.getLong(doParent, "oversalepolicyentryid");
                Map<String, Object> map = new HashMap<>(0);
                map.put("deliverymodeid", DynamicObjectUtils.getPkValue(data, "deliverymode"));
                map.put("deliverystatusid", DynamicObjectUtils.getPkValue(data, "deliverystatus"));
                params.add(map);
                // Delegates to the private overload, which appends the grid row and seeds its new*
                // fields with the current values.
                this.setFieldValue(id, billNo, properties, docEntry, data, bizDate, doSaleOrg, doSaleBranch, doAuxAttr, overSalePolicyId, overSalePolicyEntryId, billEntryId);
            }
        } else {
            // In list mode the delivery row ids arrive as a fastjson JSONArray; any other type
            // leaves the grid empty, and setEntryControl then returns at once because params is
            // empty.
            Object detailIds = frmShowParameter.getCustomParam("subEntryPrimaryKeyValue");
            if (detailIds instanceof JSONArray) {
                List<Object> lstDetailId = new ArrayList<>(0);
                JSONArray arrayDetailId = (JSONArray) detailIds;
                lstDetailId.addAll(arrayDetailId);
                if (lstDetailId.size() == 0) {
                    return;
                }
                // 查询配送数据集合
                DynamicObject[] delivery = this.queryDelivery(lstDetailId, entityNumber);
                if (delivery.length == 0) {
                    return;
                }

                for (DynamicObject dataItem : delivery) {
                    DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataItem, "goodsentryentity");
                    // Bills whose goods entries could not be read are skipped without adding rows.
                    if (CollectionUtils.isEmpty(docGoodsEntry)) {
                        continue;
                    }
                    // 循环商品分录
                    for (DynamicObject doGoodsEntry : docGoodsEntry) {
                        this.setFieldValue(lstDetailId, dataItem, doGoodsEntry, docEntry, properties, params);
                    }// 循环商品分录结束
                }// 循环订单集合结束
            }
        }
        // 根据退换货规则控制界面控件
        this.setEntryControl(params, docEntry);
        // The rows were added straight to the data entity rather than through model setters, so
        // the grid is refreshed explicitly to show them.
        this.getView().updateView("entryentity");
    }

    /**
     * 确认时执行
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Validates every grid row on doconfirm; the first failing check cancels the operation
        // with its message and returns, so only one error is reported at a time. Per row the
        // checks run in a fixed order: required new fields for delivery rows, install time, date
        // order by entity type, then either the over-sale policy match or the distribution range
        // check.
        FormOperate operate = (FormOperate) args.getSource();
        FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) frmShowParameter.getCustomParam("EntityNumber");
        if (StringUtils.equals(OP_DOCONFIRM, operate.getOperateKey())) {
            DynamicObjectCollection docEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // A confirm with no rows is cancelled, which also covers the popup opened with nothing
            // selected.
            if (CollectionUtils.isEmpty(docEntry)) {
                args.setCancel(true);
                args.setCancelMessage("配送调整明细不能为空。");
                return;
            }
            // 循环校验是否全部填写
            for (int i = 0; i < docEntry.getRowCount(); i++) {
                DynamicObject data = docEntry.get(i);
                // seq is the row's display sequence and is only used to name the row in messages.
                String seq = DynamicObjectUtils.getString(data, "seq");
                // 是否负销
                boolean isNegativeSell = DynamicObjectUtils.getBoolean(data, "deliveryisnegativesell");
                // 原配送时间
                String deliveryTimeFormat = "";
                // Dates are formatted to yyyy-MM-dd so later comparisons work on whole days and
                // ignore the time of day; the fixed-width zero-padded pattern makes plain string
                // comparison follow calendar order. An unset date stays as the empty string.
                Date deliveryTime = DynamicObjectUtils.getDate(data, "deliverdeliverytime");
                if (deliveryTime != null) {
                    deliveryTimeFormat = DateUtil.getDateFormat(deliveryTime, "yyyy-MM-dd");
                }
                // 新配送时间
                String newDeliveryTimeFormat = "";
                Date newDeliveryTime = DynamicObjectUtils.getDate(data, "newdeliverytime");
                if (newDeliveryTime != null) {
                    newDeliveryTimeFormat = DateUtil.getDateFormat(newDeliveryTime, "yyyy-MM-dd");
                }
                // 是否需要配送
                boolean isDelivery = DynamicObjectUtils.getBoolean(data, "deliverisdelivery");
                // Only rows flagged deliverisdelivery must carry a new time, district, address,
                // full address, consignee and phone; the checks run in that order and stop at the
                // first gap.
                if (isDelivery) {
                    if (StringUtils.isEmpty(newDeliveryTimeFormat)) {
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，请维护新配送时间", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    // The district is read as a raw value, so only null counts as missing here.
                    Object newDistrictId = DynamicObjectUtils.get(data, "newdistrictid");
                    if (newDistrictId == null) {
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，请维护新配送区域", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    String newAddress = DynamicObjectUtils.getString(data, "newaddress");
                    if (StringUtils.isEmpty(newAddress)) {
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，请维护新详细地址", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    String newFullAddress = DynamicObjectUtils.getString(data, "newfulladdress");
                    if (StringUtils.isEmpty(newFullAddress)) {
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，请维护新完整地址", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    String newConsignee = DynamicObjectUtils.getString(data, "newconsignee");
                    if (StringUtils.isEmpty(newConsignee)) {
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，请维护新收货人", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    String newPhoneNumber = DynamicObjectUtils.getString(data, "newphonenumber");
                    if (StringUtils.isEmpty(newPhoneNumber)) {
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，请维护新手机号", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                }
                // Install time is required only when deliverisinstall is set, but a filled install
                // time is still compared with the delivery time below even when the flag is off.
                boolean isInstall = DynamicObjectUtils.getBoolean(data, "deliverisinstall");
                Date newInstallTime = DynamicObjectUtils.getDate(data, "newinstalltime");
                if (isInstall) {
                    if (newInstallTime == null) {
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，请维护新安装时间", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                }
                // 安装时间
                String installTimeStr = "";
                if (newInstallTime != null) {
                    installTimeStr = DateUtil.getDateFormat(newInstallTime, "yyyy-MM-dd");
                }
                // Date rules differ by EntityNumber: for ocpos_saleorder the install day must not
                // precede the delivery day and the delivery day must not precede the row's
                // bizdate; for ocpos_saleorder_return the install day must not follow the delivery
                // day and the delivery day must not precede today. Any other entity skips both.
                if (StringUtils.equals(entityNumber, "ocpos_saleorder")) {
                    // 安装时间不能小于配送时间,取日期维度
                    if (!StringUtils.isEmpty(installTimeStr)
                            && !StringUtils.isEmpty(newDeliveryTimeFormat)
                            && newDeliveryTimeFormat.compareTo(installTimeStr) > 0) {
                        // Example: delivery on day 12 and install on day 10 of the same month
                        // gives "..-12" greater than "..-10", so this cancels; equal days pass.
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，安装时间不能小于配送时间", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    // 配送时间不能小于单据时间
                    Date bizDate = DynamicObjectUtils.getDate(data, "bizdate");
                    if (bizDate != null && !StringUtils.isEmpty(newDeliveryTimeFormat)) {
                        String bizDateStr = DateUtil.getDateFormat(bizDate, "yyyy-MM-dd");
                        if (bizDateStr.compareTo(newDeliveryTimeFormat) > 0) {
                            args.setCancel(true);
                            String message = String.format("订单配送明细第%s行，配送时间不能小于开单时间", seq);
                            args.setCancelMessage(message);
                            this.getView().showErrorNotification(message);
                            return;
                        }
                    }
                } else if (StringUtils.equals(entityNumber, "ocpos_saleorder_return")) {
                    // 安装时间不能大于配送时间,取日期维度
                    if (!StringUtils.isEmpty(installTimeStr)
                            && !StringUtils.isEmpty(newDeliveryTimeFormat)
                            && newDeliveryTimeFormat.compareTo(installTimeStr) < 0) {
                        // Mirror of the sale-order rule: an install day later than the delivery
                        // day cancels, and equal days pass.
                        args.setCancel(true);
                        String message = String.format("订单配送明细第%s行，安装时间不能大于配送时间", seq);
                        args.setCancelMessage(message);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    // 配送时间不能小于当前时间
                    Date nowDate = TimeServiceHelper.now();
                    if (nowDate != null && !StringUtils.isEmpty(newDeliveryTimeFormat)) {
                        String bizDateStr = DateUtil.getDateFormat(nowDate, "yyyy-MM-dd");
                        if (bizDateStr.compareTo(newDeliveryTimeFormat) > 0) {
                            args.setCancel(true);
                            String message = String.format("订单配送明细第%s行，配送时间不能小于当前时间", seq);
                            args.setCancelMessage(message);
                            this.getView().showErrorNotification(message);
                            return;
                        }
                    }
                }
                // The over-sale branch runs only for negative-sell rows whose new delivery day
                // differs from the original; an unset original formats as "", so any set new day
                // counts as changed. Rows that skip this branch get the distribution-range check
                // only when they are flagged for delivery.
                if (isNegativeSell && !StringUtils.isEmpty(newDeliveryTimeFormat) && deliveryTimeFormat.compareTo(newDeliveryTimeFormat) != 0) {
                    long overSalePolicyId = DynamicObjectUtils.getLong(data, "oversalepolicyid");
                    long overSalePolicyEntryId = DynamicObjectUtils.getLong(data, "oversalepolicyentryid");
                    long itemId = DynamicObjectUtils.getPkValue(data, "delivergoodsid");
                    // Looks up the row's current policy entry for this goods item;
                    // querySingleOverSalePolicy returns a flat query row, so exparrdate is read
                    // under its dotted column name.
                    DynamicObject overSalePolicy = this.querySingleOverSalePolicy(overSalePolicyId, overSalePolicyEntryId, itemId);
                    if (overSalePolicy != null) {
                        Date exparrDate = DynamicObjectUtils.getDate(overSalePolicy, "policyentity.exparrdate");
                        if (exparrDate != null) {
                            String exparrDateFormat = DateUtil.getDateFormat(exparrDate, "yyyy-MM-dd");
                            // A new delivery day on or after the policy's exparrdate ends the
                            // handler at this point without cancelling.
                            if (newDeliveryTimeFormat.compareTo(exparrDateFormat) >= 0) {
                                return;
                            }
                        }
                    }
                    // Builds the helper input for row i; getOverSaleParams converts
                    // newdeliverytime, which the condition above guarantees is set.
                    List<JSONObject> overSaleParams = this.getOverSaleParams(data, i);
                    Map<String, Object> deliveryInfo = new HashMap<>(0);
                    List<JSONObject> overSaleData = SaleOrderDeliveryInfoHelper.getOverSaleData(overSaleParams);
                    // No candidate policies at all cancels the confirm with a tip notification
                    // instead of an error notification.
                    if (CollectionUtils.isEmpty(overSaleData)) {
                        args.setCancel(true);
                        String message = "未匹配到商品负卖政策，请维护负卖政策。";
                        args.setCancelMessage(message);
                        NotificationUtil.showDefaultTipNotify(message, this.getView());
                        return;
                    }
                    BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(data, "deliversaleqty");
                    Date date = DynamicObjectUtils.getDate(data, "newdeliverytime");
                    Map<String, Object> result = new HashMap<>(3);
                    // matchingOverSalePolicy is tried with "1" first and with "2" only if that
                    // fails, both filling the same result map; the row is cancelled only when both
                    // attempts return false.
                    boolean isOverSale = SaleOrderDeliveryInfoHelper.matchingOverSalePolicy(overSaleData, deliveryInfo, saleQty, date, "1", result);
                    if (!isOverSale) {
                        isOverSale = SaleOrderDeliveryInfoHelper.matchingOverSalePolicy(overSaleData, deliveryInfo, saleQty, date, "2", result);
                        if (!isOverSale) {
                            args.setCancel(true);
                            String message = "未匹配到商品负卖政策，请维护负卖政策。";
                            args.setCancelMessage(message);
                            NotificationUtil.showDefaultTipNotify(message, this.getView());
                            return;
                        }
                    }
                    // The new policy ids are written back to row i after either match.
                    // insertOrderChangeRecord later copies them from newoversalepolicyid
                    // and newoversalepolicyentryid into the change record.
                    Object objDelivery = result.getOrDefault("deliveryData", null);
                    if (objDelivery != null) {
                        Map<String, Object> deliveryData = (Map<String, Object>) objDelivery;
                        // Missing ids default to 0L, so delivery data without them still
                        // overwrites the row's new policy fields with zero.
                        Object newOverSalePolicyId = deliveryData.getOrDefault("oversalepolicyid", 0L);
                        Object newOverSalePolicyEntryId = deliveryData.getOrDefault("oversalepolicyentryid", 0L);
                        this.getView().getModel().setValue("newoversalepolicyid", newOverSalePolicyId, i);
                        this.getView().getModel().setValue("newoversalepolicyentryid", newOverSalePolicyEntryId, i);
                    }
                } else if (isDelivery) {
                    // For delivery rows outside the over-sale branch, the new address must be
                    // covered by a distribution rule whose stock org and warehouse equal the row's
                    // inventoryorgid and erpstockid.
                    Map<String, Object> params = this.getDeliveryParams(data, i);
                    List<JSONObject> distRulesParams = SaleOrderDeliveryInfoHelper.getDistributionRuleParams(params);
                    List<JSONObject> distributionRules = SaleOrderDeliveryInfoHelper.getDistributionRules(distRulesParams);
                    if (CollectionUtils.isEmpty(distributionRules)) {
                        args.setCancel(true);
                        String message = String.format("配送明细第%s行当前地址超出配送范围，无法进行配送调整。", seq);
                        args.setCancelMessage(message);
                        NotificationUtil.showDefaultTipNotify(message, this.getView());
                        return;
                    }
                    long invOrgId = DynamicObjectUtils.getPkValue(data, "inventoryorgid");
                    long wareHouseId = DynamicObjectUtils.getPkValue(data, "erpstockid");
                    // Despite its name, isExist is true when no rule matches that org and
                    // warehouse pair, and that case cancels.
                    boolean isExist = distributionRules.stream()
                            .noneMatch(x -> x.getLongValue("stockOrgId") == invOrgId
                                    && x.getLongValue("warehouseId") == wareHouseId);
                    if (isExist) {
                        args.setCancel(true);
                        String message = String.format("配送明细第%s行当前地址超出配送范围，无法进行配送调整。", seq);
                        args.setCancelMessage(message);
                        NotificationUtil.showDefaultTipNotify(message, this.getView());
                        return;
                    }
                }
            }
        }
    }

    /**
     * 操作完成后执行
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Writes back only when doconfirm has returned a successful result, so all of
        // beforeDoOperation's checks have passed. The target follows the same parentformtype split
        // as afterCreateNewData, and the popup closes after saving.
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        if (StringUtils.equals(key, OP_DOCONFIRM)
                && result != null
                && result.isSuccess()) {
            FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
            String parentViewType = (String) frmShowParameter.getCustomParam("parentformtype");
            DynamicObjectCollection docEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (StringUtils.equals(parentViewType, "1")) {
                this.saveDeliveryToList(docEntry);
            } else {
                this.saveDeliveryToForm(docEntry);
            }
            this.getView().close();
        }
    }

    /**
     * 属性修改后执行
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is used, both for CommonUtil.checkChanged and for
        // the row index.
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null
                || changeData.length <= 0) {
            return;
        }
        String key = e.getProperty().getName();
        if (CommonUtil.checkChanged(changeData[0])) {
            return;
        }
        DynamicObjectCollection docEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(docEntry)) {
            return;
        }
        int rowIndex = changeData[0].getRowIndex();
        // Changing the district or address rebuilds the full address and reselects the delivery
        // mode for that row; a blank district or the id "0" leaves everything as it is.
        if (StringUtils.equals(key, "newdistrictid")
                || StringUtils.equals(key, "newaddress")) {
            String address = (String) this.getModel().getValue("newaddress", rowIndex);
            String adminDivisionId = (String) this.getModel().getValue("newdistrictid", rowIndex);
            if (StringUtils.isNotBlank(adminDivisionId)
                    && !StringUtils.equals(adminDivisionId, "0")) {
                // Loads the admin division by the id held in newdistrictid to read its fullname.
                DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(adminDivisionId, "bd_admindivision");
                String fullName = DynamicObjectUtils.getString(adminDivision, "fullname");
                String fullAddress = "";
                if (StringUtils.isNotBlank(fullName)) {
                    // Underscores are stripped from the division's fullname and the detail address
                    // is appended; for example, a fullname "A_B_C" with address "No.1" gives
                    // "ABCNo.1".
                    fullAddress = fullName.replaceAll("_", "") + address;
                }
                // Written even when it ends up empty, so a division with a blank fullname clears
                // newfulladdress.
                this.getModel().setValue("newfulladdress", fullAddress, rowIndex);
                DynamicObject data = docEntry.get(rowIndex);
                String seq = DynamicObjectUtils.getString(data, "seq");
                // The range check reuses getDeliveryParams on the row as it stands after the
                // change, so adminDivisionId is already the new district.
                Map<String, Object> params = this.getDeliveryParams(data, rowIndex);
                List<JSONObject> distRulesParams = SaleOrderDeliveryInfoHelper.getDistributionRuleParams(params);
                List<JSONObject> distributionRules = SaleOrderDeliveryInfoHelper.getDistributionRules(distRulesParams);
                if (CollectionUtils.isEmpty(distributionRules)) {
                    // An out-of-range address only gets a notification here; nothing is reverted,
                    // and the confirm check repeats the same range test for delivery rows.
                    NotificationUtil.showDefaultTipNotify(String.format("配送明细第%s行当前地址超出配送范围，请修改配送地址。", seq), this.getView());
                    return;
                }
                long invOrgId = DynamicObjectUtils.getPkValue(data, "inventoryorgid");
                long wareHouseId = DynamicObjectUtils.getPkValue(data, "erpstockid");
                List<JSONObject> lstRule = distributionRules.stream()
                        .filter(x -> x.getLongValue("stockOrgId") == invOrgId
                                && x.getLongValue("warehouseId") == wareHouseId)
                        .collect(Collectors.toList());
                if (lstRule.size() == 0) {
                    NotificationUtil.showDefaultTipNotify(String.format("配送明细第%s行当前地址超出配送范围，请修改配送地址。", seq), this.getView());
                    return;
                }
                // 取优先级最高的配送规则
                lstRule.sort(Comparator.comparingInt(o -> o.getIntValue("priority")));
                JSONObject rule = lstRule.get(0);
                if (rule != null) {
                    long distributionModelId = rule.getLongValue("distributionModeId");
                    // Sets the row's new delivery mode by id; the key newdeliverymode is not one
                    // this handler reacts to.
                    this.getModel().setItemValueByID("newdeliverymode", distributionModelId, rowIndex);
                }
            }
        }
    }

    /**
     * 根据退换货规则控制可编辑字段
     *
     * @param params
     * @param docEntry
     */
    public void setEntryControl(List<Map<String, Object>> params, DynamicObjectCollection docEntry) {
        // With no params or no matched rules, the method returns and leaves every field's enable
        // state unchanged. Otherwise each row takes the first rule whose distributionmode and
        // deliverstates equal its own delivery mode and status ids.
        if (params == null || params.size() == 0) {
            return;
        }
        // 根据参数匹配规则
        List<Map<String, Object>> returnRules = SaleOrderReturnRuleHelper.matchReturnRule(params);
        if (CollectionUtils.isEmpty(returnRules)) {
            return;
        }
        for (int i = 0; i < docEntry.size(); i++) {
            long deliveryModeId = DynamicObjectUtils.getPkValue(docEntry.get(i), "deliverymode");
            long deliveryStatusId = DynamicObjectUtils.getPkValue(docEntry.get(i), "deliverystatus");
            String signStatus = DynamicObjectUtils.getString(docEntry.get(i), "signstatus");
            // A sign status of "D" locks the delivery time and the address fields even when the
            // rule allows changing them.
            boolean isSign = StringUtils.equals(signStatus, "D");
            Map<String, Object> returnRule = returnRules.stream()
                    .filter(x -> CommonUtil.formatObejctToLong(x.get("distributionmode")) == deliveryModeId
                            && CommonUtil.formatObejctToLong(x.get("deliverstates")) == deliveryStatusId)
                    .findFirst().orElse(null);

            // A row with no matching rule gets all five adjustable fields disabled; newconsignee
            // and newphonenumber are never toggled in this method.
            if (returnRule == null) {
                this.getView().setEnable(Boolean.FALSE, i, "newdeliverytime");
                this.getView().setEnable(Boolean.FALSE, i, "newinstalltime");
                this.getView().setEnable(Boolean.FALSE, i, "newdistrictid");
                this.getView().setEnable(Boolean.FALSE, i, "newaddress");
                this.getView().setEnable(Boolean.FALSE, i, "newfulladdress");
                continue;
            }
            // 是否可改预约
            boolean isChangeAppoint = CommonUtil.formatObjectToBoolean(returnRule.get("ischangeappoint"));
            // 是否可改地址
            boolean isChangeAddr = CommonUtil.formatObjectToBoolean(returnRule.get("ischangeaddr"));
            // Install time follows ischangeappoint alone, while delivery time also needs the row
            // to be unsigned; for example, ischangeappoint true with sign status "D" leaves only
            // the install time editable.
            if (isChangeAppoint) {
                if (!isSign) {
                    this.getView().setEnable(Boolean.TRUE, i, "newdeliverytime");
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, "newdeliverytime");
                }

                this.getView().setEnable(Boolean.TRUE, i, "newinstalltime");
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "newdeliverytime");
                this.getView().setEnable(Boolean.FALSE, i, "newinstalltime");
            }
            // The three address fields become editable only when ischangeaddr is set and the row
            // is unsigned.
            if (isChangeAddr) {
                if (!isSign) {
                    this.getView().setEnable(Boolean.TRUE, i, "newdistrictid");
                    this.getView().setEnable(Boolean.TRUE, i, "newaddress");
                    this.getView().setEnable(Boolean.TRUE, i, "newfulladdress");
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, "newdistrictid");
                    this.getView().setEnable(Boolean.FALSE, i, "newaddress");
                    this.getView().setEnable(Boolean.FALSE, i, "newfulladdress");
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "newdistrictid");
                this.getView().setEnable(Boolean.FALSE, i, "newaddress");
                this.getView().setEnable(Boolean.FALSE, i, "newfulladdress");
            }
        }
    }

    /**
     * 获取配送参数
     *
     * @param data
     * @param rowIndex
     * @return
     */
    private Map<String, Object> getDeliveryParams(DynamicObject data, int rowIndex) {
        // Builds the distribution-rule helper input from one grid row, used both on confirm and on
        // address change. Sale org is taken from the branch's saleorg rather than the row's
        // bizorgid, and the district and delivery date are the new values.
        Map<String, Object> params = new HashMap<>(0);
        params.put("index", rowIndex);
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(data, "salebranchid");
        params.put("saleOrgId", DynamicObjectUtils.getPkValue(branch, "saleorg"));
        params.put("saleChannelID", DynamicObjectUtils.getPkValue(branch));
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(data, "delivergoodsid");
        params.put("itemId", DynamicObjectUtils.getPkValue(goods));
        params.put("adminDivisionId", DynamicObjectUtils.getString(data, "newdistrictid"));
        params.put("materialId", DynamicObjectUtils.getPkValue(data, "deliverymaterial"));
        params.put("baseUnitID", DynamicObjectUtils.getPkValue(data, "deliverybaseunit"));
        params.put("baseUnitQty", DynamicObjectUtils.getBigDecimal(data, "deliverybaseunitqty"));
        params.put("unitId", DynamicObjectUtils.getPkValue(data, "deliverunitid"));
        params.put("unitQty", DynamicObjectUtils.getBigDecimal(data, "deliversaleqty"));
        // 新配送时间
        params.put("deliveryDate", DynamicObjectUtils.getDate(data, "newdeliverytime"));
        // 辅助属性
        params.put("auxPtyID", DynamicObjectUtils.getPkValue(data, "auxattrid"));
        // 单据日期
        params.put("bizdate", DynamicObjectUtils.getDate(data, "bizdate"));
        return params;
    }

    /**
     * 获取负卖参数
     *
     * @param data
     * @param rowIndex
     * @return
     */
    private List<JSONObject> getOverSaleParams(DynamicObject data, int rowIndex) {
        // Returns a one-element list describing one grid row for the over-sale helper. It is only
        // called from beforeDoOperation after newdeliverytime has been checked to be set, which
        // the conversion below relies on.
        List<JSONObject> overSaleParams = new ArrayList<>(0);
        // 配送日期
        Date date = DynamicObjectUtils.getDate(data, "newdeliverytime");
        ZonedDateTime zonedDateTime = date.toInstant().atZone(ZoneId.systemDefault());
        // 加 5000年3个月8天
        zonedDateTime = zonedDateTime.plus(Period.of(5000, 3, 8));
        JSONObject overSaleParam = new JSONObject();
        // Unlike getDeliveryParams, sale org is the row's own bizorgid and the channel is the
        // branch id itself.
        overSaleParam.put("saleOrgId", DynamicObjectUtils.getPkValue(data, "bizorgid"));
        overSaleParam.put("saleChannelID", DynamicObjectUtils.getPkValue(data, "salebranchid"));
        overSaleParam.put("itemId", DynamicObjectUtils.getPkValue(data, "delivergoodsid"));
        overSaleParam.put("materialId", DynamicObjectUtils.getPkValue(data, "deliverymaterial"));
        overSaleParam.put("baseUnitID", DynamicObjectUtils.getPkValue(data, "deliverybaseunit"));
        overSaleParam.put("baseUnitQty", DynamicObjectUtils.getBigDecimal(data, "deliverybaseunitqty"));
        overSaleParam.put("unitId", DynamicObjectUtils.getPkValue(data, "deliverunitid"));
        overSaleParam.put("unitQty", DynamicObjectUtils.getBigDecimal(data, "deliversaleqty"));
        overSaleParam.put("distributionModeId", DynamicObjectUtils.getPkValue(data, "deliverymode"));
        overSaleParam.put("deliveryDate", Date.from(zonedDateTime.toInstant()));
        overSaleParam.put("bizdate", DynamicObjectUtils.get(data, "bizdate"));
        overSaleParam.put("stockOrgId", DynamicObjectUtils.getPkValue(data, "inventoryorgid"));
        long stockId = DynamicObjectUtils.getPkValue(data, "erpstockid");
        long channelStockId = DynamicObjectUtils.getPkValue(data, "deliverstockid");
        // A nonzero erpstockid always wins; when erpstockid is 0, deliverstockid is sent instead,
        // even if it is 0 too.
        if (stockId != 0) {
            overSaleParam.put("stockId", stockId);
        } else {
            overSaleParam.put("stockId", channelStockId);
        }
        overSaleParam.put("invtypeid", DynamicObjectUtils.getPkValue(data, "deliverystocktype"));
        // customerKey carries the grid row index into the helper request.
        overSaleParam.put("customerKey", rowIndex);
        overSaleParams.add(overSaleParam);
        return overSaleParams;
    }

    /**
     * 保存配送调整到父表单
     *
     * @param docEntry
     */
    private void saveDeliveryToForm(DynamicObjectCollection docEntry) {
        // Reads the parent grid's selection again at confirm time and matches each selected
        // delivery row to a grid row by deliverydetailid, which the private setFieldValue set from
        // the delivery row's Id.
        EntryGrid entryGrid = this.getView().getParentView().getControl("salesorderdelivery");
        if (entryGrid == null) {
            return;
        }
        int[] rowIndexes = entryGrid.getSelectRows();
        if (rowIndexes.length == 0) {
            return;
        }
        List<DynamicObject> lstChangeRecord = new ArrayList<>(0);
        List<DynamicObject> lstDelivery = new ArrayList<>(0);
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        for (int rowIndex : rowIndexes) {
            DynamicObject subItem = this.getView().getParentView().getModel().getEntryRowEntity("salesorderdelivery", rowIndex);
            // Rows without an entity or goods parent are skipped.
            if (subItem == null) {
                continue;
            }
            DynamicObject doGoodsEntry = (DynamicObject) subItem.getParent();
            if (doGoodsEntry == null) {
                continue;
            }
            long id = DynamicObjectUtils.getPkValue(subItem);
            // A delivery row with pk 0 has no saved id to match, so it is skipped.
            if (id == 0) {
                continue;
            }
            // 查找单据体.配送明细
            DynamicObject doEntry = docEntry.stream()
                    .filter(x -> DynamicObjectUtils.getLong(x, "deliverydetailid") == id)
                    .findFirst().orElse(null);
            if (doEntry != null) {
                // 新增订单更改记录
                this.insertOrderChangeRecord(lstChangeRecord, dataEntity, doEntry, subItem);
                this.updateDeliveryInfo(subItem, doEntry);
                lstDelivery.add(subItem);
            }
        }
        // 批量更新配送信息
        if (!CollectionUtils.isEmpty(lstDelivery)) {
            // Saves only the delivery rows, then cascades the same values to retail bill rows and,
            // from there, to delivery orders.
            SaveServiceHelper.update(lstDelivery.toArray(new DynamicObject[0]));
            // 批量更新零售开单信息
            this.updateRetailDeliveryInfo(lstDelivery);
        }
        // The change records were already saved one by one in insertOrderChangeRecord; here the
        // list is handed back to the parent, possibly empty, and the parent grid is refreshed to
        // show the values set on its own row objects.
        this.getView().returnDataToParent(lstChangeRecord);
        this.getView().getParentView().updateView("salesorderdelivery");
    }

    /**
     * 保存配送调整到清单
     *
     * @param docEntry
     */
    private void saveDeliveryToList(DynamicObjectCollection docEntry) {
        // Reloads the bills for the grid's deliverydetailid values and updates the loaded delivery
        // rows; no parent model is touched in this path.
        List<Object> lstDetailIds = docEntry.stream()
                .map(x -> DynamicObjectUtils.getLong(x, "deliverydetailid"))
                .collect(Collectors.toList());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam("EntityNumber");
        if (lstDetailIds.size() > 0) {
            DynamicObject[] docDelivery = this.queryDelivery(lstDetailIds, entityNumber);
            if (docDelivery == null || docDelivery.length == 0) {
                return;
            }
            List<DynamicObject> lstChangeRecord = new ArrayList<>(0);
            List<DynamicObject> lstDelivery = new ArrayList<>(0);
            for (DynamicObject delivery : docDelivery) {
                DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(delivery, "goodsentryentity");
                if (CollectionUtils.isEmpty(docGoodsEntry)) {
                    continue;
                }
                // 循环商品分录
                for (DynamicObject doGoodsEntry : docGoodsEntry) {
                    DynamicObjectCollection docSubEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, "salesorderdelivery");
                    if (CollectionUtils.isEmpty(docSubEntry)) {
                        continue;
                    }
                    // 循环配送分录
                    for (DynamicObject doSubEntry : docSubEntry) {
                        long id = DynamicObjectUtils.getPkValue(doSubEntry);
                        // 查找单据体.配送明细
                        DynamicObject doEntry = docEntry.stream()
                                .filter(x -> DynamicObjectUtils.getLong(x, "deliverydetailid") == id).findFirst().orElse(null);
                        // The contains check skips a delivery row already handled, so each row
                        // gets one change record and one update.
                        if (doEntry == null || lstDelivery.contains(doSubEntry)) {
                            continue;
                        }
                        // 新增订单更改记录
                        this.insertOrderChangeRecord(lstChangeRecord, delivery, doEntry, doSubEntry);
                        // 更新配送明细
                        this.updateDeliveryInfo(doSubEntry, doEntry);
                        lstDelivery.add(doSubEntry);
                    }
                }
            }
            // 保存配送
            if (!CollectionUtils.isEmpty(lstDelivery)) {
                SaveServiceHelper.update(lstDelivery.toArray(new DynamicObject[0]));
                // 更新零售开单配送信息
                this.updateRetailDeliveryInfo(lstDelivery);
                // Unlike the form path, change records are returned only when at least one
                // delivery row was updated.
                this.getView().returnDataToParent(lstChangeRecord);
            }
        }
    }

    /**
     * 更新配送信息
     *
     * @param subItem
     * @param doEntry
     */
    public void updateDeliveryInfo(DynamicObject subItem, DynamicObject doEntry) {
        // Copies the eight adjusted values from a grid row onto a delivery row in memory; callers
        // save the rows afterwards and must build the change record first, because the old values
        // are overwritten here.
        subItem.set("deliverymode", doEntry.get("newdeliverymode"));
        subItem.set("deliverdeliverytime", doEntry.get("newdeliverytime"));
        subItem.set("districtid", doEntry.get("newdistrictid"));
        subItem.set("address", doEntry.get("newaddress"));
        subItem.set("fulladdress", doEntry.get("newfulladdress"));
        subItem.set("deliverinstalltime", doEntry.get("newinstalltime"));
        subItem.set("consignee", doEntry.get("newconsignee"));
        subItem.set("deliverphonenumber", doEntry.get("newphonenumber"));
    }

    /**
     * 根据配送信息更新零售开单信息
     *
     * @param lstDelivery
     */
    private void updateRetailDeliveryInfo(List<DynamicObject> lstDelivery) {
        // Finds retail bill delivery rows whose srcdeliveryentryid equals the pk of an updated
        // delivery row and copies the same values across under the retail bill's own field names,
        // for example address to detailaddress and deliverdeliverytime to deliverytime.
        List<Object> lstDetailId = lstDelivery.stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        DynamicObject[] deliveryData = this.queryRetailDelivery(lstDetailId);
        if (deliveryData == null
                || deliveryData.length <= 0) {
            return;
        }
        List<DynamicObject> lstData = new ArrayList<>(0);
        // Each retail row is matched by a linear search over the updated delivery rows; rows with
        // no match are left out of the save.
        for (DynamicObject data : deliveryData) {
            DynamicObjectCollection docEntry =
                    DynamicObjectUtils.getDynamicObjectCollection(data, "entryentity");
            if (CollectionUtils.isEmpty(docEntry)) {
                continue;
            }
            for (DynamicObject entry : docEntry) {
                DynamicObjectCollection docSubItem =
                        DynamicObjectUtils.getDynamicObjectCollection(entry, "ribilldelivery");
                if (CollectionUtils.isEmpty(docSubItem)) {
                    continue;
                }
                for (DynamicObject subItem : docSubItem) {
                    long srcDeliveryEntryId = DynamicObjectUtils.getLong(subItem, "srcdeliveryentryid");
                    DynamicObject dataItem = lstDelivery.stream()
                            .filter(x -> DynamicObjectUtils.getPkValue(x) == srcDeliveryEntryId)
                            .findFirst()
                            .orElse(null);
                    if (dataItem == null) {
                        continue;
                    }
                    subItem.set("deliverymode", dataItem.get("deliverymode"));
                    subItem.set("deliverytime", dataItem.get("deliverdeliverytime"));
                    subItem.set("districtid", dataItem.get("districtid"));
                    subItem.set("detailaddress", dataItem.get("address"));
                    subItem.set("fulladdress", dataItem.get("fulladdress"));
                    subItem.set("installtime", dataItem.get("deliverinstalltime"));
                    subItem.set("consignee", dataItem.get("consignee"));
                    subItem.set("deliverphonenumber", dataItem.get("deliverphonenumber"));
                    lstData.add(subItem);
                }
            }
        }
        if (!CollectionUtils.isEmpty(lstData)) {
            // The retail rows are saved before the cascade, and their pks are then used to find
            // the delivery orders that point at them.
            SaveServiceHelper.update(lstData.toArray(new DynamicObject[0]));
            // 根据零售开单更新交货单信息
            this.updateDeliveryOrderEntry(lstData);
        }
    }

    /**
     * 根据零售开单配送信息更新交货单信息
     *
     * @param lstData
     */
    private void updateDeliveryOrderEntry(List<DynamicObject> lstData) {
        // Loads delivery orders whose entries point at the updated retail rows through
        // srcbillentryid. Each matching entry gets the install and delivery dates, and the order
        // header takes the delivery mode, address, consignee and phone of the last matching retail
        // row.
        List<Object> lstDetailId = lstData.stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        DynamicObject[] deliveryData = this.queryDeliveryOrderEntry(lstDetailId);
        if (deliveryData == null
                || deliveryData.length <= 0) {
            return;
        }
        List<DynamicObject> lstOrderData = new ArrayList<>(0);
        for (DynamicObject data : deliveryData) {
            DynamicObjectCollection docEntry = DynamicObjectUtils.getDynamicObjectCollection(data, "entryentity");
            if (CollectionUtils.isEmpty(docEntry)) {
                continue;
            }
            DynamicObject dataBill = null;
            for (DynamicObject entry : docEntry) {
                long srcBillEntryId = DynamicObjectUtils.getLong(entry, "srcbillentryid");
                DynamicObject dataItem = lstData.stream()
                        .filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId)
                        .findFirst()
                        .orElse(null);
                if (dataItem == null) {
                    continue;
                }
                // dataBill is replaced on each match, so with two matching entries the header gets
                // the second entry's retail row values.
                dataBill = dataItem;
                entry.set("installdate", dataItem.get("installtime"));
                entry.set("datefield", dataItem.get("deliverytime"));
            }
            if (dataBill != null) {
                data.set("distributionmode", dataBill.get("deliverymode"));
                data.set("address", dataBill.get("districtid"));
                data.set("detailaddress", dataBill.get("detailaddress"));
                data.set("alladdress", dataBill.get("fulladdress"));
                data.set("consignee", dataBill.get("consignee"));
                data.set("consigneephone", dataBill.get("deliverphonenumber"));
            }
            // Every loaded order is added to the save, including one whose entries matched
            // nothing.
            lstOrderData.add(data);
        }
        if (!CollectionUtils.isEmpty(lstOrderData)) {
            SaveServiceHelper.update(lstOrderData.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 赋值数据并获取新配送参数
     *
     * @param lstDetailId
     * @param dataItem
     * @param doGoodsEntry
     * @param docEntry
     * @param properties
     * @param params
     */
    public void setFieldValue(List<Object> lstDetailId, DynamicObject dataItem,
                              DynamicObject doGoodsEntry, DynamicObjectCollection docEntry,
                              DataEntityPropertyCollection properties, List<Map<String, Object>> params) {
        // List-mode counterpart of the parent-form loop: for one goods entry of a loaded bill,
        // each delivery row whose pk is in lstDetailId gets a params map for setEntryControl and a
        // grid row. Header values are read from the bill and the goods entry rather than from a
        // parent view.
        DynamicObjectCollection docSubEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, "salesorderdelivery");
        if (CollectionUtils.isEmpty(docSubEntry)) {
            return;
        }
        long id = DynamicObjectUtils.getLong(dataItem, "id");
        String billNo = DynamicObjectUtils.getString(dataItem, "billno");
        Date bizDate = DynamicObjectUtils.getDate(dataItem, "bizdate");
        DynamicObject doSaleOrg = DynamicObjectUtils.getDynamicObject(dataItem, "bizorgid");
        DynamicObject doSaleBranch = DynamicObjectUtils.getDynamicObject(dataItem, "salebranchid");
        DynamicObject doAuxAttr = DynamicObjectUtils.getDynamicObject(doGoodsEntry, "auxattrid");
        long billEntryId = DynamicObjectUtils.getPkValue(doGoodsEntry);
        long overSalePolicyId = DynamicObjectUtils.getLong(doGoodsEntry, "oversalepolicyid");
        long overSalePolicyEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "oversalepolicyentryid");
        for (DynamicObject data : docSubEntry) {
            if (!lstDetailId.contains(data.getPkValue())) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(0);
            map.put("deliverymodeid", DynamicObjectUtils.getPkValue(data, "deliverymode"));
            map.put("deliverystatusid", DynamicObjectUtils.getPkValue(data, "deliverystatus"));
            params.add(map);
            this.setFieldValue(id, billNo, properties, docEntry, data, bizDate, doSaleOrg, doSaleBranch, doAuxAttr, overSalePolicyId, overSalePolicyEntryId, billEntryId);
        }
    }

    /**
     * 给界面单据体赋值
     *
     * @param id
     * @param billNo
     * @param properties
     * @param docEntry
     * @param data
     * @param bizDate
     * @param doSaleOrg
     * @param doSaleBranch
     * @param doAuxAttr
     * @param overSalePolicyId
     * @param overSalePolicyEntryId
     * @param billEntryId
     */
    private void setFieldValue(Long id, String billNo, DataEntityPropertyCollection properties, DynamicObjectCollection docEntry,
                               DynamicObject data, Date bizDate, DynamicObject doSaleOrg,
                               DynamicObject doSaleBranch, DynamicObject doAuxAttr,
                               long overSalePolicyId, long overSalePolicyEntryId, long billEntryId) {
        // Appends one grid row per delivery row: bill and goods-entry values first, then every
        // grid property whose name also exists on the delivery row, then the new* fields seeded
        // with the current values so the form opens showing them unchanged.
        DynamicObject entryItem = docEntry.addNew();
        entryItem.set("id", id);
        entryItem.set("billno", billNo);
        entryItem.set("bizdate", bizDate);
        entryItem.set("bizorgid", doSaleOrg);
        entryItem.set("salebranchid", doSaleBranch);
        entryItem.set("auxattrid", doAuxAttr);
        entryItem.set("goodsentryid", billEntryId);
        entryItem.set("oversalepolicyid", overSalePolicyId);
        entryItem.set("oversalepolicyentryid", overSalePolicyEntryId);
        // For deliverydetailid and the new* keys, the mapped value is set after the same-name
        // copy, so it wins if the delivery row also has a field of that name.
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            if (DynamicObjectUtils.contain(data, key)) {
                entryItem.set(key, data.get(key));
            }
            if (StringUtils.equals(key, "deliverydetailid")) {
                // deliverydetailid holds the delivery row's Id; both save methods rely on it to
                // find the delivery row again on confirm.
                entryItem.set(key, data.get("Id"));
            }
            if (StringUtils.equals(key, "newdeliverymode")) {
                entryItem.set(key, data.get("deliverymode"));
            }
            if (StringUtils.equals(key, "newdeliverytime")) {
                entryItem.set(key, data.get("deliverdeliverytime"));
            }
            if (StringUtils.equals(key, "newdistrictid")) {
                entryItem.set(key, data.get("districtid"));
            }
            if (StringUtils.equals(key, "newaddress")) {
                entryItem.set(key, data.get("address"));
            }
            if (StringUtils.equals(key, "newaddress")) {
                entryItem.set(key, data.get("address"));
            }
            if (StringUtils.equals(key, "newfulladdress")) {
                entryItem.set(key, data.get("fulladdress"));
            }
            if (StringUtils.equals(key, "newinstalltime")) {
                entryItem.set(key, data.get("deliverinstalltime"));
            }
            if (StringUtils.equals(key, "newconsignee")) {
                entryItem.set(key, data.get("consignee"));
            }
            if (StringUtils.equals(key, "newphonenumber")) {
                entryItem.set(key, data.get("deliverphonenumber"));
            }
        }
    }

    /**
     * 根据配送明细ID查询商品配送信息
     *
     * @param lstDetailId
     * @param entityNumber
     * @return
     */
    private DynamicObject[] queryDelivery(List<Object> lstDetailId, String entityNumber) {
        // Loads every bill of entityNumber that holds any of the given delivery row ids, selecting
        // header fields, chosen goods-entry fields and every delivery-row field of the entity
        // type.
        QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", lstDetailId.toArray());
        // The delivery-row type is resolved from the nested path
        // entityNumber.goodsentryentity.salesorderdelivery, so the selected fields follow that
        // entity's metadata.
        DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType(entityNumber + "." + "goodsentryentity" + "." + "salesorderdelivery");
        List<String> lstFields = type.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
        StringBuilder selectFields = new StringBuilder("Id").append(",");
        selectFields.append("billno").append(',');
        selectFields.append("bizdate").append(',');
        selectFields.append("bizorgid").append(',');
        selectFields.append("salebranchid").append(',');
        selectFields.append("goodsentryentity").append('.').append("Id").append(',');
        selectFields.append("goodsentryentity").append('.').append("seq").append(',');
        selectFields.append("goodsentryentity").append('.').append("goodsid").append(',');
        selectFields.append("goodsentryentity").append('.').append("materielid").append(',');
        selectFields.append("goodsentryentity").append('.').append("saleqty").append(',');
        selectFields.append("goodsentryentity").append('.').append("unit").append(',');
        selectFields.append("goodsentryentity").append('.').append("baseunitqty").append(',');
        selectFields.append("goodsentryentity").append('.').append("baseunit").append(',');
        selectFields.append("goodsentryentity").append('.').append("auxattrid").append(',');
        selectFields.append("goodsentryentity").append('.').append("oversalepolicyid").append(',');
        selectFields.append("goodsentryentity").append('.').append("oversalepolicyentryid");
        for (String fieldName : lstFields) {
            // Property names containing "_id" are left out of the select list; for example,
            // deliverymode and deliverymode_id select only salesorderdelivery.deliverymode.
            if (fieldName.contains("_id")) {
                continue;
            }
            selectFields.append(',').append("salesorderdelivery").append('.').append(fieldName);
        }
        // 查询单据表
        return BusinessDataServiceHelper.load(entityNumber, selectFields.toString(), filter.toArray());
    }

    /**
     * 查询零售开单信息
     *
     * @param lstDetailId
     * @return
     */
    private DynamicObject[] queryRetailDelivery(List<Object> lstDetailId) {
        // Same field scheme for the retail bill ocococ_retailbill, but only ribilldelivery fields
        // are selected, filtered by their srcdeliveryentryid.
        QFilter filter = new QFilter("entryentity.ribilldelivery.srcdeliveryentryid", "in", lstDetailId.toArray());
        DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType("ocococ_retailbill" + "." + "entryentity" + "." + "ribilldelivery");
        List<String> lstFields = type.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
        StringBuilder selectFields = new StringBuilder();
        for (String fieldName : lstFields) {
            if (fieldName.contains("_id")) {
                continue;
            }
            // The comma goes before every field except the first, so the list has no leading
            // separator.
            if (selectFields.length() > 0) {
                selectFields.append(',');
            }
            selectFields.append("ribilldelivery").append('.').append(fieldName);
        }
        // 查询单据表
        return BusinessDataServiceHelper.load("ocococ_retailbill", selectFields.toString(), filter.toArray());
    }

    /**
     * 查询交货单
     *
     * @param lstSrcEntryId
     * @return
     */
    private DynamicObject[] queryDeliveryOrderEntry(List<Object> lstSrcEntryId) {
        QFilter filter = new QFilter("entryentity.srcbillentryid", "in", lstSrcEntryId.toArray());
        // Order ids are found with a light query first and then loaded with the full entity type,
        // so the objects saved in updateDeliveryOrderEntry carry all their fields. No match
        // returns null, which the caller checks.
        DynamicObjectType dynamicObjectType = (DynamicObjectType) ORM.create().getDataEntityType("ocococ_deliveryorder");
        DynamicObjectCollection docDeliveryData = QueryServiceHelper.query("ocococ_deliveryorder", "id", filter.toArray());
        if (CollectionUtils.isEmpty(docDeliveryData)) {
            return null;
        }
        Object[] lstDeliveryId = docDeliveryData.stream()
                .map(x -> DynamicObjectUtils.getLong(x, "id"))
                .toArray();
        return BusinessDataServiceHelper.load(lstDeliveryId, dynamicObjectType);
    }

    /**
     * 查询负卖政策
     *
     * @param policyId
     * @param policyEntryId
     * @param itemId
     * @return
     */
    private DynamicObject querySingleOverSalePolicy(long policyId, long policyEntryId, long itemId) {
        // Header id, entry id and item must all match, so a policy entry recorded for another item
        // yields null and the caller goes on to the helper match.
        QFilter filter = new QFilter("id", "=", policyId);
        filter.and("policyentity.id", "=", policyEntryId);
        filter.and("policyentity.item", "=", itemId);
        String selectFields = "id,number,name,policyentity.item,policyentity.exparrdate";
        return QueryServiceHelper.queryOne("ococic_oversalepolicy", selectFields, filter.toArray());
    }

    /**
     * 新增订单更改记录
     */
    private void insertOrderChangeRecord(List<DynamicObject> lstChangeRecord, DynamicObject dataEntity,
                                         DynamicObject orderChangeRecord, DynamicObject deliveryItem) {
        // Builds and saves one change record per adjusted delivery row. Old delivery values come
        // from deliveryItem; the new values, adjusting org and branch, and policy ids come from
        // the grid row orderChangeRecord.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam("EntityNumber");
        // 新增订单更改记录
        DynamicObject changeRecord = BusinessDataServiceHelper.newDynamicObject("ocpos_changerecord");
        // 单据类型 0：退换货，1：配送调整
        if (StringUtils.equals(entityNumber, "ocpos_saleorder")) {
            // Only the two known entity numbers set changetype; for any other entity the field
            // keeps its default.
            changeRecord.set("changetype", "1");
        } else if (StringUtils.equals(entityNumber, "ocpos_saleorder_return")) {
            changeRecord.set("changetype", "0");
        }
        changeRecord.set("createtime", new Date());
        changeRecord.set("creator", RequestContext.get().getCurrUserId());
        // Each record gets its own bill number from the code rule of ocpos_changerecord and is
        // created in the audited status.
        changeRecord.set("billno", CodeRuleUtil.getCodeRule("ocpos_changerecord"));
        changeRecord.set("billstatus", StatusEnum.AUDIT.getValue());
        changeRecord.set("salebillno", dataEntity.getString("billno"));
        changeRecord.set("delivergoodsid", deliveryItem.get("delivergoodsid"));
        changeRecord.set("deliversaleqty", deliveryItem.getInt("deliversaleqty"));
        changeRecord.set("deliverunitid", deliveryItem.get("deliverunitid"));
        changeRecord.set("deliverisdelivery", deliveryItem.getBoolean("deliverisdelivery"));
        changeRecord.set("deliverdeliverytime", deliveryItem.get("deliverdeliverytime"));
        changeRecord.set("fulladdress", deliveryItem.get("fulladdress"));
        changeRecord.set("deliverisinstall", deliveryItem.getBoolean("deliverisinstall"));
        changeRecord.set("deliveryisnegativesell", deliveryItem.getBoolean("deliveryisnegativesell"));
        changeRecord.set("consignee", deliveryItem.getString("consignee"));
        changeRecord.set("deliverphonenumber", deliveryItem.getString("deliverphonenumber"));
        changeRecord.set("installtime", deliveryItem.get("deliverinstalltime"));
        changeRecord.set("districtid", deliveryItem.get("districtid"));
        changeRecord.set("inventoryorg", deliveryItem.get("inventoryorgid"));
        changeRecord.set("erpstock", deliveryItem.get("erpstockid"));
        // 配送明细ID
        changeRecord.set("deliverydetailid", deliveryItem.get("Id"));
        changeRecord.set("deliverymode", orderChangeRecord.get("deliverymode"));
        changeRecord.set("newdeliverymode", orderChangeRecord.get("newdeliverymode"));
        changeRecord.set("newdeliverytime", orderChangeRecord.get("newdeliverytime"));
        changeRecord.set("newdistrictid", orderChangeRecord.get("newdistrictid"));
        changeRecord.set("newfulladdress", orderChangeRecord.getString("newfulladdress"));
        changeRecord.set("newinstalltime", orderChangeRecord.get("newinstalltime"));
        changeRecord.set("newconsignee", orderChangeRecord.getString("newconsignee"));
        changeRecord.set("newphonenumber", orderChangeRecord.getString("newphonenumber"));
        changeRecord.set("adjustorg",orderChangeRecord.get("bizorgid"));
        changeRecord.set("adjustbranch",orderChangeRecord.get("salebranchid"));
        // These come from newoversalepolicyid and newoversalepolicyentryid, which
        // beforeDoOperation fills only when an over-sale match returned delivery data.
        changeRecord.set("oversalepolicyid", orderChangeRecord.get("newoversalepolicyid"));
        changeRecord.set("oversalepolicyentryid", orderChangeRecord.get("newoversalepolicyentryid"));
        // 信息添加到集合
        lstChangeRecord.add(changeRecord);
        // Each record is saved here at once, before the caller saves the delivery rows, and is
        // also kept in the list the caller hands back to the parent.
        SaveServiceHelper.save(new DynamicObject[]{changeRecord});
    }
}
