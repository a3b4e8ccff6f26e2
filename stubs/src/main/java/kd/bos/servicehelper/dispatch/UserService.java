// Stand-in for the member cloud's user service: a member registered at a POS becomes an ocdbd_user record.
package kd.bos.servicehelper.dispatch;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByPOSDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.RegisterByPOSVO;

public final class UserService {

    private UserService() {
    }

    /** Saves the member with its values under lower-case field names; a mobile already registered fails. */
    public static JSONObject registerByPOS(RegisterByPOSDTO dto) {
        JSONObject result = new JSONObject();
        Object mobile = dto.values().get("mobile");
        if (QueryServiceHelper.exists("ocdbd_user", new QFilter("mobile", "=", mobile).toArray())) {
            result.put("success", false);
            result.put("message", "手机号" + mobile + "已注册会员。");
            return result;
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("ocdbd_user");
        for (Map.Entry<String, Object> value : dto.values().entrySet()) {
            user.set(value.getKey().toLowerCase(), value.getValue());
        }
        user.set("userstatus", "1");
        // the address given also becomes the member's default address row, where the address dialogs read it
        Object detailedAddress = dto.values().get("detailedAddress");
        if (detailedAddress != null && !detailedAddress.toString().isEmpty()) {
            DynamicObject address = user.getDynamicObjectCollection("ocdbd_user_addr_entry").addNew();
            address.set("addresstypeid", dto.values().get("addressTypeId"));
            address.set("contact", dto.values().get("name"));
            address.set("phone", mobile);
            address.set("districtid", dto.values().get("districtId"));
            address.set("detailedaddress", detailedAddress);
            address.set("isdefault", true);
        }
        SaveServiceHelper.save(new DynamicObject[]{user});
        RegisterByPOSVO vo = new RegisterByPOSVO();
        vo.setUserId((Long) user.getPkValue());
        result.put("success", true);
        result.put("data", vo);
        return result;
    }
}
