/*
 * Builds the online store's list of coupon schemes that the current member can claim at the
 * current store, and handles the row buttons. onDataLoad asks getReceiveTicketList for one page of
 * schemes, which come from OlstoreTicketHelper as JSON and are turned into entry rows of
 * "receiveticket_list". onDataLoad then sets each row's claim, use and label visibility from those
 * rows' fields. onClick claims a coupon through receiveTicket, opens the scheme detail view, or
 * opens the item search for a coupon the member already holds. The row counters written by
 * getReceiveTicketList are the ones receiveTicket later reads and increments.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * <p>可领取的优惠券列表</p>
 */
public class OlstoreReceiveTicketListPlugin extends ExtListViewPlugin {

    @Override
    public ListDataSet<?> onDataLoad(LoadDataEvent event) {

        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);

        // The member id and store id scope both the remote query and the per-row check for coupons
        // the member already holds.
        long vipID = ((ExtListView) getView()).getExtCtx().getMemberId();
        //获取门店
        long branchId = OlstoreUtil.getStoreId(event);

        // The page index and size pass straight through, but rows outside their date window are
        // dropped afterwards, so a page can hold fewer rows than the page size.
        DynamicObjectCollection receiveTicketList = getReceiveTicketList(vipID, branchId, event.getPage(), event.getPageSize());

        //获取到的数据集大于0条时
        boolean isExistList = receiveTicketList.size() > 0;
        if (isExistList) {
            for (DynamicObject entryDyn : receiveTicketList) {
                // The position in the collection is the row index that every per-row hide, disable
                // and rename call below targets.
                int index = receiveTicketList.indexOf(entryDyn);

                long schemeId = entryDyn.getLong("schemeid");
                //是否有未使用的优惠券
                Boolean isOutstandingTicket = OlstoreTicketHelper.isHasOutstandingTicket(schemeId, vipID);

                // If the member already holds an unused coupon of this scheme, the row shows the
                // use button instead of the claim button.
                if (isOutstandingTicket) {
                    ((ExtListView) view).hide("receiveticket", true, index);
                    ((ExtListView) view).hide("useticket", false, index);
                } else {
                    ((ExtListView) view).hide("receiveticket", false, index);
                    ((ExtListView) view).hide("useticket", true, index);
                }

                //判断当前优惠券发放总数和用户最大可领取数是否已领完
                boolean isExceedTotalQty = entryDyn.getInt("hasdistributetotalqty") >= entryDyn.getInt("totalqty");
                // Either limit reached marks the row as exhausted. For example, 500 distributed of
                // 500 total, or 3 received by the member with a maximum of 3, renames the button
                // "已领完" and disables it.
                boolean isExceedVipGetMaxQty = entryDyn.getInt("viphasreceiveqty") >= entryDyn.getInt("vipgetmaxqty");
                if (isExceedTotalQty || isExceedVipGetMaxQty) {
                    ((ExtListView) view).updateControlName("receiveticket", "已领完", index);
                    ((ExtListView) view).disable("receiveticket", true, index);
                }

                String validperiodType = entryDyn.getString("validperiodtype");
                // Type "B" shows the fixed start and end date panel; any other value shows the
                // other panel.
                if ("B".equals(validperiodType)) {
                    ((ExtListView) view).hide("flexpanelnay1t", true, index);
                    ((ExtListView) view).hide("flexpaneldate", false, index);
                } else {
                    ((ExtListView) view).hide("flexpanelnay1t", false, index);
                    ((ExtListView) view).hide("flexpaneldate", true, index);
                }

                // The usage mode codes follow getReceiveTicketList: "0" cash voucher, "1"
                // discount, "2" gift. Gift rows hide both labels, and unknown codes are shown like
                // cash vouchers.
                switch (entryDyn.getString("usagemode")) {
                    case "0":
                        ((ExtListView) view).hide("labeltgruk", false, index);
                        ((ExtListView) view).hide("labeld4pas", true, index);
                        break;
                    case "1":
                        ((ExtListView) view).hide("labeltgruk", true, index);
                        ((ExtListView) view).hide("labeld4pas", false, index);
                        break;
                    case "2":
                        ((ExtListView) view).hide("labeltgruk", true, index);
                        ((ExtListView) view).hide("labeld4pas", true, index);
                        break;
                    default:
                        ((ExtListView) view).hide("labeltgruk", false, index);
                        ((ExtListView) view).hide("labeld4pas", true, index);
                        break;
                }
            }

            // Rows replace the dataset only when at least one scheme qualified; otherwise the
            // dataset from super is returned as it came, and only the empty panel is switched on.
            listDataSet.setRows(receiveTicketList);
        }

