/*
 * Drives the online-store order detail page. afterDataLoad queries one sale order by the billId
 * passed in, fills the amounts, goods rows and the pickup or delivery panels, and then hands off
 * to updateOrderStatusPanel for status images, buttons and the unpaid countdown. Clicks either
 * open related pages through goPage or start payment through payMoney. payMoney settles a fully
 * covered order by writing off its gift ticket, or otherwise prepares WeChat or finance-pay
 * parameters and stores them in the page cache, which onPayBack reads later. The cancel prompt,
 * the countdown timeout and an expired unpaid order all lead to cancelOrder, which also releases
 * reserved stock.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.ticket.TicketUsageModeEnum;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;
import kd.occ.ocbase.common.util.ButtonFastClickUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.ticket.TicketPayHelper;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CountTimeoutEvent;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.event.GoHistoryEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreItemHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderCheckHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.enums.CloseStatusEnum;
import kd.occ.ocpos.common.enums.OrderStatusEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.QRCodeUtil;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

/**
 * The view and billData fields used throughout come from ExtBillViewPlugin. The hidden billid and
 * sourceviewid values written during load are what the later click, pay, back and cancel handlers
 * read back.
 */
public class PosOrderDetailPlugin extends ExtBillViewPlugin {
    private final Log logger = LogFactory.getLog(PosOrderDetailPlugin.class);
    /**
     * Entry key of the goods list. It is used both when entry rows are created on load and when
     * goPage looks up the clicked row.
     */
    private static final String itementrys = "goodslist";//表体
    private static final String cid_longitude = "longitude"; //经度
    private static final String cid_latitude = "latitude"; //纬度
    /**
     * Serves both as a sourceviewid value, which makes the page open with the cancel prompt, and
     * as the click id of the cancel button.
     */
    private static final String cancel = "cancel";
    /**
     * Delay in milliseconds passed to the fast-click check on the pay button. payMoney runs only
     * when that check reports the click as not fast.
     */
    private static final int	MIN_CLICK_DELAY_TIME = 2000;

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // The object returned by onDataLoad is the header data that the rest of this method fills.
        // billId must be present in the custom params as a numeric string, or Long.parseLong
        // throws before anything is shown.
        DynamicObject data = super.onDataLoad(event);
        //获取传过来的订单id和来源view
        Long billId = Long.parseLong(event.getCustomParam().getString("billId"));
        String sourceViewId = event.getCustomParam().getString("sourceviewid");
        // Accumulators filled in the goods loop: saleQty becomes the displayed total quantity, and
        // mustretQty decides whether the order is shown as closed.
        BigDecimal saleQty = BigDecimal.ZERO;
        BigDecimal mustretQty = BigDecimal.ZERO;
        ((BillFormData)getBillData()).updateValue("billid", billId);
        ((BillFormData)getBillData()).updateValue("sourceviewid", sourceViewId);

        //是否为预占订单操作标识
        String isreservedoccupy = event.getCustomParam().getString("isreservedoccupy");
        ((BillFormData)getBillData()).updateValue("isreservedoccupy", isreservedoccupy);

        // Opening with sourceviewid "cancel" shows the yes/no prompt at once. Answering yes
        // reaches cancelOrder through onMessageCallBack.
        if(cancel.equals(sourceViewId)){
            ((ExtBillView)this.view).showMessage("确定要取消订单吗？", MessageBoxType.YesNO, new CallBackArgu());
        }
        // Start time for the two elapsed-time log lines below.
        long start = System.currentTimeMillis();
        // The select joins header, gift ticket, goods entry, store, delivery and finance entries.
        // The result can therefore hold several rows per order, with header columns repeated on
        // each, which is why header values are read from the first row only.
        String selectFields = "id,billno,sumbalamount,receivableamount,totalrealamount,endpayamount,creditamount,payticketinfo.id as ticketid,payticketinfo." +
                "tickettypeid as tickettypeid,payticketinfo.tickettypeid.usagemode as usagemode,payticketinfo.ticketvalue as ticketvalue," +
                "goodsentryentity.id as goodsentryid,goodsentryentity.saleqty as saleqty,goodsentryentity.goodsid as goodsid," +
                "goodsentryentity.goodsid.name as goodsname,goodsentryentity.discountprice as discountprice,goodsentryentity.ispresent as ispresent,goodsentryentity.goodsid.thumbnail as thumbnail," +
                "salebranchid.name as channelname,salebranchid.phone as channelphone,salebranchid.address as channeladdress,salebranchid.longitude as longitude,salebranchid.latitude as latitude," +
                "salebranchid.beginstoreworktime as beginstoreworktime,goodsentryentity.mustretqty as mustretqty," +
                "salebranchid.endstoreworktime as endstoreworktime,goodsentryentity.salesorderdelivery.id as deliveryid," +
                "goodsentryentity.salesorderdelivery.consignee as consignee,goodsentryentity.salesorderdelivery.deliverphonenumber as deliverphonenumber," +
                "goodsentryentity.salesorderdelivery.fulladdress as fulladdress,goodsentryentity.salesorderdelivery.selfpickuptime as selfpickuptime," +
                "goodsentryentity.salesorderdelivery.isselfpickup as isselfpickup,goodsentryentity.salesorderdelivery.receivedate as receivedate,closestatus,orderstatus,createtime," +
                "payticketinfo.number as ticketno,finentity.paytime as paytime";
        QFilter qFilter = new QFilter("id", "=", billId);
        // An empty order-by string leaves row order to the query service.
        DataSet dsOrderBill = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocpos_saleorder", selectFields, qFilter.toArray(), "");
        if (dsOrderBill == null){
            return;
        }
        // The copy is taken before next() advances the original dataset. It is the source for the
        // goods grouping below, so the header read does not consume goods rows.
        DataSet dsOrderCopy = dsOrderBill.copy();
        Row firstOrderRow = dsOrderBill.next();//获取第一行



        logger.info("订单详情耗时统计 订单查询SaleOrderDBHelper.querySaleOrderInfo  " + (System.currentTimeMillis() - start) + " 毫秒。");
        // Pickup mode and the delivery fields are taken from the first joined row only.
        boolean isselfpickup = firstOrderRow.getBoolean("isselfpickup");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //组装日期时间格式转换

        String billNo = CommonUtil.formatStringToEmpty(firstOrderRow.get("billno"));
        data.set("orderno", billNo);
        data.set("ordernocopy", billNo);

