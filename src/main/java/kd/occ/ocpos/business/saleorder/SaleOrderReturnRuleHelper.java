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

    private static final String RULE_FIELDS = "id,distributionmode,deliverstates,ischangeappoint,ischangeaddr";

    private SaleOrderReturnRuleHelper() {
    }

    /**
     * 匹配退换货规则：启用的规则中，配送方式与配送状态同某一参数（deliverymodeid、deliverystatusid）相同的
     */
    public static List<Map<String, Object>> matchReturnRule(List<Map<String, Object>> params) {
        List<Map<String, Object>> rules = new ArrayList<>(0);
        for (DynamicObject rule : QueryServiceHelper.query("ocpos_returnrule", RULE_FIELDS, F7Utils.getEnableStatus().toArray())) {
            boolean matched = params.stream().anyMatch(param ->
                CommonUtil.formatObejctToLong(param.get("deliverymodeid")) == rule.getLong("distributionmode")
                    && CommonUtil.formatObejctToLong(param.get("deliverystatusid")) == rule.getLong("deliverstates"));
            if (matched) {
                rules.add(new java.util.HashMap<>(rule.rawValues()));
            }
        }
        return rules;
    }
}
