/*
 * Shared helpers for online-store pages. They keep the current store and delivery address as JSON
 * text in the mini-program's local storage and read them back in query-filter events. They build
 * open parameters and share URLs that carry the source view id, and read share parameters from the
 * app cache. They forward marketing clicks and coupon records to the guide marketing service. They
 * also map small codes and goods rows into display values.
 */
package kd.occ.ocpos.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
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
        // A missing or empty storage entry counts as no store. Otherwise the text is parsed, so
        // malformed text makes fastjson throw instead of returning null.
        String store = event.getLocalStorage().getString(STORE_INFO);
        return store == null || store.isEmpty() ? null : JSON.parseObject(store);
    }

    /**
     * 当前门店 id，未选门店为 0
     */
    public static long getStoreId(AbstractQueryFilterEvent event) {
        JSONObject store = getCurrentStore(event);
        // getLongValue gives 0 when "id" is absent, so a stored object without an id looks the
        // same as no store.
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
        // The text is stored unchecked under the key that getCurrentStore reads, so it must be a
        // JSON object with id and name, or later reads fail or give 0 and null.
        view.putLocalStorage(STORE_INFO, storeJson);
    }

    /**
     * 导购助手缓存的分享参数（guideid、storeid、sourceviewid、itemid...），按参数 id 取；无则为 null
     */
    public static JSONObject getGuideParamJSONObject(String paramId) {
        // A null id skips the cache lookup. The cached value may already be a JSONObject, or
        // anything whose toString is JSON text; in the second case it is parsed again on every
        // call.
        Object param = paramId == null ? null : AppCache.get(GUIDE_CACHE).get(paramId, Object.class);
        return param == null ? null : param instanceof JSONObject ? (JSONObject) param : JSON.parseObject(param.toString());
    }

    /**
     * 在新窗口打开 viewId 页面的参数（显示标题），并以 sourceviewid 告诉它从哪个页面（或控件）来
     */
    public static OpenParam createOpenParam(String sourceViewId, String viewId) {
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(viewId);
        // The custom parameter name matches the sourceviewid key used by buildFromToViewMap, so
        // pages opened in a window and pages opened from a share link read their origin the same
        // way.
        openParam.addCustomParam("sourceviewid", sourceViewId);
        return openParam;
    }

    /**
     * 分享链接的参数：打开的页面 viewId 与来源 sourceviewid，调用方再加自己的参数
     */
    public static Map<String, Object> buildFromToViewMap(String sourceViewId, String viewId) {
        // LinkedHashMap keeps insertion order, so buildShareUrl writes viewId first, then
        // sourceviewid, then whatever the caller adds.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("viewId", viewId);
        params.put("sourceviewid", sourceViewId);
        return params;
    }

    /**
     * 小程序内打开页面的分享链接：/layout/AppMain/AppMain?参数=值&...，值为空的参数不带
     */
    public static String buildShareUrl(Map<String, Object> params) {
        StringBuilder url = new StringBuilder("/layout/AppMain/AppMain");
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Null and empty values are dropped. The first kept pair gets '?' and later ones get
            // '&', chosen by whether '?' is already in the builder. Example: {viewId: "a",
            // sourceviewid: null, itemid: 5} gives /layout/AppMain/AppMain?viewId=a&itemid=5.
            if (param.getValue() != null && !param.getValue().toString().isEmpty()) {
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=').append(param.getValue());
            }
        }
        return url.toString();
    }

    /**
     * 导购助手的营销点击：会员打开导购（role 0）或签约达人（role 2）分享的单据 billNo 时记一次点击
     */
    public static void regularMarketClick(String billNo, String guideId, String memberId, String storeId, String role, String sourceType) {
        // Calls the remote service synchronously and ignores its return value. Arguments are
        // passed by position, so their order must match the service method.
        DispatchServiceHelper.invokeBizService("occ", "ocgsc", "GuideMarketService", "regularMarketClick",
            billNo, guideId, memberId, storeId, role, sourceType);
    }

    /**
     * 提示框的回调：答复后以 actionKey 回到页面，并带上发起的按钮 btnKey
     */
    public static CallBackArgu createBtnCallBackArgu(String actionKey, String btnKey) {
        CallBackArgu callBack = new CallBackArgu();
        callBack.setActionKey(actionKey);
        callBack.setBtnKey(btnKey);
        return callBack;
    }

    /**
     * 导购助手的券流转：会员从分享领到的券 ticketNo 记在分享单据 billNo 与导购名下
     */
    public static void recordTicketNoApi(String ticketNo, String billNo, String guideId, String storeId, String sourceType, String role) {
        // The argument order differs from regularMarketClick: sourceType comes before role here,
        // matching the recordTicketNo method.
        DispatchServiceHelper.invokeBizService("occ", "ocgsc", "GuideMarketService", "recordTicketNo",
            ticketNo, billNo, guideId, storeId, sourceType, role);
    }

    /**
     * 金额，空为 0
     */
    public static BigDecimal getBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 券类型的适用终端（ticketapplyterminal）的名称：0 全部终端，1 线下门店，2 线上门店
     */
    public static String getTicketApplyTerminal(int terminal) {
        // Any code other than 1 or 2, including 0 and unknown values, gets the all-terminals name.
        switch (terminal) {
            case 1:
                return "线下门店";
            case 2:
                return "线上门店";
            default:
                return "全部终端";
        }
    }

    /**
     * 订单商品行的商品主图，每行一张（文件服务器上的地址）
     */
    public static List<ImgObject> getGoodsImgs(DynamicObjectCollection goodsEntry) {
        List<ImgObject> imgs = new ArrayList<>();
        // Builds one ImgObject per row, in entry order. The id is the row id and the src is the
        // goods thumbnail turned into a server URL. An empty entry gives an empty list.
        for (DynamicObject row : goodsEntry) {
            ImgObject img = new ImgObject();
            img.setId(row.getString("id"));
            img.setSrc(PictureUtil.getServerPictureUrl(row.getString("goodsid.thumbnail")));
            imgs.add(img);
        }
        return imgs;
    }

    /**
     * 商品查询要多带的商品字段（逗号分隔）：短标题、商品描述与商品图片 picture1 到 picture9
     */
    public static String buildItemParamAppendStr() {
        // The list is fixed and has no spaces, so callers can append it directly to a
        // comma-separated field list.
        return "shorttitle,description,picture1,picture2,picture3,picture4,picture5,picture6,picture7,picture8,picture9";
    }

    /** 小程序本地缓存中当前收货地址（{districtid, address, addressid}）的键 */
    public static final String ADDRESS_INFO = "addressinfo";

    /**
     * 当前收货地址 {districtid, address, addressid}，取自小程序本地缓存；未选为 null
     */
    public static JSONObject getCurrentAddress(AbstractQueryFilterEvent event) {
        String address = event.getLocalStorage().getString(ADDRESS_INFO);
        // Follows the same rules as getCurrentStore: a blank entry gives null and malformed text
        // throws.
        return address == null || address.isEmpty() ? null : JSON.parseObject(address);
    }

    /**
     * 把收货地址（JSON 文本）记为当前收货地址
     */
    public static void setCurrentAddress(ExtDynamicView view, String addressJson) {
        view.putLocalStorage(ADDRESS_INFO, addressJson);
    }

    /**
     * 链接的参数串 "a=1&b=2" 为 {a: "1", b: "2"}；没有等号的一段值为空串
     */
    public static JSONObject transUrltoJSONObject(String query) {
        // new JSONObject(true) keeps keys in query order.
        JSONObject params = new JSONObject(true);
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                // The split is at the first '=' only: "a=1=2" gives a -> "1=2". Empty segments
                // from "&&" or a trailing '&' are skipped. A repeated key keeps its last value,
                // and a null query gives an empty object.
                params.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
            }
        }
        return params;
    }
}
