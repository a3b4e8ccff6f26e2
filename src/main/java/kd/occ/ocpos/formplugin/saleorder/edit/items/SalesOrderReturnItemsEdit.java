/*
 * Handles the goods grid of a sales return bill, where quantities are entered as negatives.
 * propertyChanged dispatches edits to goodsid, barcode, saleqty and ispresent to per-field
 * handlers. These fill class, brand, barcode, price, material inventory info, unit quantities and
 * delivery rows, then refresh the grid and recompute header amounts via
 * CommonUtils.updateBaseInfoAmount. Before a typed saleqty reaches the model, beforeFieldPostBack
 * rejects values that are empty, non-negative or over the limit. A barcode edit sets goodsid
 * through the model while the isFromBarCode flag is raised, which tells setBarcodeByGoodsId to
 * keep the scanned barcode instead of looking one up.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.items;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormRuleUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.UnitTransferUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 销售退货单单据商品明细信息插件
 *
 */
public class SalesOrderReturnItemsEdit extends SalesOrderItemsEdit {
    /**
     * Raised only inside setGoodsIdByBarCode, around its model setValue of goodsid; while it is
     * true, setBarcodeByGoodsId keeps the row's existing barcode. Both places reset it to false
     * afterwards, so later goods edits look up a barcode again.
     */
    private boolean isFromBarCode = false;

    /**
     * Rows whose materialinv was filled by initMaterial during the current goodsChanged call. The
     * list is recreated on each call and handed to FormRuleUtils.raiseFormRules, so rules tied to
     * materialinv run for exactly those rows.
     */
    private List<RowDataEntity> dataEntities;

