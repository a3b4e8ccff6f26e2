/*
 * Supports goods entry on retail orders. It fills a goods row's delivery row from the entry
 * screen's data and from the chosen stock or oversale policy, builds parameter maps for the entry
 * screen, and decides where a line ships from. In getDeliveryInfo, the request is turned into
 * distribution-rule parameters. Matching rules are then tried in priority order, each resolved by
 * putChannelWarehouse and checked against SaleOrderInventoryHelper.realBalance. When no rule has
 * enough stock, a non-gift line is matched against oversale policies through getOverSaleData and
 * matchingOverSalePolicy. Results are plain maps and JSONObjects keyed the way callers read them.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocpos.common.util.F7Util;

/**
 * 零售单配送信息：配送行随商品行填写，即时库存、库存共享（配送）规则与负卖政策的匹配，商品录入界面的参数
 */
public final class SaleOrderDeliveryInfoHelper {

    private SaleOrderDeliveryInfoHelper() {
    }

    /** 录入界面返回的字段与配送行（salesorderdelivery）字段的对应 */
    private static final String[][] DELIVERY_FIELDS = {{"isdelivery", "deliverisdelivery"}, {"deliverytime", "deliverdeliverytime"},
        {"deliverymode", "deliverymode"}, {"isinstall", "deliverisinstall"}, {"installtime", "deliverinstalltime"},
        {"isselfpickup", "isselfpickup"}, {"selfpickuptime", "selfpickuptime"}, {"customername", "consignee"},
        {"customerphone", "deliverphonenumber"}, {"admindivisionid", "districtid"}, {"customeraddress", "address"},
        {"keepertype", "deliverykeepertype"}, {"keeperid", "deliverykeeper"}, {"ownertype", "deliveryownertype"},
        {"ownerid", "deliveryowner"}, {"inventoryorgid", "inventoryorgid"}, {"erpstockid", "erpstockid"},
        {"channelstocktypeid", "deliverystocktype"}, {"snmainfile", "snmainfile"}, {"deliveryserialnumber", "deliveryserialnumber"},
        {"deliverylotnum", "deliverylotnum"}};

    /**
     * 新加商品行后重算其价格与金额（折后价、金额、实收、应收），再重算单据表头金额
     */
    public static void updatePriceAndAmount(IFormView view, DynamicObject bill, DynamicObject entryRow, int index) {
        // The row is recalculated first, then the header totals are updated from the view, then
        // the row is refreshed, so the header reads the new row amounts.
        SaleAmountHelper.calculateLine(entryRow, "saleqty");
        kd.occ.ocpos.common.saleorder.CommonUtils.updateBaseInfoAmount(view);
        view.updateView("goodsentryentity", index);
    }

    /**
     * 配送行随商品行：商品行无配送行时新增一行；首个配送行取商品行的商品、物料、单位、数量，及录入数据中的配送、联系人、库存信息
     */
    public static void fillDeliveryData(IFormView view, DynamicObject data, DynamicObject entryRow) {
        DynamicObjectCollection deliveries = entryRow.getDynamicObjectCollection("salesorderdelivery");
        // The first delivery row is reused, so repeated calls do not pile up delivery rows; any
        // other delivery rows are left untouched.
        DynamicObject delivery = deliveries.isEmpty() ? deliveries.addNew() : deliveries.get(0);
        delivery.set("delivergoodsid", DynamicObjectUtils.get(entryRow, "goodsid"));
        delivery.set("deliverymaterial", DynamicObjectUtils.get(entryRow, "materielid"));
        delivery.set("deliverunitid", DynamicObjectUtils.get(entryRow, "unit"));
        delivery.set("deliversaleqty", DynamicObjectUtils.getBigDecimal(entryRow, "saleqty"));
        // Each pair maps an entry-data field to a delivery field. Fields missing from data keep
        // their earlier delivery values.
        for (String[] field : DELIVERY_FIELDS) {
            if (DynamicObjectUtils.contain(data, field[0])) {
                delivery.set(field[1], data.get(field[0]));
            }
        }
    }

