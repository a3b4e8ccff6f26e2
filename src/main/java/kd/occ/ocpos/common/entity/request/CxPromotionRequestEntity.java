/*
 * Builds a promotion matching request for online stores. It passes organization, store, member,
 * member level and bill date to CxRequestEntity, with two empty lists and null for the remaining
 * arguments.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.Collections;

/**
 * 线上门店的促销匹配请求：零售单的促销匹配请求（组织、门店、会员、会员等级、日期与商品行）
 */
public class CxPromotionRequestEntity extends CxRequestEntity {

    public CxPromotionRequestEntity(String orgId, String branchId, String memberId, String memberLevelId, String billDate, boolean calculate) {
        super(orgId, branchId, memberId, Collections.emptyList(), memberLevelId, billDate, Collections.emptyList(), null);
    }
}
