/*
 * Reads and edits a member's profile, WeChat user record, point records and delivery addresses for
 * the online store. Almost every public method ends in result, which wraps its answer as {code,
 * message, data}. A code of 0 means success and 1 means the lookup failed. Address reads and
 * writes go through the member's ocdbd_user_addr_entry entry collection: addressRow finds one row
 * by its key, address turns a row into JSON, and edits are saved by saving the whole member. Point
 * balance and the default-address VO query return plain values or their own shapes instead of the
 * result wrapper.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.pojo.vo.member.user.GetChannelConsultantVO;
import kd.occ.ocdbd.business.helper.UserServiceHelper;

/**
 * 线上门店会员服务：结果为 {code, message, data}，code 为 0 表示成功
 */
public final class OlstoreMemberHelper {

    private OlstoreMemberHelper() {
    }

    /**
     * 会员在小程序（appid）下的微信用户信息（ocdbd_wechatuser：appid、user、nickname、avatarurl），data 为 {name, avatarUrl}
     */
    public static JSONObject queryWechatUserInfo(String appId, long memberId) {
        // Only nickname and avatar are selected, so the returned row carries only those two
        // fields.
        DynamicObject wechatUser = wechatUser(appId, memberId, "nickname, avatarurl");
        if (wechatUser == null) {
            return result(1, "未找到会员的微信用户", null);
        }
        JSONObject data = new JSONObject();
        data.put("name", wechatUser.getString("nickname"));
        data.put("avatarUrl", wechatUser.getString("avatarurl"));
        return result(0, null, data);
    }

    /**
     * 会员在小程序（appid）下的微信用户的 openid，data 为 {openId}；未找到时 code 为 1
     */
    public static JSONObject queryWechatUserById(String appId, long memberId) {
        DynamicObject wechatUser = wechatUser(appId, memberId, "openid");
        if (wechatUser == null) {
            return result(1, "未找到会员的微信用户", null);
        }
        JSONObject data = new JSONObject();
        data.put("openId", wechatUser.getString("openid"));
        return result(0, null, data);
    }

    /**
     * Shared lookup for both WeChat queries; a member has at most one row per appid as far as
     * queryOne is concerned, and null means no row matched both appid and member.
     */
    private static DynamicObject wechatUser(String appId, long memberId, String fields) {
        return QueryServiceHelper.queryOne("ocdbd_wechatuser", fields, new QFilter("appid", "=", appId).and("user", "=", memberId).toArray());
    }

    /**
     * 门店当前的开单导购，data 为 {consultantId}；无导购时 code 为 1
     */
    public static JSONObject getChannelConsultant(long customerId) {
        GetChannelConsultantDTO dto = new GetChannelConsultantDTO();
        dto.setChannelId(customerId);
        GetChannelConsultantVO vo = UserServiceHelper.getChannelConsultant(dto);
        // A missing VO and a VO without a consultant are treated the same, so callers see code 1
        // in both cases.
        if (vo == null || vo.getConsultantId() == null) {
            return result(1, "门店没有导购", null);
        }
        JSONObject data = new JSONObject();
        data.put("consultantId", vo.getConsultantId());
        return result(0, null, data);
    }

    /**
     * 会员资料（ocdbd_user），data 为 {name, mobile, sex, email, occupationId, birthday, createTime, vipLevelName}；会员不存在时 code 为 1
     */
    public static JSONObject getMemberInfoById(long memberId) {
        // loadSingle brings the full member, including the viplevelid reference read below, so no
        // second query is needed for the level name.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, "ocdbd_user");
        if (member == null) {
            return result(1, "会员不存在", null);
        }
        JSONObject data = new JSONObject();
        data.put("name", member.getString("name"));
        data.put("mobile", member.getString("mobile"));
        data.put("sex", member.getInt("sex"));
        data.put("email", member.getString("email"));
        data.put("occupationId", member.getLong("occupationid"));
        Date birthday = member.getDate("birthday");
        // The birthday is sent as a date-only string, while createTime below is left as a Date for
        // the JSON serializer to render.
        data.put("birthday", birthday == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(birthday));
        data.put("createTime", member.getDate("createtime"));
        // A member with no VIP level gets a null vipLevelName rather than an error.
        DynamicObject level = member.getDynamicObject("viplevelid");
        data.put("vipLevelName", level == null ? null : level.getString("name"));
        return result(0, null, data);
    }