    /**
     * 有库存时填配送行：库存组织、仓库取所选库存（getDeliveryInfo 给出的首条 stockorgid、warehouseid）
     */
    public static void fillDeliveryDataAboutStock(IFormView view, DynamicObject data, DynamicObject entryRow, Object stockInfo) {
        fillDeliveryData(view, data, entryRow);
        // stockInfo must be a List of JSONObject. An empty list leaves only the general fill, and
        // getLongValue turns a missing id into 0.
        List<?> stocks = (List<?>) stockInfo;
        if (!stocks.isEmpty()) {
            JSONObject stock = (JSONObject) stocks.get(0);
            DynamicObject delivery = entryRow.getDynamicObjectCollection("salesorderdelivery").get(0);
            delivery.set("inventoryorgid", stock.getLongValue("stockorgid"));
            delivery.set("erpstockid", stock.getLongValue("warehouseid"));
        }
    }

    /**
     * 按负卖政策填配送行：记下政策及其分录，配送日期取政策给出的 deliveryDate（有时）
     */
    public static void fillDeliveryDataAllowOverSale(IFormView view, DynamicObject data, DynamicObject entryRow, Object overSaleInfo) {
        fillDeliveryData(view, data, entryRow);
        JSONObject policy = (JSONObject) overSaleInfo;
        DynamicObject delivery = entryRow.getDynamicObjectCollection("salesorderdelivery").get(0);
        // getLongValue stores 0 when the policy lacks an id.
        delivery.set("oversalepolicyid", policy.getLongValue("oversalepolicyid"));
        delivery.set("oversalepolicyentryid", policy.getLongValue("oversalepolicyentryid"));
        // The delivery time is replaced only when the policy supplies a date, so an earlier value
        // is kept otherwise.
        if (policy.getDate("deliveryDate") != null) {
            delivery.set("deliverdeliverytime", policy.getDate("deliveryDate"));
        }
    }

    /**
     * 即时库存（SaleOrderInventoryHelper.realBalance）：每条参数的库存组织、仓库、库存类型（后两者 0 为不限）、物料的可用量 availableQty，
     * 不小于所需基本数量 baseUnitQty 时 invstatus 为 "1"，否则为 "0"；invdetailinfolist 为其明细（库存组织、仓库、可用量，
     * 及对应的发货渠道、渠道仓库）
     */
    public static List<JSONObject> getInventoryInfo(List<JSONObject> params) {
        List<JSONObject> info = new ArrayList<>(params.size());
        for (JSONObject param : params) {
            // Each request is checked on its own; zero warehouse and inventory-type ids leave
            // those filters open.
            BigDecimal available = SaleOrderInventoryHelper.realBalance(param.getLongValue("materialId"), param.getLongValue("stockOrgId"),
                param.getLongValue("warehouseId"), param.getLongValue("invTypeId"));
            JSONObject json = new JSONObject();
            json.put("customerKey", param.get("customerKey"));
            json.put("itemid", param.getLongValue("itemId"));
            json.put("stockOrgId", param.getLongValue("stockOrgId"));
            json.put("warehouseId", param.getLongValue("warehouseId"));
            json.put("availableQty", available);
            // A missing baseUnitQty counts as 0. For example, 5 available against a need of 8
            // gives "0", and 8 against 8 gives "1".
            BigDecimal need = param.getBigDecimal("baseUnitQty") == null ? BigDecimal.ZERO : param.getBigDecimal("baseUnitQty");
            json.put("invstatus", available.compareTo(need) >= 0 ? "1" : "0");
            JSONObject detail = new JSONObject();
            detail.put("stockorgid", param.getLongValue("stockOrgId"));
            detail.put("warehouseid", param.getLongValue("warehouseId"));
            detail.put("availableqty", available);
            putChannelWarehouse(detail, param.getLongValue("saleChannelID"), param.getLongValue("stockOrgId"), param.getLongValue("warehouseId"));
            // The detail list always holds exactly one entry, for the queried stock org and
            // warehouse.
            json.put("invdetailinfolist", java.util.Collections.singletonList(detail));
            info.add(json);
        }
        return info;
    }

