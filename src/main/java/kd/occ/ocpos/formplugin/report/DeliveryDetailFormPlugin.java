/*
 * Fills the detail grid with audited delivery orders for the goods being inspected. It filters
 * ocococ_deliveryorder by audit status, a fixed delivery-status id, and the passed material,
 * units, stock org and warehouse. The entry rows are then grouped per bill, and one grid row is
 * appended for each group. Each row gets the goods loaded from ocdbd_iteminfo, a fixed bill type
 * label and the unit loaded from bd_measureunits.
 */
package kd.occ.ocpos.formplugin.report;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;

public class DeliveryDetailFormPlugin extends AbstractDetailFormPlugin {
    @Override
    public void abstractInitDetail(Map<String, Object> customsParams,
            DynamicObjectCollection record) {
        // 设置商品
        Object goodsid = customsParams.get("goodsid");
        // Loaded once and set on every row that is added.
        DynamicObject iteminfo =
                BusinessDataServiceHelper.loadSingle(goodsid, "ocdbd_iteminfo");
        /** 获取发货单数据信息 */
        QFilter filter = new QFilter("billstatus", QCP.equals, StatusEnum.AUDIT.getValue());
        filter.and("deliveryallstatus.id", QCP.equals, 1026065142993238016L);
        // 设置商品、单位、主单位、辅单位、库存组织、仓库的过滤条件
        filter.and("entryentity.material", QCP.equals, customsParams.get("material"));
        filter.and("entryentity.unit", QCP.equals, customsParams.get("unit"));
        filter.and("entryentity.baseunit", QCP.equals, customsParams.get("baseunit"));
        // The assistant unit is matched against the unit2nd parameter and the stock org against
        // org, following the real-balance parameter names.
        filter.and("entryentity.assistunit", QCP.equals, customsParams.get("unit2nd"));
        filter.and("entryentity.detailstockorg", QCP.equals, customsParams.get("org"));
        filter.and("entryentity.stock", QCP.equals, customsParams.get("warehouse"));
        // 查询符合要求的出货单据
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "ocococ_deliveryorder",
                "billno,biztime,entryentity.qty as qty,entryentity.unit as unit,entryentity.datefield as delivertime",
                filter.toArray(),
                "biztime");
        // Grouping by bill number, business time, delivery date and unit sums qty across entries.
        // For example, two entries of 3 and 5 in the same bill with the same date and unit become
        // one row with qty 8.
        DataSet finish = dataSet.groupBy(new String[] {"billno", "biztime", "delivertime", "unit"})
                .sum("qty").finish();
        // Turns the grouped DataSet into plain objects so each row can be read by its column
        // alias.
        DynamicObjectCollection details =
                ORM.create().toPlainDynamicObjectCollection(finish);
        for (DynamicObject detail : details) {
            DynamicObject dynamicObject = new DynamicObject(record.getDynamicObjectType());
            dynamicObject.set("billno", detail.get("billno"));
            dynamicObject.set("biztime", detail.get("biztime"));
            dynamicObject.set("billtype", "标准零售发货单");
            dynamicObject.set("qty", detail.get("qty"));
            // The unit is loaded separately for each grouped row.
            dynamicObject.set("unit",
                    BusinessDataServiceHelper.loadSingle(detail.get("unit"), "bd_measureunits"));
            dynamicObject.set("goodsid", iteminfo);
            dynamicObject.set("delivertime", detail.get("delivertime"));
            record.add(dynamicObject);
        }
    }
}
