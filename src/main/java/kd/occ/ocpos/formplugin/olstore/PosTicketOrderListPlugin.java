/*
 * Builds the list of ticket orders for the logged-in member. onDataLoad takes a search keyword,
 * from the filter param if present and otherwise from the event param. getTicketOrderlist loads
 * every ocgcm_ticketspublish bill whose entries reference the member, keeps those whose bill
 * number or store name contains the keyword, and turns each into a row of the ticketorderlist
 * entry. It also sets which status panel each row shows. When nothing remains, the list is hidden
 * and order_none_panel is shown. Clicking a row opens ocpos_ticketorder_info for that order.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;

/**
 * description: 仙券订单列表
 */
public class PosTicketOrderListPlugin extends ExtListViewPlugin{
    /**
     * Control keys of the ticketorderlist entry and of the fields that getTicketOrderlist sets on
     * each of its rows.
     */
    private static final String cid_ticketorderlist= "ticketorderlist";//分录
    private static final String cid_ordernumber= "ordernumber";//购票单号
    private static final String cid_storename= "storename";//购买门店
    private static final String cid_ordertime= "ordertime";//下单时间
    private static final String cid_allqty= "allqty";//总张数
    private static final String cid_realprice= "realprice";//实付款
    private static final String cid_olinvitation = "olinvitation";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        // The result from super is reused. Its rows are replaced only when matching orders exist;
        // otherwise it is returned as super built it.
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        String keyword;
        // A keyword from the search box wins over the event param. The fallback may yield null,
        // which matchKeyword treats as "match everything".
        if(event.getFilterParam() != null && event.getFilterParam().containsKey("search")){//搜索框传入的关键词
            keyword = event.getFilterParam().get("search").toString();
        }else {
            keyword = event.getEventParam().getString("search");
        }
        DynamicObjectCollection pageData = getTicketOrderlist(keyword);
        // Exactly one of the list and order_none_panel is left visible, depending on whether any
        // row was built.
        if(pageData != null && pageData.size() >0){
            listDataSet.setRows(pageData);
            ((ExtListView) this.view).hide(cid_ticketorderlist,false);
            ((ExtListView) this.view).hide("order_none_panel",true);
        }
        else {
            ((ExtListView) this.view).hide(cid_ticketorderlist,true);
            ((ExtListView) this.view).hide("order_none_panel",false);
        }
        return listDataSet;
    }

    /**
     * 获取仙券购买记录
     */
    private DynamicObjectCollection getTicketOrderlist(String keyword){
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        // The member comes from the extended context, so the list always shows only the current
        // member's orders.
        long memberId = ((ExtListView) this.view).getExtCtx().getMemberId();
        //查询当前VIP下单记录
        DynamicObject[] ticketOrderList = queryTicketOrderList(memberId);
        if(ticketOrderList != null){
            // Filtering happens in memory after the load and keeps the newest-first order from the
            // query. It must run before the loop, because the loop index i is also the row index
            // used to hide panels.
            ticketOrderList = Arrays.stream(ticketOrderList).filter(o -> matchKeyword(o, keyword)).toArray(DynamicObject[]::new);
        }
        if(ticketOrderList != null && ticketOrderList.length > 0){
            for (int i = 0; i < ticketOrderList.length; i++) {
                DynamicObject ticketOrder = ticketOrderList[i];
                // Rows are created through billData so they carry the entry's field layout. Row i
                // of entryList lines up with view row i.
                DynamicObject entryData = ((ListFormData) this.billData).createNewEntryDynamicObject(cid_ticketorderlist);
                entryData.set(cid_ordernumber,ticketOrder.getString("billno"));
                // Only the calendar date is shown; the time of day from createtime is dropped.
                entryData.set(cid_ordertime,new SimpleDateFormat("yyyy-MM-dd").format(ticketOrder.getDate("createtime")));
                DynamicObjectCollection ticketInfoList = ticketOrder.getDynamicObjectCollection("entryentity");
                // A status of B shows the pay panel. Otherwise, a ticket under recovery shows the
                // refund panel, and any other order shows the paid panel. Each row ends with
                // exactly one of the three visible.
                if(ticketOrder.get("billstatus").equals("B")){//待支付
                    ((ExtListView) view).hide("paypanel",false,i);
                    ((ExtListView) view).hide("refundpanel",true,i);
                    ((ExtListView) view).hide("paidpanel",true,i);
                }else if(OlstoreTicketHelper.isHaveRecoveryTicket(ticketInfoList)){//退款中
                    ((ExtListView) view).hide("paypanel",true,i);
                    ((ExtListView) view).hide("refundpanel",false,i);
                    ((ExtListView) view).hide("paidpanel",true,i);
                }else{
                    ((ExtListView) view).hide("paypanel",true,i);
                    ((ExtListView) view).hide("refundpanel",true,i);
                    ((ExtListView) view).hide("paidpanel",false,i);
                }
                entryData.set(cid_olinvitation,ticketOrder.getString("olinvitateid.name"));
                // The bill id is stored on the row so onClick can pass it on as billId.
                entryData.set("id",ticketOrder.getLong("id"));
                entryData.set(cid_storename,ticketOrder.getString("branchid.name"));
                // allqty holds display text, not a number. For example, publishqty 3 gives "共3张
                // 实付款:", and the amount is shown next to it from realprice.
                entryData.set(cid_allqty,"共"+ticketOrder.getString("publishqty")+"张 实付款:");
                entryData.set(cid_realprice,ticketOrder.getBigDecimal("amount"));
                entryList.add(entryData);
            }
        }
        return entryList;
    }

    /**
     * A null or blank keyword matches every order. Otherwise the trimmed keyword must appear,
     * case-sensitively, in the bill number or the store name. For example, " 01 " matches bill
     * number "A0012".
     */
    private static boolean matchKeyword(DynamicObject order, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        String key = keyword.trim();
        String billNo = order.getString("billno");
        String storeName = order.getString("branchid.name");
        return (billNo != null && billNo.contains(key)) || (storeName != null && storeName.contains(key));
    }

    /**
     * Loads full bills by listing every field name of the entity type. Only bills with an entry
     * whose vipid equals the member are loaded, newest createtime first.
     */
    private DynamicObject[] queryTicketOrderList(long memberId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocgcm_ticketspublish");
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        //会员信息
        QFilter filter =new QFilter("entryentity.vipid","=",memberId);
        return BusinessDataServiceHelper.load("ocgcm_ticketspublish", StringUtils.join(fieldKeys, ','), filter.toArray(), "createtime desc");
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // Turns the event's selected rows into entry data; only the first selected row is used
        // below.
        List<SelectedRow> selectRows = event.getSelections(cid_ticketorderlist);
        List<DynamicObject> selectEntrys =  ((ListFormData) this.getBillData()).getEntryRowData(cid_ticketorderlist,selectRows);
        switch (eventId){
            // Both controls open the detail view for the same order, and only when a row is
            // selected.
            case "todetail":
            case "ticketpanel":
            {
                //自定义事件
                if(selectEntrys != null && selectEntrys.size() > 0){
                    OpenParam openParam = new OpenParam();
                    String ticketOrderId= selectEntrys.get(0).getString("id");
                    openParam.addCustomParam("billId", ticketOrderId);
                    openParam.setViewId("ocpos_ticketorder_info");
                    openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                    ((ExtListView) view).showView(openParam);
                }
            }
            break;
            default:
                break;
        }
        // Super is called for every click id, after the custom handling.
        super.onClick(event);
    }
}