    /**
     * 发货渠道与渠道仓库：库存组织、仓库对应的渠道仓库（ococic_warehouse 的 erpstockorgid、erpwarehouseid），销售门店自己的
     * （ownerchannelid）优先，记为 channelwarehouseid 及其所属渠道 deliverychannelid；无对应的渠道仓库时不记。
     * 保管方 keeperid 为库存组织，货主 ownerid 为库存组织的默认货主（同单据行的保管方、货主缺省）
     */
    private static void putChannelWarehouse(JSONObject json, long channelId, long stockOrgId, long warehouseId) {
        json.put("keeperid", stockOrgId);
        // The owner is the primary key of the stock org's default owner, so keeper and owner come
        // from the same stock org.
        json.put("ownerid", DynamicObjectUtils.getPkValue(kd.occ.ocpos.common.saleorder.InventoryUtils.getDefaultOwner(stockOrgId)));
        QFilter filter = new QFilter("erpstockorgid", "=", stockOrgId).and("erpwarehouseid", "=", warehouseId);
        DynamicObject found = null;
        // Rows arrive in ascending id order. The first row is kept unless a later one belongs to
        // the channel while the kept one does not. For example, with rows 1 (channel 9), 2
        // (channel 4) and 3 (channel 4) and channelId 4, row 2 wins.
        for (DynamicObject stock : QueryServiceHelper.query("ococic_warehouse", "id,ownerchannelid", filter.toArray(), "id")) {
            if (found == null || (found.getLong("ownerchannelid") != channelId && stock.getLong("ownerchannelid") == channelId)) {
                found = stock;
            }
        }
        // When no channel warehouse matches, both keys stay absent from the JSON, and callers
        // reading them with getLongValue get 0.
        if (found != null) {
            json.put("deliverychannelid", found.getLong("ownerchannelid"));
            json.put("channelwarehouseid", found.getLong("id"));
        }
    }

    /**
     * 录入界面的公共参数（键即录入界面读取的单据字段名）：行号 index、单据类型、门店、组织、币别、会员、业务日期、源单、业务类型
     */
    public static Map<String, Object> buildCustomParams(DynamicObject dataEntity, int index) {
        Map<String, Object> params = new HashMap<>();
        params.put("index", index);
        params.put("basebilltype", DynamicObjectUtils.getPkValue(dataEntity, "basebilltype"));
        params.put("salebranchid", DynamicObjectUtils.getPkValue(dataEntity, "salebranchid"));
        params.put("bizorgid", DynamicObjectUtils.getPkValue(dataEntity, "bizorgid"));
        params.put("currencyid", DynamicObjectUtils.getPkValue(dataEntity, "currencyid"));
        params.put("memberid", DynamicObjectUtils.getPkValue(dataEntity, "member"));
        params.put("bizdate", DynamicObjectUtils.getDate(dataEntity, "bizdate"));
        params.put("sourcebillid", DynamicObjectUtils.getLong(dataEntity, "sourcebillid"));
        params.put("biztype", DynamicObjectUtils.getString(dataEntity, "biztype"));
        return params;
    }

    /** 销售字段：销售内容、商品、条码、单位、销售属性、税率、导购及部门、数量、价格、折扣率、预订、赠品，控价与价格来源（价格类型以 priority 传） */
    public static void buildCustomParamsAboutSale(DynamicObject entryEntity, Map<String, Object> params) {
        // put stores the referenced record's primary key; putValues stores the raw field value.
        put(entryEntity, params, "itemsale", "goodsid", "barcode", "unit", "saleattr", "taxrateid", "goodssaler", "saledepartment");
        putValues(entryEntity, params, "saleqty", "retailprice", "discountprice", "discountrate", "isbook", "ispresent", "gifttype", "taxrate",
            "booktype", "bookpaytype", "expecttakeorderdate", "iscontrolprice", "pricetypename");
        // The price type is passed under the key priority.
        params.put("priority", DynamicObjectUtils.get(entryEntity, "pricetype"));
    }

    /** 金额字段：金额、实收及各项折让 */
    public static void buildCustomParamsAboutAmt(DynamicObject entryEntity, Map<String, Object> params) {
        putValues(entryEntity, params, "amount", "balamount", "manualdiscount", "promotiondiscount", "stddiscountamount", "notincomedisamount",
            "giftdiscountamount", "ticketshareamount", "coupondiscount", "integraldistamount");
    }

    /** 预订字段：定金、定金比例、尾款、尾款比例 */
    public static void buildCustomParamsAboutBook(DynamicObject entryEntity, Map<String, Object> params) {
        putValues(entryEntity, params, "deposit", "depositscale", "finalpayment", "finalpaymentscale");
    }

