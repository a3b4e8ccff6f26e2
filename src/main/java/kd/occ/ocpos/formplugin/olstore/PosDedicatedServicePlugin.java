/*
 * Builds the current member's list of cleaning service orders for the current store and opens an
 * evaluation view from a row's edit icon. onDataLoad works out a status filter, either from a
 * one-time local storage flag or from the list's filter, and passes it with the member and store
 * ids to getServiceInfo. That method asks CleanServerHelper for matching order ids and loads each
 * ocpos_cleaning bill and its salesman's channel user. It turns them into serviceList rows and
 * switches between the list and the empty panel. onClick counts the evaluation texts of the
 * clicked order and hands the counts to the ocpos_evaluation view.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.cleanservehelper.CleanServerHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * 专属服务
 */
public class PosDedicatedServicePlugin extends ExtListViewPlugin {

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);

        // The member comes from the view's extension context; the store's id is what the service
        // query receives as the channel.
        Long memberId = ((ExtListView) view).getExtCtx().getMemberId();
        Long customerId = OlstoreUtil.getCurrentStore(event).getLong("id");
        String searchStatus = "";
        String isInitSearchStatus = "";
        // A flag of "1" marks the first load: status "A" is forced, that tab is made active, and
        // "0" is written back so later loads take the status from the filter instead.
        isInitSearchStatus = event.getLocalStorage().getString("isInitSearchStatus");
        if (isInitSearchStatus.equals("1")) {
            searchStatus = "A";
            ((ExtListView) view).setActiveByValue("searchstatus", searchStatus);
            ((ExtListView) view).putLocalStorage("isInitSearchStatus", "0");

        } else if (event.getFilterParam() != null && event.getFilterParam().containsKey("searchstatus")) {
            // 处理通过搜索或者下拉等操作条件
            List<String> searchStatusList = (List<String>) event.getFilterParam().get("searchstatus");
            // Several selected statuses are joined with commas, e.g. ["A","B"] becomes "A,B"; such
            // a combined value matches none of the A/B/C branches that set the per-row edit icon.
            searchStatus = StringUtil.joinList(",", searchStatusList);
            ((ExtListView) view).setActiveByValue("searchstatus", searchStatus);
        }

        // Page index and page size are both passed as 0; the rows built here replace whatever rows
        // the base load produced.
        DynamicObjectCollection pageDate = getServiceInfo(memberId, customerId, 0, 0, searchStatus);

        listDataSet.setRows(pageDate);

        return listDataSet;
    }

    /**
     * 获取所有专属服务信息
     */
    private DynamicObjectCollection getServiceInfo(Long userId, Long customerId, int page, int pagSize, String searchStatus) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        Map<String, Object> paramsMap = new HashMap<>(5);
        paramsMap.put("user", userId);
        // Only service type "A" is requested, which is also the only type that gets a display
        // label below.
        paramsMap.put("servicetype", "A");
        paramsMap.put("pageIndex", page);
        paramsMap.put("pageSize", pagSize);
        paramsMap.put("billstatus", searchStatus);
        paramsMap.put("channel", customerId);
        List<Long> serverIds = CleanServerHelper.queryCleanServeList(paramsMap);
        // An empty id list falls to the else branch, which still returns one placeholder row.
        if (serverIds.size() > 0) {
            // 显示数据列表
            ((ExtListView) getView()).hide("serviceList", false);
            ((ExtListView) getView()).hide("service_none_panel", true);
            // 组装实体行数据
            int row = 0;
            // row counts the rows already built and is the index used by the per-row hide calls;
            // it must advance together with entryList.add so the icon index matches the row's
            // position.
            for (Long serverId : serverIds) {
                QFilter filter = new QFilter("id", QCP.equals, serverId);
                // Each order costs two single-row queries: this one for the bill and one for its
                // salesman.
                DynamicObject cleanService = QueryServiceHelper.queryOne("ocpos_cleaning", "billno,servicetype,billstatus,appointmentdate,salesman,completiondate", filter.toArray());
                DynamicObject service = ((ListFormData) getBillData()).createNewEntryDynamicObject("serviceList");
                // 单据ID
                service.set("billid", serverId);
                //订单号
                service.set("billno", "单号：" + DynamicObjectUtil.getString(cleanService, "billno"));
                //服务单状态
                service.set("billstate", setBillState(DynamicObjectUtil.getString(cleanService, "billstatus")));
                //服务类型
                String servicetype = DynamicObjectUtil.getString(cleanService, "servicetype");
                // Any other service type leaves the servicetype field unset on the row.
                if ("A".equals(servicetype)) {
                    service.set("servicetype", "家电清洗服务（标配）");
                }
                //预约时间
                service.set("booktime", "预约时间：" + cleanService.getDate("appointmentdate"));
                //服务人
                Long salemanId = DynamicObjectUtil.getLong(cleanService, "salesman");
                // The filter variable is reused, now matching the salesman id against
                // ocdbd_channeluser.
                filter = new QFilter("id", QCP.equals, salemanId);
                DynamicObject user = QueryServiceHelper.queryOne("ocdbd_channeluser", "sysuser.name, sysuser.phone", filter.toArray());
                service.set("servicer", "服务人：" + DynamicObjectUtil.getString(user, "sysuser.name"));
                service.set("tellphone", "联系电话：" + DynamicObjectUtil.getString(user, "sysuser.phone"));
                // Completion date is read as a string, unlike the appointment date, which goes
                // through getDate.
                service.set("servicetime", "服务时间：" + DynamicObjectUtil.getString(cleanService, "completiondate"));

                // 按查询状态控制编辑图标的显示
                if (searchStatus.equals("A")) {
                    // In the "A" view the edit icon shows only for bills in status "D" (待评价,
                    // awaiting evaluation); "B" always hides it and "C" always shows it.
                    String status = cleanService.getString("billstatus");
                    if (status.equals("D")) {
                        ((ExtListView) getView()).hide("editimage", false, row);
                    } else {
                        ((ExtListView) getView()).hide("editimage", true, row);
                    }
                } else if (searchStatus.equals("B")) {
                    //查看评价，编辑图标隐藏

                    ((ExtListView) getView()).hide("editimage", true, row);
                } else if (searchStatus.equals("C")) {
                    //编辑
                    ((ExtListView) getView()).hide("editimage", false, row);
                }

                row++;
                entryList.add(service);
            }
        } else {
            // 隐藏数据列表
            ((ExtListView) getView()).hide("serviceList", true);
            ((ExtListView) getView()).hide("service_none_panel", false);
            // 得到当前实体行对象
            DynamicObject service = ((ListFormData) getBillData()).createNewEntryDynamicObject("serviceList");
            // The placeholder row holds single spaces, so the list keeps one blank entry behind
            // the empty panel.
            service.set("billid", " ");
            //订单号
            service.set("billno", " ");
            //服务类型
            service.set("servicetype", " ");
            //联系电话
            service.set("tellphone", " ");
            //完成时间
            service.set("servicetime", " ");
            // 编辑图标隐藏
            ((ExtListView) getView()).hide("editimage", true);
            // The edit icon was hidden above without a row index, so it is hidden for the
            // placeholder too.
            entryList.add(service);
        }
        return entryList;
    }

    @Override
    protected void onClick(ClickEvent event) {
        // Only "editimage" is handled; super.onClick runs after the switch in every case,
        // including when the no-evaluation message is shown.
        String eventId = event.getId();
        switch (eventId) {
            case "editimage":
                //编辑
                DynamicObject currentRowData = ((ListFormData) getBillData()).getEntryRowData("serviceList", event.getCurrentRow());
                Long billid = DynamicObjectUtil.getLong(currentRowData, "billid");
                String billno = DynamicObjectUtil.getString(currentRowData, "billno");
                String servicetype = DynamicObjectUtil.getString(currentRowData, "servicetype");
                // An evaluation id of 0 is treated as "no evaluation", and the counts map then
                // stays empty.
                long evaluateId = CleanServerHelper.queryServeEvaluateStatus(billid);
                //评价内容
                Map<String, Integer> map = new HashMap();
                if (evaluateId != 0) {
                    QFilter filter = new QFilter("id", QCP.equals, evaluateId);
                    // Each returned row adds one to the count of its evaluation text, e.g. texts
                    // "好", "好", "快" give {好=2, 快=1}.
                    DynamicObjectCollection evaluateList = QueryServiceHelper.query("ocpos_evaluate",
                            "entryentity, entryentity.evaluatetext, entryentity.subentryentity", filter.toArray());
                    for (DynamicObject evaluate : evaluateList) {
                        int i = 1;
                        String evaluateMap = DynamicObjectUtil.getString(evaluate, "entryentity.evaluatetext");
                        if (map.get(evaluateMap) != null) {
                            i = map.get(evaluateMap) + 1;
                        }
                        map.put(evaluateMap, i);
                    }
                }
                // With nothing counted, only the message "暂无评价内容" is shown and no view opens.
                if (map.size() < 1) {
                    ((ExtListView) view).showMessage("暂无评价内容");
                    break;
                }
                final OpenParam openParam = new OpenParam();
                // billno is passed as stored in the row, so it still carries the "单号：" prefix
                // added when the row was built.
                openParam.addCustomParam("billid", String.valueOf(billid));
                openParam.addCustomParam("evaluateMap", map);
                openParam.addCustomParam("billno", billno);
                openParam.addCustomParam("servicetype", servicetype);
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_evaluation");
                ((ExtListView) getView()).showView(openParam);
                break;
        }
        super.onClick(event);
    }

    //转义服务单状态
    private String setBillState(String state) {
        // Maps status letters A–F to their display labels; any other letter yields null, which is
        // then stored as the row's billstate.
        switch (state) {
            case "A":
                return "待处理";
            case "B":
                return "处理中";
            case "C":
                return "改派中";
            case "D":
                return "待评价";
            case "E":
                return "已评价";
            case "F":
                return "已终止";
            default:
                return null;
        }
    }
}
