/*
 * Edits one delivery address of the logged-in member on a mobile form. On load it either fetches
 * an existing address by the id parameter or pre-fills fields from an imported address
 * (adminDivisionId, userName, telNumber and detailInfo); the list page in this document opens it
 * both ways. On save it checks required fields and the phone number, then updates when addressid
 * is set and inserts otherwise, writing the new id back. Afterwards it closes itself when opened
 * from the member address page, or else opens the address list.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.OpenParam.OpenTarget;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.sdk.annotation.SdkDeprecated;

public class DeliveryAddressEditMobPlugin extends ExtBillViewPlugin {

    //日志
    private static Log logger = LogFactory.getLog(DeliveryAddressEditMobPlugin.class);


    @SdkDeprecated
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);


        // An id of 0 means a new address, so the remote lookup is skipped. sourceviewid is kept in
        // the bill data because the save handler later reads it to decide where to go next.
        long addressId = event.getCustomParam().getLong("id");
        billData.updateValue("sourceviewid", event.getCustomParam().getString("sourceviewid"));
        if (addressId != 0) {
            long memberId = view.getExtCtx().getMemberId();
            QueryAddressByIdDTO dto = new QueryAddressByIdDTO();
            dto.setUserId(memberId);
            dto.setAddressId(addressId);
            JSONObject deliveryAddressResult = OlstoreMemberHelper.getDeliveryAddressByIdDTO(dto);
            // A missing response or any non-zero code returns the base data unchanged, so editing
            // starts with empty fields instead of failing.
            if (deliveryAddressResult == null || deliveryAddressResult.getInteger("code") != 0) {
                return data;
            }
            JSONObject jsonData = deliveryAddressResult.getJSONObject("data");
            data.set("address", jsonData.getString("detailedAddress"));
            data.set("addressid", jsonData.getLong("id"));
            data.set("isdefaultaddr", jsonData.getBoolean("defaultAddress"));
            data.set("linkphone", jsonData.getString("phone"));
            data.set("linkman", jsonData.getString("contact"));
            data.set("districtid", jsonData.getLong("districtId"));
        }

        // Imported values are applied after the lookup and overwrite address, phone, contact and
        // district. A division id of 0, which the list sends when no division matched the imported
        // address, skips the whole block, including name and phone.
        long adminDivisionId = event.getCustomParam().getLong("adminDivisionId");
        if (adminDivisionId > 0) {
            String userName = event.getCustomParam().getString("userName");
            String telNumber = event.getCustomParam().getString("telNumber");
            String detailInfo = event.getCustomParam().getString("detailInfo");
            data.set("address", detailInfo);
            data.set("linkphone", telNumber);
            data.set("linkman", userName);
            data.set("districtid", adminDivisionId);
        }

        return data;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "savebtn":
                // Stops before any remote call when the form's required-field check fails.
                if (!checkFormRequired()) {
                    return;
                }
                DynamicObject data = ((BillFormData) getBillData()).getDataObject();
                // addressMap feeds only the log lines in this handler; the DTOs carry the values
                // actually sent to the service.
                Map<String,Object> addressMap = new HashMap<>();
                String linkphone = data.getString("linkphone");
                // Accepts 11 digits starting with 1, with the second digit from 3 to 9. For
                // example, 13812345678 passes.
                Pattern pattern = Pattern.compile("^1[3-9]\\d{9}$");// 验证手机号
                boolean phoneCheck = pattern.matcher(linkphone).matches();
                if (!phoneCheck) {
                    view.showMessage("手机格式不正确，请检查。");
                    return;
                }
                addressMap.put("address" , data.getString("address"));
                addressMap.put("linkman" , data.getString("linkman"));
                addressMap.put("linkphone" , linkphone);
                addressMap.put("addrtypeid" ,"shippingaddress");
                addressMap.put("isdefaultaddr" , data.getBoolean("isdefaultaddr"));

                logger.info("DeliveryAddressEditMobPlugin addressMap:" + JSONObject.toJSONString(addressMap));
                // districtid is added after the first log line, so that line shows the map without
                // it while the failure logs include it.
                addressMap.put("districtid" , data.getLong("districtid"));
                UpdateAddressDTO dto = new UpdateAddressDTO();
                dto.setContact(data.getString("linkman"));
                dto.setPhone(linkphone);
                dto.setAddressTypeId(OlstoreMemberHelper.queryAddressTypeList());
                dto.setDistrictId(data.getLong("districtid"));
                dto.setDetailedAddress(data.getString("address"));
                dto.setDefaultAddress(data.getBoolean("isdefaultaddr"));
                long memberId = view.getExtCtx().getMemberId();
                dto.setUserId(memberId);
                // A non-zero addressid selects update. It comes either from loading an existing
                // address or from an earlier successful insert in this view. A value of 0 selects
                // insert.
                long pkValue = data.getLong("addressid");
                if (pkValue != 0) {
                    dto.setAddressId(pkValue);
                    JSONObject updateResult = OlstoreMemberHelper.updateDeliveryAddress(dto);

                    // On failure the view stays open so the user can correct and retry; the server
                    // message is shown when a response exists.
                    if (updateResult == null || updateResult.getInteger("code") != 0) {
                        logger.info("更新的收货地址：" + addressMap);
                        if (updateResult == null) {
                            view.showMessage("保存失败。原因：updateResult is null");
                        }
                        else{
                            view.showMessage("保存失败。原因：" + updateResult.getString("message"));
                        }

                        return;
                    }
                    view.showMessage("更新成功。");
                }
                else {
                    AddAddressDTO addAddressDTO = new AddAddressDTO();
                    addAddressDTO.setAddressTypeId(OlstoreMemberHelper.queryAddressTypeList());
                    addAddressDTO.setUserId(memberId);
                    addAddressDTO.setContact(data.getString("linkman"));
                    addAddressDTO.setPhone(linkphone);
                    addAddressDTO.setDistrictId(data.getLong("districtid"));
                    addAddressDTO.setDetailedAddress(data.getString("address"));
                    addAddressDTO.setDefaultAddress(data.getBoolean("isdefaultaddr"));

                    JSONObject insertResult = OlstoreMemberHelper.insertDeliveryAddress(addAddressDTO);
                    if (insertResult == null || insertResult.getInteger("code") != 0) {
                        logger.info("保存的收货地址：" + addressMap);
                        if (insertResult == null){
                            view.showMessage("保存失败。原因：insertResult is null");
                        }
                        else{
                            view.showMessage("保存失败。原因：" + insertResult.getString("message"));
                        }
                        return;
                    }
                    JSONObject jsonData = insertResult.getJSONObject("data");
                    // Writing the new id back means a later save from this view updates this
                    // record instead of inserting another.
                    billData.updateValue("addressid", jsonData.getLong("id"));
                    view.showMessage("保存成功。");
                }
                // Both success paths reach here; the source view id is the value stored at load
                // time.
                if("ocpos_memberaddressm".equals(billData.getString("sourceviewid")))
                {
                    view.closeView();
                }
                else {
                    // The list form loads its rows from the service in its own data load, so it
                    // shows the saved address.
                    OpenParam openParam = new OpenParam();
                    openParam.setViewId("ocpos_deliveryaddresslistm");
                    openParam.setEnabelHistory(false);
                    openParam.setTarget(OpenTarget.NewWindow);
                    view.showView(openParam);

                }
                break;
        }
        super.onClick(event);
    }


}
