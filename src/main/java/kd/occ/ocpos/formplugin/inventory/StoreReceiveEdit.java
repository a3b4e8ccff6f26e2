/*
 * Drives the edit form of a receiving bill (entity ocpos_store_receive). On creation it derives
 * the receiving channel, the orgs, the currencies, the default warehouse, the bill and business
 * type and the inventory scheme. It then seeds each row's owner, keeper, status and type from that
 * scheme. Header and row changes cascade through price, amount, unit, supplier, owner and keeper
 * logic, and F7 hooks narrow each lookup. The scheme is cached in a field that getInvScheme fills
 * and setInvScheme clears. Choose-bill opens a picker whose close callback draws source rows in
 * through the conversion service, and a settlement currency switch parks old currency data in the
 * page cache for the confirm callback.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.botp.ReleaseConvertDataMutexPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.ConvertService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.helper.PrecisionAccountHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormRuleUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.commonhelper.AmountHelper;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.inventory.FillBatchHelper;
import kd.occ.ocpos.business.inventory.OtherInInvSchemeService;
import kd.occ.ocpos.business.inventory.OwnerHelper;
import kd.occ.ocpos.business.inventory.SerialNumberHelper;
import kd.occ.ocpos.business.inventory.TaxAlgorithmForForm;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.OwnerUtil;
import kd.occ.ocpos.common.vo.AmountInfo;

/**
 * Registers itself as the F7 listener for the fields named in registerListener, so beforeF7Select
 * receives each lookup opened on those fields.
 */