        // sumbalamount is the base of the discount figures. receivableamount is the base only when
        // there is no gift ticket.
        BigDecimal sumBalAmount = CommonUtil.formatObjectToDecimal(firstOrderRow.get("sumbalamount"));
        String orderStatus = CommonUtil.formatStringToEmpty(firstOrderRow.get("orderstatus"));
        // A closed close status overrides the stored order status, so updateOrderStatusPanel
        // treats the order as closed.
        boolean isClose = CloseStatusEnum.CLOSE.getValue().equals(CommonUtil.formatStringToEmpty(firstOrderRow.get("closestatus")));
        if (isClose) {
            orderStatus = OrderStatusEnum.CLOSED.getValue();
        }

        // Amounts already settled; both payment branches subtract totalrealamount plus
        // creditamount from the amount due.
        BigDecimal totalRealAmount = CommonUtil.formatObjectToDecimal(firstOrderRow.get("totalrealamount"));
        BigDecimal endPayAmount = CommonUtil.formatObjectToDecimal(firstOrderRow.get("endpayamount"));
        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(firstOrderRow.get("receivableamount"));
        BigDecimal creditAmount = CommonUtil.formatObjectToDecimal(firstOrderRow.get("creditamount"));

        //获取单据商品明细分录
        DataSet dsGoodsEntry = dsOrderCopy.select("goodsentryid,goodsid,goodsname,discountprice,saleqty,mustretqty,ispresent,thumbnail,deliveryid").groupBy(new String[]{"goodsentryid","goodsid","goodsname","discountprice","saleqty","mustretqty","ispresent","thumbnail"}).max("deliveryid").finish();

        // The grouping just above collapses the joined rows into one row per goods entry and keeps
        // the largest deliveryid. This copy is consumed by calulateTicketDiscount, which leaves
        // dsGoodsEntry unread for the entry loop.
        DataSet goodsRows = dsGoodsEntry.copy();

        // A positive ticket id means the order carries a gift ticket, so amounts are worked out
        // from the ticket rather than from receivableamount.
        long ticketId = CommonUtil.formatObejctToLong(firstOrderRow.get("ticketid"));
        if(ticketId > 0){
            long ticketTypeId = CommonUtil.formatObejctToLong(firstOrderRow.get("tickettypeid"));
            String usageMode = CommonUtil.formatStringToEmpty(firstOrderRow.get("usagemode"));
            // An empty usage mode shows a message and returns early, so the goods list, panels and
            // status are left unfilled.
            if(StringUtils.isEmpty(usageMode)){
                ((ExtBillView) this.view).showMessage("礼券无效。");
                String ticketNo = CommonUtil.formatStringToEmpty(firstOrderRow.get("ticketno"));
                logger.info("订单详情 usageMode为空， number："+ticketNo);
                return;
            }
            BigDecimal ticketValue = CommonUtil.formatObjectToDecimal(firstOrderRow.get("ticketvalue"));
            // Amount after the ticket deduction, calculated from the goods prices in goodsRows.
            BigDecimal realAmount = calulateTicketDiscount(usageMode, sumBalAmount, ticketValue, ticketTypeId, goodsRows);
            // Example: sumBalAmount 100 with a cash ticket of 30 gives realAmount 70. With 20
            // already paid and 10 on credit, needToPay is 70 - 30 = 40. A negative result is
            // clamped to 0.
            BigDecimal needToPay = realAmount.subtract(totalRealAmount.add(creditAmount));
            if (needToPay.compareTo(BigDecimal.ZERO) < 0) {
                needToPay = BigDecimal.ZERO;
            }
            data.set("sumamount",sumBalAmount);
            // The shown discount is the ticket deduction as plain text. For example, 100 - 70
            // displays "30", with trailing zeros removed.
            data.set("sumdiscount",sumBalAmount.subtract(realAmount).stripTrailingZeros().toPlainString());
            data.set("sumbalamount",needToPay);
            data.set("needtopay",needToPay);
        }
        else {

            // Without a ticket, receivable minus what is settled is due. For example, receivable
            // 80 with 80 paid and 0 credit gives 0.
            BigDecimal needToPay = receivableAmount.subtract(totalRealAmount.add(creditAmount));
            if (needToPay.compareTo(BigDecimal.ZERO) < 0) {
                needToPay = BigDecimal.ZERO;
            }

            // Both branches set the same four header fields. Here the discount is zero and
            // sumamount keeps the original balance.
            data.set("sumdiscount",BigDecimal.ZERO);
            data.set("sumbalamount",needToPay);
            data.set("needtopay",needToPay);
            data.set("sumamount",sumBalAmount);

        }
        ((BillFormData)getBillData()).updateValue("longitude", firstOrderRow.get("longitude"));
        ((BillFormData)getBillData()).updateValue("latitude", firstOrderRow.get("latitude"));

        // Logs the pre-discount balance, not needToPay.
        logger.info("PosOrderDetailPlugin afterDataLoad 需要支付的金额,sumbalamount:" + sumBalAmount);

        // getDate must return a non-null creation time for format to succeed.
        data.set("createtime", df.format(firstOrderRow.getDate("createtime")));


        //获取单据商品明细分录
        List<Long> itemIdList = new ArrayList<>(0);
        // Read here and passed to updateOrderStatusPanel, which does not use it in the shown body.
        Date receiveDate = firstOrderRow.getDate("receivedate");
        // Index of the entry row being built. The per-row hide of the gift marker targets row i,
        // so i must advance in step with addEntryRow.
        int i = 0;
        // Each grouped row becomes one page entry row. The itemIdList, mustretQty and saleQty
        // totals are built alongside.
        for (Row goodsEntry : dsGoodsEntry) {

            //创建并获取1条新的空参单据实体行
            DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);
            // Collects goods ids in row order, with duplicates kept if the same goods appears in
            // two entries.
            itemIdList.add(goodsEntry.getLong("goodsid"));
            dataObject.set("id",goodsEntry.getString("goodsentryid"));
            dataObject.set("itemid",goodsEntry.getString("goodsid"));
            // The stored thumbnail path is made absolute by prefixing the file server URL.
            dataObject.set("thumbnail",PictureUtil.getFileServerUrl() + goodsEntry.getString("thumbnail"));
            dataObject.set("itemname",goodsEntry.getString("goodsname"));
            // Gift rows show the gift marker and a zero price. Other rows hide the marker and show
            // the discount price.
            if (goodsEntry.getBoolean("ispresent")) {
                ((ExtBillView) this.view).hide("gift", false, i);
                dataObject.set("taxprice", BigDecimal.ZERO);
            } else {
                ((ExtBillView) this.view).hide("gift", true, i);
                // stripTrailingZeros and toPlainString turn 12.50 into "12.5" and 20.00 into "20".
                // A null discountprice on a non-gift row would throw here.
                dataObject.set("taxprice", goodsEntry.getBigDecimal("discountprice").stripTrailingZeros().toPlainString());
            }
            // The deliveryid kept is the maximum from the grouping.
            dataObject.set("deliveryid", goodsEntry.getLong("deliveryid"));
            dataObject.set("qty", goodsEntry.get("saleqty"));
            logger.info("订单详情-商品可退数量-数量：mustretQty：" , goodsEntry.getBigDecimal("mustretqty"));
            //商品可退数量
            mustretQty = mustretQty.add(goodsEntry.getBigDecimal("mustretqty"));

