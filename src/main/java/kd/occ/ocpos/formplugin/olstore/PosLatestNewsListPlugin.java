/*
 * Shows the list of pre-subscription invitations for a store and routes a tap on a row either to
 * the member's existing order or to the invitation's detail page. afterDataLoad chooses the store:
 * the passed store when both id and name are given, which marks agency subscription, otherwise the
 * store resolved from the load event. It also stores member and guide in the bill data, then calls
 * getOlinvitationList to add one entry row per invitation. For each row, the member's ticket
 * publish bills decide whether the ispick marker shows. onClick repeats that query for the tapped
 * row and opens the order page, refuses, or opens the detail page with the list marked as its
 * source.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.OlinvitationHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocpos.common.util.OlstoreUtil;

import org.apache.commons.lang.StringUtils;

/**
 *  认筹消息列表界面
 *
 */
public class PosLatestNewsListPlugin extends ExtBillViewPlugin {

    private static final String cid_olinvitationlist = "olinvitationlist";

    private static final String cid_olinvitationpic = "olinvitationpic";

    //认筹邀约名称
    private static final String cid_olinvitationname = "olinvitationname";

    //开始时间
    private static final String cid_starttime = "starttime";

    //结束时间
    private static final String cid_endtime = "endtime";

    private static Log logger = LogFactory.getLog(PosLatestNewsListPlugin.class);

    @Override
    public void afterDataLoad(LoadDataEvent e) {
        // Store resolved from the load event; it is replaced below when a store id and name are
        // passed in.
        long currentStoreId = OlstoreUtil.getStoreId(e);
        String storeId = e.getCustomParam().getString("storeid");
        String storeName = e.getCustomParam().getString("storename");

        //会员
        String memberId = e.getCustomParam().getString("memberid");

        //导购
        String guideId = e.getCustomParam().getString("guideid");


        ((BillFormData) this.billData).updateValue("memberid", memberId);
        ((BillFormData) this.billData).updateValue("guideid", guideId);

        logger.info("代认筹storeId：" + storeId + ",storeName： " + storeName + ",memberId：" + memberId + ",guideId：" + guideId);

        //是否为代认筹
        Boolean isAgencyInvitate = Boolean.FALSE;

        // Both id and name are needed for agency subscription (代认筹). storeid must then be numeric
        // or parseLong throws, and the passed store also becomes the current store.
        if (StringUtils.isNotBlank(storeId) && StringUtils.isNotBlank(storeName)) {
            isAgencyInvitate = Boolean.TRUE;
            currentStoreId = Long.parseLong(storeId);
            setCurrentStore(currentStoreId, storeName);
        }

        getOlinvitationList(currentStoreId, isAgencyInvitate);
    }

    /**
     * Hands the store to OlstoreUtil as the current store, as a JSON text with id and name.
     */
    private void setCurrentStore(Long storeId, String storeName) {
        JSONObject storeJson = new JSONObject();
        storeJson.put("id", storeId);
        storeJson.put("name", storeName);
        OlstoreUtil.setCurrentStore((ExtDynamicView) this.view, storeJson.toJSONString());
    }

