/*
 * Keeps the bill's totals in step with its entry grids. Deleting a row from the goods grid or the
 * receivable grid recalculates the base amounts through CommonUtils.updateBaseInfoAmount. Editing
 * a receivable row's arentryamount recomputes the header receivableamount as the sum over all
 * receivable rows and refreshes that field on the view.
 */
package kd.occ.ocpos.formplugin.saleorder.edit.entity;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 单据明细信息插件
 *
 */
public class SalesOrderFinalEntryEdit extends AbstractBillPlugIn {
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The name of the grid that lost a row decides the action; rows deleted from any other
        // grid are ignored.
        String entryKey = e.getEntryProp().getName();
       switch (entryKey)
       {
           case "goodsentryentity":
           case "arentryentity": {
               CommonUtils.updateBaseInfoAmount(getView());
               break;
           }
       }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only properties whose parent entity is the receivable grid are handled; header fields
        // and goods-row fields pass through untouched.
        String parentKey = e.getProperty().getParent().getName();
        if (StringUtils.equals(parentKey, "arentryentity")) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet == null || changeSet.length <= 0)
                return;
            String key = e.getProperty().getName();
            for (ChangeData changeData : changeSet) {
                // Changes for which CommonUtil.checkChanged returns true are skipped. Because
                // sumArEntryAmount re-totals every row, several qualifying changes in one set give
                // the same result as one.
                if (!CommonUtil.checkChanged(changeData)) {
                    if ("arentryamount".equals(key)) {
                        sumArEntryAmount();
                    }
                }
            }
        }
    }

    /**
     * Recomputes receivableamount from all rows rather than adjusting by the changed delta, so the
     * result stays correct after any number of edits. For example, rows of 100, 50.5 and -20 give
     * 130.5, and an empty grid gives 0.
     */
    private void sumArEntryAmount() {
        BigDecimal sumAmount = BigDecimal.ZERO;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection("arentryentity");
        if (!CollectionUtils.isEmpty(entryData)) {
            for (DynamicObject entry : entryData) {
                sumAmount = sumAmount.add(entry.getBigDecimal("arentryamount"));
            }
        }
        // The value is set directly on the data entity, so the view must be told to refresh the
        // field before the user sees it.
        dataEntity.set("receivableamount", sumAmount);
        getView().updateView("receivableamount");
    }
}
