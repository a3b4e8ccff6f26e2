/*
 * Drives the account settings page: it loads the member's avatar and name, shows the policy panels
 * that are configured, and routes clicks to the matching views. onDataLoad starts from placeholder
 * values, replaces them with the member's WeChat profile when a member is logged in and the query
 * returns code 0, binds them itself and stops the default load. afterBindData then hides the exit
 * button when nobody is logged in. Exiting logs out and refreshes, which runs the load again and
 * brings back the placeholders.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;

/**
 * @Description 账号设置
 */
public class PosAccountSettingPlugin extends ExtBillViewPlugin {

    private static final String node_username = "username";
    private static final String node_userimage = "userimage";
    protected static Log logger = LogFactory.getLog(PosAccountSettingPlugin.class);

    /**
     * Binds its own two-field data object instead of a bill, which is why it returns null below.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        super.onDataLoad(event);
        ExtDynamicObject data = new ExtDynamicObject();
        ExtWebContext ext = ((ExtBillView) this.getView()).getExtCtx();

        long memberId = ext.getMemberId();
        // Placeholders shown when no member is logged in or the profile query does not return
        // usable data.
        String userImage = "/static/image/olstore/user_pic.png";
        String userName = "点击登录账户";
        // The shop config supplies the app id for the profile query and the three texts that
        // control which agreement panels appear.
        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        if (memberId != 0) {
            String appId = olstoreCogInfo.getString("appid");
            JSONObject jsonObject = OlstoreMemberHelper.queryWechatUserInfo(appId, memberId);
            // Only a response with code 0 and a non-null data object replaces the placeholders;
            // any other response keeps them, while the login status area is still shown.
            if (jsonObject != null && jsonObject.getInteger("code") == 0) {
                JSONObject userInfo = jsonObject.getJSONObject("data");
                if (userInfo != null) {
                    userImage = userInfo.getString("avatarUrl");
                    userName = userInfo.getString("name");
                }
            }
            ((ExtBillView) view).hide("loginstatus", Boolean.FALSE);
        } else {
            ((ExtBillView) view).hide("loginstatus", Boolean.TRUE);
        }
        String preStoreSetting = olstoreCogInfo.getString("prestoresetting");
        String agreement = olstoreCogInfo.getString("agreement");
        String privacyPolicy = olstoreCogInfo.getString("privacypolicy");
        // Each agreement panel is shown only when its configured text is not blank, so a panel
        // cannot lead to an empty page.
        if (StringUtils.isNotBlank(preStoreSetting)) {
            ((ExtBillView) view).hide("ticketagreementpanel", Boolean.FALSE);
        } else {
            ((ExtBillView) view).hide("ticketagreementpanel", Boolean.TRUE);
        }
        if (StringUtils.isNotBlank(agreement)) {
            ((ExtBillView) view).hide("useragreementpanel", Boolean.FALSE);
        } else {
            ((ExtBillView) view).hide("useragreementpanel", Boolean.TRUE);
        }
        if (StringUtils.isNotBlank(privacyPolicy)) {
            ((ExtBillView) view).hide("privacypolicypanel", Boolean.FALSE);
        } else {
            ((ExtBillView) view).hide("privacypolicypanel", Boolean.TRUE);
        }
        data.put(node_userimage, userImage);
        data.put(node_username, userName);
        ((ExtBillView) this.getView()).bindData(data);
        // Marks the event as handled so the framework's default load does not overwrite the data
        // bound just above.
        event.setPreventDefault(Boolean.TRUE);
        return null;
    }

    @Override
    public void afterBindData(LoadDataEvent event) {
        super.afterBindData(event);
        ExtWebContext ext = ((ExtBillView) this.getView()).getExtCtx();
        long memberId = ext.getMemberId();
        ((ExtBillView) view).hide("exit", memberId == 0);
    }

    @Override
    protected void onClick(ClickEvent event) {
        ExtWebContext ext = ((ExtBillView) this.getView()).getExtCtx();
        OpenParam openParam = new OpenParam();
        // Every branch opens its target in a new window; the later branches build a fresh
        // OpenParam with the same target.
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);

        String eventId = event.getId();
        switch (eventId) {
            //跳转用户信息编辑页面
            case node_username:
            case node_userimage:
            case "edituserinfo":
            case "userinfopanel":
                openParam.setViewId("ocpos_membereditm");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            //地址管理
            case "address":
            case "addresspanel":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_deliveryaddresslistm");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            //隐私政策
            case "privacypolicy":
            case "privacypolicypanel":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_privacypolicy");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            //用户协议
            case "useragreement":
            case "useragreementpanel":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_useragreement");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            //小票协议
            case "ticketagreement":
            case "ticketagreementpanel":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_ticketagreement");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            case "exit":
                ((ExtBillView) this.getView()).getExtCtx().logout();
                ((ExtBillView) this.getView()).refresh();
                break;
            default:
                break;
        }
        // The base handler runs after the switch for every click id.
        super.onClick(event);
    }
}
