/*
 * Edits a store stock-count bill whose billentry rows hold counted quantity, book quantity and the
 * gain or loss between them for each material and stock dimension. Rows arrive in two ways:
 * drawing a chosen count sheet through the conversion service (pick form close, then doDraw, then
 * afterDraw), or choosing items, item classes or brands from a list, where item choices become
 * rows built from real-time balance records. Editing a row's dimension fields reloads its book
 * quantity from balance records and then recomputes gain and loss, so updateQtyAcc must always run
 * before updateCheckQty. The warehouse on the current row also sets which locations can be picked,
 * the default location, and whether the location cell is editable.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.botp.ReleaseConvertDataMutexPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.ConvertService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.OwnerUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * 门店盘点单表单插件
 */
public class StoreCheckEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Binds the location picker to beforeF7Select, the checksheet control to click, and the three
     * toolbar items to itemClick; without these registrations none of those handlers below would
     * be called.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit location = (BasedataEdit) getView().getControl("location");
        location.addBeforeF7SelectListener(this);
        this.addClickListeners("checksheet");
        addItemClickListeners("advcontoolbarap", "adv_item", "adv_itembrand", "adv_itemclass");
    }

    /**
     * Defaults are applied only when the bill is opened in ADDNEW status: checker becomes the
     * current user and branch the default owner id.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            this.getModel().setItemValueByID("checker", UserServiceHelper.getCurrentUserId());
            this.getModel().setItemValueByID("branch", OwnerUtils.getDefaultOwnerId(true));
        }
    }


    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection items = entity.getDynamicObjectCollection("billentry");
        // A copied bill carries book quantities read at the time of the source bill, so each row's
        // qtyacc and baseqtyacc are read again from current balances, walking rows from last to
        // first.
        for (int i = items.size(); i > 0; i--) {
            this.updateQtyAcc(i - 1);
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        switch (ctrl.getKey()) {
            case "checksheet":
                this.showCheckSheet();
                break;
            default:
                break;
        }
    }

    /**
     * Each item opens a modal list whose callback tag comes back through closedCallBack, which
     * passes the matching form id to fillItemEntity.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "adv_item":
                this.showPage("ocdbd_iteminfo", "iteminfo");
                break;
            case "adv_itemclass":
                this.showPage("mdr_item_class", "itemclass");
                break;
            case "adv_itembrand":
                this.showPage("mdr_item_brand", "itembrand");
                break;
            default:
                break;
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        kd.bos.dataentity.entity.DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Only the location field is filtered, limiting its choices to the locations listed under
        // the warehouse of the row currently selected in billentry.
        if ("location".equals(event.getProperty().getName())) {
            int index = this.getModel().getEntryCurrentRowIndex("billentry");

            DynamicObject warehouse = dataEntity.getDynamicObjectCollection("billentry").get(index).getDynamicObject("warehouse");
            F7Utils.addF7Filter(event, getLocationFilter(warehouse));
        }
    }

    /**
     * 依据仓库获取仓位过滤条件。
     *
     * @param warehouse 仓库。
     * @return 返回仓位过滤条件
     */
    private QFilter getLocationFilter(DynamicObject warehouse) {
        List<Long> locationid = new ArrayList<>();
        // Without a warehouse the user gets a tip and the filter is still returned, built on an
        // empty id list.
        if (null == warehouse) {
            NotificationUtil.showDefaultTipNotify("请先维护仓库信息", this.getView());
        } else {
            DynamicObjectCollection entryentity = warehouse.getDynamicObjectCollection("entryentity");
            // Collects the location id from each row of the warehouse's location entry.
            locationid = entryentity.stream().map(locationEntry -> DynamicObjectUtils.getPkValue(locationEntry, "location")).collect(Collectors.toList());
        }
        return new QFilter("id", "in", locationid);
    }

    /**
     * 数据变化监听
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Every changed row is handled with its own row index.
        for (ChangeData changeData : valueSet) {
        int rowIndex = changeData.getRowIndex();
        switch (key) {
            // A change to the counted quantity keeps the book quantity and only recomputes gain
            // and loss.
            case "qty":
                this.updateCheckQty(rowIndex);
                break;
            // The warehouse is a balance dimension, so the book quantity is reloaded first; the
            // location is then reset because the old one may not be listed under the new
            // warehouse.
            case "warehouse":
                this.updateInventory(rowIndex);
                this.updateLocation(rowIndex);
                break;
            // Each of these fields is an optional dimension in the balance filter of
            // getRealBalance, so changing one reloads the row's book quantity and then its gain
            // and loss.
            case "invtype":
            case "invstatus":
            case "keepertype":
            case "keeper":
            case "ownertype":
            case "owner":
            case "auxpty":
                this.updateInventory(rowIndex);
                break;
            case "checksheet":
                // Clearing the count sheet removes every entry row; afterDraw relies on this when
                // it sets checksheet to null after dropping all drawn rows.
                Object newValue = valueSet[0].getNewValue();
                if (ObjectUtils.isEmpty(newValue)) {
                    getModel().deleteEntryData("billentry");
                }
            default:
                break;
        }
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A picker closed without a selection returns null and is ignored.
        if (e.getReturnData() == null) {
            return;
        }
        String callBack = e.getActionId();
        // Action ids are the callback tags set in showPage and showCheckSheet.
        switch (callBack) {
            case "iteminfo":
                this.fillItemEntity(e, "ocdbd_iteminfo");
                break;
            case "itemclass":
                this.fillItemEntity(e, "mdr_item_class");
                break;
            case "itembrand":
                this.fillItemEntity(e, "mdr_item_brand");
                break;
            case "checksheet":
                this.initInvcountBill(e);
                break;
            default:
                break;
        }

    }

    /**
     * Order matters: the draw fills the model, afterDraw enriches and prunes the drawn rows, and
     * only then is the view refreshed, the entry grid included.
     */
    private void initInvcountBill(ClosedCallBackEvent e) {
        this.doDraw(e);
        this.afterDraw();
        this.getView().updateView();
        this.getView().updateView("billentry");
    }

    private void doDraw(ClosedCallBackEvent e) {
        // The pick form returns the primary key of the chosen count sheet, which becomes the
        // single selected source row.
        ListSelectedRow selectedRow = new ListSelectedRow();
        selectedRow.setPrimaryKeyValue(e.getReturnData());
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber("im_invcountbill");
        args.setTargetEntityNumber("ocpos_store_check");
        // Asks for a data mutex on the source bill during conversion; the plugin registered in
        // addReleaseSourceDataMutexPlugin is given the source ids to release.
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        args.getSelectedRows().add(selectedRow);
        // Targeting this page id makes the converted data land in the bill already open here.
        args.setTargetPageId(this.getView().getPageId());
        args.setRuleId("1154180558943728640");
        args.setBuildConvReport(true);
        ConvertOperationResult result = this.draw(args);
        // A draw counts as done only when it succeeded and produced cached pages; any other
        // outcome shows the conversion report built because setBuildConvReport was set.
        if (result.isSuccess() && result.getCachePageIds().size() != 0) {
            IBillView billView = (IBillView) this.getView();
            IRefrencedataProvider refProvider = BusinessDataReader::loadRefence;
            List<DynamicObject> dataEntities = result.loadTargetDataObjects(refProvider, billView.getModel().getDataEntityType());
            this.addReleaseSourceDataMutexPlugin(billView, result);
            ((IBillModel) billView.getModel()).push(dataEntities.get(0));
            billView.updateView();
            this.getView().sendFormAction(billView);
            // The cached conversion data is released only after the target object is in the model.
            result.release(refProvider, billView.getModel().getDataEntityType());
        } else {
            Push.showReport(this.getView(), args, result);
        }
    }

    private void addReleaseSourceDataMutexPlugin(IFormView billView, ConvertOperationResult drawResult) {
        // The release plugin is added to the form configuration only when no plugin with that
        // class name is present, and the show parameter is cached so the added plugin stays with
        // this page.
        boolean exist = false;
        String plugInName = ReleaseConvertDataMutexPlugin.class.getName();
        Plugin[] plugins = billView.getFormShowParameter().getFormConfig().getPlugins();

        for (Plugin plugin : plugins) {
            if (StringUtils.equals(plugin.getClassName(), plugInName)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            billView.getFormShowParameter().addCustPlugin(plugInName);
            billView.cacheFormShowParameter();
        }

        // Registers the source entity and the source bill ids that were locked by the draw,
        // whether or not the plugin was just added.
        ReleaseConvertDataMutexPlugin.addConvertDataMutex(billView, drawResult.getSourceEntityNumber(),
                drawResult.getDataMutexSrcBillIds());
    }

    private ConvertOperationResult draw(DrawArgs args) {
        // The arguments travel as JSON to the draw method of ConvertService in the application
        // that owns the source entity, and the JSON reply is turned back into a result object.
        String argsJson = SerializationUtils.toJsonString(args);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        String resultStr = (String) DispatchServiceHelper.invokeBOSService(dt.getAppId(),
                ConvertService.class.getSimpleName(), "draw", new Object[]{argsJson});
        return SerializationUtils.fromJsonString(resultStr, ConvertOperationResult.class);
    }

    /**
     * 处理下推后的单据。
     */
    private void afterDraw() {
        // The second checker is set to the current user on every draw.
        this.getModel().setItemValueByID("secchecker", UserServiceHelper.getCurrentUserId());
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("billentry");
        // An explicit iterator is used so rows can be removed while walking the collection.
        for (Iterator<DynamicObject> iterator = entryEntity.iterator(); iterator.hasNext(); ) {
            DynamicObject entry = iterator.next();
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject item = getItemByMaterial(material);
            // Rows whose material maps to no item are dropped; for example, five drawn rows with
            // two unmatched materials leave three rows.
            if (item == null) {
                iterator.remove();
                continue;
            }
            entry.set("goodsid", item);
            entry.set("itembrandid", item.get("itembrands"));
            entry.set("itemclassid", PosItemUtil.queryItemClass(item));
            entry.set("barcode", this.getBarCodeInfo(item));
        }
        // When every row was dropped the user is warned and the count sheet is cleared, which
        // through propertyChanged deletes the entry rows.
        if (CollectionUtils.isEmpty(entryEntity)) {
            NotificationUtil.showDefaultTipNotify("请维护盘点表物料对应商品信息", this.getView());
            this.getModel().setValue("checksheet", null);
        }
    }

    /**
     * 根据物料查询该物料所属商品。
     *
     * @param material 要查询商品的物料。
     * @return 返回物料所属商品。
     */
    private DynamicObject getItemByMaterial(DynamicObject material) {
        // Matches the item on the master id of the row's material, within the common status
        // filter, and loads one item with the shared item field list.
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("material", "=", material.getDynamicObject("masterid").getPkValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo", this.getItemInfoFeilds(), filter.toArray());
    }

    /**
     * 根据传入的行索引。去控制该行中的仓位字段。
     *
     * @param rowIndex 要处理的行索引。
     */
    private void updateLocation(int rowIndex) {
        //设置仓位默认值。
        this.getModel().setValue("location", null, rowIndex);
        // Because the location was cleared first, a row with no warehouse ends with an empty
        // location and its cell's enabled state is left as it was.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
        DynamicObject entry = entryEntity.get(rowIndex);
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        if (warehouse == null) {
            return;
        }
        if (warehouse.getBoolean("isopenlocation")) {
            //单元格可以编辑
            this.getView().setEnable(Boolean.TRUE, rowIndex, "location");
            //设置默认第一行。
            DynamicObjectCollection locations = warehouse.getDynamicObjectCollection("entryentity");
            // With location management on, the first listed location becomes the default; an empty
            // list leaves the location cleared.
            if (!locations.isEmpty()) {
                DynamicObject location = locations.get(0).getDynamicObject("location");
                this.getModel().setValue("location", location, rowIndex);
            }
        } else {
            //单元格不能编辑
            this.getView().setEnable(Boolean.FALSE, rowIndex, "location");
        }
    }

    /**
     * 按照制定条件对物料进行汇总库存操作。
     */
    private void updateInventory(int rowIndex) {
        // The book quantity must be updated first, since updateCheckQty reads qtyacc from the row.
        this.updateQtyAcc(rowIndex);
        this.updateCheckQty(rowIndex);
    }


    /**
     * 按照制定条件对物料进行汇总库存操作。
     *
     * @param rowIndex 要更新账存对应的行号。
     */
    private void updateQtyAcc(int rowIndex) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
        DynamicObject entry = entryEntity.get(rowIndex);
        // Sums qty and baseqty across every balance row matching the row's dimensions; with no
        // matching rows both sums stay zero. For example, balance rows of 3 and 5 give qtyacc 8.
        DynamicObject[] realBalance = getRealBalance(entry);
        BigDecimal qty = Arrays.stream(realBalance).map(balance -> DynamicObjectUtils.getBigDecimal(balance, "qty")).reduce(BigDecimal.ZERO, (sum, value) -> sum.add(value));
        BigDecimal baseqty = Arrays.stream(realBalance).map(balance -> DynamicObjectUtils.getBigDecimal(balance, "baseqty")).reduce(BigDecimal.ZERO, (sum, value) -> sum.add(value));
        this.getModel().setValue("qtyacc", qty, rowIndex);
        this.getModel().setValue("baseqtyacc", baseqty, rowIndex);
    }

    /**
     * 根据数量和账存数量，变更盘亏数量或盘盈数量
     *
     * @param rowIndex 要更新账存对应的行号。
     */
    private void updateCheckQty(int rowIndex) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
        DynamicObject entry = entryEntity.get(rowIndex);
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal qtyacc = entry.getBigDecimal("qtyacc");
        // Counted minus book quantity: qty 8 against qtyacc 10 gives -2, so lossqty 2 and gainqty
        // 0; qty 12 gives gainqty 2 and lossqty 0; equal values set both to zero.
        BigDecimal subtract = qty.subtract(qtyacc);
        if (subtract.compareTo(BigDecimal.ZERO) < 0) {
            this.getModel().setValue("lossqty", subtract.abs(), rowIndex);
            this.getModel().setValue("gainqty", BigDecimal.ZERO, rowIndex);
        } else {
            this.getModel().setValue("gainqty", subtract, rowIndex);
            this.getModel().setValue("lossqty", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * 打开盘点表对应的选择表单。
     */
    private void showCheckSheet() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Organisation id and count date go to the pick form as custom parameters; the checksheet
        // callback tag leads back to initInvcountBill.
        Map<String, Object> customsParams = new HashMap<>(2);
        customsParams.put("org", DynamicObjectUtils.getPkValue(dataEntity.getDynamicObject("org")));
        customsParams.put("checkdate", DynamicObjectUtils.getDate(dataEntity,"checkdate"));
        FormShowParameter param = FormShowUtils.openNewForm("盘点表", "ocpos_storecheck_pick", ShowType.Modal, OperationStatus.ADDNEW, customsParams);
        param.setCloseCallBack(new CloseCallBack(this, "checksheet"));
        this.getView().showForm(param);
    }

    public void fillItemEntity(ClosedCallBackEvent e, String formId) {
        // List pickers return selected rows, of which only the primary keys are kept for the
        // loaders below.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        DynamicObjectCollection entry = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("billentry");
        List<Object> id = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        switch (formId) {
            case "ocdbd_iteminfo":
                this.addItemInfo(entry, id);
                break;
            case "mdr_item_class":
                this.addItemClass(entry, id);
                break;
            case "mdr_item_brand":
                this.addItemBrand(entry, id);
                break;
            default:
                break;
        }
        // Only the entry grid is refreshed so the added rows appear.
        this.getView().updateView("billentry");
    }

    public void addItemBrand(DynamicObjectCollection itemEntitys, List<Object> id) {
        // Each brand record found adds one new empty row; nothing from the brand is copied into
        // it, so the row count grows by the number of brands loaded.
        QFilter ids = new QFilter("id", "in", id);
        DynamicObject[] brandInfo = BusinessDataServiceHelper.load("mdr_item_brand", "id", new QFilter[]{ids});
        for (DynamicObject brand : brandInfo) {
            DynamicObject item = new DynamicObject(itemEntitys.getDynamicObjectType());
            itemEntitys.add(item);
        }

    }

    public void addItemClass(DynamicObjectCollection itemEntitys, List<Object> id) {
        // Each class record found adds one new empty row, with no class data copied into it.
        QFilter ids = new QFilter("id", "in", id);
        DynamicObject[] classInfo = BusinessDataServiceHelper.load("mdr_item_class", "id", new QFilter[]{ids});
        for (DynamicObject itemclass : classInfo) {
            DynamicObject itemEntity = new DynamicObject(itemEntitys.getDynamicObjectType());
            itemEntitys.add(itemEntity);
        }
    }

    public void addItemInfo(DynamicObjectCollection entry, List<Object> itemId) {
        DynamicObject[] selectedItem = this.getItemEntity(itemId);
        // Items with no material inventory record are dropped before any rows are built.
        List<DynamicObject> items = Arrays.stream(selectedItem).filter(item -> getMaterialInfoByItem(item) != null).collect(Collectors.toList());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject org = dataEntity.getDynamicObject("org");
        List<Long> materialId = items.stream().map(item -> DynamicObjectUtils.getPkValue(item.getDynamicObject("material"))).collect(Collectors.toList());
        Set<String> selectorSet = EntityMetadataCache.getDataEntityType("im_inv_realbalance").getAllFields().keySet();
        QFilter filter = new QFilter("org", "=", DynamicObjectUtils.getPkValue(org));
        filter.and("material", "in", materialId);
        // Loads every field of the balance records for the bill's organisation and the remaining
        // items' materials.
        DynamicObject[] realBalance = BusinessDataServiceHelper.load("im_inv_realbalance", String.join(",", selectorSet), filter.toArray());
        // When any balance exists, one row is built per balance record and items with no balance
        // get no row; for example, item A with three warehouse balances and item B with none gives
        // three rows, all for A.
        if (realBalance.length > 0) {
            for (DynamicObject balance : realBalance) {
                DynamicObject detail = new DynamicObject(entry.getDynamicObjectType());
                DynamicObject material = balance.getDynamicObject("material");
                detail.set("material", getMaterialInfo(material));
                // The item is looked up by the balance material's own primary key, not its master
                // id.
                DynamicObject itemInfo = getItem(material);
                detail.set("goodsid", itemInfo);
                detail.set("itembrandid", itemInfo.getDynamicObject("itembrands"));
                detail.set("itemclassid", PosItemUtil.queryItemClass(itemInfo));
                detail.set("barcode", this.getBarCodeInfo(itemInfo));
                detail.set("unit", balance.get("unit"));
                detail.set("baseunit", balance.get("baseunit"));
                detail.set("auxunitid", balance.get("unit2nd"));
                detail.set("invtype", balance.get("invtype"));
                detail.set("invstatus", balance.get("invstatus"));
                detail.set("warehouse", balance.get("warehouse"));
                detail.set("location", balance.get("location"));
                detail.set("keepertype", balance.get("keepertype"));
                detail.set("keeper", balance.get("keeper"));
                detail.set("ownertype", balance.get("ownertype"));
                detail.set("owner", balance.get("owner"));
                // Book quantities and the secondary-unit quantity come directly from the balance
                // record, so no lookup through getRealBalance is needed here.
                detail.set("qtyacc", balance.get("qty"));
                detail.set("baseqtyacc", balance.get("baseqty"));
                detail.set("accountauxunitqty", balance.get("qty2nd"));
                detail.set("lot", balance.get("lotnum"));
                detail.set("producedate", balance.get("producedate"));
                detail.set("expirydate", balance.get("expirydate"));
                entry.add(detail);
            }
        } else {
            // With no balance at all, one row is built per item, taking units from the material
            // inventory record and leaving book quantities unset.
            for (DynamicObject good : items) {
                DynamicObject checkDetail = new DynamicObject(entry.getDynamicObjectType());
                checkDetail.set("goodsid", good);
                DynamicObject material = good.getDynamicObject("material");
                DynamicObject materialInventoryInfo = getMaterialInfoByItem(good);
                checkDetail.set("material", materialInventoryInfo);
                checkDetail.set("itembrandid", good.getDynamicObject("itembrands"));
                checkDetail.set("itemclassid", PosItemUtil.queryItemClass(good));
                checkDetail.set("barcode", this.getBarCodeInfo(good));
                checkDetail.set("unit", materialInventoryInfo.get("inventoryunit"));
                checkDetail.set("baseunit", materialInventoryInfo.get("baseunit"));
                DynamicObject auxptyunit = material.getDynamicObject("auxptyunit");
                if (auxptyunit != null) {
                    // The auxiliary unit is loaded from bd_measureunits only when the material has
                    // an auxptyunit.
                    checkDetail.set("auxunitid", BusinessDataServiceHelper.loadSingle(auxptyunit.getPkValue(), "bd_measureunits"));
                }
                entry.add(checkDetail);
            }
        }
    }

    private DynamicObject[] getItemEntity(List<Object> itemId) {
        return BusinessDataServiceHelper.load("ocdbd_iteminfo", this.getItemInfoFeilds(), new QFilter[]{new QFilter("id", "in", itemId)});
    }

    /**
     * Unlike getItemByMaterial, this matches the item on the given material's primary key directly
     * rather than on its master id.
     */
    private DynamicObject getItem(DynamicObject material) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("material", "=", material.getPkValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo", this.getItemInfoFeilds(), filter.toArray());
    }


    /**
     * Shared field list for item loads; material, itembrands and itemclassentity are read later
     * when rows are filled.
     */
    private String getItemInfoFeilds() {
        return String.join(",", "material", "baseunit", "retailunit", "assistunit", "stockunit", "number", "itemclassentity.goodsclasssid", "retailprice", "itemclassentity.classstandardid", "itemclassentity", "itembrands");
    }

    /**
     * Loads only the id of the barcode record attached to the item, stored on the row as its
     * barcode.
     */
    private DynamicObject getBarCodeInfo(DynamicObject item) {
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_barcode", "id", new QFilter[]{new QFilter("item.id", "=", item.getPkValue())});
    }

    private DynamicObject getMaterialInfo(DynamicObject material) {
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "masterid,inventoryunit,baseunit,enablelot,lotcoderule,enableserial,serialrule,enableshelflifemgr,shelflife", new QFilter[]{new QFilter("masterid", "=", material.getPkValue())});
    }

    /**
     * Same inventory-record query as getMaterialInfo, keyed on the primary key of the item's
     * material.
     */
    private DynamicObject getMaterialInfoByItem(DynamicObject item) {
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "masterid,inventoryunit,baseunit,enablelot,lotcoderule,enableserial,serialrule,enableshelflifemgr,shelflife", new QFilter[]{new QFilter("masterid", "=", DynamicObjectUtils.getPkValue(item.getDynamicObject("material")))});
    }

    private DynamicObject[] getRealBalance(DynamicObject entry) {
        // Requires the row to have a material with a master id. Each further dimension joins the
        // filter only when set, meaning an id above zero or a non-empty type, so an unset
        // warehouse sums balances across all warehouses.
        QFilter filter = new QFilter("material", "=", entry.getDynamicObject("material").getDynamicObject("masterid").getPkValue());
        long warehouse = DynamicObjectUtils.getPkValue(entry.getDynamicObject("warehouse"));
        if (warehouse > 0) {
            filter.and("warehouse", "=", warehouse);
        }
        long invtype = DynamicObjectUtils.getPkValue(entry.getDynamicObject("invtype"));
        if (invtype > 0) {
            filter.and("invtype", "=", invtype);
        }
        long invstatus = DynamicObjectUtils.getPkValue(entry.getDynamicObject("invstatus"));
        if (invstatus > 0) {
            filter.and("invstatus", "=", invstatus);
        }
        long baseunit = DynamicObjectUtils.getPkValue(entry.getDynamicObject("baseunit"));
        if (baseunit > 0) {
            filter.and("baseunit", "=", baseunit);
        }
        String keepertype = entry.getString("keepertype");
        if (!StringUtils.isEmpty(keepertype)) {
            filter.and("keepertype", "=", keepertype);
        }
        long keeper = DynamicObjectUtils.getPkValue(entry.getDynamicObject("keeper"));
        if (keeper > 0) {
            filter.and("keeper", "=", keeper);
        }
        String ownertype = entry.getString("ownertype");
        if (!StringUtils.isEmpty(ownertype)) {
            filter.and("ownertype", "=", ownertype);
        }
        long owner = DynamicObjectUtils.getPkValue(entry.getDynamicObject("owner"));
        if (owner > 0) {
            filter.and("owner", "=", owner);
        }
        long auxpty = DynamicObjectUtils.getPkValue(entry.getDynamicObject("auxpty"));
        if (auxpty > 0) {
            filter.and("auxpty", "=", auxpty);
        }
        return BusinessDataServiceHelper.load("im_inv_realbalance", "qty,baseqty", filter.toArray());
    }

    private void showPage(String datasourceFormId, String callbacktag) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        // Limits the list to records with a material above zero, within the common status filter,
        // before opening it as a modal chooser whose close returns to closedCallBack under the
        // given tag.
        filter.and("material", ">", 0L);
        ListShowParameter listParam = FormShowUtils.openChooseList(null, datasourceFormId, ShowType.Modal, Arrays.asList(filter.toArray()), true, true);
        listParam.setCloseCallBack(new CloseCallBack(this, callbacktag));
        this.getView().showForm(listParam);
    }

}
