/*
 * Shows one ticket sale order in a detail view and runs its online payment and refund.
 * afterDataLoad loads the order from "ocgcm_ticketspublish" using the billId parameter and stores
 * that id as the model value "ticketorderid", which every later handler uses to reload the order.
 * It also fills the header and ticket rows and picks which button panels to show. The "paymoney"
 * click calls payMoney, which gets prepay data for the store's pay mode, stores the trade details
 * in the page cache and starts the wallet payment; onPayBack reads that cache to record the
 * payment. The "refund" click asks for confirmation, and onMessageCallBack then runs refund, which
 * creates a recycle order, refunds through the pay mode and writes the outcome back to both bills.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.MiniPayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;
import kd.occ.ocbase.common.util.ButtonFastClickUtil;
import kd.occ.ocdbd.business.helper.ticket.TicketPayHelper;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * @description:认筹礼券发售单详情
 *
 */
public class PosTicketOrderInfoPlugin extends ExtBillViewPlugin {

    /**
     * 最小点击间隔
     */
    private final static int MIN_CLICK_DELAY_TIME = 12000;

    private static Log logger = LogFactory.getLog(PosTicketOrderInfoPlugin.class);

    /**
     * 分布式缓存
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocpos-olstore-cache");

    /**
     * 礼券EntryGrid
     */
    private static final String ticketentrys = "ticketlist";

    /**
     * 订单编号
     */
    private static final String cid_ordernumber = "ordernumber";

    /**
     * 门店名称
     */
    private static final String cid_storename = "storename";

    /**
     * 下单时间
     */
    private static final String cid_ordertime = "ordertime";

    /**
     * 总计张数
     */
    private static final String cid_allqty = "allqty";

    /**
     * 实付金额
     */
    private static final String cid_realprice = "realprice";

    /**
     * 邀约合作方信息
     */
    private static final String cid_olinvitation = "olinvitation";

    /**
     * 退款按钮
     */
    private static final String cid_refund = "refund";

