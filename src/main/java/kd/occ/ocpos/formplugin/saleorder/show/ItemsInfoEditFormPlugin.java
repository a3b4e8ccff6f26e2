/*
 * Backs a child form that edits one goods row of a parent order and hands the row back to the
 * parent view. afterCreateNewData copies the parent's custom parameters into the model.
 * propertyChanged then sends each edited field to a handler that cascades goods, barcode,
 * quantity, amount, delivery and stock fields, while beforeFieldPostBack rejects bad quantities
 * and amounts before they reach the model. Stock matching goes through updateInv: it either asks
 * the delivery-info service, queries inventory directly, or picks a distribution mode locally. The
 * instance flags isFromGoods, isFromBarcode, isFromDelivery and isNeedInitMode stop nested
 * handlers from repeating stock lookups while one change triggers others. After a successful save
 * the row is checked once more and returned to the parent as a map of index, status, data,
 * deliveryData and operation, and the form closes.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormRuleUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.business.helper.RetailChainHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderItemF7Filter;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.saleorder.LocCodeUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.FormViewUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ItemsInfoEditFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Logger for the request and response payloads of the inventory and distribution-rule calls,
     * the warehouse lookup and lot-number failures.
     */
    private final static Log log = LogFactory.getLog(ItemsInfoEditFormPlugin.class);

    /**
     * Fields whose F7 lookups get this plugin as a BeforeF7SelectListener; registerListener skips
     * keys the entity does not have, so the list may name fields missing from a given layout.
     */
    private static final String[] F7FIELD_KEYS = {"goodsid", "barcode", "goodssaler", "saledepartment", "inventoryorgid", "erpstockid", "supplier"};

    /**
     * Callback ids matched in confirmCallBack; each pairs with a page-cache entry named PageCache_
     * plus the field key, which holds the value to restore when the user answers No.
     */
    private static final String KEY_DEPOSIT_TIP_CALLBACK = "depositChange";
    private static final String KEY_DEPOSIT_SCALE_TIP_CALLBACK = "depositScaleChange";
    private static final String KEY_FINAL_PAYMENT_TIP_CALLBACK = "finalPaymentChange";
    private static final String KEY_FINAL_PAYMENT_SCALE_TIP_CALLBACK = "finalPaymentScaleChange";
    /**
     * Toolbar item key that setVisible shows only for retail, store and reserve bill types.
     */
    private static final String BAR_RAN = "bar_returnandnew";

    /**
     * True while barCodeChanged writes goodsid, so goodsChanged skips its own item check and keeps
     * the chosen barcode instead of picking the first barcode of the goods' sale content.
     */
    private boolean isFromBarcode = false;

    /**
     * Set while goodsChanged handles a goods. While it is set, saleQtyChanged, invPropertyChanged
     * and isBookChanged skip their own updateInv, because goodsChanged ends with one.
     */
    private boolean isFromGoods = false;
    /**
     * Set by isDeliveryChanged; while it is true, isSelfPickupChanged does not call updateInv when
     * self pickup is ticked and delivery is off.
     */
    private boolean isFromDelivery = false;

    /**
     * Gate for updateModeWithoutRule(DynamicObject): it picks a distribution mode and default
     * stock only while this is true, then clears it. Handlers for goods, quantity, delivery,
     * pickup, stock and booking set it so the next match recomputes the mode.
     */
    private boolean isNeedInitMode = false;

    /**
     * Trigger keys for which updateInv, on the booked, joint, service, amount or init branch,
     * skips updateMode once mode and stock are already filled. An empty key is never in the list,
     * so a plain refresh always recomputes.
     */
    private final List<String> notNeedInv = new ArrayList<String>() {
        {
            add("deliverytime");
            add("channelstocktypeid");
        }
    };

    /**
     * Seeds the model in a fixed order. Base fields come first, so bill type, org and branch are
     * known. Then goods (whose form rules fill dependent fields), stock type (which reads the bill
     * type), sale fields and delivery fields follow. Gift value and quantity-driven amounts are
     * settled next, and stock is matched last, once every input is in place.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        initBaseFields(customParams);
        initItemsFields(dataEntity, customParams);
        initStockType(customParams);
        initSaleFields(dataEntity, customParams);
        initDeliveryFields(customParams);

        // A missing gift value and an explicit 0 both lead to recomputation, so only a non-zero
        // value passed by the parent is kept as given.
        BigDecimal giftValue = CommonUtil.formatObjectToDecimal(customParams.getOrDefault("giftvalue", BigDecimal.ZERO));
        if (giftValue.compareTo(BigDecimal.ZERO) == 0) {
            //未传入赠品价值时重新计算
            updateGiftValue();
        } else {
            dataEntity.set("giftvalue", giftValue);
            this.getView().updateView("giftvalue");
        }

        // type true marks a row being added; initSaleAmt has already priced it from the price
        // policy, so only the quantity-dependent amounts remain to compute.
        boolean isNew = CommonUtil.formatObjectToBoolean(customParams.getOrDefault("type", false));
        if (isNew) {
            //调用数量金额更新方法
            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(dataEntity, "saleqty");
            updateAmtByQty(dataEntity, saleQty);
        }

        // A mode passed in by the parent (id not 0) is kept; only when none came in may updateInv
        // choose one. The empty key passed to updateInv next is not in notNeedInv, so mode
        // recomputation is not skipped.
        long modeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        isNeedInitMode = modeId == 0L;

        //更新可销库存
        updateInv(dataEntity, "");
    }

    /**
     * Runs after binding, so required, enabled and visible states are derived from the final
     * seeded values rather than from defaults.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setMustInput();
        setEnable();
        setVisible();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Names of all entity fields, used to skip F7 keys the entity lacks before asking the view
        // for their controls.
        List<String> allFieldKeys = this.getModel().getDataEntityType().getAllFields().values().stream().map(IMetadata::getName).collect(Collectors.toList());
        for (String f7FieldKey : F7FIELD_KEYS) {
            if (allFieldKeys.contains(f7FieldKey)) {
                BasedataEdit bEdit = this.getView().getControl(f7FieldKey);
                if (!ObjectUtils.isEmpty(bEdit)) {
                    bEdit.addBeforeF7SelectListener(this);
                }
            }
        }

        // The serial-number text field has a button; its clicks reach click, which opens the
        // serial master-file picker.
        TextEdit serialNumberEdit = this.getView().getControl("deliveryserialnumber");
        serialNumberEdit.addButtonClickListener(this);
    }

    /**
     * Routes each edited field to one handler. Fields not listed fall to default and do nothing.
     * Quantity and amount fields go through amtPropertyChanged, and fields that affect stock go
     * through invPropertyChanged; each decides whether to recompute amounts or rematch stock.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();

        if (changeSet == null || changeSet.length <= 0)
            return;

        // Only the first change entry is handled; any further entries in the set are ignored.
        ChangeData changeData = changeSet[0];

        if (CommonUtil.checkChanged(changeData))
            return;

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String fieldKey = e.getProperty().getName();

        switch (fieldKey) {
            case "itemsale":
                saleContentChanged(changeData);
                break;
            case "goodsid":
                goodsChanged(dataEntity, changeData);
                break;
            case "barcode":
                barCodeChanged(dataEntity, changeData);
                break;
            case "goodssaler":
                salerChanged(changeData);
                break;
            case "isselfpickup":
                isSelfPickupChanged(dataEntity, changeData);
                break;
            case "isinstall":
                setMustInputAboutInstall(changeData.getNewValue());
                break;
            case "supplier":
                supplierChanged(dataEntity, changeData);
                break;
            case "isdelivery":
            case "deliverytime":
            case "admindivisionid":
            case "inventoryorgid":
            case "erpstockid":
            case "channelstocktypeid":
                invPropertyChanged(dataEntity, changeData, fieldKey);
                break;
            case "saleqty":
            case "finalpayment":
            case "finalpaymentscale":
            case "deposit":
            case "depositscale":
            case "isbook":
            case "discountprice":
            case "discountrate":
            case "manualdiscount":
            case "promotiondiscount":
            case "coupondiscount":
            case "integraldistamount":
            case "expectfinalamount":
            case "notincomedisamount":
            case "stddiscountamount":
            case "giftdiscountamount":
            case "ticketshareamount":
                amtPropertyChanged(dataEntity, changeData, fieldKey);
                break;
            case "deliveryserialnumber":
                serialNumberChanged(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * Checks a typed value before the model stores it. Each helper shows the validator's tip,
     * redisplays the stored value and cancels the event, so propertyChanged never sees a rejected
     * value. balamount and finalpaymentscale share one validator that is told which key changed.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object source = e.getSource();
        if (source instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) source;
            String fieldKey = fieldEdit.getKey();
            switch (fieldKey) {
                case "deposit":
                    beforeDepositFieldPostBack(e);
                    break;
                case "depositscale":
                    beforeDepositScaleFieldPostBack(e);
                    break;
                case "saleqty":
                    beforeQtyFieldPostBack(e);
                    break;
                case "manualdiscount":
                    beforeManualDiscountFieldPostBack(e);
                    break;
                case "finalpayment":
                    beforeFinalPaymentFieldPostBack(e);
                    break;
                case "notincomedisamount":
                case "stddiscountamount":
                case "ticketshareamount":
                    beforeAboutBalAmountFieldPostBack(e, fieldKey);
                    break;
                case "finalpaymentscale":
                case "balamount":
                    beforeFinalPaymentScaleFieldPostBack(e, fieldKey);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fits each lookup to the row's org, branch, saler or goods. Goods and barcode share one
     * filter builder that receives the key.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (key) {
            case "itemsale":
                beforeSaleContentF7Select(e, dataEntity);
                break;
            case "goodsid":
            case "barcode":
                beforeItemsInfoF7Select(e, dataEntity, key);
                break;
            case "goodssaler":
                beforeSalerF7Select(e, dataEntity);
                break;
            case "saledepartment":
                beforeSaleDeptF7Select(e, dataEntity);
                break;
            case "inventoryorgid":
                beforeInvOrgF7Select(e, dataEntity);
                break;
            case "erpstockid":
                beforeErpStockF7Select(e, dataEntity);
                break;
            case "supplier":
                beforeSupplierF7Select(e, dataEntity);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the serial master-file query form with the row's material, auxiliary property, stock
     * org and stock; any of these that is unset is passed as id 0. The chosen record comes back in
     * closedCallBack.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        if (StringUtils.equals(ctrl.getKey(), "deliveryserialnumber")) {

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long materialId = DynamicObjectUtils.getPkValue(dataEntity, "materielid");
            long auxPtyId = DynamicObjectUtils.getPkValue(dataEntity, "auxattrid");
            long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
            long stockId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");

            Map<String, Object> customParams = new HashMap<>(0);
            customParams.put("material", materialId);
            customParams.put("auxpty", auxPtyId);
            customParams.put("stockorg", stockOrgId);
            customParams.put("stock", stockId);
            customParams.put("ismul", false);
            //传参需要目前的串号关联的主档id集以便排除查询、查询原单行串号主档id集以增补查询
            customParams.put("locksnmainfiles", getExistId());
            customParams.put("snmainfile", getSrcSnMainFileIds());

            FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_snmainfile_query", ShowType.Modal,
                    OperationStatus.ADDNEW, customParams);

            // The callback id equals the form id; closedCallBack matches on this string.
            parameter.setCloseCallBack(new CloseCallBack(this, "ocpos_snmainfile_query"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * savedata and saveandnew go on only when a result exists and succeeded. The key is cached
     * under operation before returnData validates and closes. cleardata sends a FAILURE result and
     * closes; searchinventory opens the stock viewer.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        switch (key) {
            case "savedata":
            case "saveandnew":
                OperationResult result = e.getOperationResult();
                if (!ObjectUtils.isEmpty(result) && result.isSuccess()) {
                    updateCache(key);
                    returnData(dataEntity, key);
                }
                break;
            case "cleardata":
                returnDataToParent(dataEntity);
                break;
            case "searchinventory":
                showQueryInventory(dataEntity);
                break;
            default:
                break;
        }
    }

    /**
     * Makes sure the parent gets a result when the form closes. Return data already set by
     * returnDataToParent is forwarded. A gift row with none is validated and returned as savedata.
     * A new row closed without saving reports CANCEL with its index, and an existing row closed
     * this way returns nothing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object returnData = this.getView().getReturnData();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean isPresent = dataEntity.getBoolean("ispresent");

        // getReturnData is non-empty after returnDataToParent has run, so a normal save or clear
        // ends in this branch.
        if (!ObjectUtils.isEmpty(returnData)) {
            this.getView().returnDataToParent(returnData);
        } else if (isPresent) {
            this.returnData(dataEntity, "savedata");
        } else {
            boolean isNew = CommonUtil.formatObjectToBoolean(this.getView().getFormShowParameter().getCustomParam("type"));
            if (isNew) {
                Map<String, Object> map = new HashMap<>(3);
                int index = CommonUtil.formatObjectToInt(this.getModel().getValue("index"));
                map.put("index", index);
                map.put("status", "CANCEL");
                map.put("data", null);
                this.getView().returnDataToParent(map);
            }
        }

        this.clearCache();
    }

    /**
     * Resolves the four amount confirmation prompts. Yes recomputes the amounts from the field's
     * current value through updateAmt; No writes back the value cached under PageCache_ plus the
     * field key. Any other answer leaves the field as it is. The cache entry is removed in every
     * case, so amtPropertyChanged stops deferring recalculation for that field.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        switch (key) {
            case KEY_FINAL_PAYMENT_TIP_CALLBACK:
                //Yes继续保存，No重置为旧值
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, "finalpayment", dataEntity.getBigDecimal("finalpayment"));
                    this.getView().updateView();
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = this.getPageCache().get("PageCache_finalpayment");
                    dataEntity.set("finalpayment", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView();

                }
                // Once removed, a later edit of finalpayment finds a blank cache and recalculates
                // at once in amtPropertyChanged.
                this.getPageCache().remove("PageCache_finalpayment");
                break;
            case KEY_FINAL_PAYMENT_SCALE_TIP_CALLBACK:
                //Yes继续保存，No重置为旧值
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, "finalpaymentscale", dataEntity.getBigDecimal("finalpaymentscale"));
                    this.getView().updateView();
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = this.getPageCache().get("PageCache_finalpaymentscale");
                    dataEntity.set("finalpaymentscale", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView();
                }
                this.getPageCache().remove("PageCache_finalpaymentscale");
                break;
            case KEY_DEPOSIT_TIP_CALLBACK:
                //Yes继续保存，No重置为旧值
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, "deposit", dataEntity.getBigDecimal("deposit"));
                    this.getView().updateView();
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = this.getPageCache().get("PageCache_deposit");
                    dataEntity.set("deposit", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView();
                }
                this.getPageCache().remove("PageCache_deposit");
                break;
            case KEY_DEPOSIT_SCALE_TIP_CALLBACK:
                //Yes继续保存，No重置为旧值
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    updateAmt(dataEntity, "depositscale", dataEntity.getBigDecimal("depositscale"));
                    this.getView().updateView();
                } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                    String oldChangeValue = this.getPageCache().get("PageCache_depositscale");
                    dataEntity.set("depositscale", CommonUtil.formatObjectToDecimal(oldChangeValue));
                    this.getView().updateView();
                }
                this.getPageCache().remove("PageCache_depositscale");
                break;
            default:
                break;
        }
    }

    /**
     * Applies the serial record picked in the query form. Stock org and stock are taken from the
     * pick only while still empty, so values the user already chose are kept. Setting
     * inventoryorgid fires invOrgChanged, which clears deliveryserialnumber, so the serial fields
     * must be written after the stock fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        String actionId = e.getActionId();

        if (StringUtils.equals(actionId, "ocpos_snmainfile_query") && returnData instanceof JSONObject) {
            JSONObject data = (JSONObject) returnData;
            // Both writes below go through the model, so invOrgChanged and stockChanged run and
            // may rematch stock before the serial is applied.
            DynamicObject stockOrg = (DynamicObject) this.getModel().getValue("inventoryorgid");
            if (stockOrg == null) {
                long stockOrgId = data.getLongValue("inventoryorgid");
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "inventoryorgid", stockOrgId);
            }

            DynamicObject stock = (DynamicObject) this.getModel().getValue("erpstockid");
            if (stock == null) {
                long stockId = data.getLongValue("erpstockid");
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "erpstockid", stockId);
            }

            // The serial record, serial number and lot number are written between beginInit and
            // endInit, so serialNumberChanged and the other change handlers do not fire for them.
            this.getModel().beginInit();
            long snMainFileId = data.getLongValue("snmainfile");
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "snmainfile", snMainFileId);
            this.getView().updateView("snmainfile");

            String sn = data.getString("deliveryserialnumber");
            this.getModel().setValue("deliveryserialnumber", sn);
            this.getView().updateView("deliveryserialnumber");

            String lotNum = data.getString("deliverylotnum");
            this.getModel().setValue("deliverylotnum", lotNum);
            this.getView().updateView("deliverylotnum");
            this.getModel().endInit();
        }
    }

    //region 初始化

    /**
     * 初始化基本信息
     *
     * @param customParams 自定义参数
     */
    private void initBaseFields(Map<String, Object> customParams) {
        Object index = customParams.getOrDefault("index", 0);
        this.getModel().setValue("index", index);

        // id is written only when passed; otherwise the model keeps its own default id instead of
        // being forced to 0.
        if (customParams.containsKey("id")) {
            Object id = customParams.getOrDefault("id", 0L);
            this.getModel().setValue("id", id);
        }

        Object notConfirm = customParams.getOrDefault("notconfirm", false);
        this.getModel().setValue("notconfirm", notConfirm);

        Object changeType = customParams.get("changeitemtype");
        this.getModel().setValue("changeitemtype", changeType);

        Object saleOption = customParams.get("saleoption");
        this.getModel().setValue("saleoption", saleOption);

        // Branch and business org must be set here first: initStockType, updateRetailPrice and the
        // stock lookups all read salebranchid and bizorgid.
        Object branchId = customParams.getOrDefault("salebranchid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "salebranchid", branchId);

        Object bizOrgId = customParams.getOrDefault("bizorgid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "bizorgid", bizOrgId);

        Object bizDate = customParams.getOrDefault("bizdate", null);
        this.getModel().setValue("bizdate", bizDate);

        // basebilltype is a plain id, not base data; initStockType, setEnable, setVisible,
        // updateInv and many checks compare it with BillTypeEnum ids.
        Object billTypeId = customParams.getOrDefault("basebilltype", 0L);
        this.getModel().setValue("basebilltype", billTypeId);

        Object srcBillId = customParams.getOrDefault("sourcebillid", 0L);
        this.getModel().setValue("sourcebillid", srcBillId);

        Object isInitBill = customParams.getOrDefault("isinitbill", false);
        this.getModel().setValue("isinitbill", isInitBill);

        Object bizType = customParams.getOrDefault("biztype", null);
        this.getModel().setValue("biztype", bizType);
    }

    /**
     * Sets goods and barcode, then raises form rules as if each field had changed from null, so
     * rule-driven fields are filled. The reads of materielid and materialinv come after the
     * preceding raiseFormRules calls, so they see whatever those rules set. updateGoodsClass and
     * updateOperationModel then fill goods class and a default operation model.
     */
    private void initItemsFields(DynamicObject dataEntity, Map<String, Object> customParams) {
        Object saleContentId = customParams.getOrDefault("itemsale", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "itemsale", saleContentId);

        Object goodsId = customParams.getOrDefault("goodsid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsid", goodsId);

        Object barCodeId = customParams.getOrDefault("barcode", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "barcode", barCodeId);

        updateGoodsClass(goodsId);
        FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "goodsid", null, goodsId, 0);

        long materialId = DynamicObjectUtils.getPkValue(dataEntity, "materielid");
        FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "materielid", null, materialId, 0);

        long materialInvId = DynamicObjectUtils.getPkValue(dataEntity, "materialinv");
        FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "materialinv", null, materialInvId, 0);

        String operationModel = DynamicObjectUtils.getString(dataEntity, "operationmodel");
        updateOperationModel(operationModel);

        // Passed tax data is used only when both id and rate are non-zero. Example: taxrateid 5
        // with taxrate 0 counts as missing, so the rule-derived tax rate id is used and the passed
        // rate is ignored.
        long taxRateId = CommonUtil.formatObejctToLong(customParams.getOrDefault("taxrateid", 0L));
        BigDecimal taxRate = CommonUtil.formatObjectToDecimal(customParams.getOrDefault("taxrate", BigDecimal.ZERO));
        if (taxRateId == 0L || taxRate.compareTo(BigDecimal.ZERO) == 0) {
            taxRateId = DynamicObjectUtils.getPkValue(dataEntity, "taxrateid");
            FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "taxrateid", null, taxRateId, 0);
        } else {
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "taxrateid", taxRateId);
            this.getModel().setValue("taxrate", taxRate);
        }

        initSupplier(customParams);

        // The barcode rule runs after tax and supplier are in place, so it fires last among the
        // item rules.
        FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "barcode", null, barCodeId, 0);

        long saleAttrId = CommonUtil.formatObejctToLong(customParams.getOrDefault("saleattr", 0L));
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "saleattr", saleAttrId);
    }

    /**
     * Order matters here. The unit is set before quantity. initSaleAmt runs before initQty, so the
     * amount fields are in place before base and stock quantities are converted. Gift rows are
     * zeroed after the passed amounts, so their discount price, discount rate and balance amount
     * always end at 0.
     */
    private void initSaleFields(DynamicObject dataEntity, Map<String, Object> customParams) {
        Object currencyId = customParams.getOrDefault("currencyid", 1L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "currencyid", currencyId);

        Object salerId = customParams.getOrDefault("goodssaler", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodssaler", salerId);

        Object saleDeptId = customParams.getOrDefault("saledepartment", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "saledepartment", saleDeptId);

        initSaleUnit(customParams);

        Object saleQty = customParams.getOrDefault("saleqty", BigDecimal.ONE);
        this.getModel().setValue("saleqty", saleQty);

        // Example: isbook true with no booktype stores booktype "1"; isbook false keeps whatever
        // was passed, including an empty string.
        boolean isBook = CommonUtil.formatObjectToBoolean(customParams.getOrDefault("isbook", false));
        this.getModel().setValue("isbook", isBook);

        String bookType = CommonUtil.formatStringToEmpty(customParams.getOrDefault("booktype", ""));
        if (StringUtils.isBlank(bookType) && isBook) {
            bookType = "1";
        }

        this.getModel().setValue("booktype", bookType);

        BigDecimal deposit = CommonUtil.formatObjectToDecimal(customParams.getOrDefault("deposit", BigDecimal.ZERO));
        this.getModel().setValue("deposit", deposit);

        Object depositScale = customParams.getOrDefault("depositscale", BigDecimal.ZERO);
        this.getModel().setValue("depositscale", depositScale);

        Object expectTakeOrderDate = customParams.getOrDefault("expecttakeorderdate", null);
        this.getModel().setValue("expecttakeorderdate", expectTakeOrderDate);

        Object bookPayType = customParams.getOrDefault("bookpaytype", null);
        this.getModel().setValue("bookpaytype", bookPayType);

        Object surplusPrePayAmount = customParams.getOrDefault("surpluspreamount", BigDecimal.ZERO);
        this.getModel().setValue("surpluspreamount", surplusPrePayAmount);

        initSaleAmt(dataEntity, customParams);

        initQty(dataEntity, saleQty, customParams);

        // Rows with saleoption "0" take amount straight from the parameter. Elsewhere the same
        // value skips the serial must-input rule and, on change bills, stock matching.
        String saleOption = dataEntity.getString("saleoption");
        if (StringUtils.equals(saleOption, "0")) {
            this.getModel().setValue("amount", customParams.get("amount"));
        }

        // A serial number is kept only together with its serial record id; without a record id
        // both fields are cleared, even if a serial number was passed.
        long snMainFileId = CommonUtil.formatObejctToLong(customParams.getOrDefault("snmainfile", 0L));
        if (snMainFileId > 0L) {
            this.getModel().setValue("snmainfile", snMainFileId);
            Object serialNum = customParams.getOrDefault("deliveryserialnumber", "");
            this.getModel().setValue("deliveryserialnumber", serialNum);
        } else {
            this.getModel().setValue("snmainfile", null);
            this.getModel().setValue("deliveryserialnumber", null);
        }

        Object lotNum = customParams.getOrDefault("deliverylotnum", "");
        this.getModel().setValue("deliverylotnum", lotNum);

        boolean isPresent = CommonUtil.formatObjectToBoolean(customParams.getOrDefault("ispresent", false));
        this.getModel().setValue("ispresent", isPresent);

        // Gift rows are forced to zero price, rate and balance after initSaleAmt, overriding
        // whatever amounts the parameters carried.
        if (isPresent) {
            this.getModel().setValue("discountprice", BigDecimal.ZERO);
            this.getModel().setValue("discountrate", BigDecimal.ZERO);
            this.getModel().setValue("balamount", BigDecimal.ZERO);
        }

        Object isGiftModify = customParams.getOrDefault("isgiftmodify", false);
        this.getModel().setValue("isgiftmodify", isGiftModify);

        Object finalPayment = customParams.getOrDefault("finalpayment", BigDecimal.ZERO);
        this.getModel().setValue("finalpayment", finalPayment);

        Object finalScale = customParams.getOrDefault("finalpaymentscale", BigDecimal.ZERO);
        this.getModel().setValue("finalpaymentscale", finalScale);

        Object srcEntryId = customParams.getOrDefault("srcbillentryid", 0L);
        this.getModel().setValue("srcbillentryid", srcEntryId);

        Object mustRetQty = customParams.getOrDefault("mustretqty", BigDecimal.ZERO);
        this.getModel().setValue("mustretqty", mustRetQty);

        Object srcMustRetQty = customParams.getOrDefault("srcmustretqty", BigDecimal.ZERO);
        this.getModel().setValue("srcmustretqty", srcMustRetQty);

        Object returnType = customParams.getOrDefault("returntype", "");
        this.getModel().setValue("returntype", returnType);

        Object returnReasonId = customParams.getOrDefault("returnreason", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "returnreason", returnReasonId);

        Object isAllowBook = customParams.getOrDefault("isallowbook", true);
        this.getModel().setValue("isallowbook", isAllowBook);
    }

    /**
     * Fills delivery, pickup, contact, install, keeper, owner, stock and status fields. A missing
     * boolean defaults to false and a missing id to 0.
     */
    private void initDeliveryFields(Map<String, Object> customParams) {
        Object isDelivery = customParams.getOrDefault("isdelivery", false);
        this.getModel().setValue("isdelivery", isDelivery);

        Object deliveryTime = customParams.getOrDefault("deliverytime", null);
        this.getModel().setValue("deliverytime", deliveryTime);

        long deliveryModeId = CommonUtil.formatObejctToLong(customParams.getOrDefault("deliverymode", 0L));
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", deliveryModeId);

        Object isSelfPickup = customParams.getOrDefault("isselfpickup", false);
        if (deliveryModeId == 926601071999218688L || deliveryModeId == 926601157210585088L) {
            //如果是客户自提或者厂商自提，不勾自提
            isSelfPickup = false;
        }
        this.getModel().setValue("isselfpickup", isSelfPickup);

        Object selfPickupTime = customParams.getOrDefault("selfpickuptime", null);
        this.getModel().setValue("selfpickuptime", selfPickupTime);

        Object consignee = customParams.getOrDefault("customername", "");
        this.getModel().setValue("customername", consignee);

        Object mobile = customParams.getOrDefault("customerphone", "");
        this.getModel().setValue("customerphone", mobile);

        // The region is set only when non-blank, so the field keeps its default otherwise.
        // updateInvWithDelivery treats blank, "0" and "1000001" alike as no region.
        Object adminDivision = customParams.getOrDefault("admindivisionid", null);
        if (adminDivision != null && StringUtils.isNotBlank(adminDivision.toString())) {
            this.getModel().setValue("admindivisionid", adminDivision);
        }

        Object address = customParams.getOrDefault("customeraddress", "");
        this.getModel().setValue("customeraddress", address);

        Object isInstall = customParams.getOrDefault("isinstall", false);
        this.getModel().setValue("isinstall", isInstall);

        Object installTime = customParams.getOrDefault("installtime", null);
        this.getModel().setValue("installtime", installTime);

        // Keeper and owner types default to bos_org, the same type stockOrgChanged writes when the
        // stock org changes.
        String keeperType = CommonUtil.formatStringToEmpty(customParams.get("keepertype"));
        if (StringUtils.isBlank(keeperType)) {
            keeperType = "bos_org";
        }
        this.getModel().setValue("keepertype", keeperType);

        Object keeperId = customParams.getOrDefault("keeperid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "keeperid", keeperId);

        String ownerType = CommonUtil.formatStringToEmpty(customParams.get("ownertype"));
        if (StringUtils.isBlank(ownerType)) {
            ownerType = "bos_org";
        }
        this.getModel().setValue("ownertype", ownerType);

        Object ownerId = customParams.getOrDefault("ownerid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "ownerid", ownerId);

        Object inventoryOrgId = customParams.getOrDefault("inventoryorgid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "inventoryorgid", inventoryOrgId);

        Object erpStockId = customParams.getOrDefault("erpstockid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "erpstockid", erpStockId);

        Object srcDeliveryId = customParams.getOrDefault("srcdeliveryentryid", 0L);
        this.getModel().setValue("srcdeliveryentryid", srcDeliveryId);

        // A status passed in wins; otherwise one is derived from bill type and sale option.
        long deliveryStatusId = getDeliveryStatusId(customParams);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "shippingstatus", deliveryStatusId);

        Object wbSrcDeliveryStatusId = customParams.getOrDefault("wbsrcdeliverstatus", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "wbsrcdeliverstatus", wbSrcDeliveryStatusId);

        Object srcDeliveryStatusId = customParams.getOrDefault("srcdeliverystatus", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "srcdeliverystatus", srcDeliveryStatusId);
    }

    private void initSupplier(Map<String, Object> customParams) {
        long supplierId = CommonUtil.formatObejctToLong(customParams.getOrDefault("supplier", 0L));
        // Supplier id 0 leaves both supplier and distribution mode untouched.
        if (supplierId != 0L) {
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "supplier", supplierId);
            //有供应商时配送方式为厂商直送
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", 1098521642067513344L);
        }
    }

    /**
     * An explicit unit parameter wins; otherwise the goods' retail unit is used. This relies on
     * goodsid having been set by initItemsFields. Example: unit 0 with goods retail unit 8 gives
     * unit 8; with no goods the unit id is 0.
     */
    private void initSaleUnit(Map<String, Object> customParams) {
        long unitId = CommonUtil.formatObejctToLong(customParams.getOrDefault("unit", 0L));
        DynamicObject goods = (DynamicObject) this.getModel().getValue("goodsid");
        long retailUnitId = DynamicObjectUtils.getPkValue(goods, "retailunit");
        long defUnitId = unitId == 0L ? retailUnitId : unitId;
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "unit", defUnitId);
    }

    /**
     * Sale rows convert the sale quantity into base and stock units. Return and change-return rows
     * keep the converted quantities the parent passed.
     */
    private void initQty(DynamicObject dataEntity, Object saleQty, Map<String, Object> customParams) {
        boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity);
        if (!isChangeReturnOrReturn) {
            initOtherQty(dataEntity, CommonUtil.formatObjectToDecimal(saleQty));
        } else {
            Object baseQty = customParams.getOrDefault("baseunitqty", BigDecimal.ZERO);
            this.getModel().setValue("baseunitqty", baseQty);

            Object stockQty = customParams.getOrDefault("stockunitqty", BigDecimal.ZERO);
            this.getModel().setValue("stockunitqty", stockQty);
        }
    }

    /**
     * New rows (type true) are priced from the price policy and start with discount rate 100.
     * Existing rows restore price, control flag, price type, sale attribute, discount price, real
     * price, discount rate and every amount field passed. For new rows the retail price is written
     * back through setValue, and its form rule is raised from 0, so fields that depend on it are
     * refreshed.
     */
    private void initSaleAmt(DynamicObject dataEntity, Map<String, Object> customParams) {
        Object isCheckPresent = customParams.getOrDefault("ischeckpresent", false);
        this.getModel().setValue("ischeckpresent", isCheckPresent);

        boolean isNew = CommonUtil.formatObjectToBoolean(customParams.getOrDefault("type", false));
        if (isNew) {
            //零售价
            updateRetailPrice(dataEntity);

            BigDecimal sumAmount = CommonUtil.formatObjectToDecimal(customParams.get("sumamount"));
            this.getModel().setValue("sumamount", sumAmount);

            BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(dataEntity, "retailprice");
            this.getModel().setValue("retailprice", retailPrice);

            FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "retailprice", BigDecimal.ZERO, retailPrice, 0);

            this.getModel().setValue("discountrate", 100);
        } else {
            //零售价
            BigDecimal retailPrice = CommonUtil.formatObjectToDecimal(customParams.get("retailprice"));
            this.getModel().setValue("retailprice", retailPrice);

            boolean isControlPrice = CommonUtil.formatObjectToBoolean(customParams.get("iscontrolprice"));
            this.getModel().setValue("iscontrolprice", isControlPrice);

            Object policyTypeName = customParams.getOrDefault("pricetypename", "");
            this.getModel().setValue("pricetypename", policyTypeName);

            //当前价格来源的优先级
            Object policyTypeId = customParams.getOrDefault("priority", 0L);
            this.getModel().setValue("pricetype", policyTypeId);

            Object saleAttr = customParams.getOrDefault("saleattr", 0L);
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "saleattr", saleAttr);

            //核价
            BigDecimal discountPrice = CommonUtil.formatObjectToDecimal(customParams.get("discountprice"));
            this.getModel().setValue("discountprice", discountPrice);

            BigDecimal realPrice = CommonUtil.formatObjectToDecimal(customParams.get("realprice"));
            this.getModel().setValue("realprice", realPrice);

            BigDecimal discountRate = CommonUtil.formatObjectToDecimal(customParams.get("discountrate"));
            this.getModel().setValue("discountrate", discountRate);

            initOtherAmt(dataEntity, customParams);
        }
    }

    /**
     * Copies every AmountProp property of the entity that appears in the parameters. Amount fields
     * not passed keep their defaults, and non-amount properties are ignored, so an added amount
     * field is carried over without changes here.
     */
    private void initOtherAmt(DynamicObject dataEntity, Map<String, Object> customParams) {
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof AmountProp) {
                String key = property.getName();
                if (customParams.containsKey(key)) {
                    Object amt = customParams.getOrDefault(key, BigDecimal.ZERO);
                    this.getModel().setValue(key, amt);
                }
            }
        }
    }

    /**
     * A passed stock type wins. Otherwise retail, reserve, store and unconfirmed conversion bills
     * use the sale-order default from system parameters. Change bills use that default for
     * changeitemtype 1 or 2 with saleoption 1, and the change-defect default otherwise. Every
     * other bill type gets one fixed id.
     */
    private void initStockType(Map<String, Object> customParams) {
        long stockTypeId = CommonUtil.formatObejctToLong(customParams.getOrDefault("channelstocktypeid", 0L));
        if (stockTypeId == 0L) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");

            if (billTypeId == BillTypeEnum.RETAIL.getId()
                    || billTypeId == BillTypeEnum.RESERVE.getId()
                    || billTypeId == BillTypeEnum.STORE.getId()
                    || (billTypeId == BillTypeEnum.CVTSALE.getId() && DynamicObjectUtils.getBoolean(dataEntity, "notconfirm"))) {
                stockTypeId = getDefInvTypeFromAppParam(dataEntity, false);
            } else if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
                String saleOption = DynamicObjectUtils.getString(dataEntity, "saleoption");
                // Example: a change bill with changeitemtype 3, or with saleoption 0, takes the
                // change-defect default through getDefInvTypeFromAppParam(dataEntity, true).
                if ((StringUtils.equals(changeType, "1") || StringUtils.equals(changeType, "2")) && StringUtils.equals(saleOption, "1")) {
                    stockTypeId = getDefInvTypeFromAppParam(dataEntity, false);
                } else {
                    stockTypeId = getDefInvTypeFromAppParam(dataEntity, true);
                }
            } else {
                stockTypeId = 688884005529250816L;
            }
        }
        //设置渠道库存类型
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "channelstocktypeid", stockTypeId);
    }

    /**
     * 初始化销售数量，退货类明细为-1，其余为1
     *
     * @param dataEntity 实体
     */
    private void initSaleQty(DynamicObject dataEntity) {
        // The quantity is written in init mode, so propertyChanged does not fire. saleQtyChanged
        // is then called by hand with old value 0. For a sale row the quantity is 1, and units,
        // amounts, gift value and stock follow. For a return row the quantity is -1, and
        // saleQtyChanged only converts units, because it updates the rest only for positive
        // quantities.
        this.getModel().beginInit();
        BigDecimal saleQty = BigDecimal.ONE;
        if (CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity)) {
            saleQty = BigDecimal.ONE.negate();
        }
        this.getModel().setValue("saleqty", saleQty);
        this.getModel().endInit();
        this.getView().updateView("saleqty");

        // A synthetic change record for row 0 from 0 to the new quantity, so saleQtyChanged can be
        // reused without a real event.
        ChangeData changeData = new ChangeData(0, dataEntity, BigDecimal.ZERO, saleQty);
        saleQtyChanged(dataEntity, changeData);
    }

    /**
     * 按价格政策更新零售价
     *
     * @param dataEntity 实体
     */
    private void updateRetailPrice(DynamicObject dataEntity) {
        // Asks the price policy for goods and barcode; whether the policy is used depends on
        // system parameters for org and branch.
        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        long barCodeId = DynamicObjectUtils.getPkValue(dataEntity, "barcode");
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        boolean isEnablePricePolicy = SystemParamUtil.getisEnablePricePolicy(bizOrgId, branchId);
        Map<String, Object> policyResult = CommonUtils.getRetailPrice(this.getView(), dataEntity, goodsId, barCodeId,
                isEnablePricePolicy);

        BigDecimal retailPrice = CommonUtil.formatObjectToDecimal(policyResult.get("retailprice"));
        boolean isControlPrice = CommonUtil.formatObjectToBoolean(policyResult.get("iscontrolprice"));
        Object policyTypeName = policyResult.get("pricetypename");
        Object policyTypeId = policyResult.get("pricetype");
        Object saleAttr = policyResult.get("saleattr");

        // The retail price is written to the entity directly, so no change handler runs for it.
        // Control flag, price type and sale attribute go through the model.
        dataEntity.set("retailprice", retailPrice);
        this.getView().updateView("retailprice");

        this.getModel().setValue("iscontrolprice", isControlPrice);
        this.getModel().setValue("pricetypename", policyTypeName);
        this.getModel().setValue("pricetype", policyTypeId);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "saleattr", saleAttr);

        // A controlled price locks the iscontrolprice field; an uncontrolled one leaves it
        // editable.
        this.getView().setEnable(!isControlPrice, "iscontrolprice");
    }

    /**
     * 按销售数量换算基本数量和库存数量
     *
     * @param dataEntity 实体
     * @param saleQty    销售数量
     */
    private void initOtherQty(DynamicObject dataEntity, BigDecimal saleQty) {
        // Converts sale units to base units, then base units to stock units, each through
        // UnitConvertHelper. Example: sale quantity 2 in a 12-piece unit with base unit piece
        // gives baseunitqty 24, then stockunitqty in the stock unit.
        long materialId = DynamicObjectUtils.getPkValue(dataEntity, "materielid");
        long unitId = DynamicObjectUtils.getPkValue(dataEntity, "unit");
        long baseUnitId = DynamicObjectUtils.getPkValue(dataEntity, "baseunit");
        // Nothing is converted unless material, unit and base unit are all set; the stock quantity
        // is also skipped when there is no stock unit.
        if (materialId != 0L && unitId != 0L && baseUnitId != 0L) {
            BigDecimal baseQty = UnitConvertHelper.calculateDestQty(saleQty, materialId, unitId, baseUnitId);
            dataEntity.set("baseunitqty", baseQty);
            this.getView().updateView("baseunitqty");

            long stockUnitId = DynamicObjectUtils.getPkValue(dataEntity, "stockunit");
            if (stockUnitId != 0L) {
                BigDecimal stockQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, stockUnitId);
                dataEntity.set("stockunitqty", stockQty);
                this.getView().updateView("stockunitqty");
            }
        }
    }

    //endregion

    //region 事件

    private void saleContentChanged(ChangeData changeData) {
        // Choosing a sale content only sets the barcode here; goods, prices and stock follow from
        // the barcode and goods handling.
        DynamicObject saleContent = (DynamicObject) changeData.getNewValue();
        long barCodeId = DynamicObjectUtils.getPkValue(saleContent, "barcodeid");
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "barcode", barCodeId);
    }

    /**
     * Cascades a new goods. It checks the goods (unless the barcode chose it) and picks a barcode.
     * It reprices, resets the quantity and booking, clears supplier and stock, takes the delivery
     * flag from the goods, and matches stock once at the end. isFromGoods stays true throughout,
     * so nested quantity, delivery and booking handlers skip their own updateInv. A cleared goods
     * (null) does nothing.
     */
    private void goodsChanged(DynamicObject dataEntity, ChangeData changeData) {
        DynamicObject goods = (DynamicObject) changeData.getNewValue();
        //商品相关的字段值互相依托，变更一个就随之变更
        if (goods != null) {
            isFromGoods = true;
            if (!isFromBarcode) {
                boolean isItemsRight = CommonUtils.checkItemsInfo(this, dataEntity, dataEntity, goods);
                if (!isItemsRight) {
                    // The goods is reverted in init mode, so the reset does not re-enter
                    // goodsChanged. isFromGoods must be cleared before returning, or later edits
                    // would never match stock.
                    this.getModel().beginInit();
                    DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsid", 0L);
                    this.getView().updateView("goodsid");
                    this.getModel().endInit();
                    isFromGoods = false;
                    return;
                }
            }

            long goodsId = DynamicObjectUtils.getPkValue(goods);

            setMustInputAboutSerialNumber(dataEntity);

            //修改商品时，取其销售内容中的条码，有则默认取第一个
            if (!isFromBarcode) {
                List<DynamicObject> lstBarCode = getBarCodeByGoodsId(dataEntity);
                if (!CollectionUtils.isEmpty(lstBarCode)) {
                    DynamicObject barCode = lstBarCode.get(0);
                    // Written to the entity directly, so barCodeChanged does not run. The barcode
                    // form rule is raised by hand instead.
                    dataEntity.set("barcode", barCode);
                    long barCodeId = DynamicObjectUtils.getPkValue(barCode);
                    FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "barcode", null, barCodeId, 0);
                }
            }

            //改状态值
            isFromBarcode = false;

            // The model is filled with operation model "1" when the goods has none; updateInv and
            // returnData treat only "0" as joint.
            String operationModel = DynamicObjectUtils.getString(dataEntity, "operationmodel");
            updateOperationModel(operationModel);

            long barCodeId = DynamicObjectUtils.getPkValue(dataEntity, "barcode");
            // Pricing, gift value and the quantity reset run only when a barcode exists; without
            // one, price and quantity stay as they were.
            if (barCodeId != 0L) {
                updateGoodsClass(goodsId);
                //零售价
                long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
                long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
                boolean isEnablePricePolicy = SystemParamUtil.getisEnablePricePolicy(bizOrgId, branchId);
                CommonUtils.setRetailPrice(this.getView(), dataEntity, goodsId, barCodeId, 0, isEnablePricePolicy);
                this.getView().updateView();
                BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(dataEntity, "retailprice");

                FormRuleUtils.raiseFormRules(this.getView(), dataEntity, "retailprice", BigDecimal.ZERO, retailPrice, 0);

                //赠品基准价发生变化时更新赠品价值
                updateGiftValue();

                //初始化销售数量
                initSaleQty(dataEntity);
            }

            // resetIsBook sets booking from the bill type and calls isBookChanged, whose updateInv
            // is skipped because isFromGoods is true.
            resetIsBook(dataEntity);
            this.getView().setEnable(true, "isselfpickup");
            // The supplier is cleared before isdelivery is taken from the goods, so the goods' own
            // delivery flag is the value that remains.
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "supplier", 0L);

            //是否配送,在商品基础资料里被维护
            isNeedInitMode = true;
            // A goods change always allows the mode to be recomputed, whatever the parent passed
            // earlier.
            boolean isDelivery = getIsDelivery(goods);
            this.getModel().setValue("isdelivery", isDelivery);

            //商品变化，清数据
            this.getModel().setValue("inventoryorgid", null);
            // Stock org and stock are cleared so the final updateInv matches them afresh for the
            // new goods.
            this.getModel().setValue("erpstockid", null);

            // The only stock match of the whole cascade; the nested handlers skipped theirs
            // because isFromGoods was still true.
            updateInv(dataEntity, "");
            isFromGoods = false;
        }
    }

    /**
     * Checks the barcode's item, then sets goodsid with isFromBarcode true, so goodsChanged keeps
     * this barcode instead of choosing one. A failed check clears barcode directly on the entity,
     * which does not re-enter this handler.
     */
    private void barCodeChanged(DynamicObject dataEntity, ChangeData changeData) {
        DynamicObject barCode = (DynamicObject) changeData.getNewValue();
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(barCode, "item");
        boolean isItemsRight = CommonUtils.checkItemsInfo(this, dataEntity, dataEntity, goods);
        if (!isItemsRight) {
            dataEntity.set("barcode", null);
            return;
        }
        // Reset straight after the goods write, so a later goods edit by the user is checked and
        // gets its own barcode.
        isFromBarcode = true;
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsid", goodsId);
        isFromBarcode = false;
    }

    /**
     * The sale department follows the saler via CommonUtils.getDeptObj; clearing the saler sets
     * department id 0.
     */
    private void salerChanged(ChangeData changeData) {
        DynamicObject saler = (DynamicObject) changeData.getNewValue();
        long deptId = 0L;
        if (!ObjectUtils.isEmpty(saler)) {
            DynamicObject dept = (DynamicObject) CommonUtils.getDeptObj(saler);
            deptId = DynamicObjectUtils.getPkValue(dept);
        }

        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "saledepartment", deptId);
    }

    /**
     * Units are always converted. Amounts, gift value and the stock rematch happen only for a
     * positive quantity, so 0 and the negative quantities of return rows only update base and
     * stock quantities.
     */
    private void saleQtyChanged(DynamicObject dataEntity, ChangeData changeData) {
        BigDecimal saleQty = CommonUtil.formatObjectToDecimal(changeData.getNewValue());
        initOtherQty(dataEntity, saleQty);
        // Example: changing 2 to 3 with gift price 10 sets giftvalue 30 and, outside a goods
        // change, rematches stock for 3.
        if (saleQty.compareTo(BigDecimal.ZERO) > 0) {
            updateAmtByQty(dataEntity, saleQty);
            updateGiftValue(dataEntity, saleQty);
            isNeedInitMode = true;
            if (!isFromGoods) {
                updateInv(dataEntity, "");
            }
        }
    }

    /**
     * Fields that affect amounts set isCalculateAmt. deposit, depositscale, finalpayment and
     * finalpaymentscale first read the page cache under PageCache_ plus the key. A non-blank
     * cached value postpones recalculation until confirmCallBack handles the prompt answer.
     */
    private void amtPropertyChanged(DynamicObject dataEntity, ChangeData changeData, String fieldKey) {
        BigDecimal newValue = CommonUtil.formatObjectToDecimal(changeData.getNewValue());

        String oldChangeValue = "";
        boolean isCalculateAmt = false;

        // saleqty and isbook run their own cascades before the amounts are recomputed below;
        // deposit also recomputes the booking payment type.
        switch (fieldKey) {
            case "saleqty":
                isCalculateAmt = true;
                saleQtyChanged(dataEntity, changeData);
                break;
            case "deposit":
                oldChangeValue = this.getPageCache().get("PageCache_" + fieldKey);
                isCalculateAmt = true;
                depositChanged(dataEntity, changeData);
                break;
            case "finalpayment":
            case "finalpaymentscale":
            case "depositscale":
                oldChangeValue = this.getPageCache().get("PageCache_" + fieldKey);
                isCalculateAmt = true;
                break;
            case "isbook":
                isCalculateAmt = true;
                isBookChanged(dataEntity, changeData);
                break;
            case "discountprice":
            case "discountrate":
            case "manualdiscount":
            case "promotiondiscount":
            case "coupondiscount":
            case "integraldistamount":
            case "expectfinalamount":
            case "notincomedisamount":
            case "stddiscountamount":
            case "giftdiscountamount":
            case "ticketshareamount":
                isCalculateAmt = true;
                break;
            default:
                break;
        }

        // Example: a deposit edit with no cached old value recomputes at once; with a cached old
        // value nothing is recomputed here. saleqty recomputes by quantity, and every other field
        // goes through updateAmt with its new value.
        if (isCalculateAmt && StringUtils.isBlank(oldChangeValue)) {
            if (StringUtils.equals(fieldKey, "saleqty")) {
                //调用数量金额更新方法
                updateAmtByQty(dataEntity, newValue);
            } else {
                updateAmt(dataEntity, fieldKey, newValue);
            }
            this.getView().updateView();
        }
    }

    /**
     * Stock org and stock changes run their own cascades and do not rematch here; stockChanged
     * calls updateInv itself. The delivery flag, stock type, delivery time and region rematch
     * unless a goods change is under way, and they first set isNeedInitMode so the mode is
     * recomputed.
     */
    private void invPropertyChanged(DynamicObject dataEntity, ChangeData changeData, String fieldKey) {
        boolean isUpdateInv = false;
        switch (fieldKey) {
            case "isdelivery":
                isUpdateInv = true;
                isDeliveryChanged(dataEntity, changeData);
                break;
            case "inventoryorgid":
                invOrgChanged(dataEntity, changeData);
                break;
            case "erpstockid":
                stockChanged(dataEntity, changeData);
                break;
            case "channelstocktypeid":
                isUpdateInv = true;
                stockTypeChanged(dataEntity);
                break;
            case "deliverytime":
            case "admindivisionid":
                isUpdateInv = true;
                break;
            default:
                break;
        }

        // The field key is passed on, so a deliverytime or channelstocktypeid change on a booked
        // or joint row, with mode and stock already set, leaves the mode alone.
        if (isUpdateInv && !isFromGoods) {
            isNeedInitMode = true;
            //调用获取可销库存列表的方法
            updateInv(dataEntity, fieldKey);
        }

        // Enablement of the self-pickup time is refreshed after the rematch, so it reads the final
        // isdelivery.
        if (StringUtils.equals(fieldKey, "isdelivery")) {
            //判断是否是到店自提。到店自提则不必控制 自提时间这个字段，否则强制录入
            setEnableAboutSelf(dataEntity);
        }
    }

    /**
     * Unwraps the checkbox value; the boolean overload is also called directly by resetIsBook.
     */
    private void isBookChanged(DynamicObject dataEntity, ChangeData changeData) {
        boolean isBook = CommonUtil.formatObjectToBoolean(changeData.getNewValue());
        isBookChanged(dataEntity, isBook);
    }

    /**
     * Turning booking on clears the over-sale fields, forces booktype "1" and makes the booking
     * fields required; turning it off only drops that requirement. The serial requirement is then
     * re-evaluated, because booked rows never need a serial.
     */
    private void isBookChanged(DynamicObject dataEntity, boolean isBook) {
        if (isBook) {
            //开预订时清理超销信息
            clearOverSaleFields(dataEntity);
            //直接赋值“预定”
            dataEntity.set("booktype", "1");

            this.getView().updateView("booktype");

            setMustInputAboutBook(dataEntity, true);
        } else {
            setMustInputAboutBook(dataEntity, false);
        }

        // The serial rule reads isbook from the entity, which already holds the new value at this
        // point.
        setMustInputAboutSerialNumber(dataEntity);
        boolean isBookNeedInv = checkModeAndStock(dataEntity);

        // Stock is rematched when booking is off, or when booking is on but mode or stock is still
        // missing. Example: booking on with mode and stock set gives isBookNeedInv false, so there
        // is no rematch.
        if (!isBook || isBookNeedInv) {
            if (!isFromGoods) {
                isNeedInitMode = true;
                //调用库存查询的方法
                updateInv(dataEntity, "");
            }
        }
    }

    /**
     * Only booked rows get a payment type; the deposit is compared with the stored balance amount.
     */
    private void depositChanged(DynamicObject dataEntity, ChangeData changeData) {
        //复选框是否勾选，如果勾选了则再对付款方式进行赋值
        boolean isBook = DynamicObjectUtils.getBoolean(dataEntity, "isbook");
        if (!isBook) {
            return;
        }
        BigDecimal newDeposit = CommonUtil.formatObjectToDecimal(changeData.getNewValue());
        // Example: balance 500 and deposit 500 set bookpaytype "0"; deposit 200 sets "1".
        BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "balamount");

        //如果定金与余款相等则付款方式为全款
        if (newDeposit.compareTo(balAmount) == 0) {
            this.getModel().setValue("bookpaytype", "0");
        } else {
            this.getModel().setValue("bookpaytype", "1");
        }
    }

    /**
     * Passes the new org, which may be null, to the shared keeper and owner cascade.
     */
    private void invOrgChanged(DynamicObject dataEntity, ChangeData changeData) {
        DynamicObject stockOrg = (DynamicObject) changeData.getNewValue();
        //库存组织改变时联动库管员、货主
        stockOrgChanged(dataEntity, stockOrg);
    }

    /**
     * When self pickup is off, the stock becomes required as soon as an org is set; when self
     * pickup is on, the requirement is left unchanged.
     */
    private void stockOrgChanged(DynamicObject dataEntity, DynamicObject stockOrg) {
        boolean isSelfPickup = DynamicObjectUtils.getBoolean(dataEntity, "isselfpickup");
        //自提时不强制控制库存组织、仓库录入
        if (!isSelfPickup) {
            setMustInputAboutStock(stockOrg);
        }

        //库管员。取库存组织本身
        dataEntity.set("keepertype", "bos_org");
        // Keeper and owner are written straight to the entity, so no change handlers run; one
        // updateView refreshes them.
        dataEntity.set("keeperid", stockOrg);

        //货主。取库存组织的默认货主
        dataEntity.set("ownertype", "bos_org");
        // Owner is the stock org's default owner from InventoryUtils, looked up by the org's id.
        long stockOrgId = DynamicObjectUtils.getPkValue(stockOrg);
        dataEntity.set("ownerid", InventoryUtils.getDefaultOwner(stockOrgId));

        // The serial number is cleared through the model after the refresh, so serialNumberChanged
        // also drops the serial record and lot number when the value changes.
        this.getView().updateView();

        //库存组织变化时，串号信息肯定也要做清理
        this.getModel().setValue("deliveryserialnumber", null);
    }

    public void stockChanged(DynamicObject dataEntity, ChangeData changeData) {
        // data holds the result of the last stock match, written by updateInvWithDelivery or
        // updateInvWithoutDelivery. It is cleared first because that result described the previous
        // stock.
        getModel().setValue("data", null);
        DynamicObject stock = (DynamicObject) changeData.getNewValue();

        // A cleared stock only resets the over-sale fields. No business org also stops here,
        // without matching.
        if (stock == null) {
            clearOverSaleFields(dataEntity);
            return;
        }
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        if (bizOrgId == 0L) {
            return;
        }
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        String invQueryRange = SystemParamUtil.getInvQueryRange(bizOrgId, branchId);
        // Stock orgs allowed for the business org under the branch's inventory query range
        // parameter.
        List<Long> invOrgIds = InventoryUtils.getInvOrgIds(bizOrgId, invQueryRange);
        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");

        long stockId = DynamicObjectUtils.getPkValue(stock);
        List<Long> invOrgIdsByStock = InventoryUtils.getInvOrgIdsByStock(stockId);

        // retainAll keeps, in their original order, only the allowed orgs that also own this
        // stock. Example: allowed [A, B, C] and stock orgs [C, B] leave [B, C], so B is chosen. An
        // empty intersection changes nothing and does not rematch.
        invOrgIds.retainAll(invOrgIdsByStock);

        if (!CollectionUtils.isEmpty(invOrgIds)) {
            long stockOrgId = invOrgIds.get(0);
            if (stockOrgId != invOrgId) {
                // Setting the org through the model fires invOrgChanged, which refreshes keeper,
                // owner and serial number.
                this.getModel().setValue("inventoryorgid", stockOrgId);
            }
            isNeedInitMode = true;
            //调用获取可用库存的方法
            updateInv(dataEntity, "erpstockid");
        }
    }

    /**
     * Reprices after a stock type change only for unconfirmed conversion bills, change bills with
     * saleoption other than "0" and changeitemtype "2", and all other bill types except returns.
     * Repricing also requires the price policy to be enabled for org and branch. The gift value
     * and retail price are recomputed, and the new retail price also becomes the discount price.
     */
    public void stockTypeChanged(DynamicObject dataEntity) {
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
            if (!isNotConfirm) {
                return;
            }
        } else if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            String saleOption = DynamicObjectUtils.getString(dataEntity, "saleoption");
            if (StringUtils.equals(saleOption, "0")) {
                return;
            }
            String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            if (!StringUtils.equals(changeType, "2")) {
                return;
            }
        } else if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return;
        }

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // With the price policy off, stock type has no effect on price and nothing is recomputed.
        boolean isEnablePricePolicy = SystemParamUtil.getisEnablePricePolicy(orgId, branchId);
        if (!isEnablePricePolicy) {
            return;
        }

        //赠品基准价发生变化时更新赠品价值
        updateGiftValue();

        //库存类型变化时零售价自然变化
        updateRetailPrice(dataEntity);
        // The discount price goes through the model, so amtPropertyChanged recomputes the amounts
        // from it.
        BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(dataEntity, "retailprice");
        this.getModel().setValue("discountprice", retailPrice);
    }

    /**
     * No supplier makes delivery editable again, clears the mode and turns delivery off. With a
     * supplier, delivery is forced on and locked, the delivery contact fields become editable, and
     * self pickup is locked for operation model "0".
     */
    private void supplierChanged(DynamicObject dataEntity, ChangeData changeData) {
        DynamicObject supplier = (DynamicObject) changeData.getNewValue();
        // ObjectUtils.isEmpty treats a null supplier as cleared.
        if (ObjectUtils.isEmpty(supplier)) {
            getView().setEnable(true, "isdelivery");
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", 0L);
            this.getModel().setValue("isdelivery", false);
        } else {
            // The same mode id that initSupplier sets for supplier rows; updateInv, checkInventory
            // and returnData all single it out.
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", 1098521642067513344L);
            this.getModel().setValue("isdelivery", true);
            getView().setEnable(false, "isdelivery");
            getView().setEnable(true, "deliverytime", "customername", "customerphone", "admindivisionid", "customeraddress");

            String operationModel = DynamicObjectUtils.getString(dataEntity, "operationmodel");
            if (StringUtils.equals(operationModel, "0")) {
                getView().setEnable(false, "isselfpickup");
            } else {
                getView().setEnable(true, "isselfpickup");
            }

            long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
            long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
            long supplierId = DynamicObjectUtils.getPkValue(dataEntity, "supplier");
            // The first retail chain found for goods, branch and supplier supplies the stock org
            // and warehouse; with no chain, both stay as they were.
            List<Long> list = RetailChainHelper.queryRetailChain(goodsId, branchId, supplierId);
            if (!CollectionUtils.isEmpty(list)) {
                DynamicObject retailChain = BusinessDataServiceHelper.loadSingle(list.get(0), "ocdbd_retailchain");

                long purOrgId = DynamicObjectUtils.getPkValue(retailChain, "purchaseorg");
                long invOrgId = DynamicObjectUtils.getPkValue(retailChain, "inventoryorgid");
                // A chain without its own stock org falls back to the default stock org of its
                // purchase org.
                if (invOrgId == 0L) {
                    invOrgId = InventoryUtils.getDefaultInvOrgIdByPur(purOrgId);
                }
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "inventoryorgid", invOrgId);

                long erpStockId = DynamicObjectUtils.getPkValue(retailChain, "warehouse");
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "erpstockid", erpStockId);
            }
        }

    }

    /**
     * Makes the delivery contact fields required or optional and re-evaluates the serial rule.
     * Ticking delivery clears the pickup time, stock org, stock, keeper and owner, and unticks
     * self pickup. Unticking delivery clears the delivery time and, when self pickup is also off,
     * clears the stock information too.
     */
    private void isDeliveryChanged(DynamicObject dataEntity, ChangeData changeData) {
        boolean isDelivery;
        isDelivery = CommonUtil.formatObjectToBoolean(changeData.getNewValue());

        //物流信息是否必填
        isFromDelivery = true;
        // Passes the raw new value; setMustInputAboutDelivery converts it to a boolean itself.
        setMustInputAboutDelivery(changeData.getNewValue());

        setMustInputAboutSerialNumber(dataEntity);

        // The stock information is cleared before self pickup is unticked, so the
        // isSelfPickupChanged that may follow sees empty stock.
        if (isDelivery) {
            //勾送货时，清理自提时间
            this.getModel().setValue("selfpickuptime", null);
            //同时勾送货，自提不能同时勾上，并“清空”库管、货主字段值
            clearInventoryInfo(dataEntity);

            this.getModel().setValue("isselfpickup", false);
        } else {
            //取消勾送货时，清除配送时间
            this.getModel().setValue("deliverytime", null);

            // With self pickup still on, the stock org and stock it chose are kept.
            boolean isSelfPickup = DynamicObjectUtils.getBoolean(dataEntity, "isselfpickup");
            if (!isSelfPickup) {
                clearInventoryInfo(dataEntity);
            }
        }
    }

    /**
     * Ticking self pickup while delivery is on unticks delivery, whose handler clears the stock
     * data, and then picks a local mode. Without delivery it rematches stock, unless
     * isFromDelivery is set. Unticking rematches when delivery is off, or clears the pickup time
     * when delivery is on, and then re-evaluates the stock requirement from the current org.
     */
    private void isSelfPickupChanged(DynamicObject dataEntity, ChangeData changeData) {
        boolean isSelfPickup = CommonUtil.formatObjectToBoolean(changeData.getNewValue());
        setMustInputAboutSelfPickup(isSelfPickup);
        setMustInputAboutSerialNumber(dataEntity);

        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
        // isNeedInitMode is set first, so the mode choice below actually runs instead of being
        // skipped.
        if (isSelfPickup) {
            isNeedInitMode = true;
            if (isDelivery) {
                this.getModel().setValue("isdelivery", false);
                // updateModeWithoutRule acts only because isNeedInitMode was set just above; it
                // chooses the self-pickup mode and fills default stock.
                updateModeWithoutRule(dataEntity);
            } else {
                if (!isFromDelivery) {
                    //调用获取可销库存列表的方法
                    updateInv(dataEntity, "");
                }
            }
        } else {
            // Example: unticking self pickup with delivery off rematches stock through the full
            // path; with delivery on it only clears the pickup time.
            if (!isDelivery) {
                isNeedInitMode = true;
                //自提改为不自提，需调取库存
                updateInv(dataEntity, "");
            } else {
                dataEntity.set("selfpickuptime", null);
                this.getView().updateView("selfpickuptime");
            }

            DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
            setMustInputAboutStock(stockOrg);
        }

        setEnableAboutSelf(dataEntity);
    }

    /**
     * Blanking the serial number also drops the serial record and lot number that closedCallBack
     * stored with it.
     */
    private void serialNumberChanged(ChangeData changeData) {
        String newValue = CommonUtil.formatStringToEmpty(changeData.getNewValue());
        if (StringUtils.isBlank(newValue)) {
            getModel().setValue("snmainfile", null);
            getModel().setValue("deliverylotnum", null);
        }
    }

    //endregion

    //region 界面控制

    private void setMustInput() {
        // Recomputes every group of required fields from the bound values after binding.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        Object isDelivery = DynamicObjectUtils.get(dataEntity, "isdelivery");
        setMustInputAboutDelivery(isDelivery);

        Object isInstall = DynamicObjectUtils.get(dataEntity, "isinstall");
        setMustInputAboutInstall(isInstall);

        Object isBook = DynamicObjectUtils.get(dataEntity, "isbook");
        setMustInputAboutBook(dataEntity, isBook);

        Object isSelfPickup = this.getModel().getValue("isselfpickup");
        setMustInputAboutSelfPickup(isSelfPickup);

        Object invOrg = this.getModel().getValue("inventoryorgid");
        setMustInputAboutStock(invOrg);

        setMustInputAboutSerialNumber(dataEntity);

        // Distribution mode is always required, whatever the other flags say.
        FormViewUtil.setMustInput(this.getView(), true, new String[]{"distributionmode"});
    }

    /**
     * Ticking delivery makes region, address, delivery time, contact name and phone required;
     * unticking removes the requirement.
     */
    private void setMustInputAboutDelivery(Object value) {
        boolean isDelivery = CommonUtil.formatObjectToBoolean(value);
        FormViewUtil.setMustInput(isDelivery, this.getView(),
                new String[]{"admindivisionid", "customeraddress", "deliverytime", "customername", "customerphone"});
    }

    /**
     * installtime is required exactly while isinstall is ticked.
     */
    private void setMustInputAboutInstall(Object value) {
        boolean isInstall = CommonUtil.formatObjectToBoolean(value);
        FormViewUtil.setMustInput(isInstall, this.getView(), new String[]{"installtime"});
    }

    /**
     * Self pickup requires both the pickup time and the stock org.
     */
    private void setMustInputAboutSelfPickup(Object value) {
        boolean isSelfPickup = CommonUtil.formatObjectToBoolean(value);
        FormViewUtil.setMustInput(isSelfPickup, this.getView(), new String[]{"selfpickuptime", "inventoryorgid"});
    }

    /**
     * Return bills leave the booking requirements as they were; the value is not applied for them.
     */
    private void setMustInputAboutBook(DynamicObject dataEntity, Object value) {
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return;
        }
        boolean isBook = CommonUtil.formatObjectToBoolean(value);
        FormViewUtil.setMustInput(isBook, this.getView(), new String[]{"expecttakeorderdate", "booktype"});
    }

    /**
     * Example: org set makes erpstockid required; org cleared makes it optional.
     */
    private void setMustInputAboutStock(Object value) {
        //录入了库存组织时仓库必录
        boolean invOrgIsBlank = ObjectUtils.isEmpty(value);
        FormViewUtil.setMustInput(!invOrgIsBlank, this.getView(), new String[]{"erpstockid"});
    }

    /**
     * Example: a serial-enabled material with no delivery, no self pickup and no booking makes the
     * serial required. Turning on any one of those three makes it optional.
     */
    private void setMustInputAboutSerialNumber(DynamicObject dataEntity) {
        DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(dataEntity, "materialinv");
        boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
        boolean isSelfPickup = DynamicObjectUtils.getBoolean(dataEntity, "isselfpickup");
        boolean isBook = DynamicObjectUtils.getBoolean(dataEntity, "isbook");
        //启用序列号且现场提货的非预订商品，串号必录
        boolean isSerialNumberMustInput = isEnableSerial && !isDelivery && !isSelfPickup && !isBook;

        // Rows with saleoption "0" return before the rule is applied, so their serial requirement
        // stays as it was.
        String saleOption = dataEntity.getString("saleoption");
        if (StringUtils.equals(saleOption, "0")) {
            return;
        }
        FormViewUtil.setMustInput(isSerialNumberMustInput, this.getView(), new String[]{"deliveryserialnumber"});
    }

    /**
     * Sets which fields can be edited after binding: booking, delivery, self pickup, pickup time
     * and the price-control flag.
     */
    private void setEnable() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        setEnableAboutIsBook(billTypeId);

        // A supplier locks isdelivery, matching supplierChanged, which forces delivery on.
        DynamicObject supplier = DynamicObjectUtils.getDynamicObject(dataEntity, "supplier");
        this.getView().setEnable(supplier == null, "isdelivery");

        String operationModel = DynamicObjectUtils.getString(dataEntity, "operationmodel");
        // Self pickup is locked only for a supplier row with operation model "0"; otherwise it
        // stays editable.
        if (supplier != null && StringUtils.equals(operationModel, "0")) {
            this.getView().setEnable(false, "isselfpickup");
        } else {
            this.getView().setEnable(true, "isselfpickup");
        }

        setEnableAboutSelf(dataEntity);

        // iscontrolprice can be edited only while it is false.
        boolean isControlPrice = DynamicObjectUtils.getBoolean(dataEntity, "iscontrolprice");
        this.getView().setEnable(!isControlPrice, "iscontrolprice");
    }

    /**
     * Booking can be toggled on every bill type except conversion and reserve.
     */
    private void setEnableAboutIsBook(long billTypeId) {
        if (billTypeId != BillTypeEnum.CVTSALE.getId() && billTypeId != BillTypeEnum.RESERVE.getId()) {
            this.getView().setEnable(true, "isbook");
        } else {
            this.getView().setEnable(false, "isbook");
        }
    }

    /**
     * Pickup time is editable only without delivery, and required only with self pickup.
     */
    private void setEnableAboutSelf(DynamicObject dataEntity) {
        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
        this.getView().setEnable(!isDelivery, "selfpickuptime");

        boolean isSelfPickUp = DynamicObjectUtils.getBoolean(dataEntity, "isselfpickup");
        FormViewUtil.setMustInput(isSelfPickUp, this.getView(), new String[]{"selfpickuptime"});
    }

    private void setVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        // The BAR_RAN toolbar item is shown only for retail, store and reserve bills and hidden
        // for all others.
        if (billTypeId != BillTypeEnum.RETAIL.getId() && billTypeId != BillTypeEnum.STORE.getId()
                && billTypeId != BillTypeEnum.RESERVE.getId()) {
            this.getView().setVisible(false, BAR_RAN);
        } else {
            this.getView().setVisible(true, BAR_RAN);
        }
    }

    //endregion

    //region F7过滤

    public void beforeSaleContentF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        // Branch and business org are required; without them the lookup is cancelled with a tip.
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        if (branchId == 0L || bizOrgId == 0L) {
            NotificationUtil.showDefaultTipNotify("开单门店或业务组织异常。", this.getView());
            e.setCancel(true);
            return;
        }

        // With per-user sale scopes on, the saler's system user and the sale department must be
        // set first, otherwise the lookup is cancelled.
        boolean isEnableUserScopes = SystemParamUtil.getIsEnableUserScopes(bizOrgId, branchId);
        if (isEnableUserScopes) {
            DynamicObject saler = DynamicObjectUtils.getDynamicObject(dataEntity, "goodssaler");
            long salerId = DynamicObjectUtils.getPkValue(saler, "sysuser");

            long saleDeptId = DynamicObjectUtils.getPkValue(dataEntity, "saledepartment");

            if (salerId == 0L || saleDeptId == 0L) {
                NotificationUtil.showDefaultTipNotify("该业务组织启用了人员可销范围控制，请先录入销售员和销售部门信息。", this.getView());
                e.setCancel(true);
                return;
            }
        }

        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");

        Map<String, Object> customParams = new HashMap<>(3);
        customParams.put("channelid", branchId);
        customParams.put("currencyid", currencyId);

        // Switches the lookup to the goods list form over sale contents: single select, no
        // approval filter, filter panels hidden, title shown.
        ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
        parameter.setBillFormId("ocpos_salecontent");
        parameter.setCustomParams(customParams);
        parameter.setCaption("商品列表");
        parameter.setFormId("ocpos_goods_listf7");
        parameter.setMultiSelect(false);
        parameter.setShowApproved(false);
        parameter.setShowFilter(false);
        parameter.setShowQuickFilter(false);
        parameter.setShowTitle(true);

        // Sale contents are limited by branch and currency; getBarCodeByGoodsId uses the same
        // filter.
        QFilter filter = PosItemUtil.getSaleContentFilter(branchId, currencyId, "");
        ListFilterParameter filterParameter = new ListFilterParameter(Collections.singletonList(filter), null);
        parameter.setListFilterParameter(filterParameter);
    }

    /**
     * Same preconditions as the sale-content lookup. Saler and department ids stay 0 when user
     * scopes are off, and SaleOrderItemF7Filter builds the goods or barcode filter according to
     * key, also given the current goods id.
     */
    private void beforeItemsInfoF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity, String key) {
        IFormView view = this.getView();
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        if (branchId == 0L || orgId == 0L) {
            NotificationUtil.showDefaultTipNotify("开单门店或业务组织异常。", view);
            e.setCancel(true);
            return;
        }
        boolean isEnableUserScopes = SystemParamUtil.getIsEnableUserScopes(orgId, branchId);

        long saleManId = 0L;
        long saleDeptId = 0L;

        if (isEnableUserScopes) {
            DynamicObject saler = DynamicObjectUtils.getDynamicObject(dataEntity, "goodssaler");
            saleManId = DynamicObjectUtils.getPkValue(saler, "sysuser");

            saleDeptId = DynamicObjectUtils.getPkValue(dataEntity, "saledepartment");

            if (saleManId == 0L || saleDeptId == 0L) {
                NotificationUtil.showDefaultTipNotify("该业务组织启用了人员可销范围控制，请先录入销售员和销售部门信息。", view);
                e.setCancel(true);
                return;
            }
        }
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        SaleOrderItemF7Filter.beforeItemF7Filter(e, view, orgId, branchId, currencyId, key, isEnableUserScopes,
                saleDeptId, saleManId, goodsId);
    }

    /**
     * Salers are limited to the current branch; a missing branch cancels the lookup.
     */
    private void beforeSalerF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        if (branchId == 0L) {
            NotificationUtil.showDefaultTipNotify("开门门店异常。", this.getView());
            e.setCancel(true);
            return;
        }

        QFilter filter = F7Util.getSalerFilter(branchId);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * Departments are filtered by the chosen saler, so a saler must be picked before a department.
     */
    private void beforeSaleDeptF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        DynamicObject saler = DynamicObjectUtils.getDynamicObject(dataEntity, "goodssaler");

        if (saler == null) {
            NotificationUtil.showDefaultTipNotify("请先录入销售员信息。", this.getView());
            e.setCancel(true);
            return;
        }

        QFilter filter = F7Util.getSaleDeptFilter(saler);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * Offers stock orgs for the business org within the branch's inventory query range.
     */
    private void beforeInvOrgF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        if (orgId == 0L || branchId == 0L) {
            NotificationUtil.showDefaultTipNotify("业务组织或开单门店异常。", this.getView());
            e.setCancel(true);
            return;
        }

        String invQueryRange = SystemParamUtil.getInvQueryRange(orgId, branchId);
        long stockId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");
        QFilter filter;
        // Without a stock, every org in range is offered; with a stock, only orgs that are in
        // range and also own that stock, the same intersection stockChanged uses. An empty
        // intersection gives an in-filter over an empty list.
        if (stockId == 0L) {
            filter = F7Util.getStockOrgFilter(orgId, invQueryRange);
        } else {
            List<Long> invOrgIds = InventoryUtils.getInvOrgIds(orgId, invQueryRange);
            List<Long> invOrgIdsByStock = InventoryUtils.getInvOrgIdsByStock(stockId);

            invOrgIds.retainAll(invOrgIdsByStock);

            filter = new QFilter("id", "in", invOrgIds);
        }

        F7Utils.addF7Filter(e, filter);
    }

    private void beforeErpStockF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        if (orgId == 0L || branchId == 0L) {
            NotificationUtil.showDefaultTipNotify("业务组织或开单门店异常。", this.getView());
            e.setCancel(true);
            return;
        }
        String invQueryRange = SystemParamUtil.getInvQueryRange(orgId, branchId);
        // An empty org list cancels the lookup before the warehouse service is called.
        List<Long> invOrgIds = InventoryUtils.getInvOrgIds(orgId, invQueryRange);
        if (CollectionUtils.isEmpty(invOrgIds)) {
            NotificationUtil.showDefaultTipNotify("库存组织查询异常。", this.getView());
            e.setCancel(true);
            return;
        }

        log.info("库存组织id集合：" + JSONObject.toJSONString(invOrgIds));

        // Warehouses set up for any of those stock orgs, fetched through the scmc/im
        // IWareHouseService; the lookup then shows only those ids.
        List<Long> lstStockId = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im"
                , "IWareHouseService", "getAllSetupWarehouseIDs", new Object[]{invOrgIds});

        log.info("仓库id集合：" + JSONObject.toJSONString(lstStockId));

        QFilter filter = new QFilter("id", "in", lstStockId);
        F7Utils.addF7Filter(e, filter);
    }

    /**
     * Suppliers are those the retail chain lists for the current goods and branch.
     */
    private void beforeSupplierF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        List<Long> supplierIds = RetailChainHelper.queryFranChiser(goodsId, branchId);
        QFilter filter = new QFilter("id", "in", supplierIds);
        F7Utils.addF7Filter(e, filter);
    }

    //endregion

    //region 迁移

    /**
     * 未录入库存组织或仓库时，取门店默认发货渠道仓库
     *
     * @param dataEntity 实体
     */
    private boolean initInvWithoutDelivery(DynamicObject dataEntity) {
        // Fills stock org and stock from the branch's default channel stock when either is
        // missing. It returns false with a tip when that stock, its org or its warehouse is
        // absent, and true otherwise, including when both were already set.
        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
        long stockId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");

        if (invOrgId == 0L || stockId == 0L) {
            DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");
            DynamicObject stock = InventoryUtils.getDefaultChannelStock(branch);
            DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(stock, "erpstockorgid");
            DynamicObject erpStock = DynamicObjectUtils.getDynamicObject(stock, "erpwarehouseid");

            // Nothing is written when any part of the default is missing, so a partly filled
            // default never reaches the row.
            if (stock == null || stockOrg == null || erpStock == null) {
                NotificationUtil.showDefaultTipNotify("当前门店未找到默认发货渠道仓库，请先维护或是直接录入库存组织和仓库。", this.getView());
                return false;
            }

            // Values go straight onto the entity, so no change handlers run; the delivering branch
            // and channel stock are recorded as well.
            dataEntity.set("deliverdeliverybranchid", branch);
            dataEntity.set("deliverstockid", stock);
            dataEntity.set("inventoryorgid", stockOrg);
            dataEntity.set("erpstockid", erpStock);

            this.getView().updateView();

            long stockOrgId = DynamicObjectUtils.getPkValue(stockOrg);
            // stockOrgChanged is called by hand because the entity write raised no event. Example:
            // previous org 0 and default org 7 differ, so keeper and owner are refreshed and the
            // serial number is cleared.
            if (stockOrgId != invOrgId) {
                stockOrgChanged(dataEntity, stockOrg);
            }
        }
        return true;
    }

    /**
     * 检查销售数量范围
     *
     * @param dataEntity 实体
     * @param saleQty    销售数量
     */
    private boolean checkQtyScope(DynamicObject dataEntity, BigDecimal saleQty) {
        // Sale rows need a positive quantity, and confirmed conversion bills (notconfirm false)
        // may not exceed srcmustretqty in absolute value when that limit is positive.
        boolean isReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity);

        if (!isReturn) {
            if (saleQty.compareTo(BigDecimal.ZERO) <= 0) {
                NotificationUtil.showDefaultTipNotify("销售数量必须大于0。", this.getView());
                return false;
            }

            long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
            boolean notConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
            if (billTypeId == BillTypeEnum.CVTSALE.getId() && !notConfirm) {
                BigDecimal srcMustRetQty = DynamicObjectUtils.getBigDecimal(dataEntity, "srcmustretqty");
                // Example: srcmustretqty 5 with quantity 6 is rejected; srcmustretqty 0 sets no
                // upper limit.
                if (srcMustRetQty.compareTo(BigDecimal.ZERO) > 0 && saleQty.abs().compareTo(srcMustRetQty) > 0) {
                    String strMustQty = srcMustRetQty.stripTrailingZeros().toPlainString();
                    NotificationUtil.showDefaultTipNotify(String.format("转销数量应为正数, 且最多可转销%s。", strMustQty), this.getView());
                    return false;
                }
            }
        } else {
            // Return rows need a negative quantity, within mustretqty, which may be stored as
            // either a positive or a negative number.
            if (saleQty.compareTo(BigDecimal.ZERO) >= 0) {
                NotificationUtil.showDefaultTipNotify("销售数量必须小于0。", this.getView());
                return false;
            }

            BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(dataEntity, "mustretqty");
            // Example: mustretqty 3 with quantity -4 fails (abs 4 > 3); mustretqty -3 with
            // quantity -4 fails (-4 < -3); quantity -2 passes both.
            boolean isPositive = mustRetQty.compareTo(BigDecimal.ZERO) > 0 && saleQty.abs().compareTo(mustRetQty) > 0;
            boolean isNegative = mustRetQty.compareTo(BigDecimal.ZERO) < 0 && saleQty.compareTo(mustRetQty) < 0;
            if (isPositive || isNegative) {
                String strMustQty = mustRetQty.abs().stripTrailingZeros().toPlainString();
                NotificationUtil.showDefaultTipNotify(String.format("退货数量应为负数, 且最多可退%s。", strMustQty), this.getView());
                return false;
            }
        }
        return true;
    }

    /**
     * 检查厂商直送或负卖商品的批号，启用批号且未录入时生成批号
     *
     * @param dataEntity   实体
     * @param isNegative   是否负卖
     * @param isPresentRow 是否为赠品行
     */
    private boolean checkVenderSellInv(DynamicObject dataEntity, boolean isNegative, boolean isPresentRow) {
        // A lot number is generated only for lot-managed material with no lot number yet;
        // otherwise the check passes.
        String lotNum = DynamicObjectUtils.getString(dataEntity, "deliverylotnum");
        DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(dataEntity, "materialinv");
        boolean isEnableLot = DynamicObjectUtils.getBoolean(materialInv, "enablelot");

        // The result of buildLotNum is returned, so a failed generation blocks returnData.
        if (isEnableLot && StringUtils.isBlank(lotNum)) {
            return buildLotNum(dataEntity, isNegative, isPresentRow);
        }
        return true;
    }

    /**
     * 配送方式或仓库为空时需要重新匹配库存
     *
     * @param dataEntity 实体
     */
    private boolean checkModeAndStock(DynamicObject dataEntity) {
        // True means stock must be matched again. Example: mode set but stock 0 returns true; both
        // set returns false.
        long deliveryModeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        long stockId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");
        return (deliveryModeId == 0L || stockId == 0L);
    }

    /**
     * 批号生成
     *
     * @param dataEntity   实体
     * @param isNegative   是否负卖
     * @param isPresentRow 是否为赠品行
     */
    private boolean buildLotNum(DynamicObject dataEntity, boolean isNegative, boolean isPresentRow) {
        // A lot code rule must be configured in the branch's system parameters; without one, a tip
        // worded for the negative-sell or the supplier case is shown and the method fails.
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long locCodeRuleId = SystemParamUtil.getLocCodeRuleId(orgId, branchId);
        if (locCodeRuleId == 0L) {
            if (isNegative) {
                NotificationUtil.showDefaultTipNotify("该商品支持负卖，请先维护门店系统参数里的批号规则。", this.getView());
            } else {
                NotificationUtil.showDefaultTipNotify("该商品为厂家带货安装商品且启用了批号政策，请先维护门店系统参数里的批号规则。", this.getView());
            }
            return false;
        }

        //找到单据实体对象
        DynamicObject parentEntity;
        // The order entity for the rule is the parent view's model, or the grandparent's for gift
        // rows, which are opened one level deeper.
        if (isPresentRow) {
            parentEntity = this.getView().getParentView().getParentView().getModel().getDataEntity(true);
        } else {
            parentEntity = this.getView().getParentView().getModel().getDataEntity(true);
        }

        DynamicObject material = DynamicObjectUtils.getDynamicObject(dataEntity, "materielid");

        // A blank result or any exception fails with a tip; success writes the lot number straight
        // onto the entity.
        try {
            String locCodeNum = LocCodeUtils.gernateLotCodeRule(parentEntity, material, locCodeRuleId);
            if (StringUtils.isBlank(locCodeNum)) {
                String tip = isNegative ? "负卖批号生成失败。" : "批号生成失败。";
                NotificationUtil.showDefaultTipNotify(tip, this.getView());
                return false;
            }
            dataEntity.set("deliverylotnum", locCodeNum);
            return true;
        } catch (Exception ex) {
            // The stack trace is logged at info level before the user sees a short tip.
            String tip = isNegative ? "负卖批号生成失败:" : "批号生成失败:";
            log.info(tip + ":" + ExceptionUtils.getStackTrace(ex));

            NotificationUtil.showDefaultTipNotify(tip + "请检查门店系统参数所配置批号规则对应的批号属性。", this.getView());
            return false;
        }
    }

    /**
     * Re-runs the deposit check at save time on the stored deposit; any tip is shown as an error
     * and blocks the return to the parent.
     */
    private boolean checkDeposit(DynamicObject dataEntity) {
        BigDecimal deposit = DynamicObjectUtils.getBigDecimal(dataEntity, "deposit");
        String tip = SaleAmountHelper.depositChanged(this.getView(), dataEntity, dataEntity, "deposit", deposit);
        if (!StringUtils.isBlank(tip)) {
            this.getView().showErrorNotification(tip);
            return false;
        }
        return true;
    }

    /**
     * Same save-time check for the final payment, done through
     * SaleAmountHelper.finalPaymentChanged.
     */
    private boolean checkFinalAmt(DynamicObject dataEntity) {
        BigDecimal finalAmt = DynamicObjectUtils.getBigDecimal(dataEntity, "finalpayment");
        String tip = SaleAmountHelper.finalPaymentChanged(this.getView(), dataEntity, dataEntity, "finalpayment", finalAmt);
        if (!StringUtils.isBlank(tip)) {
            this.getView().showErrorNotification(tip);
            return false;
        }
        return true;
    }

    /**
     * 库存类型赋值
     */
    private long getDefInvTypeFromAppParam(DynamicObject dataEntity, boolean isSale) {
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // isSale false returns the sale-order default stock type; true returns the change-defect
        // default, converted to a long.
        if (!isSale) {
            return SystemParamUtil.getSaleOrderDefInvTypeId(orgId, branchId);
        } else {
            return CommonUtil.formatObejctToLong(SystemParamUtil.getChangeDefectDefInvType(orgId, branchId));
        }
    }

    /**
     * 物流状态赋值
     *
     * @param customParams 自定义参数
     */
    private long getDeliveryStatusId(Map<String, Object> customParams) {
        // A delivery status passed in wins, and 0 counts as absent.
        long deliveryStatusId = CommonUtil.formatObejctToLong(customParams.getOrDefault("deliverystatus", 0L));
        if (deliveryStatusId != 0L) {
            return deliveryStatusId;
        }
        // Otherwise return bills get RETURN_WAIT_PICK. Change bills get SALE_WAIT_DELIVERY for
        // saleoption "1" and RETURN_WAIT_PICK for any other value. All other bill types get
        // SALE_WAIT_DELIVERY.
        long billTypeId = CommonUtil.formatObejctToLong(customParams.getOrDefault("basebilltype", 0L));
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            deliveryStatusId = DeliveryStatus.RETURN_WAIT_PICK;
        } else if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            String saleOption = CommonUtil.formatStringToEmpty(customParams.get("saleoption"));
            if (StringUtils.equals(saleOption, "1")) {
                deliveryStatusId = DeliveryStatus.SALE_WAIT_DELIVERY;
            } else {
                deliveryStatusId = DeliveryStatus.RETURN_WAIT_PICK;
            }
        } else {
            deliveryStatusId = DeliveryStatus.SALE_WAIT_DELIVERY;
        }
        return deliveryStatusId;
    }

    /**
     * 获取当前商品销售内容中的条码
     *
     * @param dataEntity 实体
     */
    private List<DynamicObject> getBarCodeByGoodsId(DynamicObject dataEntity) {
        // Uses the sale-content filter of the lookups, narrowed to the current goods.
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        QFilter filter = PosItemUtil.getSaleContentFilter(branchId, currencyId, "");
        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        filter.and("itemid", "=", goodsId);

        // Loads from cache and maps each sale content to its barcode; goodsChanged takes the first
        // entry of the list.
        Map<Object, DynamicObject> saleContents = BusinessDataServiceHelper.loadFromCache("ocdbd_itemsalecontent", filter.toArray());
        return saleContents.values().stream().map(x -> DynamicObjectUtils.getDynamicObject(x, "barcodeid")).collect(Collectors.toList());
    }

    /**
     * 获取调用库存的参数
     *
     * @param dataEntity  实体
     * @param saleQty     销售数量
     * @param isPostBack  是否回传调用
     * @return List<JSONObject>
     */
    private List<JSONObject> getInventoryParams(DynamicObject dataEntity, BigDecimal saleQty, boolean isPostBack) {
        // Builds the single request row for the inventory query, with all ids read from the entity
        // and 0 when unset.
        JSONObject inventoryParam = new JSONObject();

        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        inventoryParam.put("saleOrgId", bizOrgId);

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        inventoryParam.put("saleChannelID", branchId);

        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        inventoryParam.put("itemId", goodsId);

        long materialId = DynamicObjectUtils.getPkValue(dataEntity, "materielid");
        inventoryParam.put("materialId", materialId);

        long auxAttrId = DynamicObjectUtils.getPkValue(dataEntity, "auxattrid");
        inventoryParam.put("auxPtyID", auxAttrId);

        long unitId = DynamicObjectUtils.getPkValue(dataEntity, "unit");
        inventoryParam.put("unitId", unitId);

        long baseUnitId = DynamicObjectUtils.getPkValue(dataEntity, "baseunit");
        inventoryParam.put("baseUnitID", baseUnitId);

        inventoryParam.put("unitQty", saleQty);

        // During a postback the new quantity is not yet in the model, so the base quantity is
        // converted from it; otherwise the stored baseunitqty is used.
        if (isPostBack) {
            BigDecimal baseQty = UnitConvertHelper.calculateDestQty(saleQty, materialId, unitId, baseUnitId);
            inventoryParam.put("baseUnitQty", baseQty);
        } else {
            inventoryParam.put("baseUnitQty", DynamicObjectUtils.getBigDecimal(dataEntity, "baseunitqty"));
        }

        long invTypeId = DynamicObjectUtils.getPkValue(dataEntity, "channelstocktypeid");
        inventoryParam.put("invtypeid", invTypeId);

        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
        inventoryParam.put("stockOrgId", invOrgId);

        long stockId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");
        inventoryParam.put("warehouseId", stockId);

        long distributionModeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        inventoryParam.put("distributionModeId", distributionModeId);

        String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        inventoryParam.put("adminDivisionId", adminDivisionId);

        // customerKey is the row index.
        int index = DynamicObjectUtils.getInt(dataEntity, "index");
        inventoryParam.put("customerKey", index);

        return Collections.singletonList(inventoryParam);
    }

    /**
     * 获取调用共享规则的参数
     *
     * @param dataEntity 实体
     */
    private List<JSONObject> getDistributionRuleParams(DynamicObject dataEntity) {
        // One request row with org, branch, goods and region for the distribution-rule service.
        List<JSONObject> lstRuleParam = new ArrayList<>(0);
        JSONObject distRulesParam = new JSONObject();

        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        distRulesParam.put("saleOrgId", bizOrgId);

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        distRulesParam.put("saleChannelId", branchId);

        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        distRulesParam.put("itemId", goodsId);

        String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        distRulesParam.put("adminDivisionId", adminDivisionId);

        lstRuleParam.add(distRulesParam);

        return lstRuleParam;
    }

    /**
     * 获取检查超销的参数
     *
     * @param dataEntity   实体
     * @param saleQty      销售数量
     * @param deliveryTime 送货时间
     */
    public List<JSONObject> getOverSaleParams(DynamicObject dataEntity, BigDecimal saleQty, Date deliveryTime) {
        // Request row for an over-sale check; the delivery date comes from the argument and every
        // other field from the entity.
        List<JSONObject> overSaleParams = new ArrayList<>(0);
        JSONObject overSaleParam = new JSONObject();

        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        overSaleParam.put("saleOrgId", orgId);

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        overSaleParam.put("saleChannelID", branchId);

        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        overSaleParam.put("itemId", goodsId);

        long materialId = DynamicObjectUtils.getPkValue(dataEntity, "materielid");
        overSaleParam.put("materialId", materialId);

        long baseUnitId = DynamicObjectUtils.getPkValue(dataEntity, "baseunit");
        overSaleParam.put("baseUnitID", baseUnitId);

        BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(dataEntity, "baseunitqty");
        overSaleParam.put("baseUnitQty", baseUnitQty);

        long unitId = DynamicObjectUtils.getPkValue(dataEntity, "unit");
        overSaleParam.put("unitId", unitId);

        overSaleParam.put("unitQty", saleQty);

        long distributionModeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        overSaleParam.put("distributionModeId", distributionModeId);

        // deliveryDate is the caller's value, not the row's deliverytime.
        overSaleParam.put("deliveryDate", deliveryTime);

        Date bizDate = DynamicObjectUtils.getDate(dataEntity, "bizdate");
        overSaleParam.put("bizdate", bizDate);

        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
        overSaleParam.put("stockOrgId", invOrgId);

        long stockId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");
        overSaleParam.put("stockId", stockId);

        long invTypeId = DynamicObjectUtils.getPkValue(dataEntity, "channelstocktypeid");
        overSaleParam.put("invtypeid", invTypeId);

        int index = DynamicObjectUtils.getInt(dataEntity, "index");
        overSaleParam.put("customerKey", index);

        overSaleParams.add(overSaleParam);
        return overSaleParams;
    }

    /**
     * Builds the request for the delivery-info service: index, org, branch, goods, region, units,
     * quantities, dates and stock type.
     */
    private Map<String, Object> getDeliveryParams(DynamicObject dataEntity, BigDecimal qty, boolean isBeforePostback) {
        Map<String, Object> params = new HashMap<>(16);

        int index = DynamicObjectUtils.getInt(dataEntity, "index");
        params.put("index", index);

        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        params.put("saleOrgId", bizOrgId);

        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        params.put("saleChannelID", branchId);

        DynamicObject goods = DynamicObjectUtils.getDynamicObject(dataEntity, "goodsid");
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        params.put("itemId", goodsId);

        String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        params.put("adminDivisionId", adminDivisionId);

        long materialId = DynamicObjectUtils.getPkValue(dataEntity, "materielid");
        params.put("materialId", materialId);

        long baseUnitId = DynamicObjectUtils.getPkValue(dataEntity, "baseunit");
        params.put("baseUnitID", baseUnitId);

        long unitId = DynamicObjectUtils.getPkValue(dataEntity, "unit");
        params.put("unitId", unitId);

        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(dataEntity, "saleqty");
        BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(dataEntity, "baseunitqty");
        // Before a postback the typed quantity and its conversion are sent; otherwise the stored
        // saleqty and baseunitqty. Example: typing 4 sends unitQty 4 and its base-unit equivalent.
        if (isBeforePostback) {
            params.put("unitQty", qty);
            params.put("baseUnitQty", UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId));
        } else {
            params.put("unitQty", saleQty);
            params.put("baseUnitQty", baseUnitQty);
        }

        Date deliveryDate = DynamicObjectUtils.getDate(dataEntity, "deliverytime");
        params.put("deliveryDate", deliveryDate);

        long auxAttrId = DynamicObjectUtils.getPkValue(dataEntity, "auxattrid");
        params.put("auxPtyID", auxAttrId);

        Date bizDate = DynamicObjectUtils.getDate(dataEntity, "bizdate");
        params.put("bizdate", bizDate);

        long invTypeId = DynamicObjectUtils.getPkValue(dataEntity, "channelstocktypeid");
        params.put("invtypeid", invTypeId);

        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
        // Stock org and warehouse are added only when set; keys for unset ones are left out rather
        // than sent as 0.
        if (invOrgId > 0) {
            params.put("stockOrgId", invOrgId);
        }

        long erpStockId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");
        if (erpStockId > 0) {
            params.put("warehouseId", erpStockId);
        }

        return params;
    }

    /**
     * Starts from the lock list the parent passed and removes the serial records this row's own
     * delivery entries already use, then joins what remains with commas. An empty list before or
     * after the removal gives an empty string.
     */
    private String getExistId() {
        List<Long> lockSnMainFileIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("locksnmainfiles");
        if (CollectionUtils.isEmpty(lockSnMainFileIds)) {
            return "";
        }

        // The parent entry is found at this row's index in goodsentryentity.
        int index = CommonUtil.formatObjectToInt(this.getModel().getValue("index"));
        DynamicObject pEntryEntity = this.getView().getParentView().getModel().getEntryRowEntity("goodsentryentity", index);
        DynamicObjectCollection pDeliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(pEntryEntity, "salesorderdelivery");

        if (!CollectionUtils.isEmpty(pDeliveryEntities)) {
            Set<Long> curSnMainFileIds = pDeliveryEntities.stream().map(x -> DynamicObjectUtils.getPkValue(x, "snmainfile")).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(curSnMainFileIds)) {
                // removeAll changes the list object held in the form parameters.
                lockSnMainFileIds.removeAll(curSnMainFileIds);
            }
        }

        if (CollectionUtils.isEmpty(lockSnMainFileIds)) {
            return "";
        }

        return StringUtils.join(lockSnMainFileIds.toArray(), ",");
    }

    private String getSrcSnMainFileIds() {
        // Only non-gift rows of conversion, guide or group bills look up source serial records;
        // any other row returns an empty string.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean isPresent = DynamicObjectUtils.getBoolean(dataEntity, "ispresent");
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        // Example: a gift row on a conversion bill returns "" before any query.
        if (isPresent || (!(billTypeId == BillTypeEnum.CVTSALE.getId()
                || billTypeId == BillTypeEnum.GUIDE.getId()
                || billTypeId == BillTypeEnum.GROUP.getId()))) {
            return "";
        }

        long srcEntryId = DynamicObjectUtils.getLong(dataEntity, "srcbillentryid");
        QFilter qFilter = new QFilter("goodsentryentity.id", "=", srcEntryId);

        DynamicObjectCollection srcMainFiles = QueryServiceHelper.query("ocpos_saleorder",
                "goodsentryentity.salesorderdelivery.snmainfile.id", qFilter.toArray());
        if (CollectionUtils.isEmpty(srcMainFiles)) {
            return "";
        }

        // Serial record ids from the delivery entries of the source entry, deduplicated by the set
        // and joined with commas.
        Set<Long> srcSnMainFileIds = srcMainFiles.stream().map(x -> DynamicObjectUtils.getLong(x, "goodsentryentity.salesorderdelivery.snmainfile.id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(srcSnMainFileIds)) {
            return StringUtils.join(srcSnMainFileIds.toArray(), ",");
        }

        return "";
    }

    /**
     * Reads the goods' own delivery flag; goodsChanged copies it into isdelivery.
     */
    public boolean getIsDelivery(DynamicObject goods) {
        return DynamicObjectUtils.getBoolean(goods, "isdelivery");
    }

    //endregion

    //region 更新

    private void updateCache(String value) {
        // operation holds the key of the last successful save; beforeClosed removes it through
        // clearCache.
        IPageCache cache = this.getPageCache();
        cache.put("operation", value);
    }

    private void clearCache() {
        IPageCache cache = this.getPageCache();
        cache.remove("operation");
    }

    /**
     * 清空库存组织、仓库并联动库管员、货主
     *
     * @param dataEntity 实体
     */
    private void clearInventoryInfo(DynamicObject dataEntity) {
        dataEntity.set("inventoryorgid", null);
        this.getView().updateView("inventoryorgid");

        dataEntity.set("erpstockid", null);
        this.getView().updateView("erpstockid");

        // Passing null runs the keeper and owner cascade with an empty org, and clears the serial
        // number as well.
        stockOrgChanged(dataEntity, null);
    }

    /**
     * Booking defaults to on only for reserve bills. isBookChanged is called directly because
     * writing to the entity does not fire propertyChanged.
     */
    private void resetIsBook(DynamicObject dataEntity) {
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        boolean isReserveBill = billTypeId == BillTypeEnum.RESERVE.getId();
        dataEntity.set("isbook", isReserveBill);
        this.getView().updateView();
        isBookChanged(dataEntity, isReserveBill);
    }

    /**
     * Sale rows recompute through updateSaleAmountFields with the edited field. Return and
     * change-return rows use updateReturnAmountFields, which also receives the bill type.
     */
    private void updateAmt(DynamicObject dataEntity, String fieldKey, BigDecimal value) {
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity);

        if (!isChangeReturnOrReturn) {
            SaleAmountHelper.updateSaleAmountFields(dataEntity, dataEntity, fieldKey, value);
        } else {
            SaleAmountHelper.updateReturnAmountFields(dataEntity, dataEntity, billTypeId, fieldKey, value);
        }
        this.getView().updateView();
    }

    /**
     * 按销售数量更新金额
     *
     * @param dataEntity 实体
     * @param value      销售数量
     */
    private void updateAmtByQty(DynamicObject dataEntity, BigDecimal value) {
        // Conversion bills use their own quantity recalculation whatever their return status.
        // Return rows use the return version, and every other row is treated as an edit of
        // saleqty.
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");

        if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            SaleAmountHelper.updateCvtAmountFieldsByQty(dataEntity, billTypeId, dataEntity);
        } else {
            boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity);
            if (isChangeReturnOrReturn) {
                SaleAmountHelper.updateReturnAmountFieldsByQty(dataEntity, billTypeId, dataEntity);
            } else {
                SaleAmountHelper.updateSaleAmountFields(dataEntity, dataEntity, "saleqty", value);
            }
        }

        this.getView().updateView();
    }

    /**
     * A blank operation model becomes "1"; updateInv, checkInventory and returnData treat only "0"
     * as joint.
     */
    private void updateOperationModel(String operationModel) {
        if (StringUtils.isBlank(operationModel)) {
            this.getModel().setValue("operationmodel", "1");
        }
    }

    /**
     * Gift rows only: the gift price comes from SaleAmountHelper and the value is price times
     * quantity. Example: 15 times 2 gives 30.
     */
    private void updateGiftValue() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        boolean isPresent = DynamicObjectUtils.getBoolean(dataEntity, "ispresent");
        if (!isPresent) {
            return;
        }
        // Both results are written straight to the entity and refreshed field by field, so no
        // change handlers run.
        BigDecimal giftPrice = SaleAmountHelper.getGiftPrice(dataEntity, null, false);
        dataEntity.set("giftprice", giftPrice);
        this.getView().updateView("giftprice");

        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(dataEntity, "saleqty");
        dataEntity.set("giftvalue", giftPrice.multiply(saleQty));
        this.getView().updateView("giftvalue");
    }

    /**
     * Reuses the stored gift price, does not test ispresent, and writes through the model.
     */
    private void updateGiftValue(DynamicObject dataEntity, BigDecimal saleQty) {
        BigDecimal giftPrice = DynamicObjectUtils.getBigDecimal(dataEntity, "giftprice");
        this.getModel().setValue("giftvalue", giftPrice.multiply(saleQty));
    }

    /**
     * 按分类标准取商品分类，取不到时清空
     *
     * @param goodsId 商品id
     */
    private void updateGoodsClass(Object goodsId) {
        // Reads the goods' class under the classification standard applied to "1". No applied
        // standard, no matching class entry, or any exception sets goodsclass to 0.
        try {
            DynamicObject classStandardApply = CommonUtils.getClassstdApply("1");
            if (ObjectUtils.isEmpty(classStandardApply)) {
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsclass", 0L);
                return;
            }

            QFilter filter = new QFilter("id", "=", goodsId);
            filter.and("itemclassentity.classstandardid", "=",
                    DynamicObjectUtils.getLong(classStandardApply, "classstandardid"));
            String selectField = "itemclassentity.goodsclasssid";
            DynamicObject classObj = QueryServiceHelper.queryOne("ocdbd_iteminfo", selectField, filter.toArray());
            long classId = DynamicObjectUtils.getLong(classObj, selectField);
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsclass", classId);
        } catch (Exception ex) {
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsclass", 0L);
        }
    }

    //endregion

    //region 回传校验

    private void beforeManualDiscountFieldPostBack(BeforeFieldPostBackEvent e) {
        // Checks the typed manual discount against the current amounts. On a tip the old value is
        // shown again and the postback is cancelled.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.manualDiscountChanged(dataEntity, dataEntity, "manualdiscount", fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView("manualdiscount");
            e.setCancel(true);
        }
    }

    /**
     * Three checks in order. For return rows, a source delivery line that ships and is neither
     * outbound nor signed blocks partial returns. Then checkQtyScope and checkInventory run on the
     * typed quantity. Any failure cancels the postback and shows the stored quantity again.
     */
    private void beforeQtyFieldPostBack(BeforeFieldPostBackEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        boolean isReturnRow = isReturnRowData(dataEntity);
        if (isReturnRow) {
            long srcDeliveryId = DynamicObjectUtils.getLong(dataEntity, "srcdeliveryentryid");
            QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.id", "=", srcDeliveryId);
            String selectFields = String.join(",", "goodsentryentity.salesorderdelivery.deliverisdelivery", "goodsentryentity.salesorderdelivery.deliverystatus.id");
            DynamicObject data = QueryServiceHelper.queryOne("ocpos_saleorder", selectFields, filter.toArray());
            if (data != null) {
                boolean isDelivery = DynamicObjectUtils.getBoolean(data, "goodsentryentity.salesorderdelivery.deliverisdelivery");
                long deliveryStatusId = DynamicObjectUtils.getLong(data, "goodsentryentity.salesorderdelivery.deliverystatus.id");
                // Example: a delivered source line whose status is still waiting for delivery is
                // rejected; one that is outbound or signed passes, and so does a line without
                // delivery.
                if (isDelivery && deliveryStatusId != DeliveryStatus.SALE_OUTBOUND && deliveryStatusId != DeliveryStatus.SALE_SIGNED) {
                    NotificationUtil.showDefaultTipNotify("当前商品非出库签收状态，无法做部分退/换货，请重新选择。", this.getView());
                    e.setCancel(true);
                    this.getView().updateView("saleqty");
                    return;
                }
            }
        }

        // From here on sale and return rows both take part; checkInventory skips return bills
        // itself.
        BigDecimal saleQty = CommonUtil.formatObjectToDecimal(e.getValue());
        if (!checkQtyScope(dataEntity, saleQty)) {
            e.setCancel(true);
            this.getView().updateView("saleqty");
            return;
        }

        boolean inventory = checkInventory(dataEntity, saleQty);
        if (!inventory) {
            e.setCancel(true);
            this.getView().updateView("saleqty");
        }
    }

    /**
     * Return rows skip deposit validation.
     */
    private void beforeDepositFieldPostBack(BeforeFieldPostBackEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        boolean isReturnRow = isReturnRowData(dataEntity);
        if (isReturnRow) {
            return;
        }
        String tip = SaleAmountHelper.depositChanged(this.getView(), dataEntity, dataEntity, "deposit", fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView("deposit");
            e.setCancel(true);
        }
    }

    /**
     * Return rows skip deposit-scale validation.
     */
    private void beforeDepositScaleFieldPostBack(BeforeFieldPostBackEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        boolean isReturnRow = isReturnRowData(dataEntity);
        if (isReturnRow) {
            return;
        }

        String tip = SaleAmountHelper.depositScaleChanged(this.getView(), dataEntity, dataEntity, "depositscale", fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView("depositscale");
            e.setCancel(true);
        }
    }

    /**
     * Serves both finalpaymentscale and balamount; the key tells SaleAmountHelper which one
     * changed.
     */
    private void beforeFinalPaymentScaleFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.finalPaymentScaleChanged(this.getView(), dataEntity, dataEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey);
            e.setCancel(true);
        }
    }

    /**
     * The typed final payment is checked before it is stored; a tip cancels the postback and shows
     * the stored value again.
     */
    private void beforeFinalPaymentFieldPostBack(BeforeFieldPostBackEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.finalPaymentChanged(this.getView(), dataEntity, dataEntity, "finalpayment", fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView("finalpayment");
            e.setCancel(true);
        }
    }

    /**
     * Three discount fields share SaleAmountHelper.checkBalAmount, which is told the field by key.
     */
    private void beforeAboutBalAmountFieldPostBack(BeforeFieldPostBackEvent e, String fieldKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal fieldValue = CommonUtil.formatObjectToDecimal(e.getValue());
        String tip = SaleAmountHelper.checkBalAmount(dataEntity, fieldKey, fieldValue);
        if (!StringUtils.isBlank(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, this.getView());
            this.getView().updateView(fieldKey);
            e.setCancel(true);
        }
    }

    //endregion

    //region 共用逻辑

    /**
     * 判断是否为退、换货明细
     */
    private boolean isReturnRowData(DynamicObject dataEntity) {
        // Passes the row entity in both argument positions, the same way every other caller in
        // this class does.
        return CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity);
    }

    //region 库存

    /**
     * 更新可销库存
     * 调用库存接口之前需要进行过滤判断
     *
     * @param dataEntity 实体
     * @param key        触发库存更新的字段
     */
    private void updateInv(DynamicObject dataEntity, String key) {
        // No goods, a zero or negative quantity, return bills, and change bills with
        // changeitemtype "3" or saleoption "0" never match stock.
        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        if (goodsId <= 0) {
            return;
        }

        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(dataEntity, "saleqty");
        if (saleQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return;
        }
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            String saleOption = DynamicObjectUtils.getString(dataEntity, "saleoption");
            if (StringUtils.equals(changeType, "3") || StringUtils.equals(saleOption, "0")) {
                return;
            }
        }

        // The loading mask covers every path below; the supplier-mode exit hides it before
        // returning.
        this.getView().showLoading(new LocaleString("匹配库存中..."));
        boolean isBook = DynamicObjectUtils.getBoolean(dataEntity, "isbook");
        String operationMode = DynamicObjectUtils.getString(dataEntity, "operationmodel");
        boolean isJoint = StringUtils.equals(operationMode, "0");
        long itemsTypeId = DynamicObjectUtils.getPkValue(dataEntity, "itemtypeid");
        boolean isService = itemsTypeId == 870946434386494464L;
        boolean isAmt = itemsTypeId == 870946349007286272L;
        long distributionModeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        boolean isVenderSell = distributionModeId == 1098521642067513344L;
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");
        // Rows with the supplier's distribution mode are not matched at all.
        if (isVenderSell) {
            this.getView().hideLoading();
            return;
        }

        // Booked, joint, service, amount and init rows never query stock; they only set a mode.
        // Example: a booked row with mode and stock set is left alone after a deliverytime change,
        // but updateMode runs after a quantity change (empty key).
        if (isBook || isJoint || isService || isAmt || isInitBill) {
            boolean isNeedInv = checkModeAndStock(dataEntity);
            if (isNeedInv || !notNeedInv.contains(key)) {
                updateMode(dataEntity, isJoint, isService, isAmt);
            }
        } else {
            // All other rows go to the delivery service when delivered, or to the direct inventory
            // query otherwise.
            boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
            if (isDelivery) {
                updateInvWithDelivery(dataEntity);
            } else {
                updateInvWithoutDelivery(dataEntity);
            }
        }
        this.getView().hideLoading();
    }

    /**
     * Applies the same exemptions as updateInv, returning true for them. Delivered rows need a
     * successful delivery-info answer for the typed quantity; other rows need inventory status "1"
     * for it.
     */
    private boolean checkInventory(DynamicObject dataEntity, BigDecimal saleQty) {
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return true;
        }
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            String saleOption = DynamicObjectUtils.getString(dataEntity, "saleoption");
            if (StringUtils.equals(changeType, "3") || StringUtils.equals(saleOption, "0")) {
                return true;
            }
        }

        boolean isBook = DynamicObjectUtils.getBoolean(dataEntity, "isbook");
        String operationMode = DynamicObjectUtils.getString(dataEntity, "operationmodel");
        boolean isJoint = StringUtils.equals(operationMode, "0");
        long itemsTypeId = DynamicObjectUtils.getPkValue(dataEntity, "itemtypeid");
        boolean isService = itemsTypeId == 870946434386494464L;
        boolean isAmt = itemsTypeId == 870946349007286272L;
        long distributionModeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        boolean isVendorSell = distributionModeId == 1098521642067513344L;
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");

        // Exempt rows always pass, so a postback for them is never cancelled on stock grounds.
        if (isVendorSell || isBook || isJoint || isService || isAmt || isInitBill) {
            return true;
        }

        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
        if (isDelivery) {
            boolean isPresent = DynamicObjectUtils.getBoolean(dataEntity, "ispresent");
            Map<String, Object> params = getDeliveryParams(dataEntity, saleQty, true);
            Map<String, Object> deliveryInfo = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params, isPresent);
            if (CollectionUtils.isEmpty(deliveryInfo)) {
                NotificationUtil.showDefaultTipNotify("库存查询异常。", this.getView());
                return false;
            }
            boolean isSuccess = CommonUtil.formatObjectToBoolean(deliveryInfo.get("isSuccess"));
            if (!isSuccess) {
                String errorMsg = CommonUtil.formatStringToEmpty(deliveryInfo.get("errorMsg"));
                NotificationUtil.showDefaultTipNotify(errorMsg, this.getView());
                return false;
            }
        } else {
            // May write the default stock onto the entity even during a postback check. When no
            // default is found the check passes and only the tip is shown.
            boolean isRight = initInvWithoutDelivery(dataEntity);
            if (!isRight) {
                return true;
            }

            DynamicObject invType = DynamicObjectUtils.getDynamicObject(dataEntity, "channelstocktypeid");
            DynamicObject invOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
            DynamicObject stock = DynamicObjectUtils.getDynamicObject(dataEntity, "erpstockid");

            // A row still missing stock type, org or stock passes without an inventory query.
            if (invType == null || invOrg == null || stock == null) {
                return true;
            }

            List<JSONObject> params = getInventoryParams(dataEntity, saleQty, true);
            List<JSONObject> inventoryInfo = SaleOrderDeliveryInfoHelper.getInventoryInfo(params);
            if (CollectionUtils.isEmpty(inventoryInfo)) {
                NotificationUtil.showDefaultTipNotify("库存不足。", this.getView());
                return false;
            } else {
                // Only the first result row is read; any invstatus other than "1" counts as not
                // enough stock.
                JSONObject inventoryItem = inventoryInfo.get(0);
                String invStatus = inventoryItem.getString("invstatus");
                if (!StringUtils.equals(invStatus, "1")) {
                    NotificationUtil.showDefaultTipNotify("库存不足。", this.getView());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks the delivery service for mode and stock when delivered.
     */
    private void updateInvWithDelivery(DynamicObject dataEntity) {
        String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
        // Without a usable region (blank, "0" or "1000001") a local mode is picked instead of
        // asking the service.
        if (StringUtils.isBlank(adminDivisionId)
                || StringUtils.equals(adminDivisionId, "0")
                || StringUtils.equals(adminDivisionId, "1000001")) {
            updateModeWithoutRule(dataEntity);
            return;
        }
        // Quantity 0 with isBeforePostback false, so the stored quantities are sent.
        Map<String, Object> params = getDeliveryParams(dataEntity, BigDecimal.ZERO, false);
        boolean isPresent = DynamicObjectUtils.getBoolean(dataEntity, "ispresent");
        Map<String, Object> deliveryInfo = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params, isPresent);
        // A missing or failed answer shows a tip and clears the distribution mode.
        if (CollectionUtils.isEmpty(deliveryInfo)) {
            NotificationUtil.showDefaultTipNotify("库存查询异常。", this.getView());
            clearMode(dataEntity);
        } else {
            boolean isSuccess = CommonUtil.formatObjectToBoolean(deliveryInfo.get("isSuccess"));
            if (!isSuccess) {
                String errorMsg = CommonUtil.formatStringToEmpty(deliveryInfo.get("errorMsg"));
                NotificationUtil.showDefaultTipNotify(errorMsg, this.getView());
                clearMode(dataEntity);
            } else {
                Map<String, Object> deliveryData = (Map<String, Object>) deliveryInfo.get("deliveryData");
                updateInvWithDelivery(dataEntity, deliveryData);
            }
        }
    }

    /**
     * Applies a successful delivery answer.
     */
    private void updateInvWithDelivery(DynamicObject dataEntity, Map<String, Object> deliveryData) {
        Object returnData = deliveryData.get("data");
        BigDecimal canOverSaleBaseQty = BigDecimal.ZERO;
        long distributionModeId = 0L;
        long stockOrgId = 0L;
        long stockId = 0L;

        // data is either one object (distributionModeId, stockid, canoversalebaseqty) or a list
        // whose first row uses distributionmodeid, warehouseid and availablebaseqty. The raw value
        // is kept as JSON in the data field for returnData; without data, mode, org and stock are
        // all set to 0 below.
        if (returnData != null) {
            this.getModel().setValue("data", JSONObject.toJSONString(returnData));
            if (returnData instanceof JSONObject) {
                JSONObject data = (JSONObject) returnData;

                distributionModeId = data.getLongValue("distributionModeId");
                stockOrgId = data.getLongValue("stockorgid");
                stockId = data.getLongValue("stockid");
                canOverSaleBaseQty = data.getBigDecimal("canoversalebaseqty");
            } else if (returnData instanceof List) {
                List<JSONObject> data = (List<JSONObject>) returnData;
                if (!CollectionUtils.isEmpty(data)) {
                    distributionModeId = data.get(0).getLongValue("distributionmodeid");
                    stockOrgId = data.get(0).getLongValue("stockorgid");
                    stockId = data.get(0).getLongValue("warehouseid");
                    canOverSaleBaseQty = data.get(0).getBigDecimal("availablebaseqty");
                }
            }
        }

        Object overSalePolicyId = deliveryData.get("oversalepolicyid");
        this.getModel().setValue("oversalepolicyid", overSalePolicyId);

        long overSalePolicyEntryId = CommonUtil.formatObejctToLong(deliveryData.get("oversalepolicyentryid"));

        boolean isNegativeSell = CommonUtil.formatObjectToBoolean(deliveryData.get("isnegativesell"));

        //负卖时汇总单据中同商品、同超卖策略且负卖的其他行基本数量，可超卖数量不足则取消负卖，否则生成批号
        if (isNegativeSell) {
            // The order being edited is the parent view's model; its goods entries hold the other
            // rows.
            DynamicObject doParentEntity = this.getView().getParentView().getModel().getDataEntity(true);
            DynamicObjectCollection docGoodsEntry = DynamicObjectUtil.getDynamicObjectCollection(doParentEntity, "goodsentryentity");

            long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
            BigDecimal baseQty = DynamicObjectUtil.getBigDecimal(dataEntity, "baseunitqty");
            int seq = 0;
            int rowIndex = DynamicObjectUtil.getInt(dataEntity, "index");
            // This row's seq is looked up by its index so the row is left out of the sum; if the
            // index is past the last parent row, seq stays 0.
            if (docGoodsEntry.getRowCount() > rowIndex) {
                seq = DynamicObjectUtil.getInt(docGoodsEntry.get(rowIndex), "seq");
            }

            int finalSeq = seq;
            List<DynamicObject> lstGoods = docGoodsEntry.stream()
                    .filter(x -> DynamicObjectUtil.getPkValue(x, "goodsid") == goodsId
                            && DynamicObjectUtil.getLong(x, "oversalepolicyentryid") == overSalePolicyEntryId
                            && DynamicObjectUtil.getBoolean(x, "isnegativesell")
                            && DynamicObjectUtil.getInt(x, "seq") != finalSeq)
                    .collect(Collectors.toList());
            BigDecimal totalBaseQty = BigDecimal.ZERO;
            for (DynamicObject goods : lstGoods) {
                totalBaseQty = totalBaseQty.add(DynamicObjectUtil.getBigDecimal(goods, "baseunitqty"));
            }
            totalBaseQty = totalBaseQty.add(baseQty);
            // Example: over-sellable 10, other negative-sell rows 6, this row 5 gives a total of
            // 11, more than 10, so negative sell is dropped. With this row at 4 the total is 10,
            // so it is kept and a lot number is built.
            if (canOverSaleBaseQty.compareTo(totalBaseQty) < 0) {
                isNegativeSell = false;
            }

            if (isNegativeSell) {
                boolean isPresent = DynamicObjectUtils.getBoolean(dataEntity, "ispresent");
                // returnData checks the lot again through checkVenderSellInv while isnegativesell
                // is set.
                buildLotNum(dataEntity, true, isPresent);
            }
        } else {
            dataEntity.set("deliverylotnum", null);
        }

        // Written in init mode so invOrgChanged and stockChanged do not fire; stockOrgChanged is
        // called by hand when the org changed.
        this.getModel().beginInit();
        this.getModel().setValue("isnegativesell", isNegativeSell);
        this.getModel().setValue("oversalepolicyentryid", overSalePolicyEntryId);

        long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", distributionModeId);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "inventoryorgid", stockOrgId);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "erpstockid", stockId);
        if (stockOrgId != invOrgId) {
            DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
            stockOrgChanged(dataEntity, stockOrg);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Picks a local mode, clears the over-sale state, fills the default stock, then queries
     * inventory for the stored quantity.
     */
    private void updateInvWithoutDelivery(DynamicObject dataEntity) {
        updateModeWithoutRule(dataEntity);

        clearOverSaleFields(dataEntity);

        // Without a default stock the method stops after the tip from initInvWithoutDelivery.
        boolean isRight = initInvWithoutDelivery(dataEntity);
        if (!isRight) {
            return;
        }

        DynamicObject invType = DynamicObjectUtils.getDynamicObject(dataEntity, "channelstocktypeid");
        DynamicObject invOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
        DynamicObject stock = DynamicObjectUtils.getDynamicObject(dataEntity, "erpstockid");

        if (invType == null || invOrg == null || stock == null) {
            return;
        }

        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(dataEntity, "saleqty");
        List<JSONObject> params = getInventoryParams(dataEntity, saleQty, false);
        log.info("库存传参：" + JSONObject.toJSONString(params));
        List<JSONObject> inventoryInfo = SaleOrderDeliveryInfoHelper.getInventoryInfo(params);
        log.info("库存返参：" + JSONObject.toJSONString(inventoryInfo));

        // Not enough stock only shows a tip; mode and stock stay as set above.
        if (CollectionUtils.isEmpty(inventoryInfo)) {
            NotificationUtil.showDefaultTipNotify("库存不足。", this.getView());
        } else {
            JSONObject inventoryItem = inventoryInfo.get(0);
            String invStatus = inventoryItem.getString("invstatus");
            if (!StringUtils.equals(invStatus, "1")) {
                NotificationUtil.showDefaultTipNotify("库存不足。", this.getView());
                return;
            }

            // data is written only when invstatus is "1" and detail rows exist, holding all the
            // detail rows as JSON.
            List<JSONObject> detail = inventoryItem.getJSONArray("invdetailinfolist").toJavaList(JSONObject.class);
            if (!CollectionUtils.isEmpty(detail)) {
                // Reading availableqty back as a decimal and putting it again fixes its type
                // before serialisation.
                detail.get(0).put("availableqty", detail.get(0).getBigDecimal("availableqty"));
                this.getModel().setValue("data", JSONObject.toJSONString(detail));
            }
        }
    }

    /**
     * Written to the entity, so no change handler fires; the field is refreshed on its own.
     */
    private void clearMode(DynamicObject dataEntity) {
        dataEntity.set("distributionmode", null);
        this.getView().updateView("distributionmode");
    }

    //endregion

    //region 模式

    private void clearOverSaleFields(DynamicObject dataEntity) {
        // Resets the negative-sell flag, the over-sale policy and the policy entry through the
        // model.
        this.getModel().setValue("isnegativesell", false);
        this.getModel().setValue("oversalepolicyid", 0L);

        this.getModel().setValue("oversalepolicyentryid", 0L);

        long modeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        long snMainFileId = DynamicObjectUtils.getPkValue(dataEntity, "snmainfile");

        // The lot number is cleared only when the mode is not the supplier mode and no serial
        // record is set. Example: serial record 42 keeps the lot.
        if (modeId != 1098521642067513344L && snMainFileId == 0L) {
            this.getModel().setValue("deliverylotnum", null);
        }
    }

    /**
     * Change bills with changeitemtype "3" or saleoption "0" are skipped, repeating updateInv's
     * exemption.
     */
    private void updateMode(DynamicObject dataEntity, boolean isJoint, boolean isService, boolean isAmt) {
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            String saleOption = DynamicObjectUtils.getString(dataEntity, "saleoption");
            if (StringUtils.equals(changeType, "3") || StringUtils.equals(saleOption, "0")) {
                return;
            }
        }

        // Joint, service and amount rows choose a mode locally; others go to the distribution
        // rules.
        if (isJoint || isService || isAmt) {
            updateModeWithoutRule(dataEntity);
        } else {
            updateModeWithRule(dataEntity);
        }
    }

    /**
     * Rows without delivery choose a mode locally.
     */
    private void updateModeWithRule(DynamicObject dataEntity) {
        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");

        // Delivered rows fetch distribution rules; no rules, or no rule matching, show a tip and
        // clear the mode.
        if (!isDelivery) {
            updateModeWithoutRule(dataEntity);
        } else {
            List<JSONObject> params = getDistributionRuleParams(dataEntity);
            log.info("共享规则传参：" + JSONObject.toJSONString(params));
            List<JSONObject> distributionRules = SaleOrderDeliveryInfoHelper.getDistributionRules(params);
            log.info("共享规则返参：" + JSONObject.toJSONString(distributionRules));
            if (CollectionUtils.isEmpty(distributionRules)) {
                NotificationUtil.showDefaultTipNotify("商品为配送，请先维护库存共享规则。", this.getView());
                clearMode(dataEntity);
                return;
            }

            long invOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
            long wareHouseId = DynamicObjectUtils.getPkValue(dataEntity, "erpstockid");
            JSONObject distributionRule;

            // With no org or stock yet, the first rule decides. Otherwise only a rule matching
            // both the current org and warehouse is used. Example: current org 5 and warehouse 9
            // with rules (5,8) and (5,9) picks the second.
            if (invOrgId == 0L || wareHouseId == 0L) {
                distributionRule = distributionRules.get(0);
            } else {
                distributionRule = distributionRules.stream().filter(x -> x.getLongValue("stockOrgId") == invOrgId && x.getLongValue("warehouseId") == wareHouseId).findFirst().orElse(null);
            }

            // Mode, org and warehouse are written in init mode so their change handlers stay
            // silent.
            if (distributionRule != null) {
                this.getModel().beginInit();
                long distributionModeId = distributionRule.getLongValue("distributionModeId");
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", distributionModeId);

                long stockOrgId = distributionRule.getLongValue("stockOrgId");
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "inventoryorgid", stockOrgId);

                long stockId = distributionRule.getLongValue("warehouseId");
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "erpstockid", stockId);

                this.getModel().endInit();
                this.getView().updateView();

                // Keeper and owner are refreshed by hand, since invOrgChanged did not fire.
                if (stockOrgId != invOrgId) {
                    DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
                    stockOrgChanged(dataEntity, stockOrg);
                }
            } else {
                NotificationUtil.showDefaultTipNotify("商品为配送，请先维护库存共享规则。", this.getView());
                clearMode(dataEntity);
            }
        }
    }

    /**
     * Acts once for each time isNeedInitMode is set: it picks a mode, fills the default stock,
     * then clears the flag.
     */
    private void updateModeWithoutRule(DynamicObject dataEntity) {
        // When the flag is false, repeated calls within one cascade leave the mode and stock as
        // they are.
        if (isNeedInitMode) {
            String operationMode = DynamicObjectUtils.getString(dataEntity, "operationmodel");
            boolean isJoint = StringUtils.equals(operationMode, "0");
            updateModeWithoutRule(dataEntity, isJoint);

            initInvWithoutDelivery(dataEntity);
            isNeedInitMode = false;
        }
    }

    /**
     * Chooses one of five fixed mode ids. Delivered rows get one of two, by joint or not. Self
     * pickup without delivery has its own id whatever the operation model. Other rows get one of
     * two by joint or not.
     */
    private void updateModeWithoutRule(DynamicObject dataEntity, boolean isJoint) {
        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
        this.getModel().beginInit();
        // Written in init mode so no change handler fires; only the mode field is refreshed.
        if (isDelivery) {
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", isJoint ? 926600963786061824L : 926596489101228032L);
        } else {
            boolean isSelfPickUp = DynamicObjectUtils.getBoolean(dataEntity, "isselfpickup");
            if (isSelfPickUp) {
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", 1188335265681326080L);
            } else {
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "distributionmode", isJoint ? 926601157210585088L : 926601071999218688L);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("distributionmode");
    }

    //endregion

    private void returnData(DynamicObject dataEntity, String key) {
        // Return and change-return rows go back unchecked and without deliveryData.
        boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity);
        if (!isChangeReturnOrReturn) {
            boolean isSuccess = true;
            Object deliveryData = null;

            long distributionModeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
            boolean isVenderSell = distributionModeId == 1098521642067513344L;
            boolean isOverSale = DynamicObjectUtils.getBoolean(dataEntity, "isnegativesell");
            boolean isBook = DynamicObjectUtils.getBoolean(dataEntity, "isbook");
            boolean isPresent = DynamicObjectUtils.getBoolean(dataEntity, "ispresent");
            boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");

            String operationMode = DynamicObjectUtils.getString(dataEntity, "operationmodel");
            boolean isJoint = StringUtils.equals(operationMode, "0");
            long itemsTypeId = DynamicObjectUtils.getPkValue(dataEntity, "itemtypeid");
            boolean isService = itemsTypeId == 870946434386494464L;
            boolean isAmt = itemsTypeId == 870946349007286272L;

            // Booked rows must pass the deposit check and skip the lot and stock-data steps.
            if (isBook) {
                isSuccess = checkDeposit(dataEntity);
            } else {
                // The final-payment check is skipped for gift rows.
                if (!isPresent) {
                    isSuccess = checkFinalAmt(dataEntity);
                }

                // Supplier-mode rows and negative-sell rows must have a lot number; a failure in
                // an earlier check short-circuits this one.
                if (isVenderSell) {
                    isSuccess = isSuccess && checkVenderSellInv(dataEntity, false, isPresent);
                } else if (isOverSale) {
                    isSuccess = isSuccess && checkVenderSellInv(dataEntity, true, isPresent);
                } else if (!isInitBill && !isJoint && !isService && !isAmt) {
                    // Regular stock rows send the parsed JSON of the last match as deliveryData;
                    // other rows send null.
                    String returnData = DynamicObjectUtils.getString(dataEntity, "data");
                    deliveryData = JSONObject.parse(returnData);
                }
            }
            // A failing row stays open, showing the tip its check produced.
            if (isSuccess) {
                returnDataToParent(dataEntity, deliveryData, key);
            }
        } else {
            // Quantities and amounts of return rows were already checked at postback.
            returnDataToParent(dataEntity, null, key);
        }
    }

    /**
     * Sends a SUCCESS map with the row entity, the stock data and the operation key.
     */
    private void returnDataToParent(DynamicObject dataEntity, Object deliveryData, String opKey) {
        Map<String, Object> returnData = new HashMap<>(3);
        int index = DynamicObjectUtils.getInt(dataEntity, "index");
        returnData.put("index", index);
        returnData.put("status", "SUCCESS");
        returnData.put("data", dataEntity);
        returnData.put("deliveryData", deliveryData);
        returnData.put("operation", opKey);

        // setReturnData and then close: beforeClosed finds the return data and forwards it to the
        // parent.
        this.getView().setReturnData(returnData);

        this.getView().close();
    }

    /**
     * Sends a FAILURE map with no data and closes; cleardata ends here.
     */
    private void returnDataToParent(DynamicObject dataEntity) {
        Map<String, Object> map = new HashMap<>(3);
        int index = DynamicObjectUtils.getInt(dataEntity, "index");
        map.put("index", index);
        map.put("status", "FAILURE");
        map.put("data", null);
        this.getView().setReturnData(map);
        this.getView().close();
    }

    /**
     * Opens the available-inventory viewer for this goods, filtered by branch, stock org and
     * currency.
     */
    private void showQueryInventory(DynamicObject dataEntity) {
        Map<String, Object> params = new HashMap<>(5);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        params.put("owner", branchId);
        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        params.put("itemIdSet", Collections.singletonList(goodsId));
        long saleOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        String invQueryRange = SystemParamUtil.getInvQueryRange(saleOrgId, branchId);
        long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity, "inventoryorgid");
        // With query range "0" and no stock org on the row, the sale org's default stock org is
        // used.
        if (StringUtils.equals(invQueryRange, "0") && stockOrgId == 0L) {
            stockOrgId = InventoryUtils.getDefaultInvOrgId(saleOrgId);
        }
        params.put("stockOrgId", stockOrgId);
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        params.put("currency", currencyId);

        params.put("extQTyShow", Boolean.TRUE);

        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_valiableinv_stand", ShowType.Modal,
                OperationStatus.ADDNEW, params);

        this.getView().showForm(parameter);
    }

    //endregion
}