    /**
     * 修改会员的性别、生日（yyyy-MM-dd HH:mm:ss）、职业和邮箱；会员不存在时 code 为 1
     */
    public static JSONObject updateMemberInfo(UpdateUserByIdDTO dto) {
        DynamicObject member = BusinessDataServiceHelper.loadSingle(dto.getUserId(), "ocdbd_user");
        if (member == null) {
            return result(1, "会员不存在", null);
        }
        member.set("sex", dto.getSex());
        // The birthday value from the DTO is converted with fastjson's casting rules, so any text
        // form those rules accept is stored as a Date.
        member.set("birthday", TypeUtils.castToDate(dto.getBirthday()));
        // An occupation id of 0 stores null, clearing the member's occupation.
        member.set("occupationid", dto.getOccupationId() == 0L ? null : dto.getOccupationId());
        member.set("email", dto.getEmail());
        // All four fields are written together in one save, so a field left unset in the DTO
        // overwrites the stored value.
        SaveServiceHelper.save(new DynamicObject[]{member});
        return result(0, null, null);
    }

    /**
     * 会员的积分流水（ocdbd_mpointdetail：user、pointtype、pointbiztype、billno、changesign A 增加/B 减少、qty、transactiontime），
     * 新的在前，第 page 页（从 1 起）；积分类型为空时取全部类型。data 为 [{pointBizTypeId, billNo, changeSign, qty, transactionTime}]
     */
    public static JSONObject queryPointList(Long memberId, int page, int pageSize, Long pointTypeId) {
        QFilter filter = new QFilter("user", "=", memberId);
        // Both null and 0 mean every point type; getMemberPoint treats only null that way.
        if (pointTypeId != null && pointTypeId != 0L) {
            filter.and("pointtype", "=", pointTypeId);
        }
        // Every matching record is fetched, newest first, and paging is done in memory below.
        List<DynamicObject> rows = QueryServiceHelper.query("ocdbd_mpointdetail", "pointbiztype,billno,changesign,qty,transactiontime",
            filter.toArray(), "transactiontime desc");
        JSONArray data = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both bounds are capped at the row count. For example, with 25 rows and pageSize 10, page
        // 2 gives rows 10 to 19, page 3 gives 20 to 24, and page 4 gives an empty list.
        for (DynamicObject row : rows.subList(Math.min(rows.size(), (page - 1) * pageSize), Math.min(rows.size(), page * pageSize))) {
            JSONObject detail = new JSONObject();
            detail.put("pointBizTypeId", row.getLong("pointbiztype"));
            detail.put("billNo", row.getString("billno"));
            detail.put("changeSign", row.getString("changesign"));
            detail.put("qty", row.getBigDecimal("qty"));
            // The transaction time is read twice: once to check it for null and once to format it.
            detail.put("transactionTime", row.getDate("transactiontime") == null ? null : format.format(row.getDate("transactiontime")));
            data.add(detail);
        }
        return result(0, null, data);
    }

    /**
     * 积分业务类型（ocdbd_mpointbiztype）的名称，无则为空串
     */
    public static String queryPointBizTypeNameById(Long pointBizTypeId) {
        // A null id skips the query, and both a null id and a missing type give an empty string.
        DynamicObject type = pointBizTypeId == null ? null
            : QueryServiceHelper.queryOne("ocdbd_mpointbiztype", "name", new QFilter("id", "=", pointBizTypeId).toArray());
        return type == null ? "" : type.getString("name");
    }

    /**
     * 会员的积分：积分账户（ocdbd_mpointacct：user、pointtype、pointvalue）之和，积分类型为空时取全部类型
     */
    public static BigDecimal getMemberPoint(String memberId, Long pointTypeId) {
        // The member id arrives as text and is parsed here; text that is not a whole number raises
        // NumberFormatException.
        QFilter filter = new QFilter("user", "=", Long.parseLong(memberId));
        // Unlike queryPointList, a type id of 0 is used as a real filter value here, so only null
        // selects every type.
        if (pointTypeId != null) {
            filter.and("pointtype", "=", pointTypeId);
        }
        BigDecimal total = BigDecimal.ZERO;
        // Each account's points are added up. A member with no accounts gets BigDecimal.ZERO.
        for (DynamicObject account : QueryServiceHelper.query("ocdbd_mpointacct", "pointvalue", filter.toArray())) {
            total = total.add(account.getBigDecimal("pointvalue"));
        }
        return total;
    }