    /**
     * Takes the form's data object from super.onDataLoad, then fills it from the stored order.
     * Long.parseLong throws when billId is absent or not numeric, so the view must always be
     * opened with that custom parameter.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // 加载数据
        DynamicObject data = super.onDataLoad(event);
        // 获取参数
        long ticketOrderId = Long.parseLong(event.getCustomParam().getString("billId"));
        // 更新Model中发售单Id
        ((BillFormData)billData).updateValue("ticketorderid", ticketOrderId);
        // An id of 0 leaves the base data untouched and the grid empty. For any other id, the
        // panels below are set this way: bill status "B" shows only the pay panel. Otherwise, any
        // cancelled ticket hides both button panels. If none is cancelled but one is recovered,
        // only the no-button panel shows. If neither applies, the normal button panel shows.
        if ( ticketOrderId != 0L) {
            logger.info("PosTicketOrderInfoPlugin afterDataLoad 礼券发售单详情 参数：" + ticketOrderId);
            // 查询礼券发售单
            DynamicObject ticketOrder = queryTicketOrderDetail(ticketOrderId);
            // 发售单号
            data.set(cid_ordernumber, ticketOrder.getString("billno"));
            // 订单日期
            data.set(cid_ordertime, new SimpleDateFormat("yyyy-MM-dd").format(ticketOrder.getDate("createtime")));
            // 邀约合作方
            data.set(cid_olinvitation, ticketOrder.getString("olinvitateid.name"));
            // 门店
            data.set(cid_storename, ticketOrder.getString("branchid.name"));
            // 总张数
            data.set(cid_allqty, "共" + ticketOrder.getString("publishqty") + "张 需付款:");
            // 实付金额
            data.set(cid_realprice, ticketOrder.getBigDecimal("amount"));
            // 礼券集合
            DynamicObjectCollection ticketInfoList = ticketOrder.getDynamicObjectCollection("entryentity");
            // 控制按钮显示
            if (ticketOrder.get("billstatus").equals("B")) {
                ((ExtBillView)this.view).hide("paymoneybuttonpanel", false);
                ((ExtBillView)this.view).hide("buttonpanel", true);
                ((ExtBillView)this.view).hide("nobuttonpanel", true);
            } else {
                // 如果至少有一张礼券已退款
                if (OlstoreTicketHelper.isHaveRecoveryTicket(ticketInfoList)) {
                    ((ExtBillView)this.view).hide("buttonpanel", true);
                    ((ExtBillView)this.view).hide("nobuttonpanel", false);
                } else {
                    ((ExtBillView)this.view).hide("buttonpanel", false);
                    ((ExtBillView)this.view).hide("nobuttonpanel", true);
                }
                // 如果至少有一张礼券已核销
                if (OlstoreTicketHelper.isHaveCancelTicket(ticketInfoList)) {
                    ((ExtBillView)this.view).hide("buttonpanel", true);
                    ((ExtBillView)this.view).hide("nobuttonpanel", true);
                }
                ((ExtBillView)this.view).hide("paymoneybuttonpanel", true);
            }
            // 显示礼券详情
            DynamicObjectCollection collection = new DynamicObjectCollection();
            // Builds one "ticketlist" row for each entryentity line, reading fields from the
            // ticket that the line references. Face values are formatted with setScale(2),
            // stripTrailingZeros and toPlainString, so 50.00 shows as "50" and 12.50 as "12.5".
            // setScale without a rounding mode throws if a value carries more than two decimals.
            for (int i = 0; i < ticketInfoList.size(); i++) {
                // 获取优惠券EntryEntity
                DynamicObject ticket = ticketInfoList.get(i).getDynamicObject("ticketid");
                // Each row is created from the grid's entry type and added to a fresh collection,
                // which replaces the grid after the loop.
                DynamicObject dataObject = ((BillFormData)getBillData()).createNewEntryDynamicObject(ticketentrys);
                // Only the first ticket's id is kept as the model value "ticketid". onPayBack
                // later passes that id to the payment result view.
                if (i == 0) {
                    ((BillFormData)billData).updateValue("ticketid", ticket.getString("id"));
                }
                // 礼券Id
                dataObject.set("id", ticket.get("id"));
                // 礼券号码
                dataObject.set("number", ticket.get("number"));
                // 开始时间
                dataObject.set("starttime", DateUtils.formatDate(ticket.getDate("starttime"), "yyyy-MM-dd"));
                // 结束时间
                dataObject.set("endtime", DateUtils.formatDate(ticket.getDate("endtime"), "yyyy-MM-dd"));
                // 使用限制
                dataObject.set("limitname", OlstoreUtil.getTicketApplyTerminal(ticket.getInt("ticketapplyterminal")));
                // 礼券面值
                dataObject.set("ticketvalue",
                    ticket.getBigDecimal("ticketvalue").setScale(2).stripTrailingZeros().toPlainString());
                // 礼券使用条件
                long ticketTypeId = ticket.getLong("tickettypeid.id");
                // The ticket type is loaded once per row, so a ten-ticket order makes ten extra
                // loads. It supplies the minimum spend and the usage mode.
                DynamicObject ticketTypeDyn = BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
                // Builds the usage condition text. With a minimum spend of 100.00, the row shows
                // "满100元使用".
                dataObject.set("minconsumeamount", "满"
                    + ticketTypeDyn.getBigDecimal("minconsumeamount").setScale(2).stripTrailingZeros().toPlainString()
                    + "元使用");
                collection.add(dataObject);
                // The third argument is the row index, so each row shows its own panel. Usage mode
                // 0 shows the cash-ticket panel, and any other value shows the gift-ticket panel.
                if (ticketTypeDyn.getInt("usagemode") == 0) {
                    ((ExtBillView)this.view).hide("cashticketpanel", false, i);
                    ((ExtBillView)this.view).hide("giftticketpanel", true, i);
                } else {
                    ((ExtBillView)this.view).hide("cashticketpanel", true, i);
                    ((ExtBillView)this.view).hide("giftticketpanel", false, i);
                }
            }
            // Setting the collection once after the loop swaps all rows in a single step. Rows
            // from an earlier load are not merged in.
            data.set(ticketentrys, collection);
        }
    }

    /**
     * 查询礼券发售单
     *
     * @param ticketOrderId 订单Id
     * @return 礼券发售单
     */
    private DynamicObject queryTicketOrderDetail(long ticketOrderId) {
        // Every caller loads the order again instead of keeping a copy, so each handler reads the
        // state stored at that moment, such as recyclebillno and salestatus.
        return BusinessDataServiceHelper.loadSingle(ticketOrderId, "ocgcm_ticketspublish");
    }

    /**
     * Dispatches on the clicked control id. A handled case that returns early also skips
     * super.onClick at the end.
     */
    @Override
    protected void onClick(ClickEvent event) {
        // 被点击的ID
        String eventId = event.getId();
        // 会员Id
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
        switch (eventId) {
            // Refund asks for confirmation first. The Yes/No answer arrives in onMessageCallBack,
            // which performs the actual refund.
            case cid_refund:
                // 发售单Id
                Long ticketorderid = ((BillFormData)billData).getLong("ticketorderid");
                // 查询礼券发售单
                DynamicObject ticketOrder = queryTicketOrderDetail(ticketorderid);
                String recyclebillno = ticketOrder.getString("recyclebillno");
                // updateSaleStatus fills recyclebillno after a successful refund, so an order that
                // has already been refunded is turned away here. It is not turned away after a
                // failed refund, because updateReturnPayInfo leaves that field empty.
                if (StringUtils.isNotBlank(recyclebillno)) {
                    ((ExtBillView)this.view).showMessage("已经发起过申请退款，请联系客服进行退款");
                    return;
                }
                // A click that isFastClickByTime judges too quick after the previous one, using
                // MIN_CLICK_DELAY_TIME, gets no dialog. Instead it gets a notice and the refund
                // button is disabled.
                if (!ButtonFastClickUtil.isFastClickByTime(MIN_CLICK_DELAY_TIME)) {
                    ((ExtBillView)this.view).showMessage("确定要对礼券订单发起退款吗？", MessageBoxType.YesNO, new CallBackArgu());
                } else {
                    ((ExtBillView)this.view).showMessage("已提交申请，请勿重复点击");
                    ((ExtBillView)this.view).disable(cid_refund, true);
                }
                break;
            // Payment is throttled per member through the shared distributed cache.
            case "paymoney":
                // The key holds only the member id, so the throttle covers all of that member's
                // orders, not just this one.
                String memberIdKey = "PosTicketOrderInfoPlugin_payMoneyKey" + memberId;
                // 如果缓存在，再次发起购卖则提示客户
                if (CACHE.contains(memberIdKey)) {
                    ((ExtBillView)this.view).showMessage("请勿频繁点击", MessageBoxType.Toast);
                    return;
                }
                // 如果缓存不存在，添加缓存
                CACHE.put(memberIdKey, memberIdKey, 5);
                payMoney(event);
                break;
            default:
                break;
        }
        // Reached by the default case and by both handled cases when they do not return early.
        super.onClick(event);
    }

