/*
 * Drives the detail page of one pre-subscription invitation (认筹邀约). onDataLoad reads the
 * invitation id, member, guide and store from the open parameters and fills the page from the
 * invitation and the online-store configuration. It then picks the visible buttons by how the page
 * was opened: from the news list or from this detail page, or from anywhere else, where a share
 * link is prepared. hiddenButton lays the invitation's activity status over those buttons. onClick
 * reads back the invitation, member and guide that onDataLoad put into the bill data, checks the
 * member's ticket publish bills, and either shows the existing order, refuses, or opens the
 * payment page.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.OlinvitationHelper;
import kd.occ.ocbase.common.enums.ActivityStatusEnum;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 *  认筹消息详情界面
 */
public class PosLatestNewsInfoPlugin extends ExtBillViewPlugin {

    /**
     * Control and field keys; cid_olinvitationid is also the bill field that onClick reads back as
     * the invitation id.
     */
    private static final String cid_olinvitationinfo = "olinvitationinfo";

    private static final String cid_activitytype = "activitytype";

    private static final String cid_olinvitationid = "olinvitationid";

    private static final String cid_prestoresetting = "prestoresetting";

    private static final String cid_preolinvitation = "preolinvitation";

    private static final String cid_sharefriends = "sharefriends";

    private static final String cid_agreementcontent = "agreementcontent";

    private static final String cid_joinin = "joinin";

    private static final String cid_unenforced = "unenforced";

    private static final String cid_invalid = "invalid";

    private static final String cid_couponagreement = "couponagreement";

    private static Log logger = LogFactory.getLog(PosLatestNewsListPlugin.class);

    @Override
    public DynamicObject onDataLoad(LoadDataEvent e) {
        // The base plugin loads the record first; the fields set below are written onto the object
        // it returns.
        DynamicObject data = super.onDataLoad(e);

        //认筹邀约ID
        String olinvitationId = e.getCustomParam().getString(cid_olinvitationid);
        // Any of these parameters may be absent; memberid and guideid are copied into the bill
        // data so that onClick and the payment page opened from it use the same member and guide.
        String memberId = e.getCustomParam().getString("memberid");
        String guideId = e.getCustomParam().getString("guideid");
        String storeId = e.getCustomParam().getString("storeid");
        String storeName = e.getCustomParam().getString("storename");
        String sourceType = e.getCustomParam().getString("sourcetype");
        String sourceViewId = e.getCustomParam().getString("sourceviewid");

        ((BillFormData) this.billData).updateValue("memberid", memberId);
        ((BillFormData) this.billData).updateValue("guideid", guideId);

        // The olinvitationid parameter is required: Long.parseLong throws if it is missing or not
        // numeric, before any null check below.
        DynamicObject olinvitation = OlinvitationHelper.getOlinvitationById(Long.parseLong(olinvitationId));

        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();

        // If either the invitation or the store configuration is not found, the page keeps only
        // what the base load produced and no button visibility is changed.
        if (olinvitation != null && olstoreCogInfo != null) {
            //认筹邀约详情网页
            data.set(cid_olinvitationinfo, olinvitation.getString("description_tag"));
            //认筹邀约类型
            data.set(cid_activitytype, olinvitation.getString("activitytype"));
            //认筹邀约ID
            data.set(cid_olinvitationid, olinvitationId);
            //认筹邀约规则说明
            data.set(cid_prestoresetting, olstoreCogInfo.getString("prestoresetting"));

            // Pages opened from the news list or from this detail page show the agreement and the
            // subscribe button and hide sharing; any other source, including none, takes the
            // sharing branch below.
            if (StringUtils.isNotBlank(sourceViewId) && ("ocpos_latestnews_list".equals(sourceViewId) || "ocpos_latestnews_info".equals(sourceViewId))) {
                //从列表或详情进入不显示分享
                this.view.hide(cid_agreementcontent, Boolean.FALSE);
                this.view.hide(cid_preolinvitation, Boolean.FALSE);
                this.view.hide(cid_sharefriends, Boolean.TRUE);

                // Only arrivals from the detail page itself count as a share click: the guide and
                // store are kept in local storage, and a click is recorded only for a logged-in
                // member (id not 0) inside the mini program.
                if ("ocpos_latestnews_info".equals(sourceViewId)) {
                    this.view.putLocalStorage("guideid", guideId);
                    this.view.putLocalStorage("storeid", storeId);

                    long member = this.view.getExtCtx().getMemberId();

                    logger.info("点击分享记录member:" + member + ", this.view.getExtCtx().isFromMiniProgram():" + this.view.getExtCtx().isFromMiniProgram());

                    if (member != 0 && this.view.getExtCtx().isFromMiniProgram()) {
                        saveShareClick(member, storeId, guideId, sourceType);
                    }
                }

                //获取是否已参与
                QFilter publishFilter = new QFilter("olinvitateid.id", "=", olinvitation.getLong("id"));
                // The member comes from the memberid parameter when one is given, otherwise from
                // the logged-in context.
                publishFilter.and("entryentity.ticketid.vipid", "=", StringUtils.isNotBlank(memberId) ? Long.parseLong(memberId) : this.view.getExtCtx().getMemberId());
                DynamicObjectCollection publishDynArr = null;
                if (publishDynArr != null && publishDynArr.size() > 0) {
                    this.view.hide(cid_preolinvitation, Boolean.TRUE);
                    this.view.hide(cid_joinin, Boolean.FALSE);
                    this.view.disable(cid_joinin, Boolean.TRUE);
                } else {
                    // The activity status may still replace the subscribe button with a disabled
                    // status button.
                    hiddenButton(olinvitation);
                }
            } else {//其他来源显示分享
                this.view.hide(cid_agreementcontent, Boolean.TRUE);
                this.view.hide(cid_preolinvitation, Boolean.TRUE);
                this.view.hide(cid_joinin, Boolean.TRUE);
                this.view.hide(cid_sharefriends, Boolean.FALSE);

                String shareUrl;
                // The share link targets this same detail page and carries the invitation, store,
                // store name, source type and guide, the same parameters that onDataLoad reads on
                // entry.
                Map<String, Object> paramMap = OlstoreUtil.buildFromToViewMap("ocpos_latestnews_info", "ocpos_latestnews_info");
                paramMap.put("olinvitationid", olinvitationId);
                paramMap.put("storeid", storeId);
                paramMap.put("storename", storeName);
                paramMap.put("sourcetype", sourceType);
                paramMap.put("guideid", guideId);
                shareUrl = OlstoreUtil.buildShareUrl(paramMap);

                if (olinvitation != null) {
                    //认筹邀约名称
                    String olinvitationName = olinvitation.getString("name");
                    //主题图片
                    String subjectPic = olinvitation.getString("subjectpic");
                    // The stored subject picture path is prefixed with the file server address to
                    // give the share image.
                    String pic = PictureUtil.getFileServerUrl() + subjectPic;
                    this.view.initShareUrl(cid_sharefriends, shareUrl, olinvitationName, pic);
                }
                hiddenButton(olinvitation);
            }

            // The current store is switched only when both store id and name were passed;
            // otherwise the existing current store is kept.
            if (StringUtils.isNotBlank(storeId) && StringUtils.isNotBlank(storeName)) {
                JSONObject storeJson = new JSONObject();
                storeJson.put("id", storeId);
                storeJson.put("name", storeName);
                OlstoreUtil.setCurrentStore((ExtDynamicView) this.view, storeJson.toJSONString());
            }
        }
        return data;
    }

