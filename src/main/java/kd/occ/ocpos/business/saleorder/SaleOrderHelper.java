/*
 * Business helper for retail orders and returns. It queries delivery lines, works out the pay way
 * type of a payment, calls the electronic pay or refund gateway with logging, and records
 * collections as finentity rows plus payment flows. It also confirms settlement, shares ticket,
 * point and gift value across goods rows, issues tickets and points, and summarises return
 * discounts. fillFinEntry and savePaymentFlow are shared by the per-payment updates and by both
 * settlement confirmations. takeFlow matches records against flows already saved so that none is
 * recorded twice. settle applies the discount-handling fields, marks the bill settled and saves
 * it, so it must be the last step of each confirmation path.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.pay.PosPayLogHelper;

/**
 * 零售单业务帮助类
 */
public final class SaleOrderHelper {

    /**
     * Shared by the order and return queries, so both entities need the same field paths. Rows
     * come out one per delivery line, with the bill and goods-row fields repeated on each.
     */
    private static final String DELIVERY_SELECT = "id,billno,goodsentryentity.id,goodsentryentity.mustretqty,"
            + "goodsentryentity.salesorderdelivery.id,goodsentryentity.salesorderdelivery.deliverisdelivery";

    private SaleOrderHelper() {
    }

    /**
     * 查询零售单的配送明细：每个配送分录行一行，带单据编号、商品行可退数量及是否配送
     *
     * @param deliveryIds 配送分录行 id
     */
    public static DynamicObjectCollection queryDelivery(List<Object> deliveryIds) {
        return QueryServiceHelper.query("ocpos_saleorder", DELIVERY_SELECT,
                new QFilter("goodsentryentity.salesorderdelivery.id", "in", deliveryIds).toArray());
    }

    /**
     * 查询退货单的配送明细
     *
     * @param deliveryIds 配送分录行 id
     */
    public static DynamicObjectCollection queryReturnDelivery(List<Object> deliveryIds) {
        return QueryServiceHelper.query("ocpos_saleorder_return", DELIVERY_SELECT,
                new QFilter("goodsentryentity.salesorderdelivery.id", "in", deliveryIds).toArray());
    }

    /**
     * 支付方式的默认支付类型：支付方式（ocdbd_paymode）的支付类型（多选 paywaytype）中的第一个，无则为 null
     */
    public static DynamicObject getPayWayType(DynamicObject payWay) {
        return getPayWayType(payWay, null);
    }

    /**
     * 按付款码识别支付类型：付款码以支付类型的码前缀（codeprefix，逗号分隔）开头的类型，无匹配取默认支付类型
     */
    public static DynamicObject getPayWayType(DynamicObject payWay, String authCode) {
        if (payWay == null) {
            return null;
        }
        // The pay mode is reloaded by primary key so that its full paywaytype collection is
        // available. If the load returns nothing, the object passed in is read instead.
        DynamicObject payMode = BusinessDataServiceHelper.loadSingle(payWay.getPkValue(), "ocdbd_paymode");
        List<DynamicObject> types = new ArrayList<>();
        for (DynamicObject row : DynamicObjectUtils.getDynamicObjectCollection(payMode == null ? payWay : payMode, "paywaytype")) {
            // Each multi-select row holds the type id in fbasedataid. Types that fail to load are
            // dropped, so the order of the remaining ones decides which one is the default.
            DynamicObject type = BusinessDataServiceHelper.loadSingle(DynamicObjectUtils.getPkValue(row, "fbasedataid"), "ocdbd_paywaytype");
            if (type != null) {
                types.add(type);
            }
        }
        for (DynamicObject type : types) {
            // codeprefix may hold several prefixes separated by commas, and each is trimmed before
            // matching. For example, a prefix " 28" matches an authCode starting with "28". Blank
            // prefixes are skipped so they never match every code.
            for (String prefix : StringUtils.split(StringUtils.defaultString(type.getString("codeprefix")), ',')) {
                if (authCode != null && !prefix.trim().isEmpty() && authCode.startsWith(prefix.trim())) {
                    return type;
                }
            }
        }
        // Used when authCode is null or no prefix matched: the first loaded type, or null when
        // none loaded.
        return types.isEmpty() ? null : types.get(0);
    }

