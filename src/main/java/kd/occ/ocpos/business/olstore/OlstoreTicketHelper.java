package kd.occ.ocpos.business.olstore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * 线上门店的电子券：会员可领取的发券方案（ocdbd_issuescheme，已审核且启用，门店分录 branchentry 为空时各店可领），
 * 领券生成会员的电子券（ocdbd_ticketinfo，ticketstatus P 待使用），方案的券类型为 ocdbd_ticketstype。
 * 有效期类型 B 为方案的起止日期，其它为领取后 validitydays 天。
 */
public final class OlstoreTicketHelper {

    private static final String SCHEME = "ocdbd_issuescheme";
    private static final String TICKET = "ocdbd_ticketinfo";
    private static final String UNUSED = "P";

    private OlstoreTicketHelper() {
    }

    /** 会员是否持有该方案未使用的券 */
    public static Boolean isHasOutstandingTicket(long schemeId, long vipId) {
        return getTicketInfoIdByschemeId(schemeId, vipId) != 0L;
    }

    /** 会员持有的该方案未使用的券 id，无则为 0 */
    public static long getTicketInfoIdByschemeId(long schemeId, long vipId) {
        DynamicObject ticket = QueryServiceHelper.queryOne(TICKET, "id", new QFilter[]{unused(schemeId, vipId)});
        return ticket == null ? 0L : ticket.getLong("id");
    }

    /** 门店可领的方案，第 pageIndex 页（从 1 起）：{success, data: [方案]} */
    public static JSONObject queryReceiveTicketList(long vipId, long branchId, int pageIndex, int pageSize) {
        List<DynamicObject> schemes = new ArrayList<>();
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        for (DynamicObject scheme : BusinessDataServiceHelper.load(SCHEME, "", filter.toArray())) {
            if (scheme.getDynamicObjectCollection("branchentry").isEmpty()
                || scheme.getDynamicObjectCollection("branchentry").stream().anyMatch(row -> row.getLong("branch_id") == branchId)) {
                schemes.add(scheme);
            }
        }
        JSONArray data = new JSONArray();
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
        if (vipId == 0L) {
            return result(false, "请先登录。", null);
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        if (scheme == null) {
            return result(false, "优惠券方案不存在。", null);
        }
        if (issued(schemeId, 0L) >= scheme.getInt("totalqty")) {
            return result(false, "优惠券已领完。", null);
        }
        if (issued(schemeId, vipId) >= scheme.getInt("vipgetmaxqty")) {
            return result(false, "已达到每人可领取数量。", null);
        }
        Date now = TimeServiceHelper.now();
        DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject(TICKET);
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
        Object id = SaveServiceHelper.save(new DynamicObject[]{ticket})[0];
        ticket.set("number", scheme.getString("number") + "-" + id);
        SaveServiceHelper.save(new DynamicObject[]{ticket});
        return result(true, "领取成功。", id);
    }

    /** 方案已发出的券数（vipId 非 0 时只数该会员的） */
    private static int issued(long schemeId, long vipId) {
        QFilter filter = new QFilter("schemeid", "=", schemeId);
        if (vipId != 0L) {
            filter.and("vipid", "=", vipId);
        }
        return QueryServiceHelper.query(TICKET, "id", filter.toArray()).size();
    }

    private static QFilter unused(long schemeId, long vipId) {
        return new QFilter("schemeid", "=", schemeId).and("vipid", "=", vipId).and("ticketstatus", "=", UNUSED);
    }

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

    private static JSONObject result(boolean success, String message, Object data) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
