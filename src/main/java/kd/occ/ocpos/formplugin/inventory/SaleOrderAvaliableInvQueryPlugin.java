/*
 * Fills a store-facing list with available inventory for the chosen items and stock organizations,
 * with each row joined to the over-sale policies that match it. afterCreateNewData seeds the
 * store, sales org, currency, items, stock orgs and warehouses from the caller's custom
 * parameters, and may call query right away. The search button also calls query, which checks that
 * items and stock orgs are chosen and then refreshes the view. The list's data provider, installed
 * in createListDataProvider, drops the platform's rows and calls fillData. fillData runs getData,
 * which builds an item × stock-org table, supply-chain inventory summed per dimension and the
 * active over-sale policies, then joins them with the Algo engine. The item, stock-org and
 * warehouse pickers are narrowed by listeners registered in registerListener.
 */
package kd.occ.ocpos.formplugin.inventory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleOrderItemF7Filter;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 零售门店页面可用库存查询表插件
 *
 */
public class SaleOrderAvaliableInvQueryPlugin extends AbstractListPlugin implements ClickListener, BeforeF7SelectListener, CreateListDataProviderListener, BeforeBindDataListener {

    private static final Log LOG = LogFactory.getLog(SaleOrderAvaliableInvQueryPlugin.class, "ocpos");
    /**
     * Control key of the bill list whose rows are built by the custom data provider, not by the
     * list's own query.
     */
    private static final String AP_BILL_LIST = "billlistap";
    /**
     * Key of the button whose click calls query again.
     */
    private static final String BTN_SEARCH = "search";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 取零售门店id
        FormShowParameter parameter = getView().getFormShowParameter();
        // The caller passes owner (store id), currency, itemIdSet, stockOrgId and warehouseId; a
        // missing key falls back to 0L or null as each getOrDefault shows.
        Map<String, Object> customParams = parameter.getCustomParams();
        // 零售门店id
        Object channelId = customParams.getOrDefault("owner", 0L);
        getModel().setItemValueByID("salechannelid", channelId);
        // The store is read back as a DynamicObject so its sales org can be copied into saleorgid,
        // which the item and stock-org pickers later filter by.
        DynamicObject saleChannel = (DynamicObject) getModel().getValue("salechannelid");
        // 将零售门店的主业务组织取出来给库存组织取数
        long saleOrgId = DynamicObjectUtils.getPkValue(saleChannel, "saleorg");
        getModel().setItemValueByID("saleorgid", saleOrgId);
        // 币别id
        Object currencyId = customParams.getOrDefault("currency", 0L);
        getModel().setItemValueByID("currency", currencyId);
        // 取上游带过来的商品只
        Object itemIds = customParams.getOrDefault("itemIdSet", null);
        // An absent or empty itemIdSet leaves itemids unset; only a JSONArray is copied, so a
        // value of any other type is ignored as well.
        if (ObjectUtils.isEmpty(itemIds)) {
            // 不需要之前已选商品那些
        } else {
            if (itemIds instanceof JSONArray) {
                getModel().setValue("itemids", ((JSONArray) itemIds).toArray());
            }
        }

        // 过滤库存组织
        Object stockOrgId = customParams.getOrDefault("stockOrgId", null);
        if (ObjectUtils.isEmpty(stockOrgId)) {
            // 为空不需要赋来源单据行上已选的库存组织了
        } else {
            // Only a JSONArray or a single numeric id is applied. A stock org id of any other type
            // leaves stockorgs empty.
            if (stockOrgId instanceof JSONArray) {
                getModel().setValue("stockorgs", ((JSONArray) stockOrgId).toArray());
            } else if (stockOrgId instanceof Integer || stockOrgId instanceof Long) {
                getModel().setValue("stockorgs", new Object[] {stockOrgId});
            }
        }
        // 过滤仓库
        Object warehouseId = customParams.getOrDefault("warehouseId", 0L);
        // warehouseId defaults to 0L when absent and is always written into stocks as a
        // one-element array.
        getModel().setValue("stocks", new Object[] {warehouseId});