    /**
     * 统一电子支付结算：saleOption 为 1 时按付款码收款，否则按原交易号退款；请求与应答记入支付日志。
     * 返回 success、errorMsg、payResponse（网关应答）及网关结果 payResult 或 refundResult
     */
    public static JSONObject callUnifyElecSettle(DynamicObject saleOrder, PaymentRecord payRecord, String saleOption) {
        JSONObject request = new JSONObject(true);
        request.put("saleoption", saleOption);
        request.put("orderno", payRecord.getOrderNo());
        request.put("amount", payRecord.getAmount());
        // The request is logged before the gateway call and the result after it, so the log keeps
        // the request even when the call throws.
        PosPayLogHelper.savePayLog(payRecord.getBillNo(), request.toJSONString(), 1);
        JSONObject result = new JSONObject(true);
        // Only "1" collects money; any other value, null included, takes the refund branch.
        if ("1".equals(saleOption)) {
            PayResult pay = PayTradeHelper.barcodePay(payRecord.getPayWay(), payRecord.getBillNo(), payRecord.getOrderNo(), payRecord.getAmount());
            result.put("success", pay.getTradeStatus() == TradeStatus.SUCCESS);
            result.put("errorMsg", pay.getErrorMessage());
            result.put("payResponse", pay.getPayResponse());
            result.put("payResult", pay);
        } else {
            // Refund records carry negative amounts, so the gateway is given the absolute value.
            RefundResult refund = PayTradeHelper.barcodeRefund(payRecord.getPayWay(), payRecord.getOrderNo(), payRecord.getAmount().abs());
            result.put("success", refund.getTradeStatus() == TradeStatus.SUCCESS);
            result.put("errorMsg", refund.getErrorMessage());
            result.put("payResponse", refund.getRefundResponse());
            result.put("refundResult", refund);
        }
        PosPayLogHelper.savePayLog(payRecord.getBillNo(), result.toJSONString(), 0);
        return result;
    }

    /**
     * 按收款单的一行收款记录（ocpos_salepay.payrecords）填写支付记录：金额、时间、币别（无则取订单币别）、支付类型（无则取支付方式的默认类型）、
     * 卡号、交易号及挂账账户、原流水
     */
    public static void setEachPaymentRecord(DynamicObject saleOrder, PaymentRecord payRecord, DynamicObject pay) {
        payRecord.setAmount(DynamicObjectUtils.getBigDecimal(pay, "showamount"));
        payRecord.setPaytime(DynamicObjectUtils.getDate(pay, "paytime"));
        DynamicObject currency = DynamicObjectUtils.getDynamicObject(pay, "paycurrency");
        // The currency falls back to the order currency when the payment row has none.
        payRecord.setPayCurrency(currency != null ? currency : DynamicObjectUtils.getDynamicObject(saleOrder, "currencyid"));
        DynamicObject payWayType = DynamicObjectUtils.getDynamicObject(pay, "paywaytype");
        // The fallback loads the pay way's types and takes the first, since no auth code is given.
        payRecord.setPayWayType(payWayType != null ? payWayType : getPayWayType(payRecord.getPayWay()));
        payRecord.setCardNo(DynamicObjectUtils.getString(pay, "cardno"));
        payRecord.setOrderNo(DynamicObjectUtils.getString(pay, "orderno"));
        payRecord.setCreditAccountId(DynamicObjectUtils.getPkValue(pay, "creditaccountid"));
        payRecord.setPayFlowId(DynamicObjectUtils.getLong(pay, "payflowid"));
        // The source bill id comes from the order, not from the payment row.
        payRecord.setSourcebillId(DynamicObjectUtils.getLong(saleOrder, "sourcebillid"));
    }

    /**
     * 核销线上订单用的券（payticketinfo）：券须属于下单会员（vipid）且可用（P），核销后为已使用（C）并记用券单据编号（usebillno）。
     * 结果 code 为 success，否则为 fail 并带 message
     */
    public static JSONObject ticketInfoPay(DynamicObject order, long memberId) {
        JSONObject result = new JSONObject();
        long ticketId = DynamicObjectUtils.getPkValue(order, "payticketinfo");
        // An id of 0 means the order used no ticket, so nothing is loaded and the check below
        // fails.
        DynamicObject ticket = ticketId == 0L ? null : BusinessDataServiceHelper.loadSingle(ticketId, "ocdbd_ticketinfo");
        // The ticket must exist, belong to memberId and be in status P; otherwise the method fails
        // without changing the ticket.
        if (ticket == null || DynamicObjectUtils.getPkValue(ticket, "vipid") != memberId || !"P".equals(ticket.getString("ticketstatus"))) {
            result.put("code", "fail");
            result.put("message", "礼券不可用，核销失败。");
            return result;
        }
        // The ticket is marked used and saved only after all checks pass.
        ticket.set("ticketstatus", "C");
        ticket.set("usebillno", order.getString("billno"));
        SaveServiceHelper.save(new DynamicObject[]{ticket});
        result.put("code", "success");
        return result;
    }

