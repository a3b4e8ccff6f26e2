/*
 * Handles the online store's coupons across two flows. In the first flow, members browse schemes
 * they can claim, and receiveTicket checks the scheme's caps and creates one ticket per claim. In
 * the second flow, buildTicketInfo makes tickets per ticket type, publish records them on a ticket
 * sale bill, and recycleTicketOrder writes a return bill and voids the tickets.
 * afterTicketPaySuccess chains buildTicketInfo and publish for the unpaid invitation order. Every
 * new ticket and bill is saved once to obtain its id, then saved again with a number built from
 * that id.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * 线上门店的电子券：会员可领取的发券方案（ocdbd_issuescheme，已审核且启用，门店分录 branchentry 为空时各店可领），
 * 领券生成会员的电子券（ocdbd_ticketinfo，ticketstatus P 待使用），方案的券类型为 ocdbd_ticketstype。
 * 有效期类型 B 为方案的起止日期，其它为领取后 validitydays 天。
 */
public final class OlstoreTicketHelper {

    /**
     * Entity name of the coupon schemes members claim from.
     */
    private static final String SCHEME = "ocdbd_issuescheme";
    /**
     * Entity name of the member tickets created, queried and voided here.
     */
    private static final String TICKET = "ocdbd_ticketinfo";
    /**
     * Status stored on a claimed or paid ticket, and the only status that counts as unused in this
     * class.
     */
    private static final String UNUSED = TicketStatusEnum.SEND.getName();

    private OlstoreTicketHelper() {
    }

    /** 会员是否持有该方案未使用的券 */
    public static Boolean isHasOutstandingTicket(long schemeId, long vipId) {
        // This is true when getTicketInfoIdByschemeId finds any unused ticket, and relies on 0
        // meaning none.
        return getTicketInfoIdByschemeId(schemeId, vipId) != 0L;
    }

    /** 会员持有的该方案未使用的券 id，无则为 0 */
    public static long getTicketInfoIdByschemeId(long schemeId, long vipId) {
        // When a member holds several unused tickets of the scheme, whichever one queryOne returns
        // is reported.
        DynamicObject ticket = QueryServiceHelper.queryOne(TICKET, "id", new QFilter[]{unused(schemeId, vipId)});
        return ticket == null ? 0L : ticket.getLong("id");
    }