        ((ExtListView) view).hide("receiveticket_list", !isExistList);
        ((ExtListView) view).hide("order_none_panel", isExistList);

        return listDataSet;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // The current row is read once, before dispatch, for the detail and use branches.
        DynamicObject entryRowData = ((ListFormData) getBillData()).getEntryRowData("receiveticket_list", event.getCurrentRow());
        switch (eventId) {
            case "receiveticket":
                receiveTicket(event);
                break;
            case "row_panel":
                OpenParam receiveTicketDetailView = OlstoreUtil.createOpenParam("row_panel", "ocpos_receiveticket_detail");
                // The detail view receives the row id, which getReceiveTicketList set to the
                // scheme id.
                receiveTicketDetailView.addCustomParam("billId", String.valueOf(entryRowData.get("id")));
                ((ExtListView) getView()).showView(receiveTicketDetailView);
                break;
            case "useticket":
                // The row key is read as the scheme id. The helper maps it and the member to the
                // id of the member's coupon of that scheme, which the item search view receives.
                long schemeId = (long) entryRowData.getPkValue();
                long ticketId = OlstoreTicketHelper.getTicketInfoIdByschemeId(schemeId, ((ExtListView) getView()).getExtCtx().getMemberId());
                OpenParam ticketItemSearchView = new OpenParam();
                ticketItemSearchView.setTarget(OpenParam.OpenTarget.NewWindow);
                ticketItemSearchView.setViewId("ocpos_ticketitem_search");
                ticketItemSearchView.setShowTitle(Boolean.TRUE);
                ticketItemSearchView.addCustomParam("ticketId", String.valueOf(ticketId));
                ((ExtListView) getView()).showView(ticketItemSearchView);
                break;
            default:
                break;
        }

