/*
 * Adapts the generic portal gateway to the online store portal. It accepts only the portal
 * numbered "store" and takes the app id and secret from the shared online store configuration.
 * Both getExtAppOrgId and beforeRegisterFirst read the request's eventparam JSON and pick a
 * channel id in the same order: guide and store ids in customparam, then a stored paramid resolved
 * through OlstoreUtil, then LocalStorage storeinfo, then the configured default store. The
 * channel's sales organization is then loaded. beforeRegisterFirst also fills the registration DTO
 * and, for guide-led visits, saves a share-click row through addNewMember.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByWechatDTO;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.Form;
import kd.occ.ocepfp.common.entity.MainPortal;
import kd.occ.ocepfp.core.portal.AbstractPortalGateWay;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

public class OlstorePortalGateWay extends AbstractPortalGateWay {
    /**
     * Compared with the MainPortal number in checkRole; every other portal number is rejected.
     */
    private static final String portalnum = "store";
    protected static Log logger = LogFactory.getLog(OlstorePortalGateWay.class);

    /**
     * Grants the gateway to a portal by its number alone; the context argument is not consulted.
     */
    public boolean checkRole(ExtWebContext extCtx, MainPortal mainPortal) {
        if (portalnum.equals(mainPortal.getNumber())) {
            return true;
        }

        return false;
    }

    @Override
    public String getExtAppId(ExtWebContext extCtx) {
        // When no configuration exists, the base gateway supplies the value instead.
        DynamicObject config = OlstoreConfigHelper.getOlstoreConfig();// 获取公共的业务参数
        if (config != null) {
            return config.getString("appid");
        }

        return super.getExtAppId(extCtx);
    }

    @Override
    public String getExtAppSecret(ExtWebContext extCtx) {
        // Same fallback rule as getExtAppId, reading the appsecret field.
        DynamicObject config = OlstoreConfigHelper.getOlstoreConfig();// 获取公共的业务参数
        if (config != null) {
            return config.getString("appsecret");
        }
        return super.getExtAppSecret(extCtx);
    }

    /**
     * Returns the sales organization of the channel the visitor arrived through, logging each
     * parsed piece of the request along the way.
     */
    @Override
    public long getExtAppOrgId(ExtWebContext extCtx) {
        Form form = extCtx.getForm();
        logger.info("OlstorePortalGateWay getExtAppOrgId 线上门店注册前回调 form："+ JSON.toJSONString(form));

        String eventparam = form.getString("eventparam");
        JSONObject eventParam = JSONObject.parseObject(eventparam);
        // When parsing yields null, an empty object keeps every later lookup returning null rather
        // than failing, so control falls through to the configured default store.
        if (eventParam == null) { eventParam = new JSONObject(); }
        logger.info("OlstorePortalGateWay getExtAppOrgId 线上门店注册前回调 eventParam JSONObject："+ eventParam);
        JSONObject localStorage = eventParam.getJSONObject("LocalStorage");
        if (localStorage == null) { localStorage = new JSONObject(); }
        logger.info("OlstorePortalGateWay getExtAppOrgId 线上门店注册前回调 localStorage："+ localStorage);

        String paramId = localStorage.getString("paramid");

        JSONObject customParam = eventParam.getJSONObject("customparam");
        if (customParam == null) { customParam = new JSONObject(); }
        logger.info("OlstorePortalGateWay getExtAppOrgId 线上门店注册前回调 customParam："+ customParam);
        String guideId = customParam.getString("guideid");
        String storeId = customParam.getString("storeid");
        JSONObject storeInfo = localStorage.getJSONObject("storeinfo");

        Long customerId ;

        // Both ids must be non-blank; a storeid without a guideid is ignored and the later sources
        // are tried. Example: customparam {guideid:"7", storeid:"42"} gives customerId 42. A
        // non-numeric storeid makes Long.parseLong throw NumberFormatException.
        if(StringUtils.isNotBlank(guideId)&&StringUtils.isNotBlank(storeId)) {
            customerId = Long.parseLong(storeId);

        }
        else if(StringUtils.isNotBlank(paramId)){
            // The paramid keys stored guide parameters; only their storeid is used here.
            JSONObject guideParam = OlstoreUtil.getGuideParamJSONObject(paramId);
            // 折合对应的分销门店id
            String store = guideParam.getString("storeid");
            customerId = Long.parseLong(store);

        }else if(storeInfo != null && !storeInfo.isEmpty()){
            // Entry from the store home page: the channel id is read from the cached storeinfo
            // object.
            logger.info("OlstorePortalGateWay getExtAppOrgId 线上门店注册前回调 storeInfo："+ storeInfo);
            //门店首页进入的
            customerId = storeInfo.getLong("id");

        }else{
            // Last resort: the default store in the online store settings. With no configuration,
            // or a store whose primary key is 0, the base gateway decides.
            DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();// 获取公共的业务参数
            if( olstoreCogInfo == null){
                return super.getExtAppOrgId(extCtx);
            }
            DynamicObject customerInfo = DynamicObjectUtils.getDynamicObject(olstoreCogInfo, "storeid");
            customerId = DynamicObjectUtils.getPkValue(customerInfo);
            if( customerId == 0L){
                return super.getExtAppOrgId(extCtx);
            }
        }

        // Loads only the saleorg field of the ocdbd_channel record with the chosen id; that
        // organization's primary key is the result.
        DynamicObject branch = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel", "saleorg");
        DynamicObject saleOrginfo = DynamicObjectUtils.getDynamicObject(branch, "saleorg");
        long saleOrgId = DynamicObjectUtils.getPkValue(saleOrginfo);
        logger.info("OlstorePortalGateWay getExtAppOrgId 线上门店注册前回调 saleOrgId："+ saleOrgId);
        return saleOrgId;
    }

    /**
     * Runs before a first WeChat registration and changes dto in place. It returns early and
     * leaves dto untouched when eventparam is empty, or when the default-store branch finds no
     * configuration or a store key of 0.
     */
    public void beforeRegisterFirst(ExtWebContext extCtx, RegisterByWechatDTO dto) {
        Form form = extCtx.getForm();

        String eventparam = form.getString("eventparam");
        JSONObject eventParam = JSONObject.parseObject(eventparam);
        logger.info("OlstorePortalGateWay beforeRegisterFirst 线上门店注册前回调 eventParam JSONObject："+ eventParam);

        // Unlike getExtAppOrgId, an empty payload stops here instead of reaching the configured
        // default store.
        if(eventParam == null || eventParam.isEmpty() ){
            return;
        }
        JSONObject localStorage = eventParam.getJSONObject("LocalStorage");
        if (localStorage == null) { localStorage = new JSONObject(); }
        logger.info("OlstorePortalGateWay beforeRegisterFirst 线上门店注册前回调 localStorage："+ localStorage);

        String paramId = localStorage.getString("paramid");
        logger.info("OlstorePortalGateWay beforeRegisterFirst 线上门店注册前回调 paramId："+ paramId);
        JSONObject customParam = eventParam.getJSONObject("customparam");
        if (customParam == null) { customParam = new JSONObject(); }

        String guideId = customParam.getString("guideid");
        String storeId = customParam.getString("storeid");
        JSONObject storeInfo = localStorage.getJSONObject("storeinfo");

        long memberId= extCtx.getMemberId();


        Long customerId ;
        // Guide-shared link: the guide becomes the developer, and the share-click row is saved
        // before the organization lookup, so it is written even if a later step throws.
        if(StringUtils.isNotBlank(guideId)&&StringUtils.isNotBlank(storeId)) {
            logger.info("认筹邀约分享 更新来源渠道id和开发人参数："+memberId+","+storeId+","+guideId);
            customerId = Long.parseLong(storeId);
            dto.setDeveloperId(Long.parseLong(guideId));

            addNewMember(memberId,storeId);

        }
        else if(StringUtils.isNotBlank(paramId)){
            JSONObject guideParam = OlstoreUtil.getGuideParamJSONObject(paramId);
            String guide = guideParam.getString("guideid");
            String store = guideParam.getString("storeid");

            String sourceviewid = guideParam.getString("sourceviewid");

            customerId = Long.parseLong(store);

            // The sourceviewid decides the guide's role: "brokerview" makes the guide the agent;
            // any other value, including a missing one, makes the guide the developer.
            if ("brokerview".equals(sourceviewid)) {
                dto.setAgentId(Long.parseLong(guide));
            } else {
                dto.setDeveloperId(Long.parseLong(guide));
            }
            addNewMember(memberId,store);

        }else if(storeInfo != null && !storeInfo.isEmpty()){
            // The store-home and default-store branches set no developer or agent and save no
            // share-click row.
            logger.info("OlstorePortalGateWay getExtAppOrgId 线上门店注册前回调 storeInfo："+ storeInfo);
            //门店首页进入的
            customerId = storeInfo.getLong("id");

        }else{
            DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();// 获取公共的业务参数
            if( olstoreCogInfo == null){
                return ;
            }
            DynamicObject customerInfo = DynamicObjectUtils.getDynamicObject(olstoreCogInfo, "storeid");
            customerId = DynamicObjectUtils.getPkValue(customerInfo);
            if( customerId == 0L){
                return ;
            }
        }
        // Same channel-to-organization lookup as getExtAppOrgId; the organization and channel ids
        // are then copied to dto.
        DynamicObject branch = BusinessDataServiceHelper.loadSingle(customerId, "ocdbd_channel", "saleorg");
        DynamicObject saleOrginfo = DynamicObjectUtils.getDynamicObject(branch, "saleorg");
        long saleOrgId = DynamicObjectUtils.getPkValue(saleOrginfo);
        logger.info("OlstorePortalGateWay beforeRegisterFirst 线上门店注册前回调 saleOrgId："+ saleOrgId);
        dto.setOrgId(saleOrgId);

        dto.setChannelId(customerId);
        dto.setSrcAppName("线上门店");

        // A consultant is looked up only when the counselor option is enabled for this
        // organization and channel.
        boolean enablecounselor = SystemParamUtil.getEnableCounselor(saleOrgId, customerId);

        if (enablecounselor){
            logger.info("OlstorePortalGateWay beforeRegisterFirst 线上门店注册前回调 customerId："+ customerId);
            JSONObject consultantResult = OlstoreMemberHelper.getChannelConsultant(customerId);
            logger.info("OlstorePortalGateWay beforeRegisterFirst 线上门店注册前回调 consultantResult："+ consultantResult);
            // Only a result whose code is 0 supplies a consultant, taken from its data object;
            // otherwise the consultant stays unset.
            if(consultantResult != null && consultantResult.getInteger("code")==0){
                JSONObject data = consultantResult.getJSONObject("data");
                Long consultantId = data.getLong("consultantId");

                dto.setConsultantId(consultantId);
            }
        }
        // 设置默认系统分配
        dto.setAssignReasonId(1114511053657709568L);

        logger.info("OlstorePortalGateWay beforeRegisterFirst 线上门店注册前更新dto："+ JSON.toJSONString(dto));

    }
    /**
     * Records that the member reached the store through a share. It stamps the current time and
     * sets isnewmember to "1", and it stores the store id as the raw string from the request.
     */
    private void addNewMember(Long memberId,String storeId) {

        DynamicObject olstoreShareClick = BusinessDataServiceHelper.newDynamicObject("ocpos_olstoreshareclick");

        olstoreShareClick.set("createtime",new Date());
        olstoreShareClick.set("memberid",memberId);
        olstoreShareClick.set("storeid",storeId);
        olstoreShareClick.set("isnewmember","1");
        logger.info("开始保存新增会员");
        // Persists the single new row through the save operation of ocpos_olstoreshareclick.
        SaveServiceHelper.saveOperate("ocpos_olstoreshareclick",new DynamicObject[]{olstoreShareClick});

        logger.info("结束保存新增会员");
    }
}
