/*
 * Lets the user add an address for a member. The member id arrives as a custom parameter and is
 * put into the form. After a successful savedata operation, the address is written through
 * UserServiceHelper.addAddress, and its district id and detailed address are sent back to the
 * caller before the form closes. If that save call reports failure, the form stays open and
 * nothing is returned.
 */
package kd.occ.ocpos.formplugin.saleorder.show.member;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.UserServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * @Description: 新增会员地址
 *
 */
public class NewVipAddressFormPlugin extends AbstractFormPlugin {

    public static final String OP_SAVEDATA = "savedata";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The member custom param is converted to a long. member and mobile are then refreshed so
        // both controls show the bound member's data.
        long memberId = CommonUtil.formatObejctToLong(this.getView().getFormShowParameter().getCustomParam("member"));
        // 会员信息赋值
        this.getView().getModel().setValue("member", Long.valueOf(memberId));
        this.getView().updateView("member");
        this.getView().updateView("mobile");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult opResult = e.getOperationResult();
        // Only a successful operation continues; a missing or failed result leaves the form
        // untouched.
        if (ObjectUtils.isEmpty(opResult) || !opResult.isSuccess()) {
            return;
        }
        if (StringUtils.equals(key, OP_SAVEDATA)) {
            // 返回到父页面
            Map<String, String> returnData = new HashMap<>(0);
            DynamicObject doData = this.getModel().getDataEntity();
            // The address is saved only after the form's own operation has succeeded. A false
            // result skips returning data, so the user can retry.
            if (!saveVipAddress(doData)) {
                return;
            }
            returnData.put("admindivisionid", DynamicObjectUtils.getString(doData, "districtid"));
            returnData.put("customeraddress", DynamicObjectUtils.getString(doData, "detailedaddress"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 保存会员地址
     */
    public boolean saveVipAddress(DynamicObject doData) {
        long vipId = DynamicObjectUtils.getPkValue(doData, "member");
        // A member id of zero or less means no member is bound, so nothing is sent and false is
        // returned.
        if (vipId > 0) {
            AddAddressDTO dto = new AddAddressDTO();
            dto.setUserId(vipId);
            dto.setAddressTypeId(DynamicObjectUtils.getPkValue(doData, "addresstypeid"));
            dto.setContact(DynamicObjectUtils.getString(doData, "contact"));
            dto.setPhone(DynamicObjectUtils.getString(doData, "phone"));
            dto.setDistrictId(DynamicObjectUtils.getLong(doData, "districtid"));
            dto.setDetailedAddress(DynamicObjectUtils.getString(doData, "detailedaddress"));
            dto.setDefaultAddress(DynamicObjectUtils.getBoolean(doData, "isdefault"));
            AddressVO addressVO = UserServiceHelper.addAddress(dto);
            // An empty AddressVO from the service counts as a failed save.
            if(ObjectUtils.isEmpty(addressVO)) {
                return false;
            }else {
                return true;
            }
        }
        return false;
    }
}
