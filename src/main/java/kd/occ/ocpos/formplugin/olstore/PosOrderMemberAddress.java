/*
 * Lists the logged-in member's delivery addresses for choosing one during ordering. onDataLoad
 * builds the addresslist rows from the member's address list and preselects the row whose id
 * matches the addressid parameter. Picking a row, by the addresspanel click or by row selection,
 * copies the address into the parent form. It then switches the parent from its add-shipping panel
 * to its distribution panel and closes this list. The add button opens the address edit form as a
 * popup and closes this list.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocepfp.core.service.admindivision.AdminDivisionHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;

public class PosOrderMemberAddress extends ExtListViewPlugin {
    /**
     * Entry key shared by loading, selection reading and row building; all of them must use the
     * same name.
     */
    private static final String cid_addresslist = "addresslist";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        long memberId = getView().getExtCtx().getMemberId();
        String addressId =  event.getCustomParam().getString("addressid");
        DynamicObjectCollection pageData = getAddressList(memberId, addressId);
        // Rows are replaced only when at least one address came back; otherwise the base data set
        // is returned as is.
        if (pageData != null && pageData.size() > 0) {
            listDataSet.setRows(pageData);
        }
        return listDataSet;
    }

    /**
     * 网页、小程序页面，按键点击事件监听
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // Selections are read before the switch for every click, so each case sees the same
        // selected rows.
        List<SelectedRow> selectRows = event.getSelections(PosOrderMemberAddress.cid_addresslist);
        List<DynamicObject> selectEntrys = ((ListFormData)getBillData()).getEntryRowData(PosOrderMemberAddress.cid_addresslist, selectRows);

        switch (eventId) {
            case "addresspanel":
                // Only the first selected row is used; an empty selection leaves the parent
                // untouched.
                if (selectEntrys != null && selectEntrys.size() > 0) {
                    DynamicObject address = selectEntrys.get(0);
                    updateParentBillData(address);
                }
                break;
            case "addbtn":
                // 跳转到添加送货地址页面
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.Pop);
                // The edit form gets this view's id as sourceviewid, and this list closes right
                // after opening it.
                openParam.addCustomParam("sourceviewid", ((ExtListView) view).getViewId());
                openParam.setViewId("ocpos_deliveryaddresseditm");
                ((ExtListView) getView()).showView(openParam);
                ((ExtListView) view).closeView();
                break;
            default:
                break;
        }
    	super.onClick(event);
    }

    /**
     * Turns the member's address JSON into addresslist rows. Each row gets id, a display address
     * made of the district's division name followed by the detailed address, contact as linkman,
     * phone as linkphone, and the district id. The row whose id text equals addressId is marked
     * selected by its position. For example, if it is the third item, rowid 2 is selected. An
     * empty collection comes back when the call fails, the code is not 0 or the list is empty.
     */
    private DynamicObjectCollection getAddressList(long memberId, String addressId) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        JSONObject deliveryAddressResult = OlstoreMemberHelper.getDeliveryAddressList(memberId);
        if (deliveryAddressResult != null && deliveryAddressResult.getInteger("code") == 0) {
            JSONArray dataList = deliveryAddressResult.getJSONArray("data");

            if (dataList != null && dataList.size() > 0) {
                List<com.alibaba.fastjson.JSONObject> jsonList = dataList.toJavaList(com.alibaba.fastjson.JSONObject.class);
                AtomicInteger index = new AtomicInteger(0);
                for (com.alibaba.fastjson.JSONObject jsondata : jsonList) {
                    DynamicObject entryData = ((ListFormData)getBillData()).createNewEntryDynamicObject(cid_addresslist);
                    // rowid is taken before the row is added, so it equals the row's index in
                    // entryList.
                    int rowid = index.getAndIncrement();
                    entryData.set("id", jsondata.getLong("id"));
                    // The comparison is on the id as text, because addressid arrives as a string
                    // parameter.
                    if (jsondata.getString("id").equals(addressId)) {
                        ((ExtListView) getView()).setRowSelection(PosOrderMemberAddress.cid_addresslist, rowid, true, false);
                    }
                    String districtName = AdminDivisionHelper.getDivisionName(jsondata.getLong("districtId"));
                    entryData.set("address", districtName + jsondata.getString("detailedAddress"));
                    entryData.set("linkman", jsondata.getString("contact"));
                    entryData.set("linkphone", jsondata.getString("phone"));
                    entryData.set("districtid", jsondata.getLong("districtId"));
                    entryList.add(entryData);
                }
            }
            return entryList;
        }
        return entryList;
    }

    /**
     * onRowSelected:(列表逐个勾选监听事件).
     * @param event SelectAllEvent
     */
    @Override
    protected void onRowSelected(SelectAllEvent event) {
        // The first selected row is copied into the parent; nothing happens when no row is
        // selected.
        List<SelectedRow> addresslist = event.getSelections(PosOrderMemberAddress.cid_addresslist);
        if (!CommonUtils.isNull(addresslist)) {
            DynamicObject address = ((ListFormData)getBillData()).getEntryRowData(PosOrderMemberAddress.cid_addresslist, event.getSelections(PosOrderMemberAddress.cid_addresslist).get(0));
            updateParentBillData(address);
        }
    }

    /**
     * Writes the chosen address into the parent form, then hides the parent's addshippingpanel and
     * shows its distributionpanel, then closes this list. The parent data must be updated before
     * the view closes.
     */
    private void updateParentBillData(DynamicObject address) {
        AbstractExtFormPlugin parentForm = ((ExtListView) view).getParentForm();
        AbstractFormData parentData = (AbstractFormData) parentForm.getBillData();
        this.updateAddress(parentData, address);
        ExtDynamicView parentView = parentForm.getDynamicView();
        parentView.hide("addshippingpanel", true);
        parentView.hide("distributionpanel", false);
        ((ExtListView) view).closeView();
    }

    private void updateAddress(AbstractFormData parentData, DynamicObject address) {
        // The id and districtid are written as strings taken from the row.
        parentData.updateValue("addressid", address.getString("id"));
        parentData.updateValue("address", address.getString("address"));
        parentData.updateValue("linkman", address.getString("linkman"));
        parentData.updateValue("linkphone", address.getString("linkphone"));
        parentData.updateValue("districtid", address.getString("districtid"), true);
        // Called last, after all five values are set on the parent data.
        parentData.updateFormData();
    }
}