    /**
     * 线上支付成功的收款参数：订单用了券（payticketinfo）时一条券支付（礼券支付方式 giftvoucherpay，金额为订单金额 sumbalamount，券号 cardNo、
     * 券 ticketInfo），交易号 outTradeNo 不为空时一条门店线上支付方式的支付（金额 amount、交易号 orderNo、银行流水号 bankExchangeNo）；各条带门店 salebranchid
     */
    public static List<JSONObject> buildKDPaySuccessParam(DynamicObject order, BigDecimal amount, String outTradeNo, String tradeNo) {
        List<JSONObject> params = new ArrayList<>();
        DynamicObject ticket = DynamicObjectUtils.getDynamicObject(order, "payticketinfo");
        if (ticket != null) {
            JSONObject param = new JSONObject();
            // The ticket line always carries the whole sumbalamount, independent of the amount
            // argument; the order can produce both a ticket line and an online line.
            param.put("amount", order.getBigDecimal("sumbalamount"));
            param.put("payWay", BusinessDataServiceHelper.loadSingle(PaymentModeEnum.getKey("giftvoucherpay"), "ocdbd_paymode"));
            param.put("cardNo", ticket.getString("number"));
            param.put("ticketInfo", ticket);
            param.put("salebranchid", order.get("salebranchid"));
            params.add(param);
        }
        // With no outTradeNo and no ticket the list is empty.
        if (StringUtils.isNotEmpty(outTradeNo)) {
            JSONObject param = new JSONObject();
            param.put("amount", amount);
            // The online pay way is looked up per store, from the order's salebranchid.
            param.put("payWay", BusinessDataServiceHelper.loadSingle(PayTradeHelper.getOlStorePayWay(DynamicObjectUtils.getPkValue(order, "salebranchid")), "ocdbd_paymode"));
            param.put("orderNo", outTradeNo);
            param.put("bankExchangeNo", tradeNo);
            param.put("salebranchid", order.get("salebranchid"));
            params.add(param);
        }
        return params;
    }

    /**
     * 线上订单支付成功：每条收款参数（amount、payWay、payWayType）记一行收款分录（finentity），实收（totalrealamount）加上各条金额，
     * 订单为已支付（A）、已结算（S）后保存；payOption 为 "1" 收款（其他为退款，金额记负数）
     */
    public static void afterPaySuccess(DynamicObject order, List<JSONObject> params, String payOption) {
        BigDecimal paid = BigDecimal.ZERO;
        for (JSONObject param : params) {
            BigDecimal amount = nvl(param.getBigDecimal("amount"));
            // Refunds are negated, so amount 30 with payOption "0" adds a −30 settlement row and
            // lowers totalrealamount by 30.
            amount = "1".equals(payOption) ? amount : amount.negate();
            // New rows are appended; existing finentity rows are kept.
            DynamicObject fin = order.getDynamicObjectCollection("finentity").addNew();
            fin.set("setllementid", param.get("payWay"));
            fin.set("paywaytypeid", param.get("payWayType"));
            fin.set("settleamount", amount);
            fin.set("paytime", TimeServiceHelper.now());
            paid = paid.add(amount);
        }
        // A null total is treated as zero before the paid sum is added.
        order.set("totalrealamount", nvl(order.getBigDecimal("totalrealamount")).add(paid));
        order.set("orderstatus", "A");
        order.set("salestatus", "S");
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    /**
     * 收款后：按支付记录填写订单的收款分录行，并记一条支付流水（ocdbd_paymentflow，含接口应答）
     */
    public static void updateSaleOrderAfterPayment(DynamicObject saleOrder, DynamicObject finEntry, PaymentRecord payRecord, java.util.Map<String, Object> response) {
        fillFinEntry(finEntry, payRecord);
        savePaymentFlow(saleOrder, payRecord, response, "1");
    }

    /**
     * 退款后：同收款，金额为负，流水记原支付流水 id（srcpayflowid）
     */
    public static void updateSaleOrderAfterRefund(DynamicObject saleOrder, DynamicObject finEntry, PaymentRecord payRecord, java.util.Map<String, Object> response) {
        // Only a positive amount is flipped, so an already negative one stays as it is. The record
        // itself is changed, so the caller sees the negative amount afterwards.
        if (payRecord.getAmount() != null && payRecord.getAmount().signum() > 0) {
            payRecord.setAmount(payRecord.getAmount().negate());
        }
        fillFinEntry(finEntry, payRecord);
        savePaymentFlow(saleOrder, payRecord, response, "0");
    }

    private static void fillFinEntry(DynamicObject finEntry, PaymentRecord payRecord) {
        finEntry.set("setllementid", payRecord.getPayWay());
        finEntry.set("paywaytypeid", payRecord.getPayWayType());
        finEntry.set("settlecurrid", payRecord.getPayCurrency());
        finEntry.set("settleamount", payRecord.getAmount());
        finEntry.set("paytime", payRecord.getPaytime());
        // 挂账：记挂账账户，未核销金额（notsettleamount）为挂账金额，供挂账核销与拉单读取
        if (payRecord.getCreditAccountId() > 0L) {
            finEntry.set("creditaccountid", payRecord.getCreditAccountId());
        }
        // notsettleamount is set only when the pay way is the credit pay mode, starting the open
        // credit at the full amount.
        if (payRecord.getPayWay() != null && PaymentModeEnum.creditpay.getKey() == DynamicObjectUtils.getPkValue(payRecord.getPayWay())) {
            finEntry.set("notsettleamount", payRecord.getAmount());
        }
    }

    private static void savePaymentFlow(DynamicObject saleOrder, PaymentRecord payRecord, java.util.Map<String, Object> response, String payOption) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocdbd_paymentflow");
        flow.set("billid", saleOrder.getPkValue());
        flow.set("billno", saleOrder.getString("billno"));
        flow.set("sourcebillid", payRecord.getSourcebillId());
        flow.set("settlement", payRecord.getPayWay());
        flow.set("paywaytype", payRecord.getPayWayType());
        flow.set("settleamount", payRecord.getAmount());
        flow.set("paytime", payRecord.getPaytime());
        flow.set("orderno", payRecord.getOrderNo());
        flow.set("cardno", payRecord.getCardNo());
        flow.set("tradereference", payRecord.getBankExchangeNo());
        flow.set("paystatus", payRecord.getPayStatus());
        flow.set("srcpayflowid", payRecord.getPayFlowId());
        // The gateway response is stored as JSON text; a null response stays null.
        flow.set("interfacedata", response == null ? null : com.alibaba.fastjson.JSON.toJSONString(response));
        flow.set("payoption", payOption);
        flow.set("currency", payRecord.getPayCurrency());
        flow.set("creditaccountid", payRecord.getCreditAccountId());
        SaveServiceHelper.save(new DynamicObject[]{flow});
        // Runs after the new flow is saved, so a refund also updates the payment flow it refers
        // to.
        addRefundToSourceFlow(payRecord);
    }

