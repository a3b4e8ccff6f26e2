package kd.occ.ocpos.business.saleorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * 线上门店的销售订单查询：会员的订单列表与单张订单
 */
public final class SaleOrderDBHelper {

    /** 订单列表的"全部"状态 */
    private static final String ALL = "E";

    /** 订单列表的"售后"状态：来源于订单的退换货单 */
    private static final String POST_SALE = "F";

    private SaleOrderDBHelper() {
    }

    /** 一张销售订单，含商品行与发货行 */
    public static DynamicObject querySaleOrderInfo(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder");
    }

    /**
     * 会员在 startTime（含）到 endTime（不含）之间的订单，新单在前，按 pageIndex（从 0 起）与 pageSize 分页。
     * orderStatus：E 全部订单，F 售后单（有来源业务类型），否则逗号分隔的订单状态；goodsName 为商品名称所含文字。
     */
    public static DynamicObject[] querySaleOrderList(Map<String, Object> param) {
        QFilter filter = new QFilter("member", "=", param.get("member"));
        filter.and("bizdate", ">=", DateUtil.getDateFormat((String) param.get("startTime")));
        filter.and("bizdate", "<", DateUtil.getDateFormat((String) param.get("endTime")));
        String orderStatus = (String) param.get("orderStatus");
        String goodsName = (String) param.get("goodsName");
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load("ocpos_saleorder", "", filter.toArray())) {
            String srcBizType = order.getString("srcbillbiztype");
            boolean postSale = srcBizType != null && !srcBizType.isEmpty();
            boolean statusMatch = POST_SALE.equals(orderStatus) ? postSale
                : !postSale && (ALL.equals(orderStatus) || Arrays.asList(orderStatus.split(",")).contains(order.getString("orderstatus")));
            if (statusMatch && (goodsName == null || order.getDynamicObjectCollection("goodsentryentity").stream()
                    .anyMatch(item -> String.valueOf(item.getString("goodsid.name")).contains(goodsName)))) {
                found.add(order);
            }
        }
        found.sort(Comparator.comparing((DynamicObject order) -> order.getDate("bizdate"), Comparator.nullsLast(Comparator.<Date>naturalOrder())).reversed());
        int pageSize = (Integer) param.get("pageSize");
        int from = Math.min(found.size(), (Integer) param.get("pageIndex") * pageSize);
        return found.subList(from, Math.min(found.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }
}