        // The base handler still runs after every case, including ids that match no case.
        super.onClick(event);
    }

    private DynamicObjectCollection getReceiveTicketList(long vipID, long branchId, int pageIndex, int pageSize) {

        DynamicObjectCollection entryDynList = new DynamicObjectCollection();
        // The result is read only when "success" is true; otherwise an empty collection is
        // returned.
        JSONObject jsonRes = OlstoreTicketHelper.queryReceiveTicketList(vipID, branchId, pageIndex, pageSize);
        if (jsonRes.getBoolean("success")) {
            JSONArray ticketJsonArr = jsonRes.getJSONArray("data");
            for (Object obj : ticketJsonArr) {
                JSONObject jsonTicket = (JSONObject) obj;
                String startDate = jsonTicket.getString("startDate");
                String endDate = jsonTicket.getString("endDate");
                // The date window applies only when both dates are present. A row dated before now
                // or after now is skipped, and the bounds count as inside.
                if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)) {
                    Date startdate = DateUtil.getDateFormat(startDate);
                    Date enddate = DateUtil.getDateFormat(endDate);
                    Date nowDate = TimeServiceHelper.now();
                    if (nowDate.getTime() < startdate.getTime() || nowDate.getTime() > enddate.getTime()) {
                        continue;
                    }
                }

                DynamicObject entryDyn = ((ListFormData) getBillData()).createNewEntryDynamicObject("receiveticket_list");
                // The scheme id fills both "id" and "schemeid", so the row key and the scheme id
                // are the same value.
                entryDyn.set("id", jsonTicket.getLong("schemeID"));
                entryDyn.set("schemeid", jsonTicket.getLong("schemeID"));
                entryDyn.set("schemenumber", jsonTicket.get("schemeNumber"));
                entryDyn.set("tickettypeid", jsonTicket.getLong("ticketTypeID"));
                entryDyn.set("tickettypenumber", jsonTicket.getString("ticketTypeNumber"));
                entryDyn.set("ticketname", jsonTicket.getString("schemeName"));
                String ticketvalue = "";
                switch (jsonTicket.getString("usagemode")) {
                    case "0": //抵现券
                        // A cash value is shown without trailing zeros, for example 20 becomes
                        // 20.00 and then "20", and 12.50 becomes "12.5".
                        ticketvalue = jsonTicket.getBigDecimal("ticketValue").setScale(2).stripTrailingZeros().toPlainString();
                        break;
                    case "1": //折扣券
                        // The discount rate is divided by ten to two places with half-up rounding,
                        // for example 85 gives 8.50 and then "8.5".
                        ticketvalue = jsonTicket.getBigDecimal("discountrate").divide(new BigDecimal("10"), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                        break;
                    case "2": //礼品券
                        // Gift coupons show the localized label instead of a number.
                        ticketvalue = ResManager.loadKDString("礼品券", "OlstoreReceiveTicketListPlugin_0", "occ-ocpos-formplugin");
                        break;
                    default:
                        ticketvalue = jsonTicket.getBigDecimal("ticketValue").setScale(2).stripTrailingZeros().toPlainString();
                        break;
                }
                entryDyn.set("ticketvalue", ticketvalue);
                // These four counters feed the exhausted checks in onDataLoad and receiveTicket.
                entryDyn.set("viphasreceiveqty", jsonTicket.getInteger("vipHasReceiveQty"));
                entryDyn.set("vipgetmaxqty", jsonTicket.getInteger("vipGetMaxQty"));
                entryDyn.set("validitydays", jsonTicket.getInteger("validityDays"));
                entryDyn.set("totalqty", jsonTicket.getInteger("totalQty"));
                entryDyn.set("hasdistributetotalqty", jsonTicket.getInteger("hasDistributeTotalQty"));
                entryDyn.set("startdate", startDate);
                entryDyn.set("enddate", endDate);
                entryDyn.set("validperiodtype", jsonTicket.getString("validPeriodType"));
                // The threshold becomes display text, for example 100 gives "满100元使用".
                entryDyn.set("minconsumeamount", "满" + jsonTicket.getBigDecimal("minConsumeAmount").setScale(2).stripTrailingZeros().toPlainString() + "元使用");
                entryDyn.set("usagemode", jsonTicket.getString("usagemode"));
                entryDynList.add(entryDyn);
            }
        }
        return entryDynList;
    }

    /**
     * 领取券
     */
    private void receiveTicket(ClickEvent event) {
        // The row index targets the rename and disable calls, and the same current row supplies
        // the scheme id.
        int index = event.getCurrentRow().getRow();
        DynamicObject currRowDyn = ((ListFormData) getBillData()).getEntryRowData("receiveticket_list", event.getCurrentRow());

        long vipID = ((ExtListView) getView()).getExtCtx().getMemberId();
        // The scheme id is taken from the row key, as set in getReceiveTicketList.
        long schemeID = (long) currRowDyn.getPkValue();
        long branchId = OlstoreUtil.getStoreId(event);
        JSONObject jsonRes = OlstoreTicketHelper.receiveTicket(vipID, schemeID, branchId);
        if (jsonRes.getBoolean("success")) {
            // The limits are tested against the counts plus one, because the counters in the row
            // do not yet include this claim. For example, 2 received with a maximum of 3 gives 3
            // >= 3, so the button is closed at once.
            boolean isExceedVipGetMaxQty = currRowDyn.getInt("viphasreceiveqty") + 1 >= currRowDyn.getInt("vipgetmaxqty");
            boolean isExceedTotalQty = currRowDyn.getInt("hasdistributetotalqty") + 1 >= currRowDyn.getInt("totalqty");
            ((ListFormData) billData).updateEntryValue("viphasreceiveqty", index, currRowDyn.getInt("viphasreceiveqty") + 1);
            ((ListFormData) billData).updateEntryValue("hasdistributetotalqty", index, currRowDyn.getInt("hasdistributetotalqty") + 1);
            // The button is renamed and disabled before the refresh. After the refresh, onDataLoad
            // rebuilds the rows from the server and applies the same test again.
            if (isExceedVipGetMaxQty || isExceedTotalQty) {
                ((ExtListView) view).updateControlName("receiveticket", "已领完", index);
                ((ExtListView) view).disable("receiveticket", true, index);
            }
            ((ExtListView) view).showMessage("领取成功。");
            ((ExtListView) view).refresh();
        } else {
            ((ExtListView) view).showMessage(jsonRes.getString("message"));
        }

    }
}