    /** 其他字段：供应商、源单分录（srcbillentryid，录入界面据此取源单序列号并随行带回） */
    public static void buildCustomParamsAboutOther(DynamicObject entryEntity, Map<String, Object> params) {
        put(entryEntity, params, "supplier");
        putValues(entryEntity, params, "srcbillentryid");
    }

    /** 由商品录入：商品及其名称、品牌 */
    public static void buildCustomParamsAboutGoods(Map<String, Object> params, DynamicObject goods) {
        params.put("goodsid", DynamicObjectUtils.getPkValue(goods));
        params.put("goodsname", DynamicObjectUtils.getString(goods, "name"));
        params.put("brand", DynamicObjectUtils.getPkValue(goods, "itembrands"));
    }

    /** 由条码录入：条码及其商品 */
    public static void buildCustomParamsAboutBarCode(Map<String, Object> params, DynamicObject barCode) {
        params.put("barcode", DynamicObjectUtils.getPkValue(barCode));
        params.put("goodsid", DynamicObjectUtils.getPkValue(barCode, "item"));
    }

    /**
     * 商品的默认条码：门店该币别销售内容中该商品的条码（F7Util.getBarCodeByGoodsIdFilter），默认（isdefault）优先；无则为 0
     */
    public static long getBarCodeIdByGoods(long branchId, long currencyId, long goodsId) {
        // The ordering by isdefault descending puts the default barcode first. Otherwise the first
        // matching barcode is used, and 0 means none was found.
        DynamicObjectCollection barCodes = QueryServiceHelper.query("ocdbd_item_barcode", "id",
            F7Util.getBarCodeByGoodsIdFilter(branchId, currencyId, goodsId).toArray(), "isdefault desc");
        return barCodes.isEmpty() ? 0L : barCodes.get(0).getLong("id");
    }

    private static void put(DynamicObject entryEntity, Map<String, Object> params, String... keys) {
        for (String key : keys) {
            params.put(key, DynamicObjectUtils.getPkValue(entryEntity, key));
        }
    }

    private static void putValues(DynamicObject entryEntity, Map<String, Object> params, String... keys) {
        for (String key : keys) {
            params.put(key, DynamicObjectUtils.get(entryEntity, key));
        }
    }

    /**
     * 配送行参数转为共享规则的查询参数
     */
    public static List<JSONObject> getDistributionRuleParams(Map<String, Object> params) {
        // The channel key changes case from saleChannelID to saleChannelId, which is the form
        // getDistributionRules reads.
        JSONObject param = new JSONObject();
        param.put("saleOrgId", params.get("saleOrgId"));
        param.put("saleChannelId", params.get("saleChannelID"));
        param.put("itemId", params.get("itemId"));
        param.put("adminDivisionId", params.get("adminDivisionId"));
        List<JSONObject> list = new ArrayList<>(1);
        list.add(param);
        return list;
    }

    /**
     * 库存共享规则（ococic_distributionrule：渠道 channel、行政区域 admindivision（空为全部）、库存组织 stockorg、
     * 仓库 warehouse、配送方式 distributionmode、优先级 priority）中与参数的渠道及区域相符的
     */
    public static List<JSONObject> getDistributionRules(List<JSONObject> params) {
        List<JSONObject> rules = new ArrayList<>(0);
        for (JSONObject param : params) {
            // Only enabled rules of the channel are read, sorted by ascending priority, and
            // getDeliveryInfo relies on that order.
            QFilter filter = F7Utils.getEnableStatus().and("channel", "=", param.getLongValue("saleChannelId"));
            for (DynamicObject rule : QueryServiceHelper.query("ococic_distributionrule",
                    "id,admindivision,stockorg,warehouse,distributionmode,priority", filter.toArray(), "priority")) {
                // An empty region (0) matches every region. For example, for region 33 a rule with
                // 0 or 33 is kept and one with 34 is skipped.
                long division = rule.getLong("admindivision");
                if (division != 0L && division != param.getLongValue("adminDivisionId")) {
                    continue;
                }
                JSONObject json = new JSONObject();
                json.put("ruleId", rule.getLong("id"));
                json.put("stockOrgId", rule.getLong("stockorg"));
                json.put("warehouseId", rule.getLong("warehouse"));
                json.put("distributionModeId", rule.getLong("distributionmode"));
                json.put("priority", rule.getInt("priority"));
                rules.add(json);
            }
        }
        return rules;
    }