    /**
     * 支付
     *
     * @param event 点击事件
     */
    private void payMoney(ClickEvent event) {
        // 发售单Id
        Long ticketorderid = ((BillFormData)billData).getLong("ticketorderid");
        // The store comes from the event's current store when present, otherwise from the default
        // store. This id is sent with the checkout and later stored as "customerId".
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
        JSONObject currentStore = OlstoreUtil.getCurrentStore(event);
        Long customerId = currentStore == null ? OlstoreStoreInfoHelper.getDefaultStore().getLong("id") : currentStore.getLong("id");
        // 查询礼券发售单
        DynamicObject ticketOrder = queryTicketOrderDetail(ticketorderid);
        // 销售单状态
        String saleStatus = ticketOrder.getString("salestatus");
        // Status "S" stops a second payment. updateSaleStatus writes the same value after a
        // refund, so a refunded order is also rejected here.
        if (StringUtils.equals(saleStatus, "S")) {
            ((ExtBillView)this.view).showMessage("已支付，请勿重复支付");
            return;
        }
        CheckOutCounterInfo checkOutCounterInfo = new CheckOutCounterInfo();
        // The checkout bill number joins the order id and the current millisecond count as text.
        // For example, id 123 and a clock reading of 456 give "123456", so every attempt gets a
        // new number.
        checkOutCounterInfo.setBillNo(ticketOrder.getString("id") + System.currentTimeMillis());
        checkOutCounterInfo.setBody("购买了");
        checkOutCounterInfo.setOperaTime(new Date());
        checkOutCounterInfo.setSpbillCreateIp("172.0.0.1");
        checkOutCounterInfo.setStoreId(customerId);
        checkOutCounterInfo.setOperatorId(memberId);
        BigDecimal totalrealamount = ticketOrder.getBigDecimal("amount");

        // The app id from the online-store config and the member id are used to find the member's
        // wallet user. Its openId is required by the checkout.
        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        String appId = olstoreCogInfo.getString("appid");
        JSONObject jsonObject = OlstoreMemberHelper.queryWechatUserById(appId, memberId);
        JSONObject paramJson = new JSONObject();
        logger.info("queryWechatUserById查询openid结果：" + JSONObject.toJSONString(jsonObject));
        // 如果查询不到用户信息，则提示支付失败
        if (jsonObject == null || jsonObject.getInteger("code") != 0) {
            // Both failure forms end payment before any pay mode is contacted, and nothing is
            // written to the page cache.
            if (jsonObject == null) {
                ((ExtBillView)this.view).showMessage("支付失败,错误信息是：jsonObject is null");
            } else {
                ((ExtBillView)this.view).showMessage("支付失败,错误信息是：" + jsonObject.getString("message"));
            }
            return;
        }
        // The openId is read from the lookup's "data" object.
        JSONObject data = jsonObject.getJSONObject("data");
        checkOutCounterInfo.setOpenId(data.getString("openId"));
        // 返回JS的Map
        Map<String, String> map = new HashMap<>(5);
        // The store's configured pay mode picks the branch. Only the "wechatpayment" and
        // "kingdeefinancepay" keys are handled, and any other value stops with a configuration
        // message.
        long payWay = PayTradeHelper.getOlStorePayWay(customerId);
        String outTradeNo;
        if (PaymentModeEnum.getKey("wechatpayment") == payWay) {
            // Creates the prepay order for the "amount" field. Anything other than
            // TradeStatus.SUCCESS returns before the page cache is written, so onPayBack has no
            // data to read for that attempt.
            MiniPayResult miniPayData = PayTradeHelper.getMiniPayData(checkOutCounterInfo, totalrealamount);
            logger.info("PosTicketOrderPayPlugin getMiniPayData result :" + JSON.toJSONString(miniPayData));
            // 如果微信支付不成功，则提示错误，不做任何操作
            if (!TradeStatus.SUCCESS.equals(miniPayData.getTradeStatus())) {
                ((ExtBillView)this.view).showMessage("微信支付失败,错误信息是：" + miniPayData.getErrorMessage());
                return;
            }
            // 微信下单成功，组装拉起支付所需参数
            JSONObject payResponse = miniPayData.getPayResponse();
            paramJson.put("payResponse", payResponse);
            // The out_trade_no from the prepay response becomes the trade number stored for
            // onPayBack.
            outTradeNo = payResponse.getString("out_trade_no");
            payResponse.getString("trade_no");
            // These five keys (timeStamp, nonceStr, package, signType, paySign) are the arguments
            // wxPay passes to the client payment call. Both pay branches fill the same keys.
            map.put("timeStamp", miniPayData.getTimeStamp());
            map.put("nonceStr", miniPayData.getNonceStr());
            map.put("package", miniPayData.getPackages());
            map.put("signType", miniPayData.getSignType());
            map.put("paySign", miniPayData.getPaySign());
        } else if (PaymentModeEnum.getKey("kingdeefinancepay") == payWay) {
            // The finance-pay response is checked twice: a null payResponse and a bizCode other
            // than TRADE_SUCCESS each stop the payment with their own message.
            MiniPayResult finPayData = FinPayTradeHelper.finPay(checkOutCounterInfo, totalrealamount);
            logger.info("PosTicketOrderPayPlugin finPayData result :" + JSON.toJSONString(finPayData));
            JSONObject finPay = finPayData.getPayResponse();
            logger.info("PosTicketOrderPayPlugin finPay result :" + JSON.toJSONString(finPay));
            if (finPay == null) {
                ((ExtBillView)this.view).showMessage("金蝶金融支付接口响应失败：");
                return;
            }
            // 如果金蝶支付不成功，则提示错误，不做任何操作
            if (!ResponseEnum.TRADE_SUCCESS.getCode().equals(finPay.getString("bizCode"))) {
                ((ExtBillView)this.view).showMessage("金蝶金融支付接口支付失败：" + finPay.getString("bizMsg"));
                return;
            }
            map.put("timeStamp", finPay.getString("timeStamp"));
            map.put("nonceStr", finPay.getString("nonceStr"));
            // The response field is named "packages", but the client expects the key "package", so
            // the name is mapped here.
            map.put("package", finPay.getString("packages"));
            map.put("signType", finPay.getString("signType"));
            map.put("paySign", finPay.getString("paySign"));
            // In this mode the stored trade number is the response's bizNo.
            outTradeNo = finPay.getString("bizNo");
        } else {
            ((ExtBillView)this.view).showMessage("线上支付当前仅支持微信支付或金蝶金融支付，且需勾选'适用线上支付'，请前往后台配置。");
            return;
        }
        logger.info("payMoney prepay :" + JSON.toJSONString(map));
        // 记下支付信息，支付成功回调时生成支付流水
        PageCache pageCache = new PageCache(((ExtBillView)this.view).getPageId());
        pageCache.put("totalrealamount", String.valueOf(totalrealamount));
        pageCache.put("outTradeNo", outTradeNo);
        pageCache.put("customerId", String.valueOf(customerId));
        pageCache.put("payWay", String.valueOf(payWay));
        // 拉起微信支付
        ((ExtBillView)this.view).wxPay(map);
        logger.info("认筹礼券支付- 拉起微信支付");
    }

