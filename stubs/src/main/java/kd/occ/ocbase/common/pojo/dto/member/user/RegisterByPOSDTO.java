// Replacement for the maker's request to register a member at a POS; the values are kept by their names.
package kd.occ.ocbase.common.pojo.dto.member.user;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterByPOSDTO {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The values set, by field name. */
    public Map<String, Object> values() {
        return values;
    }

    public void setName(String name) {
        values.put("name", name);
    }

    public void setMobile(String mobile) {
        values.put("mobile", mobile);
    }

    public void setSex(int sex) {
        values.put("sex", sex);
    }

    public void setAddressTypeId(long addressTypeId) {
        values.put("addressTypeId", addressTypeId);
    }

    public void setDistrictId(long districtId) {
        values.put("districtId", districtId);
    }

    public void setDetailedAddress(String detailedAddress) {
        values.put("detailedAddress", detailedAddress);
    }

    public void setAvatarUrl(String avatarUrl) {
        values.put("avatarUrl", avatarUrl);
    }

    public void setBirthday(String birthday) {
        values.put("birthday", birthday);
    }

    public void setEmail(String email) {
        values.put("email", email);
    }

    public void setNationalityId(long nationalityId) {
        values.put("nationalityId", nationalityId);
    }

    public void setEducationId(long educationId) {
        values.put("educationId", educationId);
    }

    public void setOccupationId(long occupationId) {
        values.put("occupationId", occupationId);
    }

    public void setMonthlyIncomeId(long monthlyIncomeId) {
        values.put("monthlyIncomeId", monthlyIncomeId);
    }

    public void setAgentId(long agentId) {
        values.put("agentId", agentId);
    }

    public void setVipTypeId(long vipTypeId) {
        values.put("vipTypeId", vipTypeId);
    }

    public void setCustomerId(long customerId) {
        values.put("customerId", customerId);
    }

    public void setSplitNumber(String splitNumber) {
        values.put("splitNumber", splitNumber);
    }

    public void setCreatorId(long creatorId) {
        values.put("creatorId", creatorId);
    }

    public void setCreateOrgId(long createOrgId) {
        values.put("createOrgId", createOrgId);
    }

    public void setOrgId(long orgId) {
        values.put("orgId", orgId);
    }

    public void setChannelId(long channelId) {
        values.put("channelId", channelId);
    }

    public void setSrcAppType(String srcAppType) {
        values.put("srcAppType", srcAppType);
    }

    public void setSrcAppName(String srcAppName) {
        values.put("srcAppName", srcAppName);
    }

    public void setDeveloperId(long developerId) {
        values.put("developerId", developerId);
    }

    public void setConsultantId(long consultantId) {
        values.put("consultantId", consultantId);
    }
}
