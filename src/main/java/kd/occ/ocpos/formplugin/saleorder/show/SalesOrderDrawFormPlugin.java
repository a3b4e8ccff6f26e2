/*
 * Runs a pick-list dialog: the user searches sales orders and sends the selected rows back to the
 * page that opened it. The opener passes a type code and context through custom parameters, which
 * afterCreateNewData stores on the model; almost every later step branches on that stored type.
 * The query button combines the search fields with a fixed per-type QFilter, loads ocpos_saleorder
 * with type-specific select columns, and copies the results into the entryentity grid through the
 * matching fill methods. The confirm button runs an ordered chain of checks on the selected rows.
 * When they all pass, it returns one map per row to the parent view and closes the dialog.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleOrderCheckHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderReturnRuleHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * Acts both as the form plugin and as the F7 listener for its own base data fields. It keeps no
 * per-request state in fields, so every handler reads the type, branch, org and whole-bill flag
 * back from the model.
 */
public class SalesOrderDrawFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by query, to log the combined filter before loading data.
     */
    private static final Log LOG = LogFactory.getLog(SalesOrderDrawFormPlugin.class);

    /**
     * Base data fields whose F7 pickers are narrowed in beforeF7Select. registerListener casts
     * each key to BasedataEdit, so every key listed here must name a base data control on the
     * form.
     */
    private static final String[] F7FIELD_KEYS = new String[]{"saler", "salegroup", "billtype"};

    /**
     * Type codes whose rows are built from goods entries instead of delivery sub-entries. getData
     * loads them with getEntryData, formatQty reads precision from goodsentryentity.unit for them,
     * and getEntrySelectFields adds the goods and unit columns that those readers need.
     */
    private static final String[] ENTRY_TYPE_LIST = new String[]{"LSWKD", "YDWKD"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the opener's custom parameters into header fields so that later handlers can read
        // them from the model. A missing key falls back to an empty string, 0L or FALSE. For
        // example, a dialog opened without branchid stores 0, and the saler F7 is then cancelled
        // in beforeF7Select.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        // 源单页面编码
        Object type = customParams.getOrDefault("type", "");
        this.getModel().setValue("type", type);

        // 组织ID
        Object branchId = customParams.getOrDefault("branchid", 0L);
        this.getModel().setValue("branchid", branchId);

        // 零售组织ID
        Object orgId = customParams.getOrDefault("orgid", 0L);
        this.getModel().setValue("orgid", orgId);

        // 是否整单推式
        Object isRedRush = customParams.getOrDefault("isredrush", Boolean.FALSE);
        this.getModel().setValue("isredrush", isRedRush);

        // The two change settings are stored only for CHANGE. For RETURNSALE they stay unset, so
        // the changeType comparisons against "1" and "3" in checkPartReturnChange do not match.
        if (type.equals("CHANGE")) {
            // 换货类型
            Object changeItemType = customParams.getOrDefault("changeitemtype", "");
            this.getModel().setValue("changeitemtype", changeItemType);

            // 补差方式
            Object makeUpBalanceMode = customParams.getOrDefault("makeupbalancemode", "");
            this.getModel().setValue("makeupbalancemode", makeUpBalanceMode);
        }

        // 目标单据页面标识
        Object targetPageId = customParams.getOrDefault("TargetBillPageId", "");
        this.getModel().setValue("TargetBillPageId", targetPageId);
        // Runs after type has been written, because initBillType reads type back from the model
        // rather than from the parameters.
        this.initBillType();
        // Only the caption of returnreason changes for cancel orders; resetCaption skips the
        // control if it is not a FieldEdit.
        if (type.equals("CANCELORDER")) {
            this.resetCaption("returnreason", "退订原因");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 根据不同页面动态指定字段名
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        String text;
        switch (type) {
            case "RETURNSALE":
                text = "退货数量";
                break;
            case "CVTSALE":
                text = "转销数量";
                break;
            case "CANCELORDER":
                text = "退订数量";
                break;
            case "CHANGE":
                text = "换货数量";
                break;
            default:
                text = "选单数量";
                break;
        }

        LocaleString caption = new LocaleString(text);
        // The cast assumes changeqty is a DecimalEdit. beforeFieldPostBack identifies the same
        // control by that class before validating it.
        DecimalEdit changeQtyEdit = (DecimalEdit) this.getView().getControl("changeqty");
        changeQtyEdit.setCaption(caption);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both buttons are routed in click: btn_query to query and btn_confirm to
        // returnDataToParent.
        this.addClickListeners("btn_query", "btn_confirm");

        // Registers this plugin as the listener, so beforeF7Select receives the pre-open event for
        // each of the three fields.
        for (String f7FieldKey : F7FIELD_KEYS) {
            BasedataEdit edit = (BasedataEdit) this.getControl(f7FieldKey);
            edit.addBeforeF7SelectListener(this);
        }
    }

    // 为销售员、销售组、单据类型F7添加过滤条件
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each case builds a filter from values already on the model. Picking order therefore
        // matters: salegroup depends on the saler chosen before it.
        String key = e.getProperty().getName();
        QFilter filter = null;
        switch (key) {
            case "saler":
                // With no branch (0 or negative), the saler F7 is cancelled instead of opening
                // without a branch filter.
                long branchId = CommonUtil.formatObejctToLong(this.getModel().getValue("branchid"));
                if (branchId <= 0) {
                    e.setCancel(true);
                    return;
                }
                filter = F7Util.getSalerFilter(branchId);
                break;
            case "salegroup":
                // The current saler value, which may be empty, is passed straight to F7Util.
                // Choosing a different saler changes the next salegroup list.
                DynamicObject saleMan = (DynamicObject) this.getModel().getValue("saler");
                filter = F7Util.getSaleDeptFilter(saleMan);
                break;
            case "billtype":
                // Bill types offered depend on the dialog's page type code.
                String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
                filter = F7Util.getBillTypeFilter(type);
                break;
            default:
                break;
        }

        // Reached for all three keys. For any other property name, filter is still null when it is
        // passed here.
        F7Utils.addCustomF7Filter(e, filter);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        // Only the changeqty decimal field is validated before post-back; every other field posts
        // unchecked.
        Object source = e.getSource();
        if (source instanceof DecimalEdit) {
            DecimalEdit qty = (DecimalEdit) source;
            if (StringUtils.equals(qty.getKey(), "changeqty")) {
                this.beforeChangeQtyPostBack(e);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Empty change sets are dropped here, which also protects the changeSet[0] read in
        // returnStockChanged.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        String key = e.getProperty().getName();
        if (StringUtils.equals(key, "returnwarehouse")) {
            this.returnStockChanged(changeSet);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Every click routes through this switch; other control keys fall to the empty default.
        Control ctrl = (Control) evt.getSource();
        switch (ctrl.getKey()) {
            case "btn_confirm":
                this.returnDataToParent();
                break;
            case "btn_query":
                this.query();
                break;
            default:
        }
    }


    private void returnStockChanged(ChangeData[] changeSet) {
        // Only the first change is used. Its row index tells which grid row's returnorg to fill.
        ChangeData changeData = changeSet[0];
        // When CommonUtil.checkChanged reports true for this change, nothing is updated.
        if (CommonUtil.checkChanged(changeData)) {
            return;
        }
        DynamicObject retStock = (DynamicObject) changeData.getNewValue();
        // Clearing the warehouse gives a null new value, and returnorg is then left as it was.
        if (retStock != null) {
            long retStockId = DynamicObjectUtils.getPkValue(retStock);
            List<Long> retOrgIds = InventoryUtils.getInvOrgIdsByStock(retStockId);
            // If the warehouse maps to several inventory orgs, the first one in the list is used.
            // If it maps to none, returnorg is left unchanged.
            if (!CollectionUtils.isEmpty(retOrgIds)) {
                int index = changeData.getRowIndex();
                this.getModel().setItemValueByID("returnorg", retOrgIds.get(0), index);
            }
        }
    }

    private void beforeChangeQtyPostBack(BeforeFieldPostBackEvent e) {
        // Rows are read from the model entity. e.getRowIndex below picks the edited row, and
        // saleqty on it is the rounded available quantity written by the fill methods.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }

        String type = DynamicObjectUtils.getString(dataEntity, "type");
        int index = e.getRowIndex();
        DynamicObject entryEntity = entryEntities.get(index);
        BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");

        BigDecimal newQty = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = "";
        // stripTrailingZeros keeps the message short; for example, a saleqty of 3.00 is shown as
        // 3.
        String strMustRetQty = mustRetQty.stripTrailingZeros().toPlainString();
        // Convert-to-sale quantities must be positive and must not exceed saleqty. With saleqty 3,
        // entering 2 passes, while 0, -1 or 4 is rejected.
        if (StringUtils.equals(type, "CVTSALE")) {
            if (newQty.compareTo(BigDecimal.ZERO) <= 0 || newQty.abs().compareTo(mustRetQty) > 0) {
                tip = String.format("转销数量为正数，且不能超过%s。", strMustRetQty);
            }
        } else {
            String text;
            switch (type) {
                case "RETURNSALE":
                    text = "退货";
                    break;
                case "CANCELORDER":
                    text = "退订";
                    break;
                case "CHANGE":
                    text = "换货";
                    break;
                default:
                    text = "";
                    break;
            }

            // All other types need a negative quantity whose magnitude is within saleqty. With
            // saleqty 3, -2 passes, while 0, 1 or -4 is rejected. Types outside the switch get an
            // empty prefix in the message.
            if (newQty.compareTo(BigDecimal.ZERO) >= 0 || newQty.abs().compareTo(mustRetQty) > 0) {
                tip = String.format("%s数量为负数，且不能超过%s。", text, strMustRetQty);
            }
        }

        // Cancelling keeps the previous value in the model. updateView then redraws that one cell
        // so the rejected input disappears from the grid.
        if (StringUtils.isNotBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            e.setCancel(true);
            this.getView().updateView("changeqty", index);
        }
    }

    /**
     * Presets the billtype search field for types tied to one document type, so the first query
     * already filters basebilltype through getConditionFilter. DGD gets STORE, YDWKD and
     * CANCELORDER get RESERVE, and other types leave the field for the user.
     */
    private void initBillType() {
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        if (StringUtils.isBlank(type)) {
            return;
        }
        switch (type) {
            case "DGD":
                this.getModel().setValue("billtype", BillTypeEnum.STORE.getId());
                break;
            case "YDWKD":
            case "CANCELORDER":
                this.getModel().setValue("billtype", BillTypeEnum.RESERVE.getId());
                break;
            default:
                break;
        }
    }

    // 返回选单单据到指定页面
    private void returnDataToParent() {
        // Selected indexes come from the grid control and are applied to entryentity in the model,
        // which holds the rows in the same order.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length <= 0) {
            NotificationUtil.showDefaultTipNotify("请选择要处理的数据。", this.getView());
            return;
        }

        // 获取页面数据
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        // Selected rows are copied into their own collection, so that each check and the returned
        // data see only the chosen rows.
        DynamicObjectCollection selectedEntryEntity = new DynamicObjectCollection();
        for (int selectRow : selectRows) {
            selectedEntryEntity.add(entryEntity.get(selectRow));
        }
        if (CollectionUtils.isEmpty(selectedEntryEntity)) {
            return;
        }
        String targetPageId = DynamicObjectUtils.getString(dataEntity, "TargetBillPageId");
        boolean isRedRush = DynamicObjectUtils.getBoolean(dataEntity, "isredrush");
        String type = DynamicObjectUtils.getString(dataEntity, "type");
        String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
        String makeupBalanceMode = DynamicObjectUtils.getString(dataEntity, "makeupbalancemode");

        // 检验是否满足选单条件
        List<String> messages = new ArrayList<>();
        // checkSelectedData stops at the first failing check, but checkFieldUnique can add two
        // messages before returning. One message is shown as a tip; two or more open the operation
        // result form.
        if (!checkSelectedData(isRedRush, type, changeType, makeupBalanceMode, selectedEntryEntity, messages)) {
            int size = messages.size();
            if (size == 1) {
                NotificationUtil.showDefaultTipNotify(messages.get(0), this.getView());
            } else if (size > 1) {
                FormShowParameter parameter = FormShowUtils.showOperationResult(messages);
                this.getView().showForm(parameter);
            }
            return;
        }

        // 校验选单来源单是否存在在途的后续单据
        Set<Long> sourceBillIds = new HashSet<>(0);
        // A row's id is the order it was loaded from, so several rows of one order collapse to a
        // single entry in this set.
        for (DynamicObject selectedEntry : selectedEntryEntity) {
            long sourceBillId = DynamicObjectUtils.getLong(selectedEntry, "id");
            if (sourceBillId > 0) {
                sourceBillIds.add(sourceBillId);
            }
        }
        if (sourceBillIds.size() > 0) {
            // The parent bill's primary key is sent along with every source id. Without a parent
            // view, 0 is sent.
            long billId = 0L;
            if (this.getView().getParentView() != null) {
                billId = CommonUtil.formatObejctToLong(this.getView().getParentView().getModel().getDataEntity().getPkValue());
            }
            // The first source bill whose check reports failure stops confirmation, and that
            // check's own message is shown.
            for (Long sourceBillId : sourceBillIds) {
                JSONObject relatedJson = SaleOrderCheckHelper.checkRelatedBillUnAudit(sourceBillId, billId);
                if (!relatedJson.getBoolean("success")) {
                    NotificationUtil.showDefaultTipNotify(relatedJson.getString("message"), this.getView());
                    return;
                }
            }
        }

        // 匹配售后退货规则
        long orgId = DynamicObjectUtils.getLong(dataEntity, "orgid");
        long branchId = DynamicObjectUtils.getLong(dataEntity, "branchid");
        // Return-rule matching runs only for RETURNSALE, and only when the org and branch
        // parameter enables it. isRefund is passed as false.
        if (StringUtils.equals(type, "RETURNSALE")) {
            boolean isCtrlWithReturnRule = SystemParamUtil.getIsCtrlWithReturnRule(orgId, branchId);
            if (isCtrlWithReturnRule) {
                Map<String, Object> rltMatchMap = getDrawPageDistMode(selectedEntryEntity, false, isRedRush);
                // An empty map means nothing was matched, for instance when every selected row is
                // booked goods, and is treated as passing.
                if (rltMatchMap.size() > 0 && !CommonUtil.formatObjectToBoolean(rltMatchMap.get("success"))) {
                    NotificationUtil.showDefaultTipNotify(rltMatchMap.get("msg").toString(), this.getView());
                    return;
                }
            }
        }

        // 回传数据到指定页面
        List<Map<String, Object>> list = this.getReturnData(dataEntity, selectedEntryEntity, targetPageId, isRedRush, changeType, orgId);
        // If no maps were built, nothing is returned and the dialog stays open.
        if (!CollectionUtils.isEmpty(list)) {
            this.getView().returnDataToParent(list);
            this.getView().close();
        }
    }

    /**
     * 按查询条件检索单据
     */
    private void query() {
        // Query runs in three steps: build the combined filter, load rows with columns chosen by
        // type, and rebuild the grid from them.
        QFilter filter = this.getFilter();
        LOG.info("选单过滤条件：" + CommonUtil.formatStringToEmpty(filter));

        DynamicObjectCollection data = this.getData(filter);
        this.fillData(data);
    }

    private void fillData(DynamicObjectCollection data) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // Clearing first makes each query replace the grid rows instead of appending to them,
        // including when the new result is empty.
        entryEntity.clear();

        if (!CollectionUtils.isEmpty(data)) {
            String type = DynamicObjectUtils.getString(dataEntity, "type");
            // Dispatch must agree with getData. SXD rows carry finentity columns, LSWKD and YDWKD
            // rows carry goods-entry columns, and every other type goes to fillDeliveryData, which
            // splits again on whole-bill mode and DGD.
            switch (type) {
                case "SXD":
                    this.fillArData(data, entryEntity);
                    break;
                case "LSWKD":
                case "YDWKD":
                    this.fillEntryData(data, entryEntity);
                    break;
                default:
                    this.fillDeliveryData(data, entryEntity);
                    break;
            }
        }

        // 更新页面视图
        this.getView().updateView("entryentity");
    }

    /**
     * Adds one grid row per record returned by getFinData. fillEntryId keys SXD rows by
     * finentity.id, so the settlement entry becomes the row's entryid.
     */
    private void fillArData(DynamicObjectCollection data, DynamicObjectCollection entryEntity) {
        for (DynamicObject item : data) {
            DynamicObject entryItem = entryEntity.addNew();
            this.fillCommonData(item, entryItem);
            this.fillEntryId(item, entryItem);
            this.fillArAmtData(item, entryItem);
            this.fillSaleManData(item, entryItem);
        }
    }

    private void fillArAmtData(DynamicObject item, DynamicObject entryItem) {
        // Amounts take the settlement currency's sign and amount precision. Rounding mode 4 is
        // BigDecimal.ROUND_HALF_UP, so 12.345 at precision 2 is rounded to 12.35 before
        // formatting. Zero amounts are skipped and their cells stay empty.
        int amtPrecision = DynamicObjectUtils.getInt(item, "finentity.settlecurrid.amtprecision");
        String sign = DynamicObjectUtils.getString(item, "finentity.settlecurrid.sign");

        BigDecimal settleAmount = DynamicObjectUtils.getBigDecimal(item, "finentity.settleamount");
        if(settleAmount.compareTo(BigDecimal.ZERO) != 0){
            String strSettleAmount = String.format("%s%f", sign, settleAmount.setScale(amtPrecision, 4));
            entryItem.set("settleamount", strSettleAmount);
        }

        BigDecimal alrSettleAmount = DynamicObjectUtils.getBigDecimal(item, "finentity.alrsettleamount");
        if(alrSettleAmount.compareTo(BigDecimal.ZERO) != 0){
            String strAlrSettleAmount = String.format("%s%f", sign, alrSettleAmount.setScale(amtPrecision, 4));
            entryItem.set("alrsettleamount", strAlrSettleAmount);
        }

        BigDecimal notSettleAmount = DynamicObjectUtils.getBigDecimal(item, "finentity.notsettleamount");
        if(notSettleAmount.compareTo(BigDecimal.ZERO) != 0){
            String strNotSettleAmount = String.format("%s%f", sign, notSettleAmount.setScale(amtPrecision, 4));
            entryItem.set("notsettleamount", strNotSettleAmount);
        }
    }

    /**
     * Reads the header saler, saler.username. getHeadSelectFields selects it only for SXD, DGD or
     * whole-bill mode, which are exactly the paths that call this method.
     */
    private void fillSaleManData(DynamicObject item, DynamicObject entryItem) {
        //销售员
        String saleMan = DynamicObjectUtils.getString(item, "saler.username");
        entryItem.set("goodssaler", saleMan);
    }

    /**
     * Used for LSWKD and YDWKD. Adds one grid row per goods-entry record returned by getEntryData,
     * then fills header, goods, amount and salesperson data on it.
     */
    private void fillEntryData(DynamicObjectCollection data, DynamicObjectCollection entryEntity) {
        for (DynamicObject item : data) {
            DynamicObject entryItem = entryEntity.addNew();
            this.fillCommonData(item, entryItem);
            this.fillEntryData(item, entryItem);
            this.fillEntryAmtData(item, entryItem);
            this.fillEntrySaleManData(item, entryItem);
        }
    }

    private void fillEntryData(DynamicObject item, DynamicObject entryItem) {
        this.fillEntryId(item, entryItem);

        // 设置商品数据
        String goods = DynamicObjectUtils.getString(item, "goodsentryentity.goodsid.name");
        entryItem.set("goodsid", goods);

        String barCode = DynamicObjectUtils.getString(item, "goodsentryentity.barcode.barcode");
        entryItem.set("barcode", barCode);

        String goodsClass = DynamicObjectUtils.getString(item, "goodsentryentity.goodsclass.name");
        entryItem.set("goodsclass", goodsClass);

        // 退货数量
        BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.mustretqty");
        // mustretqty is rounded by the goods unit's precision rule. For these types changeqty
        // starts equal to saleqty and positive, whereas fillDeliveryData negates it for most
        // types.
        BigDecimal newSaleQty = this.formatQty(item, mustRetQty);
        entryItem.set("saleqty", newSaleQty);
        entryItem.set("changeqty", newSaleQty);

        // 单位
        String unit = DynamicObjectUtils.getString(item, "goodsentryentity.unit.name");
        entryItem.set("unit", unit);
    }

    private void fillEntryAmtData(DynamicObject item, DynamicObject entryItem) {
        // 币种
        String sign = DynamicObjectUtils.getString(item, "currencyid.sign");
        // Prices are rounded to the order currency's price precision and amounts to its amount
        // precision, using ROUND_HALF_UP (mode 4). Each zero value leaves its cell blank.
        int pricePrecision = DynamicObjectUtils.getInt(item, "currencyid.priceprecision");
        int amtPrecision = DynamicObjectUtils.getInt(item, "currencyid.amtprecision");

        BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.retailprice");
        if(retailPrice.compareTo(BigDecimal.ZERO) != 0){
            String strRetailPrice = String.format("%s%f", sign, retailPrice.setScale(pricePrecision, 4));
            entryItem.set("retailprice", strRetailPrice);
        }

        BigDecimal balPrice = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.discountprice");
        if(balPrice.compareTo(BigDecimal.ZERO) != 0){
            String strBalPrice = String.format("%s%f", sign, balPrice.setScale(pricePrecision, 4));
            entryItem.set("discountprice", strBalPrice);
        }

        BigDecimal deposit = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.deposit");
        if(deposit.compareTo(BigDecimal.ZERO) != 0){
            String strDepositPrice = String.format("%s%f", sign, deposit.setScale(pricePrecision, 4));
            entryItem.set("deposit", strDepositPrice);
        }

        // isbook is copied so later steps can tell booked goods apart: getDrawPageDistMode and
        // checkPartReturnChange both skip rows where it is true.
        boolean isBook = DynamicObjectUtils.getBoolean(item, "goodsentryentity.isbook");
        entryItem.set("isbook", isBook);

        // Final-payment columns are read only for LSWKD, YDWKD and CHANGE, the types whose select
        // lists include them through getEntryData or getEntrySelectFields.
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        if (Arrays.asList(ENTRY_TYPE_LIST).contains(type) || StringUtils.equals(type, "CHANGE")) {
            //待收尾款
            BigDecimal noReceiveFinalAmt = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.norecefinalamount");
            // Zero is left blank rather than written out. checkPartReturnChange treats any
            // non-blank norecefinalamount or noreceexpectfinalamount as an outstanding amount that
            // blocks a change.
            if(noReceiveFinalAmt.compareTo(BigDecimal.ZERO) != 0){
                String strNoReceiveFinalAmt = String.format("%s%f", sign, noReceiveFinalAmt.setScale(amtPrecision, 4));
                entryItem.set("norecefinalamount", strNoReceiveFinalAmt);
            }

            //待收预订尾款
            BigDecimal noReceiveExpectFinalAmt = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.noreceexpectfinalamount");
            if(noReceiveExpectFinalAmt.compareTo(BigDecimal.ZERO) != 0){
                String strNoReceiveExpectFinalAmt = String.format("%s%f", sign, noReceiveExpectFinalAmt.setScale(amtPrecision, 4));
                entryItem.set("noreceexpectfinalamount", strNoReceiveExpectFinalAmt);
            }

            // CHANGE selects only the two outstanding amounts above. The balance, final-payment
            // and booking columns below are read only for LSWKD and YDWKD.
            if (!StringUtils.equals(type, "CHANGE")) {
                BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.balamount");
                if(balAmount.compareTo(BigDecimal.ZERO) != 0) {
                    String strBalAmount = String.format("%s%f", sign, balAmount.setScale(amtPrecision, 4));
                    entryItem.set("balamount", strBalAmount);
                }

                //应收尾款
                BigDecimal finalPayment = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.finalpayment");
                if(finalPayment.compareTo(BigDecimal.ZERO) != 0){
                    String strFinalPayment = String.format("%s%f", sign, finalPayment.setScale(amtPrecision, 4));
                    entryItem.set("finalpayment", strFinalPayment);
                }

                //实收尾款
                BigDecimal receivedFinalPayment = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.receivedfinalpayment");
                if(receivedFinalPayment.compareTo(BigDecimal.ZERO) != 0){
                    String strReceivedFinalPayment = String.format("%s%f", sign, receivedFinalPayment.setScale(amtPrecision, 4));
                    entryItem.set("receivedfinalpayment", strReceivedFinalPayment);
                }

                //预订尾款
                BigDecimal expectFinalAmt = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.expectfinalamount");
                if(expectFinalAmt.compareTo(BigDecimal.ZERO) != 0){
                    String strExpectFinalAmt = String.format("%s%f", sign, expectFinalAmt.setScale(amtPrecision, 4));
                    entryItem.set("expectfinalamount", strExpectFinalAmt);
                }

                //已收预订尾款
                BigDecimal receExpectFinalAmt = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.receexpectfinalamount");
                if(receExpectFinalAmt.compareTo(BigDecimal.ZERO) != 0){
                    String strReceExpectFinalAmt = String.format("%s%f", sign, receExpectFinalAmt.setScale(amtPrecision, 4));
                    entryItem.set("receexpectfinalamount", strReceExpectFinalAmt);
                }
            }
        }
    }

    /**
     * Salesperson and sales department are taken from the goods entry, unlike fillSaleManData,
     * which uses the header saler.
     */
    private void fillEntrySaleManData(DynamicObject item, DynamicObject entryItem) {
        // 销售员
        String saleMan = DynamicObjectUtils.getString(item, "goodsentryentity.goodssaler.username");
        entryItem.set("goodssaler", saleMan);

        // 设置销售部门
        String saleDept = DynamicObjectUtils.getString(item, "goodsentryentity.saledepartment.name");
        entryItem.set("saledepartment", saleDept);
    }

    /**
     * Whole-bill mode and type are read once, outside the loop, and decide how every row is
     * filled.
     */
    private void fillDeliveryData(DynamicObjectCollection data, DynamicObjectCollection entryEntity) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean isRedRush = DynamicObjectUtils.getBoolean(dataEntity, "isredrush");
        String type = DynamicObjectUtils.getString(dataEntity, "type");

        for (DynamicObject item : data) {
            DynamicObject entryItem = entryEntity.addNew();
            this.fillCommonData(item, entryItem);

            // In whole-bill mode and for DGD, rows get header data and the header saler only, with
            // no entry id, quantities or delivery fields. getRedRushData, used for DGD and
            // whole-bill RETURNSALE, selects header columns only.
            if (isRedRush || StringUtils.equals(type, "DGD")) {
                this.fillSaleManData(item, entryItem);
            } else {
                this.fillDeliveryData(item, entryItem);
                this.fillEntryAmtData(item, entryItem);
                this.fillEntrySaleManData(item, entryItem);
            }
        }
    }

    /**
     * Fills one row from a delivery sub-entry, which getDeliveryData flattens together with its
     * goods entry and order header.
     */
    private void fillDeliveryData(DynamicObject item, DynamicObject entryItem) {
        this.fillEntryId(item, entryItem);

        // 设置订单配送数据
        // 源单一个分录下可有多条配送子分录，记录配送子分录id以区分
        long detailId = DynamicObjectUtils.getLong(item, "goodsentryentity.salesorderdelivery.id");
        entryItem.set("subentryid", detailId);

        String goods = DynamicObjectUtils.getString(item, "goodsentryentity.salesorderdelivery.delivergoodsid.name");
        entryItem.set("goodsid", goods);

        String barCode = DynamicObjectUtils.getString(item, "goodsentryentity.salesorderdelivery.deliverbarcodeid.barcode");
        entryItem.set("barcode", barCode);

        String goodsClass = DynamicObjectUtils.getString(item, "goodsentryentity.salesorderdelivery.delivergoodsclass.name");
        entryItem.set("goodsclass", goodsClass);

        // Available-to-return quantity of the delivery row, rounded by the delivery unit's
        // precision rule in formatQty.
        BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(item, "goodsentryentity.salesorderdelivery.deliveryavareturnqty");
        BigDecimal newSaleQty = this.formatQty(item, mustRetQty);
        entryItem.set("saleqty", newSaleQty);

        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        // changeqty starts at the full quantity: positive for CVTSALE, negated for the other
        // types. For example, an available 2 becomes -2 for RETURNSALE, which already passes the
        // sign rule in beforeChangeQtyPostBack.
        BigDecimal changeQty = StringUtils.equals(type, "CVTSALE") ? newSaleQty : newSaleQty.negate();
        entryItem.set("changeqty", changeQty);

        String unit = DynamicObjectUtils.getString(item, "goodsentryentity.salesorderdelivery.deliverunitid.name");
        entryItem.set("unit", unit);

        // Ids are kept next to the display names because getDrawPageReturnData returns the ids and
        // getDrawPageDistMode loads mode and status objects by id.
        long deliveryModeId = DynamicObjectUtils.getLong(item, "goodsentryentity.salesorderdelivery.deliverymode.id");
        entryItem.set("deliverymodeid", deliveryModeId);

        String deliveryMode = DynamicObjectUtils.getString(item, "goodsentryentity.salesorderdelivery.deliverymode.name");
        entryItem.set("deliverymode", deliveryMode);

        long deliveryStatusId = DynamicObjectUtils.getLong(item, "goodsentryentity.salesorderdelivery.deliverystatus.id");
        entryItem.set("deliverystatusid", deliveryStatusId);

        String deliveryStatus = DynamicObjectUtils.getString(item, "goodsentryentity.salesorderdelivery.deliverystatus.name");
        entryItem.set("deliverystatus", deliveryStatus);

        boolean isDelivery = DynamicObjectUtils.getBoolean(item, "goodsentryentity.salesorderdelivery.deliverisdelivery");
        entryItem.set("isdelivery", isDelivery);

        // checkPartReturnChange reads this value; only "D" lifts its restrictions on partial
        // quantities and change types.
        String signStatus = DynamicObjectUtils.getString(item, "goodsentryentity.salesorderdelivery.signstatus");
        entryItem.set("signstatus", signStatus);

        // 设置分录上的“是否推送下游”
        boolean isPushdown = DynamicObjectUtils.getBoolean(item, "goodsentryentity.ispushdown");
        entryItem.set("ispushdown", isPushdown);
    }

    /**
     * 设置单据头公共数据
     *
     * @param item      单据对象
     * @param entryItem 单据分录对象
     */
    private void fillCommonData(DynamicObject item, DynamicObject entryItem) {
        // 单据id
        long billId = DynamicObjectUtils.getLong(item, "id");
        // Every grid row repeats its order's header, so rows from one order share id, billno and
        // memberid. checkFieldUnique and the whole-bill checks compare those shared values.
        entryItem.set("id", billId);

        // 单据编码
        String billNo = DynamicObjectUtils.getString(item, "billno");
        entryItem.set("billno", billNo);

        // 设置单据来源单id
        String sourceBillId = DynamicObjectUtils.getString(item, "sourcebillid");
        // checkPay later reads this as a long, to include the order's source order in the
        // installment-payment check.
        entryItem.set("sourcebillid", sourceBillId);

        // 单据类型（单据基类型）
        long billTypeId = DynamicObjectUtils.getLong(item, "basebilltype.id");
        entryItem.set("basebilltypeid", billTypeId);
        String billType = DynamicObjectUtils.getString(item, "basebilltype.name");
        entryItem.set("basebilltype", billType);

        // 单据日期
        Date bizDate = DynamicObjectUtils.getDate(item, "bizdate");
        entryItem.set("bizdate", bizDate);

        // 会员信息
        String memberid = DynamicObjectUtils.getString(item, "member.id");
        // Stored as text but read back with getLong in checkFieldUnique, where every selected row
        // must carry the same member.
        entryItem.set("memberid", memberid);

        String member = DynamicObjectUtils.getString(item, "member.name");
        entryItem.set("member", member);

        // 联系电话
        String mobile = DynamicObjectUtils.getString(item, "customerphone");
        entryItem.set("customerphone", mobile);

        // 客户
        String customer = DynamicObjectUtils.getString(item, "customerid.name");
        entryItem.set("customerid", customer);
    }

    /**
     * SXD rows are keyed by the settlement entry and all other types by the goods entry. The
     * stored entryid is returned to the parent and is the join key in checkReturnData. Header-only
     * rows never call this, so their entryid stays unset.
     */
    private void fillEntryId(DynamicObject item, DynamicObject entryItem) {
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        String entryKey = "goodsentryentity.id";
        if (StringUtils.equals(type, "SXD")) {
            entryKey = "finentity.id";
        }

        // 设置分录id
        long entryId = DynamicObjectUtils.getLong(item, entryKey);
        entryItem.set("entryid", entryId);
    }

    /**
     * 返回数据到父页面
     *
     * @param entryItem 单据分录对象
     * @param map       返回数据
     */
    private void getDrawPageReturnData(DynamicObject entryItem, Map<String, Object> map) {
        // 基础数据
        map.put("id", DynamicObjectUtils.getLong(entryItem, "id"));
        // id is the source order id copied by fillCommonData. Base bill type, delivery mode and
        // delivery status are returned as ids rather than display names.
        map.put("basebilltypeid", DynamicObjectUtils.getLong(entryItem, "basebilltypeid"));
        map.put("entryid", DynamicObjectUtils.getLong(entryItem, "entryid"));
        map.put("subentryid", DynamicObjectUtils.getLong(entryItem, "subentryid"));
        // Target entity follows the page type; see getTargetBillEntityId.
        map.put("TargetBillEntityId", this.getTargetBillEntityId());

        // 数量
        map.put("changeqty", DynamicObjectUtils.getBigDecimal(entryItem, "changeqty"));
        // saleqty is the rounded available quantity; changeqty keeps the sign rule enforced on
        // entry, negative for every type except CVTSALE.
        map.put("saleqty", DynamicObjectUtils.getBigDecimal(entryItem, "saleqty"));

        // 配送信息
        map.put("deliverymode", DynamicObjectUtils.getLong(entryItem, "deliverymodeid"));
        map.put("deliverystatus", DynamicObjectUtils.getLong(entryItem, "deliverystatusid"));
        // Stock type, return org, warehouse and reason are returned as the DynamicObjects chosen
        // in the grid. returnorg may have been filled by returnStockChanged.
        map.put("deliverystocktype", DynamicObjectUtils.getDynamicObject(entryItem, "deliverystocktype"));
        map.put("returnorg", DynamicObjectUtils.getDynamicObject(entryItem, "returnorg"));
        map.put("returnwarehouse", DynamicObjectUtils.getDynamicObject(entryItem, "returnwarehouse"));

        // 其他
        map.put("returntype", DynamicObjectUtils.getString(entryItem, "returntype"));
        map.put("returnreason", DynamicObjectUtils.getDynamicObject(entryItem, "returnreason"));
        map.put("seq", DynamicObjectUtils.getInt(entryItem, "seq"));
        map.put("signstatus", DynamicObjectUtils.getString(entryItem, "signstatus"));
    }

    /**
     * 按配送方式和配送状态匹配退货规则
     *
     * @param entryEntities 行数据
     * @param isRefund      是否退款
     * @param isRedRush     是否整单推式
     * @return 匹配结果
     */
    private Map<String, Object> getDrawPageDistMode(DynamicObjectCollection entryEntities, boolean isRefund, boolean isRedRush) {
        // Builds a map of distinct delivery mode and status pairs from the selected rows and
        // passes it to SaleOrderReturnRuleHelper. An empty map is returned when no pair is found.
        int size = entryEntities.size();
        Map<String, Object> rltMatchMap = new HashMap<>(0);
        // Keyed by modeId_statusId, so rows sharing a mode and status collapse into one entry. For
        // example, two rows with mode 5 and status 7 both write key 5_7.
        Map<String, Map<String, DynamicObject>> deliveryModeAndStatusMap = new HashMap<>(0);
        // Whole-bill rows carry no delivery fields, so the delivery sub-entries of the selected
        // non-book orders are queried again from ocpos_saleorder.
        if (isRedRush) {
            List<Long> pkIds = new ArrayList<>(size);
            for (DynamicObject entryItem : entryEntities) {
                // Book rows are left out of the id list, so their orders are not queried for
                // delivery data.
                boolean isBook = DynamicObjectUtils.getBoolean(entryItem, "isbook");
                if (!isBook) {
                    pkIds.add(DynamicObjectUtils.getLong(entryItem, "id"));
                }
            }

            QFilter filter = new QFilter("id", "in", pkIds);
            String selectFields = "id, goodsentryentity.salesorderdelivery.deliverymode.id, goodsentryentity.salesorderdelivery.deliverymode.name, goodsentryentity.salesorderdelivery.deliverystatus.id, goodsentryentity.salesorderdelivery.deliverystatus.name";
            DynamicObjectCollection deliveryEntities = QueryServiceHelper.query("ocpos_saleorder", selectFields, filter.toArray());
            // If the query returns nothing, the result is a failure with the message 原单不存在, and
            // the caller shows that message.
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                rltMatchMap.put("success", Boolean.FALSE);
                rltMatchMap.put("msg", "原单不存在。");
                return rltMatchMap;
            }

            for (DynamicObject deliveryEntity : deliveryEntities) {
                String deliveryModeId = deliveryEntity.getString("goodsentryentity.salesorderdelivery.deliverymode.id");
                String deliveryStatusId = deliveryEntity.getString("goodsentryentity.salesorderdelivery.deliverystatus.id");
                String modeAndStatusKey = deliveryModeId + "_" + deliveryStatusId;
                Map<String, DynamicObject> modeAndStatusMap = new HashMap<>(2);
                // Each delivery row loads its mode and status objects by id. A later row with the
                // same key replaces the earlier entry.
                DynamicObject deliveryMode = BusinessDataServiceHelper.loadSingle(deliveryModeId, "ocdbd_distributionmode");
                DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(deliveryStatusId, "ococic_deliverstatus");
                modeAndStatusMap.put("deliverymode", deliveryMode);
                modeAndStatusMap.put("deliverystatus", deliveryStatus);
                deliveryModeAndStatusMap.put(modeAndStatusKey, modeAndStatusMap);
            }
        } else {
            // In per-row mode, the mode and status ids stored on the grid rows by fillDeliveryData
            // are used directly; book rows are skipped.
            for (DynamicObject entryEntity : entryEntities) {
                boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");
                if (!isBook) {
                    String deliveryModeId = entryEntity.getString("deliverymodeid");
                    String deliveryStatusId = entryEntity.getString("deliverystatusid");
                    String modeAndStatusKey = deliveryModeId + "_" + deliveryStatusId;
                    Map<String, DynamicObject> modeAndStatusMap = new HashMap<>(2);
                    DynamicObject deliveryMode = BusinessDataServiceHelper.loadSingle(deliveryModeId, "ocdbd_distributionmode");
                    DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(deliveryStatusId, "ococic_deliverstatus");
                    modeAndStatusMap.put("deliverymode", deliveryMode);
                    modeAndStatusMap.put("deliverystatus", deliveryStatus);
                    deliveryModeAndStatusMap.put(modeAndStatusKey, modeAndStatusMap);
                }
            }
        }

        // With no non-book rows the map stays empty, the helper is not called, and the empty
        // result counts as passing in returnDataToParent.
        if (deliveryModeAndStatusMap.size() > 0) {
            rltMatchMap = SaleOrderReturnRuleHelper.matchReturnRuleByModeAndStatus(deliveryModeAndStatusMap,
                    "deliverystatus", isRefund);
        }

        return rltMatchMap;
    }

    private DynamicObjectCollection getData(QFilter filter) {
        DynamicObjectCollection data;
        // Chooses the loader, and with it the select columns, by type. The choice must match the
        // fill branch that fillData picks for the same type.
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        switch (type) {
            case "SXD":
                data = this.getFinData(filter);
                break;

            case "LSWKD":
            case "YDWKD":
                data = this.getEntryData(filter);
                break;

            case "DGD":
                data = this.getRedRushData(filter);
                break;

            case "CVTSALE":// 转销
            case "CANCELORDER"://退订
            case "CHANGE"://换货
                data = this.getDeliveryData(filter);
                break;

            case "RETURNSALE"://退货
                // RETURNSALE loads delivery sub-entries normally and header-only rows in
                // whole-bill mode.
                boolean isRedRush = CommonUtil.formatObjectToBoolean(this.getModel().getValue("isredrush"));
                data = !isRedRush? getDeliveryData(filter) : getRedRushData(filter);
                break;

            // Unrecognised types run no query and yield null.
            default:
                data = null;
                break;
        }
        return data;
    }

    private DynamicObjectCollection getData(String selectFields, QFilter[] filters) {
        // Every loader reads ocpos_saleorder, sorted by bizdate and then billno.
        return QueryServiceHelper.query("ocpos_saleorder", selectFields, filters, getOrderByFields());
    }

    /**
     * Header columns only; used for DGD and whole-bill RETURNSALE.
     */
    private DynamicObjectCollection getRedRushData(QFilter filter) {
        String selectFields = this.getHeadSelectFields();
        return this.getData(selectFields, filter.toArray());
    }

    /**
     * Adds the settlement-entry columns that fillArAmtData and fillEntryId read for SXD.
     */
    private DynamicObjectCollection getFinData(QFilter filter) {
        String selectFields = this.getHeadSelectFields() +
                ", finentity.id, finentity.settlecurrid.sign, finentity.settlecurrid.amtprecision, finentity.settleamount, finentity.alrsettleamount, finentity.notsettleamount";
        return this.getData(selectFields, filter.toArray());
    }

    /**
     * Adds goods-entry columns plus the final-payment and booking amounts that fillEntryAmtData
     * reads for LSWKD and YDWKD.
     */
    private DynamicObjectCollection getEntryData(QFilter filter) {
        String selectFields = this.getHeadSelectFields() + ", " + this.getEntrySelectFields() +
                ", goodsentryentity.finalpayment, "
                + "goodsentryentity.receivedfinalpayment, "
                + "goodsentryentity.norecefinalamount, "
                + "goodsentryentity.expectfinalamount, "
                + "goodsentryentity.receexpectfinalamount, "
                + "goodsentryentity.noreceexpectfinalamount";
        return this.getData(selectFields, filter.toArray());
    }

    /**
     * Adds delivery sub-entry columns, including the delivery unit's precision fields that
     * formatQty needs and the mode and status ids used in return-rule matching.
     */
    private DynamicObjectCollection getDeliveryData(QFilter filter) {
        String selectFields = this.getHeadSelectFields() + ", " +
                this.getEntrySelectFields() + ", " +
                "goodsentryentity.salesorderdelivery.id, "
                + "goodsentryentity.salesorderdelivery.delivergoodsid.name, "
                + "goodsentryentity.salesorderdelivery.deliverbarcodeid.barcode, "
                + "goodsentryentity.salesorderdelivery.delivergoodsclass.name, "
                + "goodsentryentity.salesorderdelivery.deliveryavareturnqty, "
                + "goodsentryentity.salesorderdelivery.deliverunitid.name, "
                + "goodsentryentity.salesorderdelivery.deliverunitid.precisionaccount, "
                + "goodsentryentity.salesorderdelivery.deliverunitid.precision, "
                + "goodsentryentity.salesorderdelivery.deliverymode.id, "
                + "goodsentryentity.salesorderdelivery.deliverymode.name, "
                + "goodsentryentity.salesorderdelivery.deliverystatus.id, "
                + "goodsentryentity.salesorderdelivery.deliverystatus.name, "
                + "goodsentryentity.salesorderdelivery.deliverisdelivery, "
                + "goodsentryentity.salesorderdelivery.signstatus";
        return this.getData(selectFields, filter.toArray());
    }

    // 获取单据过滤条件（包含条件过滤和固化过滤）
    private QFilter getFilter() {
        // Combines the user's search fields with the fixed per-type conditions from
        // getCustomFilter.
        QFilter filter = this.getConditionFilter();
        return filter.and(getCustomFilter());
    }

    //获取页面条件过滤项
    private QFilter getConditionFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 1.按销售组织过滤
        long branchId = DynamicObjectUtils.getLong(dataEntity, "branchid");
        // The branch condition is applied on every query, so a dialog opened without branchid
        // searches for salebranchid.id equal to 0.
        QFilter filter = new QFilter("salebranchid.id", "=", branchId);

        // 2.过滤单据类型
        DynamicObject billType = DynamicObjectUtils.getDynamicObject(dataEntity, "billtype");
        // The chosen bill type's number is mapped through BillTypeEnum.getIdByNumber and compared
        // with basebilltype.id.
        if(!ObjectUtils.isEmpty(billType)){
            String billTypeNumber = DynamicObjectUtils.getString(billType, "number");
            filter.and("basebilltype.id", "=", BillTypeEnum.getIdByNumber(billTypeNumber));
        }

        // 3.过滤源单编号
        String billNo = DynamicObjectUtils.getString(dataEntity, "tarbillno");
        // The trimmed bill number is matched with QFilter.like.
        if (StringUtils.isNotBlank(billNo)) {
            filter.and(QFilter.like("billno", billNo.trim()));
        }

        // 4.过滤会员
        String vipName = DynamicObjectUtils.getString(dataEntity, "vipname");
        if (StringUtils.isNotBlank(vipName)) {
            filter.and("member.name", "=", vipName.trim());
        }

        // 5.过滤手机号
        String telePhone = DynamicObjectUtils.getString(dataEntity, "telephone");
        if (StringUtils.isNotBlank(telePhone)) {
            List<String> mobileList = new ArrayList<>();
            mobileList.add(telePhone);
            // A phone with a dash is also searched without the part before it. For example,
            // 010-1234 searches both 010-1234 and 1234.
            if (telePhone.contains("-")){
                int index = telePhone.indexOf('-');
                mobileList.add(telePhone.substring(index+1).trim());
            }
            filter.and("customerphone", "in", mobileList);
        }

        // 6.过滤日期
        Date date = DynamicObjectUtils.getDate(dataEntity, "date");
        if (date != null) {
            // The date must equal bizdate exactly.
            filter.and("bizdate", "=", date);
        }

        // 7.过滤客户
        long customerId = DynamicObjectUtils.getPkValue(dataEntity, "customer");
        if (customerId > 0) {
            filter.and("customerid.id", "=", customerId);
        }

        // 8.过滤销售员
        long saleManId = DynamicObjectUtils.getPkValue(dataEntity, "saler");
        if (saleManId > 0) {
            // Blank and SXD types filter on the header saler; all other types filter on the
            // goods-entry saler.
            String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
            if (StringUtils.isBlank(type) || StringUtils.equals(type, "SXD")){
                filter.and("saler.id", "=", saleManId);
            }else {
                filter.and("goodsentryentity.goodssaler.id", "=", saleManId);
            }
        }

        // 9.过滤销售组
        long salerGroupId = DynamicObjectUtils.getPkValue(dataEntity, "salegroup");
        // The sales group is always matched against the goods entry's sale department.
        if (salerGroupId > 0) {
            filter.and("goodsentryentity.saledepartment.id", "=", salerGroupId);
        }

        // 10.排除期初
        boolean isExcludeInit = DynamicObjectUtils.getBoolean(dataEntity, "isexcludeinit");
        // When checked, opening-balance orders are excluded by requiring isinitbill to be false.
        if (isExcludeInit) {
            filter.and("isinitbill", "=", Boolean.FALSE);
        }

        return filter;
    }

    //获取单据类型固定化的过滤项
    private QFilter getCustomFilter() {
        // Starts as null and stays null for unrecognised types. Each case otherwise begins a new
        // QFilter and chains further conditions onto it.
        QFilter filter = null;
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        switch (type) {
            // DGD orders must have no accumulated return or convert quantity and must carry the
            // listed salestatus, billstatus and closestatus codes.
            case "DGD":
                filter = this.getSumChangeQtyFilter();
                filter.and("salestatus", "=", "A");
                filter.and("billstatus", "=", "C");
                filter.and("closestatus", "=", "A");
                break;

            // Retail, convert-sale, guide and group orders with an outstanding final amount on
            // non-booked goods.
            case "LSWKD":
                filter = new QFilter("basebilltype.id", "in", Arrays.asList(BillTypeEnum.RETAIL.getId(),
                                BillTypeEnum.CVTSALE.getId(), BillTypeEnum.GUIDE.getId(), BillTypeEnum.GROUP.getId()));
                filter.and("goodsentryentity.norecefinalamount", ">", BigDecimal.ZERO);
                filter.and("goodsentryentity.isbook", "=", Boolean.FALSE);
                break;

            case "YDWKD":
                filter = this.getCommonStatusFilter();
                filter.and("notconfirm", "=", Boolean.FALSE);

                //存在待收预订尾款的
                filter.and("goodsentryentity.noreceexpectfinalamount", ">", BigDecimal.ZERO);
                break;

            // Settled orders whose finance entries use settlement id 15 with an unsettled amount
            // above zero, among the five listed bill types.
            case "SXD":
                filter = this.getCommonStatusFilter();
                filter.and("basebilltype.id", "in", Arrays.asList(BillTypeEnum.RETAIL.getId(),
                                BillTypeEnum.RESERVE.getId(), BillTypeEnum.CVTSALE.getId(), BillTypeEnum.GUIDE.getId(), BillTypeEnum.GROUP.getId()));
                filter.and("finentity.setllementid.id", "=", 15L);
                filter.and("finentity.notsettleamount", ">", BigDecimal.ZERO);
                break;

            case "CVTSALE"://转销
                filter = this.getCommonStatusFilter();
                filter.and("closestatus", "=", "A");
                filter.and("goodsentryentity.rowclosestatus", "!=", "B");
                filter.and("basebilltype.id", "in", Arrays.asList(BillTypeEnum.RESERVE.getId(),
                        BillTypeEnum.RETAIL.getId(), BillTypeEnum.GUIDE.getId(), BillTypeEnum.GROUP.getId()));
                //是否未确认收货
                filter.and("notconfirm", "=", Boolean.FALSE);
                //是否预定商品
                filter.and("goodsentryentity.isbook", "=", Boolean.TRUE);
                //存在必退数量 > 0 的
                filter.and("goodsentryentity.mustretqty", ">", BigDecimal.ZERO);
                break;

            // Close-status and whole-bill rules from getReturnFilter, plus the status, bill type
            // and must-return rules from getCommonFilter.
            case "RETURNSALE"://退货
                filter = this.getReturnFilter();
                filter.and(this.getCommonFilter());
                break;

            // Adds no basebilltype condition. The RESERVE type preset by initBillType reaches the
            // query through getConditionFilter, unless the user clears it.
            case "CANCELORDER"://退订
                filter = this.getReturnFilter();
                filter.and(this.getCommonStatusFilter());
                filter.and("goodsentryentity.mustretqty", ">", BigDecimal.ZERO);
                break;

            // Change candidates exclude booked and present goods.
            case "CHANGE"://换货
                filter = this.getCommonFilter();
                filter.and("goodsentryentity.isbook", "=", Boolean.FALSE);
                filter.and("goodsentryentity.ispresent", "=", Boolean.FALSE);
                break;

            default:
                break;
        }
        return filter;
    }

    //累计退货数量与累计转销数量均为0
    private QFilter getSumChangeQtyFilter() {
        // Matches orders with no accumulated return quantity and no accumulated convert-to-sale
        // quantity.
        QFilter filter = new QFilter("sumretqty", "=", BigDecimal.ZERO);
        filter.and("sumtosalesqty", "=", BigDecimal.ZERO);
        return filter;
    }

    //单据状态与销售状态过滤条件
    private QFilter getCommonStatusFilter() {
        // Requires billstatus C and the sale status from SaleStatusEnum.STATUS_S.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("salestatus", "=", SaleStatusEnum.STATUS_S.getValue());
        return filter;
    }

    //退货、退订单据的过滤条件
    private QFilter getReturnFilter() {
        //订单是否关闭
        QFilter filter = new QFilter("closestatus", "=", "A");
        //整单推式要求未发生退货和转销，否则排除赠品
        boolean isRedRush = CommonUtil.formatObjectToBoolean(this.getModel().getValue("isredrush"));
        // In whole-bill mode, the order must have had no returns or conversions at all. In per-row
        // mode, present goods entries are excluded instead.
        if (isRedRush){
            filter.and(this.getSumChangeQtyFilter());
        }else {
            filter.and("goodsentryentity.ispresent", "=", Boolean.FALSE);
        }

        return filter;
    }

    //共通过滤条件，换货、退货
    private QFilter getCommonFilter(){
        //单据状态
        QFilter filter = this.getCommonStatusFilter();
        //单据类型在零售、转销、导购、团购
        filter.and("basebilltype.id", "in", Arrays.asList(BillTypeEnum.RETAIL.getId(),
                BillTypeEnum.CVTSALE.getId(),BillTypeEnum.GUIDE.getId(), BillTypeEnum.GROUP.getId()));
        // In whole-bill mode the must-return quantity is not filtered; in per-row mode only
        // entries with mustretqty above zero qualify.
        boolean isRedRush = CommonUtil.formatObjectToBoolean(this.getModel().getValue("isredrush"));
        if(!isRedRush){
            // 存在必退数量 > 0 的
            filter.and("goodsentryentity.mustretqty", ">", BigDecimal.ZERO);
        }
        return filter;
    }

    /**
     * 是否能执行选单操作
     *
     * @param isRedRush             是否整单推式
     * @param type                 单据页面编号
     * @param selectedEntity        选中的单据数据
     * @param messages              校验提示信息
     * @return 能执行true，否则返回false
     */
    private boolean checkSelectedData(boolean isRedRush, String type, String changeType, String makeupBalanceMode, DynamicObjectCollection selectedEntity, List<String> messages) {
        // Checks run in a fixed order and stop at the first failure. checkPay looks only at the
        // first row, which holds because checkFieldUnique has already limited those types to one
        // source order.
        boolean result = this.checkMustInput(selectedEntity, messages, type, changeType,isRedRush);
        if (!result) {
            return false;
        }

        result = this.checkFieldUnique(selectedEntity, messages, type);
        if (!result) {
            return false;
        }

        result = this.checkPay(selectedEntity, messages, type, isRedRush);
        if (!result) {
            return false;
        }
        result = checkPartReturnChange(type, changeType, makeupBalanceMode, selectedEntity, messages);
        if (!result) {
            return false;
        }

        result = this.checkReturnData(type, selectedEntity, messages);
        return result;
    }

    /**
     * 校验关键字段是否必填
     *
     * @param selectedEntity 选中的单据分录数据
     * @param messages          错误信息
     * @return 全部填值返回true，否则返回false
     */
    private boolean checkMustInput(DynamicObjectCollection selectedEntity, List<String> messages, String type, String changeType, boolean isRedRush) {
        boolean result = true;
        // Applies only to CHANGE, RETURNSALE and CANCELORDER; the type comparisons ignore case.
        // Each failure adds one message and returns immediately.
        if (StringUtils.equalsIgnoreCase(type, "CHANGE") || StringUtils.equalsIgnoreCase(type, "RETURNSALE") ||
                StringUtils.equalsIgnoreCase(type, "CANCELORDER")) {
            if (StringUtils.equalsIgnoreCase(type, "CHANGE") && StringUtils.isEmpty(changeType)) {
                messages.add("请选择一种换货类型（同型号换货、异型号换货、补差）。");
                result = false;
                return result;
            }

            // Whether a return reason is required is a system parameter read per org and branch.
            long orgId = CommonUtil.formatObejctToLong(this.getModel().getValue("orgid"));
            long branchId = CommonUtil.formatObejctToLong(this.getModel().getValue("branchid"));
            boolean isReturnReasonMustInput = SystemParamUtil.getIsReturnReasonMustInput(orgId, branchId);
            for (DynamicObject selectEntry : selectedEntity) {
                // Whole-bill rows have no ispushdown value, so downstream bills are looked up
                // through BFTrackerServiceHelper. An ocococ_retailbill or an ocococ_orderbill
                // target is enough to pass.
                if (isRedRush) {
                    long billId = selectEntry.getLong("Id");
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ocpos_saleorder", new Long[] {billId});
                    HashSet<Long> retailBillIdSet = targetBills.get("ocococ_retailbill");
                    HashSet<Long> orderBillIdSet = targetBills.get("ocococ_orderbill");
                    if ((retailBillIdSet == null || retailBillIdSet.size() == 0) &&
                            (orderBillIdSet == null || orderBillIdSet.size() == 0)) {
                        String billNo = DynamicObjectUtils.getString(selectEntry, "billno");
                        messages.add(String.format("零售开单：%s 未生成下游单据，请先下推生成。", billNo));
                        result = false;
                        return result;
                    }
                } else {
                    // Per-row mode uses the ispushdown flag copied from the goods entry by
                    // fillDeliveryData.
                    boolean isPushdown = DynamicObjectUtils.getBoolean(selectEntry, "ispushdown");
                    if (!isPushdown) {
                        String billNo = DynamicObjectUtils.getString(selectEntry, "billno");
                        messages.add(String.format("零售开单：%s 未生成下游单据，请先下推生成。", billNo));
                        result = false;
                        return result;
                    }
                }
                // The reason is checked row by row after the downstream check; the first row
                // without a reason stops with one message.
                if (isReturnReasonMustInput) {
                    DynamicObject reason = DynamicObjectUtils.getDynamicObject(selectEntry, "returnreason");
                    if (reason == null) {
                        messages.add("请录入退货原因。");
                        result = false;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 校验选中一条单据，多条商品是否未签收，即不允许部分退货、换货的情况
     *
     * @param type                 单据页面编号
     * @param selectedEntities     选中的单据分录数据
     * @param messages 提示语记录器
     * @return 校验通过返回true，否则返回false
     */
    private boolean checkPartReturnChange(String type, String changeType, String makeupBalanceMode, DynamicObjectCollection selectedEntities, List<String> messages) {
        boolean result = true;
        // Runs for CHANGE and RETURNSALE and skips booked rows. Each failing condition adds one
        // message and returns at once.
        if (StringUtils.equals(type, "CHANGE") || StringUtils.equals(type, "RETURNSALE")) {
            for (DynamicObject selectedEntity : selectedEntities) {
                boolean isBook = DynamicObjectUtils.getBoolean(selectedEntity, "isbook");
                if (isBook) {
                    continue;
                }

                String signStatus = DynamicObjectUtils.getString(selectedEntity, "signstatus");
                BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(selectedEntity, "saleqty");
                BigDecimal changeQty = DynamicObjectUtils.getBigDecimal(selectedEntity, "changeqty");
                // Unless signstatus is D, the row must be taken in full. With saleqty 3, changeqty
                // -3 passes and -2 fails.
                if (!StringUtils.equalsIgnoreCase(signStatus, "D") && saleQty.compareTo(changeQty.abs()) != 0) {
                    messages.add("商品未签收，不允许部分退货、换货。");
                    result = false;
                    return result;
                }
                // Unless signstatus is D, changeType "1" is refused, and so is changeType "3"
                // combined with makeUpBalanceMode "0".
                if (!StringUtils.equalsIgnoreCase(signStatus, "D") && StringUtils.equals(changeType, "1")) {
                    messages.add("商品未签收，不允许同型号换货。");
                    result = false;
                    return result;
                }
                if (!StringUtils.equalsIgnoreCase(signStatus, "D") && StringUtils.equals(changeType, "3")
                        && StringUtils.equals(makeupBalanceMode, "0")) {
                    messages.add("商品未签收，不允许残次补差。");
                    result = false;
                    return result;
                }
                // Relies on fillEntryAmtData leaving zero amounts blank: any non-blank text means
                // an outstanding amount remains.
                if (StringUtils.equals(type, "CHANGE")) {
                    //待收尾款
                    String noReceiveFinalAmt = DynamicObjectUtils.getString(selectedEntity, "norecefinalamount");
                    if (StringUtils.isNotBlank(noReceiveFinalAmt)) {
                        messages.add("商品存在待收尾款，不允许换货。");
                        result = false;
                        return result;
                    }
                    //待收预订尾款
                    String noReceiveExpectFinalAmt = DynamicObjectUtils.getString(selectedEntity, "noreceexpectfinalamount");
                    if (StringUtils.isNotBlank(noReceiveExpectFinalAmt)) {
                        messages.add("商品存在预订待收尾款，不允许换货。");
                        result = false;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 校验选中单据中，是否存在关键字段重复
     *
     * @param selectedEntity   选中数据的分录行记录
     * @param messages 提示语记录器
     * @return 校验通过返回true，否则返回false
     */
    private boolean checkFieldUnique(DynamicObjectCollection selectedEntity, List<String> messages, String type) {
        boolean result = true;

        // For these four types every selected row must share one order id. Two rows of the same
        // order pass; rows from two orders fail.
        if (StringUtils.equals(type, "RETURNSALE") || StringUtils.equals(type, "CVTSALE") || StringUtils.equals(type, "CANCELORDER") ||  StringUtils.equals(type, "CHANGE")) {
            Set<Long> lstSelectDataId = selectedEntity.stream().map(x -> DynamicObjectUtils.getLong(x, "Id")).collect(Collectors.toSet());
            if (lstSelectDataId.size() != 1) {
                result = false;
                String text;
                switch (type) {
                    case "RETURNSALE":
                        text = "退货";
                        break;
                    case "CVTSALE":
                        text = "转销售";
                        break;
                    case "CANCELORDER":
                        text = "退订";
                        break;
                    case "CHANGE":
                        text = "换货";
                        break;
                    default:
                        text = "操作";
                        break;
                }

                messages.add(String.format("不支持多张源单同时%s，请重新选择。", text));
            }
        }

        // The member check applies to every type and runs even after the check above has failed. A
        // selection spanning two orders of two members therefore adds both messages, and the
        // confirm handler shows them in the result form.
        Set<Long> lstSelectDataId = selectedEntity.stream().map(x -> DynamicObjectUtils.getLong(x, "memberid")).collect(Collectors.toSet());
        if (lstSelectDataId.size() != 1) {
            result = false;
            messages.add("只能选择相同会员的源单，请重新选择。");
        }

        return result;
    }

    /**
     * 校验单据及其来源单中是否存在分期支付
     *
     * @param selectedEntity   选中数据的分录行记录
     * @param messages 提示语记录器
     * @return 校验通过返回true，否则返回false
     */
    private boolean checkPay(DynamicObjectCollection selectedEntity, List<String> messages, String type, boolean isRedRush) {
        // Only return, cancel and change need this check; every other type passes without
        // querying.
        if (!StringUtils.equals(type, "RETURNSALE") && !StringUtils.equals(type, "CHANGE") && !StringUtils.equals(type, "CANCELORDER")) {
            return true;
        }

        Set<Long> ids = new HashSet<>(2);
        // Only the first row's order and its source order are checked, because checkFieldUnique
        // has already ensured a single order for these types.
        long billId = selectedEntity.get(0).getLong("Id");
        ids.add(billId);
        long sourceBillId = selectedEntity.get(0).getLong("sourcebillid");
        if (sourceBillId > 0L) {
            ids.add(sourceBillId);
        }
        QFilter filter = new QFilter("id", "in", ids);
        String selectFields = "finentity.setllementid";
        // Any finance entry on either order whose settlement id equals
        // PaymentModeEnum.installmentpay blocks the operation with one message.
        DynamicObjectCollection finEntity = QueryServiceHelper.query("ocpos_saleorder", selectFields, filter.toArray());
        if (!CollectionUtils.isEmpty(finEntity)) {
            for (DynamicObject finEntry : finEntity) {
                long settlementId = finEntry.getLong("finentity.setllementid");
                if (settlementId == PaymentModeEnum.installmentpay.getKey()) {
                    messages.add("单据存在分期支付，不允许退货、退订和换货。");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 校验是否满足按退货规则处理的数据条件要求（也即校验积分和礼券是否已处理）
     *
     * @param type           单据页面编号
     * @param messages 提示语记录器
     * @return 是，返回true；否则，返回false
     */
    private boolean checkReturnData(String type, DynamicObjectCollection selectedEntities, List<String> messages) {
        // Only RETURNSALE and CANCELORDER are checked.
        boolean isNotReturn = !StringUtils.equals(type, "RETURNSALE") && !StringUtils.equals(type, "CANCELORDER");
        if (isNotReturn) {
            return true;
        }

        long orgId = CommonUtil.formatObejctToLong(this.getModel().getValue("orgid"));
        long branchId = CommonUtil.formatObejctToLong(this.getModel().getValue("branchid"));
        // The coupon check and the point check each apply when their return-mode parameter is "3"
        // or "4". With neither active, the check passes without querying.
        String cashCouponReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "cashcouponreturnmode");
        boolean isCheckCoupon = StringUtils.equals(cashCouponReturnMode, "3") || StringUtils.equals(cashCouponReturnMode, "4");
        String pointReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "pointreturnmode");
        boolean isCheckPoint = StringUtils.equals(pointReturnMode, "3") || StringUtils.equals(pointReturnMode, "4");
        if (!isCheckCoupon && !isCheckPoint) {
            return true;
        }

        boolean isRedRush = CommonUtil.formatObjectToBoolean(this.getModel().getValue("isredrush"));
        DataSet selectedData = this.getSelectedData(selectedEntities);
        String selectFields = this.getSelectFieldsAboutReturn();
        // Only goods entries with a coupon discount or distributed points above zero are fetched,
        // so every joined row carries at least one of them.
        QFilter additionFilter = new QFilter("goodsentryentity.coupondiscount", ">", BigDecimal.ZERO);
        additionFilter.or("goodsentryentity.integraldistamount", ">", BigDecimal.ZERO);
        boolean result;
        // Per-row mode joins the selected rows to those entries on entryid, keeping the grid seq
        // for row-numbered messages.
        if (!isRedRush) {
            Set<Long> lstBillEntryId = selectedEntities.stream().map(x -> DynamicObjectUtils.getLong(x, "entryid")).collect(Collectors.toSet());
            QFilter filter1 = new QFilter("goodsentryentity.id", "in", lstBillEntryId);
            filter1.and(additionFilter);
            DataSet bills = QueryServiceHelper.queryDataSet("billData", "ocpos_saleorder", selectFields, filter1.toArray(), null);
            DataSet data = selectedData.join(bills).on("entryid", "goodsentryentity.id")
                    .select(new String[] {"seq", "integraldistamount", "coupondiscount"}).finish();
            // No joined rows means no selected entry carries points or coupons.
            if (data == null || data.isEmpty()) {
                return true;
            }
            result = this.getDataAboutReturn(data, isCheckCoupon, isCheckPoint, messages);
        } else {
            // Whole-bill mode joins on order id, so every qualifying entry of each selected order
            // is considered and reported by bill number.
            Set<Long> lstBillId = selectedEntities.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).collect(Collectors.toSet());
            QFilter filter1 = new QFilter("id", "in", lstBillId);
            filter1.and(additionFilter);
            DataSet bills = QueryServiceHelper.queryDataSet("billData", "ocpos_saleorder", selectFields, filter1.toArray(), null);
            DataSet data = selectedData.join(bills).on("id", "id")
                    .select(new String[] {"billno", "goodsentryentity.id", "integraldistamount", "coupondiscount"}).finish();
            if (data == null || data.isEmpty()) {
                return true;
            }
            result = this.getDataAboutRedRush(data, isCheckCoupon, isCheckPoint, messages);
        }

        return result;
    }

    // 格式化数量精度
    private BigDecimal formatQty(DynamicObject entryItem, BigDecimal mustRetQty) {
        String preAccount;
        int precision;
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        // Precision comes from the goods unit for LSWKD and YDWKD and from the delivery unit for
        // all other types. Those columns are selected by getEntrySelectFields and getDeliveryData
        // respectively.
        if (Arrays.asList(ENTRY_TYPE_LIST).contains(type)){
            preAccount = DynamicObjectUtils.getString(entryItem, "goodsentryentity.unit.precisionaccount");
            precision = DynamicObjectUtils.getInt(entryItem, "goodsentryentity.unit.precision");
        }else {
            preAccount = DynamicObjectUtils.getString(entryItem, "goodsentryentity.salesorderdelivery.deliverunitid.precisionaccount");
            precision = DynamicObjectUtils.getInt(entryItem,"goodsentryentity.salesorderdelivery.deliverunitid.precision");
        }

        BigDecimal newQty;
        // Precision account "2" rounds half to even, "3" truncates, and any other code rounds
        // half up. At precision 2, the value 2.345 becomes 2.34, 2.34 and 2.35 respectively.
        switch (preAccount) {
            case "2":
                newQty = mustRetQty.setScale(precision, RoundingMode.HALF_EVEN);
                break;
            case "3":
                newQty = mustRetQty.setScale(precision, RoundingMode.DOWN);
                break;
            default:
                newQty = mustRetQty.setScale(precision, BigDecimal.ROUND_HALF_UP);
                break;
        }

        return newQty;
    }

    private String getHeadSelectFields() {
        String selectFields = "id, "
                + "billno, "
                + "basebilltype.id, "
                + "basebilltype.name, "
                + "bizdate, "
                + "member.id, "
                + "member.name, "
                + "customerphone, "
                + "customerid.name, "
                + "sourcebillid";

        // SXD, DGD and whole-bill queries add the header saler read by fillSaleManData; other
        // types add the currency columns that fillEntryAmtData reads. A new column read by a fill
        // method needs the matching branch here.
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        boolean isRedRush = CommonUtil.formatObjectToBoolean(this.getModel().getValue("isredrush"));
        if (StringUtils.equals(type, "SXD") || StringUtils.equals(type, "DGD") || isRedRush ){
            selectFields += ", saler.username";
        } else {
            selectFields += ", currencyid.sign, currencyid.amtprecision, currencyid.priceprecision";
        }

        return selectFields;
    }

    private String getEntrySelectFields() {
        String selectFields = "goodsentryentity.id, "
                + " goodsentryentity.retailprice, "
                + "goodsentryentity.deposit,"
                + "goodsentryentity.discountprice, "
                + "goodsentryentity.goodssaler.username, "
                + "goodsentryentity.saledepartment.name, "
                + "goodsentryentity.isbook, "
                + "goodsentryentity.ispushdown";

        // LSWKD and YDWKD add the goods, unit and balance columns read by fillEntryData and
        // formatQty. CHANGE adds the two outstanding amounts read by fillEntryAmtData.
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        if(Arrays.asList(ENTRY_TYPE_LIST).contains(type)) {
            selectFields += ", goodsentryentity.goodsid.name, "
                    + "goodsentryentity.barcode.barcode, "
                    + "goodsentryentity.goodsclass.name, "
                    + "goodsentryentity.mustretqty, "
                    + "goodsentryentity.unit.name, "
                    + "goodsentryentity.unit.precisionaccount, "
                    + "goodsentryentity.unit.precision, "
                    + "goodsentryentity.balamount";
        }else if (StringUtils.equals(type, "CHANGE")){
            selectFields += ", goodsentryentity.norecefinalamount, "
                    + "goodsentryentity.noreceexpectfinalamount";
        }
        return selectFields;
    }

    /**
     * The grid shows rows in this order, which therefore fixes the seq values used in messages.
     */
    private String getOrderByFields() {
        return "bizdate, billno";
    }

    /**
     * 获取回传数据的目标实体id
     *
     * @return 目标实体id
     */
    private String getTargetBillEntityId() {
        // Maps the type to the entity id sent with each returned row. SXD, LSWKD and YDWKD go to
        // ocpos_saleorder_final, returns and cancels to ocpos_saleorder_return, CHANGE to
        // ocpos_salechange, and all others to ocpos_saleorder.
        String targetBillEntityId;
        String type = CommonUtil.formatStringToEmpty(this.getModel().getValue("type"));
        switch (type) {
            case "SXD":
            case "LSWKD":
            case "YDWKD":
                targetBillEntityId = "ocpos_saleorder_final";
                break;
            case "RETURNSALE":
            case "CANCELORDER":
                targetBillEntityId = "ocpos_saleorder_return";
                break;
            case "CHANGE":
                targetBillEntityId = "ocpos_salechange";
                break;
            default:
                targetBillEntityId = "ocpos_saleorder";
                break;
        }
        return targetBillEntityId;
    }

    /**
     * Works only on FieldEdit controls; any other control under the key is left unchanged.
     */
    private void resetCaption(String key, String caption) {
        Control ctrl = (Control) this.getView().getControl(key);
        if (ctrl instanceof FieldEdit) {
            FieldEdit fldCtrl = (FieldEdit) ctrl;
            fldCtrl.setCaption(new LocaleString(caption));
        }
    }


    /**
     * 校验选单数据是否满足按退货规则处理的数据条件要求相关的SELECT查询字段
     */
    private String getSelectFieldsAboutReturn() {
        // The aliases remove the goodsentryentity prefix, so the joins can select
        // integraldistamount and coupondiscount by short name. goodsentryentity.id keeps its full
        // name as a join key.
        List<String> selectFields = new ArrayList<>();
        selectFields.add("id");
        selectFields.add("goodsentryentity.id");
        selectFields.add("goodsentryentity.integraldistamount as integraldistamount");
        selectFields.add("goodsentryentity.coupondiscount as coupondiscount");
        return StringUtils.join(selectFields.toArray(), ',');
    }

    /**
     * 校验选单数据是否满足按退货规则处理的数据条件要求（非整单推式）
     */
    private boolean getDataAboutReturn(DataSet data, boolean isCheckCoupon, boolean isCheckPoint, List<String> messages) {
        // The flags choose what is reported. Coupons off reports point rows, points off reports
        // coupon rows, and both on reports every joined row. Each reported row adds a message with
        // its grid seq: rows 2 and 5 give two messages and false.
        boolean isRight = true;
        if (!isCheckCoupon) {
            DataSet pointData = data.where("integraldistamount > 0");
            if (pointData == null || pointData.isEmpty()) {
                return true;
            }

            for (Row datum : pointData) {
                int seq = datum.getInteger("seq");
                messages.add(String.format("第%d行数据存在赠送积分，不允许退货，请执行其他操作。", seq));
                // isRight turns false on the first reported row; later rows still add their own
                // messages.
                if (!isRight) {
                    continue;
                }

                isRight = false;
            }
        } else if (!isCheckPoint) {
            DataSet couponData = data.where("coupondiscount > 0");
            if (couponData == null || couponData.isEmpty()) {
                return true;
            }

            for (Row datum : couponData) {
                int seq = datum.getInteger("seq");
                messages.add(String.format("第%d行数据存在赠送礼券，不允许退货，请执行其他操作。", seq));
                if (!isRight) {
                    continue;
                }

                isRight = false;
            }
        } else {
            for (Row datum : data) {
                int seq = datum.getInteger("seq");
                messages.add(String.format("第%d行数据存在赠送积分或礼券，不允许退货，请执行其他操作。", seq));
                if (!isRight) {
                    continue;
                }

                isRight = false;
            }
        }

        return isRight;
    }

    /**
     * 校验选单数据是否满足按退货规则处理的数据条件要求（整单推式）
     */
    private boolean getDataAboutRedRush(DataSet data, boolean isCheckCoupon, boolean isCheckPoint, List<String> messages) {
        // Uses the same flag logic as the per-row check, but reports by bill. The data has one row
        // per goods entry, so billNos keeps one message per bill number.
        boolean isRight = true;
        if (!isCheckCoupon) {
            DataSet pointData = data.where("integraldistamount > 0");
            if (pointData == null || pointData.isEmpty()) {
                return true;
            }

            // A bill with three qualifying entries still adds a single message.
            List<String> billNos = new ArrayList<>();
            for (Row datum : pointData) {
                String billNo = datum.getString("billno");
                if (billNos.contains(billNo)) {
                    continue;
                }

                billNos.add(billNo);
                messages.add(String.format("单据%s存在赠送积分，不允许退货，请执行其他操作。", billNo));
                if (!isRight) {
                    continue;
                }

                isRight = false;
            }
        } else if (!isCheckPoint) {
            DataSet couponData = data.where("coupondiscount > 0");
            if (couponData == null || couponData.isEmpty()) {
                return true;
            }

            List<String> billNos = new ArrayList<>();
            for (Row datum : couponData) {
                String billNo = datum.getString("billno");
                if (billNos.contains(billNo)) {
                    continue;
                }

                billNos.add(billNo);
                messages.add(String.format("单据%s存在赠送礼券，不允许退货，请执行其他操作。", billNo));
                if (!isRight) {
                    continue;
                }

                isRight = false;
            }
        } else {
            List<String> billNos = new ArrayList<>();
            for (Row datum : data) {
                String billNo = datum.getString("billno");
                if (billNos.contains(billNo)) {
                    continue;
                }

                billNos.add(billNo);
                messages.add(String.format("单据%s存在赠送积分或礼券，不允许退货，请执行其他操作。", billNo));
                if (!isRight) {
                    continue;
                }

                isRight = false;
            }
        }

        return isRight;
    }

    /**
     * 获取选单数据
     *
     * @param selectedEntities 选中的单据分录数据
     * @return 将选中的分录行记录序号，单据id，单据编号，分录id合并在一个数据集中
     */
    private DataSet getSelectedData(DynamicObjectCollection selectedEntities) {
        // Builds an in-memory DataSet of the selected rows with seq, id, billno and entryid, so it
        // can be joined against queried order entries in checkReturnData.
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("seq", DataType.IntegerType));
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("billno", DataType.StringType));
        fields.add(new Field("entryid", DataType.LongType));
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = Algo.create("selectedData").createDataSetBuilder(meta);
        // An empty selection still yields a DataSet with the same four columns.
        if (CollectionUtils.isEmpty(selectedEntities)) {
            return builder.build();
        }

        for (DynamicObject selectedEntity : selectedEntities) {
            builder.append(new Object[] {
                    DynamicObjectUtils.getInt(selectedEntity, "seq"),
                    DynamicObjectUtils.getLong(selectedEntity, "id"),
                    DynamicObjectUtils.getString(selectedEntity, "billno"),
                    DynamicObjectUtils.getLong(selectedEntity, "entryid")
            });
        }

        return builder.build();
    }

    private List<Map<String, Object>> getReturnData(DynamicObject dataEntity, DynamicObjectCollection entryEntity,
                                                    String targetPageId, boolean isRedRush, String changeType, long orgId) {
        // Produces one map per selected row. Values shared by the whole dialog are repeated in
        // every map, so the parent can read each row on its own.
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject entryItem : entryEntity) {
            Map<String, Object> map = new HashMap<>(26);

            // 整体数据（多行数据均需要返回的相同值）
            map.put("TargetBillPageId", targetPageId);
            map.put("wholebillpush", isRedRush);
            map.put("changeitemtype", changeType);
            // Read straight from the header, while the other shared values arrive as arguments
            // from returnDataToParent.
            map.put("makeupbalancemode", dataEntity.getString("makeupbalancemode"));
            map.put("saleorgid", orgId);

            // 获取明细数据
            this.getDrawPageReturnData(entryItem, map);

            // 添加行信息
            list.add(map);
        }
        return list;
    }

}
