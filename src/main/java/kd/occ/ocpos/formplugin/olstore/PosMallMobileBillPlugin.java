/*
 * Drives a mobile mall home page. On load it finds the current store, falling back to a default
 * store that it saves for later loads. It puts the store id into the form and restores the
 * member's self-pickup switch from local storage. It then builds a three-level category menu from
 * the mall configuration, binds it, and shows or hides the search panel from the store config.
 * Menu clicks, store and search clicks, and search submissions each open another view with custom
 * parameters. Turning the switch to delivery saves it and may open a grant page or an address
 * editor.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.LevelMenuEntity;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LevelClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlsPersonalizedHelper;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

public class PosMallMobileBillPlugin extends ExtBillViewPlugin {
    /**
     * Serves both as the front-end control that displays the store name and as the event id
     * checked in onClick and onSearch.
     */
    private static final String cid_storename = "storename";
    private static final String ocpos_menu = "ocpos_menu";
    private static final String all_index = "all_index";
    private static final Log log = LogFactory.getLog(PosMallMobileBillPlugin.class);

    @Override
    public void afterBindData(LoadDataEvent event) {
        // Never null here, because getCurrentStore falls back to the default store when none is
        // saved.
        JSONObject currentStore = getCurrentStore(event);

        Long customerId = currentStore.getLong("id");
        String customerName = currentStore.getString("name");
        // Store binding happens only with a non-empty name and a positive id. Otherwise the
        // default load goes ahead and only the search-panel visibility below applies. When bound,
        // the switch reads a key built from member and customer ids and defaults to true
        // (self-pickup).
        if (StringUtil.isNotNull(customerName) && customerId > 0){
            ((BillFormData)getBillData()).updateValue("customerid", customerId);

            ((ExtBillView)view).updateFrontValue(cid_storename, customerName);

            // 自提开关，按会员和门店保存在本地缓存
            long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
            ((BillFormData)billData).updateValue("switch", event.getLocalStorage().getBoolean("isSelfPickup"+memberId+customerId, Boolean.TRUE));

            // This may be null when no class standard applies, and the null is then bound as the
            // menu.
            List<LevelMenuEntity> menus = getItemClasses(customerId);

            ExtDynamicObject data = new ExtDynamicObject();
            data.put(ocpos_menu, menus);
            data.put(all_index, Boolean.TRUE);

            ((ExtBillView)getView()).bindData(data);

            // Set only after the menu has been bound by hand; the event is still passed to
            // super.afterBindData at the end.
            event.setPreventDefault(true);
        }
        // Search-panel visibility depends only on the global config, not on whether a store was
        // bound.
        DynamicObject olstoreConfig = OlstoreConfigHelper.getOlstoreConfig();
        if (olstoreConfig.getBoolean("issearch")) {
            ((ExtBillView)this.view).hide("searchpanel", false);
        }else {
            ((ExtBillView)this.view).hide("searchpanel", true);
        }
        super.afterBindData(event);
    }

    /**
     * Returns the store already saved for this page when there is one. Otherwise it loads the
     * default store, saves its id and name as a JSON string through OlstoreUtil.setCurrentStore,
     * and returns that JSON. The next load then finds a saved store.
     */
    private JSONObject getCurrentStore(LoadDataEvent event){
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        if (currentStore != null)
            return currentStore;
        DynamicObject defaultStore = OlstoreStoreInfoHelper.getDefaultStore();

        JSONObject storeJson = new JSONObject();
        storeJson.put("id", defaultStore.getLong("id"));
        storeJson.put("name", defaultStore.getString("name"));

        OlstoreUtil.setCurrentStore((ExtDynamicView)this.view, storeJson.toJSONString());

        return storeJson;
    }

    /**
     * Turns the mall configuration into a menu tree. Level 1 comes from firstitemclassid, level 2
     * from secondentryentity, and level 3 from thirdentryentity, and each list is sorted by its
     * own sort field before conversion. It returns null when there is no class standard row, and
     * an empty list when the mall data is empty.
     */
    private List<LevelMenuEntity> getItemClasses(Long customerId) {
        // 多级分类
        DynamicObjectCollection classstandardApply = OlstoreItemHelper.getClassstandardApply();

        List<LevelMenuEntity> allItemClasses = new ArrayList<>();
        // Only the first class-standard row is used; any others are ignored.
        DynamicObject dynamicObject = classstandardApply.isEmpty() ? null : classstandardApply.get(0);
        if (dynamicObject == null) {
            return null;
        } else {
            Long classStanderedId = dynamicObject.getLong("classstandardid.id");
            //查询对应投放机构
            DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel", "saleorg");
            DynamicObjectUtils.getPkValue(branchDyn,"saleorg");
            log.info("商城接口返回结果classStanderedId：", classStanderedId);
            // Mall data is fetched per class standard and customer; each map is one first-level
            // category with nested second-level entries.
            List<Map<String, Object>> malllList = OlsPersonalizedHelper.getHomeMallData(classStanderedId,customerId);
            log.info("商城接口返回结果：", malllList);
            // sort leaves a null or empty list untouched, so the null check below still guards the
            // loop.
            sort(malllList,1);
            if (malllList != null && malllList.size() > 0){

                for (Map<String, Object> mallItem : malllList) {
                    // The cast assumes each first-level entry holds a DynamicObject; its id,
                    // number and name become the menu id, key and name.
                    DynamicObject firstItemClass = (DynamicObject) mallItem.get("firstitemclassid");
                    LevelMenuEntity levelMenuEntity1 = new LevelMenuEntity();
                    levelMenuEntity1.setId(firstItemClass.getString("id"));
                    levelMenuEntity1.setKey(firstItemClass.getString("number"));
                    levelMenuEntity1.setName(firstItemClass.getString("name"));
                    levelMenuEntity1.setLevel("1");
                    List<Map<String, Object>> secondMalllList = (List<Map<String, Object>>) mallItem.get("secondentryentity");
                    sort(secondMalllList,2);
                    if(secondMalllList != null && secondMalllList.size() > 0) {
                        // Children are set only when second-level entries exist; otherwise the
                        // level-1 menu is added with no children.
                        List<LevelMenuEntity> secondClassList = new ArrayList<>(10);
                        for (int i=0;i<secondMalllList.size();i++) {
                            Map<String, Object> secondMallItem = secondMalllList.get(i);
                            LevelMenuEntity levelMenuEntity2 = new LevelMenuEntity();
                            DynamicObject secondItemClass = (DynamicObject) secondMallItem.get("seconditemclassid");
                            if (secondItemClass != null) {
                                levelMenuEntity2.setId(secondItemClass.getString("id"));
                            } else {
                                // When no second-level class is linked, the id comes from
                                // getLevelId: "1" for a brand entry, "2" for a label entry, or
                                // null. onLevelClick later receives these values as l2.
                                levelMenuEntity2.setId(getLevelId(secondMallItem));
                            }
                            // The label comes from titlename rather than a class name;
                            // String.valueOf turns a missing title into the text "null".
                            levelMenuEntity2.setName(String.valueOf(secondMallItem.get("titlename")));
                            levelMenuEntity2.setLevel("2");
                            levelMenuEntity2.setParent(firstItemClass.getString("id"));
                            List<Map<String, Object>> thirdMalllList = (List<Map<String, Object>>) secondMallItem.get("thirdentryentity");
                            sort(thirdMalllList,3);
                            if (thirdMalllList != null && thirdMalllList.size() > 0) {
                                List<LevelMenuEntity> thirdClassList = new ArrayList<>(10);
                                for (Map<String, Object> thirdMallItem : thirdMalllList) {
                                    LevelMenuEntity levelMenuEntity3 = new LevelMenuEntity();
                                    DynamicObject thirdItem = null;
                                    // The three checks run in order, and each match overwrites the
                                    // one before. When several are set, thirditemclassid wins over
                                    // itemlableid, which wins over itembrandid. The key records
                                    // which kind was used.
                                    if (thirdMallItem.get("itembrandid") != null) {
                                        thirdItem = (DynamicObject) thirdMallItem.get("itembrandid");
                                        levelMenuEntity3.setKey("brand");
                                    }
                                    if (thirdMallItem.get("itemlableid") != null) {
                                        thirdItem = (DynamicObject) thirdMallItem.get("itemlableid");
                                        levelMenuEntity3.setKey("lable");
                                    }
                                    if (thirdMallItem.get("thirditemclassid") != null) {
                                        thirdItem = (DynamicObject) thirdMallItem.get("thirditemclassid");
                                        levelMenuEntity3.setKey("itemclass");
                                    }
                                    // A third-level entry that has none of the three references is
                                    // dropped from the menu.
                                    if (thirdItem != null) {
                                        levelMenuEntity3.setId(thirdItem.getString("id"));
                                        levelMenuEntity3.setName(thirdItem.getString("name"));
                                        levelMenuEntity3.setLevel("3");
                                        // The icon is the file server URL with the entry's picture
                                        // path appended; a missing picture appends "null".
                                        levelMenuEntity3.setIcon(PictureUtil.getFileServerUrl() + thirdMallItem.get("picture"));
                                        // The parent is the level-2 id, which can be "1" or "2"
                                        // from getLevelId when no second-level class exists.
                                        levelMenuEntity3.setParent(levelMenuEntity2.getId());
                                        thirdClassList.add(levelMenuEntity3);
                                    }
                                }
                                levelMenuEntity2.setChildren(thirdClassList);
                            }
                            secondClassList.add(levelMenuEntity2);
                        }
                        levelMenuEntity1.setChildren(secondClassList);
                    }
                    allItemClasses.add(levelMenuEntity1);
                }
            }
            return allItemClasses;
        }
    }

    /**
     * 排序
     * @param malllList
     */
    private void sort(List<Map<String, Object>> malllList,int level){
        // Sorts the list in place, ascending, by "sort" at level 1, "subsort" at level 2 or
        // "thirdsort" at level 3. Each map must hold an Integer under that key for the cast. Any
        // other level makes all items compare equal, so the stable sort keeps their order. For
        // example, sort values 3, 1, 2 end up as 1, 2, 3.
        if (CollectionUtil.isNotNull(malllList)) {
            Collections.sort(malllList, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    int i1 = 0;
                    int i2 = 0;
                    if (level==1){
                        i1 = (int)o1.get("sort");
                        i2 = (int)o2.get("sort");
                    }else if (level==2){
                        i1 = (int)o1.get("subsort");
                        i2 = (int)o2.get("subsort");
                    }else if (level==3){
                        i1 = (int)o1.get("thirdsort");
                        i2 = (int)o2.get("thirdsort");
                    }
                    return i1-i2;
                }
            });
        }
    }

    /*
    l1为一级菜单 l2为二级菜单 l3为三级菜单
    l2==1||2 时二级菜单为品牌或标签
     */

    public void onLevelClick(LevelClickEvent event) {
        // Opens ocpos_brand_select in a new window with a fresh uuid, the customer id stored on
        // load, this view's id and the raw l1, l2 and l3. type is brand for l2 "1", label for "2"
        // and class otherwise. Nothing opens when l2 is empty. For example, l1 "A", l2 "1" and no
        // l3 give type brand and queryId "A".
        long startTime = System.currentTimeMillis();
        String l1 = event.getL1();//一级菜单ID
        String l2 = event.getL2();//二级菜单类型编号
        String l3 = event.getL3();//品牌标签类id
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId("ocpos_brand_select");
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setTitle("商城");
        openParam.setAsync(true);
        // A new random uuid is generated on every click, so each opened view gets a distinct
        // value.
        openParam.addCustomParam("uuid", UUID.randomUUID().toString());
        openParam.addCustomParam("customerid", ((BillFormData) getBillData()).getString("customerid"));
        openParam.addCustomParam("sourceviewid", ((ExtBillView) view).getViewId());
        openParam.addCustomParam("l1", l1);
        openParam.addCustomParam("l2", l2);
        openParam.addCustomParam("l3", l3);
        if ("1".equals(l2)) {
            openParam.addCustomParam("type", "brand");
        } else if ("2".equals(l2)) {
            openParam.addCustomParam("type", "label");
        } else {
            openParam.addCustomParam("type", "class");
        }
        // queryId is l3 when both l2 and l3 are given. Otherwise it is l1 for brand or label menus
        // (l2 "1" or "2") and l2 for class menus.
        if (StringUtil.isNotNull(l3) && StringUtil.isNotNull(l2)) {
            openParam.addCustomParam("queryId", l3);
            long start = System.currentTimeMillis();
            ((ExtBillView) this.getView()).showView(openParam);
            log.info(String.format("商城点击耗时1 "+"this.getView().showView(openParam) consumes %s 毫秒。%s",System.currentTimeMillis()-start,openParam));
        } else if (StringUtil.isNotNull(l2)) {
            if ("1".equals(l2) || "2".equals(l2)) {
                openParam.addCustomParam("queryId", l1);
            } else {
                openParam.addCustomParam("queryId", l2);
            }
            long start = System.currentTimeMillis();
            ((ExtBillView) this.getView()).showView(openParam);
            log.info(String.format("商城点击耗时2 "+"this.getView().showView(openParam) consumes %s 毫秒。%s",System.currentTimeMillis()-start,openParam));
        }
        log.info(String.format("商城耗时统计1 "+"this.onLevelClick consumes %s 毫秒。%s",System.currentTimeMillis()-startTime,openParam));
    }
    @Override
    protected void onClick(ClickEvent event) {
        // The store-name control opens ocpos_selectstore with this view's id as the source. Any of
        // the three search controls opens ocpos_search. super.onClick runs afterwards for every
        // event.
        String eventId = event.getId();
        switch (eventId) {

            case cid_storename:
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.addCustomParam("sourceviewid", ((ExtBillView)view).getViewId());
                openParam.setViewId("ocpos_selectstore");
                ((ExtBillView)this.getView()).showView(openParam);
                break;
            case "search_icon":
            case "searcharea":
            case "searchpanel":
                OpenParam op = new OpenParam();
                op.setTarget(OpenParam.OpenTarget.NewWindow);
                op.setViewId("ocpos_search");
                ((ExtBillView)this.getView()).showView(op);
                break;
            default:
                break;
        }

        super.onClick(event);
    }

    @Override
    public void onSearch(LoadDataEvent event) {
        // Search text submitted from searcharea is passed to ocpos_itemlist. Unlike onClick, the
        // store selector here receives the fixed source id "ocpos_mall".
        String eventId = event.getId();
        switch (eventId) {
            case "searcharea":
                // The filter parameters must contain searcharea, since a missing entry makes
                // toString throw.
                String searcharea = event.getFilterParam().get("searcharea").toString();
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_itemlist");
                openParam.addCustomParam("searcharea", searcharea);
                ((ExtBillView)this.getView()).showView(openParam);
                break;
            case cid_storename:
                OpenParam openParam1 = new OpenParam();
                openParam1.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam1.setViewId("ocpos_selectstore");
                openParam1.addCustomParam("sourceviewid", "ocpos_mall");
                ((ExtBillView)this.getView()).showView(openParam1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();

        long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
        // Reads back the customer id that afterBindData stored, so the storage key matches the one
        // read on load.
        String customerId = ((BillFormData)getBillData()).getString("customerid");

        switch (eventId) {
            case "switch":
                // The switch is saved under "isSelfPickup" + member id + customer id. For example,
                // member 7 and customer 123 give "isSelfPickup7123", which is the key
                // afterBindData reads on the next load.
                Boolean isSelfPickup = ((BillFormData)getBillData()).getBoolean("switch");
                ((ExtBillView)view).putLocalStoragePrivate("isSelfPickup"+memberId+customerId, isSelfPickup, true, 99, true);
                // Only switching off self-pickup, that is choosing delivery, leads to further
                // checks; switching it on just saves the value.
                if (!isSelfPickup)
                {
                    // A member id of 0 inside a mini program is sent to the ocpos_mpgrant view
                    // instead of having addresses looked up.
                    if (memberId == 0 && ((ExtBillView)view).getExtCtx().isFromMiniProgram())
                    {
                        OpenParam openParam1 = new OpenParam();
                        openParam1.setTarget(OpenParam.OpenTarget.NewWindow);
                        openParam1.setViewId("ocpos_mpgrant");
                        ((ExtBillView)this.getView()).showView(openParam1);
                    }else {
                        JSONObject addressObject = queryDeliveryAddress();
                        // A member with no delivery address is sent to the address editor, with
                        // this view as the source; an existing address opens nothing.
                        if (addressObject == null)
                        {
                            OpenParam openParam1 = new OpenParam();
                            openParam1.setTarget(OpenParam.OpenTarget.NewWindow);
                            openParam1.addCustomParam("sourceviewid", ((ExtBillView)view).getViewId());
                            openParam1.setViewId("ocpos_deliveryaddresseditm");
                            ((ExtBillView)this.getView()).showView(openParam1);
                        }
                    }
                }
                break;

            default:
                break;
        }
        // super.onDataChange runs after the switch handling for every changed field.
        super.onDataChange(event);
    }

    /**
     * Opens the mini-program grant view under the same test used in onDataChange: a member id of 0
     * together with a mini-program context.
     */
    private void checkLogin(long memberId){
        if (memberId == 0 && ((ExtBillView)view).getExtCtx().isFromMiniProgram())
        {
            OpenParam openParam1 = new OpenParam();
            openParam1.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam1.setViewId("ocpos_mpgrant");

            ((ExtBillView)this.getView()).showView(openParam1);
        }
    }

    /**
     * Returns the member's first delivery address when the result has code 0 and a non-empty data
     * array. It returns null when the result is null, the code is non-zero, or the list is empty.
     */
    public JSONObject queryDeliveryAddress() {
        long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
        JSONObject deliveryAddressResult = OlstoreMemberHelper.getDeliveryAddressList(memberId);
        if (deliveryAddressResult !=null && deliveryAddressResult.getInteger("code") == 0) {
            JSONArray dataList = deliveryAddressResult.getJSONArray("data");
            if (dataList != null && dataList.size() > 0) {
                return dataList.toJavaList(JSONObject.class).get(0);
            }
        }
        return null;
    }

    /**
     * Returns "1" when isitembrand is true and "2" when isitemlable is true, checking the brand
     * flag first. It returns null when neither is true. Both flags are read as Booleans.
     */
    private String getLevelId(Map secondMallItem) {
        String result = null;
        if ((Boolean) secondMallItem.get("isitembrand")) {
            result = "1";
        } else if ((Boolean) secondMallItem.get("isitemlable")) {
            result = "2";
        }
        return result;
    }
}
