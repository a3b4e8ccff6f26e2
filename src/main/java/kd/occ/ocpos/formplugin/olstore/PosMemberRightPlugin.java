/*
 * Shows the member-rights page: onDataLoad binds the current store and the logged-in user, and
 * prepares the share link from the incoming parameters. afterDataLoad then fills the contentList
 * entry with rights records whose status is C and enable is 1. A tap on a row's right_des icon
 * reloads that right by the id stored in the row and shows its description in a confirm box. The
 * rows built in afterDataLoad are what onClick later reads by row index, so right_id must be kept
 * in every row.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.business.miniprogram.MiniProgramHelper;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;

public class PosMemberRightPlugin extends ExtBillViewPlugin {
    private static Log logger = LogFactory.getLog(PosMemberRightPlugin.class);

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        // Only id, number, picture, name and description are read; the full description is not
        // kept in the row and is reloaded on click.
        DynamicObjectCollection rideclareList = QueryServiceHelper.query("ocdbd_rideclare", "id, number, picture, name, description", qFilter.toArray());
        // 查询已审核且启用的会员权益，逐行加入分录
        int index = 0;
        for (DynamicObject rideclare : rideclareList) {
            DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject("contentList");
            // The stored picture value is a path relative to the file server, so the server URL is
            // prefixed to make a usable image address.
            dataObject.set("right_img", PictureUtil.getFileServerUrl() + rideclare.getString("picture"));
            dataObject.set("right_name", rideclare.getString("name"));
            dataObject.set("right_id", rideclare.getLong("id"));
            // right_des holds the fixed help icon path, not the description text; the text is
            // fetched only when the icon is tapped.
            dataObject.set("right_des", "/static/image/olstore/help.png");
            if (rideclare.getString("description").isEmpty()) {
                // index is the position this row will take in contentList, so the icon is hidden
                // on the matching row. For example, with three rights where only the second has an
                // empty description, row 1 is hidden.
                view.hide("right_des", true, index);
            }
            // The increment must stay tied to addEntryRow; if a row were skipped without skipping
            // the increment, later hide calls would land on the wrong rows.
            index++;
            ((BillFormData) getBillData()).addEntryRow("contentList", dataObject);
        }
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // The record from the base load is filled here and bound to the view further down, so
        // every data.set must come before bindData.
        DynamicObject data = super.onDataLoad(event);
        // 获取当前登录的用户ID
        long memberId = getView().getExtCtx().getMemberId();
        // 隐藏获取会员按钮
        view.hide("acquiremember", true);
        // 分享按钮设置为 显示
        view.hide("sharebutton", false);
        // 读取参数billno，guideid，storeid，sourcetype，role
        String billNo = event.getCustomParam().getString("billno");
        String guideId =  event.getCustomParam().getString("guideid"); // 导购员
        String storeId = event.getCustomParam().getString("storeid"); // 门店
        String sourceType = event.getCustomParam().getString("sourcetype");
        String role =  event.getCustomParam().getString("role"); // 角色
        // Logs every incoming parameter with the member id so a page visit can be traced.
        logger.info("编号：" + billNo + "导购员：" + guideId + "门店：" + storeId + "来源类型：" +sourceType + "角色：" + role + "会员：" + memberId);
        // 若参数storeid存在，需要将当前门店信息渲染到页面，同步【setCurrentStore】
        if (StringUtils.isNotBlank(storeId)) {
            // 根据id加载门店信息
            DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(Long.parseLong(storeId));
            if (storeInfo != null) {
                String storeName = storeInfo.getString("name");
                JSONObject storeJson = new JSONObject();
                storeJson.put("id", storeId);
                storeJson.put("name", storeName);
                // Only id and name are passed as a JSON string to make this store the current one.
                OlstoreUtil.setCurrentStore((ExtDynamicView) getView(), storeJson.toJSONString());
            }
            // The market click is recorded whenever storeid is given, even when no store was found
            // for it.
            OlstoreUtil.regularMarketClick(billNo, guideId, String.valueOf(memberId), storeId, role, sourceType);
        }
        // 加载登录的用户信息，渲染到表单
        DynamicObject userInfo = MiniProgramHelper.getLoginUserInfo(memberId);
        if (userInfo != null) {
            String userImage = DynamicObjectUtil.getString(userInfo, "headimage");
            String userName = DynamicObjectUtil.getString(userInfo, "nickname");
            data.set("userimage", userImage);
            data.set("username", userName);
        }
        ((ExtBillView) getView()).bindData(data);

        // 定义分享出去的标题
        String shareTitle = ResManager.loadKDString("会员权益", "PosMemberRightPlugin_0", "occ-ocpos-formplugin", new Object[0]);
        // 拼接fromview
        Map<String, Object> paramMap = OlstoreUtil.buildFromToViewMap("sharebutton", "ocpos_member_right");
        // 将非空参数加入分享链接
        if (StringUtils.isNotBlank(storeId)) {
            // Only non-blank parameters go into the link, so opening the shared page gives the
            // same store, guide, bill, source and role context without empty keys.
            paramMap.put("storeid", storeId);
        }
        if (StringUtils.isNotBlank(guideId)) {
            paramMap.put("guideid", guideId);
        }
        if (StringUtils.isNotBlank(billNo)) {
            paramMap.put("billno", billNo);
        }
        if (StringUtils.isNotBlank(sourceType)) {
            paramMap.put("sourcetype", sourceType);
        }
        if (StringUtils.isNotBlank(role)) {
            paramMap.put("role", role);
        }
        // The link is built only after all optional parameters are added; initShareUrl then binds
        // it and the title to the share button.
        String shareUrl = OlstoreUtil.buildShareUrl(paramMap);
        ((ExtBillView) getView()).initShareUrl("sharebutton", shareUrl, shareTitle, "");
        return data;
    }

    /**
     * 网页、小程序页面，按键点击事件监听
     */
    @Override
    protected void onClick(ClickEvent event) {
    	String eventId = event.getId();
        switch (eventId) {
            // The clicked row gives right_id, which is looked up again in ocdbd_rideclare for its
            // current description.
            case "right_des":
                // 图标，弹出消息提示【消息类型为确认】
                DynamicObject rowData = ((BillFormData)getBillData()).getEntryRowData("contentList", event.getCurrentRow());
                // No message appears if the row or the right can no longer be found.
                if (rowData != null) {
                    long rightId = DynamicObjectUtil.getLong(rowData, "right_id");
                    DynamicObject memberRightById = BusinessDataServiceHelper.loadSingle(rightId, "ocdbd_rideclare");
                    if (memberRightById != null) {
                        String description =  DynamicObjectUtil.getString(memberRightById, "description");
                        ((ExtBillView) getView()).showMessage(description, MessageBoxType.Confirm);
                    }
                }
                break;
            default:
                break;
        }
    	// The base handler runs for every click id, after any local handling.
    	super.onClick(event);
    }
}
