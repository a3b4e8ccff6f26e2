/*
 * Builds a pre-filter popup for the online store's item list. initView queries items using the
 * incoming category, brand, label or keyword parameters and fills the brand, class and label
 * checkbox groups from the results, recording under the request's uuid which groups it filled.
 * afterBindData reads those cache marks to show the matching panels, restores the caller's current
 * selections and prices, and then deletes the marks, so initView must run first with the same
 * uuid. Reset clears every selection, and submit passes the chosen filters to the parent form
 * through its local storage before refreshing the parent and closing.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocepfp.core.form.control.controls.CheckBox;
import kd.occ.ocepfp.core.form.control.controls.CheckBoxGroup;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * PosFilterSelectPlugin<br>
 * 前置筛选单据插件
 **/
public class PosFilterSelectPlugin extends ExtBillViewPlugin{

    /**
     * Shared distributed cache that carries per-uuid marks from initView to afterBindData. Each
     * key is a fixed prefix plus the uuid, and the stored value is just that prefix, so only
     * whether a key exists matters.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocpos-olstore-cache");


    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        return super.onDataLoad(event);
    }

    @Override
    public boolean initView(InitViewEvent initViewEvent) {
        // All seven values come from the custom parameters passed when the popup opens, and any of
        // them may be null; l1 to l3 act as category levels, while for brand and label types l3
        // holds the chosen id.
        String l1 = initViewEvent.getCustomParam().getString("l1");
        String l2 = initViewEvent.getCustomParam().getString("l2");
        String l3 = initViewEvent.getCustomParam().getString("l3");
        String customerId =  initViewEvent.getCustomParam().getString("customerid");
        String keyword = initViewEvent.getCustomParam().getString("keyword");
        String type = initViewEvent.getCustomParam().getString("type");
        String uuid = initViewEvent.getCustomParam().getString("uuid");
        JSONArray itemList;
        // Labels to show; filled here only when a single label arrives in l3, and otherwise taken
        // later from the items found.
        List<DynamicObject> lableList = new ArrayList<>();
        // A keyword search ignores the type and level parameters and queries by keyword alone,
        // with no category, brand or label limits.
        if(StringUtil.isNotNull(keyword)){
            //前置筛选-搜索框
            itemList = OlstoreItemHelper.getItemList(customerId, keyword, null, "", null, null, "initview", null, null, null, null);
        }else{
            // These one-element lists are passed empty unless the type selects a brand or a label;
            // for class type both stay empty.
            List<String> brandsList  = new ArrayList<>(1);
            List<String> labelList = new ArrayList<>(1);

            // For class type, the deepest level picked becomes the category. If l2 and l3 are both
            // set, l1 takes l3; otherwise it takes l2, even when l2 is empty. Example: l1=A, l2=B
            // and an empty l3 give l1=B.
            if ("class".equals(type)) {
                if (StringUtil.isNotNull(l2) && StringUtil.isNotNull(l3)) {
                    l1 = l3;
                }else{
                    l1 = l2;
                }
            } else if ("brand".equals(type)) {
                // Brand type narrows the query by the brand in l3 and keeps l1 as the category.
                if (StringUtil.isNotNull(l3)){
                    brandsList = new ArrayList<>(1);
                    brandsList.add(l3);
                }
            } else {
                // Any other type, including null, treats l3 as a label id. The label record is
                // loaded here so the label group shows only that label; Long.parseLong throws if
                // l3 is not numeric.
                if (StringUtil.isNotNull(l3)){
                    labelList = new ArrayList<>(1);
                    labelList.add(l3);

                    lableList.add( BusinessDataServiceHelper.loadSingle(Long.parseLong(l3),"ocdbd_item_label"));
                }
            }
            // The category array always holds one element, which may be null or empty when no
            // level was given.
            itemList = OlstoreItemHelper.getItemList(customerId, keyword, new String[]{l1}, "", null, null, "initview", brandsList, labelList, null, null);

        }
        // Brand block: runs only when the query returned items.
        if(itemList !=null && itemList.size()>0){
            List<JSONObject> itemLists = itemList.toJavaList(JSONObject.class);

            //品牌
            List<JSONObject> itemBrandList = itemLists.stream().filter(obj->StringUtil.isNotNull(obj.getString("itembrands.id"))).collect(Collectors.toList());
            // With no label from l3, the label group lists the labels of every returned item,
            // looked up by their itemid values.
            if(lableList.size() == 0){
                List<Long> itemIdList = itemLists.stream().map(obj->obj.getLong("itemid")).collect(Collectors.toList());
                lableList = OlstoreItemHelper.queryItemLableByItemList(itemIdList);
            }

            //去除品牌重复
            List<JSONObject> itemBrandListDis = itemBrandList.stream().collect(
                    Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(r -> r.getLong("itembrands.id")))), ArrayList::new)
            );
            // The brand list above is reduced to one entry per itembrands.id through a TreeSet,
            // which keeps the first item seen for each id and orders the entries by id; for
            // example, brand ids 5, 3, 5 give checkboxes for 3 and then 5.
            CheckBoxGroup checkboxgroupBrand = (CheckBoxGroup) ((ExtBillView) getView()).getControl("checkboxgroup_brand");
            // index numbers both the checkbox ids and their positions, and it keeps counting so
            // the extra Other box lands after the last brand.
            int index = 0;
            if(itemBrandListDis != null && itemBrandListDis.size()>0){
                for (JSONObject brand : itemBrandListDis) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.setId("checkboxgroup_brand" + index );
                    checkBox.setName(brand.getString("itembrands.name"));
                    checkBox.setValue(brand.getString("itembrands.id"));
                    checkBox.setIndex(index);
                    checkboxgroupBrand.addChild(checkBox);
                    index++;
                }
            }
            // When some returned items have no brand, the brand list is shorter than the item
            // list, so a box named 其他 with value 0 is appended. For example, 10 items of which 8
            // carry a brand give the distinct brands plus 其他.
            if((itemLists!=null && itemBrandList!=null && (itemLists.size() != itemBrandList.size())) || itemBrandList ==null){
                CheckBox checkBox = new CheckBox();
                checkBox.setId("checkboxgroup_brand" + index );
                checkBox.setName("其他");
                checkBox.setValue("0");
                checkBox.setIndex(index);
                checkboxgroupBrand.addChild(checkBox);
            }

            // Marks that brand checkboxes were built for this uuid; afterBindData shows the brand
            // panel only when this mark exists.
            CACHE.put("brandList"+uuid,"brandList");
        }
        // Class block: follows the same steps as the brand block, using the goodsclasssid fields
        // and the same deduplication by id.
        if(itemList !=null && itemList.size()>0) {

            List<JSONObject> itemLists = itemList.toJavaList(JSONObject.class);

            //分类
            List<JSONObject> itemClassList = itemLists.stream().filter(obj->StringUtil.isNotNull(obj.getString("goodsclasssid.id"))).collect(Collectors.toList());
            //去除分类重复
            List<JSONObject> itemClassListDis = itemClassList.stream().collect(
                    Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(r -> r.getLong("goodsclasssid.id")))), ArrayList::new)
            );
            // Class boxes get ids from checkboxgroup_class0 upward, counted separately from the
            // brand boxes.
            CheckBoxGroup checkboxgroup_class = (CheckBoxGroup) ((ExtBillView) getView()).getControl("checkboxgroup_class");
            int index = 0;
            if(itemClassListDis != null && itemClassListDis.size()>0){
                for (JSONObject brand : itemClassListDis) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.setId("checkboxgroup_class" + index );
                    checkBox.setName(brand.getString("goodsclasssid.name"));
                    checkBox.setValue(brand.getString("goodsclasssid.id"));
                    checkBox.setIndex(index);
                    checkboxgroup_class.addChild(checkBox);
                    index++;
                }
            }
            // Both marks are set whenever items were found, even if no item had a class, so the
            // class panel can open with no boxes.
            CACHE.put("thirdLevelItemClassIds"+uuid,"thirdLevelItemClassIds");
            CACHE.put("brandList"+uuid,"brandList");
        }
        // Label boxes use each label's name and id; the list came either from l3 or from the item
        // lookup above.
        if(lableList.size() > 0) {
            int index = 0;
            CheckBoxGroup checkboxgroup_label = (CheckBoxGroup) ((ExtBillView) getView()).getControl("checkboxgroup_label");
            for (DynamicObject label : lableList) {
                CheckBox checkBox = new CheckBox();
                checkBox.setId("checkboxgroup_label" + index );
                checkBox.setName(DynamicObjectUtil.getString(label, "name"));
                checkBox.setValue(DynamicObjectUtil.getLong(label, "id"));
                checkBox.setIndex(index);
                checkboxgroup_label.addChild(checkBox);
                index++;
            }
            // Set only when at least one label exists, so otherwise the label panel stays hidden.
            CACHE.put("lableList" + uuid,"lableList");
        }

        return true;
    }

    /**
     * Runs after initView has stored its marks. The brand, class and label parameters carry the
     * current selections, which are written into both the checkbox groups and the hidden brand,
     * class and label fields.
     */
    @Override
    public void afterBindData(LoadDataEvent event) {
        super.afterBindData(event);

        String l1 = event.getCustomParam().getString("l1");
        String l2 = event.getCustomParam().getString("l2");
        String l3 = event.getCustomParam().getString("l3");
        String brandId = event.getCustomParam().getString("brand");
        String classId = event.getCustomParam().getString("class");
        String labelId = event.getCustomParam().getString("label");
        String customerId =  event.getCustomParam().getString("customerid");
        String keyword = event.getCustomParam().getString("keyword");
        String maxprice = event.getCustomParam().getString("maxprice");
        String minprice = event.getCustomParam().getString("minprice");
        String type = event.getCustomParam().getString("type");
        String uuid = event.getCustomParam().getString("uuid");

        // A missing mark reads as null, which keeps its panel hidden.
        String brandList = CACHE.get("brandList"+uuid);
        String lableList = CACHE.get("lableList"+uuid);
        String thirdLevelItemClassIds = CACHE.get("thirdLevelItemClassIds"+uuid);


        // Each panel is unhidden and pre-checked with the incoming selection only when initView
        // filled its group.
        if(StringUtil.isNotNull(brandList)){
            ((ExtBillView) this.view).hide("panel_brand",false);
            ((BillFormData) billData).updateValue("checkboxgroup_brand",brandId);
        }

        if(StringUtil.isNotNull(lableList)){
            ((ExtBillView) this.view).hide("panel_label",false);
            ((BillFormData) billData).updateValue("checkboxgroup_label",labelId);

        }

        if(StringUtil.isNotNull(thirdLevelItemClassIds)){
            ((ExtBillView) this.view).hide("panel_class",false);
            ((BillFormData) billData).updateValue("checkboxgroup_class",classId);
        }
        // Prices are copied only when given; otherwise the form keeps its existing values.
        if(StringUtil.isNotNull(maxprice)){
            ((BillFormData) billData).updateValue("maxprice",maxprice);

        }
        if(StringUtil.isNotNull(minprice)){
            ((BillFormData) billData).updateValue("minprice",minprice);
        }

        ((BillFormData) billData).updateValue("class",classId);
        ((BillFormData) billData).updateValue("brand",brandId);
        ((BillFormData) billData).updateValue("label",labelId);

        // The marks are removed after use, so each one serves a single opening of the popup for
        // that uuid.
        CACHE.remove( "brandList"+uuid);
        CACHE.remove("lableList"+uuid);
        CACHE.remove("thirdLevelItemClassIds"+uuid);
    }


