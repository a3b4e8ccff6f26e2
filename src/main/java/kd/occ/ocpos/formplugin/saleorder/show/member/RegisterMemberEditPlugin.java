/*
 * Registers a new member from a point-of-sale context. When the form opens, it fills organization,
 * sales channel, district (taken from the channel's area) and, for the enterprise customer type,
 * the related customer, all from the caller's custom params. The customer field is required
 * whenever the customer type is enterprise. After the register operation succeeds, the consultant
 * is filled and the form data is copied into a RegisterByPOSDTO in three parts. The ocdbd
 * UserService registerByPOS service is then invoked. On success the new member's id goes back to
 * the caller and the form closes; otherwise the service message or a generic error is shown.
 */
package kd.occ.ocpos.formplugin.saleorder.show.member;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByPOSDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.GetChannelConsultantVO;
import kd.occ.ocbase.common.pojo.vo.member.user.RegisterByPOSVO;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.UserServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.FormViewUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * @Description: 注册会员
 *
 */
public class RegisterMemberEditPlugin extends AbstractFormPlugin {

    /**
     * 企业客户类型id
     */
    private static final long LEN_ENTERPRISE = 1069513413337666560L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // 设置组织
        Object orgId = customParams.getOrDefault("bizorgid", 0L);
        this.getModel().setValue("bizorgid", orgId);

        // 设置销售渠道
        Object branchId = customParams.getOrDefault("salebranchid", 0L);
        this.getModel().setValue("salebranchid", branchId);

        // 设置行政区域
        Object channelArea = getChannelArea(branchId);
        this.getModel().setValue("districtid", channelArea);

