/*
 * Lists stores page by page so the user can pick the current store. onDataLoad takes the current
 * store id and the latitude and longitude kept in local storage. getStoreList turns each store map
 * from OlstoreStoreInfoHelper into a storelist row and preselects the row whose id equals the
 * current store. Tapping a store panel or selecting a row saves that store through
 * OlstoreUtil.setCurrentStore and opens the view that sent the user here. Tapping the info icon
 * opens ocpos_storeinfo for that store. Both store-switch paths pick their target the same way:
 * the sourceviewid parameter, then the parent page, then ocpos_index.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * 门店列表
 * 
 */
public class StoreSelecListMobPlugin extends ExtListViewPlugin {
    private static final String cid_storelist = "storelist";
    private static final String cid_storepic = "storepic";
    private static final String cid_storename = "storename";
    private static final String cid_storeaddress = "storeaddress";
    private static final String cid_storetime = "storetime";
    private static final String cid_storeinfo_pic = "storeinfo_pic";
    private static final String cid_longitude = "longitude";
    private static final String cid_latitude = "latitude";

    // 日志处理
    protected static Log logger = LogFactory.getLog(StoreSelecListMobPlugin.class);

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        // 当前门店编码
        long currentStoreId = OlstoreUtil.getStoreId(event);
        SimpleMap<String, Object> localStorage = event.getLocalStorage();
        // The coordinates are read from local storage and passed unchanged to the helper, together
        // with the paging values.
        BigDecimal latitude = localStorage.getBigDecimal("latitude");
        BigDecimal longitude = localStorage.getBigDecimal("longitude");
        DynamicObjectCollection pageData = this.getStoreList(currentStoreId, latitude, longitude, event.getPage(), event.getPageSize());
        // Only the first row is checked. If it has no distance text, the distanceicon control is
        // hidden for the whole list.
        if (!pageData.isEmpty() && StringUtils.isEmpty(pageData.get(0).getString("distance"))) {
            ((ExtListView) this.view).hide("distanceicon", true);
        }
        // Rows are replaced on every load, even when the page is empty.
        listDataSet.setRows(pageData);
        return listDataSet;
    }

    private DynamicObjectCollection getStoreList(long storeid, BigDecimal latitude, BigDecimal longitude, int page, int pageSize) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        List<Map<String, Object>> storeList = OlstoreStoreInfoHelper.getStoreList(latitude, longitude, page, pageSize);
        if (storeList != null && storeList.size() > 0) {
            AtomicInteger index = new AtomicInteger(0);
            for (Map<String, Object> store : storeList) {
                // Zero-based index within this page, passed to setRowSelection so the current
                // store's row is marked as selected.
                int rowid = index.getAndIncrement();
                DynamicObject entryData = ((ListFormData) this.getBillData()).createNewEntryDynamicObject(cid_storelist);
                // The id value must be a Long object. Its unboxed value is compared with the
                // current store id by value.
                long brachId = (Long) store.get("id");
                entryData.set("id", brachId);
                if (brachId == storeid){
                    ((ExtListView) this.view).setRowSelection(cid_storelist, rowid,true,false);
                }
                // The logo value is stored as the helper returns it, without going through
                // PictureUtil.
                entryData.set(cid_storepic, store.get("logo"));
                entryData.set(cid_storename, store.get("name"));
                entryData.set(cid_storeaddress, store.get("address"));
                entryData.set(cid_storeinfo_pic, "/static/image/olstore/store_red.png");
                entryData.set(cid_longitude, store.get(cid_longitude));
                entryData.set(cid_latitude, store.get(cid_latitude));
                // Distance is shown with a Km suffix, so a value of 1.5 becomes 1.5Km. Without a
                // distance the field stays unset, which onDataLoad detects.
                if (store.get("distance") != null) {
                    entryData.set("distance", store.get("distance") + "Km");
                }
                entryList.add(entryData);
            }
        }
        return entryList;
    }

    private String getStoreOpenTime(long startTime, long endTime) {
        String result = startTime > 0 ? DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofSecondOfDay(startTime)) : "00:00:00";
        result += " - ";
        result += endTime > 0 && endTime <= 86399 ? DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofSecondOfDay(endTime)) : "23:59:59";
        return result;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // Selections are read on every click, before the event id is checked, so both cases below
        // act on the first selected storelist row.
        List<SelectedRow> selectRows = event.getSelections(cid_storelist);
        List<DynamicObject> selectEntrys = ((ListFormData) this.getBillData()).getEntryRowData(cid_storelist, selectRows);
        switch (eventId) {
            case "storepanel":
                if (selectEntrys != null && selectEntrys.size() > 0) {
                    JSONObject storeJson = new JSONObject();
                    // The id is stored as text, so 1001 becomes "1001", in the same id and name
                    // JSON shape that onRowSelected writes.
                    storeJson.put("id", selectEntrys.get(0).getLong("id") + "");
                    storeJson.put("name", selectEntrys.get(0).getString("storename"));
                    OlstoreUtil.setCurrentStore((ExtDynamicView) view, storeJson.toJSONString());

                    // 跳转商品，仅仅只是改变当前门店即可，无需操作数据，故不传递
                    String sourceViewId = event.getCustomParam().getString("sourceviewid");
                    OpenParam openParam = new OpenParam();
                    // The return target is the sourceviewid custom parameter if set, else the
                    // parent page id, else ocpos_index.
                    if (StringUtil.isNotNull(sourceViewId)){
                        openParam.setViewId(sourceViewId);    
                    }else{
                        String viewId = ((ExtListView)this.view).getParentPageId();
                        openParam.setViewId(StringUtil.isNotNull(viewId)?viewId:"ocpos_index");
                    }
                    openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                    ((ExtListView) this.view).showView(openParam);
                }
                break;
            case cid_storeinfo_pic:
                if (selectEntrys != null && selectEntrys.size() > 0) {
                    OpenParam openParam = new OpenParam();
                    openParam.setViewId("ocpos_storeinfo");
                    openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                    openParam.setShowTitle(Boolean.TRUE);
                    // The row id goes to the store detail view as the storeid custom parameter.
                    openParam.addCustomParam("storeid", selectEntrys.get(0).getString("id"));
                    ((ExtListView) this.view).showView(openParam);
                }
                break;
            default:
                break;
        }

        // super.onClick runs for every click, including ids not handled here.
        super.onClick(event);
    }

    @Override
    protected void onRowSelected(SelectAllEvent event) {
        // Only the first selection is used. With no selection, nothing is switched or opened and
        // only super.onRowSelected runs.
        List<SelectedRow> selections = event.getSelections(cid_storelist);
        if (!CollectionUtils.isEmpty(selections)) {
            DynamicObject store = ((ListFormData)billData).getEntryRowData("storelist", selections.get(0));
            JSONObject storeJson = new JSONObject();
            storeJson.put("id", store.getLong("id") + "");
            storeJson.put("name", store.getString("storename"));
            OlstoreUtil.setCurrentStore((ExtDynamicView) view, storeJson.toJSONString());

            // 跳转商品，仅仅只是改变当前门店即可，无需操作数据，故不传递
            String sourceViewId = event.getCustomParam().getString("sourceviewid");
            OpenParam openParam = new OpenParam();
            if (StringUtil.isNotNull(sourceViewId)){
                openParam.setViewId(sourceViewId);    
            }else{
                String viewId = ((ExtListView)this.view).getParentPageId();
                openParam.setViewId(StringUtil.isNotNull(viewId)?viewId:"ocpos_index");
            }
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            ((ExtListView) this.view).showView(openParam);
        }
        super.onRowSelected(event);
    }
}