    @Override
    protected void onClick(ClickEvent event) {
        super.onClick(event);
        String eventId = event.getId();
        switch (eventId) {
            // Reset empties every checkbox group, the hidden selection fields and both prices, and
            // the popup stays open.
            case "reset":{
                ((BillFormData) billData).updateValue("checkboxgroup_brand","");
                ((BillFormData) billData).updateValue("checkboxgroup_label","");
                ((BillFormData) billData).updateValue("checkboxgroup_class","");
                ((BillFormData) billData).updateValue("brand","");
                ((BillFormData) billData).updateValue("label","");
                ((BillFormData) billData).updateValue("class","");
                ((BillFormData) billData).updateValue("maxprice","");
                ((BillFormData) billData).updateValue("minprice","");
                break;
            }
            // Submit packs the prices and the checked values of the three groups into one JSON
            // object.
            case "submit": {
                String maxprice = ((BillFormData) billData).getString("maxprice");
                String minprice = ((BillFormData) billData).getString("minprice");
                String brandId =  ((BillFormData) billData).getString("checkboxgroup_brand");
                String labelId = ((BillFormData) billData).getString("checkboxgroup_label");
                String classId = ((BillFormData) billData).getString("checkboxgroup_class");

                JSONObject filterJson = new JSONObject();
                filterJson.put("maxprice",maxprice);
                filterJson.put("minprice",minprice);
                filterJson.put("filter_brand",brandId);
                filterJson.put("filter_label",labelId);
                filterJson.put("filter_class",classId);

                // The JSON is stored in the parent form's private local storage under filterinfo
                // before the parent refreshes, so the refreshed list can read the new filters;
                // closing the popup comes last.
                AbstractExtFormPlugin parentForm = ((ExtBillView) this.view).getParentForm();
                parentForm.getDynamicView().putLocalStoragePrivate("filterinfo", filterJson.toJSONString(), true, 99, true);

                //刷新父页面
                ((ExtBillView) this.view).getParentForm().getDynamicView().refresh();

                ((ExtBillView) this.view).closeView();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits a comma-separated string and drops empty pieces; "a,,b," gives [a, b].
     */
    private List<String> toList(String field){
        String[] splits = field.split(",");
        List<String> resultList = new ArrayList<>();
        for(String split:splits){
            if(StringUtil.isNotNull(split)){
                resultList.add(split);
            }
        }

       return resultList;
    }

    /**
     * Joins the id of each object and adds a comma after every id, so ids 1 and 2 give "1,2," and
     * an empty list gives "".
     */
    private String list2String(List<DynamicObject> dynamicObjects){
        StringBuilder sb = new StringBuilder();
        for(DynamicObject dynamicObject:dynamicObjects){
            String id =  DynamicObjectUtil.getString(dynamicObject,"id");
            sb.append(id);
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * Writes the value to the parent form's local storage, storing the text empty in place of a
     * null or empty value so the key is always written.
     */
    private void putLocalStorageForParent(String key,String value){
        AbstractExtFormPlugin parentForm = ((ExtBillView) this.view).getParentForm();

        if(StringUtil.isNotNull(value)){
            parentForm.getDynamicView().putLocalStorage(key,value);
        }else{
            parentForm.getDynamicView().putLocalStorage(key,"empty");
        }

    }

}