    /**
     * 生成认筹礼券支付流水参数
     *
     * @param totalrealamount : 总实付金额
     * @param outTradeNo : 支付订单号
     * @param TradeNo : 第三方流水号
     * @param storeId : 销售门店
     * @param payWay : 支付方式
     * @return 支付流水参数
     */
    private List<JSONObject> buildPaySuccessParam(String totalrealamount, String outTradeNo, String TradeNo,
        long storeId, DynamicObject payWay) {
        // Builds the payment-flow list that TicketPayHelper.afterPayTicketSuccess receives.
        logger.info("生成认筹礼券支付流水参数, storeId：" + storeId);
        List<JSONObject> result = new ArrayList<>();
        // When isNotNull rejects the trade number, the list comes back empty. Otherwise the
        // payment sub-type is loaded by its fixed id from "ocdbd_paywaytype".
        if (StringUtil.isNotNull(outTradeNo)) {
            // 创建支付单
            DynamicObject payWayType =
                BusinessDataServiceHelper.loadSingle(960797054941170688L, "ocdbd_paywaytype");
            // The amount stays the string taken from the page cache, and payWay is the loaded
            // "ocdbd_paymode" record, not its id.
            JSONObject params = new JSONObject();
            // 实收金额
            params.put("amount", totalrealamount);
            // 支付方式
            params.put("payWay", payWay);
            // 订单号
            params.put("orderNo", outTradeNo);
            // 支付小类
            params.put("payWayType", payWayType);
            // 第三方流水号
            params.put("bankExchangeNo", TradeNo);
            // 销售门店
            params.put("salebranchid", storeId);
            // The list holds at most one entry.
            result.add(params);
        }
        return result;
    }