    /**
     * Swaps the action buttons for a disabled status button: an invalid activity shows the
     * disabled invalid button, a not-yet-started one shows the disabled unenforced button, and any
     * other status leaves the buttons unchanged.
     */
    private void hiddenButton(DynamicObject olinvitation) {
        if (olinvitation.getString("activitystatus").equals(ActivityStatusEnum.INVALID.getValue())) {
            this.view.hide(cid_preolinvitation, Boolean.TRUE);
            this.view.hide(cid_joinin, Boolean.TRUE);
            this.view.hide(cid_sharefriends, Boolean.TRUE);
            this.view.hide(cid_unenforced, Boolean.TRUE);
            this.view.hide(cid_invalid, Boolean.FALSE);
            this.view.disable(cid_invalid, Boolean.TRUE);
        } else if (olinvitation.getString("activitystatus").equals(ActivityStatusEnum.UNENFORCED.getValue())) {
            this.view.hide(cid_preolinvitation, Boolean.TRUE);
            this.view.hide(cid_joinin, Boolean.TRUE);
            this.view.hide(cid_sharefriends, Boolean.TRUE);
            this.view.hide(cid_invalid, Boolean.TRUE);
            this.view.hide(cid_unenforced, Boolean.FALSE);
            this.view.disable(cid_unenforced, Boolean.TRUE);
        }
    }

