/*
 * Builds the mobile order list for the logged-in member, used both as the normal order list and as
 * the after-sale list (view "ocpos_postsalelist"), with several branches keyed on the current view
 * id. onDataLoad works out the search status and text, getOrderList queries one page of sale
 * orders through SaleOrderDBHelper and flattens them into one row per order item, and the rows
 * replace the framework's own rows. While rows are built, each order's group footer buttons are
 * shown or hidden by billno, first by hiddenShowRefundButton and then by hiddenShowInvoiceButton.
 * Clicks read the clicked row's order id and open a detail, after-sale, invoice or warranty view
 * in a new window.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.GoHistoryEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.enums.CloseStatusEnum;
import kd.occ.ocpos.common.enums.InvoiceStatusEnum;
import kd.occ.ocpos.common.enums.OrderStatusEnum;
import kd.occ.ocpos.common.util.StringUtil;

/**
 * @Description 会员中心移动端
 */
public class OrderListMobPlugin extends ExtListViewPlugin {
    /**
     * Entry key used to create every row in getOrderList and to read the clicked row back in
     * onClick and goPage, so the three must stay in step.
     */
    private static final String orderentrys = "orderList";
    private static final String cid_searcharea = "searcharea";
    private static final String cid_searchstatus = "searchstatus";
    private static final String cancel = "cancel";

    /**
     * Replaces the framework's rows with rows built from the sale order query, and marks the
     * status tab that matches the resolved search status as active.
     */
    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        String searcharea = null;
        // The search text comes only from the filter params; without it the query gets no
        // goods-name condition.
        if (event.getFilterParam() != null && event.getFilterParam().containsKey("searcharea")) {
            searcharea = event.getFilterParam().get("searcharea").toString();
        }
        String searchStatus = getSearchStatus(event);
        ((ExtListView) view).setActiveByValue(cid_searchstatus, searchStatus);

        DynamicObjectCollection orderList = getOrderList(event.getPage(), event.getPageSize(), searcharea, searchStatus);

