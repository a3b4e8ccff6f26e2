/*
 * Shows one store's details on a mobile form and lets the user make it the current store.
 * onDataLoad looks the store up by the storeid custom parameter through OlstoreStoreInfoHelper. It
 * copies the store's picture, name, address, coordinates and phone into the form. The showitem
 * click reads the id and name back from the form, stores them with OlstoreUtil.setCurrentStore and
 * opens the mall view ocpos_mall.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.service.admindivision.AdminDivisionHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * 门店信息
 * 
 */
public class StoreInfoMobPlugin extends ExtBillViewPlugin {
    private static final String cid_storepic = "storepic";
    private static final String cid_storeid = "storeid";
    private static final String cid_storename = "storename";
    private static final String cid_storeaddress = "storeaddress";
    private static final String cid_storetime = "storetime";
    private static final String cid_phone = "phone";
    private static final String cid_longitude = "longitude";
    private static final String cid_latitude = "latitude";

    public StoreInfoMobPlugin() {
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        long storeid = event.getCustomParam().getLong(cid_storeid);
        DynamicObject store = OlstoreStoreInfoHelper.getStoreInfo(storeid);
        // When no store is found, the form keeps what super.onDataLoad loaded, and the phone
        // icon's visibility is not changed.
        if (store != null) {
            // The logo value is passed through PictureUtil.getServerPictureUrl before it is set on
            // the picture field.
            data.set(cid_storepic, PictureUtil.getServerPictureUrl(store.getString("logo")));
            // The id arrives as a number but is written back as text, so onClick can read it with
            // getString.
            data.set(cid_storeid, storeid + "");
            data.set(cid_storename, store.get("name"));
            long districtid = store.getLong("area");
            String districtName = AdminDivisionHelper.getDivisionName(districtid);
            // The division name and street address are joined with no separator, giving the
            // division name directly followed by the address text.
            data.set(cid_storeaddress, districtName + store.get("address"));
            data.set(cid_longitude, store.getString(cid_longitude));
            data.set(cid_latitude, store.getString(cid_latitude));
            ((ExtBillView) this.view).updateFrontValue(cid_phone, store.getString(cid_phone));
            if (StringUtils.isNotBlank(store.getString(cid_phone))) {
                ((ExtBillView) this.view).hide("phone_pic", false);
            } else {
                ((ExtBillView) this.view).hide("phone_pic", true);
            }
        }
        return data;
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
        switch (eventId) {
            case "showitem":
                // The current store is saved as a JSON string with text fields id and name, the
                // same shape the store list plugin writes.
                JSONObject storeJson = new JSONObject();
                storeJson.put("id", ((BillFormData) getBillData()).getString(cid_storeid));
                storeJson.put("name", ((BillFormData) getBillData()).getString(cid_storename));
                OlstoreUtil.setCurrentStore((ExtDynamicView) this.view, storeJson.toJSONString());

                // 跳转商品，仅仅只是改变当前门店即可，无需操作数据，故不传递
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_mall");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
        }
        // super.onClick runs for every click, including ids other than showitem.
        super.onClick(event);
    }
}