    /** 门店可领的方案，第 pageIndex 页（从 1 起）：{success, data: [方案]} */
    public static JSONObject queryReceiveTicketList(long vipId, long branchId, int pageIndex, int pageSize) {
        List<DynamicObject> schemes = new ArrayList<>();
        // Only schemes with status C and enable 1 can be claimed; receiveTicket checks the same
        // two values again.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        for (DynamicObject scheme : BusinessDataServiceHelper.load(SCHEME, "", filter.toArray())) {
            if (offeredAt(scheme, branchId)) {
                schemes.add(scheme);
            }
        }
        JSONArray data = new JSONArray();
        // Schemes are loaded in full and paged in memory; a page of 0 or less is treated as page
        // 1. For example, with 12 eligible schemes and pageSize 5, page 3 returns schemes 10 and
        // 11.
        int from = Math.max(0, pageIndex - 1) * pageSize;
        for (int i = from; i < schemes.size() && i < from + pageSize; i++) {
            data.add(toJson(schemes.get(i), vipId));
        }
        return result(true, null, data);
    }

    /** 一个方案的领券详情：{success, data}；方案不存在时 success 为 false */
    public static JSONObject queryReceiveTicketDetail(long schemeId, long vipId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        return scheme == null ? result(false, "优惠券方案不存在。", null) : result(true, null, toJson(scheme, vipId));
    }

    /** 会员在门店领取方案的一张券：{success, message, data: 券 id}；领完或超出每人可领数时不领 */
    public static JSONObject receiveTicket(long vipId, long schemeId, long branchId) {
        // A vipId of 0 means no logged-in member.
        if (vipId == 0L) {
            return result(false, "请先登录。", null);
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        if (scheme == null) {
            return result(false, "优惠券方案不存在。", null);
        }
        // Eligibility is checked again at claim time, so a scheme disabled or withdrawn from the
        // store after listing cannot be claimed.
        if (!"C".equals(scheme.getString("status")) || !"1".equals(scheme.getString("enable")) || !offeredAt(scheme, branchId)) {
            return result(false, "优惠券方案不可领取。", null);
        }
        // issued counts every ticket of the scheme whatever its status, so used and voided tickets
        // still count toward totalqty.
        if (issued(schemeId, 0L) >= scheme.getInt("totalqty")) {
            return result(false, "优惠券已领完。", null);
        }
        // Both limits are compared with >=. For example, with vipgetmaxqty 2 and two tickets
        // already held, a third claim is refused.
        if (issued(schemeId, vipId) >= scheme.getInt("vipgetmaxqty")) {
            return result(false, "已达到每人可领取数量。", null);
        }
        Date now = TimeServiceHelper.now();
        DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject(TICKET);
        // The ticket keeps the whole scheme object and its ticket type, and its face value is
        // copied from the type below.
        ticket.set("schemeid", scheme);
        ticket.set("tickettypeid", scheme.getDynamicObject("tickettypeid"));
        ticket.set("vipid", vipId);
        ticket.set("branchid", branchId);
        ticket.set("ticketstatus", UNUSED);
        ticket.set("status", "C");
        ticket.set("enable", "1");
        ticket.set("cancelstatus", "A");
        DynamicObject type = scheme.getDynamicObject("tickettypeid");
        ticket.set("ticketvalue", type == null ? null : type.getBigDecimal("ticketvalue"));
        // Validity type B reuses the scheme's own dates. Any other type runs from now for
        // validitydays days, so 30 days from the 1st at 10:00 ends on the 31st at 10:00.
        if ("B".equals(scheme.getString("validperiodtype"))) {
            ticket.set("starttime", scheme.getDate("startdate"));
            ticket.set("endtime", scheme.getDate("enddate"));
        } else {
            Calendar end = Calendar.getInstance();
            end.setTime(now);
            end.add(Calendar.DAY_OF_MONTH, scheme.getInt("validitydays"));
            ticket.set("starttime", now);
            ticket.set("endtime", end.getTime());
        }
        // The first save assigns the id, and the ticket number is then the scheme number, a dash
        // and that id, written by a second save.
        Object id = SaveServiceHelper.save(new DynamicObject[]{ticket})[0];
        ticket.set("number", scheme.getString("number") + "-" + id);
        SaveServiceHelper.save(new DynamicObject[]{ticket});
        return result(true, "领取成功。", id);
    }

    /**
     * 会员在门店可用的券（券的 branchid 为该门店或为空），状态为 statuses（逗号分隔）之一，按券 id：
     * 字段 id、number、starttime、endtime、ticketapplyterminal、ticketvalue、ticketstatus、tickettypeid.minconsumeamount、tickettypeid.usagemode
     */
    public static Map<Object, DynamicObject> getTicketInfoByBranchId(Long branchId, String statuses, long vipId) {
        // Statuses are split on commas without trimming, so a space after a comma becomes part of
        // the next status value.
        QFilter filter = new QFilter("vipid", "=", vipId).and("ticketstatus", "in", Arrays.asList(statuses.split(",")));
        // Tickets tied to this store and tickets with no store (null or 0) are both usable here.
        filter.and(new QFilter("branchid", "=", branchId).or("branchid", "is null", null).or("branchid", "=", 0L));
        Map<Object, DynamicObject> tickets = new LinkedHashMap<>();
        for (DynamicObject ticket : QueryServiceHelper.query(TICKET, "id, number, starttime, endtime, ticketapplyterminal, ticketvalue, ticketstatus,"
                + " tickettypeid.minconsumeamount, tickettypeid.usagemode", filter.toArray())) {
            // Keyed by ticket id, in query order.
            tickets.put(ticket.get("id"), ticket);
        }
        return tickets;
    }

    /** 发售单的券行（entryentity，ticketid 为券）中是否有已回收退款（作废，cancelstatus B）的券 */
    public static boolean isHaveRecoveryTicket(DynamicObjectCollection entries) {
        // A row without a ticket is ignored, so one voided ticket is enough to return true.
        return entries.stream().anyMatch(row -> row.getDynamicObject("ticketid") != null
            && "B".equals(row.getDynamicObject("ticketid").getString("cancelstatus")));
    }

    /** 发售单的券行中是否有已核销（使用）的券 */
    public static boolean isHaveCancelTicket(DynamicObjectCollection entries) {
        return entries.stream().anyMatch(row -> row.getDynamicObject("ticketid") != null
            && TicketStatusEnum.CHECKED.getName().equals(row.getDynamicObject("ticketid").getString("ticketstatus")));
    }

    /**
     * 认筹邀约下单（未支付）：所选券类型行（id 为券类型）各制一张券，并开一张待支付（billstatus B）的礼券发售单，
     * 实付 totalrealamount 按券数均分。参数 {memberId, suMemberId, guideId, olinvitationId, customerId, totalrealamount}；结果 {success, message, billId}
     */
    public static JSONObject afterTicketPaySuccess(JSONObject param, DynamicObjectCollection ticketTypes) {
        // The suMemberId field, when present and not empty, names the ticket owner; otherwise
        // memberId is used.
        long vipId = param.getString("suMemberId") == null || param.getString("suMemberId").isEmpty() ? param.getLongValue("memberId")
            : param.getLongValue("suMemberId");
        DynamicObject store = OlstoreStoreInfoHelper.getStoreInfo(param.getLongValue("customerId"));
        Map<String, Map<String, Object>> infos = new LinkedHashMap<>();
        for (DynamicObject type : ticketTypes) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("tickettypeid", type.getLong("id"));
            info.put("qty", BigDecimal.ONE);
            // Tickets start with the not-made status; publish moves them to unused only when
            // payment lines are given, which this flow does not pass.
            info.put("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
            info.put("vipid", vipId);
            info.put("bizorgid", store == null ? null : store.get("saleorg"));
            info.put("olinvitateid", param.get("olinvitationId"));
            // Keys are ticketinfo_0, ticketinfo_1 and so on, built from the current map size, so
            // one entry is added per selected ticket type.
            infos.put("ticketinfo_" + infos.size(), info);
        }
        JSONObject made = buildTicketInfo(infos);
        // If any ticket type is missing, buildTicketInfo has saved nothing, and its failure result
        // is returned unchanged with no sale bill.
        if (!made.getBooleanValue("success")) {
            return made;
        }
        JSONArray tickets = made.getJSONArray("data");
        JSONArray lines = new JSONArray();
        for (int i = 0; i < tickets.size(); i++) {
            JSONObject line = new JSONObject();
            line.put("ticketid", tickets.getJSONObject(i).get("id"));
            line.put("vipid", vipId);
            line.put("tickettypeid", tickets.getJSONObject(i).get("ticketTypeID"));
            // The paid total is split evenly with 34-digit precision. For example, 100 over 3
            // tickets gives 33.333… on each line, and the lines sum to slightly less than 100.
            line.put("realsaleamount", param.getBigDecimal("totalrealamount").divide(BigDecimal.valueOf(tickets.size()), MathContext.DECIMAL128));
            lines.add(line);
        }
        JSONObject order = new JSONObject();
        order.put("org", store == null ? null : store.get("saleorg"));
        order.put("branchid", param.get("customerId"));
        order.put("olinvitateid", param.get("olinvitationId"));
        order.put("salesmanid", param.get("guideId"));
        order.put("amount", param.getBigDecimal("totalrealamount"));
        order.put("ticketInfoList", lines);
        // No payinfolist is passed, so publish creates the bill with status B, sets amount to
        // totalrealamount, and leaves the tickets not made.
        JSONObject published = publish(order);
        JSONObject result = result(true, null, null);
        result.put("billId", published.getJSONArray("data").getJSONObject(0).get("publishBillID"));
        return result;
    }

    /**
     * 制券：每个值 {tickettypeid, qty, ticketstatus, realsaleamount, vipid, bizorgid, comment, olinvitateid} 按张数生成会员的券，
     * 面值取券类型，有效期自今日起 validitydays 天（为 0 不限）。结果 {success, message, data: [{id, number, ticketTypeID}]}；券类型不存在时不制券
     */
    public static JSONObject buildTicketInfo(Map<String, ? extends Map<String, Object>> infos) {
        List<DynamicObject> made = new ArrayList<>();
        JSONArray data = new JSONArray();
        // All types are loaded and all tickets built before any save, so a missing type stops the
        // whole batch with nothing saved.
        for (Map<String, Object> info : infos.values()) {
            DynamicObject type = BusinessDataServiceHelper.loadSingle(info.get("tickettypeid"), "ocdbd_ticketstype");
            if (type == null) {
                return result(false, "券类型不存在：" + info.get("tickettypeid"), null);
            }
            // qty must be a BigDecimal; it is truncated to whole tickets, and a value below 1
            // makes none.
            for (int i = 0; i < ((BigDecimal) info.get("qty")).intValue(); i++) {
                DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject(TICKET);
                // Every supplied key except qty is copied onto the ticket; tickettypeid, face
                // value and terminal are then overwritten from the loaded type.
                info.forEach((key, value) -> {
                    if (!"qty".equals(key)) {
                        ticket.set(key, value);
                    }
                });
                ticket.set("tickettypeid", type);
                ticket.set("ticketvalue", type.getBigDecimal("ticketvalue"));
                ticket.set("ticketapplyterminal", type.get("ticketapplyterminal"));
                ticket.set("status", "C");
                ticket.set("enable", "1");
                ticket.set("cancelstatus", "A");
                Calendar end = Calendar.getInstance();
                end.setTime(TimeServiceHelper.now());
                ticket.set("starttime", end.getTime());
                // With validitydays 0 or less no end time is set, so the ticket has no expiry.
                if (type.getInt("validitydays") > 0) {
                    end.add(Calendar.DAY_OF_MONTH, type.getInt("validitydays"));
                    ticket.set("endtime", end.getTime());
                }
                made.add(ticket);
            }
        }
        // Each ticket is saved twice: first for its id, then with its number, the type number, a
        // dash and the id.
        for (DynamicObject ticket : made) {
            Object id = SaveServiceHelper.save(new DynamicObject[]{ticket})[0];
            ticket.set("number", ticket.getDynamicObject("tickettypeid").getString("number") + "-" + id);
            SaveServiceHelper.save(new DynamicObject[]{ticket});
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("number", ticket.getString("number"));
            json.put("ticketTypeID", ticket.getDynamicObject("tickettypeid").getPkValue());
            data.add(json);
        }
        return result(true, null, data);
    }

    /**
     * 礼券发售单（ocgcm_ticketspublish）：参数 {billtypeid, org, branchid, olinvitateid, salesmanid, ticketInfoList: [{ticketid, vipid,
     * realsaleamount, tickettypeid}], payinfolist: [{paymodeid, payamount, outorderno, tradereferenceno}], amount}。有支付时单据已付（billstatus C，
     * salestatus S），券发放（待使用）；否则待支付（B）。结果 {code: success, data: [{publishBillID}]}
     */
    public static JSONObject publish(JSONObject param) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocgcm_ticketspublish");
        // These header fields are copied as given, and a missing key stores null.
        for (String key : new String[]{"billtypeid", "org", "branchid", "olinvitateid", "salesmanid"}) {
            order.set(key, param.get(key));
        }
        JSONArray lines = param.getJSONArray("ticketInfoList");
        // A missing payment list is treated as no payment, which decides every paid or unpaid
        // status below.
        JSONArray pays = param.getJSONArray("payinfolist") == null ? new JSONArray() : param.getJSONArray("payinfolist");
        BigDecimal paid = BigDecimal.ZERO;
        for (int i = 0; i < pays.size(); i++) {
            JSONObject pay = pays.getJSONObject(i);
            DynamicObject row = order.getDynamicObjectCollection("paymodeentry").addNew();
            row.set("paymodeid", pay.get("paymodeid"));
            row.set("payamount", pay.getBigDecimal("payamount"));
            row.set("outorderno", pay.getString("outorderno"));
            row.set("tradereference", pay.getString("tradereferenceno"));
            // The payment amounts are summed, and this sum becomes the bill amount when payments
            // exist.
            paid = paid.add(pay.getBigDecimal("payamount"));
        }
        BigDecimal real = BigDecimal.ZERO;
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            DynamicObject ticket = BusinessDataServiceHelper.loadSingle(line.get("ticketid"), TICKET);
            DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
            row.set("ticketid", ticket);
            row.set("vipid", line.get("vipid"));
            row.set("tickettypeid", line.get("tickettypeid"));
            row.set("realsaleamount", line.getBigDecimal("realsaleamount"));
            real = real.add(line.getBigDecimal("realsaleamount"));
            // With any payment line, each ticket is switched to unused and saved as its line is
            // added.
            if (!pays.isEmpty()) {
                ticket.set("ticketstatus", UNUSED);
                SaveServiceHelper.save(new DynamicObject[]{ticket});
            }
        }
        order.set("publishqty", lines.size());
        order.set("realamount", real);
        // An unpaid bill takes the caller's amount, and a paid bill takes the summed payments.
        order.set("amount", pays.isEmpty() ? param.getBigDecimal("amount") : paid);
        order.set("billstatus", pays.isEmpty() ? "B" : "C");
        order.set("salestatus", pays.isEmpty() ? "A" : "S");
        order.set("createtime", TimeServiceHelper.now());
        // The bill number is TP- followed by the id from the first save.
        Object id = SaveServiceHelper.save(new DynamicObject[]{order})[0];
        order.set("billno", "TP-" + id);
        SaveServiceHelper.save(new DynamicObject[]{order});
        JSONObject bill = new JSONObject();
        bill.put("publishBillID", id);
        JSONObject result = new JSONObject();
        result.put("code", "success");
        result.put("data", new JSONArray(java.util.Collections.singletonList(bill)));
        return result;
    }

    /**
     * 礼券回收（退款）单（ocgcm_ticketsreturn）：参数 {publishbillid, billtypeid, org, branchid, amount, ticketInfoList: [{ticketId, returnAmount}],
     * payinfolist: [{retmodeid, retcurrencyid, retamount}]}，所回收的券作废（cancelstatus B）。结果 {code, message, billId, data: {id}}；
     * 发售单不存在或有已核销的券时 code 为 fail
     */
    public static JSONObject recycleTicketOrder(JSONObject param) {
        JSONObject result = new JSONObject();
        DynamicObject order = BusinessDataServiceHelper.loadSingle(param.get("publishbillid"), "ocgcm_ticketspublish");
        // If the bill does not exist, or any of its tickets has been checked (used), nothing is
        // voided and no return bill is written.
        if (order == null || isHaveCancelTicket(order.getDynamicObjectCollection("entryentity"))) {
            result.put("code", "fail");
            result.put("message", order == null ? "礼券发售单不存在。" : "订单中含有已核销的礼券。");
            return result;
        }
        DynamicObject recycle = BusinessDataServiceHelper.newDynamicObject("ocgcm_ticketsreturn");
        // These fields come from the caller, and a missing key stores null.
        for (String key : new String[]{"publishbillid", "billtypeid", "org", "branchid", "amount"}) {
            recycle.set(key, param.get(key));
        }
        recycle.set("salestatus", "A");
        JSONArray tickets = param.getJSONArray("ticketInfoList");
        for (int i = 0; i < tickets.size(); i++) {
            DynamicObject ticket = BusinessDataServiceHelper.loadSingle(tickets.getJSONObject(i).get("ticketId"), TICKET);
            DynamicObject row = recycle.getDynamicObjectCollection("entryentity").addNew();
            row.set("ticketid", ticket);
            row.set("returnamount", tickets.getJSONObject(i).getBigDecimal("returnAmount"));
            // Each ticket is voided and saved as its line is built, before the return bill itself
            // is saved.
            ticket.set("cancelstatus", "B");
            SaveServiceHelper.save(new DynamicObject[]{ticket});
        }
        JSONArray pays = param.getJSONArray("payinfolist") == null ? new JSONArray() : param.getJSONArray("payinfolist");
        for (int i = 0; i < pays.size(); i++) {
            DynamicObject row = recycle.getDynamicObjectCollection("ticrreturnentry").addNew();
            row.set("retmodeid", pays.getJSONObject(i).get("retmodeid"));
            row.set("retamount", pays.getJSONObject(i).getBigDecimal("retamount"));
        }
        // The return bill number is TR- followed by the id from its first save.
        Object id = SaveServiceHelper.save(new DynamicObject[]{recycle})[0];
        recycle.set("billno", "TR-" + id);
        SaveServiceHelper.save(new DynamicObject[]{recycle});
        JSONObject data = new JSONObject();
        data.put("id", id);
        result.put("code", "success");
        result.put("billId", id);
        result.put("data", data);
        return result;
    }

    /** 券的券类型所定的库存类型（tickettypeid.invtype）的 id，券不存在或未定为 null */
    public static Long getInventoryTypeByTicket(long ticketId) {
        DynamicObject ticket = QueryServiceHelper.queryOne(TICKET, "tickettypeid.invtype", new QFilter("id", "=", ticketId).toArray());
        // Both a missing ticket and a ticket type without an inventory type give null rather than
        // 0.
        return ticket == null || ticket.get("tickettypeid.invtype") == null ? null : ticket.getLong("tickettypeid.invtype");
    }

    /** 方案的门店分录 branchentry 为空（各店可领）或含该门店 */
    private static boolean offeredAt(DynamicObject scheme, long branchId) {
        // An empty branchentry means every store may claim; otherwise the store must appear among
        // its branch_id values.
        return scheme.getDynamicObjectCollection("branchentry").isEmpty()
            || scheme.getDynamicObjectCollection("branchentry").stream().anyMatch(row -> row.getLong("branch_id") == branchId);
    }

    /** 方案已发出的券数（vipId 非 0 时只数该会员的） */
    private static int issued(long schemeId, long vipId) {
        QFilter filter = new QFilter("schemeid", "=", schemeId);
        // A vipId of 0 counts every ticket of the scheme, and any other value counts only that
        // member's.
        if (vipId != 0L) {
            filter.and("vipid", "=", vipId);
        }
        return QueryServiceHelper.query(TICKET, "id", filter.toArray()).size();
    }

    private static QFilter unused(long schemeId, long vipId) {
        // This filter matches the given member's tickets of the scheme that are still unused.
        return new QFilter("schemeid", "=", schemeId).and("vipid", "=", vipId).and("ticketstatus", "=", UNUSED);
    }

    /**
     * Scheme fields are merged with its ticket type; a scheme without a type reports ticketTypeID
     * 0 and null type fields.
     */
    private static JSONObject toJson(DynamicObject scheme, long vipId) {
        DynamicObject type = scheme.getDynamicObject("tickettypeid");
        long schemeId = scheme.getLong("id");
        JSONObject json = new JSONObject();
        json.put("schemeID", schemeId);
        json.put("schemeNumber", scheme.getString("number"));
        json.put("schemeName", scheme.getString("name"));
        json.put("ticketTypeID", type == null ? 0L : type.getLong("id"));
        json.put("ticketTypeNumber", type == null ? null : type.getString("number"));
        json.put("usagemode", type == null ? null : type.getString("usagemode"));
        json.put("ticketValue", type == null ? null : type.getBigDecimal("ticketvalue"));
        json.put("discountrate", type == null ? null : type.getBigDecimal("discountrate"));
        json.put("minConsumeAmount", type == null ? null : type.getBigDecimal("minconsumeamount"));
        json.put("ticketApplyTerminal", type == null ? null : type.getString("ticketapplyterminal"));
        // Each scheme costs two count queries, one for the member's count and one for the total
        // count.
        json.put("vipHasReceiveQty", issued(schemeId, vipId));
        json.put("vipGetMaxQty", scheme.getInt("vipgetmaxqty"));
        json.put("totalQty", scheme.getInt("totalqty"));
        json.put("hasDistributeTotalQty", issued(schemeId, 0L));
        json.put("validityDays", scheme.getInt("validitydays"));
        json.put("validPeriodType", scheme.getString("validperiodtype"));
        json.put("startDate", scheme.getDate("startdate") == null ? null : DateUtil.getDateFormat(scheme.getDate("startdate")));
        json.put("endDate", scheme.getDate("enddate") == null ? null : DateUtil.getDateFormat(scheme.getDate("enddate")));
        return json;
    }

    /**
     * This wrapper reports success as a boolean; publish and recycleTicketOrder instead use a code
     * string.
     */
    private static JSONObject result(boolean success, String message, Object data) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    /** 会员在门店可用于这些商品行的券 id：同零售单用券的规则（TicketAmountHelper.getMemberTicketInfo） */
    public static List<Long> getMemberTicketInfo(QFilter filter, List<DynamicObject> goodsEntry, long branchId, long memberId, String numberFilter) {
        // Delegates directly, so the rules are those of the sale-order ticket helper.
        return kd.occ.ocpos.business.saleorder.TicketAmountHelper.getMemberTicketInfo(filter, goodsEntry, branchId, memberId, numberFilter);
    }
}