    /**
     * 负卖政策（ococic_oversalepolicy：负卖类型 oversaletype、门店范围 shopscope（0 全部，1 仅分录 shopscopeentity.shopid 的门店）；
     * 分录 policyentity：商品 item、可负卖数量 canoversaleqty、预计到货日期 exparrdate）中门店与商品相符的分录
     */
    public static List<JSONObject> getOverSaleData(List<JSONObject> params) {
        List<JSONObject> data = new ArrayList<>(0);
        for (JSONObject param : params) {
            // Here saleChannelID is compared with the policy's shop ids, for policies limited to
            // listed shops.
            QFilter shop = new QFilter("shopscope", "=", "1").and("shopscopeentity.shopid", "=", param.getLongValue("saleChannelID"));
            // A policy qualifies when it is enabled, has an entry for the item, and covers all
            // shops or lists this shop.
            QFilter filter = F7Utils.getEnableStatus().and("policyentity.item", "=", param.getLongValue("itemId"))
                .and(new QFilter("shopscope", "=", "0").or(shop));
            for (DynamicObject policy : QueryServiceHelper.query("ococic_oversalepolicy", "id,policyentity.id entryid,"
                    + "oversaletype,policyentity.canoversaleqty oversaleqty,policyentity.exparrdate exparrdate", filter.toArray())) {
                // One JSON is produced per returned policy-entry row, tagged with the caller's
                // customerKey so results can be matched to requests.
                JSONObject json = new JSONObject();
                json.put("customerKey", param.get("customerKey"));
                json.put("oversalepolicyid", policy.getLong("id"));
                json.put("oversalepolicyentryid", policy.getLong("entryid"));
                json.put("oversaletype", policy.getString("oversaletype"));
                json.put("oversaleqty", policy.getBigDecimal("oversaleqty"));
                json.put("exparrdate", policy.getDate("exparrdate"));
                data.add(json);
            }
        }
        return data;
    }

    /**
     * 按负卖类型匹配政策：可负卖数量不小于销售数量；类型 2（在途）还要求配送日期不早于预计到货日期。
     * 匹配到的政策记入 deliveryInfo，并以 deliveryData 放入 result
     */
    public static boolean matchingOverSalePolicy(List<JSONObject> overSaleData, Map<String, Object> deliveryInfo, BigDecimal saleQty,
                                                 Date deliveryDate, String overSaleType, Map<String, Object> result) {
        for (JSONObject policy : overSaleData) {
            Date arrival = policy.getDate("exparrdate");
            // Only type 2 checks dates. It needs both dates, and a delivery on the arrival day
            // itself passes because only an earlier date fails.
            boolean dated = !"2".equals(overSaleType) || (arrival != null && deliveryDate != null && !deliveryDate.before(arrival));
            // Policies are tested in list order and the first match wins, so a later policy with
            // more quantity is never considered.
            if (overSaleType.equals(policy.getString("oversaletype")) && dated && policy.getBigDecimal("oversaleqty").compareTo(saleQty) >= 0) {
                Map<String, Object> matched = new HashMap<>(2);
                matched.put("oversalepolicyid", policy.getLongValue("oversalepolicyid"));
                matched.put("oversalepolicyentryid", policy.getLongValue("oversalepolicyentryid"));
                // The ids are copied into deliveryInfo, and the same map object becomes
                // deliveryData in result.
                deliveryInfo.putAll(matched);
                result.put("deliveryData", matched);
                return true;
            }
        }
        return false;
    }

    /**
     * 库存信息随录入数据：发货门店、渠道仓库、库存组织、仓库（录入数据有该字段时）
     */
    public static void setStock(IFormView view, DynamicObject data, DynamicObject entryRow) {
        // These fields are written to the goods row itself, not to its delivery row.
        for (String field : new String[]{"deliverdeliverybranchid", "deliverstockid", "inventoryorgid", "erpstockid"}) {
            if (DynamicObjectUtils.contain(data, field)) {
                entryRow.set(field, data.get(field));
            }
        }
    }