    /**
     * 支付成功后回调函数
     */
    @Override
    public void onPayBack(PayBackEvent event) {
        // The callback's "pay" map carries a boolean "result". Only true records the payment, and
        // false only reaches super.onPayBack.
        Object payStatus = ((Map)event.getEventParam().get("pay")).get("result");
        boolean isPaysuccess = (boolean)payStatus;
        if (isPaysuccess) {
            // 当前单据的ID
            String ticketorderid = ((BillFormData)billData).getString("ticketorderid");
            // Both ids come from the model values that afterDataLoad set. ticketid is the first
            // ticket's id.
            String ticketid = ((BillFormData)billData).getString("ticketid");
            // Same page id as in payMoney, so this reads the amount, trade number, store and pay
            // mode saved there. The third-party number is passed as an empty string.
            PageCache pageCache = new PageCache(((ExtBillView)this.view).getPageId());
            //生成认筹礼券支付流水参数
            List<JSONObject> params = buildPaySuccessParam(pageCache.get("totalrealamount"), pageCache.get("outTradeNo"), "",
                Long.parseLong(pageCache.get("customerId")),
                BusinessDataServiceHelper.loadSingle(Long.parseLong(pageCache.get("payWay")), "ocdbd_paymode"));
            // Records the payment against a freshly loaded order, using the flow list built above.
            TicketPayHelper.afterPayTicketSuccess(queryTicketOrderDetail(Long.parseLong(ticketorderid)), params, "1");
            // Opens the payment result view in a new window and passes it the order id and the
            // first ticket id.
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.addCustomParam("billId", ticketorderid);
            openParam.addCustomParam("ticketId", ticketid);
            openParam.setViewId("ocpos_ticketorder_filpay");
            ((ExtBillView)this.view).showView(openParam);
        }
        // super.onPayBack runs whether or not the payment succeeded.
        super.onPayBack(event);
    }