public class StoreReceiveEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    public static final String BTN_GENERATELOT = "generatelot";
    /**
     * The three form ids pair bill types with inventory bill forms. setInvScheme and beforeBizType
     * use them to find inventory schemes and allowed business types, while initBaseInfo passes the
     * same form ids as literals to initInvSchemeData.
     */
    public static final String OTHER_FORMID = "im_otherinbill";//其他入库
    public static final String BUY_FORMID = "im_purinbill";
    public static final String KEY_IM_TRANSOUTBILL ="im_transoutbill";//调拨出库
    public static final String OP_CHOOSEBILL = "choosebill";//选单
    /**
     * Close-callback id that showSrcBillForm sets on the source picker. closedCallBack draws rows
     * only when the returning action carries this id.
     */
    public static final String ACTION_CHOOSEBILLCLOSE="choosebillclose";
    /**
     * Cache for the im_invscheme object named by the header invscheme field. getInvScheme fills it
     * on first use, and setInvScheme resets it to null after writing a new scheme id, so every row
     * initialized in between sees the same scheme object.
     */
    private DynamicObject invScheme;//库存调度方案
    /**
     * Property keys on a currency object. getPrecision reads the amount key from the settlement
     * currency but answers the price key with a fixed scale of 10. The confirm callback compares
     * both keys against the precisions saved in the page cache.
     */
    private final String CUR_AMTPRECISION ="amtprecision";//金额精度
    private final String CUR_PRICEPRECISION ="priceprecision";//单价精度
    /**
     * Fields of the header supplier that hold the invoicing, receiving and delivering suppliers.
     * handleSupplierChangeEvent and setSupplierInfo copy them into each row's invoicesupplier,
     * receivesupplier and providersupplier.
     */
    private static final String PROP_INVOICESUPPLIER = "invoicesupplierid";
    private static final String PROP_RECEIVINGSUPPLIER = "receivingsupplierid";
    private static final String PROP_DELIVERSUPPLIER = "deliversupplierid";
    private static final String PROP_ENTRY_LINKMAN = "entry_linkman";
    private static final String PROP_ISDEFAULT_LINKMAN = "isdefault_linkman";
    private static final String PROP_SUPPLIERID = "supplierid";
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Operation keys handed to SerialNumberHelper: first before execution, then after it, the
     * second time only if exactly one grid row is selected.
     */
    private static final String[] SERIAL_NUMBER_OPS = {"checksnnumber", "entersnnumber", "importsnnumber"};
    /**
     * Header and entry fields that setBuyMustInput makes mandatory when the bill is opened with
     * the bill type that initBaseInfo pairs with im_purinbill.
     */
    private static final String[] INCHECKFIELDS = {"entryreqorg", "entrysettleorg", "supplierfield", "settlecurrency", "exratetable", "exchangerate", "paymode", "exratedate", "owner", "keeper"};
    /**
     * Re-entry guard for goodsIdChanged. When a goods change is rejected, the method sets this
     * flag and writes the old goods back. The propertyChanged call that follows sees the flag,
     * resets it and returns, so the restored value is not processed a second time.
     */
    private boolean isRepeat = false;
    /**
     * Rows whose material initMaterial filled inside an init block. goodsIdChanged passes them to
     * FormRuleUtils.raiseFormRules so the form rules bound to the material field still run for
     * them. A new list replaces it on every accepted goods change.
     */
    private List<RowDataEntity> dataEntities;
    private static Log logger = LogFactory.getLog(StoreReceiveEdit.class);
    /**
     * Entry fields that changeMaterial wipes whenever a row's material changes, so units,
     * quantities, lot, serial number, dates and version from the previous material never survive
     * on the row.
     */
    private static String[] clearFields = new String[]{
            "auxpty",
            "producedate",
            "expirydate",
            "unit",
            "qty",
            "baseunit",
            "baseqty",
            "unit2nd",
            "qtyunit2nd",
            "lotnumber",
            "lot",
            "serialnumber",
            "mversion"
    };
    /**
     * Built lazily by getAlgorithm; stays null until the first property change on an entry row
     * reaches calByChange.
     */
    private TaxAlgorithmForForm algo = null;

    /**
     * Creates the tax algorithm on first use and then reuses that same instance, bound to the view
     * current at creation, for the rest of this plugin object's life.
     */
    protected TaxAlgorithmForForm getAlgorithm() {
        if (algo == null) {
            algo = new TaxAlgorithmForForm(getView());
        }
        return algo;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CommonUtil.addF7Listener(this,new String[]{"receivebranchid","receiveorg","biztype","warehouse","location","goodsid","providerlinkman","bizoperator"});
        // Toolbar clicks on advcontoolbarap are routed to itemClick, where only the fillbatch item
        // triggers work.
        this.addItemClickListeners("advcontoolbarap");//按钮监听
    }

    /**
     * Order matters here. initBaseInfo must run first because it sets the receiving channel, bill
     * type, business type and inventory scheme. afterCreateNewDetailData then reads that scheme
     * for every existing row, and initializeReceiver looks up the channel user under the channel
     * written earlier.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        this.initBaseInfo(dataEntity);
        this.afterCreateNewDetailData(this.getView());
        this.initializeReceiver();
    }
    /**
     * Routes each lookup to a filter builder by field name. billTypeId and rowIndex are read
     * before the switch. The provider linkman branch uses the entry grid's current row, while the
     * location branch uses the row carried by the event.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (key){
            case "receiveorg": //收货组织
                this.handleBizDeptF7Logic(showParameter);//收货组织下拉值
                break;
            case "biztype": // 业务类型
                this.beforeBizType(showParameter,billTypeId);//业务类型下拉值
                break;
            case "receivebranchid": //收货渠道
                this.beforeReceiveBranch(showParameter);//收货渠道下拉值
                break;
            case "providerlinkman": //供货方联系人
                this.providerLinkmanSelect(e,rowIndex,showParameter);//供货方联系人下拉值
                break;
            case "goodsid" :
                this.setGoodsFilter(showParameter);//商品下拉值
                break;
            case "warehouse" : //仓库
                this.beforeWarehouse(e,showParameter);//仓库下拉值
                break;
            case "location" : //仓位
                this.setPositionFilter(showParameter, e.getRow());//仓位下拉值
                break;
            case "taxrateid" :
                this.taxrateSelect(e,showParameter);
                break;
            case "bizoperator" : //业务员
                this.bizOperatorSelect(e,showParameter);
                break;
        }
    }
    /**
     * Splits changes into entry-row fields and header fields. For entry fields, a goods change is
     * first handled once for the whole change set. Then each ChangeData for which
     * CommonUtil.checkChanged is false runs its field handler on its own row and calls the tax
     * algorithm's calByChange with the whole event, so a three-row change set triggers three
     * recalculations.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String parentKey = e.getProperty().getParent().getName();
        if (StringUtils.equals(parentKey,"entryentity")) {
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"entryentity");
            // With no rows there is no row object to index into, so nothing is recalculated, not
            // even by the tax algorithm.
            if (CollectionUtils.isEmpty(entryEntities)) {
                return;
            }
            if (StringUtils.equals(key,"goodsid")) {
                this.goodsIdChanged(e.getChangeSet(),entryEntities);//根据商品回填物料信息
            }
            for (ChangeData changeData : e.getChangeSet()){
                if (!CommonUtil.checkChanged(changeData)) {
                    int rowIndex = changeData.getRowIndex();
                    DynamicObject entry = entryEntities.get(rowIndex);
                    switch (key){
                        case  "material": //物料
                            this.handleMaterialChangeEvent(changeData,entry,rowIndex);
                            break;
                        case "price" : //单价
                            this.handlePriceChangeEvent(entry);//更新金额
                            break;
                        case "amount" : //金额
                            this.handleAmountChangeEvent(entry);//更新单价
                            break;
                        // For a quantity change the order of steps matters. Amount is first
                        // recomputed from qty and price, then base quantity from the unit rate,
                        // and handleTaxAndAmount runs last, so when a tax-included price is
                        // present its price and amount overwrite those just written.
                        case "qty" : //数量
                            this.handleQtyChangeEvent(entry,rowIndex);//更新金额
                            this.changeQtyOrUnit(entry,key,changeData,rowIndex);
                            this.handleTaxAndAmount(entry,rowIndex);
                            break;
                        case "qtyunit2nd" : //数量(辅单位)
                            this.handleQtyUnit2ndChangeEvent(entry,rowIndex);
                            break;
                        case "providersupplier":
                            this.handleProviceSupplier(changeData);
                            break;
                        case "priceandtax" : //含税单价
                        case "discountrate" : //折扣
                        case "discountamount" :// 折扣额
                            this.handleTaxAndAmount(entry,rowIndex);
                            break;
                        case "discounttype" : //折扣类型
                            this.setControlEnable(entry,changeData,rowIndex);
                            break;
                        case "taxrateid" : //税率
                            this.changeTaxRateID(entry,changeData);
                            break;
                        case "entryreqorg" : //组织
                        case "entrysettleorg" : //结算组织
                            // Changing a row's request or settlement org recomputes that row's
                            // owner, keeper, outgoing owner and outgoing keeper from the owner and
                            // keeper types already stored on the row.
                            this.setDefaltOwnerAndKeeper(rowIndex);//修改归属方和保管方
                            break;
                        default:
                            break;
                    }
                    this.getAlgorithm().calByChange(e);//按变更重算
                }
            }
        }  else {
            for(ChangeData changeData : e.getChangeSet()) {
                if (!CommonUtil.checkChanged(changeData)) {
                    switch (key){
                        case "supplierfield": //供应商
                            this.handleSupplierChangeEvent(changeData);
                            break;
                        case "settlecurrency" : //结算币别
                            this.changeSettleCurrency(changeData);
                            break;
                        // A business type change first updates whether qty is mandatory and
                        // re-enables qty on every row. It then looks up the inventory scheme for
                        // the new type and drops the cached scheme.
                        case "biztype" : //业务类型
                            this.setQtyMustinput(); //业务类型带出数量必录
                            this.setQtyEnable();
                            this.setInvScheme();
                            break;
                        case "bizoperator" : //业务员
                            this.changeBizOperator(changeData);
                            break;
                        case "bizorg" : //业务组织
                            this.changeBizOrg(changeData);
                            break;
                        case "receivebranchid" : //收货渠道
                            this.changeBranch(changeData);
                            break;
                    }

                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "fillbatch":  // 批量填写
                FillBatchHelper.batchFill(this.getView());
                break;
        }
    }

    /**
     * Runs after data binding, so a bill loaded with a stored business type also gets its qty and
     * baseqty mandatory flags, not only a bill whose business type the user changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setQtyMustinput();
    }

    /**
     * Each new row gets its base quantity locked. afterCreateNewDetailData then walks every row of
     * the grid, not just the new ones, so existing rows also have owner, keeper, types and
     * supplier data rewritten from the scheme.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            IFormView view = this.getView();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                view.setEnable(Boolean.FALSE, rowIndex, new String[]{"baseqty"});
            }
            this.afterCreateNewDetailData(this.getView());
        }
    }

    /**
     * Serial number operations are delegated before they run. For save and submit, rows for which
     * DynamicObjectUtils.getPkValue of goodsid gives 0 are first removed from the data entity. If
     * no rows remain, the operation is cancelled with an error. The lot check runs in either case
     * and may also cancel. The view refresh makes removed rows disappear from the grid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (Arrays.asList(SERIAL_NUMBER_OPS).contains(operateKey)) {
            SerialNumberHelper.beforeHandleSerialNumber(this, e);
        } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObjectCollection goodList = dataEntity.getDynamicObjectCollection("entryentity");
            goodList.removeIf(x -> DynamicObjectUtils.getPkValue(x, "goodsid") == 0);
            if (CollectionUtils.isEmpty(goodList)) {
                this.getView().showErrorNotification("请先维护商品明细信息。");
                e.setCancel(true);
            }
            boolean isCheck = this.checkLotAndSerialCode(operateKey);
            if (!isCheck) {
                e.setCancel(true);
            }
            this.getView().updateView();
        }
    }

    /**
     * The serial number follow-up handles only a single selected row, so selecting zero or two
     * rows does nothing. After submit, each row's qty is copied into its remaining transfer-in
     * quantities.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (Arrays.asList(SERIAL_NUMBER_OPS).contains(opKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length == 1) {
                DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
                SerialNumberHelper.handleSerialNumber(this, dataEntity, entryEntities.get(selectRows[0]), opKey);
            }
        } else if (StringUtils.equals(opKey, "searchinventory")) {
            this.showQueryInventory();//查询库存
        } else if (StringUtils.equals(opKey, "choosebill")) {
            this.showSrcBillForm();//选单
        }else if (StringUtils.equals(opKey, "submit")){
            setReceiveQty();
        }
    }

    /**
     * The picker returns a list of selected source rows carrying billid and entryid. Empty return
     * data, or data that is not a List, draws nothing. Otherwise the rows are drawn into this
     * page, and afterDraw matches goods to the drawn materials.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, ACTION_CHOOSEBILLCLOSE)) {
            Object returnData = e.getReturnData();
            if(ObjectUtils.isEmpty(returnData)){
                return;
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
            if (returnData instanceof List) {
                List<DynamicObject> selRows = (List<DynamicObject>) returnData;
                this.drawConvertBill(billTypeId, selRows);
                this.afterDraw();
            }
        }

    }

    /**
     * Handles the answer to the settlement currency prompt raised by changeSettleCurrency, whose
     * page cache entries (old currency id, name and both precisions) are read here, so that method
     * must have run first. On Yes, the rate from the old to the new currency is taken from the
     * header rate table at exratedate. On No, amounts are recomputed only when a precision
     * differs.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        DynamicObject newSettleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        switch (key) {
            case "switchsettlecurrency":
                if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                    DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
                    Date bizTime = (Date) this.getModel().getValue("exratedate");
                    BigDecimal exchange = BigDecimal.ZERO;
                    if (exRateTable != null) {
                        exchange = CurrencyHelper.getExChangeRate(Long.valueOf(getPageCache().get("oldSettleCurrency")), (Long) newSettleCurrency.getPkValue(), (Long) exRateTable.getPkValue(), bizTime);
                    }
                    // When no usable rate comes back, prices stay as they were and a tip names
                    // both currencies. Amounts are recomputed only if the new currency's amount or
                    // price precision differs from the saved one; for example, saved precisions 2
                    // and 4 against new precisions 2 and 4 return at once.
                    if (exchange == null || exchange == BigDecimal.ZERO) {
                        String oldName = getPageCache().get("oldSettleCurrencyName");
                        NotificationUtil.showDefaultTipNotify(String.format(ResManager.loadKDString("汇率表中未查询到“%s”和“%s”间的有效汇率，单价、金额信息未更新。", "BillTplPlugin_27", "scmc-pm-formplugin", new Object[0]), oldName, newSettleCurrency.getString("name")), this.getView());
                        if (Integer.parseInt(getPageCache().get("oldAmtprecision")) == newSettleCurrency.getInt(CUR_AMTPRECISION) && Integer.parseInt(getPageCache().get("oldPriceprecision")) == newSettleCurrency.getInt(CUR_PRICEPRECISION)) {
                            return;
                        }
                        this.calAllAmount();
                        return;
                    } else {
                        // Only the price the user enters is scaled: priceandtax on tax-included
                        // bills, price otherwise. For example, a price of 10 at a rate of 0.15
                        // becomes 1.50, and calAllAmount then derives the other price and all
                        // amounts from it. Each row's write sits inside its own beginInit/endInit
                        // pair.
                        Boolean istax = (Boolean) this.getModel().getValue("istax");
                        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                        if (istax) {
                            for (int i = 0; i < entrys.size(); i++) {
                                BigDecimal priceandtax = (BigDecimal) this.getModel().getValue("priceandtax", i);
                                priceandtax = priceandtax.multiply(exchange);
                                this.getModel().beginInit();
                                this.getModel().setValue("priceandtax", priceandtax, i);
                                this.getModel().endInit();
                            }
                        } else {
                            for (int i = 0; i < entrys.size(); i++) {
                                BigDecimal price = (BigDecimal) this.getModel().getValue("price", i);
                                price = price.multiply(exchange);
                                this.getModel().beginInit();
                                this.getModel().setValue("price", price, i);
                                this.getModel().endInit();
                            }
                        }
                        this.getView().updateView("entryentity");
                        this.calAllAmount();
                        break;
                    }
                } else if (Integer.parseInt(getPageCache().get("oldAmtprecision")) == newSettleCurrency.getInt(CUR_AMTPRECISION) && Integer.parseInt(getPageCache().get("oldPriceprecision")) == newSettleCurrency.getInt(CUR_PRICEPRECISION)) {
                    return;
                } else {
                    this.calAllAmount();
                }
        }

    }

    /**
     * Fills goods data on rows created by the draw, which carry materials but no goods. Each row's
     * material master is matched against the goods loaded by getItemByMaterial; the first goods
     * with that master wins, and a row with no match is left without goods. If no goods match any
     * row, all rows are removed. Otherwise scheme defaults and the channel's default warehouse are
     * applied to every row.
     */
    private void afterDraw() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        DynamicObject[] goodsArray = this.getItemByMaterial(entryEntity);
        if (goodsArray != null && goodsArray.length != 0) {
            for (DynamicObject entry : entryEntity) {
                DynamicObject material = DynamicObjectUtils.getDynamicObject(entry, "material");
                long materialId = DynamicObjectUtils.getPkValue(material, "masterid");
                DynamicObject goods = Arrays.stream(goodsArray).filter((x) -> {
                    return DynamicObjectUtils.getPkValue(x.getDynamicObject("materialmasterid")) == materialId;
                }).findFirst().orElse(null);
                if (goods == null) {
                    continue;
                }
                entry.set("goodsid", goods);
                entry.set("brand", DynamicObjectUtils.getDynamicObject(goods, "itembrands"));
                entry.set("goodsclass", PosItemUtil.queryItemClass(goods));
            }
            this.afterCreateNewDetailData(this.getView());
            DynamicObject receiveBranch = DynamicObjectUtils.getDynamicObject(dataEntity, "receivebranchid");
            long branchId = DynamicObjectUtils.getPkValue(receiveBranch);
            this.initStock(branchId);
            this.getView().updateView("entryentity");
        } else {
            entryEntity.clear();
        }
    }

    /**
     * Loads every field of ocdbd_iteminfo for goods whose material master is among the rows'
     * material masters, within the common status filter from F7Utils. Two rows sharing a material
     * simply repeat the id inside the in filter.
     */
    private DynamicObject[] getItemByMaterial(DynamicObjectCollection docItemEntry) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_iteminfo");
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        List<Long> lstMaterialId = (List)docItemEntry.stream().map((x) -> {
            return DynamicObjectUtils.getPkValue(DynamicObjectUtils.getDynamicObject(x, "material"), "masterid");
        }).collect(Collectors.toList());
        filter.and("materialmasterid", "in", lstMaterialId);
        return BusinessDataServiceHelper.load("ocdbd_iteminfo", StringUtils.join(fieldKeys, ","), filter.toArray());
    }

    /**
     * Sets receiver to the enabled ocdbd_channeluser record that belongs to the receiving channel
     * and is linked to the logged-in user. When no such record exists, receiver keeps its value.
     */
    private void initializeReceiver() {
        DynamicObject receiveBranch = this.getModel().getDataEntity(true).getDynamicObject("receivebranchid");
        long branchId = DynamicObjectUtils.getPkValue(receiveBranch);
        QFilter qFilter = new QFilter("owner", "=", branchId);
        qFilter.and("sysuser", "=", Long.parseLong(RequestContext.get().getUserId()));
        qFilter.and("enable", "=", "1");
        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", qFilter.toArray());
        if (channelUser != null) {
            this.getModel().setValue("receiver", channelUser.get("id"));
        }

    }

    private DynamicObject[] getBarCodeInfo(List<Long> lstGoodsId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_item_barcode");
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        return BusinessDataServiceHelper.load("ocdbd_item_barcode", StringUtils.join(fieldKeys, ","), new QFilter[]{new QFilter("item", "in", lstGoodsId)});
    }
    /**
     * Opens the stock query list modally, passing the receiving channel, stock org, currency and
     * the goods of the selected rows. For example, selecting rows 0 and 2 whose goods ids are 5
     * and 0 passes itemIdSet {5}. With no selected rows, the itemIdSet key is not passed at all.
     */
    private void showQueryInventory() {
        Map<String, Object> customParams = new HashMap(8);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "receivebranchid");
        customParams.put("owner", branchId);
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
        if (orgId > 0L) {
            customParams.put("stockOrgId", Collections.singletonList(orgId));
        }

        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currency");
        if (currencyId > 0L) {
            customParams.put("currency", currencyId);
        }

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
            if (!CollectionUtils.isEmpty(entryEntities)) {
                Set<Long> itemIds = new HashSet<>();
                for (int selectRow : selectRows) {
                    DynamicObject entryRow = entryEntities.get(selectRow);
                    long goodsId = DynamicObjectUtils.getPkValue(entryRow, "goodsid");
                    if (goodsId > 0L) {
                        itemIds.add(goodsId);
                    }
                }

                customParams.put("itemIdSet", itemIds);
            }
        }

        customParams.put("extQTyShow", Boolean.TRUE);
        ListShowParameter listShowParameter = FormShowUtils.openNewList("", "ocpos_valiableinv_stand", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        this.getView().showForm(listShowParameter);
    }
    /**
     * Picks the source picker by bill type. The bill type mapped to im_transoutbill in
     * setInvScheme needs the org filled and passes org and receiving channel to
     * ocpos_selectsrcbill. The one mapped to im_purinbill passes the org to ocpos_storebuy_pick.
     * The close callback makes closedCallBack draw whatever rows come back.
     */
    private void showSrcBillForm() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "org");
        String formId = null;
        Map<String, Object> customParams = new HashMap(2);
        customParams.put("billtypeid", billTypeId);
        if (billTypeId == 1153534418477108224L) {
            formId = "ocpos_selectsrcbill";
            if (orgId == 0L) {
                NotificationUtil.showDefaultTipNotify("请录入调入组织。",this.getView());
                return;
            }
            customParams.put("orgid", orgId);

            long recChannelId = DynamicObjectUtils.getPkValue(dataEntity, "receivebranchid");
            customParams.put("receivebranchid", recChannelId);
        } else if (billTypeId == 1145072539484278784L) {
            customParams.put("org", dataEntity.getDynamicObject("org").getPkValue());
            formId = "ocpos_storebuy_pick";
        }
        customParams.put("formid","ocpos_store_receive");
        FormShowParameter parameter = FormShowUtils.openNewForm("选择源单", formId, ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setShowTitle(true);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_CHOOSEBILLCLOSE));
        this.getView().showForm(parameter);
    }
    /**
     * The default receiving channel comes from OwnerUtil and drives the inventory org, currencies
     * and default warehouse. The bill type is taken from the parent view's custom parameter when
     * that view has one, otherwise from this view's own. Each known bill type then sets its
     * business type and chooses the inventory form id used to find the scheme.
     */
    private void initBaseInfo(DynamicObject dataEntity) {
        long branchId = OwnerUtil.getDefaultOwnerId();
        this.getModel().setValue("receivebranchid", branchId);
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "receivebranchid");
        this.initInvOrg(branch);
        this.initStock(branchId);
        this.getView().updateView("entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter parentFormShowParameter = this.getView().getParentView().getFormShowParameter();
        if (StringUtils.isNotEmpty((String)parentFormShowParameter.getCustomParam("billtype"))) {
            formShowParameter = parentFormShowParameter;
        }

        if (StringUtils.isNotEmpty((String)formShowParameter.getCustomParam("billtype"))) {
            this.getModel().setValue("billtype", formShowParameter.getCustomParam("billtype"));
            String formId = null;
            if (StringUtils.equals((String)formShowParameter.getCustomParam("billtype"), "1142844869962777600")) {
                formId = "im_otherinbill";
                this.getModel().setValue("biztype", "738270780932080640");
            } else if (StringUtils.equals((String)formShowParameter.getCustomParam("billtype"), "1145072539484278784")) {
                formId = "im_purinbill";
                this.getModel().setValue("biztype", "422857170485263360");
                // For the im_purinbill bill type, row 0's settlement and request orgs are set to
                // the inventory org derived from the channel's sale org, and the fields in
                // INCHECKFIELDS become mandatory.
                long saleOrgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
                long orgId = InventoryUtils.getDefaultInvOrgId(saleOrgId);
                this.getModel().setValue("entrysettleorg", orgId,0);
                this.getModel().setValue("entryreqorg", orgId,0);
                this.setBuyMustInput();
            }else if (StringUtils.equals((String)formShowParameter.getCustomParam("billtype"), "1153534418477108224")) {
                // For this bill type formId stays null, so initInvSchemeData finds no scheme and
                // sets invscheme to null once the business type is filled.
                this.getView().getModel().setItemValueByID("biztype",422889961931423744L);
            }

            this.initInvSchemeData(formId);
        }

    }
    /**
     * Resolves the default inventory org from the channel's sale org and writes it into org,
     * receiveorg, bizorg and bizdept alike, then initializes currencies for that org.
     */
    private void initInvOrg(DynamicObject branch) {
        long saleOrgId = DynamicObjectUtils.getPkValue(branch, "saleorg");
        long orgId = InventoryUtils.getDefaultInvOrgId(saleOrgId);
        this.getModel().setItemValueByID("org", orgId);
        this.getModel().setItemValueByID("receiveorg", orgId);
        this.getModel().setItemValueByID("bizorg", orgId);
        this.getModel().setItemValueByID("bizdept", orgId);
        this.initCurrency(orgId);
    }
    /**
     * Loads the channel's ococic_warehouse records flagged default and writes the first one's
     * erpwarehouseid onto every existing row, overwriting any warehouse already chosen. When there
     * is no default warehouse or no rows, the rows stay unchanged.
     */
    private void initStock(Long branchId) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        QFilter filter = new QFilter("ownerchannelid", "=", branchId);
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject[] dycObjs = BusinessDataServiceHelper.load("ococic_warehouse", "erpwarehouseid", filter.toArray());
        if (dycObjs != null && dycObjs.length != 0) {
            DynamicObject dycObj = Arrays.stream(dycObjs).findFirst().orElse(null);
            DynamicObject doStock = DynamicObjectUtils.getDynamicObject(dycObj, "erpwarehouseid");
            DynamicObjectCollection entry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
            if (CollectionUtils.isEmpty(entry)) {
                return;
            }

            for (DynamicObject doEntry : entry) {
                doEntry.set("warehouse", doStock);
            }
        }

    }
    private void setBuyMustInput() {
        for(int i = 0; i < INCHECKFIELDS.length; ++i) {
            FieldEdit control = this.getView().getControl(INCHECKFIELDS[i]);
            if (control != null) {
                control.setMustInput(true);
            }
        }

    }
    /**
     * qty and baseqty are mandatory unless the business type's number is "350"; with no business
     * type they are mandatory.
     */
    private void setQtyMustinput() {
        String[] inCheckFields = new String[]{"qty", "baseqty"};
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject biztype = (DynamicObject)model.getValue("biztype");
        if (null == biztype) {
            setControlMustInput(view, true, inCheckFields);
        } else {
            String biztypeNum = biztype.getString("number");
            if (!"350".equals(biztypeNum)) {
                setControlMustInput(view, true, inCheckFields);
            } else {
                setControlMustInput(view, false, inCheckFields);
            }
        }

    }
    /**
     * Maps the bill type to an inventory bill form id, looks up the first matching scheme for the
     * current business type and writes its id. An unmatched bill type leaves formId null, so no
     * scheme is found. The cached scheme is dropped so the next getInvScheme call loads the one
     * just written.
     */
    private void setInvScheme() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        long bizTypeId = DynamicObjectUtils.getPkValue(dataEntity, "biztype");
        String formId = null;
        if (billTypeId == 1153534418477108224L){ //调拨出库
            formId = KEY_IM_TRANSOUTBILL;
        }else if (billTypeId == 1145072539484278784L) { // 采购入库
            formId = BUY_FORMID;
        }else if(billTypeId == 1142844869962777600L){ // 其他入库
            formId = OTHER_FORMID;
        }
        DynamicObject invScheme = getInvSchemeByEntityAndBizType(formId, bizTypeId);
        this.getModel().setValue("invscheme", DynamicObjectUtils.getPkValue(invScheme));
        this.invScheme = null;
        this.getView().updateView("invscheme");
    }
    /**
     * Reloads the operator from cache to read its group and operator user. The department becomes
     * the first of the user's departments that lies in the administrative tree under bizorg; when
     * that tree is empty, the user's first department is used. With no bizorg, only the group is
     * set. Clearing the operator clears both group and department. Each write is wrapped in
     * beginInit/endInit and followed by an explicit view refresh.
     */
    private void changeBizOperator(ChangeData changeData) {
        DynamicObject bizOperator = (DynamicObject)changeData.getNewValue();
        if (bizOperator != null) {
            bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
            this.getModel().beginInit();
            this.getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
            this.getModel().endInit();
            this.getView().updateView("bizoperatorgroup");
            DynamicObject bizOrg = (DynamicObject)this.getModel().getValue("bizorg");
            if (bizOrg == null) {
                return;
            }

            List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long)bizOrg.getPkValue(), true);
            if (deptids != null && deptids.size() > 0) {
                List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), false);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    // 取第一个属于业务组织的部门
                    for (Long deptId : userdeptIds) {
                        if (deptids.contains(deptId)) {
                            this.getModel().beginInit();
                            this.getModel().setValue("bizdept", deptId);
                            this.getModel().endInit();
                            this.getView().updateView("bizdept");
                            break;
                        }
                    }
                }
            } else {
                List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)bizOperator.getDynamicObject("operatorid").getPkValue(), false);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    this.getModel().beginInit();
                    this.getModel().setValue("bizdept", userdeptIds.get(0));
                    this.getModel().endInit();
                    this.getView().updateView("bizdept");
                }
            }
        } else {
            this.getModel().beginInit();
            this.getModel().setValue("bizoperatorgroup", (Object)null);
            this.getModel().setValue("bizdept", (Object)null);
            this.getModel().endInit();
            this.getView().updateView("bizoperatorgroup");
            this.getView().updateView("bizdept");
        }

    }
    /**
     * Fills currency and rate table only where they are empty, and sets every row's settlement org
     * to the company of the new business org. It then recomputes the department and empties
     * operator and operator group.
     */
    private void changeBizOrg(ChangeData changeData) {
        DynamicObject bizOrg = (DynamicObject)changeData.getNewValue();
        Long bizOrgId = DynamicObjectUtils.getPkValue(bizOrg);
        this.initCurrencyAndExrateTable(bizOrgId);
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");

        for(int i = 0; i < entryRowCount; ++i) {
            this.initBizOrg(bizOrg, i);
        }

        this.changeBizDept(bizOrgId);
        this.getModel().setValue("bizoperator", (Object)null);
        this.getModel().setValue("bizoperatorgroup", (Object)null);
    }
    /**
     * Moves every existing row's warehouse to the new channel's default warehouse, if the channel
     * has one.
     */
    private void changeBranch(ChangeData changeData) {
        DynamicObject branch = (DynamicObject)changeData.getNewValue();
        long branchId = DynamicObjectUtils.getPkValue(branch);
        this.initStock(branchId);
        this.getView().updateView("entryentity");
    }
    /**
     * An id of 0 or missing accounting info does nothing. An existing currency or rate table is
     * kept; only empty ones are filled from the company's base currency and rate table.
     */
    private void initCurrencyAndExrateTable(Long bizOrg) {
        if (bizOrg != 0L) {
            IDataModel model = this.getModel();
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);
            if (map == null) {
                return;
            } else {
                DynamicObject currency = (DynamicObject)model.getValue("currency");
                if (currency == null) {
                    model.setValue("currency", map.get("baseCurrencyID"));
                }

                DynamicObject exRateTable = (DynamicObject)model.getValue("exratetable");
                if (exRateTable == null) {
                    model.setValue("exratetable", map.get("exchangeRateTableID"));
                }

            }
        }
    }
    /**
     * A null business org leaves the row alone, and an org with no company clears the row's
     * settlement org.
     */
    private void initBizOrg(DynamicObject bizOrg, int rowIndex) {
        IDataModel model = this.getModel();
        if (bizOrg != null) {
            Long bizOrgId = (Long)bizOrg.getPkValue();
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, false, true);
            if (map != null) {
                model.setValue("entrysettleorg", (Long)map.get("id"), rowIndex);
            } else {
                model.setValue("entrysettleorg", (Object)null, rowIndex);
            }
        }

    }
    /**
     * bizdept ends up as orgId itself when orgId appears among the administrative orgs returned
     * for it; otherwise it ends up empty.
     */
    private void changeBizDept(Long orgId) {
        List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        if (deptIds != null && deptIds.size() > 0) {
            this.getModel().setValue("bizdept", deptIds.get(0));
        }
        deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
        if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
            this.getModel().setValue("bizdept", orgId);
        } else {
            this.getModel().setValue("bizdept", (Object)null);
        }

    }
    private void setQtyEnable() {
        int size = this.getModel().getEntryEntity("entryentity").size();
        for(int index = 0; index < size; ++index) {
            this.getView().setEnable(Boolean.TRUE, index, new String[]{"qty"});
        }

    }
    /**
     * Runs once for the whole change set. Each changed row must pass three checks in order: a
     * supplier on the im_purinbill bill type, non-empty goods, and inventory info for the goods'
     * material. The first failure shows a tip where applicable, writes the old goods back under
     * the isRepeat guard and ends the method. Passing rows get goods class and tax rate and are
     * queued as (row index, material id) pairs for initMaterial.
     */
    private void goodsIdChanged(ChangeData[] changeSet, DynamicObjectCollection entryEntities) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        DynamicObject classStdApply = PosItemUtil.getClassStandardApply();
        DynamicObject supplier = dataEntity.getDynamicObject("supplierfield");
        if (isRepeat) {
            isRepeat = false;
            return ;
        }
        DataSetBuilder goodsDataBuilder = this.getGoodsDataBuilder();
        Set<Long> materialIds = new HashSet(changeSet.length);
        // 遍历所有的改变的数据
        for (ChangeData changeData : changeSet) {
            // The first change that CommonUtil.checkChanged accepts ends the whole method,
            // including rows already queued in the builder.
            if (CommonUtil.checkChanged(changeData)) {
                return ;
            }
            int index = changeData.getRowIndex();
            DynamicObject entryEntity = entryEntities.get(index);
            // 采购入库需先维护供应商
            if (1145072539484278784L  == billTypeId && supplier == null){
                isRepeat = true;
                NotificationUtil.showDefaultTipNotify("请先维护供应商",this.getView());
                this.getModel().setValue("goodsid", changeData.getOldValue(), index);
                return ;
            }
            DynamicObject goods = (DynamicObject)changeData.getNewValue();
            if (goods == null) {
                isRepeat = true;
                this.getModel().setValue("goodsid", changeData.getOldValue(), index);
                return ;
            }
            DynamicObject materialinventoryinfo = this.getInventoryMaterial(goods);
            if(null == materialinventoryinfo){
                NotificationUtil.showDefaultTipNotify("请先维护商品" + goods.getString("number") + "物料库存信息",this.getView());
                isRepeat = true;
                this.getModel().setValue("goodsid", changeData.getOldValue(), index);
                return ;
            }
            DynamicObject goodsClass = null;
            if (goods != null) {
                goodsClass = PosItemUtil.queryItemClass(classStdApply, goods);
            }

            entryEntity.set("goodsclass", goodsClass);
            // The tax rate comes from the bd_material record whose master matches the goods'
            // material. If that record has no tax rate, the row keeps its previous one.
            DynamicObject taxRate = DynamicObjectUtils.getDynamicObject(this.getMaterial(goods), "taxrate");
            if (taxRate != null) {
                entryEntity.set("taxrateid", taxRate);
                entryEntity.set("taxrate", taxRate.get("taxrate"));
            }

            long materialId = DynamicObjectUtils.getPkValue(goods, "material");
            materialIds.add(materialId);
            goodsDataBuilder.append(new Object[]{index, materialId});
        }

        if (!CollectionUtils.isEmpty(materialIds)) {
            DataSet goodsData = goodsDataBuilder.build();
            this.dataEntities = new ArrayList();
            this.initMaterial(entryEntities, goodsData, materialIds);
            if (!CollectionUtils.isEmpty(this.dataEntities)) {
                IDataEntityProperty property = entryEntities.getDynamicObjectType().getProperty("material");
                FormRuleUtils.raiseFormRules(this.getView(), this.dataEntities, property);
            }
        }

        this.getView().updateView("entryentity");
    }
    /**
     * Two-column in-memory data set (index as int, material as long) holding one row per accepted
     * goods change. It is later joined to inventory info by material id.
     */
    private DataSetBuilder getGoodsDataBuilder() {
        List<Field> fields = new ArrayList(2);
        fields.add(new Field("index", DataType.IntegerType));
        fields.add(new Field("material", DataType.LongType));
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        return Algo.create("goodsid").createDataSetBuilder(meta);
    }
    /**
     * Projection for the joined rows: the index plus the id, with null replaced by 0. A row whose
     * material has no inventory info therefore yields id 0 and is skipped in initMaterial instead
     * of failing on a null.
     */
    private String getGoodsMaterialInvInfoFields() {
        String[] fields = new String[2];
        fields[0] = "index";
        fields[1] = "case when id is null then 0 else id end as id";
        return StringUtils.join(fields, ',');
    }
    /**
     * Full-joins the queued (index, material) pairs with inventory info whose master is one of the
     * materials. Example: pairs (0, m1) and (2, m2) with inventory info (i1, m1) only give (0, i1)
     * and (2, 0), so row 0 gets material i1 and a ChangeData from 0 to i1, while row 2 is left as
     * is. The writes sit between beginInit and endInit, and the collected ChangeData are raised as
     * form rules afterwards.
     */
    private void initMaterial(DynamicObjectCollection entryEntities, DataSet goodsData, Set<Long> materialIds) {
        QFilter filter = F7Util.getMaterialInvFilter();
        filter.and("masterid.id", "in", materialIds);
        DataSet materialInvData = QueryServiceHelper.queryDataSet("materialmasterid", "bd_materialinventoryinfo", "id, masterid.id as masterid", filter.toArray(), (String)null);
        DataSet data = goodsData.fullJoin(materialInvData).on("material", "masterid").select(new String[]{"index", "id"}).finish();
        if (data != null) {
            DataSet dataSet = data.select(this.getGoodsMaterialInvInfoFields());
            this.getModel().beginInit();

            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                int index = row.getInteger("index");
                long materialInvId = row.getLong("id");
                if (materialInvId != 0L) {
                    this.getModel().setValue("material", materialInvId, index);
                    this.dataEntities.add(new ChangeData(index, entryEntities.get(index), 0L, materialInvId));
                }
            }
            dataSet.close();

            this.getModel().endInit();
        }

    }
    /**
     * Loads the inventory info record whose master equals the goods' material id, with the unit,
     * lot, serial and shelf-life fields used elsewhere. Returns null when no record exists.
     */
    private DynamicObject getInventoryMaterial(DynamicObject item) {
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "masterid,inventoryunit,baseunit,enablelot,lotcoderule,enableserial,serialrule,enableshelflifemgr,shelflife", new QFilter[]{new QFilter("masterid", "=", DynamicObjectUtils.getPkValue(item.getDynamicObject("material")))});
    }
    private DynamicObject getMaterial(DynamicObject item) {
        return BusinessDataServiceHelper.loadSingle("bd_material", "id,taxrate", new QFilter[]{new QFilter("masterid", "=", DynamicObjectUtils.getPkValue(item.getDynamicObject("material")))});
    }
    /**
     * An emptied material leaves the row untouched. A lot-enabled material makes the generatelot
     * button visible; nothing in this method hides it again.
     */
    private void handleMaterialChangeEvent(ChangeData changeData, DynamicObject entry, int rowIndex) {
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        if (((DynamicObject)newValue).getBoolean("enablelot")){ // 是否启用批号
            this.getView().setVisible(Boolean.TRUE,"generatelot");//设置按钮的显示
        }
        this.changeMaterial((DynamicObject)newValue, entry, rowIndex);
    }
    /**
     * All clearFields are wiped before the new material's units and enable states are applied,
     * even when materialInvInfo is null.
     */
    private void changeMaterial(DynamicObject materialInvInfo, DynamicObject entry, int rowIndex) {
        IDataModel bill = this.getModel();
        for (String key : clearFields) {
            entry.set(key, null);
        }

        if (materialInvInfo != null) {
            this.resetMaterialInfo(bill, materialInvInfo, entry, rowIndex);
        }

    }
    private void resetMaterialInfo(IDataModel bill, DynamicObject materialInvInfo, DynamicObject entry, int rowIndex) {
        DynamicObject material = null;
        material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            NotificationUtil.showDefaultTipNotify("物料定义错误，请先维护物料！",this.getView());
            return;
        } else {
            this.resetMaterialUnits(materialInvInfo, material, entry, rowIndex);
            Boolean isuseauxpty = material.getBoolean("isuseauxpty");
            this.getView().setEnable(isuseauxpty, rowIndex, new String[]{"auxpty"});
            entry.set("lotnumber", null);
            Boolean enablelot = materialInvInfo.getBoolean("enablelot");
            this.getView().setEnable(enablelot, rowIndex, new String[]{"lotnumber"});
            boolean isOnShelf = materialInvInfo.getBoolean("enableshelflifemgr");
            this.getView().setEnable(isOnShelf, rowIndex, new String[]{"producedate"});
            this.getView().setEnable(isOnShelf, rowIndex, new String[]{"expirydate"});
            // Base quantity is read back from the model after changeMaterial has emptied it on
            // this same row object. serialnumber is enabled only when enableserial is set and a
            // base quantity equal to 1 by compareTo (1 or 1.000) is present.
            BigDecimal baseqty = (BigDecimal)bill.getValue("baseqty", rowIndex);
            boolean enableSerialNum = material.getBoolean("enableserial") && baseqty != null && BigDecimal.ONE.compareTo(baseqty) == 0;
            this.getView().setEnable(enableSerialNum, rowIndex, new String[]{"serialnumber"});
        }
    }
    /**
     * Base and auxiliary units come from the material master, and the stock unit comes from
     * inventory info. A missing base unit or stock unit shows a tip and leaves unit, baseunit and
     * unit2nd empty, as changeMaterial cleared them. qtyunit2nd is enabled only for materials with
     * an auxiliary unit.
     */
    private void resetMaterialUnits(DynamicObject materialInvInfo, DynamicObject material, DynamicObject entry, int rowIndex) {
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit == null) {
            NotificationUtil.showDefaultTipNotify("物料定义错误，请先维护物料的基本单位！",this.getView());
            return;
        } else {
            Object auxptyUnitId = null;
            DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
            Boolean isUseAuxptyUnit = auxptyUnit != null;
            this.getView().setEnable(isUseAuxptyUnit, rowIndex, new String[]{"qtyunit2nd"});
            DynamicObject unit = materialInvInfo.getDynamicObject("inventoryunit");
            if (unit == null) {
                NotificationUtil.showDefaultTipNotify("物料定义错误，请先维护物料的基本单位！",this.getView());
                return;
            } else {
                entry.set("unit", unit);
                entry.set("baseunit", baseUnit);
                entry.set("unit2nd", auxptyUnit);
            }
        }
    }
    /**
     * No business type leaves invscheme as it is. Otherwise invscheme is set to the matching
     * scheme's id, or cleared when no scheme matches.
     */
    public void initInvSchemeData(String formId) {
        IFormView view = this.getView();
        IDataModel bill = view.getModel();
        DynamicObject bizType = (DynamicObject)bill.getValue("biztype");
        if (bizType == null) {
            return;
        } else {
            DynamicObject invScheme = getInvSchemeByEntityAndBizType(formId, bizType.getLong("id"));
            Object invSchemeId = null;
            if (invScheme != null) {
                invSchemeId = invScheme.getPkValue();
            }

            this.getModel().setValue("invscheme", invSchemeId);
        }
    }
    /**
     * Returns an enabled im_invscheme for the bill form whose business type entry matches and
     * allows manual adding. Results are loaded from cache with number as the order key, so with
     * A01 and A02 both matching, A01 is returned. A null form id, a null or zero business type, or
     * no match gives null.
     */
    public static DynamicObject getInvSchemeByEntityAndBizType(String billFormID, Long bizTypeID) {
        if (billFormID != null && bizTypeID != null && bizTypeID != 0L) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType("im_invscheme");
            Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
            QFilter qFilter1 = new QFilter("billform", "=", billFormID);
            QFilter qFilter2 = new QFilter("bitypeentry.biztype", "=", bizTypeID);
            QFilter qFilter3 = new QFilter("enable", "=", "1");
            QFilter qFilter4 = new QFilter("bitypeentry.allowmanualadd", "=", "1");
            LinkedHashMap<Object, DynamicObject> invSchemesMap = (LinkedHashMap)BusinessDataServiceHelper.loadFromCache("im_invscheme", StringUtils.join(fieldKeys, ','), new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4}, "number");
            Collection<DynamicObject> values;
            DynamicObject[] invSchemes;
            if (invSchemesMap != null && !invSchemesMap.isEmpty()) {
                values = invSchemesMap.values();
                invSchemes = values.toArray(new DynamicObject[values.size()]);
                return invSchemes[0];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Copies the supplier's invoicing, receiving and delivering suppliers to every row, so
     * clearing the supplier clears them too. Except on the bill type paired with im_transoutbill,
     * a scheme is required: without one, the supplier is removed straight from the data entity and
     * an error asks for a business type. If the scheme's in or out owner type is bd_supplier,
     * owner and outowner are set to the supplier on the sides the scheme updates.
     */
    private void handleSupplierChangeEvent(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        DynamicObject supplier = (DynamicObject) newValue;
        int supplierRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < supplierRowCount; ++i) {
            this.getModel().setValue("invoicesupplier", DynamicObjectUtils.getDynamicObject(supplier, PROP_INVOICESUPPLIER), i);
            this.getModel().setValue("receivesupplier", DynamicObjectUtils.getDynamicObject(supplier, PROP_RECEIVINGSUPPLIER), i);
            this.getModel().setValue("providersupplier", DynamicObjectUtils.getDynamicObject(supplier, PROP_DELIVERSUPPLIER), i);
        }
        if (1153534418477108224L != billTypeId) {
            DynamicObject invScheme = this.getInvScheme();
            if (invScheme == null) {
                dataEntity.set("supplierfield", null);
                this.getView().showErrorNotification("请选择业务类型。");
                return;
            }

            String ownerType = invScheme.getString("ownertype");
            String outOwnerType = invScheme.getString("outownertype");
            boolean isInUpdate = invScheme.getBoolean("isinupdate");
            boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
            if (!"bd_supplier".equals(ownerType) && !"bd_supplier".equals(outOwnerType)) {
                return;
            }

            int rowCount = this.getModel().getEntryRowCount("entryentity");
            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                if (isInUpdate) {
                    this.getModel().setValue("owner", supplier, rowIndex);
                }

                if (isOutUpdate) {
                    this.getModel().setValue("outowner", supplier, rowIndex);
                }
            }
        }

    }
    /**
     * Fills the row's provider address and linkman from the new provider supplier; clearing the
     * supplier clears both. The linkman is the last entry that is both default and not invalid,
     * since the first loop does not stop early; failing that, the first entry that is not invalid.
     * Example: [A default invalid, B valid, C default valid] picks C, and [A invalid, B valid]
     * picks B.
     */
    private void handleProviceSupplier(ChangeData changeData){
        DynamicObject providerSupplier = (DynamicObject)changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        String providerAddress = null;
        DynamicObjectCollection linkmans = null;
        if (providerSupplier != null) {
            providerAddress = getValidDefaultMultilingualAddress(providerSupplier);
            linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
        }

        Long supplierLinkmanId = null;
        if (linkmans != null) {
            for (DynamicObject linkman : linkmans) {
                boolean isDefault = linkman.getBoolean("isdefault_linkman");
                boolean isInvalid = linkman.getBoolean("invalid");
                if (isDefault && !isInvalid) {
                    supplierLinkmanId = (Long)linkman.getPkValue();
                }
            }
        }

        if (supplierLinkmanId == null && linkmans != null && linkmans.size() > 0) {
            for (DynamicObject linkman : linkmans) {
                boolean isInvalid = linkman.getBoolean("invalid");
                if (!isInvalid) {
                    supplierLinkmanId = (Long)linkman.getPkValue();
                    break;
                }
            }
        }
        this.getModel().setValue("provideraddress", providerAddress, rowIndex);
        this.getModel().setValue("providerlinkman", supplierLinkmanId, rowIndex);
    }

    /**
     * Reads detailaddress from the supplier's bd_address record that is flagged default and not
     * invalid; returns null when there is none.
     */
    private static String getValidDefaultMultilingualAddress(DynamicObject supplier) {
        QFilter filter = new QFilter("supplierid", "=", supplier.getString("id"));
        filter.and("default", "=", true);
        filter.and("invalid", "=", false);
        List<String> properties = new ArrayList(2);
        properties.add("id");
        properties.add("detailaddress");
        String selectProperties = org.apache.commons.lang3.StringUtils.join(properties, ',');
        DynamicObject address = BusinessDataServiceHelper.loadSingle("bd_address", selectProperties, filter.toArray());
        return address == null ? null : address.getString("detailaddress");
    }
    /**
     * amount is qty × price, rounded half-up to the settlement currency's amount precision (2
     * without a currency). Example: qty 3 and price 3.335 give 10.005, stored as 10.01. The value
     * is written directly on the row object.
     */
    private void handleQtyChangeEvent(DynamicObject entry, int rowIndex) {
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowIndex);
        BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex);
        int precision = this.getPrecision("settlecurrency", this.CUR_AMTPRECISION);
        BigDecimal amount_all = qty.multiply(price);
        BigDecimal amount = amount_all.setScale(precision, 4);
        entry.set("amount", amount);
    }
    /**
     * Uses the main qty, not the auxiliary quantity, and computes amount exactly as
     * handleQtyChangeEvent does.
     */
    private void handleQtyUnit2ndChangeEvent(DynamicObject entry, int rowIndex) {
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", rowIndex);
        BigDecimal price = (BigDecimal)this.getModel().getValue("price", rowIndex);
        int precision = this.getPrecision("settlecurrency", this.CUR_AMTPRECISION);
        BigDecimal amount_all = qty.multiply(price);
        BigDecimal amount = amount_all.setScale(precision, 4);
        entry.set("amount", amount);
    }
    /**
     * Treats priceandtax as the working price. A zero or empty value leaves the row alone;
     * otherwise price, amount and amountandtax all take tax-inclusive values. With discount type
     * A, the discount amount is qty × tax price × rate / 100; otherwise the entered discount
     * amount is used. Example: qty 4, tax price 25 and rate 10 give a discount of 10, amountandtax
     * 90.00 at precision 2, and actual prices of 90.00 / 4 = 22.50 at scale 2.
     */
    private void handleTaxAndAmount(DynamicObject entry, int rowIndex) {
        BigDecimal qty = entry.getBigDecimal("qty") != null ? entry.getBigDecimal("qty") : BigDecimal.ZERO;
        BigDecimal taxPrice = entry.getBigDecimal("priceandtax") != null ? entry.getBigDecimal("priceandtax") : BigDecimal.ZERO;
        if (taxPrice.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        entry.set("price",taxPrice);
        BigDecimal discountAmount = entry.getBigDecimal("discountamount") != null ? entry.getBigDecimal("discountamount") : BigDecimal.ZERO;
        int precision = this.getPrecision("settlecurrency", this.CUR_AMTPRECISION);
        BigDecimal discountRate = entry.getBigDecimal("discountrate") != null ? entry.getBigDecimal("discountrate") : BigDecimal.ZERO;
        String discountType = (String)this.getModel().getValue("discounttype");
        if (StringUtils.equals("A", discountType)) {
            discountAmount = qty.multiply(taxPrice).multiply(discountRate.divide(new BigDecimal(100)));
            entry.set("discountamount", discountAmount);
            this.getView().updateView("discountamount", rowIndex);
        }

        BigDecimal amount_all = qty.multiply(taxPrice).subtract(discountAmount);
        BigDecimal amountAndTax = amount_all.setScale(precision, 4);
        BigDecimal amountSingle;
        // A zero quantity sets both actual prices to 0 instead of dividing by zero.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            amountSingle = BigDecimal.ZERO;
        } else {
            amountSingle = amountAndTax.divide(qty, 2, 4);
        }

        entry.set("amountandtax", amountAndTax);
        entry.set("amount",amountAndTax);
        entry.set("actualprice", amountSingle);
        entry.set("actualtaxprice", amountSingle);
        this.getView().updateView("price", rowIndex);
        this.getView().updateView("amountandtax", rowIndex);
        this.getView().updateView("actualprice", rowIndex);
        this.getView().updateView("actualtaxprice", rowIndex);
        this.getView().updateView("amount", rowIndex);
    }
    /**
     * Derives price back from amount at the fixed price scale of 10, half-up: an amount of 10 over
     * qty 3 gives 3.3333333333. A zero qty leaves price unchanged.
     */
    private void handleAmountChangeEvent(DynamicObject entry) {
        BigDecimal amount = entry.getBigDecimal("amount");
        BigDecimal qty = entry.getBigDecimal("qty");
        int pricePrecision = this.getPrecision("settlecurrency", this.CUR_PRICEPRECISION);
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal price = amount.divide(qty, pricePrecision, 4);
        entry.set("price", price);
    }
    /**
     * The price key short-circuits to 10 without reading any currency. For other keys, the named
     * currency field's precision is read, falling back to 2 when the field is empty.
     */
    protected int getPrecision(String currencyf, String pref) {
        int precision = 2;
        if (this.CUR_PRICEPRECISION.equals(pref)) {
            return 10;
        } else {
            DynamicObject currency = (DynamicObject)this.getModel().getValue(currencyf);
            if (currency != null) {
                precision = currency.getInt(pref);
            }

            return precision;
        }
    }
    /**
     * Uses the same rounding as handleQtyChangeEvent: qty 2 × price 1.005 gives 2.010, stored as
     * 2.01 at precision 2.
     */
    private void handlePriceChangeEvent(DynamicObject entry) {
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal price = entry.getBigDecimal("price");
        int precision = this.getPrecision("settlecurrency", this.CUR_AMTPRECISION);
        BigDecimal amount_all = qty.multiply(price);
        entry.set("amount", amount_all.setScale(precision, 4));
    }

    /**
     * Used for the receiving org lookup, which is limited to the administrative orgs related to
     * the header org. Without an org, or with no related orgs, the lookup is not filtered.
     */
    private void handleBizDeptF7Logic(ListShowParameter showParameter) {
        DynamicObject orgDyc = (DynamicObject)this.getModel().getValue("org");
        if (orgDyc == null) {
            return;
        }
        long orgId = (Long)orgDyc.getPkValue();
        List<Long> depts = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        if (depts != null && depts.size() > 0) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", depts));
        }
    }
    /**
     * Business types are limited to audited, enabled ones linked to the inventory form of the bill
     * type. An unrecognized bill type falls back to the im_otherinbill form.
     */
    private void beforeBizType(ListShowParameter showParameter, Long billTypeId) {
        List<QFilter> filterList = new ArrayList(3);
        QFilter qFilter1 = new QFilter("billentity.billform", "=", OTHER_FORMID);
        if (billTypeId == 1142844869962777600L){
            qFilter1 = new QFilter("billentity.billform", "=", OTHER_FORMID);
        }else if (billTypeId == 1145072539484278784L){
            qFilter1 = new QFilter("billentity.billform", "=", BUY_FORMID);
        }else if (billTypeId == 1153534418477108224L){
            qFilter1 = new QFilter("billentity.billform", "=", KEY_IM_TRANSOUTBILL);
        }
        QFilter qFilter2 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        filterList.add(qFilter1);
        filterList.add(qFilter2);
        filterList.add(qFilter3);
        showParameter.getListFilterParameter().setQFilters(filterList);
    }
    /**
     * A warehouse lookup without a receiving org is cancelled with a tip. When
     * getCustomWarehouseF7Filter returns null, the lookup opens without these filters. Otherwise
     * the user-based filter is set, followed by a filter on all warehouses started (status B)
     * under the org.
     */
    private void beforeWarehouse(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            NotificationUtil.showDefaultTipNotify("请先选择收货组织!",this.getView());
            e.setCancel(true);
        } else {
            String formId = this.getView().getFormShowParameter().getFormId();
            QFilter warehouseF7Filter = getCustomWarehouseF7Filter(formId, org);
            if (warehouseF7Filter == null) {
                return;
            }
            showParameter.getListFilterParameter().setFilter(warehouseF7Filter);
            Long[] allWhs = getAllWarehouse(Collections.singletonList(org.getPkValue())).toArray(new Long[0]);
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
        }
    }
    /**
     * Goods are limited to those whose material is the master of an inventory info record with an
     * audited, enabled master that also passes the common status filter. All such records are read
     * in one query each time the lookup opens.
     */
    private void setGoodsFilter(ListShowParameter showParameter) {
        QFilter qFilter = new QFilter("masterid.status", "=", StatusEnum.AUDIT.getValue());
        qFilter.and("masterid.enable", "=", EnableStatusEnum.ENABLE.getValue());
        qFilter.and(F7Utils.getCommonStatusFilter());
        DynamicObjectCollection materialInv = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid", qFilter.toArray());
        QFilter filter2 = new QFilter("material", "in",materialInv.stream().map(x -> x.get("masterid")).collect(Collectors.toList()));
        showParameter.getListFilterParameter().setFilter(filter2);
    }
    private void beforeReceiveBranch(ListShowParameter showParameter){
        showParameter.getListFilterParameter().setFilter(F7Util.getBranchSalerFilter());
    }
    /**
     * The linkman lookup on a row requires that row's provider supplier and lists only that
     * supplier's linkmans that are not invalid.
     */
    private void providerLinkmanSelect(BeforeF7SelectEvent e ,int rowIndex,ListShowParameter showParameter){
        DynamicObject providerSupplier = (DynamicObject)this.getModel().getValue("providersupplier", rowIndex);
        if (providerSupplier == null) {
            NotificationUtil.showDefaultTipNotify("请先选择供货供应商！",this.getView());
            e.setCancel(true);
        } else {
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList((new QFilter("supplierid", "=", providerSupplier.getPkValue())).and("invalid", "=", false)));
        }
    }
    /**
     * Get a warehouse list based on the org list
     */
    public static List<Long> getAllWarehouse(List<Object> orgIds) {
        // Returns the distinct warehouse ids set up and started (status B) under any of the orgs.
        // Because ids are keyed through getDynamicObjectMap, a warehouse set up under two orgs
        // appears once, and order is not kept. Null or empty input gives an empty list.
        List<Long> result = new ArrayList();
        if (orgIds != null && orgIds.size() != 0) {
            QFilter orgf = new QFilter("org", "in", orgIds.toArray());
            orgf.and(new QFilter("startstatus", "=", "B"));
            String selects = "warehouse.id";
            Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", selects, new QFilter[]{orgf});
            Map<Object, DynamicObject> warehouseMap = getDynamicObjectMap(selects, warehouseDycs.values().toArray(new DynamicObject[0]));
            result = new ArrayList(warehouseMap.keySet());
            return result;
        } else {
            return result;
        }
    }
    /**
     * Indexes objects by the value of one property. A later object with the same value replaces
     * the earlier one, so [w1 with key 7, w2 with key 7] maps 7 to w2.
     */
    public static <K> Map<K, DynamicObject> getDynamicObjectMap(String key, DynamicObject[] dyc) {
        Map<K, DynamicObject> result = new HashMap();
        if (dyc != null && dyc.length > 0) {
            for (DynamicObject item : dyc) {
                result.put((K) item.get(key), item);
            }
            return result;
        } else {
            return result;
        }
    }
    /**
     * Returns an id filter over the warehouses that getWarehouseByUserIdAndOrgId yields for the
     * current user and the org, or null when that list is empty.
     */
    public static QFilter getCustomWarehouseF7Filter(String formId, DynamicObject org) {
        long userId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> wareHouses = getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(org.getLong("id")));
        if (CollectionUtils.isEmpty(wareHouses)) {
            return null;
        } else {
            List<Long> wareHouseIds = new ArrayList(16);
            for (DynamicObject wareHose : wareHouses) {
                Long wareHosePkValue = (Long)wareHose.getPkValue();
                wareHouseIds.add(wareHosePkValue);
            }
            return new QFilter("id", "in", wareHouseIds);
        }
    }
    /**
     * Combines two sources. Orgs where warehouse setups list one of the user's operators (operator
     * group type KCZ) contribute only those setups' warehouses, and every other org contributes
     * all its started warehouses. Example: orgs [1, 2] with matching setups only under org 1 give
     * org 1's operator warehouses plus all started warehouses of org 2. The result may hold
     * duplicates.
     */
    public static List<DynamicObject> getWarehouseByUserIdAndOrgId(Long userId, List<Long> orgIds) {
        List<DynamicObject> warehouses = new ArrayList(16);
        if (orgIds.isEmpty()) {
            return warehouses;
        } else {
            Set<Long> operatorIds = getOperatorIds(userId);
            DynamicObject[] warehouseSetups = getWarehouseSetups(orgIds, operatorIds);
            warehouseCorrection(orgIds, warehouses, warehouseSetups);
            return warehouses;
        }
    }
    /**
     * Collects the ids of the user's bd_operator records in operator groups of type KCZ; the set
     * is empty when there are none.
     */
    private static Set<Long> getOperatorIds(Long userId) {
        QFilter qFilter1 = new QFilter("operatorid", "=", userId);
        qFilter1.and(new QFilter("opergrptype", "=", "KCZ"));
        DynamicObject[] ids = BusinessDataServiceHelper.load("bd_operator", "id", qFilter1.toArray());
        Set<Long> operatorIds = new HashSet(ids.length);
        if (ids.length <= 0) {
            return operatorIds;
        } else {
            for (DynamicObject id : ids) {
                operatorIds.add(Long.parseLong(id.getPkValue().toString()));
            }
            return operatorIds;
        }
    }
    private static DynamicObject[] getWarehouseSetups(List<Long> orgIds, Set<Long> operatorIds) {
        QFilter qFilter = new QFilter("org", "in", orgIds);
        qFilter.and(new QFilter("operatorentity.operatoruser", "in", operatorIds));
        qFilter.and(new QFilter("startstatus", "=", "B"));
        return BusinessDataServiceHelper.load("im_warehousesetup", "org,warehouse", qFilter.toArray());
    }
    /**
     * Removing each org id that has an operator setup leaves exactly the orgs without one, and
     * only those get the fallback query for all their started warehouses.
     */
    private static void warehouseCorrection(List<Long> orgIds, List<DynamicObject> warehouses, DynamicObject[] warehouseSetups) {
        List<Object> notOperatorOrgIds = new ArrayList(orgIds);
        for (DynamicObject warehouseSetup : warehouseSetups) {
            warehouses.add(warehouseSetup.getDynamicObject("warehouse"));
            DynamicObject org = warehouseSetup.getDynamicObject("org");
            Object orgId = org.getPkValue();
            notOperatorOrgIds.remove(orgId);
        }

        if (!notOperatorOrgIds.isEmpty()) {
            QFilter orgf = new QFilter("org", "in", notOperatorOrgIds.toArray());
            orgf.and(new QFilter("startstatus", "=", "B"));
            Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "warehouse", new QFilter[]{orgf});
            for (Map.Entry<Object, DynamicObject> objectEntry : warehouseDycs.entrySet()) {
                DynamicObject warehouse = objectEntry.getValue().getDynamicObject("warehouse");
                warehouses.add(warehouse);
            }
        }
    }
    /**
     * Sets currency, standard currency and rate table from the company's base accounting info. It
     * also sets the exchange rate of the base currency to itself on today's date when one is
     * returned, the settlement currency from CurrencyHelper for the receiving channel, and
     * exratedate from bizdate. With no accounting info, nothing is set.
     */
    private void initCurrency(Long bizOrg) {
        Map<String, Long> map = getCurrencyAndExRateTable(bizOrg);
        if (map == null) {
            return;
        } else {
            this.getModel().setValue("currency", map.get("baseCurrencyID"));
            this.getModel().setValue("standardcurrency", map.get("baseCurrencyID"));
            this.getModel().setValue("exratetable", map.get("exchangeRateTableID"));
            BigDecimal rate = CurrencyHelper.getExChangeRate(map.get("baseCurrencyID"), map.get("baseCurrencyID"), map.get("exchangeRateTableID"), new Date());
            if (rate != null) {
                this.getModel().setValue("exchangerate", rate);
            }

            DynamicObject receiveBranch = this.getModel().getDataEntity(true).getDynamicObject("receivebranchid");
            Map<String, Object> currencyMap = CurrencyHelper.initCurrency(receiveBranch, bizOrg);
            this.getModel().setItemValueByID("settlecurrency", currencyMap.get("currencyid"));
            Date bizDate = (Date)this.getModel().getValue("bizdate");
            this.getModel().setValue("exratedate", bizDate);
        }
    }
    /**
     * Returns null for org id 0, for an org without a company, and for empty accounting info, so
     * callers need only one null check.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId != 0L) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (mapOrg != null && mapOrg.get("id") != null) {
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                return map != null && map.size() != 0 ? map : null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * Keys that have no FieldEdit control on the view are skipped silently.
     */
    public static void setControlMustInput(IFormView view, boolean isMustInput, String... keys) {
        for(int i = 0; i < keys.length; ++i) {
            FieldEdit control = view.getControl(keys[i]);
            if (control != null) {
                control.setMustInput(isMustInput);
            }
        }

    }
    /**
     * For every row, scheme defaults are written first. The service then enables keeper fields and
     * fills default owners and keepers from the types just written, and supplier data comes last.
     * The scheme comes from the cached field, while a new service bound to the current bill is
     * built for each row.
     */
    private void afterCreateNewDetailData(IFormView view) {
        DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection)view.getModel().getValue("entryentity");
        int entrySize = InvBillEntryList.size();

        for(int rowIndex = 0; rowIndex < entrySize; ++rowIndex) {
            DynamicObject invScheme = this.getInvScheme();
            this.initEntrysValue(view, invScheme, rowIndex);
            OtherInInvSchemeService invSchemeService = this.getInvSchemeService();
            this.setEntrySchemeEnable(invSchemeService, view, rowIndex);
            this.setDefalutOwnerAndKeeeper(invSchemeService, view, rowIndex);//设置默认归属方和保管方
            this.setSupplierInfo(rowIndex);
        }

    }
    /**
     * Fills the row from the header supplier when there is one. The provider address and linkman
     * are then taken from the row's provider supplier, which may already be set even without a
     * header supplier. The linkman is chosen as in handleProviceSupplier: the last valid default,
     * else the first valid entry.
     */
    private void setSupplierInfo(int rowIndex){
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject supplier = dataEntity.getDynamicObject("supplierfield");
        if (supplier != null) {
            this.getModel().setValue("invoicesupplier", DynamicObjectUtils.getDynamicObject(supplier, PROP_INVOICESUPPLIER), rowIndex);
            this.getModel().setValue("receivesupplier", DynamicObjectUtils.getDynamicObject(supplier, PROP_RECEIVINGSUPPLIER), rowIndex);
            this.getModel().setValue("providersupplier", DynamicObjectUtils.getDynamicObject(supplier, PROP_DELIVERSUPPLIER), rowIndex);
        }
        DynamicObject providerSupplier = (DynamicObject)this.getModel().getValue("providersupplier", rowIndex);
        String providerAddress = null;
        DynamicObjectCollection linkmans = null;
        if (providerSupplier != null) {
            providerAddress = getValidDefaultMultilingualAddress(providerSupplier);
            linkmans = providerSupplier.getDynamicObjectCollection("entry_linkman");
        }

        Long supplierLinkmanId = null;
        if (linkmans != null) {
            for (DynamicObject linkman : linkmans) {
                boolean isDefault = linkman.getBoolean("isdefault_linkman");
                boolean isInvalid = linkman.getBoolean("invalid");
                if (isDefault && !isInvalid) {
                    supplierLinkmanId = (Long)linkman.getPkValue();
                }
            }
        }

        if (supplierLinkmanId == null && linkmans != null && linkmans.size() > 0) {
            for (DynamicObject linkman : linkmans) {
                boolean isInvalid = linkman.getBoolean("invalid");
                if (!isInvalid) {
                    supplierLinkmanId = (Long)linkman.getPkValue();
                    break;
                }
            }
        }
        this.getModel().setValue("provideraddress", providerAddress, rowIndex);
        this.getModel().setValue("providerlinkman", supplierLinkmanId, rowIndex);
    }

    public void setEntrySchemeEnable(OtherInInvSchemeService service, IFormView view, int i) {
        if (service != null) {
            service.setOutKeeperEnable(i);
            service.setKeeperEnable(i);
        }

    }
    /**
     * Builds a new service on each call, holding the bill's current data entity.
     */
    protected OtherInInvSchemeService getInvSchemeService() {
        OtherInInvSchemeService invSchemeService = new OtherInInvSchemeService(this.getView());
        invSchemeService.setBill(this.getView().getModel().getDataEntity(true));
        return invSchemeService;
    }
    /**
     * For each of outkeeper, outowner, keeper and owner, the matching type on the row decides the
     * default, and an empty type clears the value. If the model was not already in init mode, the
     * writes are wrapped in one init block and the four cells are refreshed. A caller already in
     * init mode keeps control of the block and the refresh.
     */
    public void setDefalutOwnerAndKeeeper(OtherInInvSchemeService service, IFormView view, int i) {
        IDataModel model = view.getModel();
        boolean initialized = model.isInitialized();
        if (service != null) {
            if (!initialized) {
                model.beginInit();
            }

            String outKeeperType = (String)model.getValue("outkeepertype", i);
            Object defalutOutKeeperId = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(outKeeperType)) {
                defalutOutKeeperId = service.getDefalutOutKeeper(outKeeperType, i);
            }

            model.setValue("outkeeper", defalutOutKeeperId, i);
            String outOwnerType = (String)model.getValue("outownertype", i);
            Object defalutOutOwnerId = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(outOwnerType)) {
                defalutOutOwnerId = service.getDefalutOutOwner(outOwnerType, i);
            }

            model.setValue("outowner", defalutOutOwnerId, i);
            String keeperType = (String)model.getValue("keepertype", i);
            Object defalutKeeperId = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(keeperType)) {
                defalutKeeperId = service.getDefalutKeeper(keeperType, i);
            }

            model.setValue("keeper", defalutKeeperId, i);
            String ownerType = (String)model.getValue("ownertype", i);
            Object defalutOwnerId = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(ownerType)) {
                defalutOwnerId = service.getDefalutOwner(ownerType, i);
            }

            model.setValue("owner", defalutOwnerId, i);
            if (!initialized) {
                model.endInit();
                view.updateView("outkeeper", i);
                view.updateView("outowner", i);
                view.updateView("keeper", i);
                view.updateView("owner", i);
            }

        }
    }
    private DynamicObject getInvScheme() {
        if (this.invScheme == null) {
            IDataModel bill = this.getModel();
            // Loaded once and kept in a field. Later calls reuse it until setInvScheme writes a
            // new scheme and clears the field so it is loaded again.
            this.invScheme = BusinessDataServiceHelper.loadSingleFromCache(bill.getValue("invscheme"), "im_invscheme");
        }
        return this.invScheme;
    }
    /**
     * Writes the scheme's defaults to each given row and clears its owner and keeper values. The
     * in-side types, status and type come from the scheme only when isinupdate is set, and the
     * out-side ones only when isoutupdate is set; the other side is cleared. Example: isinupdate
     * true and isoutupdate false give ownertype and keepertype from the scheme and all out fields
     * empty. A null scheme or no rows changes nothing.
     */
    public void initEntrysValue(IFormView view, DynamicObject invScheme, int... rows) {
        IDataModel bill = view.getModel();
        boolean initialized = bill.isInitialized();
        if (invScheme != null && rows != null && rows.length != 0) {
            boolean isInUpdate = invScheme.getBoolean("isinupdate");
            boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
            String ownerType = null;
            String keeperType = null;
            DynamicObject invStatus = null;
            DynamicObject invType = null;
            Object invStatusId = null;
            Object invTypeId = null;
            if (isInUpdate) {
                ownerType = invScheme.getString("ownertype");
                keeperType = invScheme.getString("keepertype");
                invStatus = getDefaultInvStatus(invScheme);
                invType = getDefaltInvtype(invScheme);
                invStatusId = invStatus == null ? null : invStatus.getPkValue();
                invTypeId = invType == null ? null : invType.getPkValue();
            }

            String outOwnerType = null;
            String outKeeperType = null;
            DynamicObject outInvTtatus = null;
            DynamicObject outInvType = null;
            Object outInvStatusId = null;
            Object outInvTypeId = null;
            if (isOutUpdate) {
                outOwnerType = invScheme.getString("outownertype");
                outKeeperType = invScheme.getString("outkeepertype");
                outInvTtatus = getDefaultOutInvStatus(invScheme);
                outInvType = getDefaltOutInvtype(invScheme);
                outInvStatusId = outInvTtatus == null ? null : outInvTtatus.getPkValue();
                outInvTypeId = outInvType == null ? null : outInvType.getPkValue();
            }

            for(int i = 0; i < rows.length; ++i) {
                int rowIndex = rows[i];
                if (!initialized) {
                    bill.beginInit();
                }

                bill.setValue("owner", (Object)null, rowIndex);
                bill.setValue("keeper", (Object)null, rowIndex);
                bill.setValue("ownertype", ownerType, rowIndex);
                bill.setValue("keepertype", keeperType, rowIndex);
                bill.setValue("outowner", (Object)null, rowIndex);
                bill.setValue("outkeeper", (Object)null, rowIndex);
                bill.setValue("outownertype", outOwnerType, rowIndex);
                bill.setValue("outkeepertype", outKeeperType, rowIndex);
                bill.setValue("invstatus", invStatusId, rowIndex);
                bill.setValue("invtype", invTypeId, rowIndex);
                bill.setValue("outinvstatus", outInvStatusId, rowIndex);
                bill.setValue("outinvtype", outInvTypeId, rowIndex);
                if (!initialized) {
                    bill.endInit();
                    view.updateView("owner", rowIndex);
                    view.updateView("keeper", rowIndex);
                    view.updateView("ownertype", rowIndex);
                    view.updateView("keepertype", rowIndex);
                    view.updateView("invstatus", rowIndex);
                    view.updateView("invtype", rowIndex);
                    view.updateView("outowner", rowIndex);
                    view.updateView("outkeeper", rowIndex);
                    view.updateView("outownertype", rowIndex);
                    view.updateView("outkeepertype", rowIndex);
                    view.updateView("outinvstatus", rowIndex);
                    view.updateView("outinvtype", rowIndex);
                }
            }

        }
    }
    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
    }
    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
    }
    public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }
    public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }
    /**
     * Picks the first entry flagged as default, otherwise the first entry. Example: entries [S1,
     * S2 default, S3 default] give S2, and none flagged gives S1. A missing or empty entry list
     * gives null.
     */
    private static DynamicObject getDefaultInvTypeOrStatus(DynamicObject invScheme, String invTypeOrStatusEntry, String invTypeOrStatusIsDefault, String invTypeOrStatus) {
        DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeOrStatusEntry);
        DynamicObject defaultInvTypeOrStatus = null;
        if (entries != null && entries.size() > 0) {
            for (DynamicObject entry : entries) {
                if (entry.getBoolean(invTypeOrStatusIsDefault)) {
                    defaultInvTypeOrStatus = entry.getDynamicObject(invTypeOrStatus);
                    break;
                }
            }

            if (defaultInvTypeOrStatus == null) {
                defaultInvTypeOrStatus = entries.get(0).getDynamicObject(invTypeOrStatus);
            }

            return defaultInvTypeOrStatus;
        } else {
            return defaultInvTypeOrStatus;
        }
    }
    /**
     * Recomputes base quantity after a quantity or unit change. On forms other than im_initbill,
     * business types numbered 370 or 380 skip the recomputation. An empty material only shows a
     * tip, and setBizQtyAndUnit then returns at once because it needs both the material and its
     * master.
     */
    private void changeQtyOrUnit(DynamicObject entry, String propName, ChangeData changeData, int rowIndex) {
        Object newValue = changeData.getNewValue();
        if ("unit".equals(propName)) {
            this.getView().setEnable((newValue != null), rowIndex, new String[]{"qty"});
        }

        IDataModel bill = getModel();
        String formId = getView().getFormShowParameter().getFormId();
        if (!"im_initbill".equals(formId)) {
            DynamicObject bizType = (DynamicObject)bill.getValue("biztype");
            if (bizType != null && ("370".equals(bizType.get("number")) || "380".equals(bizType.get("number")))) {
                return;
            }
        }

        DynamicObject material = entry.getDynamicObject("material");
        if (StringUtils.isBlank(material)) {
            NotificationUtil.showDefaultTipNotify("请先选择物料信息",this.getView());
        }
        setBizQtyAndUnit(entry, bill, rowIndex, propName, newValue);
    }
    /**
     * Converts between unit and base unit with getUnitRateConv, which yields 0 when the unit or
     * base unit is missing. For qty, baseqty is qty × rate rounded by PrecisionAccountHelper for
     * baseunit: 2.5 boxes at 12 per box give 30. For a new unit, qty is first rescaled to the
     * unit's precision with its rounding mode (4, half-up, when none is set), and baseqty is
     * recomputed without that extra rounding.
     */
    public static void setBizQtyAndUnit(DynamicObject entry, IDataModel bill, int rowIndex, String fieldName, Object newValue) {
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        DynamicObject unit = entry.getDynamicObject("unit");
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal unitRate = BigDecimal.ZERO;
        if (baseUnit != null && unit != null) {
            unitRate = getUnitRateConv((Long)material.getPkValue(), (Long)unit.getPkValue(), (Long)baseUnit.getPkValue());
        }
        switch (fieldName){
            case "qty":
                qty = (BigDecimal)newValue;
                if (unitRate != null) {
                    baseQty = qty.multiply(unitRate);
                    baseQty = PrecisionAccountHelper.dealWithprecision(bill, "baseunit", rowIndex, baseQty);
                }
                entry.set("baseqty", baseQty);
                break;
            case "unit":
                if (newValue == null) {
                    return;
                }
                unit = (DynamicObject)newValue;
                int precision = unit.getInt("precision");
                String precisionAccountString = unit.getString("precisionaccount");
                int precisionAccount = 4;
                if (!StringUtils.isEmpty(precisionAccountString)) {
                    precisionAccount = Integer.parseInt(precisionAccountString);
                }

                qty = qty.setScale(precision, precisionAccount);
                entry.set("qty", qty);
                if (material != null && unit != null && baseUnit != null) {
                    unitRate = getUnitRateConv((Long)material.getPkValue(), (Long)unit.getPkValue(), (Long)baseUnit.getPkValue());
                }
                if (unitRate != null) {
                    baseQty = qty.multiply(unitRate);
                }
                entry.set("baseqty", baseQty);
                break;
        }
    }
    /**
     * The rate is numerator / denominator at scale 10, half-up: 1/3 gives 0.3333333333. Equal
     * units give 1. A missing id, a missing conversion, a zero numerator or a failed lookup (which
     * is logged) give 0.
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = null;
        DynamicObject muConv;
        if (materialId != null && srcUnitId != null && desUnitId != null) {
            if (srcUnitId.longValue() == desUnitId.longValue()) {
                unitRate = BigDecimal.ONE;
            } else {
                try {
                    muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
                    if (muConv != null && muConv.getInt("numerator") != 0) {
                        unitRate = (new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), 10, 4);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }

                return unitRate == null ? BigDecimal.ZERO : unitRate;
            }
        } else {
            unitRate = BigDecimal.ZERO;
        }

        if (unitRate == null) {
            unitRate = BigDecimal.ZERO;
        }

        return unitRate;
    }
    /**
     * Serializes the draw arguments to JSON, runs the conversion service's draw in the source
     * entity's application and deserializes the returned result.
     */
    private ConvertOperationResult draw(DrawArgs args) {
        String argsJson = SerializationUtils.toJsonString(args);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        String resultStr = (String) DispatchServiceHelper.invokeBOSService(dt.getAppId(), ConvertService.class.getSimpleName(), "draw", new Object[]{argsJson});
        return SerializationUtils.fromJsonString(resultStr, ConvertOperationResult.class);
    }
    /**
     * Turns the picked rows into selected source entries keyed by billid, with entry key billentry
     * and entryid. It then draws them into this page with the rule for the bill type, requesting
     * source data locks and a conversion report. On success with cached page ids, the first target
     * object is pushed into this model and the mutex release plugin is registered; otherwise the
     * report is shown. Any exception becomes a tip, and an empty selection only shows a tip.
     */
    private void drawConvertBill(Long billTypeId,List<DynamicObject> selRows) {
        String ruleId = null;
        String sourceEntity = null;
        String targetEntity = null;
        String entryEntity = null;
        if (selRows != null && selRows.size() != 0) {
            if (billTypeId == 1145072539484278784L) {//采购入库
                ruleId = "1154175946299831296";
                sourceEntity = "pm_purorderbill";
            } else if (billTypeId == 1153534418477108224L) {//调拨入库
                ruleId = "1153465342719179776";
                sourceEntity = "im_transoutbill";
            } else if (billTypeId == 1142844869962777600L) {//其他入库
            }
            targetEntity = "ocpos_store_receive";
            entryEntity = "billentry";
            try {
                List<ListSelectedRow> selectedRows = new ArrayList(0);
                for (DynamicObject row : selRows) {
                    ListSelectedRow selectedRow = new ListSelectedRow(DynamicObjectUtils.getLong(row, "billid"));
                    selectedRow.setEntryEntityKey(entryEntity);
                    selectedRow.setEntryPrimaryKeyValue(DynamicObjectUtils.getLong(row, "entryid"));
                    selectedRows.add(selectedRow);
                }

                DrawArgs args = new DrawArgs();
                args.setSourceEntityNumber(sourceEntity);
                args.setTargetEntityNumber(targetEntity);
                args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
                args.getSelectedRows().addAll(selectedRows);
                args.setTargetPageId(this.getView().getPageId());
                args.setRuleId(ruleId);
                args.setBuildConvReport(true);
                ConvertOperationResult result = this.draw(args);
                // The draw counts as applied only when it succeeded and produced cached target
                // pages. The first loaded target object is pushed into this model, and the bill
                // view is refreshed and passed to sendFormAction.
                if (result.isSuccess() && result.getCachePageIds().size() != 0) {
                    IBillView billView = (IBillView)this.getView();
                    IRefrencedataProvider refProvider = BusinessDataReader::loadRefence;
                    List<DynamicObject> dataEntities = result.loadTargetDataObjects(refProvider, billView.getModel().getDataEntityType());
                    this.addReleaseSourceDataMutexPlugin(billView, result);
                    ((IBillModel)billView.getModel()).push(dataEntities.get(0));
                    billView.updateView();
                    getView().sendFormAction(billView);
                    // The cached conversion data is released only after the target object is in
                    // the model.
                    result.release(refProvider, billView.getModel().getDataEntityType());
                    return;
                }
                Push.showReport(this.getView(), args, result);
            } catch (Exception ex) {
                NotificationUtil.showDefaultTipNotify(ex.getMessage(), this.getView());
                return;
            }
        } else {
            NotificationUtil.showDefaultTipNotify("未选择任何源单数据。", this.getView());
            return;
        }

    }
    /**
     * Adds ReleaseConvertDataMutexPlugin to this view only once, caching the updated show
     * parameter so the plugin stays with the form. It then registers the locked source bill ids
     * with that plugin.
     */
    private void addReleaseSourceDataMutexPlugin(IFormView billView, ConvertOperationResult drawResult) {
        boolean exist = false;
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
        ReleaseConvertDataMutexPlugin.addConvertDataMutex(billView, drawResult.getSourceEntityNumber(), drawResult.getDataMutexSrcBillIds());
    }
    /**
     * Stops at the first row that has no inventory material, or whose lot-enabled material has no
     * lot number. The message numbers rows from 1, so the third row is reported as row 3.
     */
    private boolean checkLotAndSerialCode(String operateKey) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for(int rowIndex = 0; rowIndex < entryEntity.size(); ++rowIndex) {
            DynamicObject entry = entryEntity.get(rowIndex);
            DynamicObject material = entry.getDynamicObject("material");
            if (material == null) {
                NotificationUtil.showDefaultTipNotify("第" + (rowIndex + 1) + "行商品对应物料库存信息为空,请维护对应的物料库存信息",this.getView());
                return false;
            }
            if (material.getBoolean("enablelot") && StringUtils.isEmpty(entry.getString("lotnumber"))){
                NotificationUtil.showDefaultTipNotify("第" + (rowIndex + 1) + "行商品对应物料库存信息启用了批号,请录入批号",this.getView());
                return false;
            }
        }
        return true;
    }
    /**
     * The exchange rate is refreshed first. When both old and new currencies are present, the old
     * currency's id, name and precisions go into the page cache for confirmCallBack, and the user
     * is asked whether to convert prices. Setting a currency for the first time, or clearing it,
     * instead resets the changeSupply and gainprice flags to "0" and recomputes amounts directly.
     */
    private void changeSettleCurrency(ChangeData changeData) {
        DynamicObject oldSettleCurrency = (DynamicObject)changeData.getOldValue();
        DynamicObject newSettleCurrency = (DynamicObject)changeData.getNewValue();
        this.changeCurOrTable();
        if (oldSettleCurrency != null && newSettleCurrency != null) {
            this.getPageCache().put("oldSettleCurrency", String.valueOf(oldSettleCurrency.getPkValue()));
            this.getPageCache().put("oldAmtprecision", String.valueOf(oldSettleCurrency.getInt("amtprecision")));
            this.getPageCache().put("oldPriceprecision", String.valueOf(oldSettleCurrency.getInt("priceprecision")));
            this.getPageCache().put("oldSettleCurrencyName", oldSettleCurrency.getString("name"));
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("switchsettlecurrency", StoreReceiveEdit.class.getTypeName());
            this.getView().showConfirm(ResManager.loadKDString("结算币别切换后，是否按新旧结算币别间的汇率，重算单价、金额信息？", "BillTplPlugin_26", "occ-ocpos-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBack);

        } else {
            this.getPageCache().put("changeSupply", "0");
            this.getPageCache().put("gainprice", "0");
            this.calAllAmount();
        }

    }
    /**
     * Copies the selected tax rate record's rate value into the row's taxrate, or 0 when the rate
     * is cleared, then refreshes that cell.
     */
    private void changeTaxRateID(DynamicObject entry, ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        if (null != newValue) {
            DynamicObject taxRateID = (DynamicObject)newValue;
            entry.set("taxrate", taxRateID.get("taxrate"));
        } else {
            entry.set("taxrate", 0);
        }

        this.getView().updateView("taxrate", changeData.getRowIndex());
    }
    /**
     * Each setter reads its own type field on the row, so all four values follow whatever types
     * initEntrysValue last wrote.
     */
    private void setDefaltOwnerAndKeeper(int rowIndex){
        this.setOwner(rowIndex);
        this.setKeeper(rowIndex);
        this.setOutOwner(rowIndex);
        this.setOutKeeper(rowIndex);
    }
    /**
     * An empty owner type clears owner. bos_org takes the company of the row's request org and
     * locks the field; bd_customer unlocks it and leaves it empty; bd_supplier takes the header
     * supplier and unlocks it; any other type clears it. A missing request org leaves the company
     * map empty, so owner is cleared.
     */
    private Long setOwner(int rowIndex){
        Long owner = null;
        IDataModel bill = this.getModel();
        DynamicObject reqOrg = (DynamicObject) bill.getValue("entryreqorg",rowIndex); //收货组织
        DynamicObject supplier = (DynamicObject) bill.getValue("supplierfield"); //供应商
        Map<String, Object> orgMap = new HashMap<>();
        String ownerType = (String) this.getModel().getValue("ownertype",rowIndex);
        if (StringUtils.isEmpty(ownerType)) {
            bill.setValue("owner", owner, rowIndex);
            return owner;
        }
        switch (ownerType) {
            case "bos_org": // 公司
                if (reqOrg != null) {
                    orgMap = OrgUnitServiceHelper.getCompanyByOrg((Long) reqOrg.getPkValue(), false, true);
                }
                owner = (Long) orgMap.get("id");
                this.getView().setEnable(false, rowIndex, new String[]{"owner"});
                break;
            case "bd_customer"://客户
                this.getView().setEnable(true, rowIndex, new String[]{"owner"});
                break;
            case "bd_supplier": // 供应商
                if (supplier != null) {
                    owner = (Long) supplier.getPkValue();
                }
                this.getView().setEnable(true, rowIndex, new String[]{"owner"});
                break;
        }
        bill.setValue("owner", owner, rowIndex);
        return owner;
    }

    /**
     * For bos_org, outowner is the first owner that OwnerHelper returns for the header org, or
     * empty when there is none. bd_supplier takes the header supplier, and an empty or other type
     * clears outowner.
     */
    private void setOutOwner(int rowIndex){
        Object outOwner = null;
        IDataModel bill = this.getModel();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject supplier = (DynamicObject) bill.getValue("supplierfield");
        Map<String, Object> orgMap = new HashMap<>();
        String outOwnerType = (String)this.getModel().getValue("outownertype", rowIndex);
        if (StringUtils.isEmpty(outOwnerType)) {
            bill.setValue("outowner", (Object)null, rowIndex);
            return;
        }
        switch (outOwnerType) {
            case "bos_org":
                outOwner = (Long) orgMap.get("id");
                if (org != null) {
                    List<Object> orgIds = OwnerHelper.getOwners(Long.parseLong(org.getPkValue().toString()));
                    if (orgIds != null && orgIds.size() > 0){
                        outOwner = Long.valueOf(orgIds.get(0).toString());
                    }
                }
                break;
            case "bd_customer":
                this.getView().setEnable(true, rowIndex, new String[]{"owner"});
                break;
            case "bd_supplier":
                if (supplier != null){
                    outOwner = (Long) supplier.getPkValue();
                }
                break;
        }
        bill.setValue("outowner", outOwner, rowIndex);
    }
    /**
     * For bos_org, keeper is the header org itself and the field is locked. bd_customer unlocks it
     * and leaves it empty, bd_supplier takes the header supplier, and empty or other types clear
     * it.
     */
    private Long setKeeper(int rowIndex){
        Long keeperId = null;
        IDataModel bill = this.getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        DynamicObject supplier = (DynamicObject) bill.getValue("supplierfield");
        String keeperType = (String)this.getModel().getValue("keepertype", rowIndex);
        if (StringUtils.isEmpty(keeperType)) {
            bill.setValue("keeper", keeperId, rowIndex);
            return keeperId;
        }
        switch (keeperType) {
            case "bos_org":
                if (org != null) {
                    keeperId = (Long)org.getPkValue();
                }
                this.getView().setEnable(Boolean.FALSE,rowIndex,new String[]{"keeper"});
                break;
            case "bd_customer":
                this.getView().setEnable(true, rowIndex, new String[]{"keeper"});
                break;
            case "bd_supplier":
                if (supplier != null) {
                    keeperId = (Long)supplier.getPkValue();
                }
                this.getView().setEnable(true, rowIndex, new String[]{"keeper"});
                break;
        }
        bill.setValue("keeper", keeperId, rowIndex);
        return keeperId;
    }
    /**
     * Applies the same rules as setKeeper, but to outkeeper and outkeepertype.
     */
    private Long setOutKeeper(int rowIndex) {
        Long outKeeperId = null;
        IDataModel bill = this.getModel();
        DynamicObject supplier = (DynamicObject) bill.getValue("supplierfield");
        String keeperType = (String)this.getModel().getValue("outkeepertype", rowIndex);
        if (StringUtils.isEmpty(keeperType)) {
            bill.setValue("outkeeper", outKeeperId, rowIndex);
            return outKeeperId;
        }
        switch (keeperType) {
            case "bos_org":
                DynamicObject org = (DynamicObject) bill.getValue("org");
                if (org != null) {
                    outKeeperId = (Long)org.getPkValue();
                }
                this.getView().setEnable(Boolean.FALSE,rowIndex,new String[]{"outkeeper"});
                break;
            case "bd_customer":
                this.getView().setEnable(true, rowIndex, new String[]{"outkeeper"});
                break;
            case "bd_supplier":
                if (supplier != null) {
                    outKeeperId = (Long)supplier.getPkValue();
                }
                this.getView().setEnable(true, rowIndex, new String[]{"outkeeper"});
                break;
        }
        bill.setValue("outkeeper", outKeeperId, rowIndex);
        return outKeeperId;
    }
    /**
     * Only tax rates in force on bizdate are listed: activedate on or before it, and expdate on or
     * after it or empty. With bizdate on day 10, a rate active from day 1 with no expiry passes,
     * while one that expired on day 9 does not.
     */
    protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        IDataModel dataModel = this.getModel();
        Object bizTime = dataModel.getValue("bizdate");
        if (bizTime == null) {
            NotificationUtil.showDefaultTipNotify("请先选择业务日期!",this.getView());
            e.setCancel(true);
        } else {
            QFilter f = new QFilter("activedate", "<=", bizTime);
            QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
            fExpdate.or(new QFilter("expdate", "is null", (Object)null));
            f.and(fExpdate);
            showParameter.getListFilterParameter().setFilter(f);
        }
    }
    /**
     * Without a business org, the lookup is cancelled with an error naming the bizorg field.
     * Otherwise operators are limited to non-invalid ones in operator groups that are enabled,
     * visible to the business org and pass the core filter of the bizoperatorgroup field. When no
     * group qualifies, a filter on operatorgrpid with a null value is set instead.
     */
    private void bizOperatorSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        DynamicObject bizOrg = (DynamicObject)this.getModel().getValue("bizorg");
        if (bizOrg == null) {
            String displayName = this.getBizOrgDisplayName();
            this.getView().showErrorNotification("请选择" + displayName);
            e.setCancel(true);
            return;
        }

        BasedataEdit control = (BasedataEdit)this.getControl("bizoperatorgroup");
        BasedataProp property = (BasedataProp)control.getProperty();
        FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
        QFilter filterGridFilter = buildCoreFilter.getQFilter();
        long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
        QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", new QFilter[]{filterGridFilter, operatorGroupIdFilter, enableFilter});
        if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
            Set<Object> keySet = new HashSet(currentBizOrgBizOperatorGroup.keySet());
            QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList(keySet));
            QFilter qFilter1 = new QFilter("invalid", "=", "0");
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter, qFilter1));
        } else {
            showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", (Object)null));
        }
    }
    /**
     * Uses the field's display name, so the error message follows whatever label bizorg carries.
     */
    private String getBizOrgDisplayName() {
        BasedataEdit bizOrgEdit = (BasedataEdit)this.getControl("bizorg");
        IDataEntityProperty orgProp = bizOrgEdit.getProperty();
        LocaleString displayName = orgProp.getDisplayName();
        return displayName.toString();
    }
    /**
     * The rate converts the settlement currency into the base currency using the header rate table
     * at exratedate. If any of the four values is missing, exchangerate is cleared.
     */
    private void changeCurOrTable() {
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        DynamicObject exRateTable = (DynamicObject)model.getValue("exratetable");
        Date bizTime = (Date)model.getValue("exratedate");
        if (currency != null && settleCurrency != null && exRateTable != null && bizTime != null) {
            model.setValue("exchangerate", CurrencyHelper.getExChangeRate((Long)settleCurrency.getPkValue(), (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), bizTime));
        } else {
            model.setValue("exchangerate", null);
        }

    }
    /**
     * Recomputes every row through AmountHelper from qty, prices, tax rate, discount and exchange
     * rate. On tax-included bills the entered priceandtax is kept and price is derived; otherwise
     * the reverse. Precisions fall back to 10 when a currency is empty. Values are written with
     * setValueFast on property handles read once from the first row's type, directly on the row
     * objects rather than through the model.
     */
    private void calAllAmount() {
        IDataModel model = this.getModel();
        boolean isTax = (Boolean)model.getValue("istax");
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        int currencyAmtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        BigDecimal exChangeRate = (BigDecimal)model.getValue("exchangerate");
        BigDecimal totalAmount = ZERO;
        BigDecimal totalTaxAmount = ZERO;
        BigDecimal totalAmountAndTax = ZERO;
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entrys != null && !entrys.isEmpty()) {
            DataEntityPropertyCollection properties = entrys.get(0).getDynamicObjectType().getProperties();
            DynamicProperty qtyP = (DynamicProperty)properties.get("qty");
            DynamicProperty priceP = (DynamicProperty)properties.get("price");
            DynamicProperty priceAndTaxP = (DynamicProperty)properties.get("priceandtax");
            DynamicProperty taxRateP = (DynamicProperty)properties.get("taxrate");
            DynamicProperty discountTypeP = (DynamicProperty)properties.get("discounttype");
            DynamicProperty discountRateP = (DynamicProperty)properties.get("discountrate");
            DynamicProperty amountP = (DynamicProperty)properties.get("amount");
            DynamicProperty discountAmountP = (DynamicProperty)properties.get("discountamount");
            //单据的金额字段
            DynamicProperty amountAndTaxP = (DynamicProperty)properties.get("amountandtax");
            DynamicProperty curAmountP = (DynamicProperty)properties.get("curamount");
            DynamicProperty curTaxAmountP = (DynamicProperty)properties.get("curtaxamount");
            DynamicProperty curAmountAndTaxP = (DynamicProperty)properties.get("curamountandtax");
            for (DynamicObject entry : entrys) {
                BigDecimal qty = (BigDecimal)qtyP.getValueFast(entry);
                BigDecimal price = (BigDecimal)priceP.getValueFast(entry);
                BigDecimal priceAndTax = (BigDecimal)priceAndTaxP.getValueFast(entry);
                BigDecimal taxRate = (BigDecimal)taxRateP.getValueFast(entry);
                String discountType = (String)discountTypeP.getValueFast(entry);
                BigDecimal discountRate = (BigDecimal)discountRateP.getValueFast(entry);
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
                amountInfo = AmountHelper.getAmount(amountInfo);
                if (isTax) {
                    priceP.setValueFast(entry, amountInfo.getPrice());
                } else {
                    priceAndTaxP.setValueFast(entry, amountInfo.getPriceAndTax());
                }
                amountP.setValueFast(entry, amountInfo.getAmount());
                discountAmountP.setValueFast(entry, amountInfo.getDiscountAmount());
                //换算结算币别的金额
                amountAndTaxP.setValueFast(entry, amountInfo.getAmountAndTax());
                //换算当前币别的金额
                curAmountP.setValueFast(entry, amountInfo.getCurAmount());
                curTaxAmountP.setValueFast(entry, amountInfo.getCurTaxAmount());
                curAmountAndTaxP.setValueFast(entry, amountInfo.getCurAmountAndTax());
                totalAmount = totalAmount.add(amountInfo.getAmount());
                totalTaxAmount = totalTaxAmount.add(amountInfo.getTaxAmount());
                totalAmountAndTax = totalAmountAndTax.add(amountInfo.getAmountAndTax());
            }
        }
    }
    /**
     * Without a warehouse, the location lookup gets the filter from F7Utils.getEveFalseFilter and
     * a tip is shown. Otherwise it lists the locations of that warehouse.
     */
    private void setPositionFilter(ListShowParameter showParameter, int index) {
        DynamicObject stock = (DynamicObject)this.getModel().getValue("warehouse", index);
        QFilter filter;
        if (stock == null) {
            filter = F7Utils.getEveFalseFilter();
            NotificationUtil.showDefaultTipNotify("请先录入仓库。",this.getView());
        } else {
            long stockId = DynamicObjectUtils.getPkValue(stock);
            filter = F7Util.getErpStockPositionidFilter(stockId);
        }

        showParameter.getListFilterParameter().setFilter(filter);
    }
    /**
     * Changing the discount type needs goods on the row; without them, the old type is written
     * back directly on the row and a tip is shown. Type A enables both discount rate and amount,
     * type B locks the rate and enables the amount, and other values leave the enable states
     * unchanged.
     */
    private void setControlEnable(DynamicObject entry, ChangeData changeData, int rowIndex){
        DynamicObject good = entry.getDynamicObject("goodsid");
        if (good == null) {
            NotificationUtil.showDefaultTipNotify("请先维护商品!", this.getView());
            entry.set("discounttype", changeData.getOldValue());
            return;
        }
        String discountType = (String)changeData.getNewValue();
        if (StringUtils.equals("A", discountType)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"discountrate"});
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"discountamount"});
        } else if (StringUtils.equals("B", discountType)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"discountrate"});
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"discountamount"});
        }
    }
    /**
     * After submit, each row's remaining transfer-in quantity and remaining transfer-in base
     * quantity both take the row's qty, and the grid is refreshed.
     */
    private void setReceiveQty() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryList) {
            BigDecimal qty = entry.getBigDecimal("qty");
            entry.set("remaintransinqty",qty);
            entry.set("remaintransinbaseqty",qty);
        }
        this.getView().updateView("entryentity");
    }
}
