/*
 * Drives a storefront product result page: it gathers item lists by keyword, category, brand or
 * label, fills the brand picker and the goods entry, and handles price sorting, brand picks, the
 * filter popup and item clicks. initView runs a first unpaged query, builds brand options from it
 * and stores the list in a distributed cache under a key ending in the uuid page parameter.
 * afterBindData then reuses that cached list instead of querying again, and removes the entry. The
 * form fields keyword, class, brand, label, maxprice, minprice, customerid and isreverse hold the
 * current criteria between events, so the search handlers rebuild their queries from them. Every
 * list reaches the screen through showItemList, which switches between the list panel and the
 * empty panel and rewrites the goods entry rows.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.control.controls.Option;
import kd.occ.ocepfp.core.form.control.controls.Select;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SearchEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.common.util.JsonUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

public class PosBrandSelectPlugin extends ExtBillViewPlugin {

    private  final static int MIN_CLICK_DELAY_TIME = 2000;

    /**
     * Shared cache region used only to pass the item list from initView to afterBindData; entries
     * are keyed by itemListCacheKey plus the uuid page parameter, so each opened page instance has
     * its own slot.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ocpos-olstore-cache");
    /**
     * Key prefix for the cached item list; the uuid custom parameter is appended on both write and
     * read, so both events must see the same uuid for the cached list to be found.
     */
    private final static String itemListCacheKey = "initview_itemList";
    /**
     * Name of the goods entry collection whose rows updateItemList deletes and adds and whose rows
     * onClick reads.
     */
    private final static String itementrys = "goodslist";

    @Override
    public  DynamicObject onDataLoad(LoadDataEvent event) {
        return super.onDataLoad(event);
    }

    private static final Log log = LogFactory.getLog(PosBrandSelectPlugin.class);

    @Override
    public void afterBindData(LoadDataEvent event) {
        // Start time for the elapsed-millisecond log lines; it is reset before each timed query
        // below.
        long start = System.currentTimeMillis();
        int page = event.getPage();
        int pageSize = event.getPageSize();
        // Stays empty, so the filter branch queries with an empty keyword and writes an empty
        // keyword back to the form.
        String keywordFromStorage = "";
        String maxprice = "";
        String minprice = "";
        String filter_brand = "";
        String filter_label = "";
        String filter_class = "";
        DynamicObject olstoreConfig = OlstoreConfigHelper.getOlstoreConfig();
        // The query search panel is shown only when a store config exists and its issearch flag is
        // true; a missing config hides it.
        if (olstoreConfig != null && olstoreConfig.getBoolean("issearch")) {
            ((ExtBillView) view).hide("querysearchpanel", false);
        } else {
            ((ExtBillView) view).hide("querysearchpanel", true);
        }
        String queryId = event.getCustomParam().getString("queryId");
        String uuid = event.getCustomParam().getString("uuid");
        JSONObject storeJson = OlstoreUtil.getCurrentStore(event);
        // A current store takes precedence; only without one does the customerid page parameter
        // apply, and it is written to the form only when present, so later search handlers can
        // fall back to it.
        String customerId = storeJson != null ? storeJson.getString("id") : event.getCustomParam().getString("customerid");

        if(StringUtil.isNotNull(customerId)){
            ((BillFormData)this.billData).updateValue("customerid", customerId);
        }

        String type = event.getCustomParam().getString("type");
        ((BillFormData)this.billData).updateValue("type", type);
        String keywordFromParam = event.getCustomParam().getString("keyword");
        // May be null when initView found no items or the cached entry has timed out; every branch
        // below then runs its own paged query instead.
        String itemListStr = CACHE.get(itemListCacheKey + uuid);
        String l1 = event.getCustomParam().getString("l1");
        String l2 = event.getCustomParam().getString("l2");
        String l3 = event.getCustomParam().getString("l3");
        //条件筛选弹窗回传的参数
        Boolean isFilter = false;
        // Filter choices returned by the filter popup arrive through local storage; the value "{}"
        // is what clearLocalStorage writes, so it counts as no filter and isFilter stays false.
        if (event.getLocalStorage().containsKey("filterinfo")) {
            //筛选框选择的筛选参数
            String filterInfo = event.getLocalStorage().getString("filterinfo");
            if (StringUtil.isNotNull(filterInfo) && !"{}".equals(filterInfo)) {
                isFilter = true;
                JSONObject filterJson = JsonUtil.fromJson(filterInfo,JSONObject.class);
                maxprice = filterJson.getString("maxprice");
                minprice = filterJson.getString("minprice");
                filter_brand = filterJson.getString("filter_brand");
                filter_label = filterJson.getString("filter_label");
                filter_class = filterJson.getString("filter_class");
            }
        }
        // Preselects the brand picker: a brand chosen in the filter wins, otherwise l3 is used
        // only when the page was opened by brand.
        if (StringUtil.isNotNull(filter_brand)) {
            ((BillFormData)this.billData).updateValue("brandlist", filter_brand);
        } else {
            if ("brand".equals(type) && StringUtil.isNotNull(l3)) {
                ((BillFormData)this.billData).updateValue("brandlist", l3);
            }
        }
        log.info("商城耗时统计3 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
        // Three mutually exclusive paths: a keyword parameter means a search result page,
        // otherwise a non-empty filter means a filtered listing, otherwise the page lists by
        // category, brand or label through queryItemList.
        if (StringUtil.isNotNull(keywordFromParam)) {
            start = System.currentTimeMillis();
            String[] classArr = null;
            // Filter classes are a comma-separated string; without one, classArr stays null and
            // the query is not limited by category.
            if (StringUtil.isNotNull(filter_class)) {
                classArr = string2StringArr(filter_class);
            }
            JSONArray itemList;
            // The cached list from initView is used as is, so on that first load the page,
            // pageSize, filter and price arguments have no effect on what is shown.
            if(StringUtil.isNotNull(itemListStr)){
                itemList = JSONArray.parseArray(itemListStr);
            }else{
                //进入搜索结果页面方式1：搜索跳转进入  || 进入搜索结果页面方式2：履约网点
                itemList = OlstoreItemHelper.getItemList(
                        customerId,
                        keywordFromParam,
                        classArr,
                        "",
                        String.valueOf(page),
                        String.valueOf(pageSize),
                        OlstoreUtil.buildItemParamAppendStr(),
                        toList(filter_brand),
                        toList(filter_label),
                        minprice,
                        maxprice);
            }
            log.info("商城耗时统计4 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
            showItemList(itemList);
            ((BillFormData)this.billData).updateValue("maxprice", maxprice);
            ((BillFormData)this.billData).updateValue("minprice", minprice);
            ((BillFormData)this.billData).updateValue("search", keywordFromParam);
            ((BillFormData)this.billData).updateValue("keyword", keywordFromParam);
            ((BillFormData)this.billData).updateValue("brand", filter_brand);
            ((BillFormData)this.billData).updateValue("label", filter_label);
            ((BillFormData)this.billData).updateValue("class", filter_class);
        } else if(isFilter){
            start = System.currentTimeMillis();
            // A category chosen in the filter replaces the l1 parameter; with no filter class the
            // query stays limited to l1.
            String classQuery = filter_class;
            if (!StringUtil.isNotNull(filter_class)) {
                classQuery = l1;
            }
            String[] classArr = null;
            if (StringUtil.isNotNull(classQuery)) {
                classArr = string2StringArr(classQuery);
            }
            JSONArray itemList;
            if(StringUtil.isNotNull(itemListStr)){
                itemList = JSONArray.parseArray(itemListStr);
            }else{
                //进入搜索结果页面方式1：搜索跳转进入  || 进入搜索结果页面方式2：履约网点,按商品分类搜索
                itemList = OlstoreItemHelper.getItemList(
                        customerId,
                        keywordFromStorage,
                        classArr,
                        "",
                        String.valueOf(page),
                        String.valueOf(pageSize),
                        OlstoreUtil.buildItemParamAppendStr(),
                        toList(filter_brand),
                        toList(filter_label),
                        minprice,
                        maxprice);
            }
            log.info("商城耗时统计5 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
            showItemList(itemList);
            ((BillFormData)this.billData).updateValue("keyword", keywordFromStorage);
            ((BillFormData)this.billData).updateValue("maxprice", maxprice);
            ((BillFormData)this.billData).updateValue("minprice", minprice);
            ((BillFormData)this.billData).updateValue("brand", filter_brand);
            ((BillFormData)this.billData).updateValue("label", filter_label);
            ((BillFormData)this.billData).updateValue("class", filter_class);
        } else {
            // With both l2 and l3 present, l3 is the chosen brand, label or sub-category for the
            // matching type and l1 is kept as the category; with only l2, just l1 is recorded as
            // the class.
            if (StringUtil.isNotNull(l3) && StringUtil.isNotNull(l2)) {
                if ("brand".equals(type)) {
                    ((BillFormData)this.billData).updateValue("brand", l3);
                    ((BillFormData)this.billData).updateValue("class", l1);
                } else if ("label".equals(type)) {
                    ((BillFormData)this.billData).updateValue("label", l3);
                    ((BillFormData)this.billData).updateValue("class", l1);
                } else if ("class".equals(type)) {
                    ((BillFormData)this.billData).updateValue("class", l3);
                }
            } else if (StringUtil.isNotNull(l2)) {
                ((BillFormData)this.billData).updateValue("class", l1);
            }
            start = System.currentTimeMillis();
            // Uses queryId as the brand, label or category id depending on type; see
            // queryItemList.
            queryItemList(customerId,event.getPage(),event.getPageSize(),keywordFromParam,type,queryId,l1, itemListStr);
            log.info("商城耗时统计6 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
        }
        // Resetting filterinfo to "{}" and dropping the cached list keep a later reload from
        // reapplying this filter or showing a stale list.
        clearLocalStorage();
        CACHE.remove(itemListCacheKey + uuid);
        super.afterBindData(event);
    }

    @Override
    public boolean initView(InitViewEvent event) {
        // Resolves the customer the same way as afterBindData, so both queries run for the same
        // customer.
        JSONObject storeJson = OlstoreUtil.getCurrentStore(event);
        String customerId = null;
        if(storeJson!=null){
            customerId = storeJson.getString("id");
        }else{
            customerId = event.getCustomParam().getString("customerid");
        }
        String type = event.getCustomParam().getString("type");

        String keyword = event.getCustomParam().getString("keyword");
        String uuid = event.getCustomParam().getString("uuid");
        String l1 = event.getCustomParam().getString("l1");
        String l2 = event.getCustomParam().getString("l2");
        String l3 = event.getCustomParam().getString("l3");

        log.info("商品搜索列表，initView：customerId："+customerId+",keyword:"+keyword+":l1"+l1);
        Select brandlist = (Select) ((ExtBillView)this.getView()).getControl("brandlist");
        // A keyword search ignores l1 to l3; the l1 branch runs only when no keyword is given, and
        // with neither, no query runs and the brand picker stays empty.
        if (StringUtil.isNotNull(keyword)){
            //搜索直接跳转进入，未选择分类
            JSONArray itemList = OlstoreItemHelper.getItemList(customerId,keyword,null,"",null,null,null,null,null,null,null);
            if (itemList != null && itemList.size() > 0){
                // Cached with a timeout of 60 for afterBindData of the same page load, which
                // removes the entry after use.
                CACHE.put(itemListCacheKey + uuid, JSONObject.toJSONString(itemList),60);
                List<JSONObject> itemLists = itemList.toJavaList(JSONObject.class);
                // Keeps only items that carry a brand id; comparing this list's size with the full
                // list later shows whether any item has no brand.
                List<JSONObject> itemBrandList = itemLists.stream().filter(obj -> StringUtil.isNotNull(obj.getString("itembrands.id"))).collect(Collectors.toList());
                // 去重
                List<JSONObject> itemBrandListDis = itemBrandList.stream().collect(
                        Collectors.collectingAndThen(
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(r -> r.getLong("itembrands.id")))), ArrayList::new));
                if(itemBrandListDis != null && itemBrandListDis.size() > 0){
                    for(JSONObject brand : itemBrandListDis){
                        Option option = new Option();
                        option.setId(brand.getString("itembrands.id"));
                        option.setValue(brand.getString("itembrands.id"));
                        option.setName(brand.getString("itembrands.name"));
                        brandlist.addChild(option);
                    }
                }
                // An extra option with id "0" named 其他 is added whenever some items lack a brand
                // id; e.g. 4 items of which 3 have brands give 4 != 3, so the option is added.
                if((itemLists != null && itemBrandList != null && itemLists.size() != itemBrandList.size()) || itemBrandList == null){
                    Option option = new Option();
                    option.setId("0");
                    option.setValue("0");
                    option.setName("其他");
                    brandlist.addChild(option);
                }
            }
        }else if(StringUtil.isNotNull(l1)){
            // Empty lists are passed when no brand or label is chosen, so the query is not limited
            // by brand or label.
            List brandList = new ArrayList(1);
            List labelList = new ArrayList(1);

            // For class navigation the deepest given level becomes the category: with l1=A, l2=B,
            // l3=C the query uses C; with l3 missing it uses l2, even when l2 is empty too.
            if ("class".equals(type)) {
                if(StringUtil.isNotNull(l2) && StringUtil.isNotNull(l3)){
                    l1 = l3;
                }else{
                    l1 = l2;
                }
            } else if("brand".equals(type)){
                // Any type other than class or brand is handled as label, with l3 as the label id.
                if(StringUtil.isNotNull(l3)) {
                    brandList = new ArrayList(1);
                    brandList.add(l3);
                }
            }else{
                if(StringUtil.isNotNull(l3)) {
                    labelList = new ArrayList(1);
                    labelList.add(l3);
                }
            }

            // Unpaged query limited to the single category l1 plus the optional brand or label,
            // giving the full set from which brand options are built.
            JSONArray itemList = OlstoreItemHelper.getItemList(customerId,null,new String[]{l1},"",null,null,null,brandList,labelList,null,null);
            if (itemList != null && itemList.size() > 0){
                // Same caching, brand collection and 其他 rule as the keyword branch above.
                CACHE.put(itemListCacheKey + uuid, JSONObject.toJSONString(itemList),60);
                List<JSONObject> itemLists = itemList.toJavaList(JSONObject.class);
                List<JSONObject> itemBrandList = itemLists.stream().filter(obj -> StringUtil.isNotNull(obj.getString("itembrands.id"))).collect(Collectors.toList());
                // 去重
                List<JSONObject> itemBrandListDis = itemBrandList.stream().collect(
                        Collectors.collectingAndThen(
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(r -> r.getLong("itembrands.id")))), ArrayList::new));
                if(itemBrandListDis != null && itemBrandListDis.size() > 0){
                    for(JSONObject brand : itemBrandListDis){
                        Option option = new Option();
                        option.setId(brand.getString("itembrands.id"));
                        option.setValue(brand.getString("itembrands.id"));
                        option.setName(brand.getString("itembrands.name"));
                        brandlist.addChild(option);
                    }
                }
                if((itemLists != null && itemBrandList != null && itemLists.size() != itemBrandList.size()) || itemBrandList == null){
                    Option option = new Option();
                    option.setId("0");
                    option.setValue("0");
                    option.setName("其他");
                    brandlist.addChild(option);
                }
            }
        }
        // Always true, whether or not a query ran.
        return true;
    }

    @Override
    public void onSearch(SearchEvent event) {
        // Customer lookup order: current store, then the customerid page parameter, then the value
        // afterBindData stored on the form.
        super.onSearch(event);
        JSONObject storeJson = OlstoreUtil.getCurrentStore(event);
        String customerId = null;
        if(storeJson!=null){
            customerId = storeJson.getString("id");
        }else{
            customerId = event.getCustomParam().getString("customerid");
        }
        if(StringUtils.isEmpty(customerId)){
            customerId = ((BillFormData)this.billData).getString("customerid");
        }
        // Assumes the event parameters carry a filter map whose searchstatus is a non-empty list;
        // a missing map or empty list makes these casts or get(0) throw.
        String searchStatus = (String) ((ArrayList)((Map)event.getEventParam().get("filter")).get("searchstatus")).get(0);
        // A sorts by price, C opens the filter popup, and any other status value is taken as the
        // id of the chosen brand.
        if("A".equals(searchStatus)){
            //价格
            orderByPrice(event,customerId);
        }else if("C".equals(searchStatus)){
            //筛选
            showFilterPage(event,customerId);
        }else{
            //品牌
            filterByBrand(searchStatus, event,customerId);
        }
    }

    private void updateItemList(JSONArray itemList) {
        // Replaces the whole entry rather than appending, so each query result fully replaces what
        // was shown.
        DynamicObjectCollection goodslist = ((DynamicObjectCollection) ((BillFormData) this.billData).get(itementrys));
        int size = goodslist.size();
        if (size > 0) {
            // Rows are deleted from the last index down so each index still points at an existing
            // row; deleting upward would skip rows as later rows shift down.
            for (int i = size - 1; i >= 0; i--) {
                ((BillFormData) this.billData).delEntryRow(itementrys, i);
            }
        }
        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                JSONObject item = itemList.getJSONObject(i);
                DynamicObject dataObject = ((BillFormData)this.getBillData()).createNewEntryDynamicObject(itementrys);
                dataObject.set("id", item.getString("itemid"));
                // Prefixes the stored picture path with the file server URL so the thumbnail is a
                // full address.
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + item.get("thumbnail"));
                dataObject.set("itemname", item.get("itemname"));
                dataObject.set("spuid", item.get("spuid"));
                dataObject.set("auxptyid", item.get("auxptyid"));
                // The item's memberprice is shown in the entry's minmemberprice column.
                dataObject.set("minmemberprice", item.getBigDecimal("memberprice"));
                dataObject.set("shorttitle", item.getString("shorttitle"));
                dataObject.set("barcodeid", item.getString("barcodeid"));
                ((BillFormData) this.billData).addEntryRow(itementrys, dataObject);
            }
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "itempanel":
                // The clicked row supplies the ids passed to the item detail page; String.valueOf
                // turns a missing value into the text "null".
                DynamicObject entryRowData = ((BillFormData)this.getBillData()).getEntryRowData(itementrys, event.getCurrentRow());
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_itemdetails");
                openParam.addCustomParam("itemid", String.valueOf((Object) entryRowData.get("id")));
                openParam.addCustomParam("spuid", String.valueOf((Object) entryRowData.get("spuid")));
                openParam.addCustomParam("auxptyid", String.valueOf((Object) entryRowData.get("auxptyid")));
                openParam.addCustomParam("barcodeid", String.valueOf((Object) entryRowData.get("barcodeid")));
                // Tells the detail page which view opened it.
                openParam.addCustomParam("sourceviewid", "ocpos_brand_select");
                ((ExtBillView)this.getView()).showView(openParam);
                break;
            // All three search controls open the same search page in a new window.
            case "search_icon":
            case "searcharea":
            case "searchpanel":
                OpenParam searchParam = new OpenParam();
                searchParam.setTarget(OpenParam.OpenTarget.NewWindow);
                searchParam.setViewId("ocpos_search");
                ((ExtBillView)this.getView()).showView(searchParam);
                break;
        }
        // The base handler runs after the page-specific handling, for every clicked id.
        super.onClick(event);
    }

    private void queryItemList(String customerId,int page,int pageSize,String keyword,String type,String queryId,String l1, String itemListStr){
        // Built once and shared by whichever of the three queries runs.
        String appendStr = OlstoreUtil.buildItemParamAppendStr();
        long start = System.currentTimeMillis();
        JSONArray itemList = null;
        // The cached initView list takes precedence; each branch queries only when no cached list
        // exists, but still writes its criteria to the form.
        if(StringUtil.isNotNull(itemListStr)){
            itemList = JSONArray.parseArray(itemListStr);
        }
        if ("class".equals(type)) {
            start = System.currentTimeMillis();
            // For class navigation, queryId is the category and no brand or label limit applies.
            String[] queryIds = {queryId};
            if(!StringUtil.isNotNull(itemListStr)){
                //进入搜索结果页面方式2：履约网点
                itemList = OlstoreItemHelper.getItemList(
                        customerId,
                        keyword,
                        queryIds,
                        "",
                        String.valueOf(page),
                        String.valueOf(pageSize),
                        appendStr,
                        null,
                        null,
                        null,
                        null);
            }
            log.info("商城耗时统计7 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
            ((BillFormData)this.billData).updateValue("class", queryId);
            ((BillFormData)this.billData).updateValue("brand", "");
            ((BillFormData)this.billData).updateValue("label", "");
        } else if ("brand".equals(type)) {
            start = System.currentTimeMillis();
            // For brand navigation, l1 limits the category and queryId is the brand, split on
            // commas by toList.
            String[] l1class = {l1};
            if(!StringUtil.isNotNull(itemListStr)){
                //进入搜索结果页面方式2：履约网点,按商品品牌分类搜索
                itemList = OlstoreItemHelper.getItemList(
                        customerId,
                        keyword,
                        l1class,
                        "",
                        String.valueOf(page),
                        String.valueOf(pageSize),
                        appendStr,
                        toList(queryId),
                        null,
                        null,
                        null);
            }

            log.info("商城耗时统计8 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
            ((BillFormData)this.billData).updateValue("brand", queryId);
            ((BillFormData)this.billData).updateValue("label", "");
            ((BillFormData)this.billData).updateValue("class", "");
            ((BillFormData)this.billData).updateValue("keyword", "");
        } else  if ("label".equals(type)){
            start = System.currentTimeMillis();
            // Label navigation mirrors brand navigation with queryId as the label list.
            String[] l1class = {l1};
            if(!StringUtil.isNotNull(itemListStr)){
                //进入搜索结果页面方式2：履约网点,按商品标签搜索
                itemList = OlstoreItemHelper.getItemList(
                        customerId,
                        keyword,
                        l1class,
                        "",
                        String.valueOf(page),
                        String.valueOf(pageSize),
                        appendStr,
                        null,
                        toList(queryId),
                        null,
                        null);
            }

            log.info("商城耗时统计9 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
            ((BillFormData)this.billData).updateValue("label", queryId);
            ((BillFormData)this.billData).updateValue("brand", "");
            ((BillFormData)this.billData).updateValue("class", "");
            ((BillFormData)this.billData).updateValue("keyword", "");
        }

        // For any other type, itemList is the cached list or null; a null list leaves the current
        // display unchanged.
        start = System.currentTimeMillis();
        //返回数据为空，显示空列表视图
        showItemList(itemList);
        log.info("商城耗时统计10 this.afterBindData consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
    }

    private void filterByBrand(String brand, SearchEvent event,String customerId) {
        // Category comes from the form's class field when set, otherwise from the l1 page
        // parameter, and keyword, price range and label come from the form, so the brand pick
        // narrows the current criteria.
        String l1 = event.getCustomParam().getString("l1");
        String keyword =((BillFormData)this.billData).getString("keyword");
        String maxprice = ((BillFormData)this.billData).getString("maxprice");
        String minprice = ((BillFormData)this.billData).getString("minprice");
        String classId = ((BillFormData)this.billData).getString("class");
        String label = ((BillFormData)this.billData).getString("label");
        String classQuery = l1;
        if (StringUtil.isNotNull(classId)) {
            classQuery = classId;
        }
        String[] classArr = null;
        if (StringUtil.isNotNull(classQuery)) {
            classArr = string2StringArr(classQuery);
        }
        // Always fetches page 1 with 200 items and no sort order.
        JSONArray itemList = OlstoreItemHelper.getItemList(customerId,keyword,classArr, "", "1", "200", OlstoreUtil.buildItemParamAppendStr(), toList(brand), toList(label),minprice, maxprice);
        ((BillFormData)this.billData).updateValue("brand",brand);
        ((BillFormData)this.billData).updateValue("brandlist",brand);
        showItemList(itemList);
    }

    private void showFilterPage(SearchEvent event,String customerId){
        // Opens the filter view as a right-side popup 300 wide, passing the page parameters and
        // the current form criteria so it can start from them.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.Pop);
        openParam.setPostion(OpenParam.OpenPosition.Right);
        openParam.setViewId("ocpos_select_list");
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setWidth("300");
        // Each opening gets a fresh random uuid, used as the cache key suffix when that page
        // loads.
        openParam.addCustomParam("uuid",UUID.randomUUID().toString());
        openParam.addCustomParam("keyword",event.getCustomParam().getString("keyword"));
        openParam.addCustomParam("l1",event.getCustomParam().getString("l1"));
        openParam.addCustomParam("l2",event.getCustomParam().getString("l2"));
        openParam.addCustomParam("l3",event.getCustomParam().getString("l3"));
        openParam.addCustomParam("customerid",customerId);
        openParam.addCustomParam("type",((BillFormData)this.billData).getString("type"));

        openParam.addCustomParam("brand",((BillFormData)this.billData).getString("brand"));
        openParam.addCustomParam("class",((BillFormData)this.billData).getString("class"));
        openParam.addCustomParam("label",((BillFormData)this.billData).getString("label"));
        openParam.addCustomParam("maxprice",((BillFormData)this.billData).getString("maxprice"));
        openParam.addCustomParam("minprice",((BillFormData)this.billData).getString("minprice"));
        ((ExtBillView)this.getView()).showView(openParam);
    }

    private void orderByPrice(SearchEvent event,String customerId){
        // A resolved customer is saved to the form; otherwise the one saved earlier is used.
        if(StringUtil.isNotNull(customerId)){
            ((BillFormData)this.billData).updateValue("customerid", customerId);
        }else{
            customerId = ((BillFormData)this.billData).getString("customerid");
        }
        String keyword =((BillFormData)this.billData).getString("keyword");
        String maxprice = ((BillFormData)this.billData).getString("maxprice");
        String minprice = ((BillFormData)this.billData).getString("minprice");
        String brand = ((BillFormData)this.billData).getString("brand");
        String classId = ((BillFormData)this.billData).getString("class");
        String label = ((BillFormData)this.billData).getString("label");
        // Returns an empty array when the form has no class, so the query has no category limit.
        String[] classArr = string2StringArr(classId);
        String isReverse = ((BillFormData) this.billData).getString("isreverse");
        // isreverse alternates: "1" queries ascending and stores "0", "0" queries descending and
        // stores "1", so repeated price clicks flip the order; any other value runs no query and
        // shows nothing new.
        if ("1".equals(isReverse)) {
            ((BillFormData) this.billData).updateValue("isreverse", "0");
            // Page 1 with 200 items, limited by the form's keyword, class, brand, label and price
            // range.
            JSONArray itemList = OlstoreItemHelper.getItemList(customerId,keyword,classArr, "asc", "1", "200", OlstoreUtil.buildItemParamAppendStr(), toList(brand), toList(label),minprice, maxprice);
            showItemList(itemList);
        } else if ("0".equals(isReverse)) {
            ((BillFormData) this.billData).updateValue("isreverse", "1");
            JSONArray itemList = OlstoreItemHelper.getItemList(customerId,keyword,classArr, "desc", "1", "200", OlstoreUtil.buildItemParamAppendStr(), toList(brand), toList(label),minprice, maxprice);
            showItemList(itemList);
        }
    }

    /**
     * Splits a comma-separated id string into a list, keeping only pieces that pass
     * StringUtil.isNotNull; e.g. "12,34" gives [12, 34], and input failing isNotNull gives an
     * empty list rather than null.
     */
    private List<String> toList(String field){
        List<String> resultList = new ArrayList<>();
        if(StringUtil.isNotNull(field)){
            String[] splits = field.split(",");
            for (String split : splits) {
                if(StringUtil.isNotNull(split)){
                    resultList.add(split);
                }
            }
        }
        return resultList;
    }

    /**
     * Same splitting rule as toList, but returns an array; callers that must leave the category
     * unset check the input first and pass null instead.
     */
    private String[] string2StringArr(String field){
        List<String> resultList = new ArrayList<>();
        if(StringUtil.isNotNull(field)){
            String[] splits = field.split(",");
            for (String split : splits) {
                if(StringUtil.isNotNull(split)){
                    resultList.add(split);
                }
            }
        }
        return resultList.toArray(new String[resultList.size()]);
    }

    private void clearLocalStorage(){
        JSONObject filterJson = new JSONObject();
        ((ExtBillView)this.view).putLocalStoragePrivate("filterinfo",filterJson.toJSONString(), true, 99, true);
    }

    /** 显示商品列表，若返回为空显示空列表视图 */
    private void showItemList(JSONArray itemList){
        // Null means nothing was fetched, so the current panels and rows stay as they are; an
        // empty array instead shows the empty-result panel and keeps the old rows.
        if (null == itemList) {
            return;
        }
        int size = itemList.size();
        if (size > 0) {
            ((ExtBillView)this.view).hide("itemlist_panel", false);
            ((ExtBillView)this.view).hide("service_none_panel", true);
            // Rows are rewritten only for a non-empty list.
            updateItemList(itemList);
        }else{
            ((ExtBillView)this.view).hide("itemlist_panel", true);
            ((ExtBillView)this.view).hide("service_none_panel", false);
        }
    }


    private JSONArray jsonArraySort(JSONArray jsonArray,String isReverse) {
        List<Object> tempList = new ArrayList<>();
        tempList.addAll(jsonArray);
        if ("1".equals(isReverse)) {
            Collections.sort(tempList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    BigDecimal a = ((JSONObject) o1).getBigDecimal("minmemberprice");
                    BigDecimal b = ((JSONObject) o2).getBigDecimal("minmemberprice");
                    if (a.compareTo(b) > 0) {
                        return 1;
                    }else if (a.compareTo(b) == 0) {
                        return 0;
                    }
                    return -1;
                }
            });
        } else if ("0".equals(isReverse)) {
            Collections.sort(tempList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    BigDecimal a = ((JSONObject) o1).getBigDecimal("minmemberprice");
                    BigDecimal b = ((JSONObject) o2).getBigDecimal("minmemberprice");
                    if (a.compareTo(b) < 0) {
                        return 1;
                    }else if (a.compareTo(b) == 0) {
                        return 0;
                    }
                    return -1;
                }
            });
        }
        JSONArray tempJSONArray = new JSONArray();
        tempJSONArray.addAll(tempList);
        return tempJSONArray;
    }

}
