/*
 * Member helper that reads point balances directly from point account records.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 零售单会员帮助类
 */
public final class SaleOrderMemberHelper {

    private SaleOrderMemberHelper() {
    }

    /**
     * 会员积分余额：会员各积分账户（ocdbd_mpointacct：user、pointtype、pointvalue）之和
     */
    public static BigDecimal getPointValue(long memberId) {
        // A member with no accounts gets zero; every account counts, whatever its point type.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject account : QueryServiceHelper.query("ocdbd_mpointacct", "pointvalue",
                new QFilter("user", "=", memberId).toArray())) {
            total = total.add(account.getBigDecimal("pointvalue"));
        }
        return total;
    }
}