            // Sum of sale quantities, formatted with two decimals at the end.
            saleQty = saleQty.add(goodsEntry.getBigDecimal("saleqty"));

            ((BillFormData) getBillData()).addEntryRow(itementrys,dataObject);

            // Advances the row index only after the row has been added.
            i++;
        }

        // 如果为门店自提，显示门店信息面板，隐藏物流信息面板
        if (isselfpickup) {

            ((BillFormData)billData).updateValue("pickuptime", firstOrderRow.getString("selfpickuptime"));
            ((BillFormData)billData).updateValue("pickupstore", firstOrderRow.getString("channelname"));
            ((BillFormData)billData).updateValue("storephone", firstOrderRow.getString("channelphone"));
            ((BillFormData)billData).updateValue("address", firstOrderRow.getString("channeladdress"));
            ((BillFormData)billData).updateValue("deliverytype","门店自提");


            // Each store panel is shown only when its source text is non-empty. The begin work
            // time is checked as text only for that purpose.
            hiddenPanelBaseString(firstOrderRow.getString("channeladdress"),"addresspanel");
            hiddenPanelBaseString(firstOrderRow.getString("channelphone"),"storephonepanel");
            // The displayed work-time string is built separately by getStoreOpenTime, from the
            // begin and end values read as seconds of the day.
            hiddenPanelBaseString(firstOrderRow.getString("beginstoreworktime"),"storeworktimepanel");


            ((BillFormData)billData).updateValue("storeworktime", getStoreOpenTime(firstOrderRow.getLong("beginstoreworktime"),firstOrderRow.getLong("endstoreworktime")));
            ((ExtBillView) this.view).hide("ordertrackingpanel", true);
            ((ExtBillView) this.view).hide("pickupstorepanel", false);
            ((ExtBillView) this.view).hide("deliverypanel", true);

        }
        else{
            ((BillFormData)billData).updateValue("ordertrackingstatus", "当前订单" + orderStatus + "，点击查看更多");
            ((ExtBillView) this.view).hide("ordertrackingpanel", false);
            ((ExtBillView) this.view).hide("deliverypanel", false);
            ((ExtBillView) this.view).hide("pickupstorepanel", true);
            ((ExtBillView) this.view).hide("location", true);
            ((BillFormData)billData).updateValue("address", firstOrderRow.getString("fulladdress"));
            ((BillFormData)billData).updateValue("deliverytype","商家配送");

        }

        ((ExtBillView) this.view).updateFrontValue("phone", firstOrderRow.getString("deliverphonenumber"));
        ((BillFormData)billData).updateValue("storename", firstOrderRow.getString("channelname"));
        ((BillFormData)billData).updateValue("consignee", firstOrderRow.getString("consignee"));
        logger.info("订单详情-商品可退数量-总数量：mustretQty：" ,mustretQty);
        // Example: two rows with returnable quantities 0 and 0 total 0, so the order is displayed
        // as closed whatever its stored status.
        if (mustretQty.compareTo(BigDecimal.ZERO) == 0) {
            orderStatus = OrderStatusEnum.CLOSED.getValue();
        }

        //更新订单详情面板
        updateOrderStatusPanel(firstOrderRow, orderStatus, data, itemIdList,receiveDate,  isselfpickup,sourceViewId);
        // The "#.00" pattern always shows two decimals. A quantity of 3 becomes "3.00", but 0
        // becomes ".00", because # drops a leading zero.
        DecimalFormat deFormat=new DecimalFormat("#.00");
        ((BillFormData) billData).updateValue("saleqty",deFormat.format(saleQty.doubleValue()));
        String msg ="订单详情数据绑定耗时统计 afterDataLoad " +  (System.currentTimeMillis()-start) +" 毫秒。";
        logger.info(msg);

    }

    /**
     * Both inputs are seconds since midnight. For example, 30600 gives "08:30:00", and 0 gives
     * "00:00:00". An end value that is not positive or is over 86399 shows "23:59:59". A start
     * value of 86400 or more makes LocalTime.ofSecondOfDay throw.
     */
    private String getStoreOpenTime(long startTime, long endTime){
        String result = startTime > 0 ? DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofSecondOfDay(startTime)) : "00:00:00";
        result += " - ";

        result += (endTime > 0 && endTime <= 86399) ? DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofSecondOfDay(endTime)) : "23:59:59";
        return result;
    }
    /**
     * <pre>       隐藏数据为空或者null的Panel
     *  method  hiddenPanelBaseString
     *
     * </pre>
     */
    private void hiddenPanelBaseString(String name, String panelName) {
        // A non-empty value shows the panel, and a null or empty one hides it.
        if (StringUtil.isNotNull(name)) {
            ((ExtBillView) this.view).hide(panelName, false);
        }
        else {
            ((ExtBillView) this.view).hide(panelName, true);
        }
    }

    /**
     * <pre>       记录商品明细的关闭状态
     *  method hiddenShowButton
     *
     * </pre>
     */
    private void hiddenShowButton(DynamicObject orderInfo, DynamicObject goodsEntry ,int i) {

        // Only writes the goods name and row close status to the log; orderInfo and i are not
        // read.
        logger.info("商品明细关闭状态：" +
                "itemname: " + goodsEntry.getString("goodsid.name") +
                ", rowclosestatus:" + goodsEntry.getString("rowclosestatus")
                );
    }

    /**
     * <pre>
     *  method  calulateTicketDiscount 计算礼券抵扣后的金额
     *
     * </pre>
     */
    private BigDecimal calulateTicketDiscount(String usageMode, BigDecimal sumbalamount, BigDecimal ticketValue, Long ticketTypeId, Object billData) {
        // Cash mode deducts the face value, floored at zero. For example, an order of 50 with a
        // ticket of 80 gives 0. Usage modes other than cash and item conversion return the amount
        // unchanged.
        if (TicketUsageModeEnum.CASH.getName().equals(usageMode)) {
            sumbalamount = sumbalamount.subtract(ticketValue);
            if (sumbalamount.compareTo(BigDecimal.ZERO) < 0) {
                sumbalamount = BigDecimal.ZERO;
            }
        } else if (TicketUsageModeEnum.ITEM_CONVERT.getName().equals(usageMode)) {
            // Item conversion deducts the unit price of the most expensive eligible goods, not the
            // ticket value.
            Map<String, BigDecimal> itemMap = new HashMap<>(10);
            // billData is a DataSet of grouped goods rows when called from afterDataLoad, and the
            // loaded order object when called from payMoney.
            if(billData instanceof DataSet){
                DataSet dsGoodsEntry = (DataSet)billData;
                for (Row goodsEntry : dsGoodsEntry) {
                    // Keyed by goods id as text, so two entries of the same goods keep only the
                    // last price read.
                    itemMap.put(goodsEntry.getString("goodsid"), goodsEntry.getBigDecimal("discountprice"));
                }
            }else{
                DynamicObject orderInfo = (DynamicObject)billData;
                DynamicObjectCollection dsGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(orderInfo, "goodsentryentity");
                if (dsGoodsEntry != null && dsGoodsEntry.size() > 0) {
                    for (DynamicObject goodsEntry : dsGoodsEntry) {
                        itemMap.put(CommonUtil.formatStringToEmpty(DynamicObjectUtils.getPkValue(goodsEntry, "goodsid")), goodsEntry.getBigDecimal("discountprice"));
                        logger.info("PosOrderDetailPlugin payMoney ,商品Id:" + CommonUtil.formatStringToEmpty(DynamicObjectUtils.getPkValue(goodsEntry, "goodsid")));
                    }
                }
            }
            // Ticket-type settings decide which goods count. A missing ticket type leaves
            // maxItemPrice at zero, so nothing is deducted.
            DynamicObject ticketType = BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
            BigDecimal maxItemPrice = BigDecimal.ZERO;
            if (ticketType != null) {
                boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
                /** <pre>
                 * 1、未指定商品范围：所有商品中单价最高的记录抵扣额度；
                 *    适用商品：所有商品
                 * 2、指定商品范围，且商品中不含有此礼券适用的商品：金额为 0；
                 * 3、指定商品范围，且商品中含有此礼券适用的商品：有适用范围商品中单价最高的记录抵扣额度
                 * </pre> */
                if (isAllGoods) {
                    // With all goods eligible, the highest price across the order is deducted. For
                    // example, prices 5, 12.5 and 8 deduct 12.5.
                    maxItemPrice = getMaxValue(itemMap);
                } else {
                    //如果不是所有商品，需要过滤出礼券指定范围的内的商品明细
                    HashSet<Long> goodsIdList = OlstoreItemHelper.getItemListByTicketType(ticketType);
                    //需要取出这个goodsIdList里面在itemMap里面的单价
                    Map<String, BigDecimal> filterMap = itemMap.entrySet().stream().
                            filter(r -> goodsIdList.contains(Long.parseLong(r.getKey()))).
                            collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    // The map keys are parsed back to Long to match the ticket's goods ids. If
                    // none match, filterMap is empty and the deduction is zero.
                    maxItemPrice = getMaxValue(filterMap);
                }
            }
            // Example: balance 30 with a highest eligible price of 45 floors to 0.
            sumbalamount = sumbalamount.subtract(maxItemPrice);
            if (sumbalamount.compareTo(BigDecimal.ZERO) < 0) {
                sumbalamount = BigDecimal.ZERO;
            }
        }

        return sumbalamount;
    }

    //最大值
    private BigDecimal getMaxValue(Map<String, BigDecimal> map) {
        // An empty or null map yields zero, which means no item deduction.
        if (map == null || map.size() == 0) {
            return BigDecimal.ZERO;
        }
        int length = map.size();
        Collection<BigDecimal> c = map.values();
        Object[] obj = c.toArray();
        // The values are sorted ascending using BigDecimal's natural order, so the last element is
        // the largest. For example, {8, 12.5, 5} gives 12.5.
        Arrays.sort(obj);
        return (BigDecimal) obj[length - 1];
    }
    /**
     * <pre>
     *  method  goPage 打开指定页面
     *
     * </pre>
     */
    private void goPage(ClickEvent event, String pageViewId, String sourceViewId) {
        //打开分录的关联视图
        OpenParam openParam = new OpenParam();
        // The target page always receives the source view id and this order's billId.
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId(pageViewId);
        openParam.addCustomParam("sourceviewid",sourceViewId);
        openParam.addCustomParam("billId", ((BillFormData)getBillData()).getString("billid"));
        //分录商品明细跳转商品详情页面
        if(pageViewId.equals("ocpos_itemdetails")){
            // Only the goods detail page needs the clicked row. Its index comes from the click
            // event and selects the matching entry to pass on its itemid.
            DynamicObject entryRowData = ((BillFormData) getBillData()).getEntryRowData(itementrys, event.getCurrentRow().getRow());
            openParam.addCustomParam("itemid", String.valueOf(entryRowData.get("itemid")));
        }

        ((ExtBillView)this.getView()).showView(openParam);
    }
    /**
     * The auto-cancel setting is in minutes. For example, 30 becomes 1800 seconds, and an order
     * created 600 seconds ago has 1200 seconds left. Arriving from the confirm-order page restarts
     * the full period. Otherwise an expired order is cancelled immediately.
     */
    private void updateCountDown(DynamicObject data, Date createTime, String sourceViewId){
        long nowTime = new Date().getTime();
        long createOrderTime = createTime.getTime();
        DynamicObject config = OlstoreConfigHelper.getOlstoreConfig();
        long countDownTime = config.getInt("autocanceldate") * 60;
        // Integer division drops the partial second of elapsed time.
        long leftTime = countDownTime - ((nowTime - createOrderTime) / 1000);//剩余的时间
        logger.info("updateCountDown倒计时, sourceViewId:" + sourceViewId + ",nowTime:" + nowTime + ",createOrderTime:" + createOrderTime + ",leftTime:" + leftTime);
        if(null != sourceViewId && sourceViewId.equals("ocpos_confirmorder")){
            ((ExtBillView) this.view).startCountDown("paycountdown", countDownTime);
        }
        else if(leftTime > 0 ){
            ((ExtBillView) this.view).startCountDown("paycountdown", leftTime);
        } else {//订单自动取消
            logger.info("订单详情订单自动取消, sourceViewId:" + sourceViewId);
            cancelOrder();
        }
    }
    /**
     * Sets the status text and image, the pay panel and the button visibility from the status
     * code. For to-be-paid orders it also starts or ends the payment countdown.
     */
    private void updateOrderStatusPanel(Row orderInfo, String orderStatus, DynamicObject data, List<Long> itemIdList, Date receiveDate, boolean isselfpickup,String sourceViewId) {
        String orderstatus = orderStatus;
        data.set("orderstatus", OrderStatusEnum.getName(orderstatus));
        if (OrderStatusEnum.TO_BE_PAID.getValue().equals(orderstatus)) { //待支付
            // Only unpaid orders run the countdown, which may call cancelOrder right away if the
            // time has already run out.
            updateCountDown(data, orderInfo.getDate("createTime"),sourceViewId);
            ((ExtBillView) this.view).updateFrontValue("sumpayable", "应付金额");
            ((ExtBillView) this.view).hide("topaypanel", false);
            ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/topay.png");
            ((ExtBillView) this.view).hide("ordertrackingpanel", true);
        } else {
            ((ExtBillView) this.view).updateFrontValue("sumpayable", "实付金额");
            // Runs for every status except to-be-paid. It hides the button panel and shows the pay
            // time, but the button panel is unhidden again after the switch.
            showSwitch(data,orderInfo);//显示支付时间
            ((ExtBillView) this.view).hide("topaypanel", true);
            logger.info("订单详情-订单状态：orderstatus：", orderstatus);
            // Codes A and D split on pickup mode. A pickup order in A gets a QR code made from the
            // bill number, shown as the pickup image.
            switch (orderstatus) {
                case "A": //已支付
                    if (isselfpickup)  {
                        data.set("orderstatus","待自提");
                        String qrCodeimg = QRCodeUtil.generalQRCode(orderInfo.getString("billno"));

                        ((ExtBillView) this.view).hide("orderpicpanel", false);
                        ((BillFormData) this.getBillData()).updateValue("orderpic", PictureUtil.getFileServerUrl() + qrCodeimg);

                        ((ExtBillView) this.view).hide("pickuptimepanel", false);
                        ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/staytopick.png");
                    } else {
                        ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/todeliver.png");
                    }

                    break;
                case "B": //已发货
                    ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/shipped.png");
                    break;
                // Hides the pay-time and tracking panels in addition to setting the status image.
                case "Q":
                    ((ExtBillView) this.view).hide("paytimepanel", true);
                    ((ExtBillView) this.view).hide("ordertrackingpanel", true);
                    ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/cancel.png");
                    break;
                // Only the status image changes for this code.
                case "Z":
                    ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/initiating_service.png");
                    break;
                case "D":
                    if (isselfpickup)  {
                        data.set("orderstatus","已自提");
                        ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/pickuped.png");
                    } else {
                        ((BillFormData)billData).updateValue("orderstatuspic", "/static/image/olstore/finished.png");
                    }

                    break;
                default:
                    break;
            }

        }

        //整单取消状态时候隐藏按钮面板
        ((ExtBillView) this.view).hide("buttonpanel", false);
        // The unhide just before this overrides showSwitch. The panel is hidden again only for
        // canceled, closed or unpaid orders, and of these only unpaid ones keep the pay button.
        if (orderstatus.equals(OrderStatusEnum.CANCELED.getValue()) ||
                orderstatus.equals(OrderStatusEnum.CLOSED.getValue()) ||
                orderstatus.equals(OrderStatusEnum.TO_BE_PAID.getValue())) {
            ((ExtBillView) this.view).hide("buttonpanel", true);
            if(orderstatus.equals(OrderStatusEnum.TO_BE_PAID.getValue())){
                ((ExtBillView) this.view).hide("pay_btn", false);
            }else{
                ((ExtBillView) this.view).hide("pay_btn", true);
            }
            logger.info("订单详情-订单状态：待支付、已取消、已关闭（已发起售后）");

        }
        ((ExtBillView) this.view).hide("comment", true);
    }

    private int differentDaysByMillisecond(Date date1, Date date2)
    {
        // The difference is in whole days, truncated toward zero. For example, 36 hours gives 1,
        // and a date2 earlier than date1 gives a negative count.
        return (int) ((date2.getTime() - date1.getTime()) / (1000*3600*24));
    }

    private void showSwitch(DynamicObject data,Row orderInfo){
        ((ExtBillView) this.view).hide("buttonpanel", true);
        ((ExtBillView) this.view).hide("paytimepanel", false);
        ((ExtBillView) this.view).hide("orderstatuspanel", false);

        // The pay time comes from the joined finance entry in the first row. When it is null, the
        // field is left unset.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //组装日期时间格式转换
        Date payTime = orderInfo.getDate("paytime");
        if(null!=payTime)
            data.set("paytime", df.format(payTime));

    }


    /**
     * Returns true as soon as one goods id has no evaluation under this order number. An empty id
     * list skips the loop and returns false.
     */
    private boolean isNoComment(List<Long> itemIdList,String orderNo){

        List<Long> commentItemList = new ArrayList<>(10);
        QFilter filter = new QFilter("itemid", "in", itemIdList);
        filter.and(new QFilter("billno","=",orderNo));
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocpos_evaluatedata");
        // Loads every field of the evaluation entity, although only itemid.id is read from the
        // results.
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        DynamicObject[] commentList = BusinessDataServiceHelper.load("ocpos_evaluatedata",
                StringUtils.join(fieldKeys,','),
                filter.toArray(),
                "starlevel desc, evaluatetime desc");
        for(DynamicObject comment :commentList){
            // The sort order set on the query does not matter here, because results are only
            // checked for membership.
            commentItemList.add(comment.getLong("itemid.id"));
        }
        //比较itemIdList中的每一个商品是否已评论
        for(Long itemId:itemIdList){
            boolean contains = commentItemList.contains(itemId);
            if(!contains){
                return true;
            }
        }
        return false;
    }

    /**
     * <pre>
     *  method  onClick
     *
     * </pre>
     */
    @Override
    protected void onClick(ClickEvent event) {
        // Several click ids map to goPage with a fixed target view and source id. Cancel and pay
        // are handled here directly.
        String eventId = event.getId();
        switch (eventId) {
            case "namepanel":
            case "thumbnail":
                goPage(event, "ocpos_itemdetails", "ocpos_orderdetail");
                break;
            case cancel:
                ((ExtBillView)this.view).showMessage("确定要取消订单吗？", MessageBoxType.YesNO, new CallBackArgu());
                break;
            case "pay":
                // payMoney runs only when the fast-click check passes, so a double tap does not
                // start two payments.
                if(!ButtonFastClickUtil.isFastClickByTime(MIN_CLICK_DELAY_TIME)){
                    payMoney();
                }
                break;
            case "comment":
                goPage(event, "ocpos_comment_select_list", "ocpos_orderlistm");
                break;
            case "refund":
                goPage(event, "ocpos_refundreturn_apply", "ocpos_orderdetail");
                break;
            case "ordertracking":
                goPage(event, "ocpos_ordertracking", "ocpos_orderdetail");
                break;
            case "applyinvoice":
                goPage(event, "ocpos_invoice_apply", "ocpos_orderdetail");
                break;
            case "ordertrackingpanel":
                goPage(event, "ocpos_ordertracking_list", "ocpos_orderdetail");
                break;
            case "electwarranty":
                goPage(event, "ocpos_electwarranty_list", "ocpos_orderdetail");
                break;
            default:
                break;
        }
        // The base handler runs after this dispatch for every click id, including unmatched ones.
        super.onClick(event);
    }

    /**
     * Back navigation returns to the order list or the user info page depending on where this page
     * was opened from. Any other source id goes to the mall.
     */
    public void onGoHistory(GoHistoryEvent event){

        OpenParam openParam = new OpenParam();
        if(((BillFormData)this.getBillData()).getString("sourceviewid").equals("ocpos_orderlistm")){
            openParam.setViewId("ocpos_orderlistm");
        }
        else if(((BillFormData)this.getBillData()).getString("sourceviewid").equals("ocpos_purchaseinfolistm")){
            openParam.setViewId("ocpos_userinfom");
        }
        else{
            openParam.setViewId("ocpos_mall");
        }
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);

        ((ExtBillView)this.view).showView(openParam);
    }

    /**
     * <pre>
     *    付款结算
     * </pre>
     */
    private void payMoney() {

        // Start time for the elapsed-time log at the end.
        long start = System.currentTimeMillis();
        // 获取该单据的数据包
        long billid = ((BillFormData) this.getBillData()).getLong("billid");

        // The order is reloaded from the database rather than taken from the page, so the checks
        // below see its current stored state.
        DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(billid, "ocpos_saleorder");

        // Sale status "S" is treated as already paid, and payment stops with a message.
        String saleStatus = orderInfo.getString("salestatus");

        // 如果销售订单已经支付，则不允许重复支付
        if(StringUtils.equals(saleStatus, "S")){
            ((ExtBillView) this.view).showMessage("已支付，请勿重复支付");
            return;
        }


        DynamicObject ticketInfo = orderInfo.getDynamicObject("payticketinfo");
        BigDecimal sumbalamount = orderInfo.getBigDecimal("sumbalamount");

        // Two store-parameter checks must both pass before any amount is worked out.
        boolean isAllowZeroSettle = SaleOrderCheckHelper.checkIsAllowZeroSettleOrder(orderInfo);
        if (!isAllowZeroSettle) {
            ((ExtBillView) this.view).showMessage("门店系统参数未启用允许整单零金额结算，不允许结算");
            return;
        }

        boolean isAllowZeroSale = SaleOrderCheckHelper.checkIsAllowZeroSaleNoGift(orderInfo);
        if (!isAllowZeroSale) {
            ((ExtBillView) this.view).showMessage("门店系统参数未启用非赠品允许零单价销售，不允许结算");
            return;
        }
        BigDecimal realAmount ;
        if (ticketInfo != null) {
            // The ticket is reloaded, and all four flags must hold: ticket status P, status C,
            // enable "1" and cancel status A. Otherwise settlement stops.
            DynamicObject ticketInfoObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(ticketInfo.getLong("id")), "ocdbd_ticketinfo");
            boolean isTicketstatus = "P".equals(ticketInfoObject.getString("ticketstatus")); //礼券状态
            boolean isStatus = "C".equals(ticketInfoObject.getString("status")); //支付状态
            boolean isEnable = "1".equals(ticketInfoObject.getString("enable")); //是否启用
            boolean isCancelstatus = "A".equals(ticketInfoObject.getString("cancelstatus")); //礼券是否作废
            logger.info("订单礼券支付状态:" + isTicketstatus + "," + isStatus + "," + isEnable + "," + isCancelstatus );
            if(!isTicketstatus || !isStatus || !isEnable || !isCancelstatus){
                ((ExtBillView) this.view).showMessage("该礼券不可用，不允许结算");
                return;
            }

            Long ticketTypeId = ticketInfo.getLong("tickettypeid.id");
            BigDecimal ticketValue = ticketInfo.getBigDecimal("ticketvalue");
            DynamicObject ticketType = BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
            String usageMode = DynamicObjectUtil.getString(ticketType, "usagemode");
            // This checks only for null, so an empty usage mode passes on to
            // calulateTicketDiscount. There, a mode that is neither cash nor item conversion
            // deducts nothing.
            if (usageMode == null) {
                ((ExtBillView) this.view).showMessage("礼券无效。");
                logger.info("订单详情 usageMode为空， number："+ticketInfo.getString("number"));
                return;
            }
            // Passes the order object, so goods prices come from its entry collection rather than
            // from a dataset.
            realAmount = calulateTicketDiscount(usageMode, sumbalamount, ticketValue, ticketTypeId, orderInfo);
        }
        else{

            realAmount = orderInfo.getBigDecimal("receivableamount");

        }
        // Subtracts what is already settled and floors at zero. For example, 70 due with 20 paid
        // and 10 credit leaves 40.
        realAmount = realAmount.subtract(orderInfo.getBigDecimal("totalrealamount").add(orderInfo.getBigDecimal("creditamount"))).max(BigDecimal.ZERO);
        logger.info("PosOrderDetailPlugin payMoney 需要支付的金额,realAmount:" + realAmount);

        // Zero means nothing is left to collect online, so settlement goes through the ticket
        // write-off. Any positive amount starts an online payment.
        if (realAmount.compareTo(BigDecimal.ZERO) == 0 ){
            //整单零金额结算,使用礼券抵扣了全款，直接核销礼券
            ticketBalanceSettle(orderInfo );
        } else {
            //调用微信或金蝶金融支付结算
            wxBalanceSettle(orderInfo , billid,realAmount);
        }

        logger.info("订单详情耗时统计 支付前操作 payMoney   " + (System.currentTimeMillis() - start) + " 毫秒。");
    }
    /**
     * <pre>
     *    调用核销礼券接口
     * </pre>
     */
    private void ticketBalanceSettle(DynamicObject orderInfo) {
        // The pay-complete page opens before the write-off result is known. A failure is then
        // reported by message afterwards.
        openPaySuccessView();
        //核销礼券
        JSONObject jsonObject = SaleOrderHelper.ticketInfoPay(orderInfo, orderInfo.getLong("member.id"));
        logger.info("PosOrderDetailPlugin ticketBalanceSettle 核销礼券 结果：" + JSON.toJSONString(jsonObject));
        // The raw write-off response is saved against the bill number, whatever the outcome.
        PosPayLogHelper.savePayLog(orderInfo.getString("billno"), JSON.toJSONString(jsonObject), 1);

        if (jsonObject != null && !jsonObject.get("code").equals("success")) {
            logger.info("PosOrderDetailPlugin ticketBalanceSettle 核销礼券失败，" + jsonObject.getString("message"));
            ((ExtBillView) this.view).showMessage(jsonObject.getString("message"));
        } else {
            logger.info("PosOrderDetailPlugin ticketBalanceSettle 核销礼券成功");
            // The null trade numbers mean only the ticket payment line is built.
            List<JSONObject> params = buildPaySuccessParam(orderInfo, null, null, null );
            SaleOrderHelper.afterPaySuccess(orderInfo, params, "1");
        }
    }
    //构建支付成功参数
    private List<JSONObject> buildPaySuccessParam(DynamicObject orderInfo, BigDecimal totalrealamount, String outTradeNo, String TradeNo) {

        // Builds up to two payment lines. One is a gift-ticket line for the full sumbalamount,
        // when the order has a ticket. The other is a WeChat line for the paid amount, when an
        // outer trade number is given.
        DynamicObject ticketInfo = orderInfo.getDynamicObject("payticketinfo");
        List<JSONObject> result = new ArrayList<>(0);
        if (ticketInfo != null) {
            Long ticketTypeId = ticketInfo.getLong("tickettypeid.id");
            DynamicObject ticketType = BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");

            DynamicObject payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("giftvoucherpay"), "ocdbd_paymode");
            DynamicObject payWayType = BusinessDataServiceHelper.loadSingle(960799969067988992L, "ocdbd_paywaytype");

            JSONObject params = new JSONObject();
            params.put("amount", orderInfo.getBigDecimal("sumbalamount"));
            params.put("payWay", payWay);
            params.put("payWayType", payWayType);
            params.put("cardNo",ticketInfo.getString("number"));
            params.put("ticketInfoId",ticketInfo.getString("id"));
            params.put("ticketInfo",ticketInfo);
            params.put("ticketTypeId",ticketInfo.getString("tickettypeid.id"));
            params.put("ticketType",ticketType);
            result.add(params);

        }
        // A null or empty outTradeNo leaves out the online payment line.
        if(StringUtil.isNotNull(outTradeNo)){

            DynamicObject payWay = BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("wechatpayment"), "ocdbd_paymode");
            DynamicObject payWayType = BusinessDataServiceHelper.loadSingle(960797054941170688L, "ocdbd_paywaytype");

            JSONObject params = new JSONObject();
            params.put("amount", totalrealamount);
            params.put("payWay", payWay);
            params.put("payWayType", payWayType);
            params.put("orderNo",outTradeNo);
            params.put("bankExchangeNo",TradeNo);
            result.add(params);

        }


        return result;
    }

    //微信支付 调用微信或者金蝶金融支付接口
    private void wxBalanceSettle(DynamicObject orderInfo, long billid , BigDecimal totalrealamount ) {
        CheckOutCounterInfo checkOutCounterInfo = new CheckOutCounterInfo();
        String billNo = orderInfo.getString("billno");
        long storeId = orderInfo.getLong("salebranchid.id");
        long orgId = orderInfo.getLong("bizorgid.id");
        checkOutCounterInfo.setBillNo(billNo);
        DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");
        if (goodsentryentity != null && goodsentryentity.size() > 0) {
            // The description uses the first goods entry's name only.
            checkOutCounterInfo.setBody("购买了" + goodsentryentity.get(0).getString("goodsid.name"));
        }
        checkOutCounterInfo.setOperaTime(new Date());
        // The client IP is fixed to the loopback address.
        checkOutCounterInfo.setSpbillCreateIp("127.0.0.1");
        checkOutCounterInfo.setStoreId(storeId);
        long memberId = orderInfo.getLong("member.id");
        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        String appId = olstoreCogInfo.getString("appid");
        // A result code of 0 means the member was found and its openId can be used. A null result
        // is only logged, and no message is shown.
        JSONObject jsonObject = OlstoreMemberHelper.queryWechatUserById(appId, memberId);
        if (jsonObject != null) {
            if (jsonObject.getInteger("code").intValue() == 0) {
                logger.info("wxBalanceSettle queryWechatUserById result :" + jsonObject.toJSONString());
                JSONObject data = jsonObject.getJSONObject("data");
                checkOutCounterInfo.setOpenId(data.getString("openId"));
                checkOutCounterInfo.setOperatorId(memberId);

                Map<String, String> map = new HashMap<>(5);
                // The page cache is keyed by this page id, and onPayBack reads billid,
                // totalrealamount, outTradeNo and tradeNo from it. These must therefore be stored
                // before wxPay hands control to the front end.
                PageCache pageCache = new PageCache(((ExtBillView) this.view).getPageId());
                pageCache.put("billNo", billNo);
                pageCache.put("storeId", String.valueOf(storeId));
                pageCache.put("orgId", String.valueOf(orgId));
                pageCache.put("memberId", String.valueOf(memberId));
                pageCache.put("billid", String.valueOf(billid));
                pageCache.put("totalrealamount", totalrealamount.toString());

                long payWay = PayTradeHelper.getOlStorePayWay(storeId);
                pageCache.put("payWay", String.valueOf(payWay));
                // The store's configured pay way selects the channel. Any way other than WeChat or
                // finance pay stops with a configuration message.
                if (PaymentModeEnum.getKey("wechatpayment") == (payWay)) {//微信支付
                    MiniPayResult miniPayData = PayTradeHelper.getMiniPayData(checkOutCounterInfo, totalrealamount);
                    logger.info("wxBalanceSettle getMiniPayData result :" + JSON.toJSONString(miniPayData));
                    // A failed prepay returns before anything is sent to the front end, but the
                    // cached values above stay stored.
                    if (!TradeStatus.SUCCESS.equals(miniPayData.getTradeStatus())) {
                        ((ExtBillView) this.view).showMessage("微信支付失败,错误信息是：" + miniPayData.getErrorMessage());
                        return;
                    }
                    JSONObject payResponse = miniPayData.getPayResponse();
                    String outTradeNo = payResponse.getString("out_trade_no");
                    String tradeNo = payResponse.getString("trade_no");
                    map.put("timeStamp", miniPayData.getTimeStamp());
                    map.put("nonceStr", miniPayData.getNonceStr());
                    map.put("package", miniPayData.getPackages());
                    map.put("signType", miniPayData.getSignType());
                    map.put("paySign", miniPayData.getPaySign());

                    pageCache.put("outTradeNo", outTradeNo);
                    pageCache.put("tradeNo", tradeNo);
                    pageCache.put("payResponse", payResponse.toJSONString());
                } else if (PaymentModeEnum.getKey("kingdeefinancepay") == (payWay)) {//金蝶金融支付
                    MiniPayResult finPayData = FinPayTradeHelper.finPay(checkOutCounterInfo, totalrealamount);
                    logger.info("KingDeePayBalanceSettle finPayData result :" + JSON.toJSONString(finPayData));
                    JSONObject finPay = finPayData.getPayResponse();
                    logger.info("KingDeePayBalanceSettle finPay result :" + JSON.toJSONString(finPay));
                    // Success is judged by the bizCode in the response, not by a trade status.
                    if (!ResponseEnum.TRADE_SUCCESS.getCode().equals(finPay.getString("bizCode"))) {
                        ((ExtBillView) this.view).showMessage("金蝶金融支付接口支付失败：" + finPay.getString("bizMsg"));
                        return;
                    }
                    map.put("timeStamp", finPay.getString("timeStamp"));
                    map.put("nonceStr", finPay.getString("nonceStr"));
                    map.put("package", finPay.getString("packages"));
                    map.put("signType", finPay.getString("signType"));
                    map.put("paySign", finPay.getString("paySign"));
                    pageCache.put("outTradeNo", finPay.getString("bizNo"));
                    pageCache.put("payResponse", finPay.toJSONString());
                    pageCache.put("tradeNo", finPay.getString("tradeNO"));
                } else {
                    ((ExtBillView) this.view).showMessage("线上支付当前仅支持微信支付或金蝶金融支付，且需勾选'适用线上支付'，请前往后台配置。");
                    return;
                }
                // The map holds the five signing fields that the front-end payment call needs.
                // After wxPay, a custom "asynInventory" event is added to the view.
                logger.info("KingDeePayBalanceSettle prepay :" + JSON.toJSONString(map));

                ((ExtBillView) this.view).wxPay(map);
                ((ExtBillView) this.view).addCustomEvent(new CustomEvent("asynInventory"));
            } else {
                logger.info("wxBalanceSettle queryWechatUserById result :" + jsonObject);
                ((ExtBillView) this.view).showMessage("支付失败,错误信息是：" + jsonObject.getString("message"));
            }
        } else {
            logger.info("wxBalanceSettle queryWechatUserById 获取结果为null");
        }
    }


    /**
     * <pre>
     *    调用支付后继方法
     * </pre>
     */
    @Override
    public void onPayBack(PayBackEvent event) {
        // The front end reports the result as a Boolean under pay.result. A missing or non-Boolean
        // value throws at the cast below.
        Map PayInfo = (Map)event.getEventParam().get("pay");
        Object payStatus = PayInfo.get("result");
        boolean isPaysuccess = ((Boolean)payStatus ).booleanValue();

        if(isPaysuccess){
            PageCache pageCache = new PageCache(((ExtBillView) this.view).getPageId());
            // Reloads the order using the billid cached by wxBalanceSettle, so that method must
            // have run on this page before.
            DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(pageCache.get("billid")), "ocpos_saleorder");
            List<JSONObject> params = SaleOrderHelper.buildKDPaySuccessParam(orderInfo, new BigDecimal(pageCache.get("totalrealamount")), pageCache.get("outTradeNo"),pageCache.get("tradeNo"));
            // Records the online payment lines with the cached amount and trade numbers, then
            // opens the pay-complete page without history.
            TicketPayHelper.afterPayTicketSuccess(orderInfo, params, "1");
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.addCustomParam("billId", ((BillFormData)billData).getString("billid"));
            openParam.setViewId("ocpos_paycomplete");
            openParam.setEnabelHistory(false);
            ((ExtBillView)this.view).showView(openParam);
        }

        // The base handler runs whether or not the payment succeeded.
        super.onPayBack(event);
    }

    // 打开支付完成页面
    private void openPaySuccessView() {
        // History is disabled on the opened page.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId("ocpos_paycomplete");
        openParam.setEnabelHistory(false);
        openParam.addCustomParam("billId", ((BillFormData) getBillData()).getString("billid"));
        ((ExtBillView) getView()).showView(openParam);
    }

    /**
     * Fires when the front-end payment countdown ends, and cancels the order without a prompt.
     */
    public void onCountTimeout(CountTimeoutEvent event) {
        cancelOrder();
    }

    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        // A result of 1 means the user confirmed. A missing result defaults to 0, and nothing is
        // cancelled.
        Map<String,Integer> messageBackMap =  (Map<String,Integer>)event.getEventParam().get("messageback");
        int result = messageBackMap.getOrDefault("result", 0);
        if (result == 1) {//1为确定
            //取消订单
            cancelOrder();
        }
        super.onMessageCallBack(event);
    }

    /**
     * Cancels through the database helper. On success it reopens this page with sourceviewid
     * "ocpos_orderdetail", so the reload shows the new status without prompting again, and then
     * releases stock.
     */
    private void cancelOrder(){
        long billId = ((BillFormData)getBillData()).getLong("billid");

        JSONObject result = SaleOrderDBHelper.cancelSaleOrder(billId);

        if (result.getBoolean("success")) {
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.setEnabelHistory(false);
            openParam.setViewId("ocpos_orderdetail");
            openParam.addCustomParam("sourceviewid","ocpos_orderdetail");
            openParam.addCustomParam("billId",String.valueOf(billId));


            ((ExtBillView)this.getView()).showView(openParam);

            // 取消销售订单分录负库存商品的调可销量， 释放库存
            DynamicObject saleOrderInfo = BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder");
            // Entries sold with isnegativesell are released through the oversale policy service.
            // Any other entry marks that reserved inventory must be released. For example, two
            // oversold entries and one normal entry lead to both calls.
            DynamicObjectCollection goodsEntry = saleOrderInfo.getDynamicObjectCollection("goodsentryentity");
            boolean isHasReservedInventory = false;
            Map<Long, List<Long>> billIdMap = new HashMap<>(16);
            ArrayList<Long> billEntryIdList = new ArrayList<>();
            for (DynamicObject goods : goodsEntry) {

                if (goods.getBoolean("isnegativesell")) {

                    // The entry primary key is converted through its string form to a Long.
                    billEntryIdList.add(Long.valueOf(String.valueOf(goods.getPkValue())));
                } else {
                    isHasReservedInventory = true;
                }
            }

            // 请求调用
            if (billEntryIdList.size() > 0){
                // The service receives the form id and a map from bill id to the oversold entry
                // ids.
                String billFormId = "ocpos_saleorder";
                billIdMap.put(billId, billEntryIdList);
                DispatchServiceHelper.invokeBizService("occ", "ococic", "OverSalePolicyService",
                        "releaseOverSalePolicy", new Object[] { billFormId, billIdMap });
            }
            // Releases reserved stock once for the whole bill, not per entry.
            if (isHasReservedInventory) {
                releaseInventory(billId);
            }
        } else {
            ((ExtBillView) this.view).showMessage(result.getString("error"));
        }
    }

    /**
     * Sends a single cancelorder inventory operation for the bill to the inventory strategy
     * helper.
     */
    private void releaseInventory(long billId)
    {

        List<OlStoreInventoryVO> inventoryVoList = new ArrayList<>(1);
        OlStoreInventoryVO inventoryVO = new OlStoreInventoryVO();
        inventoryVO.setOperation("cancelorder");
        inventoryVO.setBillId(billId);
        inventoryVoList.add(inventoryVO);
        OlstoreInventoryHelper.executeInventoryStrategy(inventoryVoList);
    }
}