    /**
     * 退款记录了原支付流水时，原流水累计已退金额（refundamount，负数），退完（付款额加已退不大于 0）时标记全额已退
     */
    private static void addRefundToSourceFlow(PaymentRecord payRecord) {
        BigDecimal amount = payRecord.getAmount();
        // Only negative amounts that name a source flow are applied. For example, with source
        // settleamount 100, a refund of −40 gives refundamount −40 and 100−40=60>0, so isallrefund
        // stays false. A later −60 brings it to −100 and the sum to 0, so isallrefund becomes
        // true.
        if (payRecord.getPayFlowId() <= 0 || amount == null || amount.signum() >= 0) {
            return;
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(payRecord.getPayFlowId(), "ocdbd_paymentflow");
        if (source == null) {
            return;
        }
        BigDecimal refunded = nvl(source.getBigDecimal("refundamount")).add(amount);
        source.set("refundamount", refunded);
        source.set("isallrefund", nvl(source.getBigDecimal("settleamount")).add(refunded).signum() <= 0);
        SaveServiceHelper.save(new DynamicObject[]{source});
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 结算确认：按支付界面的支付明细重写订单的收款分录，未记过流水的行补记支付流水，
     * 订单记实收（totalrealamount）、还需支付（stillneedtopay）、优惠处理方式，状态改为已结算（S）后保存
     */
    public static void savePayRecordAfterSettleOp(DynamicObject saleOrder, DynamicObjectCollection payList, Map<String, String> discountHandleMap) {
        // The flows that PaymentFlowHelper.getRedRefundFlowByIds returns for this order id are the
        // candidates that takeFlow matches against, so a payment row that already has a flow is
        // not recorded again.
        List<DynamicObject> flows = new ArrayList<>(Arrays.asList(PaymentFlowHelper.getRedRefundFlowByIds(
                Collections.singleton(saleOrder.getLong("id")))));
        DynamicObjectCollection finEntity = saleOrder.getDynamicObjectCollection("finentity");
        // The collection entries are cleared and rebuilt from payList, so rows missing from
        // payList are dropped.
        finEntity.clear();
        BigDecimal paid = BigDecimal.ZERO;
        for (DynamicObject row : payList) {
            PaymentRecord record = new PaymentRecord();
            record.setBillId(saleOrder.getLong("id"));
            record.setBillNo(saleOrder.getString("billno"));
            record.setPayWay(row.getDynamicObject("payway"));
            record.setPayWayType(row.getDynamicObject("paywaytype"));
            record.setPayCurrency(row.getDynamicObject("paycurrency"));
            record.setPaytime(row.getDate("paytime"));
            record.setAmount(nvl(row.getBigDecimal("showamount")));
            record.setCardNo(row.getString("cardno"));
            record.setOrderNo(row.getString("orderno"));
            record.setCreditAccountId(row.getLong("creditaccountid"));
            // Every row confirmed here gets pay status A.
            record.setPayStatus("A");
            DynamicObject finEntry = finEntity.addNew();
            fillFinEntry(finEntry, record);
            finEntry.set("bankstageactid", row.getDynamicObject("stageid"));
            // takeFlow removes the flow it matches, so two identical payment rows need two
            // existing flows before both are skipped.
            if (!takeFlow(flows, record)) {
                savePaymentFlow(saleOrder, record, null, "1");
            }
            paid = paid.add(record.getAmount());
        }
        saleOrder.set("totalrealamount", paid);
        // The amount still to pay is floored at zero. With a receivable of 100, paying 70 leaves
        // 30, and paying 120 leaves 0.
        saleOrder.set("stillneedtopay", nvl(saleOrder.getBigDecimal("receivableamount")).subtract(paid).max(BigDecimal.ZERO));
        settle(saleOrder, discountHandleMap);
    }

    /**
     * 退款确认：未记过退款流水的退款记录记入退货单收款分录与退款流水，退货单记实退并改为已结算（S）后保存
     */
    public static void saveRefundRecordAfterSettleOp(DynamicObject saleReturn, List<PaymentRecord> paymentRecords, Map<String, String> discountHandleMap) {
        List<DynamicObject> flows = new ArrayList<>();
        // Only refund flows (payoption "0") of this return are candidates for matching.
        for (DynamicObject flow : PaymentFlowHelper.getAllPaymentFlow(saleReturn.getLong("id"))) {
            if ("0".equals(flow.getString("payoption"))) {
                flows.add(flow);
            }
        }
        DynamicObjectCollection finEntity = saleReturn.getDynamicObjectCollection("finentity");
        for (PaymentRecord record : paymentRecords) {
            // Amounts are made negative first, so they compare equal to the negative refund flows.
            if (record.getAmount().signum() > 0) {
                record.setAmount(record.getAmount().negate());
            }
            if (!takeFlow(flows, record)) {
                updateSaleOrderAfterRefund(saleReturn, finEntity.addNew(), record, null);
            }
        }
        // The refund total sums every finentity row, including rows that were there before this
        // call.
        BigDecimal refunded = BigDecimal.ZERO;
        for (DynamicObject finEntry : finEntity) {
            refunded = refunded.add(nvl(finEntry.getBigDecimal("settleamount")));
        }
        saleReturn.set("totalrealamount", refunded);
        settle(saleReturn, discountHandleMap);
    }

    /** 流水中有同一支付方式、同一金额的一条时取走它（已记过），否则为 false */
    private static boolean takeFlow(List<DynamicObject> flows, PaymentRecord record) {
        // Pay way ids are compared as strings, so ids held as different numeric types still match.
        Object payWayId = record.getPayWay() == null ? null : record.getPayWay().getPkValue();
        for (DynamicObject flow : flows) {
            DynamicObject settlement = flow.getDynamicObject("settlement");
            if (settlement != null && String.valueOf(settlement.getPkValue()).equals(String.valueOf(payWayId))
                    && nvl(flow.getBigDecimal("settleamount")).compareTo(record.getAmount()) == 0) {
                // Returning right after the removal keeps the loop from continuing over the
                // changed list.
                flows.remove(flow);
                return true;
            }
        }
        return false;
    }

    private static void settle(DynamicObject bill, Map<String, String> discountHandleMap) {
        // Each key is a field name of the bill; entries with empty values are skipped, so they
        // leave the current field value in place.
        for (Map.Entry<String, String> entry : discountHandleMap.entrySet()) {
            if (StringUtils.isNotEmpty(entry.getValue())) {
                bill.set(entry.getKey(), entry.getValue());
            }
        }
        // 换货单记本次换货的收（退）款金额，支付与退款界面保存后回写到换货单界面
        if (kd.occ.ocpos.common.enums.BizTypeEnum.CHANGE.getValue().equals(bill.getString("biztype"))) {
            bill.set("exchangepayamount", bill.getBigDecimal("totalrealamount"));
        }
        // Both confirmation paths set the settled status and save the bill here.
        bill.set("salestatus", "S");
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * 送券分摊：各送券行（ticketsendentity）的券价值（ticketvalue）按实收比例分摊到其商品序号（goodsseq）所指的商品行，
     * 记于 ticketsendshareamount（末行取尾差）
     */
    public static void shareTicketSendAmount(DynamicObject bill) {
        shareSend(bill, "ticketsendentity", "ticketvalue", "goodsseq", "ticketsendshareamount");
    }

    /**
     * 送积分分摊：各送积分行（sendintegralentity）的积分价值（integralvalue）按实收比例分摊到其商品序号（insgoodsseq）所指的
     * 商品行，记于 pointsendshareamount
     */
    public static void sharePointSendAmount(DynamicObject bill) {
        shareSend(bill, "sendintegralentity", "integralvalue", "insgoodsseq", "pointsendshareamount");
    }

    private static void shareSend(DynamicObject bill, String sendEntry, String valueKey, String seqKey, String shareKey) {
        DynamicObjectCollection goods = DynamicObjectUtils.getDynamicObjectCollection(bill, "goodsentryentity");
        // The share field is reset first because share adds onto it. Goods rows named by several
        // send rows accumulate all their parts.
        goods.forEach(row -> row.set(shareKey, BigDecimal.ZERO));
        for (DynamicObject send : DynamicObjectUtils.getDynamicObjectCollection(bill, sendEntry)) {
            share(rowsBySeq(goods, DynamicObjectUtils.getString(send, seqKey)), nvl(send.getBigDecimal(valueKey)), shareKey);
        }
    }

    /** 商品序号（逗号分隔，从 1 起）所指的商品行 */
    static List<DynamicObject> rowsBySeq(DynamicObjectCollection goods, String seqs) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String seq : seqs.split(",")) {
            // Sequence numbers start at 1, blanks are skipped and out-of-range numbers are
            // ignored, so "1,3" over two goods rows selects only the first. A non-numeric entry
            // makes Integer.parseInt throw.
            int index = StringUtils.isBlank(seq) ? -1 : Integer.parseInt(seq.trim()) - 1;
            if (index >= 0 && index < goods.size()) {
                rows.add(goods.get(index));
            }
        }
        return rows;
    }

    /** 金额按各行实收比例加到行的字段上，末行取尾差 */
    private static void share(List<DynamicObject> rows, BigDecimal amount, String shareKey) {
        share(rows, amount, shareKey, row -> nvl(row.getBigDecimal("balamount")));
    }

    /** 金额按各行分摊基数的比例加到行的字段上，末行取尾差 */
    static void share(List<DynamicObject> rows, BigDecimal amount, String shareKey, java.util.function.Function<DynamicObject, BigDecimal> shareBase) {
        BigDecimal base = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            base = base.add(shareBase.apply(row));
        }
        BigDecimal left = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Each part is amount × row base ÷ total base, rounded half up to 2 places, and the
            // last row takes the remainder. For example, 10 over three equal bases gives 3.33,
            // 3.33 and 3.34. With a zero total base, every row but the last gets 0 and the last
            // gets the whole amount. An empty list changes nothing.
            BigDecimal part = i == rows.size() - 1 ? left : base.signum() == 0 ? BigDecimal.ZERO
                : amount.multiply(shareBase.apply(row)).divide(base, 2, java.math.RoundingMode.HALF_UP);
            left = left.subtract(part);
            // The part is added to the field's current value rather than replacing it.
            row.set(shareKey, nvl(row.getBigDecimal(shareKey)).add(part));
        }
    }

    /**
     * 手工赠品分摊：赠品明细行（goodsendentity）的赠品价值（giftvalue）按实收比例计入其主商品序号（sendgoodsseq）所指商品行的
     * 赠品折让（giftdiscountamount），并重算这些行的金额
     */
    public static void shareSendGoodsAmount(DynamicObjectCollection goods, DynamicObject sendGoods) {
        List<DynamicObject> rows = rowsBySeq(goods, DynamicObjectUtils.getString(sendGoods, "sendgoodsseq"));
        share(rows, nvl(sendGoods.getBigDecimal("giftvalue")), "giftdiscountamount");
        // Each affected line is recalculated because its gift discount changed.
        rows.forEach(row -> SaleAmountHelper.calculateLine(row, "giftdiscountamount"));
    }

    /**
     * 重算赠品分摊：非赠品行的赠品折让清零后按各赠品明细行重新分摊
     */
    public static void reCalcGiftShareAmount(DynamicObject bill) {
        DynamicObjectCollection goods = DynamicObjectUtils.getDynamicObjectCollection(bill, "goodsentryentity");
        for (DynamicObject row : goods) {
            // Gift rows keep their value. Other rows are reset and recalculated before resharing,
            // because shareSendGoodsAmount adds onto the existing discount.
            if (!row.getBoolean("ispresent")) {
                row.set("giftdiscountamount", BigDecimal.ZERO);
                SaleAmountHelper.calculateLine(row, "giftdiscountamount");
            }
        }
        for (DynamicObject sendGoods : DynamicObjectUtils.getDynamicObjectCollection(bill, "goodsendentity")) {
            shareSendGoodsAmount(goods, sendGoods);
        }
    }

    /**
     * 发券、发积分：送券行每张券生成一张会员卡券（ocdbd_ticketinfo：vipid、tickettypeid、ticketvalue、ticketstatus P 可用、
     * srcbillid、srcbillentity），送积分行的积分加到会员该积分类型的积分账户（ocdbd_mpointacct：user、pointtype、pointvalue，无则新建）
     */
    public static void doSendHandle(String entityId, DynamicObject bill) {
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject send : DynamicObjectUtils.getDynamicObjectCollection(bill, "ticketsendentity")) {
            DynamicObject type = send.getDynamicObject("tickettype");
            // The quantity is truncated to an int, so 2.7 issues 2 tickets and a null quantity
            // issues none.
            for (int i = 0; i < nvl(send.getBigDecimal("qty")).intValue(); i++) {
                DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketinfo");
                ticket.set("vipid", send.get("emember"));
                ticket.set("tickettypeid", type);
                ticket.set("ticketvalue", DynamicObjectUtils.getBigDecimal(type, "ticketvalue"));
                ticket.set("ticketstatus", "P");
                // 已审核、启用、未作废：收款选券、用券列表与会员券查询按这三项取券
                ticket.set("status", "C");
                ticket.set("enable", "1");
                ticket.set("cancelstatus", "A");
                ticket.set("srcbillid", bill.getPkValue());
                ticket.set("srcbillentity", entityId);
                saved.add(ticket);
            }
        }
        // Accounts are cached by member and point type, so several send rows for one account add
        // onto a single object that is saved once.
        Map<String, DynamicObject> accounts = new java.util.HashMap<>();
        for (DynamicObject send : DynamicObjectUtils.getDynamicObjectCollection(bill, "sendintegralentity")) {
            long memberId = DynamicObjectUtils.getPkValue(send, "insmember");
            long pointTypeId = DynamicObjectUtils.getPkValue(send, "insmempointtype");
            String accountKey = memberId + "_" + pointTypeId;
            DynamicObject account = accounts.get(accountKey);
            if (account == null) {
                account = BusinessDataServiceHelper.loadSingle("ocdbd_mpointacct", "id,user,pointtype,pointvalue",
                    new QFilter("user", "=", memberId).and("pointtype", "=", pointTypeId).toArray());
                if (account == null) {
                    account = BusinessDataServiceHelper.newDynamicObject("ocdbd_mpointacct");
                    account.set("user", memberId);
                    account.set("pointtype", pointTypeId);
                }
                accounts.put(accountKey, account);
                // Each account, loaded or new, is queued for saving only the first time it is
                // seen.
                saved.add(account);
            }
            account.set("pointvalue", nvl(account.getBigDecimal("pointvalue")).add(nvl(send.getBigDecimal("insintegral"))));
        }
        if (!saved.isEmpty()) {
            // Tickets and point accounts are saved in one call.
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 退货的固定规则优惠：退回商品行（换货单只算销售选项为 0 的退回行）的赠品折让、优惠券折让（coupondiscount）与积分折换（integraldistamount）之和（取绝对值，拉单按同一退回形式参数查这两项），
     * 连同应收金额、门店参数的积分与现金券退回形式（pointreturnmode、cashcouponreturnmode）及各赠品行的价值（序号 -> 零售价 × 数量）；
     * 三项折让均为 0 时无需处理，为 null
     */
    public static Map<String, Object> getReturnRuleDiscountAmount(DynamicObject bill, boolean onlyReturnRows) {
        BigDecimal gift = BigDecimal.ZERO;
        BigDecimal ticket = BigDecimal.ZERO;
        BigDecimal integral = BigDecimal.ZERO;
        Map<String, BigDecimal> giftValue = new java.util.LinkedHashMap<>();
        for (DynamicObject row : DynamicObjectUtils.getDynamicObjectCollection(bill, "goodsentryentity")) {
            // With onlyReturnRows, only rows whose saleoption is "0" are counted.
            if (onlyReturnRows && !"0".equals(DynamicObjectUtils.getString(row, "saleoption"))) {
                continue;
            }
            gift = gift.add(nvl(row.getBigDecimal("giftdiscountamount")).abs());
            ticket = ticket.add(nvl(row.getBigDecimal("coupondiscount")).abs());
            integral = integral.add(nvl(row.getBigDecimal("integraldistamount")).abs());
            if (row.getBoolean("ispresent")) {
                // Gift value is keyed by the row's seq and uses the absolute quantity, so retail
                // price 15 with saleqty −2 gives 30.
                giftValue.put(DynamicObjectUtils.getString(row, "seq"), nvl(row.getBigDecimal("retailprice")).multiply(nvl(row.getBigDecimal("saleqty")).abs()));
            }
        }
        // When all three discounts sum to zero the caller gets null rather than a map.
        if (gift.signum() == 0 && ticket.signum() == 0 && integral.signum() == 0) {
            return null;
        }
        // The two return-mode parameters are read for the bill's business org and store.
        long orgId = DynamicObjectUtils.getPkValue(bill, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(bill, "salebranchid");
        Map<String, Object> result = new java.util.HashMap<>();
        result.put("giftdiscountamount", gift);
        result.put("coupondiscount", ticket);
        result.put("integraldistamount", integral);
        result.put("receivableamount", nvl(bill.getBigDecimal("receivableamount")).abs());
        result.put("pointreturnmode", kd.occ.ocpos.common.util.CommonUtil.formatStringToEmpty(
            kd.occ.ocpos.common.util.SystemParamUtil.getSystemParamValue(orgId, branchId, "pointreturnmode")));
        result.put("cashcouponreturnmode", kd.occ.ocpos.common.util.CommonUtil.formatStringToEmpty(
            kd.occ.ocpos.common.util.SystemParamUtil.getSystemParamValue(orgId, branchId, "cashcouponreturnmode")));
        result.put("giftvalue", giftValue);
        return result;
    }

    /**
     * 门店可用的卡券：卡券类型未限定适用渠道（usechannel），或适用渠道含该门店
     */
    public static List<DynamicObject> getTicketInfosByBranch(DynamicObject[] ticketInfos, long branchId) {
        List<DynamicObject> tickets = new java.util.ArrayList<>(ticketInfos.length);
        for (DynamicObject ticketInfo : ticketInfos) {
            DynamicObject ticketType = ticketInfo.getDynamicObject("tickettypeid");
            // A missing ticket type, or a type without a usechannel property, counts as
            // unrestricted.
            DynamicObjectCollection channels = ticketType == null || !ticketType.containsProperty("usechannel")
                    ? new DynamicObjectCollection() : ticketType.getDynamicObjectCollection("usechannel");
            // The ticket is kept when its channel list is empty or one channel's fbasedataid
            // equals branchId.
            if (channels.isEmpty() || channels.stream().anyMatch(channel -> channel.getLong("fbasedataid") == branchId)) {
                tickets.add(ticketInfo);
            }
        }
        return tickets;
    }

    /**
     * 礼券适用商品的金额：键为适用行号（逗号分隔），值按使用方式，0、1 为售价金额（balamount）合计，2 为首行折后单价（discountprice）
     */
    public static java.util.Map<String, java.math.BigDecimal> calcGoodsAmount(List<DynamicObject> goodsEntry, DynamicObject ticketType, String usageMode) {
        List<DynamicObject> rows = goodsEntry.stream().filter(row -> TicketAmountHelper.isApplyGoods(ticketType, row))
                .collect(java.util.stream.Collectors.toList());
        java.util.Map<String, java.math.BigDecimal> result = new java.util.HashMap<>(1);
        if (!rows.isEmpty()) {
            // The key joins the seqs of the applicable rows. For example, rows 1 and 3 with
            // balamount 20 and 30 give {"1,3": 50} for modes 0 and 1, while mode 2 takes row 1's
            // discountprice. No applicable rows give an empty map.
            String seq = rows.stream().map(row -> row.getString("seq")).collect(java.util.stream.Collectors.joining(","));
            result.put(seq, "2".equals(usageMode) ? rows.get(0).getBigDecimal("discountprice")
                    : rows.stream().map(row -> row.getBigDecimal("balamount")).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add));
        }
        return result;
    }

    /**
     * 商品行中序号（seq）在所给序号中的各行，该金额字段的合计
     */
    public static BigDecimal getSumAmount(String[] goodsSeqArray, DynamicObjectCollection goodsEntry, String field) {
        List<String> seqs = Arrays.asList(goodsSeqArray);
        // Sequences are matched as strings against each row's seq, and the rows that match are
        // summed from zero.
        return goodsEntry.stream().filter(row -> seqs.contains(row.getString("seq")))
            .map(row -> DynamicObjectUtils.getBigDecimal(row, field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
