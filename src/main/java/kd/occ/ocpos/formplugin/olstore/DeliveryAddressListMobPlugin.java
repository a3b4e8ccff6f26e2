/*
 * Lists the logged-in member's delivery addresses on a mobile form, building rows from the member
 * service response. Each address becomes an entry row with the district name prefixed to the
 * detailed address, and a marker is shown on the default address. Buttons open the edit form for a
 * new or existing address, or delete an address and refresh. A custom event turns an imported
 * WeChat address into edit-form parameters after matching its province, city and county to an
 * administrative division. Going back opens the user info page.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.OpenParam.OpenTarget;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.event.GoHistoryEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocepfp.core.service.admindivision.AdminDivisionHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;

public class DeliveryAddressListMobPlugin extends ExtListViewPlugin {
    /**
     * Icon path set on every row's editimage field; clicking that field opens the edit form for
     * the row.
     */
    private static final String editImage = "/static/image/olstore/edit.png";
    //日志
    private static Log logger = LogFactory.getLog(DeliveryAddressListMobPlugin.class);

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        long memberId = view.getExtCtx().getMemberId();
        // Rows are replaced only when the service returned at least one address. The two panels
        // are toggled so that either the list or the empty-state panel is visible.
        DynamicObjectCollection pageDate = getDeliveryAddressList(memberId);
        if (pageDate != null && pageDate.size() > 0)
            listDataSet.setRows(pageDate);

        view.hide("addressList", pageDate.size() <= 0);
        view.hide("address_none_panel", pageDate.size() > 0);
        return listDataSet;
    }

    /**
     * Returns an empty collection instead of null when the response is missing, carries a non-zero
     * code or has no data, so the caller sees zero rows.
     */
    private DynamicObjectCollection getDeliveryAddressList(long memberId) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        JSONObject deliveryAddressResult = OlstoreMemberHelper.getDeliveryAddressList(memberId);
        if (deliveryAddressResult == null || deliveryAddressResult.getInteger("code") != 0) {
            return entryList;
        }
        JSONArray dataList = deliveryAddressResult.getJSONArray("data");
        if (dataList != null && dataList.size() > 0) {
            List<JSONObject> jsonList = dataList.toJavaList(JSONObject.class);
            // The counter follows the position of each entry, so rowid 0 is the first address in
            // response order; it selects the row whose default marker is shown.
            AtomicInteger index = new AtomicInteger();
            for (JSONObject jsondata : jsonList) {
                // Rows are created from the addressList entry definition, so the fields set below
                // exist on them.
                DynamicObject entryData = ((ListFormData)getBillData()).createNewEntryDynamicObject("addressList");
                int rowid = index.getAndIncrement();
                Boolean defaultAddress = jsondata.getBoolean("defaultAddress");
                if (defaultAddress) {
                    //显示默认地址标识
                    view.hide("default", false, rowid);
                }

                // The service id is stored as the row id; the edit and delete handlers read the
                // current row's primary key as the address id.
                entryData.set("id", jsondata.getString("id"));
                String districtName = AdminDivisionHelper.getDivisionName(jsondata.getLong("districtId"));
                // The division name and detailed address are joined with no separator between
                // them.
                entryData.set("address", districtName + jsondata.getString("detailedAddress"));
                entryData.set("name", jsondata.getString("contact"));
                entryData.set("tel", jsondata.getString("phone"));
                entryData.set("editimage", DeliveryAddressListMobPlugin.editImage);
                entryList.add(entryData);
            }
        }
        return entryList;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        long memberId = view.getExtCtx().getMemberId();
        switch (eventId) {
            case "addbtn":
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenTarget.NewWindow);
                // The edit form compares this value with the member address page id to decide
                // whether to close itself or open the address list after saving.
                openParam.addCustomParam("sourceviewid", view.getViewId());
                openParam.setViewId("ocpos_deliveryaddresseditm");//页面ID
                 ((ExtListView) getView()).showView(openParam);
                break;
            case "editimage":
                openParam = new OpenParam();
                openParam.setTarget(OpenTarget.NewWindow);
                openParam.addCustomParam("sourceviewid", view.getViewId());
                openParam.setViewId("ocpos_deliveryaddresseditm");//页面ID
                // The key is sent as text; the edit form reads it back with getLong and loads that
                // address.
                openParam.addCustomParam("id", event.getCurrentRow().getPkValue().toString());
                ((ExtListView) getView()).showView(openParam);
                break;
            case "delbtn":
                // The primary key is parsed from its string form into the long the delete service
                // takes.
                long addressId = Long.parseLong(event.getCurrentRow().getPkValue().toString());
                JSONObject deleteResult = OlstoreMemberHelper.deleteDeliveryAddressById(memberId, addressId);
                if (deleteResult != null && deleteResult.getInteger("code") == 0) {
                    view.showMessage("删除地址成功!");
                    view.refresh();
                } else {
                    view.showMessage("删除地址失败!");
                    // On failure the method returns before the base click handler runs; on success
                    // the view is refreshed and the handler continues.
                    return;
                }
                break;
        }
        super.onClick(event);
    }

    /**
     * Back navigation opens the user info page as a new window, whatever page this list was
     * reached from.
     */
    public void onGoHistory(GoHistoryEvent event) {
        OpenParam openParam = new OpenParam();
        openParam.setViewId("ocpos_userinfom");
        openParam.setTarget(OpenTarget.NewWindow);
        view.showView(openParam);
    }


    //单击导入微信收货地址
    @Override
    protected void onCustomEvent(CustomEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "importwxaddr":
                SimpleMap<String, Object> eventParam = event.getEventParam();
                // The WeChat address fields sit in the value map nested under the custom entry of
                // the event parameters.
                Map customInfo = (Map) eventParam.get("custom");
                Map addressInfo = (Map) customInfo.get("value");
                logger.info("微信导入customInfo：" + customInfo + "微信导入addressInfo：" + addressInfo);
                //国家
                String nation = "中国";
                String province = (String) addressInfo.get("provinceName");
                String city = (String) addressInfo.get("cityName");
                String district = (String) addressInfo.get("countyName");

                String userName = (String) addressInfo.get("userName");
                String telNumber = (String) addressInfo.get("telNumber");
                String detailInfo = (String) addressInfo.get("detailInfo");

                // The country is fixed to China and the province, city and county names are
                // matched to a division. No match yields 0, which makes the edit form skip every
                // imported field.
                DynamicObject adminDivisionInfo = OlstoreStoreInfoHelper.getDivisionIdByAddress(nation, province, city, district);
                long adminDivisionId = adminDivisionInfo == null ? 0 : DynamicObjectUtils.getPkValue(adminDivisionInfo);
                logger.info("行政区划adminDivisionId：" + adminDivisionId);
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenTarget.NewWindow);
                openParam.setViewId("ocpos_deliveryaddresseditm");
                // Every value travels as a string custom parameter; the edit form reads them back
                // with getLong and getString.
                openParam.addCustomParam("adminDivisionId", String.valueOf(adminDivisionId));
                openParam.addCustomParam("userName", userName);
                openParam.addCustomParam("telNumber", telNumber);
                openParam.addCustomParam("detailInfo", detailInfo);
                logger.info("行政区划openParam：" + openParam);
                ((ExtListView) getView()).showView(openParam);
                break;
        }
        super.onCustomEvent(event);
    }

}
