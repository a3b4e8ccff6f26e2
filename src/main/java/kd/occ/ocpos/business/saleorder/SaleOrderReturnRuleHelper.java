/*
 * Checks whether an after-sale refund or return on a retail order may go ahead.
 * matchRedRefundRuleBySaleOrder allows red-rush refunds only when the store system parameter
 * isallowredrush is on. The other two methods match enabled ocpos_returnrule rows by delivery mode
 * id and delivery status id, both reading the same RULE_FIELDS columns. matchReturnRule returns
 * each rule that fits any one of several parameter maps. matchReturnRuleByModeAndStatus requires
 * every mode and status pair to have a rule and stops at the first pair that has none. Each call
 * queries the rules afresh, so no state is kept.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 退换货规则（ocpos_returnrule：配送方式 distributionmode、配送状态 deliverstates、可改预约 ischangeappoint、可改地址 ischangeaddr）
 */
public final class SaleOrderReturnRuleHelper {

    /**
     * Both rule queries read these columns, and matchReturnRule copies exactly these into each
     * returned map, so a column added here also shows up in its output.
     */
    private static final String RULE_FIELDS = "id,distributionmode,deliverstates,ischangeappoint,ischangeaddr";

    private SaleOrderReturnRuleHelper() {
    }

    /**
     * 强退（业务类型 R）的退款须门店参数允许强退（isallowredrush）：不允许时 success 为 false 并带提示；其他业务类型无需匹配，为空
     */
    public static Map<String, Object> matchRedRefundRuleBySaleOrder(DynamicObject bill) {
        Map<String, Object> result = new java.util.HashMap<>();
        // Any other business type returns an empty map with no success key, so callers can tell
        // "no check needed" from "check failed" only by that key being absent.
        if (!kd.occ.ocpos.common.enums.BizTypeEnum.REDRUSH.getValue().equals(bill.getString("biztype"))) {
            return result;
        }
        long orgId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(bill, "bizorgid");
        long branchId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(bill, "salebranchid");
        boolean allowed = CommonUtil.formatObjectToBoolean(kd.occ.ocpos.common.util.SystemParamUtil.getSystemParamValue(orgId, branchId, "isallowredrush"));
        result.put("success", allowed);
        result.put("msg", allowed ? "" : "门店系统参数未启用强退，不允许退款。");
        return result;
    }

    /**
     * 匹配退换货规则：启用的规则中，配送方式与配送状态同某一参数（deliverymodeid、deliverystatusid）相同的
     */
    public static List<Map<String, Object>> matchReturnRule(List<Map<String, Object>> params) {
        List<Map<String, Object>> rules = new ArrayList<>(0);
        for (DynamicObject rule : QueryServiceHelper.query("ocpos_returnrule", RULE_FIELDS, F7Utils.getEnableStatus().toArray())) {
            // A rule is kept when at least one parameter map matches both its mode and its status.
            // For params [{deliverymodeid 10, deliverystatusid 3}], a rule with mode 10 and status
            // 5 is dropped. An empty params list matches nothing, so the result is then empty.
            boolean matched = params.stream().anyMatch(param ->
                CommonUtil.formatObejctToLong(param.get("deliverymodeid")) == rule.getLong("distributionmode")
                    && CommonUtil.formatObejctToLong(param.get("deliverystatusid")) == rule.getLong("deliverstates"));
            if (matched) {
                // Each rule is added at most once, however many params match it, as a new HashMap
                // of its raw values.
                rules.add(new java.util.HashMap<>(rule.rawValues()));
            }
        }
        return rules;
    }

    /**
     * 按配送方式与配送状态匹配退货规则：每个配送方式、状态组合（各为 {"deliverymode": 方式, statusKey: 状态}）都须有启用的规则，
     * 否则返回 success false 及未匹配组合的提示 msg；全部匹配时 success true，rules 为匹配到的规则 id
     */
    public static Map<String, Object> matchReturnRuleByModeAndStatus(Map<String, Map<String, DynamicObject>> modeAndStatusMap, String statusKey,
                                                                  boolean isRefund) {
        Map<String, Object> result = new java.util.HashMap<>(3);
        kd.bos.dataentity.entity.DynamicObjectCollection rules = QueryServiceHelper.query("ocpos_returnrule", RULE_FIELDS, F7Utils.getEnableStatus().toArray());
        List<Object> matched = new ArrayList<>();
        for (Map<String, DynamicObject> modeAndStatus : modeAndStatusMap.values()) {
            DynamicObject mode = modeAndStatus.get("deliverymode");
            DynamicObject status = modeAndStatus.get(statusKey);
            long modeId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(mode);
            long statusId = kd.occ.ocbase.common.util.DynamicObjectUtils.getPkValue(status);
            // When several enabled rules share the same mode and status, the first in query order
            // is used.
            DynamicObject rule = rules.stream().filter(x -> x.getLong("distributionmode") == modeId && x.getLong("deliverstates") == statusId)
                .findFirst().orElse(null);
            // The first unmatched pair ends the call, so the failure map has no rules key and
            // later pairs are not checked. isRefund only chooses the word used in the message.
            if (rule == null) {
                result.put("success", Boolean.FALSE);
                result.put("msg", String.format("配送方式%s、配送状态%s未匹配到售后退货规则，不允许%s。", kd.occ.ocbase.common.util.DynamicObjectUtils.getString(mode, "name"),
                    kd.occ.ocbase.common.util.DynamicObjectUtils.getString(status, "name"), isRefund ? "退款" : "退货"));
                return result;
            }
            matched.add(rule.get("id"));
        }
        result.put("success", Boolean.TRUE);
        result.put("rules", matched);
        return result;
    }
}
