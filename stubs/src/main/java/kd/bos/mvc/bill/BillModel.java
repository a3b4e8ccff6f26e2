// Stand-in for the host platform's bill data model: a data entity loaded from, and saved to, the store.
package kd.bos.mvc.bill;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel implements kd.bos.entity.datamodel.IBillModel {

    private Object pkValue;

    public BillModel(String entityId) {
        super(entityId);
    }

    public void setPKValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPKValue() {
        return pkValue == null ? dataEntity.getPkValue() : pkValue;
    }

    /** The data entity a conversion made takes the place of the model's own. */
    @Override
    public void push(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Loads the stored record; fails when it is not there. */
    public void load(Object pk) {
        DynamicObject record = Store.get().load(entityId, pk);
        if (record == null) {
            throw new IllegalStateException("no " + entityId + " with id " + pk);
        }
        loadData(record);
        pkValue = pk;
    }
}
