// Replacement for the maker's member service helper: members are ocdbd_user records, their addresses rows of ocdbd_user_addr_entry.
package kd.occ.ocdbd.business.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.pojo.vo.member.user.GetChannelConsultantVO;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** Adds the address to the member; a new default address clears the others. Null for no such member. */
    public static AddressVO addAddress(AddAddressDTO dto) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(dto.getUserId(), "ocdbd_user");
        if (user == null) {
            return null;
        }
        DynamicObjectCollection rows = user.getDynamicObjectCollection("ocdbd_user_addr_entry");
        if (dto.isDefaultAddress()) {
            rows.forEach(row -> row.set("isdefault", false));
        }
        DynamicObject row = rows.addNew();
        row.set("addresstypeid", dto.getAddressTypeId());
        row.set("contact", dto.getContact());
        row.set("phone", dto.getPhone());
        row.set("districtid", dto.getDistrictId());
        row.set("detailedaddress", dto.getDetailedAddress());
        row.set("isdefault", dto.isDefaultAddress());
        SaveServiceHelper.save(new DynamicObject[]{user});
        AddressVO vo = new AddressVO();
        vo.setId((Long) row.getPkValue());
        return vo;
    }

    /** The current user's channel-user record at the channel, as its consultant; none gives a null id. */
    public static GetChannelConsultantVO getChannelConsultant(GetChannelConsultantDTO dto) {
        QFilter filter = new QFilter("owner", "=", dto.getChannelId()).and("sysuser", "=", RequestContext.get().getCurrUserId());
        DynamicObject consultant = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", filter.toArray());
        GetChannelConsultantVO vo = new GetChannelConsultantVO();
        vo.setConsultantId(consultant == null ? null : consultant.getLong("id"));
        return vo;
    }

    /** The member split (ocdbd_usersplit) of the number given, else of the org. */
    public static DynamicObject getUserSplitByNumberOrOrgId(String number, long orgId) {
        QFilter filter = number != null ? new QFilter("number", "=", number) : new QFilter("org", "=", orgId);
        return BusinessDataServiceHelper.loadSingle("ocdbd_usersplit", "id,number,name,org", filter.toArray());
    }
}
