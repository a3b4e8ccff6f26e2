/*
 * Shows a marketing promotion's name, description and share button, and may switch the member's
 * current store. The promotion id comes directly from the "promotionid" parameter. Otherwise it
 * comes from a guide parameter record found by "paramid", which also supplies the source store,
 * guide, role and source type used to record the click. The share URL points back to this view
 * with the promotion id, and with the store id only when it came from that guide record.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.promotion.PromotionHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * 营销活动介绍
 */
public class PosPromotionInfoPlugin extends ExtBillViewPlugin {
    private static Log logger = LogFactory.getLog(PosPromotionInfoPlugin.class);

    /**
     * Data keys for the promotion description and the promotion name.
     */
    private static final String cid_promotion_info = "promotioninfo";
    private static final String cid_promotionname = "promotionname";

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {

        DynamicObject data = super.onDataLoad(event);

        // Set only from the guide parameter record, and used only for the share URL.
        String storeId = null;
        //营销活动id
        String promotionId = event.getCustomParam().getString("promotionid");
        //会员
        long memberId = ((ExtBillView) getView()).getExtCtx().getMemberId();

        //参数id
        if( CommonUtils.isNull(promotionId))
        {
            // The guide record is used only when "promotionid" is missing, and does nothing if no
            // record is found for "paramid".
            String paramId = event.getCustomParam().getString("paramid");
            JSONObject paramInfo = OlstoreUtil.getGuideParamJSONObject(paramId);
            if( paramInfo != null )
            {
                //营销活动id
                promotionId = paramInfo.getString("promotionid");
                String billNo = paramInfo.getString("billno");
                //管家人员ID
                String guideId = paramInfo.getString("guideid");
                //活动来源导购店ID
                storeId = paramInfo.getString("storeid");
                updateCurrentStore( storeId);
                //活动来源标识
                String sourceType = paramInfo.getString("sourcetype");
                String role = paramInfo.getString("role");
                //记录营销活动点击
                OlstoreUtil.regularMarketClick( billNo, guideId, String.valueOf(memberId),storeId,role,sourceType);
            }
        }

        // An explicit "storeid" parameter is applied after the guide store, so it becomes the
        // current store; it is not added to the share URL.
        if (StringUtils.isNotBlank(event.getCustomParam().getString("storeid"))) {
            String storeid = event.getCustomParam().getString("storeid");
            updateCurrentStore(storeid);
        }

        // 构建基础的URL参数
        StringBuilder shareUrl = new StringBuilder("?viewId=ocpos_promotion_info").append("&promotionid=").append(promotionId);

        // 只有在storeId不为空时才添加storeid参数
        if (StringUtils.isNotBlank(storeId)) {
            shareUrl.append("&storeid=").append(storeId);
        }

        logger.info("PosPromotionInfoPlugin_onDataLoad_shareUrl=" + shareUrl);

        //取营销活动名称和介绍
        DynamicObject promotion = PromotionHelper.getContentById(promotionId);
        // If no promotion is found, the fields stay unset and the share title is empty.
        String marketPromoteName = "";
        if (promotion != null) {
            data.set(cid_promotion_info, promotion.get("description_tag"));
            data.set(cid_promotionname, promotion.getString("name"));
            marketPromoteName = promotion.getString("name");
        }

        //活动主图
        String subjectpic = DynamicObjectUtils.getString(promotion, "subjectpic");
        // The share picture is the file server URL with the promotion's main picture path added to
        // it.
        String pic = PictureUtil.getFileServerUrl() + subjectpic;

        //分享
        ((ExtBillView) view).initShareUrl("sharebutton", shareUrl.toString(), marketPromoteName, pic);
        return data;
    }

    //更新至当前门店
    private void updateCurrentStore(String storeId) {
        // Blank ids are skipped. A non-blank id must be numeric, otherwise parsing throws.
        if (StringUtils.isBlank(storeId)) {
            return;
        }
        DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(Long.parseLong(storeId));
        if (storeInfo != null) {
            String storeName = storeInfo.getString("name");
            if (StringUtils.isNotBlank( storeId) && StringUtils.isNotBlank(storeName)) {
                // The current store is set only when the store exists and has a non-blank name,
                // and it is stored as JSON with "id" and "name".
                JSONObject storeJson = new JSONObject();
                storeJson.put("id", storeId);
                storeJson.put("name", storeName);
                OlstoreUtil.setCurrentStore((ExtDynamicView) view, storeJson.toJSONString());
            }
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();

        switch (eventId) {

            //主要操作按钮
            case "preolinvitation":
                // 创建一个OpenParam实例用于打开新页面
                OpenParam openParam = new OpenParam();
                // Opens the ticket order payment page in a new window without passing the
                // promotion id.
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_ticketorder_pay");
                ((ExtBillView) getView()).showView(openParam);
                break;

            case "share":
                //前端上下文ID
                long vipID = ((ExtBillView) getView()).getExtCtx().getMemberId();
                // A member id of 0 or less means no one is logged in, so a Yes/No prompt asks the
                // user to log in. The callback arguments "login" and "receiveticket" go with it.
                // For a logged-in member, this click does nothing here.
                if (vipID <= 0) {
                    ((ExtBillView) view).showMessage("此操作需要登录，是否前往登录？", MessageBoxType.YesNO, OlstoreUtil.createBtnCallBackArgu("login", "receiveticket"));
                }
                break;
        }
        super.onClick(event);
    }
}
