/*
 * Runs a bill form with a header and a billentry grid of material rows: it fills defaults on a new
 * bill, narrows the pick lists of many basedata fields, and keeps quantities, prices, taxes and
 * header totals in step as fields change. Framework events such as registerListener,
 * afterCreateNewData, beforeF7Select, propertyChanged, afterAddRow, click, afterDoOperation and
 * closedCallBack hand off to private helpers. The page cache is shared state, holding a derived
 * owner and settlement organization ids per organization so later rows and picks reuse them.
 * Choosing source bills follows a fixed order: the choosebill operation opens a modal selector,
 * its close callback passes the picked rows to a draw conversion, and the converted bill replaces
 * the current data.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.botp.ReleaseConvertDataMutexPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.ConvertService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.inventory.InventoryHelper;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.OwnerUtil;
import kd.occ.ocpos.common.vo.AmountInfo;

/**
 * Registers itself as the before-F7 listener on its basedata controls, so one beforeF7Select
 * method filters every pick list. Its private helpers write through the data model and refresh
 * controls with updateView.
 */
public class StorePurRefundApplyPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Key of the currency property holding amount precision; calAllAmount, calAmount and
     * changeSettleCurrency read it from both the base currency and the settlement currency.
     */
    private static final String CUR_AMTPRECISION = "amtprecision";
    /**
     * Key of the supplier address pick control; its pick is copied as text into the address field,
     * and clicking that field opens this control.
     */
    private static final String ADDRESSF7 = "addressf7";
    /**
     * Same pairing as ADDRESSF7, but for the delivery party, whose text field is provideraddress.
     */
    private static final String PROVIDERADDRESSF7 = "provideraddressf7";
    /**
     * - 选择单据按钮
     */
    public static final String OP_CHOOSEBILL = "choosebill";
    /**
     * - 选择单据返回
     */
    public static final String ACTION_CHOOSEBILLCLOSE = "choosebillclose";
    /**
     * Each control is checked for null before a listener is added, because a layout may leave a
     * field out; adding to an absent control would throw.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit entrySettleOrg = getView().getControl("entrysettleorg");
        if (entrySettleOrg != null) {
            entrySettleOrg.addBeforeF7SelectListener(this);
        }
        BasedataEdit owner = getView().getControl("owner");
        if (owner != null) {
            owner.addBeforeF7SelectListener(this);
        }

        BasedataEdit bizType = getView().getControl("biztype");
        if (bizType != null) {
            bizType.addBeforeF7SelectListener(this);
        }
        BasedataEdit branch = getView().getControl("branch");
        if (branch != null) {
            branch.addBeforeF7SelectListener(this);
        }

        BasedataEdit goods = getView().getControl("goods");
        if(goods != null){
            goods.addBeforeF7SelectListener(this);
        }
        // The instanceof test skips both absent controls (null is never an instance) and controls
        // of another type, so no cast can fail.
        for (String key : new String[]{ADDRESSF7, PROVIDERADDRESSF7, "supplier", "providersupplier",
                "invoicesupplier", "receivesupplier", "linkman", "providerlinkman", "unit", "taxrateid"}) {
            Control edit = getView().getControl(key);
            if (edit instanceof BasedataEdit) {
                ((BasedataEdit) edit).addBeforeF7SelectListener(this);
            }
        }

        // The plain text address fields get click listeners so that click can forward the click to
        // the matching F7 control and open the address picker.
        if(this.getControl("address") != null){
            this.addClickListeners("address");
        }
        if(this.getControl("provideraddress") != null){
            this.addClickListeners("provideraddress");
        }

    }

    /**
     * The order matters: the branch is set first because the inventory organization is derived
     * from it, and the header settleorg is set before the row loop because initSettleOrg copies it
     * into each row.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化门店
        this.initBranch();
        IDataModel model = this.getModel();
        // With no org, the method stops here, so currency, settlement organization and every row
        // stay unfilled.
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        long lOrgId = DynamicObjectUtils.getPkValue(org);

        // The organization's base currency fills both currency and settlecurrency, which is why
        // the exchange rate can be set to exactly one.
        Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(lOrgId);
        if (currencyAndExRateMap != null) {
            model.setValue("currency", currencyAndExRateMap.get("baseCurrencyID"));
            model.setValue("settlecurrency", currencyAndExRateMap.get("baseCurrencyID"));
            model.setValue("exchangerate", BigDecimal.ONE);
            model.setValue("exratetable", currencyAndExRateMap.get("exchangeRateTableID"));
        }

        // The company found for the organization becomes the header settlement organization; a
        // null map leaves settleorg empty.
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(lOrgId, Boolean.FALSE, Boolean.TRUE);
        if (map != null) {
            model.setValue("settleorg", map.get("id"));
        }
        // pos计算算库存组织
        long invOrgId = 0L;
        // With no branch, invOrgId stays 0 and that id is written to org and to every row's
        // entryinvorg.
        DynamicObject branch = (DynamicObject) this.getModel().getValue("branch");
        if (null != branch) {
            invOrgId = getInvOrgId(branch);
        }

        // The header org is replaced by the inventory organization here, but lOrgId still holds
        // the earlier org, so entrypurorg gets the earlier org and not this one.
        this.getModel().setItemValueByID("org", invOrgId);
        int entryCount = this.getModel().getEntryRowCount("billentry");
        // Per row: initSettleOrg must come before initOwner, which reads settlement organizations.
        // initEntryValue then clears owner and keeper, so the owner left at the end is the one
        // setDefaultOwnerAndKeeper derives from the owner type.
        for (int i = 0; i < entryCount; i++) {
            this.initSettleOrg(i);
            this.initOwner(i);
            model.setValue("entryinvorg", invOrgId, i);
            model.setValue("entrypurorg", lOrgId, i);
            // 初始化货主、货主类型、库存状态、库存类型
            initEntryValue(i);
            this.setDefaultOwnerAndKeeper(i);
        }
    }

    /**
     * Values several cases need (supplier, its linkman entries, the row material's master, the
     * delivery supplier) are read once up front. Where a required field is still empty, the pick
     * is cancelled with a tip instead of showing an unfiltered list. Most cases add to the
     * existing filter list. The address cases replace that list, and branch and goods set the main
     * filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        final IDataModel model = (IDataModel) this.getModel();
        int rowIndex = e.getRow();
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<Long> supperLinkManIds = new ArrayList<>(0);
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        DynamicObjectCollection supperLinkMans = DynamicObjectUtils.getDynamicObjectCollection(supplier,
                "entry_linkman");
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject masterMaterial = material == null ? null : material.getDynamicObject("masterid");
        final DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("providersupplier");
        switch (fieldKey) {
            // Settlement organization choices are limited to the company of the purchasing
            // organization or the company of the row's requesting organization. Both are resolved
            // through getSettleOrgByOrg.
            case "entrysettleorg": {
                DynamicObject purOrg = (DynamicObject) model.getValue("purorg");
                if (purOrg == null) {
                    kd.occ.ocbase.common.util.pos.NotificationUtil
                            .showDefaultTipNotify("请先选择采购组织。", this.getView());
                    e.setCancel(true);
                    return;
                }

                DynamicObject entryReqOrg = (DynamicObject) model.getValue("entryreqorg", rowIndex);
                Long entryReqOrgId = null;
                if (entryReqOrg != null) {
                    entryReqOrgId = (Long) entryReqOrg.getPkValue();
                }
                QFilter settleOrgF7 = getSettleOrgF7(DynamicObjectUtils.getPkValue(purOrg), entryReqOrgId);
                showParameter.getListFilterParameter().getQFilters().add(settleOrgF7);
                break;
            }
            // The owner list is only narrowed when the row's owner type is an organization; for
            // other owner types the list stays as the form defines it.
            case "owner":
                String ownerType = (String) model.getValue("ownertype", rowIndex);
                if ("bos_org".equals(ownerType)) {
                    DynamicObject purOrg = (DynamicObject) model.getValue("purorg");
                    if (purOrg == null) {
                        kd.occ.ocbase.common.util.pos.NotificationUtil
                                .showDefaultTipNotify("请先选择采购组织。", this.getView());
                        e.setCancel(true);
                        return;
                    }

                    DynamicObject entryReqOrg2 = (DynamicObject) model.getValue("entryreqorg", rowIndex);
                    Long entryReqOrgId2 = null;
                    if (entryReqOrg2 != null) {
                        entryReqOrgId2 = DynamicObjectUtils.getPkValue(entryReqOrg2);
                    }
                    QFilter settleOrgF7 = getSettleOrgF7(DynamicObjectUtils.getPkValue(purOrg), entryReqOrgId2);
                    showParameter.getListFilterParameter().getQFilters().add(settleOrgF7);
                }
                break;
            case "branch":
                this.setBranchFilter(showParameter.getListFilterParameter());
                break;
            // Shows only addresses that belong to the chosen supplier and are not flagged invalid.
            // setQFilters drops any filter already on the list.
            case ADDRESSF7: {
                if (supplier == null) {
                    kd.occ.ocbase.common.util.pos.NotificationUtil
                            .showDefaultTipNotify("请先选择供应商。", this.getView());
                    e.setCancel(true);
                } else {
                    QFilter supplierFilter = new QFilter("supplierid", "in", supplier.getPkValue().toString());
                    QFilter validFilter = new QFilter("invalid", "=", Boolean.FALSE);
                    showParameter.getListFilterParameter().setQFilters(Arrays.asList(supplierFilter, validFilter));
                }
                break;
            }
            case PROVIDERADDRESSF7: {
                if (providerSupplier == null) {
                    kd.occ.ocbase.common.util.pos.NotificationUtil
                            .showDefaultTipNotify("请先选择送货方。", this.getView());
                    e.setCancel(true);
                } else {
                    QFilter supplierFilter = new QFilter("supplierid", "in", providerSupplier.getPkValue().toString());
                    QFilter validFilter = new QFilter("invalid", "=", Boolean.FALSE);
                    showParameter.getListFilterParameter().setQFilters(Arrays.asList(supplierFilter, validFilter));
                }
                break;
            }
            // Supplier choices must pass the hold flag and business function filter for this
            // field; a null filter would leave the list unchanged.
            case "supplier": {
                QFilter filter = getBizfunctionAndHoldFilter("supplier");
                if (filter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            }
            // These party fields require the main supplier to be chosen first, even though the
            // filter applied depends only on the field being picked.
            case "providersupplier":
            case "invoicesupplier":
            case "receivesupplier": {
                if (supplier == null) {
                    kd.occ.ocbase.common.util.pos.NotificationUtil
                            .showDefaultTipNotify("请先选择供应商。", this.getView());
                    e.setCancel(true);
                    return;
                } else {
                    QFilter bizfunctionAndHoldFilter = getBizfunctionAndHoldFilter(fieldKey);
                    if(bizfunctionAndHoldFilter != null){
                        showParameter.getListFilterParameter().getQFilters().add(bizfunctionAndHoldFilter);
                    }
                }
                break;
            }
            // Only contact ids from the supplier's own linkman entries that are not flagged
            // invalid are allowed, and they are combined with the supplier id. If every entry is
            // invalid, the id list is empty and the in-filter matches nothing.
            case "linkman":
                if (supplier == null || DynamicObjectUtils.getPkValue(supplier) == 0L) {
                    kd.occ.ocbase.common.util.pos.NotificationUtil
                            .showDefaultTipNotify("请先选择供应商。", this.getView());
                    e.setCancel(true);
                    return;
                } else {
                    for (DynamicObject suppLinkMan : supperLinkMans) {
                        boolean invalid = DynamicObjectUtils.getBoolean(suppLinkMan, "invalid");
                        if (!invalid) {
                            supperLinkManIds.add(DynamicObjectUtils.getPkValue(suppLinkMan));
                        }
                    }
                    QFilter suppFilter = new QFilter("supplierid", "=", DynamicObjectUtils.getPkValue(supplier));
                    QFilter linkManIds = new QFilter("id", "in", supperLinkManIds);
                    showParameter.getListFilterParameter().getQFilters().add(suppFilter.and(linkManIds));
                }
                break;
            // Same rule as linkman, but reading the linkman entries of the delivery supplier.
            case "providerlinkman":
                if (providerSupplier == null) {
                    kd.occ.ocbase.common.util.pos.NotificationUtil
                            .showDefaultTipNotify("请先选择送货方。", this.getView());
                    e.setCancel(true);
                    return;
                } else {
                    for (DynamicObject suppLinkMan : DynamicObjectUtils.getDynamicObjectCollection(providerSupplier,
                            "entry_linkman")) {
                        boolean invalid = DynamicObjectUtils.getBoolean(suppLinkMan, "invalid");
                        if (!invalid) {
                            supperLinkManIds.add(DynamicObjectUtils.getPkValue(suppLinkMan));
                        }
                    }
                    QFilter supFilter = new QFilter("supplierid", "=", providerSupplier.getPkValue());
                    QFilter ids = new QFilter("id", "in", supperLinkManIds);
                    showParameter.getListFilterParameter().getQFilters().add(supFilter.and(ids));
                }
                break;
            // Unit choices come from BaseDataServiceHelper.getAssistMUListResult for the master
            // material, using the row's base unit as source. When the base unit is empty, 0 is
            // passed as its id.
            case "unit":
                if (masterMaterial == null) {
                    kd.occ.ocbase.common.util.pos.NotificationUtil
                            .showDefaultTipNotify("请先选择物料信息。", this.getView());
                    e.setCancel(true);
                } else {
                    DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);

                    long srcMuId = baseUnit == null ? 0L : DynamicObjectUtils.getPkValue(baseUnit);
                    long masterMaterialId = DynamicObjectUtils.getPkValue(masterMaterial);
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcMuId, "1");
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            // Keeps tax rates in force at the business time: activedate must be on or before it,
            // and expdate must be after it or empty. A rate that started before biztime and has no
            // expiry passes; one that expired before biztime does not.
            case "taxrateid":
                Date bizTime = (Date) model.getValue("biztime");
                QFilter activeFilter = new QFilter("activedate", "<=", bizTime);
                QFilter expFilter = new QFilter("expdate", ">", bizTime);
                expFilter = QFilter.isNull("expdate").or(expFilter);
                QFilter qFilter = expFilter.and(activeFilter);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "goods":
                this.setGoodsFilter(showParameter.getListFilterParameter());
                break;
            default:
        }
    }

    /**
     * Old and new values are compared first. Both null, equal objects, basedata with the same
     * primary key, or decimals equal by compareTo (so 1.0 and 1.00 count as equal) end the handler
     * with return. That return also skips any change entries after the first, not only the current
     * one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            if (newValue == null && oldValue == null) {
                return;
            } else if (newValue != null && newValue.equals(oldValue)) {
                return;
            } else if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                return;
            } else if ((oldValue instanceof BigDecimal) && (newValue instanceof BigDecimal)
                    && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                return;
            }

            switch (fieldKey) {
                case "entrysettleorg":
                    changeEntrySettleOrg(rowIndex);
                    break;
                case "supplier":
                    changeSupplier();
                    break;
                case "entryinvorg":
                case "entryreqorg":
                    changeOwner(rowIndex);
                    break;
                case "currency":
                case "exratetable":
                case "exratedate":
                    this.changeCurOrTable();
                    break;
                case "settlecurrency":
                    this.changeSettleCurrency(oldValue, newValue);
                    break;
                // A change of rate or tax mode switches which price column can be edited and
                // recomputes every row with calAllAmount, since all rows depend on these header
                // values.
                case "exchangerate":
                case "istax":
                    this.setPriceAndPriceAndTaxEnable();
                    this.calAllAmount();
                    break;
                case "goods":
                    changeGoods(changeSet);
                    break;
                case "material":
                    changeMaterial(newValue, rowIndex);
                    break;
                case "ispresent":
                    changeIsPresent(newValue, rowIndex);
                    break;
                // The picked address entity is copied into the text field as its detailaddress; a
                // cleared pick clears the text.
                case ADDRESSF7:
                    DynamicObject addressF7 = (DynamicObject) (changeSet[0].getNewValue());
                    this.getModel().setValue("address",addressF7 == null ? null : addressF7.getString("detailaddress"));
                    break;
                case PROVIDERADDRESSF7:
                    DynamicObject providerAddressF7 = (DynamicObject) (changeSet[0].getNewValue());
                    this.getModel().setValue("provideraddress",providerAddressF7 == null ? null : providerAddressF7.getString("detailaddress"));
                    break;
                // Quantity and unit changes go through conversion helpers that keep qty, baseqty
                // and auxqty consistent; the qty path also recomputes amounts.
                case "auxqty":
                    changeAuxQty(newValue, rowIndex);
                    break;
                case "qty":
                    changeQty(newValue, rowIndex);
                    break;
                case "unit":
                    changeUnit(newValue, rowIndex);
                    break;
                // Any price or rate input changes only its own row, so calAmount recomputes that
                // row and adjusts the header totals by the difference.
                case "price":
                case "taxrate":
                case "priceandtax":
                    this.calAmount(rowIndex);
                    break;
                case "taxrateid":
                    changeTaxRateID(newValue, rowIndex);
                    break;
                case "discounttype":
                case "discountrate":
                    this.changeDiscountField(fieldKey, oldValue, rowIndex);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Clicking a plain address text field opens the pick list of its paired F7 control by calling
     * that control's click.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if(c.getKey().equalsIgnoreCase("provideraddress")) {
            BasedataEdit providerAddressF7 = (BasedataEdit) this.getControl(PROVIDERADDRESSF7);
            if(providerAddressF7 != null){
                providerAddressF7.click();
            }
        } else if(c.getKey().equalsIgnoreCase("address")) {
            BasedataEdit addressF7 = (BasedataEdit) this.getControl(ADDRESSF7);
            if(addressF7 != null){
                addressF7.click();
            }
        }
    }

    /**
     * Only the close of the source bill selector is handled. Empty return data does nothing, and
     * return data that is not a List is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 选择返回
        if (StringUtils.equals(actionId, ACTION_CHOOSEBILLCLOSE)) {
            Object returnData = e.getReturnData();
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            if (returnData instanceof List) {
                List<DynamicObject> selRows = (List<DynamicObject>) returnData;
                drawConvertBill(selRows);
            }
        }

    }

    /**
     * New billentry rows get the same settlement, owner, stock and keeper setup as rows present at
     * creation, but not the entryinvorg and entrypurorg values written in afterCreateNewData.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if ("billentry".equals(entryName)) {
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.initSettleOrg(rowIndex);
                this.initOwner(rowIndex);
                this.initEntryValue(rowIndex);
                this.setDefaultOwnerAndKeeper(rowIndex);
            }
        }
    }

    /**
     * The selector opens only after the choosebill operation has finished, so it runs after any
     * framework handling of that operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 选择单据
        if (StringUtils.equals(opKey, OP_CHOOSEBILL)) {
            this.showSrcBillForm();
        }

    }

    /**
     * Fills an empty entry settlement organization from the header settleorg and an empty pay
     * organization from that settlement organization. Values already present in the row are kept.
     */
    private void initSettleOrg(int rowIndex) {
        IDataModel model = (IDataModel) this.getModel();
        if (model.getValue("entrysettleorg", rowIndex) == null) {
            DynamicObject settleOrg = (DynamicObject) model.getValue("settleorg");
            if (settleOrg != null) {
                // The primary key is parsed through its string form, so any numeric key type
                // becomes a long.
                long entrySettleOrgId = Long.parseLong(settleOrg.getPkValue().toString());
                model.setValue("entrysettleorg", entrySettleOrgId, rowIndex);
            } else {
                model.setValue("entrysettleorg", null, rowIndex);
            }
        }

        if (model.getValue("entrypayorg", rowIndex) == null) {
            DynamicObject entrySettleOrg = (DynamicObject) model.getValue("entrysettleorg");
            if (entrySettleOrg != null) {
                // The pay organization is looked up from the settlement organization through
                // OrgUnitServiceHelper.getToOrg with fixed arguments; the returned id is written
                // as is, even when it is null.
                Long entryPayOrg = OrgUnitServiceHelper.getToOrg("10", "08", DynamicObjectUtils.getPkValue(entrySettleOrg), true);
                model.setValue("entrypayorg", entryPayOrg, rowIndex);
            }
        }
    }

    /**
     * Sets the row owner by owner type. For one specific business type id, the row is forced to a
     * supplier owner and both owner fields are locked. A supplier owner takes the header supplier.
     * An organization owner first reuses the id cached under "owner", and otherwise derives it
     * from the settlement companies of the row's organizations and caches the result.
     */
    private void initOwner(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long bizType = DynamicObjectUtils.getPkValue(dataEntity, "biztype");
        if (bizType == 691915699186345984L) {
            //收货类型的货主
            model.setValue("ownertype", "bd_supplier", rowIndex);
            // 锁定货主类型和货主
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ownertype"});
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"owner"});
        }
        String ownerType = (String) model.getValue("ownertype", rowIndex);
        // 货主（供应商）类型
        if ("bd_supplier".equals(ownerType)) {
            DynamicObject supplier = DynamicObjectUtils.getDynamicObject(dataEntity, "supplier");
            model.setValue("owner", DynamicObjectUtils.getPkValue(supplier), rowIndex);
            // 货主（组织）类型
        } else if ("bos_org".equals(ownerType)) {
            // Once an owner has been cached, every later organization-owned row takes it without a
            // new lookup, even if its own organizations differ.
            Map<String, String> pageCache = this.getPageCache().getAll();
            if (pageCache != null) {
                String owner = pageCache.get("owner");
                if (StringUtils.isNotBlank(owner)) {
                    model.setValue("owner", owner, rowIndex);
                    return;
                }
            }
            DynamicObject settleOrg = (DynamicObject) model.getValue("settleorg");
            DynamicObject entryReqOrg = (DynamicObject) model.getValue("entryreqorg", rowIndex);
            DynamicObject entryInvOrg = (DynamicObject) model.getValue("entryinvorg", rowIndex);
            // All three organizations are needed for the lookup; if any is missing, the owner is
            // left as it is and nothing is cached.
            if (entryReqOrg == null || settleOrg == null || entryInvOrg == null) {
                return;
            }
            Long purOrgSettleOrgID = (Long) settleOrg.getPkValue();
            Long entryInvOrgID = DynamicObjectUtils.getPkValue(entryInvOrg);
            Long entryReqOrgID = DynamicObjectUtils.getPkValue(entryReqOrg);
            Map<String, Object> reqSettleMap = OrgUnitServiceHelper.getCompanyByOrg(entryReqOrgID, Boolean.FALSE, Boolean.TRUE);
            Map<String, Object> recSettleMap = OrgUnitServiceHelper.getCompanyByOrg(entryInvOrgID, Boolean.FALSE, Boolean.TRUE);
            if (reqSettleMap == null || reqSettleMap.get("id") == null) {
                return;
            }
            if (recSettleMap == null || recSettleMap.get("id") == null) {
                return;
            }
            Object reqSettleID = reqSettleMap.get("id");
            Object recSettleID = recSettleMap.get("id");
            // Example: header settleorg 100, requesting org's company 200, inventory org's company
            // 100 gives owner 200. If the inventory org's company were 300, the owner would be
            // 100.
            if (recSettleID.equals(purOrgSettleOrgID) && !reqSettleID.equals(recSettleID)) {
                model.setValue("owner", reqSettleID, rowIndex);
                this.getPageCache().put("owner", reqSettleID.toString());
            } else {
                model.setValue("owner", purOrgSettleOrgID, rowIndex);
                this.getPageCache().put("owner", purOrgSettleOrgID.toString());
            }
        }
    }

    /**
     * The default owner id from OwnerUtil becomes the branch. afterCreateNewData relies on this
     * branch being set before it derives the inventory organization.
     */
    private void initBranch() {
        long defaultOwnerId = OwnerUtil.getDefaultOwnerId();
        this.getModel().setItemValueByID("branch", defaultOwnerId);
    }

    /**
     * 初始化分录的货主、货主类型、库存状态、库存类型
     */
    private void initEntryValue(int... rows) {
        boolean initialized = getModel().isInitialized();
        if (rows == null || rows.length == 0) {
            return;
        }
        DynamicObject invScheme = BusinessDataServiceHelper.loadSingle(688329125542283264L,
                "im_invscheme");
        if (invScheme == null) {
            return;
        }
        boolean isInUpdate = DynamicObjectUtils.getBoolean(invScheme, "isinupdate");
        String ownerType = "bos_org";
        String keeperType = "bos_org";
        Object invStatusId = null;
        Object invTypeId = null;
        if (isInUpdate) {
            ownerType = DynamicObjectUtils.getString(invScheme, "ownertype");
            keeperType = DynamicObjectUtils.getString(invScheme, "keepertype");
            DynamicObject invStatus = InventoryHelper.getDefaultInvStatus(invScheme);
            DynamicObject invType = InventoryHelper.getDefaultInvType(invScheme);
            invStatusId = invStatus == null ? null : invStatus.getPkValue();
            invTypeId = invType == null ? null : invType.getPkValue();
        }
        // beginInit is only started when the model is not already initializing, so these writes
        // raise no change events. In that case the affected controls are refreshed by hand after
        // endInit.
        for (int row : rows) {
            if (!initialized) {
                getModel().beginInit();
            }
            //收货、货主
            getModel().setValue("owner", null, row);
            getModel().setValue("keeper", null, row);
            getModel().setValue("ownertype", ownerType, row);
            getModel().setValue("keepertype", keeperType, row);
            //发货、货主
            getModel().setValue("outowner", null, row);
            getModel().setValue("outkeeper", null, row);
            getModel().setValue("outownertype", ownerType, row);
            getModel().setValue("outkeepertype", keeperType, row);
            // 库存信息
            getModel().setValue("invstatus", invStatusId, row);
            getModel().setValue("invtype", invTypeId, row);
            // 库存信息
            getModel().setValue("outinvstatus", invStatusId, row);
            getModel().setValue("outinvtype", invTypeId, row);
            if (!initialized) {
                getModel().endInit();
                getView().updateView("owner", row);
                getView().updateView("keeper", row);
                getView().updateView("ownertype", row);
                getView().updateView("keepertype", row);
                getView().updateView("invstatus", row);
                getView().updateView("invtype", row);
                //发货、货主
                getView().updateView("outowner", row);
                getView().updateView("keeper", row);
                getView().updateView("outownertype", row);
                getView().updateView("outkeepertype", row);
                // 库存信息
                getView().updateView("outinvstatus", row);
                getView().updateView("outinvtype", row);
            }
        }
    }

    /**
     * 默认货主/发货方、货主/收货方、货主类型、库存状态、库存类型
     */
    private void setDefaultOwnerAndKeeper(int row) {
        boolean initialized = this.getModel().isInitialized();
        if (!initialized) {
            getModel().beginInit();
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
        DynamicObject entryEntity = getModel().getEntryRowEntity("billentry", row);
        //发货方货主相关字段
        String outKeeperType = DynamicObjectUtils.getString(entryEntity, "outkeepertype");
        Object defaultOutKeeperId = null;
        if (!StringUtils.isEmpty(outKeeperType)) {
            defaultOutKeeperId = InventoryHelper.getDefaultOutKeeper(outKeeperType, orgId, 0L);
        }
        getModel().setValue("outkeeper", defaultOutKeeperId, row);
        String outOwnerType = DynamicObjectUtils.getString(entryEntity, "outownertype");
        Object defaultOutOwnerId = null;
        if (!StringUtils.isEmpty(outOwnerType)) {
            defaultOutOwnerId = InventoryHelper.getDefaultOutOwner(outOwnerType, orgId, 0L);
        }
        getModel().setValue("outowner", defaultOutOwnerId, row);
        //收货方货主相关字段
        String keeperType = DynamicObjectUtils.getString(entryEntity, "keepertype");
        Object defaultKeeperId = null;
        if (!StringUtils.isEmpty(keeperType)) {
            defaultKeeperId = InventoryHelper.getDefaultKeeper(keeperType, orgId, 0L);
        }
        getModel().setValue("keeper", defaultKeeperId, row);
        String ownerType = DynamicObjectUtils.getString(entryEntity, "ownertype");
        Object defaultOwnerId = null;
        if (!StringUtils.isEmpty(ownerType)) {
            defaultOwnerId = InventoryHelper.getDefaultOwner(ownerType, orgId, 0L);
        }
        getModel().setValue("owner", defaultOwnerId, row);

        if (!initialized) {
            getModel().endInit();
            getView().updateView("outkeeper", row);
            getView().updateView("outowner", row);
            getView().updateView("keeper", row);
            getView().updateView("owner", row);
        }
    }

    /**
     * Opens the source selector as a modal form, passing the bill type, the header org and the
     * source form id as custom parameters. The close callback key routes its result back to
     * closedCallBack.
     */
    private void showSrcBillForm() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        Map<String, Object> customParams = new HashMap<>(0);
        customParams.put("billtypeid", billTypeId);
        customParams.put("orgid", orgId);
        customParams.put("formid", "ocpos_store_receive");
        FormShowParameter parameter = FormShowUtils.openNewForm("选择源单",
                "ocpos_store_selpurchase", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setShowTitle(true);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_CHOOSEBILLCLOSE));
        this.getView().showForm(parameter);
    }

    /**
     * A settlement organization with a positive id resolves a new pay organization; otherwise the
     * pay organization is cleared. An organization-owned row also takes the settlement
     * organization as owner.
     */
    private void changeEntrySettleOrg(int rowIndex) {
        final IDataModel model = (IDataModel) this.getModel();
        DynamicObject entrySettleOrg = (DynamicObject) model.getValue("entrysettleorg");
        Long entrySettleOrgId = DynamicObjectUtils.getPkValue(entrySettleOrg);
        if (entrySettleOrgId > 0L) {
            Long entryPayOrg = OrgUnitServiceHelper.getToOrg("10", "08", entrySettleOrgId,true);
            model.setValue("entrypayorg", entryPayOrg, rowIndex);
        } else {
            model.setValue("entrypayorg", null, rowIndex);
        }
        String ownerType = (String) model.getValue("ownertype");
        if ("bos_org".equals(ownerType)) {
            model.setValue("owner", entrySettleOrgId, rowIndex);
        }
    }

    /**
     * When the owner type read from the model is supplier, the new supplier id is written as owner
     * to every row, not just the current one.
     */
    private void changeSupplier() {
        IDataModel model = (IDataModel) this.getModel();
        String ownerType = (String) model.getValue("ownertype");
        if ("bd_supplier".equals(ownerType)) {
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            long supplierId = DynamicObjectUtils.getPkValue(supplier);
            int entryRowCount = model.getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                model.setValue("owner", supplierId, i);
            }
        }
    }

    /**
     * Needs the header settleorg and the row's requesting organization. When the company found for
     * the row's inventory organization equals settleorg and differs from the company found for the
     * requesting organization, the owner is set from the first lookup; in all other cases the
     * owner is settleorg.
     */
    private void changeOwner(int rowIndex) {
        IDataModel model = (IDataModel) this.getModel();
        DynamicObject settleOrg = (DynamicObject) model.getValue("settleorg");
        DynamicObject entryReqOrg = (DynamicObject) model.getValue("entryreqorg", rowIndex);
        DynamicObject entryInvOrg = (DynamicObject) model.getValue("entryinvorg", rowIndex);
        if (settleOrg == null || entryReqOrg == null) {
            return;
        }
        Long purOrgSettleOrgID = DynamicObjectUtils.getPkValue(settleOrg);
        Long entryInvOrgID = DynamicObjectUtils.getPkValue(entryInvOrg);
        Long entryReqOrgID = DynamicObjectUtils.getPkValue(entryReqOrg);
        Map<String, Object> reqSettleMap = OrgUnitServiceHelper.getCompanyByOrg(entryInvOrgID, Boolean.FALSE, Boolean.TRUE);
        Map<String, Object> recSettleMap = OrgUnitServiceHelper.getCompanyByOrg(entryReqOrgID, Boolean.FALSE, Boolean.TRUE);
        if (reqSettleMap != null && reqSettleMap.get("id") != null && recSettleMap != null
                && recSettleMap.get("id") != null) {
            Object reqSettleID = reqSettleMap.get("id");
            Object recSettleID = recSettleMap.get("id");
            if (reqSettleID.equals(purOrgSettleOrgID) && !reqSettleID.equals(recSettleID)) {
                model.setValue("owner", reqSettleID, rowIndex);
                return;
            }
        }
        model.setValue("owner", DynamicObjectUtils.getPkValue(settleOrg), rowIndex);
    }

    /**
     * Only a change to true acts. The row's old amounts are read before anything is zeroed,
     * because afterwards they would read as zero. Prices, rates, discount and amounts are then
     * cleared without change events, the controls are refreshed, and the old amounts are taken off
     * the header totals. Example: totalamount 300 and row amount 100 leave 200. Unticking does not
     * restore anything.
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        if (newValue instanceof Boolean) {
            boolean isPresent = (boolean) newValue;
            if (isPresent) {
                IDataModel model = (IDataModel) this.getModel();
                // 旧值
                final BigDecimal oldTotalAmount = (BigDecimal) model.getValue("totalamount");
                final BigDecimal oldTotalTaxAmount = (BigDecimal) model.getValue("totaltaxamount");
                final BigDecimal oldTotalAmountAndTax = (BigDecimal) model.getValue("totalallamount");

                // 分录行旧值
                final BigDecimal amount = (BigDecimal) model.getValue("amount", rowIndex);
                final BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
                final BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);

                model.beginInit();
                model.setValue("price", BigDecimal.ZERO, rowIndex);
                model.setValue("priceandtax", BigDecimal.ZERO, rowIndex);
                model.setValue("taxrate", BigDecimal.ZERO, rowIndex);
                model.setValue("taxrateid", null, rowIndex);
                model.setValue("discountrate", BigDecimal.ZERO, rowIndex);

                model.setValue("amount", BigDecimal.ZERO, rowIndex);
                model.setValue("taxamount", BigDecimal.ZERO, rowIndex);
                model.setValue("discountamount", BigDecimal.ZERO, rowIndex);
                model.setValue("amountandtax", BigDecimal.ZERO, rowIndex);
                model.setValue("curamount", BigDecimal.ZERO, rowIndex);
                model.setValue("curtaxamount", BigDecimal.ZERO, rowIndex);
                model.setValue("curamountandtax", BigDecimal.ZERO, rowIndex);
                model.setValue("discounttype", "NULL", rowIndex);
                model.endInit();
                IFormView view = this.getView();
                view.updateView("price", rowIndex);
                view.updateView("priceandtax", rowIndex);
                view.updateView("taxrate", rowIndex);
                view.updateView("taxrateid", rowIndex);
                view.updateView("discountrate", rowIndex);
                view.updateView("amount", rowIndex);
                view.updateView("taxamount", rowIndex);
                view.updateView("discountamount", rowIndex);
                view.updateView("amountandtax", rowIndex);
                view.updateView("curamount", rowIndex);
                view.updateView("curtaxamount", rowIndex);
                view.updateView("curamountandtax", rowIndex);
                view.updateView("discounttype", rowIndex);
                model.setValue("totalamount", oldTotalAmount.subtract(amount));
                model.setValue("totaltaxamount", oldTotalTaxAmount.subtract(taxAmount));
                model.setValue("totalallamount", oldTotalAmountAndTax.subtract(amountAndTax));
            }
        }
    }

    /**
     * For each changed goods value, looks up its item class and writes it straight onto the entry
     * object. Writing directly skips the model, which is why the whole grid is refreshed at the
     * end. A cleared goods value leaves goodsclass unchanged.
     */
    private void changeGoods(ChangeData[] changeSet) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "billentry");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        DynamicObject classStdApply = PosItemUtil.getClassStandardApply();
        for (ChangeData changeData : changeSet) {
            if (CommonUtil.checkChanged(changeData)) {
                return;
            }
            DynamicObject goods = (DynamicObject)changeData.getNewValue();
            if(goods != null){
                //取出变更行
                DynamicObject goodsClass = PosItemUtil.queryItemClass(classStdApply, goods);
                int rowIndex = changeData.getRowIndex();
                entryEntities.get(rowIndex).set("goodsclass", goodsClass);
            }
        }
        this.getView().updateView("billentry");

    }

    /**
     * Clears every field derived from the material, then refills from the new one: master id,
     * auxiliary and base unit from the master, the purchase unit as the row unit, and a default
     * tax rate. These writes are not wrapped in beginInit, so each can trigger its own
     * propertyChanged handling, such as the qty, unit and taxrateid handlers.
     */
    private void changeMaterial(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("materialmasterid", null, rowIndex);
        model.setValue("materialversion", null, rowIndex);
        model.setValue("auxpty", null, rowIndex);
        model.setValue("unit", null, rowIndex);
        model.setValue("auxunit", null, rowIndex);
        model.setValue("baseunit", null, rowIndex);
        model.setValue("qty", BigDecimal.ZERO, rowIndex);
        model.setValue("auxqty", BigDecimal.ZERO, rowIndex);
        model.setValue("baseqty", BigDecimal.ZERO, rowIndex);
        model.setValue("price", BigDecimal.ZERO, rowIndex);
        model.setValue("priceandtax", BigDecimal.ZERO, rowIndex);
        model.setValue("taxrateid", null, rowIndex);
        model.setValue("taxrate", BigDecimal.ZERO, rowIndex);
        model.setValue("discounttype", "NULL", rowIndex);
        model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
        model.setValue("discountamount", BigDecimal.ZERO, rowIndex);
        model.setValue("amount", BigDecimal.ZERO, rowIndex);
        model.setValue("taxamount", BigDecimal.ZERO, rowIndex);
        model.setValue("amountandtax", BigDecimal.ZERO, rowIndex);
        model.setValue("curamount", BigDecimal.ZERO, rowIndex);
        model.setValue("curtaxamount", BigDecimal.ZERO, rowIndex);
        model.setValue("curamountandtax", BigDecimal.ZERO, rowIndex);
        DynamicObject material = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
        if (material != null) {
            DynamicObject master = DynamicObjectUtils.getDynamicObject(material, "masterid");
            if (master != null) {
                model.setValue("materialmasterid", master.getPkValue(), rowIndex);
                DynamicObject auxPtyUnit = DynamicObjectUtils.getDynamicObject(master, "auxptyunit");
                if (auxPtyUnit != null) {
                    model.setValue("auxunit", DynamicObjectUtils.getPkValue(auxPtyUnit), rowIndex);
                }
                DynamicObject baseUnit = DynamicObjectUtils.getDynamicObject(master, "baseunit");
                if (baseUnit != null) {
                    model.setValue("baseunit", DynamicObjectUtils.getPkValue(baseUnit), rowIndex);
                }
            }
            //物料存采购单位
            DynamicObject purchaseUnit = DynamicObjectUtils.getDynamicObject(material, "purchaseunit");
            if (purchaseUnit != null) {
                model.setValue("unit", DynamicObjectUtils.getPkValue(purchaseUnit), rowIndex);
            }
            // 税率
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            DynamicObject defaultTaxRate = getDefaultTaxRate(supplier, master);
            if (defaultTaxRate != null) {
                model.setValue("taxrateid", defaultTaxRate.getPkValue(), rowIndex);
                model.setValue("taxrate", DynamicObjectUtils.getBigDecimal(defaultTaxRate, "taxrate"), rowIndex);
            }
        } else {
            model.setValue("taxrateid", null, rowIndex);
            model.setValue("taxrate", null, rowIndex);
        }
    }

    /**
     * The rate runs from the settlement currency to the currency, using the header rate table at
     * exratedate. Any missing input clears the rate instead of keeping a stale one.
     */
    private void changeCurOrTable() {
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
        Date bizTime = (Date) model.getValue("exratedate");
        if (currency == null || settleCurrency == null || exRateTable == null || bizTime == null) {
            model.setValue("exchangerate", null);
            return;
        }
        model.setValue("exchangerate", CurrencyHelper.getExChangeRate(
                DynamicObjectUtils.getPkValue(settleCurrency),
                DynamicObjectUtils.getPkValue(currency),
                DynamicObjectUtils.getPkValue(exRateTable), bizTime));
    }

    /**
     * With tax included, the tax-inclusive price is the input and the net price is derived, so
     * only one price column can be edited at a time. calAllAmount and calAmount overwrite the
     * other column the same way.
     */
    private void setPriceAndPriceAndTaxEnable() {
        //判断单价和含税单价的可录入
        boolean isTax = (boolean) this.getModel().getValue("istax");
        if (isTax) {
            //启用含税单价，禁用单价
            this.getView().setEnable(Boolean.TRUE, -1, new String[]{"priceandtax"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[]{"price"});
        } else {
            //启用单价，禁用含税单价
            this.getView().setEnable(Boolean.TRUE, -1, new String[]{"price"});
            this.getView().setEnable(Boolean.FALSE, -1, new String[]{"priceandtax"});
        }
    }

    /**
     * The rate is always refreshed. Rows are recomputed unless both old and new currencies are
     * objects with the same price precision and amount precision, in which case amounts stay as
     * they are.
     */
    private void changeSettleCurrency(Object oldValue, Object newValue) {
        this.changeCurOrTable();
        this.getView().updateView("exchangerate");
        // 取币别精度
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            DynamicObject oldSettleCurrency = (DynamicObject) oldValue;
            DynamicObject newSettleCurrency = (DynamicObject) newValue;
            String CUR_PRICEPRECISION = "priceprecision";
            // 单价精度和金额精度都不变，无需更新数据
            if (oldSettleCurrency.getInt(CUR_PRICEPRECISION) == newSettleCurrency.getInt(CUR_PRICEPRECISION)
                    && oldSettleCurrency.getInt(CUR_AMTPRECISION) == newSettleCurrency.getInt(CUR_AMTPRECISION)) {
                return;
            }
        }
        this.calAllAmount();
    }

    /**
     * Recomputes every row with AmountHelper and rebuilds the header totals from scratch, unlike
     * calAmount, which adjusts them by the difference. Reads and writes go through DynamicProperty
     * get/setValueFast inside beginInit, so no change events fire per row. A missing currency uses
     * precision 10. With no rows, the totals are not touched.
     */
    private void calAllAmount() {
        final IDataModel model = this.getModel();
        boolean isTax = (boolean) model.getValue("istax");
        // 本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // 本位币金额精度
        int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
        // 结算币
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        // 结算币金额精度
        int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
        // 汇率
        BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
        // 表头总金额
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmountAndTax = BigDecimal.ZERO;
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        if (entrys != null && !entrys.isEmpty()) {
            DataEntityPropertyCollection properties = entrys.get(0).getDynamicObjectType().getProperties();
            DynamicProperty qtyP = (DynamicProperty) properties.get("qty");
            DynamicProperty priceP = (DynamicProperty) properties.get("price");
            DynamicProperty priceAndTaxP = (DynamicProperty) properties.get("priceandtax");
            DynamicProperty taxRateP = (DynamicProperty) properties.get("taxrate");
            DynamicProperty discountTypeP = (DynamicProperty) properties.get("discounttype");
            DynamicProperty discountRateP = (DynamicProperty) properties.get("discountrate");
            DynamicProperty amountP = (DynamicProperty) properties.get("amount");
            DynamicProperty discountAmountP = (DynamicProperty) properties.get("discountamount");
            DynamicProperty taxAmountP = (DynamicProperty) properties.get("taxamount");
            DynamicProperty amountAndTaxP = (DynamicProperty) properties.get("amountandtax");
            DynamicProperty curAmountP = (DynamicProperty) properties.get("curamount");
            DynamicProperty curTaxAmountP = (DynamicProperty) properties.get("curtaxamount");
            DynamicProperty curAmountAndTaxP = (DynamicProperty) properties.get("curamountandtax");
            model.beginInit();
            for (DynamicObject entry : entrys) {
                // 数量
                BigDecimal qty = (BigDecimal) qtyP.getValueFast(entry);
                // 单价
                BigDecimal price = (BigDecimal) priceP.getValueFast(entry);
                // 含税单价
                BigDecimal priceAndTax = (BigDecimal) priceAndTaxP.getValueFast(entry);
                // 税率
                BigDecimal taxRate = (BigDecimal) taxRateP.getValueFast(entry);
                // 折扣方式
                String discountType = (String) discountTypeP.getValueFast(entry);
                // 折扣率
                BigDecimal discountRate = (BigDecimal) discountRateP.getValueFast(entry);
                AmountInfo amountInfo = new AmountInfo();
                amountInfo.setTax(isTax);
                amountInfo.setQty(qty);
                amountInfo.setPrice(price);
                amountInfo.setPriceAndTax(priceAndTax);
                amountInfo.setTaxRate(taxRate);
                amountInfo.setDiscountType(discountType);
                amountInfo.setDiscountRate(discountRate);
                amountInfo.setExChangeRate(exChangeRate);
                amountInfo.setSettleAmtPrecision(settleAmtPrecision);
                amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
                AmountHelper.getAmount(amountInfo);
                // Only the derived price column is written back, so the price the user typed for
                // the current tax mode is kept as entered.
                if (isTax) {
                    priceP.setValueFast(entry, amountInfo.getPrice());
                } else {
                    priceAndTaxP.setValueFast(entry, amountInfo.getPriceAndTax());
                }
                // 金额系列
                amountP.setValueFast(entry, amountInfo.getAmount());
                discountAmountP.setValueFast(entry, amountInfo.getDiscountAmount());
                taxAmountP.setValueFast(entry, amountInfo.getTaxAmount());
                amountAndTaxP.setValueFast(entry, amountInfo.getAmountAndTax());
                curAmountP.setValueFast(entry, amountInfo.getCurAmount());
                curTaxAmountP.setValueFast(entry, amountInfo.getCurTaxAmount());
                curAmountAndTaxP.setValueFast(entry, amountInfo.getCurAmountAndTax());
                totalAmount = totalAmount.add(amountInfo.getAmount());
                totalTaxAmount = totalTaxAmount.add(amountInfo.getTaxAmount());
                totalAmountAndTax = totalAmountAndTax.add(amountInfo.getAmountAndTax());
            }
            model.endInit();
            this.getView().updateView("billentry");
            // totalAmount, totalTaxAmount and totalAmountAndTax hold the sums of the row amounts
            // computed in the loop above.
            model.setValue("totalamount", totalAmount);
            model.setValue("totaltaxamount", totalTaxAmount);
            model.setValue("totalallamount", totalAmountAndTax);
        }
    }

    /**
     * Returns a filter on the company of the purchasing organization, on the company of the
     * requesting organization, or on either when both exist. Example: companies 10 and 20 give id
     * = 10 OR id = 20. When neither resolves, the result is null.
     */
    private QFilter getSettleOrgF7(Long orgId, Long reqOrgId) {
        QFilter qFilter1 = null;
        Long purSettleOrgId = getSettleOrgByOrg(orgId);
        if (purSettleOrgId != null) {
            qFilter1 = new QFilter("id", "=", purSettleOrgId);
        }
        QFilter qFilter2 = null;
        Long reqSettleOrgId = getSettleOrgByOrg(reqOrgId);
        if (reqSettleOrgId != null) {
            qFilter2 = new QFilter("id", "=", reqSettleOrgId);
        }
        if (qFilter1 == null) {
            return qFilter2;
        }
        if (qFilter2 == null) {
            return qFilter1;
        }
        return qFilter1.or(qFilter2);
    }

    /**
     * Results are cached in the page cache under the org id followed by "settleorg", so org 5 uses
     * the key "5settleorg". A lookup that finds nothing is not cached and is repeated next time; a
     * null org returns null.
     */
    private Long getSettleOrgByOrg(Long orgId) {
        if (orgId != null) {
            String settleOrgValue = getPageCache().get(orgId + "settleorg");
            if (!StringUtils.isBlank(settleOrgValue)) {
                return Long.valueOf(settleOrgValue);
            }
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (map != null && map.get("id") != null) {
                Long settleOrgId = (Long) map.get("id");
                getPageCache().put(orgId + "settleorg", settleOrgId.toString());
                return settleOrgId;
            }
        }
        return null;
    }

    /**
     * 获取门店对应的默认库存
     *
     * @param branch 门店信息
     * @return 库存组织id
     */
    private long getInvOrgId(DynamicObject branch) {
        long saleOrgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
        return InventoryUtils.getDefaultInvOrgId(saleOrgId);
    }

    /**
     * 设置门店的过滤条件
     *
     * @param filterParameter 过滤条件参数
     */
    private void setBranchFilter(ListFilterParameter filterParameter) {
        QFilter filter = F7Util.getBranchIdFilter();
        filterParameter.setFilter(filter);
    }

    /**
     * The master material's tax rate wins; the supplier's rate is only used when the master has
     * none. The chosen rate is reloaded from bd_taxrate with just id and taxrate, so the caller
     * can read its taxrate value. A null result from that reload is returned as null.
     */
    private DynamicObject getDefaultTaxRate(DynamicObject supplier, DynamicObject master) {
        DynamicObject taxRate = null;
        if (master != null && master.getDynamicObject("taxrate") != null) {
            taxRate = master.getDynamicObject("taxrate");
        }
        if (taxRate == null && supplier != null) {
            taxRate = supplier.getDynamicObject("taxrate");
        }
        if (taxRate != null) {
            Long taxRateId = (Long) taxRate.getPkValue();
            taxRate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "id, taxrate",
                    new QFilter[]{new QFilter("id", "=", taxRateId)});
        }
        return taxRate;
    }

    /**
     * Each supplier role needs its own hold flag to be false and bizfunction to match a
     * role-specific value with LIKE; the delivery supplier shares the rule of the main supplier.
     * Other field keys return null, which callers treat as no filter.
     */
    private QFilter getBizfunctionAndHoldFilter(String fieldKey) {
        switch (fieldKey) {
            case "providersupplier":
            case "supplier": {
                QFilter purchasehold = new QFilter("purchasehold", "=", false);
                QFilter bizfunction = QFilter.like("bizfunction", "1");
                return purchasehold.and(bizfunction);
            }
            case "invoicesupplier": {
                QFilter invoicehold = new QFilter("invoicehold", "=", false);
                QFilter bizfunction = QFilter.like("bizfunction", "2");
                return invoicehold.and(bizfunction);
            }
            case "receivesupplier": {
                QFilter payhold = new QFilter("payhold", "=", false);
                QFilter bizfunction = QFilter.like("bizfunction", "3");
                return payhold.and(bizfunction);
            }
            default:
                return null;
        }
    }

    /**
     * 辅数量变化
     *
     * @param newValue 新值
     * @param rowIndex 行索引
     */
    private void changeAuxQty(Object newValue, int rowIndex) {
        if (!(newValue instanceof BigDecimal)) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal auxQty = (BigDecimal) newValue;
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
        if (material == null || auxUnit == null) {
            return;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        if (baseUnit == null && master != null) {
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", DynamicObjectUtils.getPkValue(baseUnit), rowIndex);
            }
        }
        if (baseUnit != null && unit != null && master != null) {
            Long masterId = (Long) master.getPkValue();
            String unitConvertDir = master.getString("unitconvertdir");
            if ("B".equals(unitConvertDir) || "C".equals(unitConvertDir)) {
                BigDecimal baseQty = getDesQtyConv(masterId, DynamicObjectUtils.getPkValue(auxUnit), auxQty, baseUnit);
                BigDecimal qty = getDesQtyConv(masterId, DynamicObjectUtils.getPkValue(baseUnit), baseQty, unit);
                // 更新数量和基本数量
                model.beginInit();
                model.setValue("baseqty", baseQty, rowIndex);
                model.setValue("qty", qty, rowIndex);
                model.endInit();
                this.getView().updateView("baseqty", rowIndex);
                this.getView().updateView("qty", rowIndex);
                this.calAmount(rowIndex);
            }
        }
    }

    /**
     * 单位变化
     *
     * @param newValue 新值
     * @param rowIndex 行索引
     */
    private void changeUnit(Object newValue, int rowIndex) {
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject unit = (DynamicObject) newValue;
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
        int precision = this.getPrecision(unit);
        int precisionAccount = this.getPrecisionType(unit);
        qty = qty.setScale(precision, precisionAccount);
        model.beginInit();
        model.setValue("qty", qty, rowIndex);
        model.endInit();
        if (material == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        //基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        //辅单位
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
        model.beginInit();
        if (baseUnit == null && master != null) {
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        if (baseUnit != null && master != null) {
            Long masterId = (Long) master.getPkValue();
            BigDecimal baseQty = getDesQtyConv(masterId, DynamicObjectUtils.getPkValue(unit), qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);
            if (auxUnit != null) {
                String unitConvertDir = master.getString("unitconvertdir");
                if ("A".equals(unitConvertDir) || "C".equals(unitConvertDir)) {
                    BigDecimal auxQty = getDesQtyConv(masterId, DynamicObjectUtils.getPkValue(baseUnit), baseQty, auxUnit);
                    model.setValue("auxqty", auxQty, rowIndex);
                }
            }
        }
        model.endInit();
        this.getView().updateView("baseunit", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
        this.getView().updateView("qty", rowIndex);
    }

    /**
     * 税率变化
     *
     * @param newValue 新值
     * @param rowIndex 行索引
     */
    private void changeTaxRateID(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject taxRate = (DynamicObject) newValue;
            model.setValue("taxrate", DynamicObjectUtils.getBigDecimal(taxRate, "taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * 源数量（基本、辅）转换为当前数量
     *
     * @param materialId 物料id
     * @param srcUnit    基本、辅
     * @param srcQty     源数量
     * @param desUnit    当前数量
     * @return 当前数量
     */
    private BigDecimal getDesQtyConv(Long materialId, Long srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        BigDecimal desQty = BigDecimal.ZERO;
        if (materialId == null || srcUnit == null || desUnit == null || srcQty == null || srcQty.compareTo(BigDecimal.ZERO) == 0) {
            return desQty;
        }
        Long desUnitID = DynamicObjectUtils.getPkValue(desUnit);
        if (srcUnit.equals(desUnitID)) {
            desQty = srcQty;
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnitID);
            if (muConv != null) {
                int numberator = muConv.getInt("numerator");
                int denominator = muConv.getInt("denominator");
                if (denominator != 0) {
                    desQty = srcQty.multiply(new BigDecimal(numberator)).divide(new BigDecimal(denominator),
                            getPrecision(desUnit), getPrecisionType(desUnit));
                }
            }
        }
        return desQty;
    }

    /**
     * 获取单位精度
     *
     * @param unit 单位
     */
    private int getPrecision(DynamicObject unit) {
        int precision = 10;
        if (unit != null) {
            precision = unit.getInt("precision");
        }
        return precision;
    }

    /**
     * 获取单位精度取舍类型
     *
     * @param unit 单位
     */
    private int getPrecisionType(DynamicObject unit) {
        // 默认四舍五入
        int precisionType = 4;
        if (unit != null && StringUtils.isNotBlank(unit.get("precisionaccount"))) {
            int precisionAccount = unit.getInt("precisionaccount");
            switch (precisionAccount) {
                // 四舍五入
                case 1:
                    precisionType = 4;
                    break;
                // 四舍六入五成双
                case 2:
                    precisionType = 6;
                    break;
                // 直接舍位
                case 3:
                    precisionType = 1;
                    break;
                default:
                    break;
            }
        }
        return precisionType;
    }

    /**
     * 单行数据中的任何一个参与了运算的值发生变化时，联动计算各个金额并反向维护表头的各个总金额
     * (增量更新)
     */
    private void calAmount(int rowIndex) {
        final IDataModel model = this.getModel();
        // 是否含税
        boolean isTax = (boolean) model.getValue("istax");
        // 本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // 本位币金额精度
        int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
        // 结算币
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        // 结算币金额精度
        int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
        // 汇率
        BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
        // 数量
        BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
        // 单价
        BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
        // 含税单价
        BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
        // 税率
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
        // 折扣方式
        String discountType = (String) model.getValue("discounttype", rowIndex);
        // 折扣率
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        AmountInfo amountInfo = new AmountInfo();
        amountInfo.setTax(isTax);
        amountInfo.setQty(qty);
        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setTaxRate(taxRate);
        amountInfo.setDiscountType(discountType);
        amountInfo.setDiscountRate(discountRate);
        amountInfo.setExChangeRate(exChangeRate);
        amountInfo.setSettleAmtPrecision(settleAmtPrecision);
        amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
        AmountHelper.getAmount(amountInfo);
        model.beginInit();
        if (isTax) {
            model.setValue("price", amountInfo.getPrice(), rowIndex);
        } else {
            model.setValue("priceandtax", amountInfo.getPriceAndTax(), rowIndex);
        }
        // 源值
        BigDecimal oldAmount = (BigDecimal) model.getValue("amount", rowIndex);
        BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        BigDecimal oldAmountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
        // 现值
        BigDecimal amount = amountInfo.getAmount();
        BigDecimal taxAmount = amountInfo.getTaxAmount();
        BigDecimal amountAndTax = amountInfo.getAmountAndTax();
        model.setValue("amount", amount, rowIndex);
        model.setValue("taxamount", taxAmount, rowIndex);
        model.setValue("amountandtax", amountAndTax, rowIndex);
        model.setValue("discountamount", amountInfo.getDiscountAmount(), rowIndex);
        model.setValue("curamount", amountInfo.getCurAmount(), rowIndex);
        model.setValue("curtaxamount", amountInfo.getCurTaxAmount(), rowIndex);
        model.setValue("curamountandtax", amountInfo.getCurAmountAndTax(), rowIndex);
        model.endInit();
        this.updateEntryAmountField(rowIndex);
        // 维护表头
        BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
        BigDecimal totalTaxAmount = (BigDecimal) model.getValue("totaltaxamount");
        BigDecimal totalAllAmount = (BigDecimal) model.getValue("totalallamount");
        totalAmount = totalAmount.subtract(oldAmount).add(amount);
        totalTaxAmount = totalTaxAmount.subtract(oldTaxAmount).add(taxAmount);
        totalAllAmount = totalAllAmount.subtract(oldAmountAndTax).add(amountAndTax);
        model.setValue("totalamount", totalAmount);
        model.setValue("totaltaxamount", totalTaxAmount);
        model.setValue("totalallamount", totalAllAmount);
    }

    /**
     * Converts the new quantity to base units and, for conversion direction A or C, on to aux
     * units, all without change events. It then recomputes amounts. Rows without a material or
     * unit are left as they are.
     */
    private void changeQty(Object newValue, int rowIndex) {
        if (!(newValue instanceof BigDecimal)) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal qty = (BigDecimal) newValue;
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        if (material == null || unit == null) {
            return;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
        model.beginInit();
        if (baseUnit == null && master != null) {
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", DynamicObjectUtils.getPkValue(baseUnit), rowIndex);
            }
        }
        if (baseUnit != null && master != null) {
            long masterId = DynamicObjectUtils.getPkValue(master);
            BigDecimal baseQty = getDesQtyConv(masterId, DynamicObjectUtils.getPkValue(unit), qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);

            if (auxUnit != null) {
                String unitConvertDir = master.getString("unitconvertdir");
                if ("A".equals(unitConvertDir) || "C".equals(unitConvertDir)) {
                    BigDecimal auxQty = getDesQtyConv(masterId, DynamicObjectUtils.getPkValue(baseUnit), baseQty, auxUnit);
                    model.setValue("auxqty", auxQty, rowIndex);
                }
            }
        }
        model.endInit();
        this.getView().updateView("baseunit", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
        this.calAmount(rowIndex);

    }

    /**
     * Collects the ids of purchase info records whose master material is audited and enabled and
     * that pass the common status filter. The goods list is then restricted to materials in that
     * set. The query runs each time the pick list opens.
     */
    private void setGoodsFilter(ListFilterParameter filterParameter) {
        QFilter qFilter = new QFilter("masterid.status", "=", StatusEnum.AUDIT.getValue());
        qFilter.and("masterid.enable", "=", EnableStatusEnum.ENABLE.getValue());
        qFilter.and(F7Utils.getCommonStatusFilter());
        DynamicObjectCollection materialInv = QueryServiceHelper.query("bd_materialpurchaseinfo", "id",
                qFilter.toArray());
        QFilter filter2 = new QFilter("material", "in",
                materialInv.stream().map(x -> x.get("id")).collect(Collectors.toList()));
        filterParameter.setFilter(filter2);
    }

    /**
     * 修改折扣率或者折扣方式
     *
     * @param fieldName 字段名字
     * @param oldValue 旧值
     * @param rowIndex 行索引
     */
    private void changeDiscountField(String fieldName, Object oldValue, int rowIndex) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        if (discountRate != null && "A".equals(discountType)) {
            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"discountrate"});
            if (discountRate.compareTo(new BigDecimal(100)) > 0 || discountRate.compareTo(BigDecimal.ZERO) < 0) {
                //恢复原值
                model.beginInit();
                model.setValue(fieldName, oldValue, rowIndex);
                model.endInit();
                view.updateView(fieldName, rowIndex);
                kd.occ.ocbase.common.util.pos.NotificationUtil
                        .showDefaultTipNotify("折扣方式为折扣率时，单位折扣(率)值范围为[0,100]。", this.getView());
                return;
            }
        } else if (discountRate != null && "B".equals(discountType)) {
            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"discountrate"});
            BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
            if (discountRate.compareTo(priceAndTax) > 0) {
                //恢复原值
                model.beginInit();
                model.setValue(fieldName, oldValue, rowIndex);
                model.endInit();
                view.updateView(fieldName, rowIndex);
                kd.occ.ocbase.common.util.pos.NotificationUtil
                        .showDefaultTipNotify("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", this.getView());
                return;
            }
        } else {
            view.setEnable(Boolean.FALSE, rowIndex, new String[]{"discountrate"});
            model.beginInit();
            model.setValue("discountrate", null, rowIndex);
            model.endInit();
            view.updateView("discountrate", rowIndex);
        }
        this.calAmount(rowIndex);
    }

    /**
     * 更新分录上的金额字段
     *
     * @param rowIndex 行索引
     */
    private void updateEntryAmountField(int rowIndex) {
        IFormView view = this.getView();
        view.updateView("price", rowIndex);
        view.updateView("priceandtax", rowIndex);
        view.updateView("amount", rowIndex);
        view.updateView("taxamount", rowIndex);
        view.updateView("discountamount", rowIndex);
        view.updateView("amountandtax", rowIndex);
        view.updateView("curamount", rowIndex);
        view.updateView("curtaxamount", rowIndex);
        view.updateView("curamountandtax", rowIndex);
    }

    /**
     * Turns each picked row's billid and entryid into a selected row, then draws them into this
     * bill through the fixed conversion rule, requiring the data lock check on source data. On
     * success, only the first converted object replaces the current data. The lock release plugin
     * is attached before the refresh, and the result's cached data is released at the end. A
     * failed draw shows the conversion report, and any exception shows its message as a tip.
     */
    private void drawConvertBill(List<DynamicObject> selRows) {
        if (selRows == null || selRows.size() == 0) {
            NotificationUtil.showDefaultTipNotify("未选择任何源单数据。", getView());
            return;
        }
        String sourceEntity = "ocpos_store_receive";
        String targetEntity = "ocpos_store_purrefapply";
        String entryEntity = "billentry";
        try {
            List<ListSelectedRow> selectedRows = new ArrayList<>(0);
            for (DynamicObject row : selRows) {
                ListSelectedRow selectedRow = new ListSelectedRow(DynamicObjectUtils.getLong(row, "billid"));
                selectedRow.setEntryEntityKey(entryEntity);
                selectedRow.setEntryPrimaryKeyValue(DynamicObjectUtils.getLong(row, "entryid"));
                selectedRows.add(selectedRow);
            }
            DrawArgs args = new DrawArgs();
            args.setSourceEntityNumber(sourceEntity);
            args.setTargetEntityNumber(targetEntity);
            //只校验防重复校验
            args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
            args.getSelectedRows().addAll(selectedRows);
            args.setTargetPageId(this.getView().getPageId());

            args.setRuleId("1170867801737500672");
            args.setBuildConvReport(true);
            ConvertOperationResult result = this.draw(args);
            if (result.isSuccess() && result.getCachePageIds().size() != 0) {
                IBillView billView = (IBillView) this.getView();
                IRefrencedataProvider refProvider = BusinessDataReader::loadRefence;
                List<DynamicObject> dataEntities = result.loadTargetDataObjects(refProvider,
                        billView.getModel().getDataEntityType());
                this.addReleaseSourceDataMutexPlugin(billView, result);
                DynamicObject dynamicObject = dataEntities.get(0);
                ((IBillModel) billView.getModel()).push(dynamicObject);
                billView.updateView();
                this.getView().sendFormAction(billView);
                result.release(refProvider, billView.getModel().getDataEntityType());
            } else {
                Push.showReport(getView(), args, result);
            }
        } catch (Exception ex) {
            NotificationUtil.showDefaultTipNotify(ex.getMessage(), getView());
        }
    }

    /**
     * Sends the arguments as JSON to the ConvertService draw method of the source entity's
     * application through DispatchServiceHelper, and reads the JSON reply back into a
     * ConvertOperationResult.
     */
    private ConvertOperationResult draw(DrawArgs args) {
        String argsJson = SerializationUtils.toJsonString(args);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        String resultStr = (String) DispatchServiceHelper.invokeBOSService(dt.getAppId(),
                ConvertService.class.getSimpleName(), "draw", new Object[]{argsJson});
        return SerializationUtils.fromJsonString(resultStr, ConvertOperationResult.class);
    }

    /**
     * Adds ReleaseConvertDataMutexPlugin to the form once, matched by class name, and caches the
     * show parameter so the addition is kept. It then registers the locked source bill ids from
     * the draw result on the view.
     */
    private void addReleaseSourceDataMutexPlugin(IFormView billView, ConvertOperationResult drawResult) {
        boolean exist = false;
        // 先判断插件是否已加载
        String plugInName = ReleaseConvertDataMutexPlugin.class.getName();
        for (Plugin plugin : billView.getFormShowParameter().getFormConfig().getPlugins()) {
            if (StringUtils.equals(plugin.getClassName(), plugInName)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            billView.getFormShowParameter().addCustPlugin(plugInName);
            billView.cacheFormShowParameter();
        }

        ReleaseConvertDataMutexPlugin.addConvertDataMutex(billView, drawResult.getSourceEntityNumber(),
                drawResult.getDataMutexSrcBillIds());
    }


}
