/*
 * Lists the bank installment offers a store can propose for an order's payable amount.
 * getStagePayList first reads the goods ids from the order's JSON goods list. It then loads
 * enabled ocdbd_bankstage activities and drops any outside their date window, store scope or goods
 * scope, with the scope tests done through inScope. For each remaining activity it loads the
 * ocdbd_stages plans whose minimum spend fits the amount and keeps the first one.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 银行分期：门店可用的分期活动（ocdbd_bankstage）及其分期方案（ocdbd_stages：stageid 活动、stages 期数、interestrate 费率%、minimumamount 最低消费）
 */
public final class SaleOrderStageHelper {

    private SaleOrderStageHelper() {
    }

    /**
     * 本单可选的分期活动：启用、在活动期内（startdate、enddate）、适用门店（branchentity.branch，无则不限）、适用商品
     * （itementity.item，无则不限；有则须含本单一个商品 goodsid）的活动，每个活动一行，带最低消费不高于应付金额的期数最少的方案；
     * 无此方案的活动不列出
     *
     * @return 每行 bankstageid 活动、cooperbank 合作银行、stagesid 分期方案
     */
    public static List<JSONObject> getStagePayList(BigDecimal needPayAmount, JSONArray goodsList, long branchId) {
        List<Long> goodsIds = new ArrayList<>();
        for (int i = 0; goodsList != null && i < goodsList.size(); i++) {
            Object goods = goodsList.getJSONObject(i).get("goodsid");
            // A goodsid entry may be a nested object carrying its id or the bare id value, and
            // both forms are converted to a long.
            goodsIds.add(CommonUtil.formatObejctToLong(goods instanceof JSONObject ? ((JSONObject) goods).get("id") : goods));
        }
        Date now = TimeServiceHelper.now();
        List<JSONObject> stagePayList = new ArrayList<>();
        for (DynamicObject bankStage : BusinessDataServiceHelper.load("ocdbd_bankstage",
                "id,number,name,startdate,enddate,cooperbank,stageplatform,branchentity.branch,itementity.item", new QFilter("enable", "=", "1").toArray(), "id")) {
            Date start = DynamicObjectUtils.getDate(bankStage, "startdate");
            Date end = DynamicObjectUtils.getDate(bankStage, "enddate");
            // && binds tighter than ||, so the goods test applies only when itementity has rows.
            // With rows present and none of the order's goods listed, the activity is skipped, and
            // an empty goods list has the same effect. A null start or end date leaves that side
            // of the window open.
            if ((start != null && start.after(now)) || (end != null && end.before(now))
                    || !inScope(DynamicObjectUtils.getDynamicObjectCollection(bankStage, "branchentity"), "branch", branchId)
                    || !DynamicObjectUtils.getDynamicObjectCollection(bankStage, "itementity").isEmpty()
                    && goodsIds.stream().noneMatch(id -> inScope(DynamicObjectUtils.getDynamicObjectCollection(bankStage, "itementity"), "item", id))) {
                continue;
            }
            QFilter planFilter = new QFilter("stageid", "=", bankStage.getPkValue());
            planFilter.and("minimumamount", "<=", needPayAmount);
            // Plans come ordered by stages, so plans[0] has the fewest periods. For example, with
            // plans of 3, 6 and 12 periods needing 500, 1000 and 2000, an amount of 1500 keeps the
            // 3- and 6-period plans and returns the 3-period one.
            DynamicObject[] plans = BusinessDataServiceHelper.load("ocdbd_stages", "id,stages,interestrate,minimumamount", planFilter.toArray(), "stages");
            if (plans.length == 0) {
                continue;
            }
            JSONObject stagePay = new JSONObject();
            // The whole activity object is stored here, not its id.
            stagePay.put("bankstageid", bankStage);
            stagePay.put("cooperbank", DynamicObjectUtils.get(bankStage, "cooperbank"));
            stagePay.put("stagesid", plans[0]);
            stagePayList.add(stagePay);
        }
        return stagePayList;
    }

    /** id 是否在各行该字段的值中；无行即不限 */
    private static boolean inScope(DynamicObjectCollection rows, String field, long id) {
        // An empty collection means no restriction, so any id passes.
        return rows.isEmpty() || rows.stream().anyMatch(row -> DynamicObjectUtils.getPkValue(row, field) == id);
    }
}
