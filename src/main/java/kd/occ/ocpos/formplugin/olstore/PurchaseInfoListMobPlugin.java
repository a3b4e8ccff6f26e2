/*
 * Loads one page of the logged-in member's purchase orders into the purchaselist entry of a mobile
 * list, and opens an order's detail view when tapped. onDataLoad reads the startdate and enddate
 * custom parameters, which PurchaseSearchMobPlugin sends when it opens view
 * ocpos_purchaseinfolistm. It passes them, with the page number, to getPurchaseInfoList. That
 * method queries orders through SaleOrderDBHelper and turns each order into one row with
 * thumbnails, store name, bill number and summed quantity and amount. The order id saved in each
 * row is what onClick later sends as billId to ocpos_orderdetail.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * 采购信息列表
 * 
 */
public class PurchaseInfoListMobPlugin extends ExtListViewPlugin {
    private static final String cid_purchaselist = "purchaselist";
    private static final String cid_storename = "storename";
    private static final String cid_totalqty = "totalqty";
    private static final String cid_totalamount = "totalamount";
    private static final String cid_billno = "billno";
    private static final String cid_id = "id";
    private static final String cid_thumbnail = "thumbnail";
    /**
     * Caps thumbnails per order row. Items after the twentieth still count toward the totals but
     * set no thumbnail field, so the form needs fields thumbnail1 through thumbnail20.
     */
    private static final int maximgindex = 20;

    @Override
    public ListDataSet<?> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = (ListDataSet<DynamicObjectCollection>)super.onDataLoad(event);
        String startdate = event.getCustomParam().getString("startdate");
        String enddate = event.getCustomParam().getString("enddate");
        DynamicObjectCollection pageDate = this.getPurchaseInfoList(event.getPage(),event.getPageSize(), startdate, enddate);
        // With no orders the parent's rows stay untouched; on the first page the list is hidden and
        // the "none" panel is shown instead.
        boolean isHaveData = pageDate.size() > 0 ? true : false;
        if(isHaveData)
            listDataSet.setRows(pageDate);
        // When a later page comes back empty, visibility is left alone, so the rows already shown
        // from earlier pages stay visible.
        if(isHaveData || event.getPage() <= 1) {
            ((ExtListView)this.view).hide(cid_purchaselist, !isHaveData);
            ((ExtListView)this.view).hide("purchaselist_none_panel", isHaveData);
        }
        return listDataSet;
    }

    private DynamicObjectCollection getPurchaseInfoList(int page, int pageSize, String startDate, String endDate){
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        Map<String, Object> dataMap = new HashMap<>();
            long memberId = ((ExtListView)this.view).getExtCtx().getMemberId();
            dataMap.put("member", memberId);
            dataMap.put("orderStatus", "E");
            // Without dates, the range runs from one year ago to tomorrow, both as yyyy-MM-dd
            // text, so the end of the range lies after today.
            dataMap.put("startTime", StringUtil.isNotNull(startDate) ? startDate : LocalDate.now().minusYears(1).format(DateTimeFormatter.ISO_LOCAL_DATE));
            dataMap.put("endTime", StringUtil.isNotNull(endDate) ? endDate : LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE));
            dataMap.put("pageSize", pageSize);
            // The view counts pages from 1 while the query index starts at 0, so page 1 is sent as
            // index 0 and page 3 as 2.
            dataMap.put("pageIndex", page-1);

            DynamicObject[] orderList = SaleOrderDBHelper.querySaleOrderList(dataMap);
            if (orderList != null && orderList.length != 0) {
                AtomicInteger autoRow = new AtomicInteger(0);
                for (DynamicObject data : orderList) {
                    BigDecimal totalqty = BigDecimal.ZERO;
                    BigDecimal totalamount = BigDecimal.ZERO;
                    DynamicObjectCollection itemList = data.getDynamicObjectCollection("goodsentryentity");
                    // Orders with no goods lines are skipped before they take a row id, so row ids
                    // stay consecutive over the rows actually added.
                    if (itemList == null || itemList.size() == 0)
                    {
                        continue;
                    }
                    // Zero-based position of this order's row on the page, passed to hide so that
                    // only this row's thumbnail controls are made visible.
                    int rowid = autoRow.getAndIncrement();
                    String billno = data.getString("billno");
                    String storeName = data.getString("salebranchid.name");
                    String id = data.getString("id");
                    AtomicInteger autoIndex = new AtomicInteger(1);
                    DynamicObject entryData = ((ListFormData)this.getBillData()).createNewEntryDynamicObject("purchaselist");
                    for (DynamicObject item : itemList) {
                        int index = autoIndex.getAndIncrement();
                        // Thumbnail fields are numbered from 1, so the first item fills thumbnail1
                        // and is shown in this row, and the 21st item onward is not shown.
                        if(index <= maximgindex) {
                            entryData.set(cid_thumbnail + index, item.getString("goodsid.thumbnail"));
                            ((ExtListView)this.view).hide(cid_thumbnail + index, false, rowid);
                        }
                        totalqty = totalqty.add(item.getBigDecimal("saleqty")) ;
                        // Amount is the sum of saleqty times discountprice. For example, 2 at
                        // 10.50 plus 1 at 3 gives qty 3 and amount 24.00.
                        totalamount = totalamount.add(item.getBigDecimal("saleqty").multiply(item.getBigDecimal("discountprice"))) ;
                    }
                    entryData.set(cid_id, id);
                    entryData.set(cid_storename, storeName);
                    entryData.set(cid_billno, billno);
                    // stripTrailingZeros drops the scale, so 24.00 becomes 24, and toPlainString
                    // keeps a value like 100 from printing as 1E+2.
                    entryData.set(cid_totalqty, totalqty.stripTrailingZeros().toPlainString());
                    entryData.set(cid_totalamount, totalamount.stripTrailingZeros().toPlainString());
                    entryList.add(entryData);
                }
                return entryList;
            }else{
                return new DynamicObjectCollection();
            }
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        if("imggroup1".equals(eventId))
        {
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.setViewId("ocpos_orderdetail");
            // The clicked row is looked up by its index to get the order id stored under cid_id
            // during loading.
            DynamicObject entryRowData = ((ListFormData) this.getBillData()).getEntryRowData(cid_purchaselist, event.getCurrentRow());
            openParam.addCustomParam("billId", String.valueOf((Object) entryRowData.get("id")));
            openParam.addCustomParam("sourceviewid", "ocpos_purchaseinfolistm");
            ((ExtListView) this.getView()).showView(openParam);
        }
        super.onClick(event);
    }
}
