/*
 * Fills the detail grid with open purchase order quantities still to be received for the goods
 * whose real-time inventory is being inspected. It first queries the store inventory balance table
 * with the shared real-balance filter. It then reduces that result to distinct material, unit,
 * base unit, auxiliary unit and stock org keys, and left-joins those keys to audited purchase
 * order entries with rowclosestatus "A". The joined rows are summed per bill, type, unit and
 * delivery date. Each sum becomes a grid row, with the goods taken from ocdbd_iteminfo and the
 * unit from bd_measureunits.
 */
package kd.occ.ocpos.formplugin.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocpos.common.consts.StoreRealInvAccConst;

public class InStockDetailFormPlugin extends AbstractDetailFormPlugin {
    @Override
    public void abstractInitDetail(Map<String, Object> customsParams,
            DynamicObjectCollection record) {
        // 设置商品
        Object goodsid = customsParams.get("goodsid");
        DynamicObject iteminfo =
                BusinessDataServiceHelper.loadSingle(goodsid, "ocdbd_iteminfo");
        // 获取库存查询的核心过滤器
        QFilter filter = getRealBalanceFilter(customsParams);
        // 先获取实时库存
        DataSet invAccDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        StoreRealInvAccConst.getBalTb(),
                        String.join(",", buildSelectorAcc()),
                        filter.toArray(), "");
        String sinstocksourcebill = (String) customsParams.get("sinstocksourcebill");
        DataSet dataSet = getSInStockBaseQty(invAccDataSet);
        DynamicObjectCollection details =
                ORM.create().toPlainDynamicObjectCollection(dataSet);
        for (DynamicObject detail : details) {
            DynamicObject dynamicObject = new DynamicObject(record.getDynamicObjectType());
            dynamicObject.set("billno", detail.get("billno"));
            dynamicObject.set("type", detail.get("type"));
            // The grid qty is the summed sinstockqty, which is the remaining quantity to receive
            // in the order unit.
            dynamicObject.set("qty", detail.get("sinstockqty"));
            dynamicObject.set("unit", BusinessDataServiceHelper.loadSingle(detail.get("unitid"),
                    "bd_measureunits"));
            dynamicObject.set("goodsid", iteminfo);
            dynamicObject.set("deliverdate", detail.get("deliverdate"));
            record.add(dynamicObject);
        }
    }

    /**
     * Builds the pending-receipt rows from the inventory DataSet passed in; that DataSet must
     * carry the aliased key columns produced by buildSelectorAcc.
     */
    public DataSet getSInStockBaseQty(DataSet ds) {
        QFilter filter1 = new QFilter("billstatus", QCP.equals, StatusEnum.AUDIT.getValue());
        filter1.and("billentry.rowclosestatus", QCP.equals, "A");
        // Remaining quantities are computed in the query itself: an entry with qty 10 and
        // receiveqty 4 gives sinstockqty 6. auxqty is taken as it is.
        DataSet purOrderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pm_purorderbill",
                "billno,"
                        + "billentry.material.id as materialid,"
                        + "billentry.unit.id as unitid,"
                        + "billentry.baseunit.id as baseunitid,"
                        + "(billentry.qty - billentry.receiveqty) as sinstockqty,"
                        + "(billentry.baseqty - billentry.receivebaseqty) as sinstockbaseqty,"
                        + "billentry.auxunit.id as auxunitid,"
                        + "billentry.auxqty as sinstock2ndqty,"
                        + "billentry.entryrecorg.id as stockorgid,"
                        + "billentry.deliverdate as deliverdate",
                filter1.toArray(), null);
        // Adds a constant type column 'A' to every order row, and the grid shows it as the row
        // type.
        DataSet inStockDataSet =
                purOrderDataSet.select("billno,materialid,unitid,baseunitid,sinstockqty,auxunitid,stockorgid,deliverdate,'A' as type");
        // Grouping with no aggregate leaves one row per distinct key combination, so a material
        // held in several locations joins to each matching order entry only once.
        DataSet keyDataSet = ds.groupBy(new String[] {"materialid", "unitid", "baseunitid", "auxunitid", "stockorgid"}).finish();
        List<String> invAccFields = getDataSetCols(keyDataSet);
        JoinHint hint = new JoinHint();
        // In the left join, keys with no matching order entry still produce a row; the
        // null-as-zero hint and the case expression turn the missing sinstockqty into 0.
        hint.setNullAsZero(true);
        DataSet finish = keyDataSet.join(inStockDataSet, JoinType.LEFT)
                .on("materialid", "materialid")
                .on("unitid", "unitid")
                .on("baseunitid", "baseunitid")
                .on("auxunitid", "auxunitid")
                .on("stockorgid", "stockorgid")
                .hint(hint)
                .select(invAccFields
                        .toArray(new String[0]), new String[] {
                                "billno", "type", "deliverdate", "case when sinstockqty is Null then 0 else sinstockqty end as sinstockqty"
                        })
                .finish();
        // Example: two entries of the same bill, unit and delivery date with 6 and 2 outstanding
        // become one row with 8, while unmatched keys are summed with qty 0.
        return finish.groupBy(new String[] {"billno", "type", "unitid", "deliverdate"}).sum("sinstockqty").finish();
    }

    private List<String> getDataSetCols(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        int count = fields.length;
        List<String> list = new ArrayList(count);
        for (Field field : fields) {
            // Field names are lower-cased before they are reused as column names in the join
            // select.
            list.add(field.getName().toLowerCase());
        }
        return list;
    }

    private List<String> buildSelectorAcc() {
        List<String> selectorList = new ArrayList<>(0);
        // The balance entity's field names are read from cached metadata, so the selector follows
        // the entity's current definition.
        Set<String> selectorSet = EntityMetadataCache
                .getDataEntityType(StoreRealInvAccConst.getBalTb())
                .getAllFields().keySet();
        selectorList.addAll(selectorSet);
        // 增加一列统计方式
        selectorList.add("'0' as summarytype");
        // 获取三个单位的Id，以及库位的id
        selectorList.add("id");
        // These aliases supply the key columns that getSInStockBaseQty groups and joins on;
        // renaming any of them breaks that join.
        selectorList.add("unit.id as unitid");
        selectorList.add("baseunit.id as baseunitid");
        selectorList.add("unit2nd.id as auxunitid");
        selectorList.add("location.id as flocationid");
        selectorList.add("material.number");
        selectorList.add("warehouse.id as warehouseid");
        selectorList.add("warehouse.number");
        selectorList.add("material.id as materialid");
        selectorList.add("org.id as stockorgid");
        return selectorList;
    }


}
