/*
 * Search page for the online store. The keyword comes either from the "search" event parameter on
 * load or from the "search" filter parameter on search. It is then handed back to the brand-select
 * page that opened this page, or a new brand-select page is opened with it. Both entry points read
 * the current store id and "sourceviewid" in the same way, and each keyword that passes
 * StringUtil.isNotNull is also saved to the local search history.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

public class OlsSearchPlugin extends ExtBillViewPlugin {

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        String keyword = "";
        // The keyword is used only when the parameter is present and passes StringUtil.isNotNull;
        // otherwise the default load runs on its own.
        if (event.getEventParam().getString("search") != null) {
            keyword = event.getEventParam().getString("search");
            JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
            String customerId = currentStore.getString("id");
            String sourceviewId = event.getCustomParam().getString("sourceviewid");
            if (StringUtil.isNotNull(keyword)) {
                search(customerId, sourceviewId, keyword);
                putSearchHistory(keyword);
            }
        }
        return super.onDataLoad(event);
    }

    @Override
    public void onSearch(LoadDataEvent event) {
        String keyword = "";
        if (event.getFilterParam() != null && event.getFilterParam().containsKey("search")) {
            // The filter value is taken through toString, so any non-string value becomes its text
            // form before it is checked.
            keyword = event.getFilterParam().get("search").toString();
            JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
            String customerId = currentStore.getString("id");
            String sourceviewId = event.getCustomParam().getString("sourceviewid");
            if (StringUtil.isNotNull(keyword)) {
                search(customerId, sourceviewId, keyword);
                putSearchHistory(keyword);
            }
        }
        super.onSearch(event);
    }

    private void search(String customerId, String sourceviewId, String keyword) {
        // When opened from brand-select, the keyword goes into the parent's local storage, the
        // parent is refreshed so it reloads with it, and this view closes instead of opening
        // another brand-select page.
        if ("ocpos_brand_select".equals(sourceviewId)) {
            putLocalStorageForParent("keyword", keyword);
            // 刷新父页面
            getView().getParentForm().getDynamicView().refresh();
            // 关闭当前页面
            getView().closeView();
        } else {
            // Any other source opens a new brand-select window carrying the keyword and store id,
            // with a fresh random uuid added on every open.
            OpenParam openParam = new OpenParam();
            openParam.addCustomParam("keyword", keyword);
            openParam.addCustomParam("customerid", customerId);
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.setViewId("ocpos_brand_select");
            openParam.addCustomParam("uuid", UUID.randomUUID().toString());
            getView().showView(openParam);
        }
    }

    private void putLocalStorageForParent(String key, String value) {
        AbstractExtFormPlugin parentForm = getView().getParentForm();
        // A value that fails StringUtil.isNotNull is stored as the literal "empty", so the key is
        // always written.
        if (StringUtil.isNotNull(value)) {
            parentForm.getDynamicView().putLocalStorage(key, value);
        }else {
            parentForm.getDynamicView().putLocalStorage(key, "empty");
        }
    }

    private void putSearchHistory(String keyword) {
        // Each search adds a single-entry map holding the keyword under "name" to the
        // "searchhistory" local-storage key.
        Map<String, Object> searchhistory = new HashMap<>(8);
        searchhistory.put("name", keyword);
        getView().putLocalStorage("searchhistory", searchhistory, true, 8);
    }


}