        // Rows are replaced only when the query found orders. Otherwise, on the first page, the
        // list is hidden and the empty panel is shown.
        boolean isHaveData = orderList.size() > 0;
        if (isHaveData) {
            listDataSet.setRows(orderList);
        }
        // On later pages an empty result leaves both panels as they are, so rows already loaded by
        // earlier pages stay visible.
        if (isHaveData || event.getPage() <= 1) {
            ((ExtListView) view).hide("orderlist", !isHaveData);
            ((ExtListView) view).hide("order_none_panel", isHaveData);
        }
        return listDataSet;
    }

    /**
     * Resolves the status in rising priority: "E" by default, "F" in the after-sale view, then a
     * one-time "status" custom param, then the status filter list, which overrides everything
     * before it.
     */
    private String getSearchStatus(LoadDataEvent event) {
        String searchStatus = "E";
        if (((ExtListView) view).getViewId().equals("ocpos_postsalelist")) {
            searchStatus = "F";
        }
        String status = event.getCustomParam().getString("status");
        if (StringUtil.isNotNull(status)) {
            searchStatus = status;
            // The custom status is removed once read, so later loads such as paging or refresh
            // fall back to the default or the filter selection.
            event.getCustomParam().remove("status");
        }

        if (event.getFilterParam() != null && event.getFilterParam().containsKey(cid_searchstatus)) {
            List<String> searchStatusList = (List<String>) event.getFilterParam().get(cid_searchstatus);
            // Multiple selected statuses are joined into one comma-separated value, e.g. ["A","B"]
            // gives "A,B", passed on as the orderStatus query parameter.
            searchStatus = StringUtil.joinList(",", searchStatusList);
        }
        return searchStatus;
    }

    /*
    获取订单信息
     */
    private DynamicObjectCollection getOrderList(int page, int pageSize, String searcharea, String searchStatus) {
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        long memberId = ((ExtListView) getView()).getExtCtx().getMemberId();
        //检查登录信息
        this.checkLogin(memberId);

        Map<String, Object> dataMap = buildOrderListParam(memberId, searchStatus, searcharea, page, pageSize);
        DynamicObject[] orderList = SaleOrderDBHelper.querySaleOrderList(dataMap);
        // A null or empty result gives an empty collection, which makes onDataLoad show the empty
        // panel on the first page.
        if (orderList == null || orderList.length == 0) {
            return new DynamicObjectCollection();
        }
        // Orders without item entries are skipped entirely: they produce no rows and their footer
        // buttons are not updated.
        for (int i = 0; i < orderList.length; i++) {
            DynamicObject orderInfo = orderList[i];
            DynamicObjectCollection itemList = orderInfo.getDynamicObjectCollection("goodsentryentity");
            if (itemList == null || itemList.size() == 0) {
                continue;
            }
            String billno = orderInfo.getString("billno");
            BigDecimal totalQty = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal mustretQty = BigDecimal.ZERO;
            // A closed order only counts as closed in the "ocpos_orderlistm" view; in other views
            // isClose is false whatever the close status.
            boolean isClose = (CloseStatusEnum.CLOSE.getValue().equals(orderInfo.getString("closestatus"))) && ((ExtListView) view).getViewId().equals("ocpos_orderlistm");

            //售后列表中已取消订单显示为已撤销
            if (OrderStatusEnum.CANCELED.getValue().equals(orderInfo.getString("orderstatus")) && ((ExtListView) view).getViewId().equals("ocpos_postsalelist")) {
                orderInfo.set("orderstatus", OrderStatusEnum.RESCINDED.getValue());
            }

            String storeName = orderInfo.getString("salebranchid.name");
            List<Long> itemIdList = new ArrayList<>(10);
            // Sums sale quantity and returnable quantity over all items. totalQty is repeated on
            // every row of the order, and mustretQty decides below whether the after-sale and
            // invoice buttons stay.
            for (DynamicObject item : itemList) {
                totalQty = totalQty.add(item.getBigDecimal("saleqty"));
                totalAmount = totalAmount.add(item.getBigDecimal("saleqty").multiply(item.getBigDecimal("balamount")));
                mustretQty = mustretQty.add(item.getBigDecimal("mustretqty"));
                itemIdList.add(item.getLong("goodsid_id"));
            }
            //售后列表 显示底部按钮
            boolean isPostsale = ((ExtListView) view).getViewId().equals("ocpos_postsalelist");
            // In the after-sale view the refund helper hides every action button anyway; the other
            // branch reads the receive date from the first delivery of the first item.
            if (isPostsale) {
                hiddenShowRefundButton(orderInfo, isClose, itemIdList, null);
            } else {
                Date receiveDate = itemList.get(0).getDynamicObjectCollection("salesorderdelivery").get(0).getDate("receivedate");
                hiddenShowRefundButton(orderInfo, isClose, itemIdList, receiveDate);
            }

            //隐藏申请发票 查看发票按钮
            hiddenShowInvoiceButton(orderInfo,mustretQty);
            //查询商品信息
            for (DynamicObject item : itemList) {
                DynamicObjectCollection salesorderdelivery = item.getDynamicObjectCollection("salesorderdelivery");
                DynamicObject delivery = salesorderdelivery.get(0);
                // Each item becomes its own row, but id and billid both hold the order id, so
                // clicking any item of an order opens the same order.
                DynamicObject entryData = ((ListFormData) getBillData()).createNewEntryDynamicObject(orderentrys);
                entryData.set("id", orderInfo.getString("id"));
                entryData.set("itemname", item.getString("goodsid.name"));
                //主图小图
                entryData.set("thumbnail", item.getString("goodsid.thumbnail"));
                // Quantity is shown as a plain positive number, e.g. saleqty -2.000 becomes "2".
                entryData.set("qty", item.getBigDecimal("saleqty").abs().stripTrailingZeros().toPlainString());
                // Unit price is balamount divided by saleqty, rounded HALF_UP to 2 places, made
                // positive and trimmed, e.g. balamount -20.00 and saleqty -3 give 6.67, shown as
                // "6.67", and 20 / 2 shows as "10".
                entryData.set("price", item.getBigDecimal("balamount").divide(item.getBigDecimal("saleqty"), 2, RoundingMode.HALF_UP).abs().stripTrailingZeros().toPlainString());
                entryData.set("billno", billno);
                entryData.set("storename", storeName);
                // Uses the status after the cancelled-to-rescinded rewrite above, so the
                // after-sale view shows the rescinded name.
                entryData.set("orderstatusname", OrderStatusEnum.getName(orderInfo.getString("orderstatus")));
                entryData.set("salestatus", orderInfo.getString("salestatus"));
                entryData.set("orderstatus", orderInfo.getString("orderstatus"));
                entryData.set("itemid", item.getLong("goodsid_id"));
                entryData.set("billid", orderInfo.getString("id"));
                entryData.set("totalqty", totalQty.abs());
                // The order total comes from the order's own sumbalamount, not from the item loop.
                entryData.set("totalamount", orderInfo.getBigDecimal("sumbalamount").abs());

                //如果有发货状态 则设置状态描述
                if (delivery.getDynamicObject("deliverystatus") != null && !((ExtListView) view).getViewId().equals("ocpos_postsalelist")) {
                    entryData.set("itemstatus", delivery.getDynamicObject("deliverystatus").getString("name"));
                }
                //发票状态
                if (!((ExtListView) view).getViewId().equals("ocpos_postsalelist")) {
                    entryData.set("invoicestatus", orderInfo.getString("invoicestatus"));
                }

                //售后类型
                if (isPostsale) {
                    String srcBillBizType = orderInfo.getString("srcbillbiztype");
                    // Only "H" is shown as an exchange; any other value, including null, is shown
                    // as a return.
                    if ("H".equals(srcBillBizType)) {
                        entryData.set("returntype", "换货");
                    } else {
                        entryData.set("returntype", "退货");
                    }
                }
                entryList.add(entryData);
            }
        }

        return entryList;
    }


    //隐藏申请发票 查看发票按钮
    private void hiddenShowInvoiceButton(DynamicObject orderInfo,BigDecimal mustretQty) {
        // Starts by hiding the view-invoice button, so it stays hidden in the after-sale view.
        // Elsewhere it is shown only when the invoice is applied for or finished. When the summed
        // returnable quantity is zero, refund, apply-invoice, warranty and view-invoice are all
        // hidden, overriding earlier settings.
        String billno = orderInfo.getString("billno");
        ((ExtListView) view).hideGroupFooter(billno, "checkinvoice", true);
        if (!((ExtListView) view).getViewId().equals("ocpos_postsalelist")) {
            String invoiceStatus = orderInfo.getString("invoicestatus");
            if (!InvoiceStatusEnum.APPLY_INVOICE.getValue().equals(invoiceStatus) && !InvoiceStatusEnum.FIN_INVOICE.getValue().equals(invoiceStatus)) {
                ((ExtListView) view).hideGroupFooter(billno, "checkinvoice", true);
            } else {
                ((ExtListView) view).hideGroupFooter(billno, "checkinvoice", false);
            }
        }
        //无可退数量时隐藏申请售后、发票及电子保卡按钮
        if (mustretQty.compareTo(BigDecimal.ZERO) == 0) {
            ((ExtListView) view).hideGroupFooter(billno, "refund", true);
            ((ExtListView) view).hideGroupFooter(billno, "applyinvoice", true);
            ((ExtListView) view).hideGroupFooter(billno, "electwarranty", true);
            ((ExtListView) view).hideGroupFooter(billno, "checkinvoice", true);
        }
    }

    /*
    组织获取订单列表查询条件
     */
    private Map<String, Object> buildOrderListParam(long memberId, String searchStatus, String searcharea, int page, int pageSize) {
        // Builds the query map: member id, status, optional goods name, a date window, and paging.
        // For example, page 1 with pageSize 10 sends pageIndex 0 and pageSize 10.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("member", memberId);
        dataMap.put("orderStatus", searchStatus);
        if (StringUtil.isNotNull(searcharea)) {
            dataMap.put("goodsName", searcharea);
        }
        // The window runs from one year before today to tomorrow, as yyyy-MM-dd strings, so orders
        // placed today fall inside it.
        dataMap.put("startTime", LocalDate.now().minusYears(1).format(DateTimeFormatter.ISO_LOCAL_DATE));
        dataMap.put("endTime", LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE));
        dataMap.put("pageSize", pageSize);
        // The page index is zero-based while the event's page is one-based.
        dataMap.put("pageIndex", page - 1);
        return dataMap;
    }

    private void checkLogin(long memberId) {
        // Only a member id of 0 from a mini program triggers the authorization view; other
        // channels with no member get no prompt.
        if (memberId == 0 && ((ExtListView) view).getExtCtx().isFromMiniProgram()) {
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setViewId("ocpos_mpgrant");
            ((ExtListView) getView()).showView(openParam);
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        // Maps footer and row click ids to target views; the current view is passed as
        // "ocpos_orderlistm" or, for cancel, as "cancel", so the opened page can tell where it
        // came from.
        String eventId = event.getId();
        switch (eventId) {
            //申请售后
            case "refund":
                // Refund passes a null source view id.
                goPage(event, "ocpos_refundreturn_apply", null);
                break;
            //跳转订单详情页面
            case "namepanel":
            case "pay":
            case "thumbnail":
                //售后列表
                if (((ExtListView) view).getViewId().equals("ocpos_postsalelist")) {
                    // In the after-sale list, clicks on the name, pay button or thumbnail open the
                    // after-sale detail rather than the order detail.
                    goPage(event, "ocpos_refundreturn_detail", "ocpos_orderlistm");
                } else {
                    goPage(event, "ocpos_orderdetail", "ocpos_orderlistm");
                }
                break;
            case cancel:
                goPage(event, "ocpos_orderdetail", cancel);
                break;
            //查看电子保卡
            case "electwarranty":
                goPage(event, "ocpos_electwarranty_list", "ocpos_orderlistm");
                break;
            case "applyinvoice":
                goPage(event, "ocpos_invoice_apply", "ocpos_orderlistm");
                break;
            case "checkinvoice":
                // Reads the invoice status stored on the clicked row; "C" opens the invoice
                // detail, any other value opens the applying page.
                DynamicObject entryRowData = ((ListFormData) this.getBillData()).getEntryRowData(orderentrys, event.getCurrentRow());
                String invoicestatus = entryRowData.getString("invoicestatus");
                if ("C".equals(invoicestatus)) {
                    goPage(event, "ocpos_invoice_detail", "ocpos_orderlistm");
                } else {
                    goPage(event, "ocpos_invoice_applying", "ocpos_orderlistm");
                }
                break;
            default:
                break;
        }
        // The base handler runs after the switch for every click id, including unmatched ones.
        super.onClick(event);
    }

    /**
     * 页面跳转
     */
    private void goPage(ClickEvent event, String pageViewId, String sourceViewId) {
        // Opens the target view in a new window with a title, passing the clicked row's order id
        // as billId and the given source view id as sourceviewid.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.addCustomParam("sourceviewid", sourceViewId);
        //当前行
        DynamicObject entryRowData = ((ListFormData) this.getBillData()).getEntryRowData(orderentrys, event.getCurrentRow());
        String billId = entryRowData.getString("id");

        //单据ID
        openParam.addCustomParam("billId", billId);
        openParam.setViewId(pageViewId);
        ((ExtListView) getView()).showView(openParam);
    }


    /**
     * @param orderInfo
     * @param isClose
     * @param itemIdList
     * @param receiveDate
     * @description 根据订单状态显示或隐藏订单底部按钮
     * @return: void
     */
    private void hiddenShowRefundButton(DynamicObject orderInfo, boolean isClose, List<Long> itemIdList, Date receiveDate) {
        // Footer rules: in the after-sale view, or for a cancelled order, or a closed order in the
        // order list, all five buttons are hidden. An order to be paid shows only cancel and pay.
        // Any other order shows refund, apply-invoice and warranty and hides cancel and pay.
        boolean hidden = orderInfo.getString("orderstatus").equals(OrderStatusEnum.TO_BE_PAID.getValue());
        String billno = orderInfo.getString("billno");
        boolean isPostsale = ((ExtListView) view).getViewId().equals("ocpos_postsalelist");
        boolean isCancel = orderInfo.getString("orderstatus").equals(OrderStatusEnum.CANCELED.getValue());
        boolean isComplete = orderInfo.getString("orderstatus").equals(OrderStatusEnum.COMPLETED.getValue());
        if (isPostsale || isCancel || isClose) {
            ((ExtListView) view).hideGroupFooter(billno, "refund", true);
            ((ExtListView) view).hideGroupFooter(billno, "applyinvoice", true);
            ((ExtListView) view).hideGroupFooter(billno, "electwarranty", true);
            ((ExtListView) view).hideGroupFooter(billno, cancel, true);
            ((ExtListView) view).hideGroupFooter(billno, "pay", true);
        } else {
            if (hidden) {
                ((ExtListView) view).hideGroupFooter(billno, "refund", true);
                ((ExtListView) view).hideGroupFooter(billno, "applyinvoice", true);
                ((ExtListView) view).hideGroupFooter(billno, "electwarranty", true);
                ((ExtListView) view).hideGroupFooter(billno, cancel, false);
                ((ExtListView) view).hideGroupFooter(billno, "pay", false);
            } else {
                ((ExtListView) view).hideGroupFooter(billno, "refund", false);
                ((ExtListView) view).hideGroupFooter(billno, "applyinvoice", false);
                ((ExtListView) view).hideGroupFooter(billno, "electwarranty", false);
                ((ExtListView) view).hideGroupFooter(billno, cancel, true);
                ((ExtListView) view).hideGroupFooter(billno, "pay", true);
            }
        }

        // Outside the after-sale view, apply-invoice is hidden whenever the invoice status is
        // anything but not-yet-applied, even if the rules above showed it.
        if (!((ExtListView) view).getViewId().equals("ocpos_postsalelist")) {
            String invoiceStatus = orderInfo.getString("invoicestatus");
            if (!InvoiceStatusEnum.NO_APPLY_INVOICE.getValue().equals(invoiceStatus)) {
                ((ExtListView) view).hideGroupFooter(billno, "applyinvoice", true);
            }
        }
    }


    /*
     * 点击小按钮跳转到用户详情页面
     */
    public void onGoHistory(GoHistoryEvent event) {
        // Opens the user info view in a new window whenever the history event fires, without
        // looking at the event.
        OpenParam openParam = new OpenParam();
        openParam.setViewId("ocpos_userinfom");
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtListView) view).showView(openParam);
    }
}