    /**
     * 服务端回传参数处理
     *
     * @param e 事件对象
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object source = e.getSource();
        if (source instanceof DecimalEdit) {
            DecimalEdit decimalEdit = (DecimalEdit) source;
            // Only the return quantity field is checked here; other decimal fields post back
            // unchanged.
            if (StringUtils.equals(decimalEdit.getKey(), "saleqty")) {
                int index = e.getRowIndex();
                DynamicObject entryEntity = getModel().getEntryRowEntity("goodsentryentity", index);
                Object value = e.getValue();
                // An emptied quantity is refused. The cell is redrawn from the model, which
                // restores the previous value, and the postback is cancelled, so propertyChanged
                // never sees the value.
                if (value == null) {
                    NotificationUtil.showDefaultTipNotify("退货数量不能为空。", getView());
                    getView().updateView("saleqty", index);
                    e.setCancel(true);
                    return;
                }
                BigDecimal saleQty = CommonUtil.formatObjectToDecimal(e.getValue());
                // A non-blank tip from checkSaleQty means the value breaks a rule, and the same
                // restore-and-cancel path is taken.
                String tip = checkSaleQty(entryEntity, saleQty);
                if (!StringUtils.isBlank(tip)) {
                    NotificationUtil.showDefaultTipNotify(tip, getView());
                    getView().updateView("saleqty", index);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 商品明细属性值改变事件
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null || changeData.length <= 0) {
            return;
        }
        String key = e.getProperty().getName();
        // Only these four fields are handled by this method; each handler skips changes that
        // CommonUtil.checkChanged flags.
        switch (key) {
            case "goodsid": {
                goodsChanged(changeData);
                break;
            }
            case "barcode": {
                barCodeChanged(changeData);
                break;
            }
            case "saleqty": {
                saleQtyChanged(changeData);
                break;
            }
            case "ispresent": {
                isPresentChanged(changeData);
                break;
            }
        }
    }

    /**
     * 商品字段改变事件
     *
     * @param changeSet 改变集合
     */
    public void goodsChanged(ChangeData[] changeSet) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
        DataSetBuilder goodsDataBuilder = this.getGoodsDataBuilder();
        // materialIds feeds the inventory-info query. goodsDataBuilder keeps the
        // row-index-to-material pairs used to map query results back to rows. rowIndexes lists the
        // rows that passed validation.
        Set<Long> materialIds = new HashSet<>(changeSet.length);
        Set<Integer> rowIndexes = new HashSet<>(changeSet.length);
        for (ChangeData changeData : changeSet) {
            if (CommonUtil.checkChanged(changeData)) {
                continue;
            }
            int rowIndex = changeData.getRowIndex();
            DynamicObject entryEntity = entryEntities.get(rowIndex);
            DynamicObject goods = (DynamicObject) changeData.getNewValue();
            // A goods item rejected by CommonUtils.checkItemsInfo is cleared from the row and
            // takes no further part.
            boolean isItemsRight = CommonUtils.checkItemsInfo(this, dataEntity, entryEntity, goods);
            if (!isItemsRight) {
                entryEntity.set("goodsid", null);
                continue;
            }
            this.setGoodsClass(entryEntity, goods);
            this.setBrand(entryEntity, goods);
            // setBarcodeByGoodsId also fills the price and the auxiliary attribute once the row
            // has both goods and barcode. setSerialQty then sets saleqty to -1 and runs
            // saleQtyChanged for this row.
            this.setBarcodeByGoodsId(entryEntity, goods, rowIndex);
            setSerialQty(entryEntity, rowIndex);
            long materialId = DynamicObjectUtils.getPkValue(goods, "material");
            materialIds.add(materialId);
            goodsDataBuilder.append(rowIndex, materialId);
            rowIndexes.add(rowIndex);
        }
        // The inventory lookup runs once for all changed rows rather than once per row.
        // dataEntities is recreated so that rules are raised only for rows set in this call.
        if (!CollectionUtils.isEmpty(materialIds)) {
            DataSet goodsData = goodsDataBuilder.build();
            this.dataEntities = new ArrayList<>();
            this.initMaterial(entryEntities, goodsData, materialIds);
            if (!CollectionUtils.isEmpty(this.dataEntities)){
                IDataEntityProperty property = entryEntities.getDynamicObjectType().getProperty("materialinv");
                FormRuleUtils.raiseFormRules(this.getView(), this.dataEntities, property);
            }
        }
        // Each valid row gets its starting quantity and its delivery data after the material
        // inventory info has been written.
        if (!CollectionUtils.isEmpty(rowIndexes)) {
            for (int rowIndex : rowIndexes) {
                DynamicObject entryEntity = entryEntities.get(rowIndex);
                this.initSaleQty(entryEntity);
                SaleOrderDeliveryInfoHelper.fillDeliveryData(this.getView(), entryEntity, entryEntity);
                this.getView().updateView("salesorderdelivery");
            }
        }
        getView().updateView("goodsentryentity");
        // Header amounts are recomputed even when every change was rejected, so the totals follow
        // the cleared rows.
        CommonUtils.updateBaseInfoAmount(getView());
    }

    /**
     * 条形码字段改变事件
     *
     * @param changeSet 改变集合
     */
    public void barCodeChanged(ChangeData[] changeSet) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
        for (ChangeData changeData : changeSet) {
            if (CommonUtil.checkChanged(changeData)) {
                continue;
            }
            int rowIndex = changeData.getRowIndex();
            DynamicObject entryEntity = entryEntities.get(rowIndex);
            DynamicObject barCode = (DynamicObject) changeData.getNewValue();
            // The barcode's item is validated in the same way as a directly chosen goods item. A
            // rejected item clears the barcode and leaves goodsid as it was.
            DynamicObject goods = DynamicObjectUtils.getDynamicObject(barCode, "item");
            boolean isItemsRight = CommonUtils.checkItemsInfo(this, dataEntity, entryEntity, goods);
            if (!isItemsRight) {
                entryEntity.set("barcode", null);
                continue;
            }
            // Setting goodsid here leads through the goods path with the barcode kept, and that
            // path fills the rest of the row.
            this.setGoodsIdByBarCode(entryEntity, barCode, rowIndex);
        }
        getView().updateView("goodsentryentity");
        CommonUtils.updateBaseInfoAmount(getView());
    }

    /**
     *  退货数量字段改变事件
     *
     * @param changeSet 改变集合
     */
    public void saleQtyChanged(ChangeData[] changeSet) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)){
            return;
        }
        // 遍历 更新退货数量
        for (ChangeData changeData : changeSet){
            if (CommonUtil.checkChanged(changeData))
                continue;
            int rowIndex = changeData.getRowIndex();
            DynamicObject entryEntity = entryEntities.get(rowIndex);
            // Passes the quantity on to the unit and delivery quantities, then recomputes the
            // row's return amounts for the bill type.
            BigDecimal saleQty = CommonUtil.formatObjectToDecimal(changeData.getNewValue());
            this.updateSaleQty(entryEntity, saleQty);
            // 更新商品行的其他金额
            long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
            SaleAmountHelper.updateReturnAmountFieldsByQty(dataEntity, billTypeId, entryEntity);
        }
        getView().updateView("goodsentryentity");
        CommonUtils.updateBaseInfoAmount(getView());
    }

    /**
     * 是否赠品字段改变事件
     *
     * @param changeSet 改变集合
     */
    public void isPresentChanged(ChangeData[] changeSet) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)){
            return;
        }
        for (ChangeData changeData : changeSet){
            if (CommonUtil.checkChanged(changeData))
                continue;
            int rowIndex = changeData.getRowIndex();
            DynamicObject entryEntity = entryEntities.get(rowIndex);
            boolean isPresent = CommonUtil.formatObjectToBoolean(changeData.getNewValue());
            // A present (gift) row gets zero discount price, discount rate, balance amount and
            // line receivable amount.
            if (isPresent){
                entryEntity.set("discountprice", BigDecimal.ZERO);
                entryEntity.set("discountrate", BigDecimal.ZERO);
                entryEntity.set("balamount", BigDecimal.ZERO);
                entryEntity.set("linereceivableamount", BigDecimal.ZERO);
            }else {
                // Clearing the gift flag reprices the row from its current goods and barcode
                // (retail price, rate 100) and then recomputes the amounts from the quantity.
                long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");
                long barcodeId = DynamicObjectUtils.getPkValue(entryEntity, "barcode");
                this.setDiscountPrice(entryEntity, goodsId, barcodeId, rowIndex);
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                SaleAmountHelper.updateReturnAmountFieldsByQty(dataEntity, billTypeId, entryEntity);
            }
        }
        getView().updateView("goodsentryentity");
        CommonUtils.updateBaseInfoAmount(getView());
    }

    /**
     * 根据商品编码设置条码信息
     *
     * @param goods 商品
     * @param index 行号
     */
    public void setBarcodeByGoodsId(DynamicObject entryEntity, DynamicObject goods, int index) {
        // A cleared goods value empties the row through the parent's clearEntryValue and stops
        // there.
        if (goods == null) {
            super.clearEntryValue(index);
            return;
        }
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        // When the change comes from a barcode scan, the scanned barcode is already on the row and
        // no lookup is done. Otherwise the first barcode returned for the goods, if there is one,
        // is written.
        if (!isFromBarCode) {
            List<DynamicObject> lstBarCode = this.getBarCodeByGoodsId(goodsId, index);
            if (!CollectionUtils.isEmpty(lstBarCode)) {
                DynamicObject barCode =  lstBarCode.get(0);
                entryEntity.set("barcode", barCode);
            }
        }
        // Reset here as well as in setGoodsIdByBarCode, so one barcode-driven change cannot
        // suppress a later lookup.
        isFromBarCode = false;
        // 商品和条形码都有值时，才更新折扣价和辅助属性
        long barCodeId = DynamicObjectUtils.getPkValue(entryEntity, "barcode");
        // If the row has no barcode, for example because none was found for the goods, the price
        // and auxiliary attribute are left alone.
        if (goodsId > 0 && barCodeId > 0) {
            this.setDiscountPrice(entryEntity, goodsId, barCodeId, index);
            CommonUtils.setAuxAttrIdByBarCode(entryEntity, barCodeId);
        }
    }

    /**
     * 设置零售价，并以零售价作为折扣价、折扣率设为100
     *
     * @param entryEntity 商品行对象
     * @param goodsId     商品id
     * @param barCodeId   条形码id
     * @param index       行号
     */
    private void setDiscountPrice(DynamicObject entryEntity, long goodsId, long barCodeId, int index) {
        // The price policy switch is read as a system parameter for the bill's business org and
        // sale branch. It is passed to CommonUtils.setRetailPrice, which writes retailprice.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        boolean isEnablePricePolicy = CommonUtil.formatObjectToBoolean(SystemParamUtil.getSystemParamValue(bizOrgId, branchId, "isenblepricepolicy"));
        CommonUtils.setRetailPrice(getView(), entryEntity, goodsId, barCodeId, index, isEnablePricePolicy);
        BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(entryEntity, "retailprice");
        // The discount price starts equal to the retail price with rate 100, meaning no discount;
        // for example, a retail price of 59.90 gives discountprice 59.90.
        entryEntity.set("discountprice", retailPrice);
        entryEntity.set("discountrate", new BigDecimal(100));
    }

    /**
     * 根据条形码设置商品信息
     *
     * @param barCode 条形码
     * @param index   行号
     */
    public void setGoodsIdByBarCode(DynamicObject entryEntity, DynamicObject barCode, int index) {
        if (barCode != null) {
            DynamicObject goods = DynamicObjectUtils.getDynamicObject(barCode, "item");
            // A barcode with no item yields id 0, and goodsid is then cleared rather than set.
            long goodsId = DynamicObjectUtils.getPkValue(goods);
            // The flag is raised only for the duration of the setValue call below.
            isFromBarCode = true;
            if (goodsId != 0L) {
                this.getModel().setValue("goodsid", goodsId, index);
            } else {
                this.getModel().setValue("goodsid", null, index);
            }
            isFromBarCode = false;
        } else {
            this.getModel().setValue("goodsid", null, index);
        }
    }

    /**
     * 销售退货时，初始化商品的销售数量
     *
     * @param entryItem 商品行对象
     */
    public void initSaleQty(DynamicObject entryItem) {
        DynamicObject billType = (DynamicObject) this.getModel().getValue("basebilltype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        BigDecimal qty = BigDecimal.ONE;
        // Return bills start each row at -1 and other bill types at 1; the rate is reset to 100 in
        // both cases.
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            qty = BigDecimal.ONE.negate();
        }
        entryItem.set("discountrate", new BigDecimal(100));
        entryItem.set("saleqty", qty);
        // 计算辅助数量，主单位数量
        UnitTransferUtils.updateMultiQuantities(this.getView(), entryItem, qty);
    }

    private void initMaterial(DynamicObjectCollection entryEntities, DataSet goodsData, Set<Long> materialIds) {
        // Starts from the filter used for material inventory F7 lookups and narrows it to the
        // changed materials.
        QFilter filter = F7Util.getMaterialInvFilter();
        filter.and("masterid.id", "in", materialIds);
        DataSet materialInvData = QueryServiceHelper.queryDataSet("materialmasterid", "bd_materialinventoryinfo", "id, masterid.id as masterid", filter.toArray(), (String)null);
        // Full-joins the row index/material pairs with the inventory info on material master id,
        // keeping the index and the inventory id.
        DataSet data = goodsData.fullJoin(materialInvData).on("materielid", "masterid").select(new String[]{"index", "id"}).finish();
        if (data != null) {
            // Rows with no matching inventory info get id 0 from the case expression and are
            // skipped below.
            DataSet dataSet = data.select(this.getGoodsMaterialInvInfoFields());
            // Values are written between beginInit and endInit. Form rules for materialinv are
            // raised separately by goodsChanged, using dataEntities.
            this.getModel().beginInit();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long materialInvId = row.getLong("id");
                if (materialInvId != 0L) {
                    int index = row.getInteger("index");
                    this.getModel().setItemValueByID("materialinv", materialInvId, index);
                    // Recorded with old value 0 and the inventory id as the new value, for the
                    // rule call.
                    this.dataEntities.add(new ChangeData(index, entryEntities.get(index), 0L, materialInvId));
                }
            }
            this.getModel().endInit();
        }
    }

    /**
     * 根据商品id，获取商品的条码信息列表
     *
     * @param goodsId 商品id
     * @return 条码信息列表
     */
    public List<DynamicObject> getBarCodeByGoodsId(long goodsId, int index) {
        // Goods id 0 means no goods, so an empty list is returned without a query.
        if (goodsId == 0L) {
            return new ArrayList<>();
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        QFilter filter = F7Util.getBarCodeByGoodsIdFilter(branchId, currencyId, goodsId);
        // Barcodes are filtered by the bill's sale branch, its currency and the goods id, and
        // loaded through the cache. The list order follows the values of the returned map.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("ocdbd_item_barcode", filter.toArray());
        return new ArrayList<>(map.values());
    }

    /**
     * 根据零售价，重新计算优惠金额
     *
     * @param entryItem 商品行
     */
    public void updateDiscountAmount(DynamicObject entryItem) {
        BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(entryItem, "retailprice");
        BigDecimal discountAmount = DynamicObjectUtils.getBigDecimal(entryItem, "discountprice");
        // There is nothing to do when the discount price already equals the retail price.
        if (retailPrice.compareTo(discountAmount) == 0) {
            return;
        }
        BigDecimal qty = DynamicObjectUtils.getBigDecimal(entryItem, "saleqty");
        // The balance amount is the retail price times the signed quantity, e.g. 20 × -2 = -40,
        // and the discount price is reset to the retail price.
        BigDecimal balAmount = retailPrice.multiply(qty);
        entryItem.set("balamount", balAmount);
        entryItem.set("discountprice", retailPrice);
    }

    /**
     * 设置商品品牌
     *
     * @param entryItem 商品
     */
    public void setBrand(DynamicObject entryItem, DynamicObject goods) {
        DynamicObject brand = DynamicObjectUtils.getDynamicObject(goods, "itembrands");
        entryItem.set("brand", brand);
    }

    /**
     * 设置商品分类
     *
     * @param entryItem 商品
     */
    public void setGoodsClass(DynamicObject entryItem, DynamicObject goods) {
        DynamicObjectCollection docItemClassEntry = DynamicObjectUtils.getDynamicObjectCollection(goods, "itemclassentity");
        if (CollectionUtils.isEmpty(docItemClassEntry)) {
            return;
        }
        // Looks up the class standard applied under key "1"; a missing piece at any step below
        // leaves goodsclass unchanged.
        final DynamicObject doClass = CommonUtils.getClassstdApply("1");
        if (ObjectUtils.isEmpty(doClass)) {
            return;
        }
        // The goods' class entry whose classstandardid matches this standard supplies the goods
        // class; only the first match is used.
        long classstandardId = DynamicObjectUtils.getLong(doClass, "classstandardid");
        // 找到对应的商品分类数据
        DynamicObject doItemClassEntry = docItemClassEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "classstandardid") == classstandardId)
                .findFirst().orElse(null);
        if (ObjectUtils.isEmpty(doItemClassEntry)) {
            return;
        }
        DynamicObject doGoodsClass = DynamicObjectUtils.getDynamicObject(doItemClassEntry, "goodsclasssid");
        if (!ObjectUtils.isEmpty(doGoodsClass)) {
            entryItem.set("goodsclass", doGoodsClass);
        }
    }

    /**
     * Serial-managed materials (materialinv.enableserial) get a locked saleqty cell on this row.
     * Every row starts at -1, and a synthetic change from 0 to -1 is pushed through saleQtyChanged
     * so the unit, delivery and amount fields follow. That call also refreshes the grid and
     * recomputes the header amounts.
     */
    public void setSerialQty(DynamicObject entryItem, int index) {
        DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryItem, "materialinv");
        boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
        this.getView().setEnable(!isEnableSerial, index, new String[]{"saleqty"});
        entryItem.set("saleqty", BigDecimal.ONE.negate());
        ChangeData changeData = new ChangeData(index, entryItem, BigDecimal.ZERO, BigDecimal.ONE.negate());
        this.saleQtyChanged(new ChangeData[]{changeData});
    }

    /**
     * 更新销售数量相关数量字段
     * @param entryEntity 商品行对象
     * @param saleQty 销售数量
     */
    public void updateSaleQty(DynamicObject entryEntity, BigDecimal saleQty) {
        // 计算辅助数量，主单位数量
        UnitTransferUtils.updateMultiQuantities(this.getView(), entryEntity, saleQty);
        // 更新商品行配送信息的数量字段
        DynamicObjectCollection deliveryEntityList = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
        // Only the first delivery row is updated; its sale quantity and available return quantity
        // both take the new quantity.
        if (!ObjectUtils.isEmpty(deliveryEntityList)) {
            DynamicObject delivery = deliveryEntityList.get(0);
            delivery.set("deliversaleqty", saleQty);
            delivery.set("deliveryavareturnqty", saleQty);
            UnitTransferUtils.updateDeliveryMultiQuantities(this.getView(), delivery, saleQty);
            DynamicObject baseUnit = DynamicObjectUtils.getDynamicObject(delivery, "deliverybaseunit");
            // The other delivery quantities are derived from the base unit quantity that
            // updateDeliveryMultiQuantities just computed, so that call must come first.
            BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(delivery, "deliverybaseunitqty");
            UnitTransferUtils.updateDeliveryOtherQuantities(getView(), delivery, baseUnitQty,
                    DynamicObjectUtils.getPkValue(delivery, "deliverymaterial"), DynamicObjectUtils.getPkValue(baseUnit), DynamicObjectUtils.getString(baseUnit, "name")
            );
            getView().updateView("salesorderdelivery");
        }
    }

    /**
     * 校验退货数量
     * @param entryItem 商品行对象
     * @param newValue 当期表中输入的退货数量
     * @return 校验提示信息
     */
    public String checkSaleQty(DynamicObject entryItem, BigDecimal newValue){
        BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(entryItem, "mustretqty");
        String tip = "";
        // Zero and positive values are always refused.
        if (newValue.compareTo(BigDecimal.ZERO) >= 0) {
            tip = "退货数量必须小于0。";
        } else {
            // mustretqty may be stored with either sign, so the limit is checked on the matching
            // scale. With input -6, a mustretqty of 5 or -5 fails, while an input of -5 passes; a
            // mustretqty of 0 sets no limit.
            boolean isPositive = mustRetQty.compareTo(BigDecimal.ZERO) > 0 && newValue.abs().compareTo(mustRetQty) > 0;
            boolean isNegative = mustRetQty.compareTo(BigDecimal.ZERO) < 0 && newValue.compareTo(mustRetQty) < 0;
            if (isPositive || isNegative) {
                // The limit is shown unsigned and without trailing zeros, so -5.00 is shown as 5.
                String strMustQty = mustRetQty.abs().stripTrailingZeros().toPlainString();
                tip = String.format("退货数量应为负数, 且最多可退%s。", strMustQty);
            }
        }
        return tip;
    }

    /**
     * In-memory DataSet schema for the (row index, material id) pairs that initMaterial joins
     * against the inventory info.
     */
    private DataSetBuilder getGoodsDataBuilder() {
        List<Field> fields = new ArrayList<>(2);
        fields.add(new Field("index", DataType.IntegerType));
        fields.add(new Field("materielid", DataType.LongType));
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        return Algo.create("goodsid").createDataSetBuilder(meta);
    }

    private String getGoodsMaterialInvInfoFields() {
        String[] fields = new String[2];
        fields[0] = "index";
        // Maps the null id that the full join leaves for unmatched rows to 0, so initMaterial can
        // test id != 0.
        fields[1] = "case when id is null then 0 else id end as id";
        return StringUtils.join(fields, ',');
    }
}