    /**
     * 查询认筹邀约列表
     *
     * @param storeId 门店id
     */
    private void getOlinvitationList(long storeId, Boolean isAgencyInvitate) {
        // The agency flag is passed to the helper along with the store id; rows are added in the
        // order the helper returns them.
        DynamicObjectCollection olinvitationList = OlinvitationHelper.getOlinvitationByStoreId(storeId, isAgencyInvitate);
        if (olinvitationList != null && olinvitationList.size() > 0) {
            // index holds each row's position, so per-row visibility calls and row selection
            // address the row just added.
            AtomicInteger index = new AtomicInteger(0);
            for (DynamicObject olinvitation : olinvitationList) {
                int rowid = index.getAndIncrement();
                DynamicObject entryData = ((BillFormData) this.getBillData()).createNewEntryDynamicObject(cid_olinvitationlist);
                // The entry keeps the invitation id, which onClick later reads from the selected
                // row; start and end are stored as text in the pattern yyyy.MM.dd.
                entryData.set("id", olinvitation.getLong("id"));

                if (olinvitation.getLong("id") == storeId) {
                    this.view.setRowSelection(cid_olinvitationlist, rowid, true, false);
                }

                //主题图片
                entryData.set(cid_olinvitationpic, olinvitation.getString("subjectpic"));

                //认筹邀约名称
                entryData.set(cid_olinvitationname, olinvitation.getString("name"));

                //开始时间
                entryData.set(cid_starttime, DateUtils.formatDate(olinvitation.getDate("starttime"), "yyyy.MM.dd"));

                //结束时间
                entryData.set(cid_endtime, DateUtils.formatDate(olinvitation.getDate("endtime"), "yyyy.MM.dd"));

                ((BillFormData) this.getBillData()).addEntryRow(cid_olinvitationlist, entryData);

                //查看该用户是否已参与
                long memberId = ((BillFormData) this.billData).getLong("memberid");
                // A member value of 0 falls back to the logged-in member; the same rule is used in
                // onClick.
                if (memberId == 0) {
                    memberId = this.getView().getExtCtx().getMemberId();
                }
                QFilter publishFilter = new QFilter("olinvitateid.id", "=", olinvitation.getLong("id"));
                publishFilter.and("entryentity.ticketid.vipid", "=", memberId);
                DynamicObjectCollection publishDynArr = QueryServiceHelper.query("ocgcm_ticketspublish",
                        "id,billstatus,billno,entryentity.ticketid.id,entryentity.ticketid.ticketstatus",
                        publishFilter.toArray());

                // ispick shows for a row only when the member's first matching bill has a status
                // other than B; with no bill, or a B bill, it is hidden.
                if (publishDynArr != null && publishDynArr.size() > 0) {
                    if (publishDynArr.get(0).getString("billstatus").equals("B")) {
                        this.view.hide("ispick", Boolean.TRUE, rowid);
                    } else {
                        this.view.hide("ispick", Boolean.FALSE, rowid);
                    }
                } else {
                    this.view.hide("ispick", Boolean.TRUE, rowid);
                }
            }

            // With at least one row, the empty-state panel is hidden and the list shown; a null or
            // empty result shows the panel instead.
            this.view.hide("news_none_panel", Boolean.TRUE);
            this.view.hide(cid_olinvitationlist, Boolean.FALSE);
        } else {
            this.view.hide("news_none_panel", Boolean.FALSE);
            this.view.hide(cid_olinvitationlist, Boolean.TRUE);
        }
    }

    @Override
    protected void onClick(ClickEvent clickEvent) {
        String eventId = clickEvent.getId();
        long memberId = ((BillFormData) this.billData).getLong("memberid");
        if (memberId == 0) {
            memberId = this.getView().getExtCtx().getMemberId();
        }
        // The tapped row comes from the click's selections; with none, the panel click does
        // nothing except call super.onClick.
        List<SelectedRow> selectRows = clickEvent.getSelections(cid_olinvitationlist);
        List<DynamicObject> selectEntrys = ((BillFormData) this.getBillData()).getEntryRowData(cid_olinvitationlist, selectRows);
        switch (eventId) {
            case "olinvitationpanel":
                if (selectEntrys != null && selectEntrys.size() > 0) {
                    OpenParam openParam = new OpenParam();
                    Long olinvitationId = selectEntrys.get(0).getLong("id");
                    QFilter publishFilter = new QFilter("olinvitateid.id", "=", olinvitationId);
                    publishFilter.and("entryentity.ticketid.vipid", "=", memberId);
                    logger.info("认筹邀约参与次数 参数：olinvitationId：" + olinvitationId + ",memberId:" + memberId);
                    DynamicObjectCollection publishDynArr = QueryServiceHelper.query("ocgcm_ticketspublish",
                            "id,billstatus,billno,entryentity.ticketid.id,entryentity.ticketid.ticketstatus",
                            publishFilter.toArray());
                    logger.info("认筹邀约参与次数 结果：" + publishDynArr);
                    // Same rule as on the detail page. If the first bill has status B, the order
                    // info page opens and break still reaches super.onClick. Any other status
                    // shows the "only once" message and returns early.
                    if (publishDynArr != null && publishDynArr.size() > 0) {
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
                    } else {
                        // With no bill, the detail page opens for this invitation. Setting
                        // sourceviewid to the list makes the detail page hide sharing and show the
                        // subscribe controls.
                        openParam.addCustomParam("olinvitationid", String.valueOf(olinvitationId));
                    }
                    openParam.addCustomParam("memberid", ((BillFormData) this.billData).getString("memberid"));
                    openParam.addCustomParam("guideid", ((BillFormData) this.billData).getString("guideid"));
                    openParam.addCustomParam("sourceviewid", "ocpos_latestnews_list");
                    openParam.setViewId("ocpos_latestnews_info");
                    openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                    this.view.showView(openParam);
                }
                break;
        }
        super.onClick(clickEvent);
    }
}