    /**
     * 退款确认框的回调函数
     */
    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        ((ExtBillView)this.view).disable(cid_refund, true);
        ((ExtBillView)this.view).showMessage("正在退款中，请稍等");
        // 从回调中获取当前按钮回调信息
        Map<String, Integer> messageBackMap = (Map)event.getEventParam().get("messageback");
        // 获取确认框的结果, 1代表立即退款
        int result = messageBackMap.getOrDefault("result", 0);
        // 1 means the user chose to refund now, and a missing result defaults to 0. The button is
        // disabled and the "refunding" message shown before this check, so they also apply when
        // the user declines.
        if (result == 1) {
            refund();
        }
        // Runs for every answer, after any refund has finished.
        super.onMessageCallBack(event);
    }

    /**
     * 退款
     */
    private void refund() {
        // The start time feeds the duration log at the end. That log is reached only on paths that
        // do not return early.
        long start = System.currentTimeMillis();
        // 礼券发售单Id
        long ticketOrderId = ((BillFormData)billData).getLong("ticketorderid");
        // 会员Id
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
        // 查询礼券单
        DynamicObject ticketOrder = queryTicketOrderDetail(ticketOrderId);
        // A missing order skips all refund work and ends at the status message below.
        if (ticketOrder != null) {
            // 礼券集合
            DynamicObjectCollection ticketInfoList = ticketOrder.getDynamicObjectCollection("entryentity");
            // 判断是否有已核销的礼券
            boolean isHaveCancelTicket = OlstoreTicketHelper.isHaveCancelTicket(ticketInfoList);
            // 含有已核销的礼券时不能回收礼券发售单
            if (isHaveCancelTicket) {
                ((ExtBillView)this.view).showMessage("退款失败, 原因: 订单中含有已核销的礼券。");
                // Any cancelled ticket blocks the refund before a recycle order is created.
                return;
            }
            // 组装回收礼券订单参数
            JSONObject jsonObject = buildRecycleTicketParam(ticketOrder);
            // The recycle parameters are built before the throttle check, so they are logged even
            // when the call is then skipped.
            logger.info("PosTicketOrderInfoPlugin refund 调用礼券回收接口参数：" + JSON.toJSONString(jsonObject));
            // The throttle key holds only the member id, with a timeout of 10. A repeat within
            // that window returns without any message, leaving the "refunding" notice shown by
            // onMessageCallBack.
            String memberIdKey = "PosTicketOrderInfoPlugin_refund" + memberId;
            // 如果缓存在，则不再重复创建回收单
            if (CACHE.contains(memberIdKey)) {
                logger.info("PosTicketOrderInfoPlugin refund 防止重复创建回收单：" + ticketOrderId);
                return;
            }
            // 防止重复创建回收单
            CACHE.put(memberIdKey, memberIdKey, 10);
            // Creates the recycle order. A "code" of "success" means data.id holds the return bill
            // id, which updateSaleStatus, updateReturnPayInfo and PaymentFlowHelper all use.
            JSONObject result = OlstoreTicketHelper.recycleTicketOrder(jsonObject);
            logger.info("PosTicketOrderInfoPlugin refund 调用礼券回收接口结果：" + JSON.toJSONString(result));
            if (result != null) {
                if (result.get("code").toString().equals("success")) {
                    // 封装退款对象
                    RefundInfo refundInfo = new RefundInfo();
                    // 售票单号
                    refundInfo.setBillNo(ticketOrder.getString("billno"));
                    // 操作时间
                    refundInfo.setOperaTime(new Date());
                    // 服务门店Id
                    long storeId = ticketOrder.getLong("branchid.id");
                    // The refund store is the order's branch, while payMoney used the event's
                    // current store or the default store.
                    refundInfo.setStoreId(storeId);
                    // 操作人
                    refundInfo.setOperatorId(memberId);
                    // The first paymodeentry row gives the original trade reference and out order
                    // number. An order with no such rows makes get(0) throw.
                    DynamicObjectCollection dynamicObjectCollection = ticketOrder.getDynamicObjectCollection("paymodeentry");
                    DynamicObject dynamicObject = dynamicObjectCollection.get(0);
                    String tradeReferenceNo = dynamicObject.getString("tradereference");
                    String outOrderNumber = dynamicObject.getString("outorderno");
                    // 实付
                    BigDecimal refundAmount = ticketOrder.getBigDecimal("amount");
                    // The pay mode is looked up from the order's branch and again picks between
                    // the two supported refund paths.
                    long payWay = PayTradeHelper.getOlStorePayWay(storeId);
                    // 支付方式是否是微信支付
                    if (PaymentModeEnum.getKey("wechatpayment") == payWay) {
                        // Refunds the full "amount" of the order. On success, the trade reference
                        // is replaced by the refund's transaction_id before it is written back.
                        RefundResult refundData =
                            PayTradeHelper.getRefundData(refundInfo, PaymentModeEnum.getKey("wechatpayment"),
                                tradeReferenceNo, outOrderNumber, refundAmount);
                        logger.info("PosTicketOrderInfoPlugin refund 调用退款接口结果：" + JSON.toJSONString(refundData));
                        // 如果退款成功,则将单据收款状态修改为已退款、回写礼券回收订单销售单状态以及第三方流水信息
                        if (TradeStatus.SUCCESS.equals(refundData.getTradeStatus())) {
                            // 获取第三方退款流水号
                            tradeReferenceNo = refundData.getRefundResponse().getString("transaction_id");
                            // 预计提示框
                            ((ExtBillView)this.view).showMessage("退款成功。", MessageBoxType.Toast);
                            // 更新销售状态
                            updateSaleStatus(ticketOrder, result, outOrderNumber, tradeReferenceNo);
                            // After success, control falls through past the branches to write the
                            // refund fund flow.
                            goPage("ocpos_ticketlistm");
                        } else {
                            // 如果退款不成功,则将第三方流水信息回写到礼券回收订单信息
                            updateReturnPayInfo(ticketOrder, result, outOrderNumber, tradeReferenceNo);
                            // 预计提示框
                            ((ExtBillView)this.view).showMessage(
                                "退款失败, 原因:" + refundData.getErrorMessage() + ", billId：" + result.get("billId"));
                            // A failed refund still records its trade details on the return bill
                            // through updateReturnPayInfo, but it writes no fund flow.
                            return;
                        }

                    } else if (PaymentModeEnum.getKey("kingdeefinancepay") == payWay) {
                        refundInfo.setOutTradeNo(outOrderNumber);
                        // This mode needs the original out trade number and a positive amount, so
                        // abs() turns a stored -80 into 80.
                        RefundResult refundResult = FinPayTradeHelper.kingDeeRefund(refundInfo, refundAmount.abs());
                        logger.info("认筹礼券退款refundResult :" + JSON.toJSONString(refundResult));
                        TradeStatus tradestatus = refundResult.getTradeStatus();
                        StringBuilder errorMessage = new StringBuilder();
                        if (TradeStatus.SUCCESS.equals(tradestatus)) {
                            JSONObject refundResponse = refundResult.getRefundResponse();
                            // The trade reference prefers oriPayOrgTransNo and falls back to
                            // thirdNo. The processing branch below may also fall back to outNo.
                            tradeReferenceNo = refundResponse.getString("oriPayOrgTransNo");
                            if (StringUtils.isEmpty(tradeReferenceNo)) {
                                tradeReferenceNo = refundResponse.getString("thirdNo");
                            }
                            logger.info("认筹礼券退款refundResponse :" + JSON.toJSONString(refundResponse));
                            // 退款处理中时轮询查询退款结果
                            if (ResponseEnum.TRADE_PROCESSING.getCode().equals(refundResponse.getString("bizCode"))) {
                                // A "processing" reply is followed by polling loopQueryResult with
                                // the reply's bizNo and the refund store. Only a TRADE_SUCCESS
                                // result from that query counts as refunded.
                                String tradeNo = refundResponse.getString("bizNo");
                                JSONObject tradeQuery =
                                    FinPayTradeHelper.loopQueryResult(tradeNo, "12", refundInfo.getStoreId());
                                logger.info("认筹礼券退款查询tradeQuery :" + JSON.toJSONString(tradeQuery) + tradeNo);
                                if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                                    if (StringUtils.isEmpty(tradeReferenceNo)) {
                                        tradeReferenceNo = refundResponse.getString("outNo");
                                    }
                                    // 更新销售状态
                                    updateSaleStatus(ticketOrder, result, outOrderNumber, tradeReferenceNo);
                                    // 预计提示框
                                    ((ExtBillView)this.view).showMessage("退款成功。", MessageBoxType.Toast);
                                    goPage("ocpos_ticketlistm");
                                } else {
                                    // A failed query's bizMsg becomes the error text. The return
                                    // bill still gets the trade details, but no status change is
                                    // made.
                                    errorMessage.append(tradeQuery.get("bizMsg"));
                                    // 如果退款不成功,则将第三方流水信息回写到礼券回收订单信息
                                    updateReturnPayInfo(ticketOrder, result, outOrderNumber, tradeReferenceNo);
                                    // 预计提示框
                                    ((ExtBillView)this.view).showMessage(
                                        "退款失败, 原因:" + errorMessage + ", billId：" + result.get("billId"));
                                    return;
                                }
                            } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(refundResponse.getString("bizCode"))) {
                                // 更新销售状态
                                updateSaleStatus(ticketOrder, result, outOrderNumber, tradeReferenceNo);
                                // 预计提示框
                                ((ExtBillView)this.view).showMessage("退款成功。", MessageBoxType.Toast);
                                // An immediate TRADE_SUCCESS is handled the same way as a
                                // successful poll.
                                goPage("ocpos_ticketlistm");
                            } else {
                                // Any other bizCode is treated as a failure and uses the reply's
                                // bizMsg as the reason.
                                errorMessage.append(refundResponse.get("bizMsg"));
                                // 如果退款不成功,则将第三方流水信息回写到礼券回收订单信息
                                updateReturnPayInfo(ticketOrder, result, outOrderNumber, tradeReferenceNo);
                                // 预计提示框
                                ((ExtBillView)this.view).showMessage(
                                    "退款失败, 原因:" + errorMessage + ", billId：" + result.get("billId"));
                                return;
                            }
                        } else {
                            // 如果退款不成功,则将第三方流水信息回写到礼券回收订单信息
                            updateReturnPayInfo(ticketOrder, result, outOrderNumber, tradeReferenceNo);
                            ((ExtBillView)this.view).showMessage(
                                "退款失败, 原因:" + refundResult.getErrorMessage() + ", billId：" + result.get("billId"));
                            // A non-SUCCESS trade status from kingDeeRefund fails before the
                            // response body is read.
                            return;
                        }
                    } else {
                        ((ExtBillView)this.view).showMessage("线上支付当前仅支持微信支付或金蝶金融支付，且需勾选'适用线上支付'，请前往后台配置。");
                        // Pay modes other than the two supported ones end here. The recycle order
                        // already created stays in place.
                        return;
                    }
                    // Reached only after a successful refund in either mode. The return bill id
                    // from the recycle result becomes the fund flow's bill, along with the
                    // refunded amount, trade numbers, store and pay mode.
                    Object billId = result.getJSONObject("data").get("id");
                    // 写入退款资金流水
                    PaymentFlowHelper.afterPayTicketSuccess(billId, refundAmount, outOrderNumber, tradeReferenceNo,
                        storeId, payWay);
                } else {
                    ((ExtBillView)this.view).showMessage("退款失败, 原因:" + result.getString("message"));
                }
            } else {
                ((ExtBillView)this.view).showMessage("退款失败, 原因:result is null");
            }
        } else {
            ((ExtBillView)this.view).showMessage("订状态单不是待付款，取消失败！");
        }
        // Early returns and the failure messages above skip this duration log.
        logger.info("认筹礼券退款耗时统计  refund " + (System.currentTimeMillis() - start) + " 毫秒。");
    }

    /**
     * 退款成功后回写发售单与回收单的销售状态及流水信息
     *
     * @param ticketOrder 礼券发售单
     * @param result 回收礼券结果集
     * @param outOrderNumber 支付订单号
     * @param tradeReferenceNo 第三方流水号
     */
    private void updateSaleStatus(DynamicObject ticketOrder, JSONObject result, String outOrderNumber,
        String tradeReferenceNo) {
        // 退款成功回写ticketOrder状态
        JSONObject data = result.getJSONObject("data");
        // Loads the return bill that the recycle call created. Setting recyclebillno on the order
        // is what later makes the refund click refuse a second attempt.
        DynamicObject ticketsReturn = BusinessDataServiceHelper.loadSingle(data.getLong("id"), "ocgcm_ticketsreturn");
        ticketOrder.set("recyclebillno", ticketsReturn.getString("billno"));
        // Both bills get status "S", the same value payMoney treats as already paid.
        ticketOrder.set("salestatus", "S");
        ticketsReturn.set("salestatus", "S");
        DynamicObjectCollection dynamicObjectCollection = ticketsReturn.getDynamicObjectCollection("ticrreturnentry");
        // Only the first ticrreturnentry row receives the out order number, trade reference and
        // payment time.
        DynamicObject dynamicObject = dynamicObjectCollection.get(0);
        // 写入订单编号
        dynamicObject.set("outorderno", outOrderNumber);
        // 写入第三方流水
        dynamicObject.set("tradereference", tradeReferenceNo);
        // 写入支付时间
        dynamicObject.set("paytime", new Date());
        // The modified collection is set back before saving. The order and the return bill are
        // saved by two separate updates, order first.
        ticketsReturn.set("ticrreturnentry", dynamicObjectCollection);
        SaveServiceHelper.update(ticketOrder);
        SaveServiceHelper.update(ticketsReturn);
    }

    /**
     * 将退款流水信息回写到礼券回收单
     *
     * @param ticketOrder 礼券发售单
     * @param result 回收礼券结果集
     * @param outOrderNumber 支付订单号
     * @param tradeReferenceNo 第三方流水号
     */
    private void updateReturnPayInfo(DynamicObject ticketOrder, JSONObject result, String outOrderNumber,
        String tradeReferenceNo) {
        // 回写礼券回收单的流水信息
        JSONObject data = result.getJSONObject("data");
        // Loads the same return bill as updateSaleStatus but changes no status. Only its first
        // entry row gets the trade details.
        DynamicObject ticketsReturn = BusinessDataServiceHelper.loadSingle(data.getLong("id"), "ocgcm_ticketsreturn");
        DynamicObjectCollection dynamicObjectCollection = ticketsReturn.getDynamicObjectCollection("ticrreturnentry");
        DynamicObject dynamicObject = dynamicObjectCollection.get(0);
        // 写入订单编号
        dynamicObject.set("outorderno", outOrderNumber);
        // 写入第三方流水
        dynamicObject.set("tradereference", tradeReferenceNo);
        // 写入支付时间
        dynamicObject.set("paytime", TimeServiceHelper.now());
        // The payment time here comes from TimeServiceHelper.now(), while updateSaleStatus uses
        // new Date().
        ticketsReturn.set("ticrreturnentry", dynamicObjectCollection);
        // Only the return bill is saved. The sale order, including its empty recyclebillno, is
        // left unchanged.
        SaveServiceHelper.update(ticketsReturn);
    }

    /**
     * 跳转页面
     *
     * @param pageName 页面标识
     */
    private void goPage(String pageName) {
        // Opens the view in a new window with no custom parameters.
        OpenParam openParam = new OpenParam();
        openParam.setViewId(pageName);
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtBillView)this.view).showView(openParam);
    }

    /**
     * 组装回收礼券订单参数
     *
     * @param ticketOrder 礼券发售单
     * @return json参数
     */
    private JSONObject buildRecycleTicketParam(DynamicObject ticketOrder) {
        // 参数
        JSONObject param;
        // 礼券List
        List<JSONObject> ticketInfoList;
        // 支付流水List
        List<JSONObject> payinfolist;
        // 支付流水
        JSONObject payinfo;
        // 门店
        long branchId = ticketOrder.getLong("branchid.id");
        // The branch's store record supplies the sales organisation, which is used as both the
        // managing and the settlement organisation.
        logger.info("PosTicketOrderInfoPlugin buildRecycleTicketParam 门店branchId：" + branchId);
        DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(branchId);
        // 销售组织
        Long orgId = storeInfo.getLong("saleorg");
        // The refund mode written into payinfo is always the "wechatpayment" record, whatever pay
        // mode the store uses.
        DynamicObject payWay =
            BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("wechatpayment"), "ocdbd_paymode");
        // The parameter keys, fixed ids and the realamount total are what recycleTicketOrder
        // receives. refund() itself sends the "amount" field to the pay service.
        param = new JSONObject();
        // 售票单
        param.put("publishbillid", ((BillFormData)billData).getLong("ticketorderid"));
        // 单据类型
        param.put("billtypeid", 1043537744187706368L);
        // 管理组织
        param.put("org", orgId);
        // 门店
        param.put("branchid", branchId);
        // 结算币别
        param.put("settlecurrencyid", 1L);
        // 结算组织
        param.put("settleorgid", orgId);
        // 本位币
        param.put("localcurrencyid", 1);
        // 实退金额
        param.put("amount", ticketOrder.getBigDecimal("realamount"));
        // 礼券信息
        ticketInfoList = new ArrayList<>();
        // 领券信息
        DynamicObjectCollection ticketOrderList = ticketOrder.getDynamicObjectCollection("entryentity");
        // Each ticket's returnAmount is realamount divided by the ticket count, rounded HALF_UP to
        // 2 decimals. For example, 100.00 over 3 tickets gives 33.33 each, a total of 99.99. An
        // empty entryentity skips the loop, so no division by zero happens.
        for (DynamicObject object : ticketOrderList) {
            JSONObject ticketInfo = new JSONObject();
            // 礼券Id
            ticketInfo.put("ticketId", object.getLong("ticketid.id"));
            // 退款金额
            ticketInfo.put("returnAmount", ticketOrder.getBigDecimal("realamount")
                .divide(BigDecimal.valueOf(ticketOrderList.size()), 2, RoundingMode.HALF_UP));
            ticketInfoList.add(ticketInfo);
        }
        param.put("ticketInfoList", ticketInfoList);
        // 支付流水信息
        payinfolist = new ArrayList<>();
        // A single payment line carries the whole realamount, with exchange rate 0 and currency 1.
        payinfo = new JSONObject();
        // 支付方式
        payinfo.put("retmodeid", payWay.getPkValue());
        // 汇率
        payinfo.put("exchangerateid", 0);
        // 币别
        payinfo.put("retcurrencyid", 1);
        // 分摊金额
        payinfo.put("retamount", ticketOrder.getBigDecimal("realamount"));
        payinfolist.add(payinfo);
        // Both lists are attached before the parameters are returned to refund().
        param.put("payinfolist", payinfolist);
        return param;
    }
}
