/*
 * Lists the goods a ticket can be used on, for the current or default store, with keyword search
 * and paging. onDataLoad stores the ticket id and a summary line in the form, resolves the store,
 * and calls getItemList, which queries the helper and turns each result into a row of the
 * "itemlist" entry. The stored ticket id is read again on click, when an item row opens the item
 * details view.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * 礼券券内商品搜索插件
 */
public class PosTicketItemSearchPlugin extends ExtListViewPlugin {

    /**
     * Entry key used both to create rows and to read the clicked row back in onClick.
     */
    private static final String itementrys = "itemlist";
    protected static Log logger = LogFactory.getLog(PosTicketItemSearchPlugin.class);

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        // The ticket id comes from the caller's custom parameters under "ticketId", as both the
        // ticket list and the ticket detail page send it.
        String billid = event.getCustomParam().getString("ticketId");
        // 记录礼券id并显示礼券说明
        ((ListFormData) this.billData).updateValue("ticketid", billid);
        // Long.parseLong throws NumberFormatException when the parameter is null or not numeric,
        // so the page needs a valid id.
        DynamicObject ticket = BusinessDataServiceHelper.loadSingle(Long.parseLong(billid), "ocdbd_ticketinfo");
        ((ListFormData) this.billData).updateValue("ticketpanel", "以下商品适用满" + (OlstoreUtil.getBigDecimal(ticket.getBigDecimal("tickettypeid.minconsumeamount")).intValue()) + "元可使用的优惠券（券号：" + ticket.getString("number") + "）");

        String keyword;
        // A "search" value in the filter parameters wins; otherwise the keyword is taken from the
        // event parameters.
        if (event.getFilterParam() != null && event.getFilterParam().containsKey("search")) {
            keyword = event.getFilterParam().get("search").toString();
        } else {
            keyword = event.getEventParam().getString("search");
        }

        // 获取当前门店id，没有则取默认门店
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        Long customerId;
        // Without a current store the default store is used, so the search always has a store id.
        if (currentStore == null) {
            DynamicObject defaultStore = OlstoreStoreInfoHelper.getDefaultStore();
            customerId = defaultStore.getLong("id");
            logger.info("券内搜索默认门店id：" + customerId);

        } else {
            customerId = currentStore.getLong("id");
        }
        // The ticket is loaded again inside getItemList, so this call makes a second read of the
        // same record.
        DynamicObjectCollection pageDate = this.getItemList(customerId, billid, keyword, event.getPage(), event.getPageSize());

        // 查询到商品时显示商品列表
        if (pageDate.size() > 0) {
            ((ExtListView) this.view).hide("itemlist", false);
        }
        listDataSet.setRows(pageDate);
        return listDataSet;
    }

    /**
     * Converts the helper's item results for one page into entry rows and sets the empty-state
     * panels. The ticket type, not the ticket itself, is what the item query receives.
     */
    private DynamicObjectCollection getItemList(Long customerId, String billid, String keyword, int page, int pageSize) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        DynamicObject ticketInfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(billid), "ocdbd_ticketinfo");
        DynamicObject ticketType = ticketInfo.getDynamicObject("tickettypeid");

        logger.info("PosTicketItemSearchPlugin getItemList 礼券券内商品搜索 参数：" + customerId + "," + billid + "," + keyword);
        // The page number is passed one lower, so page 1 is sent as 0.
        List<JSONObject> ticketItemList = OlstoreItemHelper.getTicketItemList(ticketType, customerId, keyword, page - 1, pageSize);
        logger.info("PosTicketItemSearchPlugin getItemList 礼券券内商品搜索 返回值：" + ticketItemList);

        // A null or empty result shows the empty-state panel and hides the list; any result does
        // the reverse.
        if (ticketItemList != null && ticketItemList.size() > 0) {
            for (JSONObject item : ticketItemList) {
                DynamicObject dataObject = ((ListFormData) this.getBillData()).createNewEntryDynamicObject(itementrys);
                dataObject.set("id", item.getString("itemid"));
                // The thumbnail path is stored relative and gets the file server URL in front.
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + item.get("thumbnail"));
                dataObject.set("itemname", item.getString("itemname"));
                // The item's member price fills the row's "minmemberprice" column.
                dataObject.set("minmemberprice", item.getBigDecimal("memberprice"));
                dataObject.set("barcodeid", item.getString("barcodeid"));
                entryList.add(dataObject);
            }
            ((ExtListView) this.view).hide("subpanel", true);
            ((ExtListView) this.view).hide("itemlist", false);
        } else {
            ((ExtListView) this.view).hide("subpanel", false);
            ((ExtListView) this.view).hide("itemlist", true);
        }
        return entryList;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {

            case "itempanel": {
                // The clicked row is found by its index in the entry, so rows must keep the order
                // in which they were added.
                DynamicObject entryRowData = ((ListFormData) this.getBillData()).getEntryRowData(itementrys, event.getCurrentRow());
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_itemdetails");
                // String.valueOf turns a missing value into the text "null" rather than failing.
                openParam.addCustomParam("itemid", String.valueOf(entryRowData.get("id")));
                openParam.addCustomParam("barcodeid", String.valueOf(entryRowData.get("barcodeid")));
                // The ticket id stored during onDataLoad is forwarded so the item details view
                // knows which ticket applies.
                openParam.addCustomParam("ticketid", ((ListFormData) billData).getString("ticketid"));
                ((ExtListView) this.getView()).showView(openParam);
                break;
            }
        }
        super.onClick(event);
    }
}
