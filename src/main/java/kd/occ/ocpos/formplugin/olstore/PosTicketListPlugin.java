/*
 * Builds the ticket list for the signed-in member in an online-store list view and sends clicks on
 * it to other views. onDataLoad picks the status filter. getTicketList then fetches the member's
 * tickets for the current or default store, sorts them by descending id and turns each into an
 * entry row. While doing so it toggles panels for each row and for the whole page. onClick reads
 * the clicked row back from the same entry collection, so it relies on the order and the id field
 * that getTicketList wrote.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * 礼券列表插件
 */
public class PosTicketListPlugin extends ExtListViewPlugin {

    /**
     * Key of the entry collection: getTicketList creates rows under it, and onClick reads the
     * clicked row back from it by index.
     */
    private static final String ticketentrys = "ticketlist";

    /**
     * Filter key whose value is cast to a list of status strings.
     */
    private static final String cid_searchstatus = "searchstatus";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);

        // Without a status filter, the SEND status name is the default. With one, the listed
        // statuses are joined with commas into a single string, e.g. two selected statuses "a" and
        // "b" become "a,b", which getTicketList passes on unchanged.
        String searchStatus = TicketStatusEnum.SEND.getName();
        if (event.getFilterParam() != null && event.getFilterParam().containsKey(cid_searchstatus)) {
            List<String> searchStatusList = (List<String>) event.getFilterParam().get(cid_searchstatus);
            searchStatus = StringUtil.joinList(",", searchStatusList);
        }
        DynamicObjectCollection ticketList = this.getTicketList(event, searchStatus);
        // The superclass rows are replaced only when tickets were found; otherwise they stay as
        // they are and the subpanel is shown instead.
        if (ticketList != null && ticketList.size() > 0) {
            listDataSet.setRows(ticketList);
            ((ExtListView) this.view).hide("subpanel", true);
        } else {
            ((ExtListView) this.view).hide("subpanel", false);
        }
        return listDataSet;
    }

    private DynamicObjectCollection getTicketList(LoadDataEvent event, String searchStatus) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        long memberId = ((ExtListView) this.view).getExtCtx().getMemberId();

        // 获取当前门店id，没有则取默认门店
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        // The current store from the event takes precedence; when it is null, the default store's
        // id is used instead.
        Long customerId = currentStore == null ? OlstoreStoreInfoHelper.getDefaultStore().getLong("id") : currentStore.getLong("id");
        Map<Object, DynamicObject> map = OlstoreTicketHelper.getTicketInfoByBranchId(customerId, searchStatus, memberId);
        if (!CollectionUtils.isEmpty(map)) {
            //查询到的所有礼券
            List<DynamicObject> ticketList = Arrays.stream(map.values().toArray(new DynamicObject[0])).collect(Collectors.toList());
            //按id倒序排序
            ticketList.sort(Comparator.comparing(r -> DynamicObjectUtils.getLong((DynamicObject) r, "id")).reversed());
            // The loop index i is both the position in entryList and the row index passed to hide,
            // so the visibility of each row matches the row added in the same pass.
            for (int i = 0; i < ticketList.size(); i++) {
                DynamicObject ticket = ticketList.get(i);
                DynamicObject dataObject = ((ListFormData) this.getBillData()).createNewEntryDynamicObject(ticketentrys);
                dataObject.set("id", ticket.get("id"));
                dataObject.set("number", ticket.get("number"));
                dataObject.set("starttime", DateUtils.formatDate(ticket.getDate("starttime"), new Object[]{"yyyy-MM-dd"}));
                dataObject.set("endtime", DateUtils.formatDate(ticket.getDate("endtime"), new Object[]{"yyyy-MM-dd"}));
                dataObject.set("limitname", OlstoreUtil.getTicketApplyTerminal(ticket.getInt("ticketapplyterminal")));
                // The amount is shown with at most two decimals and no trailing zeros: 10.50 gives
                // "10.5" and 100 gives "100", because toPlainString avoids the "1E+2" form that
                // stripTrailingZeros produces.
                dataObject.set("ticketvalue", ticket.getBigDecimal("ticketvalue").setScale(2).stripTrailingZeros().toPlainString());
                // The minimum spend is formatted the same way and wrapped in fixed text before and
                // after the number.
                dataObject.set("minconsumeamount", "满" + ticket.getBigDecimal("tickettypeid.minconsumeamount").setScale(2).stripTrailingZeros().toPlainString() + "元使用");
                entryList.add(dataObject);

                // Usage mode 0 shows the cash-ticket panel for this row and hides the gift-ticket
                // panel; any other mode does the reverse.
                if(ticket.getInt("tickettypeid.usagemode") == 0) {
                    // 显示有价券
                    ((ExtListView) this.view).hide("cashticketpanel", false, i);
                    // 隐藏礼券
                    ((ExtListView) this.view).hide("giftticketpanel", true, i);
                }else {
                    // 隐藏有价券
                    ((ExtListView) this.view).hide("cashticketpanel", true, i);
                    // 显示礼券
                    ((ExtListView) this.view).hide("giftticketpanel", false, i);
                }

                // The use button for this row is shown only when the status string is exactly "P";
                // a comma-joined string of several statuses never matches.
                if ("P".equals(searchStatus)) {
                    ((ExtListView) this.view).hide("use", false, i);
                } else {
                    ((ExtListView) this.view).hide("use", true, i);
                }
            }
            ((ExtListView) this.view).hide("ticketlistm_scroller", false);
            ((ExtListView) this.view).hide("subpanel", true);
        } else {
            ((ExtListView) this.view).hide("ticketlistm_scroller", true);
            ((ExtListView) this.view).hide("subpanel", false);
        }

        // After the loop, the page-level use toggle depends on whether the status equals the SEND
        // name, separately from the per-row setting above, and it runs even when no tickets were
        // found.
        if (TicketStatusEnum.SEND.getName().equals(searchStatus)) {
            ((ExtListView) this.view).hide("use", false);
        } else {
            ((ExtListView) this.view).hide("use", true);
        }
        return entryList;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // Each branch builds its own open parameters; super.onClick runs after every case,
        // including ids that match none of them.
        switch (eventId) {
            case "receiveticket_list": {
                OpenParam receiveTicketListView = OlstoreUtil.createOpenParam("ocpos_ticketlistm", "ocpos_receiveticket_list");
                ((ExtListView) this.getView()).showView(receiveTicketListView);
                break;
            }
            // Clicks on a row's number, time or value panel open the same detail view as the
            // detail button and pass that row's id.
            case "ticketnumberpanel":
            case "timepanel":
            case "ticketvaluepanel":
            case "detail": {
                OpenParam openParam = new OpenParam();
                DynamicObject entryRowData = ((ListFormData) this.getBillData()).getEntryRowData(ticketentrys, event.getCurrentRow());
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_ticketdetail");
                openParam.addCustomParam("billsource","ocgcm_ticketquerydetail");
                openParam.addCustomParam("id", entryRowData.getString("id"));
                ((ExtListView) this.getView()).showView(openParam);
                break;
            }
            case "ticketorderlist": {
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_ticketorder_list");
                ((ExtListView) this.getView()).showView(openParam);
                break;
            }
            // Opens the item search for the clicked row's ticket and passes its id as ticketId.
            case "use": {
                OpenParam openParam = new OpenParam();
                DynamicObject entryRowData = ((ListFormData) this.getBillData()).getEntryRowData(ticketentrys, event.getCurrentRow());
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_ticketitem_search");
                openParam.addCustomParam("billsource","ocpos_ticketorder_list");
                openParam.addCustomParam("ticketId", entryRowData.getString("id"));
                ((ExtListView) this.getView()).showView(openParam);
                break;
            }
        }
        super.onClick(event);
    }
}
