/*
 * Builds the home-page category menu of an online store for one classification standard by picking
 * a single personalized setting and flattening its three entry levels into nested maps. The
 * store's own setting is preferred over the one with no store. Second-level rows are held in one
 * flat collection and attached to their first-level row by matching uid. Entry order and the sort,
 * subsort and thirdsort values are copied as they are and never applied.
 */
package kd.occ.ocpos.business.olstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 线上商城个性化分类菜单（ocpos_olspersonalized）：一级分录 firstentryentity（uid、一级分类 firstitemclassid、sort），二级分录
 * secondentryentity（parententryuid 指向一级行的 uid、二级分类 seconditemclassid 或品牌筛选 isitembrand / 标签筛选 isitemlable、
 * 标题 titlename、subsort）及其下三级分录 thirdentryentity（品牌 itembrandid、标签 itemlableid 或三级分类 thirditemclassid、
 * 图片 picture、thirdsort）
 */
public final class OlsPersonalizedHelper {

    private OlsPersonalizedHelper() {
    }

    /**
     * 商城首页的分类菜单：该分类标准的个性化设置中，门店（customerid）自己的一份，没有则取不分门店的一份；无设置为空列表。
     * 每个一级行为 {firstitemclassid, sort, secondentryentity: [{seconditemclassid, isitembrand, isitemlable, titlename, subsort,
     * thirdentryentity: [{itembrandid, itemlableid, thirditemclassid, picture, thirdsort}]}]}
     */
    public static List<Map<String, Object>> getHomeMallData(Long classStandardId, Long customerId) {
        DynamicObject setting = null;
        // The query returns only ids, so each candidate is reloaded in full with loadSingle to
        // reach customerid and the entry collections.
        for (DynamicObject candidate : BusinessDataServiceHelper.load("ocpos_olspersonalized", "id",
                new QFilter("classstandardid", "=", classStandardId).toArray())) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(candidate.getPkValue(), "ocpos_olspersonalized");
            long store = loaded.getLong("customerid_id");
            // A store-specific setting always replaces whatever was picked. A setting with no
            // store (id 0) is taken only while nothing is picked yet. For store 5 with candidates
            // [A store 0, B store 5], A is picked and then B replaces it. In the order [B, A], A
            // is skipped. If several settings belong to the store, the last one wins.
            if (store == customerId || (store == 0L && setting == null)) {
                setting = loaded;
            }
        }
        List<Map<String, Object>> menu = new ArrayList<>();
        // With no setting for the standard, callers get an empty, mutable list rather than null.
        if (setting == null) {
            return menu;
        }
        for (DynamicObject first : setting.getDynamicObjectCollection("firstentryentity")) {
            Map<String, Object> firstItem = new LinkedHashMap<>();
            firstItem.put("firstitemclassid", first.getDynamicObject("firstitemclassid"));
            firstItem.put("sort", first.getInt("sort"));
            List<Map<String, Object>> seconds = new ArrayList<>();
            // Every first-level row scans the whole secondentryentity collection. A second-level
            // row whose parententryuid matches no first-level uid never appears in the menu.
            for (DynamicObject second : setting.getDynamicObjectCollection("secondentryentity")) {
                if (!first.getString("uid").equals(second.getString("parententryuid"))) {
                    continue;
                }
                Map<String, Object> secondItem = new LinkedHashMap<>();
                secondItem.put("seconditemclassid", second.getDynamicObject("seconditemclassid"));
                secondItem.put("isitembrand", second.getBoolean("isitembrand"));
                secondItem.put("isitemlable", second.getBoolean("isitemlable"));
                secondItem.put("titlename", second.getString("titlename"));
                secondItem.put("subsort", second.getInt("subsort"));
                List<Map<String, Object>> thirds = new ArrayList<>();
                // Third-level rows hang directly under their second-level row, so no uid matching
                // is needed here.
                for (DynamicObject third : second.getDynamicObjectCollection("thirdentryentity")) {
                    Map<String, Object> thirdItem = new LinkedHashMap<>();
                    // All three reference fields are always put, so a row that uses only one of
                    // brand, label or class still carries the other two keys.
                    for (String key : new String[]{"itembrandid", "itemlableid", "thirditemclassid"}) {
                        thirdItem.put(key, third.getDynamicObject(key));
                    }
                    thirdItem.put("picture", third.getString("picture"));
                    thirdItem.put("thirdsort", third.getInt("thirdsort"));
                    thirds.add(thirdItem);
                }
                secondItem.put("thirdentryentity", thirds);
                seconds.add(secondItem);
            }
            firstItem.put("secondentryentity", seconds);
            menu.add(firstItem);
        }
        return menu;
    }
}