        // 设置关联客户
        long vipTypeId = getVipTypeId();
        // Only the enterprise customer type takes a related customer from the params; any other
        // type leaves it unset.
        if (vipTypeId == LEN_ENTERPRISE) {
            Object customerId = customParams.getOrDefault("customerid", 0L);
            this.getModel().setValue("customerid", customerId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 修改必录属性
        setCustomerMustInput();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if (!StringUtils.equals("register", e.getOperateKey())) {
            return;
        }

        OperationResult opResult = e.getOperationResult();
        // Registration proceeds only after the form's own register operation has succeeded.
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }

        // 获取单据信息
        DynamicObject dataEntity =  this.getModel().getDataEntity(true);
        // 获取开单导购
        setCounselor(dataEntity);
        // 拼装会员信息
        RegisterByPOSDTO register = new RegisterByPOSDTO();
         // 注册的会员信息
        setMainInfo(dataEntity, register);
        // 会员详细信息
        setDetailInfo(dataEntity, register);
        // 其他信息
        setOtherInfo(dataEntity, register);

        // 调用注册接口
        JSONObject result = (JSONObject)DispatchServiceHelper.invokeBizService("occ",
                "ocdbd", "UserService", "registerByPOS",
                new Object[]{register});

        // The reply is a JSONObject carrying success, message and data. An empty reply is reported
        // as a registration error.
        if (ObjectUtils.isEmpty(result)) {
            this.getView().showErrorNotification("会员注册异常。");
        } else {
            boolean isSuccess = result.getBoolean("success");
            if (!isSuccess) {
                String message = result.getString("message");
                this.getView().showErrorNotification(message);
            } else {
                // 数据回显
                Object data = result.get("data");
                // Only a RegisterByPOSVO in data yields a user id to return. Any other data type
                // leaves the form open with nothing sent back.
                if (data instanceof RegisterByPOSVO) {
                    long memberId = ((RegisterByPOSVO) data).getUserId();
                    // The parent receives the bare member id as a long, not a map.
                    this.getView().returnDataToParent(memberId);
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        // 值是否改变
        boolean isNotChanged = CommonUtil.checkChanged(changeSet[0]);
        if (isNotChanged) {
            return;
        }
        // Changing the customer type re-evaluates whether the related customer is required.
        if (StringUtils.equals(e.getProperty().getName(), "viptypeid")) {
            // 设置关联客户必录
            setCustomerMustInput();
        }
    }

    /**
     * 注册的会员信息
     */
    private void setMainInfo(DynamicObject dataEntity, RegisterByPOSDTO register) {

        // 姓名
        String name = DynamicObjectUtils.getString(dataEntity, "name");
        register.setName(name);
        // 手机号
        String mobile = DynamicObjectUtils.getString(dataEntity, "mobile");
        // Only the text after the first hyphen is kept, so a value like 86-12345 is sent as 12345.
        // A value with no hyphen is sent as is.
        if(mobile.contains("-")){
            int index = mobile.indexOf('-');
            mobile = mobile.substring(index + 1);
        }
        register.setMobile(mobile);
        // 性别
        String sex = DynamicObjectUtils.getString(dataEntity, "sex");
        // sex must hold an integer string, because parseInt throws on a blank or non-numeric
        // value.
        register.setSex(Integer.parseInt(sex));
        // 地址类型id
        long addressTypeId = DynamicObjectUtils.getPkValue(dataEntity, "addresstypeid");
        register.setAddressTypeId(addressTypeId);
        // 行政区域id
        String strAdminDivisionId = DynamicObjectUtils.getString(dataEntity, "districtid");
        // A blank district is sent as 0, so the DTO always gets a number.
        long adminDivisionId = StringUtils.isNotBlank(strAdminDivisionId) ? Long.parseLong(strAdminDivisionId) : 0;
        register.setDistrictId(adminDivisionId);
        // 详细地址
        String detailedAddress = DynamicObjectUtils.getString(dataEntity, "detailedaddress");
        register.setDetailedAddress(detailedAddress);
    }

    /**
     * 会员详细信息
     */
    private void setDetailInfo(DynamicObject dataEntity, RegisterByPOSDTO register) {
        // 头像
        String avatarUrl = DynamicObjectUtils.getString(dataEntity, "avatarurl");
        register.setAvatarUrl(avatarUrl);
        // 生日
        Date birthday = DynamicObjectUtils.getDate(dataEntity, "birthday");
        // A set birthday is formatted by DateUtil.getDateFormat; otherwise an empty string is
        // sent.
        if (StringUtils.isNotBlank(birthday)) {
            register.setBirthday(DateUtil.getDateFormat(birthday));
        }else {
            register.setBirthday("");
        }
        // 邮箱
        String email = DynamicObjectUtils.getString(dataEntity, "email");
        register.setEmail(email);
        // 国籍
        long nationalityId = DynamicObjectUtils.getPkValue(dataEntity, "nationalityid");
        register.setNationalityId(nationalityId);
        // 学历id
        long educationId = DynamicObjectUtils.getPkValue(dataEntity, "educationid");
        register.setEducationId(educationId);
        // 职业id
        long occupationId = DynamicObjectUtils.getPkValue(dataEntity, "occupationid");
        register.setOccupationId(occupationId);
        // 月收入id
        long monthlyIncomeId = DynamicObjectUtils.getPkValue(dataEntity, "monthlyincomeid");
        register.setMonthlyIncomeId(monthlyIncomeId);
        // 代理人
        long agentId = DynamicObjectUtils.getPkValue(dataEntity, "agentid");
        register.setAgentId(agentId);
        // 客户类型
        long vipTypeId = DynamicObjectUtils.getPkValue(dataEntity, "viptypeid");
        register.setVipTypeId(vipTypeId);
        // 关联客户
        long customerId = DynamicObjectUtils.getPkValue(dataEntity, "customerid");
        register.setCustomerId(customerId);
    }

    /**
     * 组织、渠道、来源等其他信息
     */
    private void setOtherInfo(DynamicObject dataEntity, RegisterByPOSDTO register)  {
        // 拆分组织
        DynamicObject split = DynamicObjectUtils.getDynamicObject(dataEntity, "splitid");
        // The split number is read from the number field of the splitid reference.
        String splitNum = DynamicObjectUtils.getString(split, "number");
        register.setSplitNumber(splitNum);
        // 用户id
        String strUserId = RequestContext.get().getUserId();
        // The creator is set only when the request context carries a user id.
        if (StringUtils.isNotBlank(strUserId)) {
            long userId = Long.parseLong(strUserId);
            register.setCreatorId(userId);
        }
        // 创建组织id
        long bizOrgId = DynamicObjectUtils.getLong(dataEntity, "bizorgid");
        // The same bizorgid value fills both the creating organization and the owning
        // organization.
        register.setCreateOrgId(bizOrgId);
        // 所属组织id
        register.setOrgId(bizOrgId);
        // 渠道id
        long saleBranchId = DynamicObjectUtils.getLong(dataEntity, "salebranchid");
        register.setChannelId(saleBranchId);
        // 来源应用类型
        String srcAppType = DynamicObjectUtils.getString(dataEntity, "srcapptype");
        register.setSrcAppType(srcAppType);
        // 来源应用类型名称
        register.setSrcAppName("线下门店");
        // 开通人
        long developerId = DynamicObjectUtils.getPkValue(dataEntity, "developerid");
        register.setDeveloperId(developerId);
        // 开通导购id
        long consultantId = DynamicObjectUtils.getLong(dataEntity, "consultantid");
        // consultantid is read from the data entity, where setCounselor wrote it just before.
        // setCounselor must therefore run before this method.
        register.setConsultantId(consultantId);
    }

    /**
     * 设置开单导购
     */
    private void setCounselor(DynamicObject dataEntity) {

        // 获取组织
        long orgId = DynamicObjectUtils.getLong(dataEntity, "bizorgid");
        // 获取渠道
        long branchId = DynamicObjectUtils.getLong(dataEntity, "salebranchid");
        // 获取是否存在导购
        boolean enableCounselor = SystemParamUtil.getEnableCounselor(orgId, branchId);
        // Defaults to 0, so consultantid is always written, even when the consultant feature is
        // off or the service returns no id.
        long counselorId = 0;
        // 存在，调用接口获取当前导购id
        if (enableCounselor) {
           GetChannelConsultantDTO dto = new GetChannelConsultantDTO();
           dto.setChannelId(branchId);
           GetChannelConsultantVO vo = UserServiceHelper.getChannelConsultant(dto);
           Long consultantId = vo.getConsultantId();
            if (consultantId != null) {
                counselorId = consultantId;
            }
        }
        // Written straight to the data entity, then the control is refreshed so the user sees the
        // value.
        dataEntity.set("consultantid", counselorId);
        this.getView().updateView("consultantid");
    }

    /**
     * 设置关联客户必录
     */
    private void setCustomerMustInput() {
        long vipTypeId = getVipTypeId();
        // The customer is required only when the type equals the enterprise id; every other type
        // clears the flag.
        boolean isMustInput = vipTypeId == LEN_ENTERPRISE;
        FormViewUtil.setMustInput(this.getView(), isMustInput, new String[]{"customerid"});
    }

    /**
     * 获取客户类型id
     */
    private long getVipTypeId() {
        // 获取单据信息
        DynamicObject dataEntity =  this.getModel().getDataEntity(true);
        // Reads from the live model, so it reflects the type the user has just chosen.
        return DynamicObjectUtils.getPkValue(dataEntity,"viptypeid");
    }

    /**
     * 获取行政区域
     */
    private Object getChannelArea(Object branchId) {
        // Any exception while loading the channel or reading its area is caught, and null is
        // returned instead.
        try {
            // 查询渠道信息
            DynamicObject channel = BusinessDataServiceHelper.loadSingle(branchId,
                    "ocdbd_channel");
            // 返回值
            return channel.get("area");
        }catch (Exception ex) {
            return null;
        }
    }
}
