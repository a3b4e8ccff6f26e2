/*
 * Loads a member's delivery address into a mobile edit form and saves edits back through
 * OlstoreMemberHelper. When the form opens with a non-zero id parameter, the stored address fields
 * are copied into the form data. On the save button, the form fields and the current member id are
 * packed into an UpdateAddressDTO. The DTO is then sent as an update or an insert, depending on
 * whether it already carries an address id.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;

public class PosOrderAddressEditMobPlugin extends ExtBillViewPlugin {

    /**
     * Only written to when a save is rejected, recording the DTO that was sent.
     */
    private static Log logger = LogFactory.getLog(PosOrderAddressEditMobPlugin.class);

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        // An id of 0 means a new address, so the form keeps its default values.
        long addressId = event.getCustomParam().getLong("id");
        if (addressId != 0) {
            JSONObject deliveryAddressResult = OlstoreMemberHelper.getDeliveryAddressById(addressId);
            // Only a result whose code is 0 counts as success; otherwise the form stays as loaded.
            if (deliveryAddressResult != null && deliveryAddressResult.getInteger("code") == 0) {
                com.alibaba.fastjson.JSONObject jsonData = deliveryAddressResult.getJSONObject("data");
                data.set("address", jsonData.getString("address"));
                data.set("addressid", jsonData.getLong("addressid"));
                data.set("isdefaultaddr", jsonData.getBoolean("isdefaultaddr"));
                data.set("linkphone", jsonData.getString("linkphone"));
                data.set("linkman", jsonData.getString("linkman"));
                data.set("districtid", jsonData.getLong("districtid"));
            }
        }

        return data;
    }

    /**
     * 网页、小程序页面，按键点击事件监听
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "savebtn":
                // Missing required fields end the handler before any remote call, and
                // super.onClick is skipped.
                if (!checkFormRequired()) {
                    return;
                }
                DynamicObject data = ((BillFormData)getBillData()).getDataObject();
                long memberId = getView().getExtCtx().getMemberId();
                UpdateAddressDTO dto = new UpdateAddressDTO();
                dto.setAddressId(data.getLong("addressid"));
                dto.setUserId(memberId);
                dto.setContact(data.getString("linkman"));
                dto.setPhone(data.getString("linkphone"));
                dto.setDistrictId(data.getLong("districtid"));
                dto.setDetailedAddress(data.getString("address"));
                dto.setDefaultAddress(data.getBoolean("isdefaultaddr"));
                // The address id picks the call: for example, 0 inserts a new record and 57
                // updates record 57.
                JSONObject insertResult = dto.getAddressId() != 0 ? OlstoreMemberHelper.updateDeliveryAddress(dto) : OlstoreMemberHelper.insertDeliveryAddress(dto);
                if (insertResult != null && insertResult.getInteger("code") == 0) {
                    com.alibaba.fastjson.JSONObject jsonData = insertResult.getJSONObject("data");
                    // After an insert the DTO id is still 0, so the new id is taken from the
                    // response data.
                    billData.updateValue("addressid", dto.getAddressId() != 0 ? dto.getAddressId() : jsonData.getLong("addressid"));
                    this.view.showMessage("保存成功。");
                    this.view.closeView();
                } else {
                    logger.info("保存的收货地址：" + dto);
                    this.view.showMessage("保存失败。");
                    return;
                }
                break;
            default:
                break;
        }
    	// Reached only when the save succeeded or another button was clicked.
    	super.onClick(event);
    }
}
