/*
 * Fills the detail grid with the over-sale policies that apply to the inspected goods and channel.
 * It queries ococic_oversalepolicy with the common status filter, over-sale type "1", controlled
 * and enabled policy rows that are valid now, and the passed material, warehouse and unit. It
 * keeps only policies scoped to the given channel or with shopscope "0". Rows are summed per
 * policy, expected arrival date, flag and unit, and each sum becomes a grid row that includes the
 * remaining allowed quantity.
 */
package kd.occ.ocpos.formplugin.report;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;

public class OverSaleDetailFormPlugin extends AbstractDetailFormPlugin {
    @Override
    public void abstractInitDetail(Map<String, Object> customsParams,
            DynamicObjectCollection record) {
        // 设置商品
        Object goodsid = customsParams.get("goodsid");
        DynamicObject iteminfo =
                BusinessDataServiceHelper.loadSingle(goodsid, "ocdbd_iteminfo");
        /** 获取超卖策略 */
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("oversaletype", QCP.equals, "1");
        filter.and("policyentity.iscontrol", QCP.equals, Boolean.TRUE);
        filter.and("policyentity.rowenable", QCP.equals, "1");
        // begindt <= now <= enddt keeps only rows whose validity window contains the current time;
        // the current time is read once for each bound.
        filter.and("policyentity.begindt", QCP.less_than_or_equals, TimeServiceHelper.now());
        filter.and("policyentity.enddt", QCP.large_than_or_equals, TimeServiceHelper.now());
        // 设置商品，指定仓库，策略所在单位的过滤条件
        filter.and("policyentity.material", QCP.equals, customsParams.get("material"));
        filter.and("resoustockid.stock", QCP.equals, customsParams.get("warehouse"));
        filter.and("policyentity.unit", QCP.equals, customsParams.get("unit"));
        // A policy matches when shopscope is "1" and a scope entry's shopid equals the channel, or
        // when shopscope is "0" with no shop condition. The two cases are ORed, and the result is
        // ANDed onto the main filter.
        QFilter filter1 = new QFilter("shopscopeentity.shopid", QCP.equals, customsParams.get("channelid"));
        filter1.and("shopscope", QCP.equals, "1");

        // 单店和多店使用or连接
        QFilter filter2 = new QFilter("shopscope", QCP.equals, "0");
        String selectFields =
                "id, policyentity.exparrdate as exparrdate, policyentity.alwoversaleqty as alwoversaleqty, policyentity.oversaledqty as oversaledqty, "
                        + "policyentity.issubsaleover as issubsaleover,policyentity.unit as unit";
        // The result rows are ordered by the policy row's expected arrival date.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "ococic_oversalepolicy",
                selectFields, filter.and(filter1.or(filter2)).toArray(),
                "policyentity.exparrdate");
        // Example: a policy with two matching rows that share exparrdate, flag and unit, allowing
        // 10 and 5 with 3 and 1 already sold, becomes one row with 15 allowed and 4 sold.
        DataSet finish = dataSet
                .groupBy(new String[] {"id", "exparrdate", "issubsaleover", "unit"})
                .sum("alwoversaleqty")
                .sum("oversaledqty")
                .finish();
        DynamicObjectCollection details =
                ORM.create().toPlainDynamicObjectCollection(finish);
        for (DynamicObject detail : details) {
            DynamicObject dynamicObject = new DynamicObject(record.getDynamicObjectType());
            // billno is given the whole loaded policy object rather than a string, so the grid
            // column refers to the policy itself.
            dynamicObject.set("billno", BusinessDataServiceHelper.loadSingle(detail.get("id"), "ococic_oversalepolicy"));
            dynamicObject.set("goodsid", iteminfo);
            BigDecimal alwoversaleqty = detail.getBigDecimal("alwoversaleqty");
            dynamicObject.set("alwoversaleqty", alwoversaleqty);
            dynamicObject.set("unit",
                    BusinessDataServiceHelper.loadSingle(detail.get("unit"), "bd_measureunits"));
            BigDecimal oversaledqty = detail.getBigDecimal("oversaledqty");
            dynamicObject.set("oversaledqty", oversaledqty);
            // lastqty is the allowed quantity minus the quantity already over-sold; continuing the
            // example, 15 - 4 = 11.
            dynamicObject.set("lastqty", alwoversaleqty.subtract(oversaledqty));
            dynamicObject.set("issubsaleover", detail.get("issubsaleover"));
            dynamicObject.set("exparrdate", detail.get("exparrdate"));
            record.add(dynamicObject);
        }
    }
}