    /**
     * Counts share clicks per combination of guide, member, store and source type. If a matching
     * record exists, its clicktimes is raised by one (3 becomes 4) and saved. Otherwise a new
     * record starts at 1, with the current time as createtime.
     */
    private void saveShareClick(Long memberId, String storeId, String guideId, String sourceType) {
        QFilter qFilter = new QFilter("guideid", "=", guideId);
        qFilter.and("memberid", "=", memberId);
        qFilter.and("storeid", "=", storeId);
        qFilter.and("sourcetype", "=", sourceType);

        DynamicObject onlineStore = BusinessDataServiceHelper.loadSingle("ocpos_olstoreshareclick", "id,billno,guideid,memberid,storeid,clicktimes,role,createtime,sourcetype", new QFilter[]{qFilter});
        if (onlineStore != null) {
            //点击次数加一
            int clicktimes = onlineStore.getInt("clicktimes");
            onlineStore.set("clicktimes", clicktimes + 1);
            onlineStore.set("id", onlineStore.getString("id"));
            logger.info("认筹邀约 更新点击分享记录");
            SaveServiceHelper.saveOperate("ocpos_olstoreshareclick", new DynamicObject[]{onlineStore}, OperateOption.create());
        } else {
            //新增一条点击记录
            DynamicObject olstoreShareClick = BusinessDataServiceHelper.newDynamicObject("ocpos_olstoreshareclick");
            olstoreShareClick.set("createtime", new Date());
            olstoreShareClick.set("memberid", memberId);
            olstoreShareClick.set("storeid", storeId);
            olstoreShareClick.set("clicktimes", 1);
            olstoreShareClick.set("guideid", guideId);
            olstoreShareClick.set("sourcetype", sourceType);
            logger.info("认筹邀约 新增点击分享记录");
            SaveServiceHelper.saveOperate("ocpos_olstoreshareclick", new DynamicObject[]{olstoreShareClick}, OperateOption.create());
        }
    }

    @Override
    protected void onClick(ClickEvent clickEvent) {
        String eventId = clickEvent.getId();
        // The member is the memberid carried by the click event when it is non-empty, otherwise
        // the logged-in member; the invitation id comes from the bill field set in onDataLoad.
        long memberId = 0l;
        String memberIdStr = clickEvent.getCustomParam().getString("memberid");
        if (StringUtils.isNotEmpty(memberIdStr))
            memberId = Long.parseLong(memberIdStr);
        else memberId = this.view.getExtCtx().getMemberId();
        long olinvitationId = ((BillFormData) this.billData).getLong(cid_olinvitationid);

        switch (eventId) {
            // Subscribing requires the agreement checkbox checkbox7 to be ticked before any query
            // runs.
            case "preolinvitation":
                Boolean checkRead = ((BillFormData) this.billData).getBoolean("checkbox7");
                if (!checkRead) {
                    this.view.showMessage("请阅读并同意认筹邀约预存券说明");
                    return;
                }
                //获取是否已参与
                QFilter publishFilter = new QFilter("olinvitateid.id", "=", olinvitationId);
                publishFilter.and("entryentity.ticketid.vipid", "=", memberId);
                logger.info("认筹邀约参与次数 参数：olinvitationId：" + olinvitationId + ",memberId:" + memberId);
                DynamicObjectCollection publishDynArr = QueryServiceHelper.query("ocgcm_ticketspublish",
                        "id,billstatus,billno,entryentity.ticketid.id,entryentity.ticketid.ticketstatus",
                        publishFilter.toArray());
                logger.info("认筹邀约参与次数 结果：" + publishDynArr);
                OpenParam openParam = new OpenParam();
                if (publishDynArr != null && publishDynArr.size() > 0) {
                    // Only the first bill is inspected. Status B opens that subscription order in
                    // a new window, and break still lets super.onClick run. Any other status shows
                    // the "only once" message and returns without calling super.onClick.
                    if (publishDynArr.get(0).getString("billstatus").equals("B")) {
                        //查看认筹单信息
                        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                        openParam.setShowTitle(Boolean.TRUE);
                        openParam.setViewId("ocpos_ticketorder_info");
                        openParam.addCustomParam("billId", publishDynArr.get(0).getString("id"));
                        openParam.setEnabelHistory(false);
                        this.view.showView(openParam);
                        break;
                    } else {
                        logger.info("认筹邀约参与次数 结果次数：" + publishDynArr.size());
                        this.view.showMessage("当前活动只可参与1次，您已用完参与次数");
                    }
                    return;
                }
                // With no bill, the payment page opens with the activity type, invitation, member
                // and guide taken from the bill data filled in onDataLoad.
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.addCustomParam("activitytype", ((BillFormData) this.billData).getString("activitytype"));
                openParam.addCustomParam("olinvitationid", ((BillFormData) this.billData).getString("olinvitationid"));
                openParam.addCustomParam("memberid", ((BillFormData) this.billData).getString("memberid"));
                openParam.addCustomParam("guideid", ((BillFormData) this.billData).getString("guideid"));
                openParam.setViewId("ocpos_ticketorder_pay");
                openParam.setEnabelHistory(false);
                this.getView().showView(openParam);
                break;
            // The agreement link shows the rule text that onDataLoad copied from the online-store
            // configuration.
            case cid_couponagreement:
                this.view.showMessage(((BillFormData) this.billData).getString(cid_prestoresetting));
                break;
        }
        super.onClick(clickEvent);
    }
}
