package kd.occ.ocpos.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.occ.ocepfp.core.form.event.AbstractQueryFilterEvent;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

/**
 * 线上门店页面的公共方法
 */
public final class OlstoreUtil {

    /** 导购助手分享参数所在的应用缓存 */
    public static final String GUIDE_CACHE = "ocpos";

    private OlstoreUtil() {
    }

    /** 小程序本地缓存中当前门店（{id, name}）的键 */
    public static final String STORE_INFO = "storeinfo";

    /**
     * 当前门店 {id, name}，取自小程序本地缓存；未选门店为 null
     */
    public static JSONObject getCurrentStore(AbstractQueryFilterEvent event) {
        String store = event.getLocalStorage().getString(STORE_INFO);
        return store == null || store.isEmpty() ? null : JSON.parseObject(store);
    }

    /**
     * 当前门店 id，未选门店为 0
     */
    public static long getStoreId(AbstractQueryFilterEvent event) {
        JSONObject store = getCurrentStore(event);
        return store == null ? 0L : store.getLongValue("id");
    }

    /**
     * 当前门店名称，未选门店为 null
     */
    public static String getStoreName(AbstractQueryFilterEvent event) {
        JSONObject store = getCurrentStore(event);
        return store == null ? null : store.getString("name");
    }

    /**
     * 把门店（JSON 文本 {id, name}）记为当前门店
     */
    public static void setCurrentStore(ExtDynamicView view, String storeJson) {
        view.putLocalStorage(STORE_INFO, storeJson);
    }

    /**
     * 导购助手缓存的分享参数（guideid、storeid、sourceviewid、itemid...），按参数 id 取；无则为 null
     */
    public static JSONObject getGuideParamJSONObject(String paramId) {
        Object param = paramId == null ? null : AppCache.get(GUIDE_CACHE).get(paramId, Object.class);
        return param == null ? null : param instanceof JSONObject ? (JSONObject) param : JSON.parseObject(param.toString());
    }
}
