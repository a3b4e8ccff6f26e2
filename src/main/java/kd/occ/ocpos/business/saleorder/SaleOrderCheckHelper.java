/*
 * Holds checks made on a retail order before it goes on: whether a zero receivable may settle,
 * whether non-gift goods may sell at zero, and whether the source bill still has unaudited
 * follow-up bills. The first two return a boolean; the last returns a JSON result with success and
 * message.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 零售单的校验
 */
public final class SaleOrderCheckHelper {

    /** 以零售单为源单的后续单据实体 */
    private static final String[] TARGET_ENTITIES = {"ocpos_saleorder", "ocpos_saleorder_return", "ocpos_salechange"};

    private SaleOrderCheckHelper() {
    }

    /**
     * 整单零金额结算：门店参数允许（SystemParamUtil.getIsAllowZeroSettleOrder）时总可以，否则应收金额不能为 0
     */
    public static boolean checkIsAllowZeroSettleOrder(DynamicObject order) {
        // The store parameter is tested first and short-circuits the check. Otherwise signum
        // treats 0.00 as zero, so a receivable of 0.00 fails and one of 0.01 passes.
        return SystemParamUtil.getIsAllowZeroSettleOrder(DynamicObjectUtils.getPkValue(order, "bizorgid"), DynamicObjectUtils.getPkValue(order, "salebranchid"))
            || DynamicObjectUtils.getBigDecimal(order, "receivableamount").signum() != 0;
    }

    /**
     * 非赠品零单价销售：门店参数允许（SystemParamUtil.getIsAllowZeroSaleNotGift）时总可以，否则有商品的非赠品行的金额（balamount）不能为 0
     */
    public static boolean checkIsAllowZeroSaleNoGift(DynamicObject order) {
        if (SystemParamUtil.getIsAllowZeroSaleNotGift(DynamicObjectUtils.getPkValue(order, "bizorgid"), DynamicObjectUtils.getPkValue(order, "salebranchid"))) {
            return true;
        }
        // Rows without goodsid and gift rows are skipped. An order with no goods rows passes
        // because noneMatch on an empty stream is true.
        return order.getDynamicObjectCollection("goodsentryentity").stream().noneMatch(row -> row.get("goodsid") != null
            && !row.getBoolean("ispresent") && DynamicObjectUtils.getBigDecimal(row, "balamount").signum() == 0);
    }

    /**
     * 源单是否有在途（未审核，billstatus 不为 C）的后续单据（sourcebillid 为该源单），当前单据 billId 除外：
     * 有则 success false 及提示 message
     */
    public static JSONObject checkRelatedBillUnAudit(long sourceBillId, long billId) {
        JSONObject result = new JSONObject();
        result.put("success", Boolean.TRUE);
        // Excluding billId keeps the bill being checked from counting as its own pending follow-up
        // bill.
        QFilter filter = new QFilter("sourcebillid", "=", sourceBillId).and("billstatus", "!=", "C").and("id", "!=", billId);
        for (String entity : TARGET_ENTITIES) {
            // The first unaudited bill found ends the search. The message names only that bill,
            // and the entity order in TARGET_ENTITIES decides which bill is reported.
            for (DynamicObject bill : QueryServiceHelper.query(entity, "billno", filter.toArray())) {
                result.put("success", Boolean.FALSE);
                result.put("message", String.format("源单存在未审核的后续单据%s，请先处理。", bill.getString("billno")));
                return result;
            }
        }
        return result;
    }
}
