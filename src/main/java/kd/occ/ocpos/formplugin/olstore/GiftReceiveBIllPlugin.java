/*
 * Keeps a gift receipt bill's item class in step with its item. Whenever itemid changes, the class
 * looked up for the newly chosen item is written to itemclassid on the same row. Other field
 * changes only reach the base handler.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.occ.ocbase.common.util.PosItemUtil;

public class GiftReceiveBIllPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Every changed row is updated, so a change across several rows updates each of them.
        switch (key) {
            case "itemid"://商品
                for (ChangeData changeData : changeSet) {
                    int row = changeData.getRowIndex();
                    // The item is read back from the model instead of the change data, so it is
                    // the value now stored on that row.
                    DynamicObject itemDy = (DynamicObject) getModel().getValue("itemid", row);
                    DynamicObject itemClassDy = PosItemUtil.queryItemClass(itemDy);
                    getModel().setValue("itemclassid", itemClassDy, row);
                }

                break;
        }

    }
}