        // The check reads stockorgs back from the model rather than from the parameter, so a
        // stockOrgId of an unsupported type also skips the automatic query.
        DynamicObjectCollection stockOrgs = (DynamicObjectCollection) getModel().getValue("stockorgs");
        // 库存组织和商品都有值时才查询
        if (CollectionUtils.isEmpty(stockOrgs) || ObjectUtils.isEmpty(itemIds)) {
            return;
        }
        // 查询数据
        query();
    }

    /**
     * 为某些事件注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // These registrations route list loading, the three F7 pickers and the search button into
        // this plugin's handlers.
        super.registerListener(e);
        // BillList加载数据监听
        BillList list = getView().getControl(AP_BILL_LIST);
        list.addCreateListDataProviderListener(this);
        list.addBeforeBindDataListener(this);
        // 商品的F7选择事件
        MulBasedataEdit itemsEdit = getView().getControl("itemids");
        itemsEdit.addBeforeF7SelectListener(this);
        // 库存组织 的F7选择事件
        MulBasedataEdit stockOrgsEdit = getView().getControl("stockorgs");
        stockOrgsEdit.addBeforeF7SelectListener(this);
        // 仓库的F7选择事件
        MulBasedataEdit stocksEdit = getView().getControl("stocks");
        stocksEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_SEARCH);
    }

    /**
     * 商品、库存组织、仓库的F7过滤
     *
     * @param e F7Select事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The property name picks the filter; dataEntity supplies the current store, sales org,
        // currency and selected stock orgs that each filter reads.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String key = e.getProperty().getName();
        switch (key) {
            case "itemids":
                beforeItemsF7(e, dataEntity, key);
                break;
            case "stockorgs":
                beforeStockOrgF7(e, dataEntity);
                break;
            case "stocks":
                beforeStockF7(e, dataEntity);
                break;
            default:
                break;
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        if (StringUtils.equals(ctrl.getKey(), BTN_SEARCH)) {
            // 重新拉取数据
            query();
        }
    }

    /**
     * 自定义下方BillList的数据加载
     *
     * @param e 参数
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        // super.getData is still called so the collection has the list's row type; it is then
        // emptied, so every load rebuilds all rows from fillData, whatever start and limit are.
        ListDataProvider provider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // 清空原有的数据，重新填充
                rows.clear();
                // 填充数据
                SaleOrderAvaliableInvQueryPlugin.this.fillData(rows);
                return rows;
            }
        };
        e.setListDataProvider(provider);
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent e) {
    }

    /**
     * 查询数据
     */
    private void query() {
        // Both the item and the stock-org selections must be non-empty; otherwise a tip is shown
        // and the list is not reloaded.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"itemids");
        if (CollectionUtils.isEmpty(items)) {
            NotificationUtil.showDefaultTipNotify("请先选择商品。", getView());
            return;
        }
        DynamicObjectCollection stockOrgs = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"stockorgs");
        if (CollectionUtils.isEmpty(stockOrgs)) {
            NotificationUtil.showDefaultTipNotify("请先选择库存组织。", getView());
            return;
        }
        // After the checks, the listener is added again and updateView refreshes the page, so the
        // list loads its rows through the provider built in createListDataProvider.
        BillList list = getView().getControl(AP_BILL_LIST);
        list.addCreateListDataProviderListener(this);
        getView().updateView();
    }

    /**
     * 填充数据
     *
     * @param rows 数据
     */
    private void fillData(DynamicObjectCollection rows) {
        // getData returns one map per joined row; when it returns nothing, rows stays empty.
        List<Map<String, Object>> data = this.getData();
        if(CollectionUtils.isEmpty(data)){
            return;
        }
        // Rows are grouped by org, warehouse, item, aux property, inventory status, unit, keeper
        // and owner joined with '_'. One inventory row joined to several over-sale policies
        // therefore falls into a single group.
        Map<String, List<Map<String, Object>>> map = data.stream().collect(Collectors.groupingBy(x -> StringUtils.join(getGroupFields(x), '_')));
        for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {
            List<Map<String, Object>> value = entry.getValue();
            // 按有效日期升序排序，空值排在最后
            int index = 0;
            // Index restarts at 0 for each group, and the group is sorted so a row with no expiry
            // date comes last; for example, dates D2, none, D1 (with D1 before D2) sort to D1, D2,
            // none.
            value.sort(Comparator.comparing(x -> this.getDate(x.get("exparrdate")), Comparator.nullsLast(Date::compareTo)));
            for (Map<String, Object> item : value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("id", index);
                // Ids go through getLongValue, so Integer, Long or numeric-string values all
                // become Long; a missing key gives 0.
                row.set("itemid_id", this.getLongValue(item.getOrDefault("itemid", 0L)));
                row.set("materialid_id",this.getLongValue(item.getOrDefault("material", 0L)));
                row.set("auxptyid_id",this.getLongValue(item.getOrDefault("auxpty", 0L)));
                row.set("invtypeid_id",this.getLongValue(item.getOrDefault("invtype", 0L)));
                row.set("stockorgid_id",this.getLongValue(item.getOrDefault("org", 0L)));
                row.set("warehouseid_id", this.getLongValue(item.getOrDefault("warehouse", 0L)));
                row.set("unitid_id", this.getLongValue(item.getOrDefault("unit", 0L)));
                // 库存数量只记在每组第一行，其余行为0
                Date date = this.getDate(item.get("exparrdate"));
                BigDecimal qty, reserveQty, avbQty;
                // Each row of a group repeats the same summed inventory, so only the first row
                // (the earliest expiry) carries qty, reserveqty and avbqty. A group of three rows
                // with qty 10 shows 10, 0, 0, and the column total stays 10. canoversaleqty stays
                // on every row.
                if (index == 0) {
                    qty = BigDecimalUtil.toBigDecimal(item.getOrDefault("qty", BigDecimal.ZERO));
                    reserveQty = BigDecimalUtil.toBigDecimal(item.getOrDefault("reserveqty", BigDecimal.ZERO));
                    // The source column is avbbqty, and it is written to the list's avbqty field.
                    avbQty = BigDecimalUtil.toBigDecimal(item.getOrDefault("avbbqty", BigDecimal.ZERO));
                } else {
                    qty = BigDecimal.ZERO;
                    reserveQty = BigDecimal.ZERO;
                    avbQty = BigDecimal.ZERO;
                }
                row.set("qty", qty);
                row.set("reserveqty", reserveQty);
                row.set("avbqty", avbQty);
                row.set("canoversaleqty", BigDecimalUtil.toBigDecimal(item.getOrDefault("canoversaleqty", BigDecimal.ZERO)));
                row.set("exparrdate", date);
                // keepertype and ownertype default to bos_org when the key is absent.
                row.set("keepertype", String.valueOf(item.getOrDefault("keepertype", "bos_org")));
                row.set("keeper_id", this.getLongValue(item.getOrDefault("keeper", 0L)));
                row.set("ownertype", String.valueOf(item.getOrDefault("ownertype", "bos_org")));
                row.set("owner_id", this.getLongValue(item.getOrDefault("owner", 0L)));
                // loadRefence loads the base data referenced by the *_id values just set, so the
                // row holds full referenced objects and not only ids.
                BusinessDataServiceHelper.loadRefence(new Object[]{row}, rows.getDynamicObjectType());
                // Because index restarts for each group, each group's rows are inserted from
                // position 0. Groups A then B give [B0, B1, A0, A1], so each group stays together
                // and in date order.
                rows.add(index, row);
                index++;
            }
        }
    }


    /**
     * 商品选择的F7过滤
     *
     */
    private void beforeItemsF7(BeforeF7SelectEvent e, DynamicObject dataEntity, String key) {
        // The store and the currency must both be set; a zero id cancels the picker with a tip. A
        // zero sales org is passed on unchecked, together with goodsid and fixed false and 0L
        // arguments.
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "saleorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salechannelid");
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currency");
        if (branchId == 0 || currencyId == 0) {
            NotificationUtil.showDefaultTipNotify("销售门店或结算币别信息异常。", getView());
            e.setCancel(true);
            return;
        }
        long goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
        SaleOrderItemF7Filter.beforeItemF7Filter(e, getView(), orgId, branchId, currencyId, key, false, 0L, 0L, goodsId);
    }

    /**
     * 库存组织F7过滤
     *
     */
    private void beforeStockOrgF7(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        long saleOrgId = DynamicObjectUtils.getPkValue(dataEntity, "saleorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salechannelid");
        // The stock orgs on offer depend on the inventory query range system parameter for this
        // sales org and store; F7Util turns that range into the list filter.
        String invQueryRange = SystemParamUtil.getInvQueryRange(saleOrgId, branchId);
        QFilter filter = F7Util.getStockOrgFilter(saleOrgId, invQueryRange);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /***
     * 仓库F7过滤
     */
    private void beforeStockF7(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        // Warehouses are limited to the ids that the supply-chain IWareHouseService returns for
        // the selected stock orgs. With no stock org chosen, the picker is cancelled with a tip.
        DynamicObjectCollection stockOrgs = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"stockorgs");
        List<Long> stockOrgIds = MultiBaseDataUtil.getMultiF7PKValueList(stockOrgs);
        if (CollectionUtils.isEmpty(stockOrgIds)) {
            NotificationUtil.showDefaultTipNotify("请先录入库存组织信息。", getView());
            e.setCancel(true);
            return;
        }
        List<Long> lstStockId = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "IWareHouseService", "getAllSetupWarehouseIDs", new Object[] {stockOrgIds});
        QFilter filter = new QFilter("id", "in", lstStockId);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * 店铺范围
     *
     * @param branchId 门店id
     * @return QFilter
     */
    private QFilter getPolicyBranchFilter(long branchId) {
        // Matches policies whose shopscope is "0" or whose shop entries list this store;
        // getOverSalePolicyData ANDs it with its other conditions.
        QFilter filter = new QFilter("shopscope", "=", "0");
        filter.or("shopscopeentity.shopid.id", "=", branchId);
        return filter;
    }

    /**
     * 第一步：获取基础信息
     *
     * @param dataEntity 页面数据
     * @return 基础信息
     */
    private DataSet getBaseData(DynamicObject dataEntity) {
        // Step one yields one (org, itemid, material) row per distinct item and stock org, so 2
        // items and 3 stock orgs give 6 rows. An empty item set gives an empty dataset.
        DataSetBuilder dataSetBuilder = this.buildBaseDataSet();
        // 商品集合
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"itemids");
        Set<DynamicObject> itemSet = items.stream().map(x -> DynamicObjectUtils.getDynamicObject(x, "fbasedataid")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(itemSet)) {
            // 都没选出来什么
            return dataSetBuilder.build();
        }
        // 库存组织
        DynamicObjectCollection stockOrgs = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"stockorgs");
        List<Long> stockOrgIds = MultiBaseDataUtil.getMultiF7PKValueList(stockOrgs);
        // 放到表里
        for (DynamicObject item : itemSet) {
            for (Long stockOrgId : stockOrgIds) {
                // Values are appended in buildBaseDataSet's column order (org, itemid, material),
                // so the two must change together.
                dataSetBuilder.append(new Object[] {stockOrgId, DynamicObjectUtils.getPkValue(item), DynamicObjectUtils.getPkValue(item, "material")});
            }
        }
        return dataSetBuilder.build();
    }

    /**
     * 第三步：获取超卖政策信息
     *
     * @param dataEntity 页面数据
     * @return 超卖政策信息
     */
    private DataSet getOverSalePolicyData(DynamicObject dataEntity) {
        // 关键字段
        String selectFields = "id, resoustockid.stockorg.id as org, resoustockid.stock.id as warehouse, policyentity.material.id as material, policyentity.unit.id as unit, policyentity.invtype.id as invtype, policyentity.exparrdate as exparrdate, policyentity.canoversaleqty as canoversaleqty";
        // A policy must pass the common status filter and cover this store, with oversaletype "1".
        // Its entry must be controlled, enabled and current, with begindt ≤ now ≤ enddt. Entry
        // fields are selected, so each matching entry row comes back as its own record.
        QFilter filter = F7Utils.getCommonStatusFilter();
        // 店铺范围 0/1
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salechannelid");
        filter.and(this.getPolicyBranchFilter(branchId));
        // 超卖类型
        filter.and("oversaletype", "=", "1");
        // 是否控制库存
        filter.and("policyentity.iscontrol", "=", Boolean.TRUE);
        // 行状态
        filter.and("policyentity.rowenable", "=", "1");
        // 开始时间小于等于当前时间
        filter.and("policyentity.begindt", "<=", TimeServiceHelper.now());
        // 截止时间大于等于当前时间
        filter.and("policyentity.enddt", ">=", TimeServiceHelper.now());
        // Results are ordered by exparrdate, but fillData sorts each group again after grouping.
        return QueryServiceHelper.queryDataSet("OverSaleData", "ococic_oversalepolicy", selectFields, filter.toArray(),
            "policyentity.exparrdate");
    }

    /**
     * 第二步：获取可用库存信息
     *
     * @param dataEntity 页面数据
     * @return 可用库存信息
     */
    private DataSet getAvailableInvData(DynamicObject dataEntity) {
        // Step two: the raw rows returned by the inventory service are summed per dimension; when
        // the service returns nothing, the dataset is empty.
        DataSetBuilder dataSetBuilder = this.buildAvailableInvDataSet();
        // 查询供应链可用库存数据
        List<Map<String, Object>> availableInvData = this.queryAvailableInventory(dataEntity);
        if (CollectionUtils.isEmpty(availableInvData)) {
            return dataSetBuilder.build();
        }
        // 按照各组织、仓库、商品、属性、库存状态、基本单位、存货方、货主方维度分组，汇总数量、可用数量、锁库存数量字段
        Map<String, List<Map<String, Object>>> availableInvMap = availableInvData.stream().collect(Collectors.groupingBy(x -> StringUtils.join(this.getAvaGroupFields(x), '_')));
        for (Map.Entry<String, List<Map<String, Object>>> availableInvEntry : availableInvMap.entrySet()) {
            List<Map<String, Object>> value = availableInvEntry.getValue();
            Map<String, Object> availableInvItem = value.get(0);
            // Sums pass through double: two rows with qty 5 and 3 give BigDecimal.valueOf(8.0).
            // All other columns come from the group's first row, since they are the grouping keys.
            BigDecimal sumQty = BigDecimal.valueOf(value.stream().mapToDouble(x -> Double.parseDouble(x.get("qty").toString())).sum());
            BigDecimal sumAvbQty = BigDecimal.valueOf(value.stream().mapToDouble(x -> Double.parseDouble(x.get("avbbqty").toString())).sum());
            BigDecimal sumReserveQty = BigDecimal.valueOf(value.stream().mapToDouble(x -> Double.parseDouble(x.get("reserveqty").toString())).sum());
            // The append order must match buildAvailableInvDataSet's columns, ending with qty,
            // avbbqty, reserveqty.
            dataSetBuilder.append(new Object[] {availableInvItem.get("org"), availableInvItem.get("warehouse"), availableInvItem.get("material"), availableInvItem.get("auxpty"),
                availableInvItem.get("invtype"), availableInvItem.get("unit"), availableInvItem.get("keepertype"), availableInvItem.get("keeper"), availableInvItem.get("ownertype"),
                availableInvItem.get("owner"), sumQty, sumAvbQty, sumReserveQty});
        }
        return dataSetBuilder.build();
    }

    /**
     * 可用库存构建表
     *
     * @return 构建
     */
    private DataSetBuilder buildAvailableInvDataSet() {
        // Column names here are the names the joins in getData use, so org, warehouse, material,
        // invtype and unit must keep these names.
        List<Field> fieldList = new ArrayList();
        fieldList.add(new Field("org", DataType.LongType));
        fieldList.add(new Field("warehouse", DataType.LongType));
        fieldList.add(new Field("material", DataType.LongType));
        fieldList.add(new Field("auxpty", DataType.LongType));
        fieldList.add(new Field("invtype", DataType.LongType));
        fieldList.add(new Field("unit", DataType.LongType));
        fieldList.add(new Field("keepertype", DataType.StringType));
        fieldList.add(new Field("keeper", DataType.LongType));
        fieldList.add(new Field("ownertype", DataType.StringType));
        fieldList.add(new Field("owner", DataType.LongType));
        fieldList.add(new Field("qty", DataType.BigDecimalType));
        fieldList.add(new Field("avbbqty", DataType.BigDecimalType));
        fieldList.add(new Field("reserveqty", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        return Algo.create("invAccQueryData").createDataSetBuilder(rowMeta);
    }

    /**
     * 基础数据构建DataSet
     *
     * @return 表
     */
    private DataSetBuilder buildBaseDataSet() {
        // Schema for step one's rows, matched by name against the inventory columns in the first
        // join.
        List<Field> fieldList = new ArrayList();
        fieldList.add(new Field("org", DataType.LongType));
        fieldList.add(new Field("itemid", DataType.LongType));
        fieldList.add(new Field("material", DataType.LongType));
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        return Algo.create("baseData").createDataSetBuilder(rowMeta);
    }

    /**
     * Step four's rightJoin keeps every inventory row and takes itemid from the base rows with the
     * same material and org; an inventory row with no base match gets a null itemid. Step five's
     * leftJoin keeps every row even without a policy, leaving exparrdate and canoversaleqty null.
     */
    private List<Map<String, Object>> getData() {
        // 页面数据
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 1.获取选择的商品、库存组织数据，按照各组织-商品维度组织明细数据。
        DataSet baseData = this.getBaseData(dataEntity);
        // 2.调用供应链可用库存接口，返回各可用库存数据。
        // 注意：无论有无参数，都要调。
        DataSet availableInvData = this.getAvailableInvData(dataEntity);
        // 3.查询有效且控制库存、店铺范围包含当前零售门店的超卖政策。
        DataSet overSalePolicyData = this.getOverSalePolicyData(dataEntity);
        // 4.按物料、库存组织关联基础数据与可用库存
        DataSet matchInvData = baseData.rightJoin(availableInvData).on("material", "material").on("org", "org")
            .select(this.getSelectFieldsAboutBase(), this.getSelectFieldsAboutInv()).finish();
        // 5.按物料、库存组织、仓库、库存状态、基本单位关联超卖政策
        DataSet matchData = matchInvData.leftJoin(overSalePolicyData).on("material", "material")
            .on("org", "org").on("warehouse", "warehouse").on("invtype", "invtype").on("unit", "unit")
            .select(this.getSelectFields(), this.getSelectFieldsAboutOverSale()).finish();
        // Each joined row becomes a HashMap keyed by output field name: getSelectFields' columns
        // plus exparrdate and canoversaleqty.
        if (matchData != null) {
            // 输出列
            String[] fieldNames = matchData.getRowMeta().getFieldNames();
            // 输出行
            List<Map<String, Object>> list = new ArrayList<>(0);
            while (matchData.hasNext()) {
                // 行
                Row row = matchData.next();
                // 行数据
                Map<String, Object> map = new HashMap<>(16);
                for (String fieldName : fieldNames) {
                    map.put(fieldName, row.get(fieldName));
                }
                list.add(map);
            }
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * 查询可用库存数量接口 各库存组织、仓库、商品、属性、基本单位、库存状态、存货方、货主方维度的，即时库存的数量、可用库存数量、锁库存数量；
     *
     * @param dataEntity 页面数据
     * @return 调用接口返回的数据
     */
    private List<Map<String, Object>> queryAvailableInventory(DynamicObject dataEntity) {
        // Builds {"data": {"org": {"id": [...]}, "warehouse": {"id": [...]}, "material": {"id":
        // [...]}}}; warehouse is left out when no warehouse is chosen.
        LinkedHashMap<String, Object> paramData = new LinkedHashMap<>(3);
        LinkedHashMap<String, Object> stockOrgData = new LinkedHashMap<>(1);
        // 库存组织
        DynamicObjectCollection stockOrgs = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"stockorgs");
        // Ids come from each multi-basedata entry's fbasedataid; the Set removes duplicates.
        Set<Long> stockOrgIds = stockOrgs.stream().map(x -> DynamicObjectUtils.getPkValue(x, "fbasedataid")).collect(Collectors.toSet());
        stockOrgData.put("id", stockOrgIds);
        paramData.put("org", stockOrgData);
        // 仓库，没有就不传了
        LinkedHashMap<String, Object> stockData = new LinkedHashMap<>(1);
        DynamicObjectCollection stocks = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"stocks");
        Set<Long> stockIds = stocks.stream().map(x -> DynamicObjectUtils.getPkValue(x, "fbasedataid")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(stockIds)) {
        } else {
            stockData.put("id", stockIds);
            paramData.put("warehouse", stockData);
        }
        // 商品/编码
        LinkedHashMap<String, Object> itemsData = new LinkedHashMap<>(1);
        DynamicObjectCollection items = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"itemids");
        // Items are turned into their material ids, because the service filters by material;
        // several items that share a material give one id.
        Set<Long> materialIds = items.stream().map(x -> DynamicObjectUtils.getPkValue(DynamicObjectUtils.getDynamicObject(x, "fbasedataid"), "material")).collect(Collectors.toSet());
        itemsData.put("id", materialIds);
        paramData.put("material", itemsData);
        Map<String, Object> params = new HashMap<>(1);
        params.put("data", paramData);
        // The request and the response are both logged as JSON at info level.
        LOG.info("供应链库存传参：" + JSONObject.toJSONString(params));
        List<Map<String, Object>> invAccQueryDataList =
            (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvAccQueryService", "invAccQueryExtForInner", new Object[] {params});
        LOG.info("供应链库存回参：" + JSONObject.toJSONString(invAccQueryDataList));
        return invAccQueryDataList;
    }

    /**
     * 根据组织、仓库、商品、属性、基本单位、库存状态、存货方、货主方维度分组
     *
     * @param data data
     * @return Object[]
     */
    private Object[] getGroupFields(Map<String, Object> data) {
        // Grouping for display uses itemid, so two items with the same material stay in separate
        // groups.
        return new Object[] {data.get("org"), data.get("warehouse"), data.get("itemid"), data.get("auxpty"), data.get("invtype"),
            data.get("unit"), data.get("keepertype"), data.get("keeper"), data.get("ownertype"), data.get("owner")};
    }

    /**
     * 根据组织、仓库、商品、属性、基本单位、库存状态、存货方、货主方维度分组(可用库存)
     *
     * @param data data
     * @return Object[]
     */
    private Object[] getAvaGroupFields(Map<String, Object> data) {
        // Grouping for the sums uses material, because the rows from the inventory service are
        // keyed by material.
        return new Object[] {data.get("org"), data.get("warehouse"), data.get("material"), data.get("auxpty"), data.get("invtype"),
            data.get("unit"), data.get("keepertype"), data.get("keeper"), data.get("ownertype"), data.get("owner")};
    }

    /**
     * 查询基础表字段
     *
     * @return 字段
     */
    private String[] getSelectFieldsAboutBase() {
        // itemid is the only column taken from the base side of the first join.
        return new String[] {"itemid"};
    }

    /**
     * 查询可用库存字段
     *
     * @return 字段
     */
    private String[] getSelectFieldsAboutInv() {
        return new String[] {"org", "warehouse", "material", "auxpty", "invtype", "unit", "keepertype", "keeper", "ownertype", "owner",
            "qty", "avbbqty", "reserveqty"};
    }

    /**
     * 需要展示的字段
     *
     * @return 字段
     */
    private String[] getSelectFields() {
        // Left-side columns for the policy join: itemid followed by every inventory column, in
        // that order.
        List<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(this.getSelectFieldsAboutBase()));
        list.addAll(Arrays.asList(this.getSelectFieldsAboutInv()));
        return list.toArray(new String[0]);
    }

    /**
     * 查询超卖字段
     *
     * @return 字段
     */
    private String[] getSelectFieldsAboutOverSale() {
        // Policy columns added to each row by the left join.
        return new String[] {"exparrdate", "canoversaleqty"};
    }

    private Date getDate(Object data) {
        // Null or empty input returns null, which the sort in fillData places last; any other
        // value is parsed from its string form by DateUtil.getDateFormat.
        if (ObjectUtils.isEmpty(data)) {
            return null;
        }
        return DateUtil.getDateFormat(String.valueOf(data));
    }

    private Long getLongValue(Object data) {
        // The value is parsed through its string form, so 5, 5L and "5" all give 5L; text that is
        // not numeric makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(String.valueOf(data));
    }
}