    /**
     * 会员的收货地址（ocdbd_user 的分录 ocdbd_user_addr_entry），data 为 [{id, contact, phone, districtId, detailedAddress, defaultAddress}]
     */
    public static JSONObject getDeliveryAddressList(long memberId) {
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, "ocdbd_user");
        if (member == null) {
            return result(1, "会员不存在", null);
        }
        JSONArray data = new JSONArray();
        // Rows are returned in entry-collection order, with the default row marked in the
        // defaultAddress field of each item.
        for (DynamicObject row : member.getDynamicObjectCollection("ocdbd_user_addr_entry")) {
            data.add(address(row));
        }
        return result(0, null, data);
    }

    /**
     * 会员的一个收货地址，data 同 getDeliveryAddressList 的一项；会员或地址不存在时 code 为 1
     */
    public static JSONObject getDeliveryAddressByIdDTO(QueryAddressByIdDTO dto) {
        // addressRow returns null both when the member does not exist and when the address is not
        // one of theirs, so both cases give the same message.
        DynamicObject row = addressRow(BusinessDataServiceHelper.loadSingle(dto.getUserId(), "ocdbd_user"), dto.getAddressId());
        return row == null ? result(1, "地址不存在", null) : result(0, null, address(row));
    }

    /**
     * 任一会员的一个收货地址（按地址 id 查），data 为页面字段 {addressid, linkman, linkphone, districtid, address, isdefaultaddr}；地址不存在时 code 为 1
     */
    public static JSONObject getDeliveryAddressById(long addressId) {
        // The address id is matched against every member's entries to find its owner, and only the
        // id field is selected.
        DynamicObject[] members = BusinessDataServiceHelper.load("ocdbd_user", "id", new QFilter("ocdbd_user_addr_entry.id", "=", addressId).toArray());
        // The owner is loaded a second time in full so that its address entries can be scanned; if
        // several members matched, only the first is used.
        DynamicObject row = members.length == 0 ? null : addressRow(BusinessDataServiceHelper.loadSingle(members[0].getPkValue(), "ocdbd_user"), addressId);
        if (row == null) {
            return result(1, "地址不存在", null);
        }
        // These keys follow page field names (addressid, linkman, linkphone) and differ from the
        // camelCase keys that address produces.
        JSONObject data = new JSONObject();
        data.put("addressid", row.getPkValue());
        data.put("linkman", row.getString("contact"));
        data.put("linkphone", row.getString("phone"));
        data.put("districtid", row.getLong("districtid"));
        data.put("address", row.getString("detailedaddress"));
        data.put("isdefaultaddr", row.getBoolean("isdefault"));
        return result(0, null, data);
    }

    /**
     * 收货地址的地址类型（ocdbd_addresstype 编码 shippingaddress）的 id，无则为 0
     */
    public static long queryAddressTypeList() {
        // This finds the shipping address type by its fixed number; 0 means it is not set up.
        DynamicObject type = QueryServiceHelper.queryOne("ocdbd_addresstype", "id", new QFilter("number", "=", "shippingaddress").toArray());
        return type == null ? 0L : type.getLong("id");
    }

    /**
     * 新增会员的收货地址，data 为 {id}；会员不存在时 code 为 1
     */
    public static JSONObject insertDeliveryAddress(AddAddressDTO dto) {
        // Creating the address is delegated to UserServiceHelper, and a null VO is reported as a
        // missing member.
        AddressVO vo = UserServiceHelper.addAddress(dto);
        if (vo == null) {
            return result(1, "会员不存在", null);
        }
        JSONObject data = new JSONObject();
        // The new id is returned under both id and addressid, so callers reading either key get
        // it.
        data.put("id", vo.getId());
        data.put("addressid", vo.getId());
        return result(0, null, data);
    }

    /**
     * 修改会员的一个收货地址；设为默认时其他地址不再默认。会员或地址不存在时 code 为 1
     */
    public static JSONObject updateDeliveryAddress(UpdateAddressDTO dto) {
        // If the member is missing, addressRow returns null and the method stops before member is
        // dereferenced.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(dto.getUserId(), "ocdbd_user");
        DynamicObject row = addressRow(member, dto.getAddressId());
        if (row == null) {
            return result(1, "地址不存在", null);
        }
        // Every row is cleared before the target row is set. The target row then gets isdefault
        // below, so at most one row stays default; doing this after the assignment would clear the
        // target too.
        if (dto.isDefaultAddress()) {
            member.getDynamicObjectCollection("ocdbd_user_addr_entry").forEach(other -> other.set("isdefault", false));
        }
        row.set("addresstypeid", dto.getAddressTypeId());
        row.set("contact", dto.getContact());
        row.set("phone", dto.getPhone());
        row.set("districtid", dto.getDistrictId());
        row.set("detailedaddress", dto.getDetailedAddress());
        row.set("isdefault", dto.isDefaultAddress());
        // The entry rows belong to the member, so saving the member persists the edited row and
        // any cleared defaults.
        SaveServiceHelper.save(new DynamicObject[]{member});
        return result(0, null, null);
    }

    /**
     * This is the single place that ties an address id to a member. A null member gives null, so
     * callers need only one null check.
     */
    private static DynamicObject addressRow(DynamicObject member, long addressId) {
        if (member == null) {
            return null;
        }
        for (DynamicObject row : member.getDynamicObjectCollection("ocdbd_user_addr_entry")) {
            // The id is boxed as a Long and compared with equals, so it matches only a row key
            // that is a Long of the same value.
            if (Long.valueOf(addressId).equals(row.getPkValue())) {
                return row;
            }
        }
        return null;
    }

    /**
     * This builds the camelCase address shape shared by the list, single-address and
     * default-address queries.
     */
    private static JSONObject address(DynamicObject row) {
        JSONObject address = new JSONObject();
        address.put("id", row.getPkValue());
        address.put("contact", row.getString("contact"));
        address.put("phone", row.getString("phone"));
        address.put("districtId", row.getLong("districtid"));
        address.put("detailedAddress", row.getString("detailedaddress"));
        address.put("defaultAddress", row.getBoolean("isdefault"));
        return address;
    }

    /**
     * 删除会员的一个收货地址；会员或地址不存在时 code 为 1
     */
    public static JSONObject deleteDeliveryAddressById(long memberId, long addressId) {
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, "ocdbd_user");
        DynamicObject row = addressRow(member, addressId);
        if (row == null) {
            return result(1, "地址不存在", null);
        }
        // The row is removed from the member's collection, and saving the member then deletes it.
        member.getDynamicObjectCollection("ocdbd_user_addr_entry").remove(row);
        SaveServiceHelper.save(new DynamicObject[]{member});
        return result(0, null, null);
    }

    /**
     * message is null on success and data is null on failure, but all three keys are always
     * present.
     */
    private static JSONObject result(int code, String message, Object data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    /**
     * 会员的默认收货地址：有则 success 为 true，data 为只含它的 AddressVO 列表；没有默认地址时 success 为 false
     */
    public static JSONObject queryDefaultAddressByUserId(long memberId) {
        // This reuses queryDefaultDeliveryAddress, so a missing member and a member without a
        // default both give success false with no data key.
        JSONObject address = queryDefaultDeliveryAddress(memberId);
        JSONObject result = new JSONObject();
        result.put("success", address != null);
        if (address != null) {
            AddressVO vo = new AddressVO();
            // getLongValue gives 0 when a value is null, so a default row without a district gets
            // district id 0.
            vo.setId(address.getLongValue("id"));
            vo.setDistrictId(address.getLongValue("districtId"));
            vo.setDetailedAddress(address.getString("detailedAddress"));
            result.put("data", java.util.Collections.singletonList(vo));
        }
        return result;
    }

    /**
     * 会员的默认收货地址 {id, contact, phone, districtId, detailedAddress, defaultAddress}，没有默认地址为 null
     */
    public static JSONObject queryDefaultDeliveryAddress(long memberId) {
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, "ocdbd_user");
        if (member == null) {
            return null;
        }
        // The first row flagged default is returned; later flagged rows are ignored.
        for (DynamicObject row : member.getDynamicObjectCollection("ocdbd_user_addr_entry")) {
            if (row.getBoolean("isdefault")) {
                return address(row);
            }
        }
        return null;
    }
}
