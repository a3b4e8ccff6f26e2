/*
 * Handles a product search list. When a keyword arrives, it is saved to the search history in
 * local storage. It is then either handed back to the brand selection view that opened this one,
 * or used to open a new brand selection view. The list data is returned unchanged from the base
 * class.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * 商品搜索
 */

public class PosItemListPlugin extends ExtListViewPlugin {

    private static final String itementrys = "goodslist";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        String keyword;
        // A "search" filter value takes priority; otherwise the event parameter is used. A blank
        // keyword does nothing beyond returning the list.
        if (event.getFilterParam() != null && event.getFilterParam().containsKey("search")) {
            keyword = event.getFilterParam().get("search").toString();// 关键字名称
        } else {
            keyword = event.getEventParam().getString("search");// 关键字名称
        }
        if (StringUtil.isNotNull(keyword)) {
            // The store id is read before branching, although only the new-window path uses it.
            JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
            String customerId = currentStore.getString("id");// 门店ID
            String sourceviewId = event.getCustomParam().getString("sourceviewid");// 来源界面
            putSearchHistory(keyword);
            search(customerId, sourceviewId, keyword);
        }
        return listDataSet;
    }

    // 搜索
    private void search(String customerId, String sourceviewId, String keyword) {
        // When this view was opened from the brand selection view, the keyword is first written to
        // the parent's local storage; then the parent is refreshed and this view is closed.
        if ("ocpos_brand_select".equals(sourceviewId)) {
            putLocalStorageForParent("keyword", keyword);
            ((ExtListView) view).getParentForm().getDynamicView().refresh();
            ((ExtListView) view).closeView();
        } else {
            // Otherwise a new brand selection window opens with the keyword and store id.
            OpenParam openParam = new OpenParam();
            openParam.addCustomParam("keyword", keyword);
            openParam.addCustomParam("customerid", customerId);
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.setViewId("ocpos_brand_select");
            // A fresh UUID on every open makes the parameters differ each time, so the opened page
            // refreshes even when the keyword repeats.
            openParam.addCustomParam("uuid", UUID.randomUUID().toString());// 每次打开界面页面会进行刷新，需要传不同的参数，如UUID
            ((ExtListView) this.getView()).showView(openParam);
        }

    }

    /**
     * put local Storage for parent view.
     *
     * @param key
     * @param value
     */
    private void putLocalStorageForParent(String key, String value) {
        AbstractExtFormPlugin parentForm = ((ExtListView) view).getParentForm();
        // A blank value is stored as the literal "empty", so the key is always overwritten.
        if (StringUtil.isNotNull(value)) {
            parentForm.getDynamicView().putLocalStorage(key, value);
        } else {
            parentForm.getDynamicView().putLocalStorage(key, "empty");
        }
    }

    // 放入浏览器缓存中
    private void putSearchHistory(String keyword) {
        // Each history entry is a map with a single "name" key holding the keyword.
        Map<String, Object> searchhistory = new HashMap<>(8);
        searchhistory.put("name", keyword);
        ((ExtListView) this.view).putLocalStorage("searchhistory", searchhistory, true, 8);
    }

}
