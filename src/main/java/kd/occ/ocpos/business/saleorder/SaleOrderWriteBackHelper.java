/*
 * Copies the refund payment rows of a return bill back onto its source retail order.
 * addOrderBillFinEntry loads the order and appends one row per refund row through addFinRow. Each
 * new row is stamped with the return bill's id, and the order is saved once at the end.
 */
package kd.occ.ocpos.business.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 退货后回写源单
 */
public final class SaleOrderWriteBackHelper {

    private SaleOrderWriteBackHelper() {
    }

    /**
     * 退款完成后把退货单的收款分录（finentity，退款为负数）追加到源零售单（sourcebillid）的收款分录并保存源单；
     * 无源单的不回写
     */
    public static void addOrderBillFinEntry(DynamicObject returnBill) {
        long sourceId = DynamicObjectUtils.getLong(returnBill, "sourcebillid");
        // A zero sourcebillid skips the load, and an order that cannot be found is treated the
        // same as having no source.
        DynamicObject order = sourceId == 0L ? null : BusinessDataServiceHelper.loadSingle(sourceId, "ocpos_saleorder");
        if (order == null) {
            return;
        }
        DynamicObjectCollection orderFin = order.getDynamicObjectCollection("finentity");
        for (DynamicObject refund : DynamicObjectUtils.getDynamicObjectCollection(returnBill, "finentity")) {
            // srcbillid is set after the copy, so it overrides any srcbillid copied from the
            // refund row.
            addFinRow(orderFin, refund).set("srcbillid", returnBill.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    /**
     * 在收款分录中新增一行，复制收款行除 id 外有值的字段，返回新行
     */
    static DynamicObject addFinRow(DynamicObjectCollection fin, DynamicObject finRow) {
        DynamicObject row = fin.addNew();
        for (IDataEntityProperty property : finRow.getDataEntityType().getProperties()) {
            // id is skipped so the new row keeps the id that addNew gave it. Null values are
            // skipped too, so the new row keeps its defaults for those fields.
            if (!"id".equalsIgnoreCase(property.getName()) && finRow.get(property.getName()) != null) {
                row.set(property.getName(), finRow.get(property.getName()));
            }
        }
        return row;
    }
}
