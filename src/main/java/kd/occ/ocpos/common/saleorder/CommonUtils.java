/*
 * Static helpers shared by the retail bill forms. They read and write bill data through the form
 * model and view, and they query master data through the platform service helpers. Price lookup
 * runs from setRetailPrice into the full getRetailPrice. That method tries getPricePolicyData when
 * policy pricing is on, then falls back to the barcode and goods retail prices. The row helpers
 * only set fields on a row. updateBaseInfoAmount sums the rows into the header and refreshes the
 * view, so it belongs after the row helpers.
 */
package kd.occ.ocpos.common.saleorder;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;

/**
 * 零售单据通用方法
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 币别汇率：原币 1 单位折合目标币的数额。同币别为 1；取汇率（bd_exrate，不限汇率表）中生效日期不晚于今天的最新汇率，
     * 无正向汇率时取反向汇率的倒数，均无时为 0
     */
    public static BigDecimal getCurrencyRate(long fromCurrencyId, long toCurrencyId) {
        // The rate is read at TimeServiceHelper.now(), so a rate that becomes effective later is
        // not used. Callers must treat 0 as "no rate" before dividing by the result.
        BigDecimal rate = CurrencyHelper.getExChangeRate(fromCurrencyId, toCurrencyId, TimeServiceHelper.now());
        return rate == null ? BigDecimal.ZERO : rate;
    }

    /**
     * 非电子支付的支付方式（ocdbd_paymode.iselectronicpay 为否）的 id
     */
    public static java.util.List<Long> getNoElectricPayList() {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // No filter is passed, so every pay mode record is read and the non-electronic ones are
        // picked out in memory.
        for (DynamicObject payMode : kd.bos.servicehelper.QueryServiceHelper.query("ocdbd_paymode", "id,iselectronicpay", null)) {
            if (!payMode.getBoolean("iselectronicpay")) {
                ids.add(payMode.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 支付流水（ocdbd_paymentflow），无 id 或不存在时为 null
     */
    public static DynamicObject getPaymentFlow(String payFlowId) {
        // Blank ids and "0" both mean no flow. Any other text goes to Long.valueOf, which throws
        // NumberFormatException if the text is not numeric.
        if (payFlowId == null || payFlowId.trim().isEmpty() || "0".equals(payFlowId.trim())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(payFlowId.trim()), "ocdbd_paymentflow");
    }

    /**
     * 退款金额是否等于原支付流水的结算金额（均取绝对值）；无流水时为 false
     */
    public static boolean checkReturnEqualPayAmount(BigDecimal returnAmount, String payFlowId) {
        DynamicObject payFlow = getPaymentFlow(payFlowId);
        if (payFlow == null || returnAmount == null) {
            return false;
        }
        BigDecimal settleAmount = payFlow.getBigDecimal("settleamount");
        // compareTo ignores scale, so 100.00 equals 100. Taking the absolute value lets a refund
        // match a payment of opposite sign; for example, -50 matches 50.
        return settleAmount != null && settleAmount.abs().compareTo(returnAmount.abs()) == 0;
    }

    /**
     * 表单是否有该字段（表头或分录）
     */
    public static boolean isExistField(IFormView view, String key) {
        DynamicObjectType type = view.getModel().getDataEntityType();
        // Header fields are found directly on the entity type; entry fields need the loop below.
        if (type.getProperty(key) != null) {
            return true;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            // Only collection properties with an item type are searched, and only one level deep,
            // so a field that lives in a sub-entry inside an entry is not found.
            DynamicProperty dynamic = (DynamicProperty) property;
            if (dynamic.isCollection() && dynamic.getItemType() != null && dynamic.getItemType().getProperty(key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按商品行重算单据表头金额：商品金额 sumamount、实收 sumbalamount、折让 sumdiscount、定金 depositamount、
     * 应收 receivableamount（预订行取定金，其余取实收；尾款单取应收明细 arentryentity 之和）
     */
    public static void updateBaseInfoAmount(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumBalAmount = BigDecimal.ZERO;
        BigDecimal depositAmount = BigDecimal.ZERO;
        BigDecimal receivable = BigDecimal.ZERO;
        // Each row adds its amount and balamount to the header sums. A booked row adds its deposit
        // to both the deposit and the receivable; any other row adds its balamount to the
        // receivable. For example, (amount 100, balamount 90, not booked) and (amount 200,
        // balamount 180, booked, deposit 50) give sumamount 300, sumbalamount 270, sumdiscount 30,
        // depositamount 50 and receivable 140.
        for (DynamicObject row : kd.occ.ocpos.common.util.DynamicObjectUtil.getDynamicObjectCollection(bill, "goodsentryentity")) {
            sumAmount = sumAmount.add(row.getBigDecimal("amount"));
            sumBalAmount = sumBalAmount.add(row.getBigDecimal("balamount"));
            if (row.getBoolean("isbook")) {
                depositAmount = depositAmount.add(row.getBigDecimal("deposit"));
                receivable = receivable.add(row.getBigDecimal("deposit"));
            } else {
                receivable = receivable.add(row.getBigDecimal("balamount"));
            }
        }
        long billTypeId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(bill, "basebilltype");
        // Final-payment bills discard the goods-based receivable and use the sum of arentryamount
        // over the receivable detail rows instead.
        if (billTypeId == BillTypeEnum.FINAL.getId() || billTypeId == BillTypeEnum.RESERVEFINAL.getId()) {
            receivable = BigDecimal.ZERO;
            for (DynamicObject row : kd.occ.ocpos.common.util.DynamicObjectUtil.getDynamicObjectCollection(bill, "arentryentity")) {
                receivable = receivable.add(row.getBigDecimal("arentryamount"));
            }
        }
        bill.set("sumamount", sumAmount);
        bill.set("sumbalamount", sumBalAmount);
        // The discount is derived as sumamount minus sumbalamount, not summed from the rows.
        bill.set("sumdiscount", sumAmount.subtract(sumBalAmount));
        bill.set("depositamount", depositAmount);
        bill.set("receivableamount", receivable);
        // The values were set directly on the data object, so each header field is refreshed in
        // the view to show them.
        for (String key : new String[]{"sumamount", "sumbalamount", "sumdiscount", "depositamount", "receivableamount"}) {
            view.updateView(key);
        }
    }

    /**
     * 门店为空时提示并返回 true
     */
    public static boolean checkBranchIsBlank(IFormView view, long branchId) {
        // An id of 0 or below counts as missing. A true result means the store is blank, so
        // callers go on only when the result is false.
        if (branchId <= 0L) {
            view.showTipNotification("请先录入开单门店。");
            return true;
        }
        return false;
    }

    /**
     * 业务组织为空时提示并返回 true
     */
    public static boolean checkBizOrg(IFormView view, long bizOrgId) {
        // Same rule as the store check: an id of 0 or below counts as missing and shows a tip.
        if (bizOrgId <= 0L) {
            view.showTipNotification("请先录入业务组织。");
            return true;
        }
        return false;
    }

    /**
     * 取价：商品在门店的价格政策（ocpos_pricepolicy：item、barcode、unit、stocktype、channel（0 为所有门店）、price、lowestprice、
     * 价格类型 pricetype（价格来源的优先级）与 pricetypename、销售属性 saleattr、effectdate、enable），取该日已生效、
     * 条码/单位/库存类型未限定或与之相同的最近一条，门店专属的优先；
     * 返回 {"data": {"price", "lowestPrice", "priceType", "priceTypeName", "saleAttr"}}，无价格政策为 null
     */
    public static com.alibaba.fastjson.JSONObject getPricePolicyData(long goodsId, long barCodeId, long channelId, long unitId, long stockTypeId, String date) {
        QFilter filter = new QFilter("item", "=", goodsId);
        // Both this store's policies and the all-store policies (channel 0) are fetched, so the
        // choice between them is made in the loop below.
        filter.and(new QFilter("channel", "=", channelId).or(new QFilter("channel", "=", 0L)));
        filter.and("enable", "=", "1");
        filter.and("effectdate", "<=", kd.occ.ocbase.common.util.DateUtil.getDateTimeFormat(date));
        DynamicObject policy = null;
        for (DynamicObject row : QueryServiceHelper.query("ocpos_pricepolicy", "channel,barcode,unit,stocktype,price,lowestprice,pricetype,pricetypename,saleattr",
                filter.toArray(), "effectdate desc")) {
            // Rows arrive newest first. The first row that fits is kept. A later fitting row
            // replaces it only when the kept row is all-store and the new one is store-specific.
            // After that no row replaces it, so the newest store row wins. For example, a newer
            // all-store row followed by an older store row gives the older store row.
            if (fits(row, "barcode", barCodeId) && fits(row, "unit", unitId) && fits(row, "stocktype", stockTypeId)
                    && (policy == null || (policy.getLong("channel") == 0L && row.getLong("channel") != 0L))) {
                policy = row;
            }
        }
        if (policy == null) {
            return null;
        }
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("price", policy.getBigDecimal("price"));
        data.put("lowestPrice", policy.getBigDecimal("lowestprice"));
        data.put("priceType", policy.getLong("pricetype"));
        data.put("priceTypeName", policy.getString("pricetypename"));
        data.put("saleAttr", policy.getLong("saleattr"));
        com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
        result.put("data", data);
        return result;
    }

    /**
     * A policy field of 0 means "not restricted" and fits any id; otherwise the ids must match
     * exactly.
     */
    private static boolean fits(DynamicObject policy, String key, long id) {
        return policy.getLong(key) == 0L || policy.getLong(key) == id;
    }

    /**
     * 新增单据时沿用当前单据的入口参数：页面缓存中记下收款类型、业务类型与是否初始单据，新单据据此取默认值
     */
    public static void buildNewBillParams(kd.bos.form.plugin.AbstractFormPlugin plugin, DynamicObject dataEntity) {
        // Keys carry the current page id as a prefix, so a reader must build the same prefix to
        // find them.
        String prefix = plugin.getView().getPageId() + "-";
        plugin.getPageCache().put(prefix + "receivingtype", String.valueOf(kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(dataEntity, "receivingtype")));
        plugin.getPageCache().put(prefix + "biztype", kd.occ.ocbase.common.util.DynamicObjectUtils.getString(dataEntity, "biztype"));
        // Stored as "1" or "0" because the page cache holds strings.
        plugin.getPageCache().put(prefix + "isinitbill", dataEntity.getBoolean("isinitbill") ? "1" : "0");
    }

    /**
     * 收银员的收银角色（cashier.cashierid）是否允许退款（isallowreturn）；未设收银角色时不限制
     */
    public static boolean checkSaleRoleReturnAuth(DynamicObject dataEntity) {
        DynamicObject cashier = kd.occ.ocbase.common.util.DynamicObjectUtils.getDynamicObject(dataEntity, "cashier");
        DynamicObject role = kd.occ.ocbase.common.util.DynamicObjectUtils.getDynamicObject(cashier, "cashierid");
        // A null role means no restriction; only a role with isallowreturn turned off denies
        // returns.
        return role == null || role.getBoolean("isallowreturn");
    }

    /**
     * 预订行的预计尾款（finalpayment）：实收减定金；非预订行为 0
     */
    public static void updateExpectFinalAmount(DynamicObject entryItem) {
        // For example, balamount 180 and deposit 50 give finalpayment 130.
        entryItem.set("finalpayment", entryItem.getBoolean("isbook")
            ? entryItem.getBigDecimal("balamount").subtract(entryItem.getBigDecimal("deposit")) : BigDecimal.ZERO);
    }

    /**
     * 预订行的定金比例（depositscale）：定金占实收的百分比（两位小数），实收为 0 时为 0
     */
    public static void updateDepositscale(DynamicObject entryItem) {
        BigDecimal balAmount = entryItem.getBigDecimal("balamount");
        // A zero balamount is checked first to avoid division by zero. For example, deposit 50
        // over balamount 180 gives 5000/180 = 27.777..., rounded half up to 27.78.
        entryItem.set("depositscale", !entryItem.getBoolean("isbook") || balAmount.signum() == 0 ? BigDecimal.ZERO
            : entryItem.getBigDecimal("deposit").multiply(new BigDecimal(100)).divide(balAmount, 2, java.math.RoundingMode.HALF_UP));
    }

    /**
     * 清空字段值
     */
    public static void clearFieldValue(String key, kd.bos.entity.datamodel.IDataModel model) {
        model.setValue(key, null);
    }

    /**
     * 商品行应收金额（linereceivableamount）：预订行为定金，其余为实收
     */
    public static void updateReceivableAmount(kd.bos.entity.datamodel.IDataModel model, DynamicObject entryItem) {
        // Sets the field on the row object only; the view is not refreshed here.
        entryItem.set("linereceivableamount", entryItem.getBigDecimal(entryItem.getBoolean("isbook") ? "deposit" : "balamount"));
    }

    /**
     * 销售员（渠道用户）的部门：其系统用户（bos_user）首个任职的部门，无则为 null
     */
    public static Object getDeptObj(DynamicObject saler) {
        long userId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(saler, "sysuser");
        DynamicObject user = userId == 0L ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObjectCollection posts = kd.occ.ocpos.common.util.DynamicObjectUtil.getDynamicObjectCollection(user, "entryentity");
        // Only the first post row is used, so a user with several posts gets the department of the
        // first one.
        return posts.isEmpty() ? null : posts.get(0).get("dpt");
    }

    /**
     * 商品行销售数量是否可改：启用序列号的物料（materialinv.enableserial）锁定数量
     */
    public static void setSaleQtyEnable(IFormView view) {
        setSaleQtyEnable(view, view.getModel().getEntryEntity("goodsentryentity"));
    }

    public static void setSaleQtyEnable(IFormView view, DynamicObjectCollection entryEntities) {
        // Enablement is set by row index, so the collection passed must be in the same order as
        // the rows of the view's goods entry.
        for (int i = 0; i < entryEntities.size(); i++) {
            DynamicObject material = kd.occ.ocpos.common.util.DynamicObjectUtil.getDynamicObject(entryEntities.get(i), "materialinv");
            boolean isEnableSerial = material != null && material.getBoolean("enableserial");
            // Rows without a material stay editable.
            view.setEnable(!isEnableSerial, i, "saleqty");
        }
    }

    /**
     * 是否售后退回行：退货单的行，或换货单中换货方式为 0（退回）的行
     */
    public static boolean isChangeReturnOrReturn(DynamicObject dataEntity, DynamicObject entryEntity) {
        long billTypeId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // saleoption "0" marks a returned line on a change bill. Other change lines and lines on
        // any other bill type return false.
        return billTypeId == BillTypeEnum.RETURN.getId() || (billTypeId == BillTypeEnum.CHANGE.getId()
            && "0".equals(kd.occ.ocpos.common.util.DynamicObjectUtil.getString(entryEntity, "saleoption")));
    }

    /**
     * 设置行零售价：按行的单位、库存类型（channelstocktypeid）与单据门店、业务日期取零售价（getRetailPrice）
     */
    public static void setRetailPrice(IFormView view, DynamicObject entryItem, long goodsId, long barCodeId, int rowIndex, boolean isEnablePricePolicy) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        // Only the retailprice entry of the price map is used here; the lowest price and the
        // control flag are not applied to the row.
        Object price = getRetailPrice(goodsId, barCodeId, kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(bill, "salebranchid"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(entryItem, "unit"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(entryItem, "channelstocktypeid"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getDate(bill, "bizdate"), isEnablePricePolicy).get("retailprice");
        // Written through the model at rowIndex, so entryItem and rowIndex must refer to the same
        // row.
        view.getModel().setValue("retailprice", price, rowIndex);
    }

    /**
     * 是否无需查可用库存：预订单不占现货
     */
    public static boolean checkOrderType(kd.bos.entity.datamodel.IDataModel model) {
        // Only the reserve type returns true; reserve-final and final bills are not treated as
        // reserve here.
        return kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(model.getDataEntity(), "basebilltype") == BillTypeEnum.RESERVE.getId();
    }

    /**
     * 重置商品行：数量、价格、各项金额与折让、定金尾款清零，配送行清空；预订单的行保持预订；clearGoods 时连商品、条码一并清空
     */
    public static void clearEntryValue(IFormView view, int index, boolean isReserve, boolean clearGoods) {
        DynamicObject row = view.getModel().getEntryRowEntity("goodsentryentity", index);
        // Every quantity, price, amount, discount and deposit field is set to zero rather than
        // null.
        for (String key : new String[]{"saleqty", "baseunitqty", "retailprice", "discountprice", "discountrate", "amount", "balamount", "realprice",
            "manualdiscount", "promotiondiscount", "stddiscountamount", "notincomedisamount", "giftdiscountamount", "ticketshareamount",
            "coupondiscount", "integraldistamount", "sumsharediscount", "sumdiscountamount", "deposit", "depositscale", "finalpayment",
            "finalpaymentscale", "linereceivableamount"}) {
            row.set(key, BigDecimal.ZERO);
        }
        // isbook follows isReserve, so rows on a reserve bill stay booked after the reset.
        row.set("isbook", isReserve);
        // Delivery sub-rows are removed entirely rather than zeroed.
        row.getDynamicObjectCollection("salesorderdelivery").clear();
        if (clearGoods) {
            row.set("goodsid", null);
            row.set("barcode", null);
        }
        // The changes were made on the row object directly, so the row is refreshed in the view
        // afterwards.
        view.updateView("goodsentryentity", index);
    }

    /**
     * 商品能否录入：须有商品，且商品未禁用（enable 为 "0" 即禁用）；不能时提示
     */
    public static boolean checkItemsInfo(kd.bos.form.plugin.AbstractFormPlugin plugin, DynamicObject dataEntity, DynamicObject entryEntity,
            DynamicObject goods) {
        // A null goods gives the missing-goods tip, and enable "0" gives a disabled tip that names
        // the goods. Any other enable value passes, and the method returns true.
        String tip = goods == null ? "请先录入商品。" : "0".equals(goods.getString("enable"))
            ? String.format("商品%s已禁用。", goods.getString("name")) : null;
        if (tip != null) {
            kd.occ.ocbase.common.util.pos.NotificationUtil.showDefaultTipNotify(tip, plugin.getView());
        }
        return tip == null;
    }

    /**
     * 行的辅助属性取条码（ocdbd_item_barcode）的辅助属性（auxattr）
     */
    public static void setAuxAttrIdByBarCode(DynamicObject entryEntity, long barCodeId) {
        // The whole barcode record is loaded only to copy its auxattr onto the row.
        DynamicObject barCode = BusinessDataServiceHelper.loadSingle(barCodeId, "ocdbd_item_barcode");
        entryEntity.set("auxattrid", kd.occ.ocpos.common.util.DynamicObjectUtil.getDynamicObject(barCode, "auxattr"));
    }

    /**
     * 该用途（applytype）所用的商品分类标准（ocdbd_classstdapply 的 classstandardid），无则为 null
     */
    public static DynamicObject getClassstdApply(String applyType) {
        // Only classstandardid is selected, so other fields of the returned object are not loaded.
        return BusinessDataServiceHelper.loadSingle("ocdbd_classstdapply", "classstandardid", new QFilter("applytype", "=", applyType).toArray());
    }

    /**
     * 行零售价：启用价格政策时取该行（商品、条码、单位、库存类型）在门店业务日期的价格政策，有最低价（lowestprice）时为控价；
     * 无价格政策或未启用时取条码的零售价，条码无则取商品的零售价（retailprice）。返回 retailprice、iscontrolprice、lowestprice，
     * 取自价格政策时另返回其价格类型 pricetype、pricetypename 与销售属性 saleattr
     */
    public static java.util.Map<String, Object> getRetailPrice(IFormView view, DynamicObject dataEntity, long goodsId, long barCodeId,
                                                              boolean isEnablePricePolicy) {
        // The branch, unit, stock type and bizdate are all read from dataEntity, so the object
        // passed must carry all four fields.
        return getRetailPrice(goodsId, barCodeId, kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(dataEntity, "salebranchid"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(dataEntity, "unit"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(dataEntity, "channelstocktypeid"),
            kd.occ.ocbase.common.util.DynamicObjectUtils.getDate(dataEntity, "bizdate"), isEnablePricePolicy);
    }

    /** 同上，按商品、条码、门店、单位、库存类型与日期（无日期为今天） */
    public static java.util.Map<String, Object> getRetailPrice(long goodsId, long barCodeId, long branchId, long unitId, long stockTypeId,
                                                              java.util.Date date, boolean isEnablePricePolicy) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        // With policy pricing off, no policy query is made. The date defaults to now and is
        // formatted as yyyy-MM-dd for getPricePolicyData.
        com.alibaba.fastjson.JSONObject policy = !isEnablePricePolicy ? null : getPricePolicyData(goodsId, barCodeId, branchId, unitId, stockTypeId,
            kd.occ.ocbase.common.util.DateUtil.getDateFormat(date == null ? kd.bos.servicehelper.TimeServiceHelper.now() : date, "yyyy-MM-dd"));
        if (policy != null) {
            com.alibaba.fastjson.JSONObject data = policy.getJSONObject("data");
            // A missing lowest price counts as 0. Any positive lowest price marks the price as
            // controlled; for example, lowestPrice 80 gives iscontrolprice true.
            BigDecimal lowestPrice = data.getBigDecimal("lowestPrice") == null ? BigDecimal.ZERO : data.getBigDecimal("lowestPrice");
            result.put("retailprice", data.getBigDecimal("price"));
            result.put("lowestprice", lowestPrice);
            result.put("iscontrolprice", lowestPrice.signum() > 0);
            result.put("pricetype", data.get("priceType"));
            result.put("pricetypename", data.get("priceTypeName"));
            result.put("saleattr", data.get("saleAttr"));
            return result;
        }
        DynamicObject barCode = barCodeId == 0L ? null : BusinessDataServiceHelper.loadSingle(barCodeId, "ocdbd_item_barcode");
        BigDecimal price = kd.occ.ocpos.common.util.DynamicObjectUtil.getBigDecimal(barCode, "retailprice");
        // A barcode price of 0 sends the lookup on to the goods record's retail price.
        if (price.signum() == 0) {
            DynamicObject goods = goodsId == 0L ? null : BusinessDataServiceHelper.loadSingle(goodsId, "ocdbd_iteminfo");
            price = kd.occ.ocpos.common.util.DynamicObjectUtil.getBigDecimal(goods, "retailprice");
        }
        result.put("retailprice", price);
        // Fallback prices are never controlled. The keys lowestprice, pricetype, pricetypename and
        // saleattr are absent from this map, so readers get null for them.
        result.put("iscontrolprice", Boolean.FALSE);
        return result;
    }
}