    /**
     * 配送商品的发货信息：按库存共享规则（门店、区域）依优先级查各规则库存组织、仓库中参数的库存类型（0 为不限）的即时库存，首个可用基本数量不小于所需（baseUnitQty）的
     * 为结果：isSuccess true，deliveryData 的 data 为 [{distributionmodeid, stockorgid, warehouseid, deliverychannelid, channelwarehouseid, invtypeid（参数的库存类型）,
     * availablebaseqty}]。
     * 都不足时，非赠品按负卖政策（类型 1 现货负卖）匹配，匹配上为负卖（deliveryData 的 isnegativesell 及政策，data 取首条规则）；
     * 否则 isSuccess false 及提示 errorMsg
     */
    public static Map<String, Object> getDeliveryInfo(Map<String, Object> params, boolean isPresent) {
        Map<String, Object> result = new HashMap<>(4);
        // No enabled rule for the channel and region ends the search at once, without any stock
        // lookup.
        List<JSONObject> rules = getDistributionRules(getDistributionRuleParams(params));
        if (rules.isEmpty()) {
            result.put("isSuccess", Boolean.FALSE);
            result.put("errorMsg", "未匹配到库存共享规则。");
            return result;
        }
        // baseUnitQty is parsed through toString, so numbers and numeric strings both work; a
        // missing value counts as 0.
        BigDecimal need = params.get("baseUnitQty") == null ? BigDecimal.ZERO : new BigDecimal(params.get("baseUnitQty").toString());
        long materialId = Long.parseLong(String.valueOf(params.getOrDefault("materialId", 0L)));
        List<JSONObject> stocks = new ArrayList<>(rules.size());
        for (JSONObject rule : rules) {
            JSONObject stock = new JSONObject();
            stock.put("distributionmodeid", rule.getLongValue("distributionModeId"));
            stock.put("stockorgid", rule.getLongValue("stockOrgId"));
            stock.put("warehouseid", rule.getLongValue("warehouseId"));
            // The inventory type is read back with getLongValue, so a missing invtypeid queries
            // with 0, which leaves the type open.
            stock.put("invtypeid", params.get("invtypeid"));
            putChannelWarehouse(stock, Long.parseLong(String.valueOf(params.getOrDefault("saleChannelID", 0L))), rule.getLongValue("stockOrgId"),
                rule.getLongValue("warehouseId"));
            stock.put("availablebaseqty", SaleOrderInventoryHelper.realBalance(materialId, rule.getLongValue("stockOrgId"), rule.getLongValue("warehouseId"),
                stock.getLongValue("invtypeid")));
            stocks.add(stock);
            // The first rule in priority order with enough stock wins. For example, with a need of
            // 10, a rule with 4 is passed over and the next one with 12 is returned.
            if (stock.getBigDecimal("availablebaseqty").compareTo(need) >= 0) {
                Map<String, Object> deliveryData = new HashMap<>(2);
                deliveryData.put("data", new ArrayList<>(java.util.Collections.singletonList(stock)));
                result.put("isSuccess", Boolean.TRUE);
                result.put("deliveryData", deliveryData);
                return result;
            }
        }
        // Gift lines never fall back to oversale, so a gift without stock always fails.
        if (!isPresent) {
            JSONObject param = new JSONObject();
            param.put("saleChannelID", params.get("saleChannelID"));
            param.put("itemId", params.get("itemId"));
            // The oversale check compares unitQty, the quantity in the sale unit, not the base
            // quantity used for stock.
            BigDecimal qty = params.get("unitQty") == null ? BigDecimal.ZERO : new BigDecimal(params.get("unitQty").toString());
            // Only type 1 policies are tried here, and the deliveryInfo map passed in is thrown
            // away; the match is read back from result.
            if (matchingOverSalePolicy(getOverSaleData(java.util.Collections.singletonList(param)), new HashMap<>(2), qty,
                    (Date) params.get("deliveryDate"), "1", result)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> deliveryData = new HashMap<>((Map<String, Object>) result.get("deliveryData"));
                deliveryData.put("isnegativesell", Boolean.TRUE);
                // The shipping data is the highest-priority rule's stock even though that stock
                // was short, which is what marks the line as an oversale.
                deliveryData.put("data", new ArrayList<>(java.util.Collections.singletonList(stocks.get(0))));
                result.put("deliveryData", deliveryData);
                result.put("isSuccess", Boolean.TRUE);
                return result;
            }
        }
        // Reached when every rule is short and either the line is a gift or no oversale policy
        // matches.
        result.put("isSuccess", Boolean.FALSE);
        result.put("errorMsg", "库存不足。");
        return result;
    }
}
