// Stand-in for the host platform's data provider of a bill list: a page of the list entity's records in the store.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {

    private DynamicObjectType entityType;

    public void setEntityType(DynamicObjectType entityType) {
        this.entityType = entityType;
    }

    /** Rows start to start + limit of the list entity's records, as rows of the list's type. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType, null);
        java.util.List<DynamicObject> records = host.Store.get().records(entityType.getName());
        for (int i = start; i < records.size() && i < start + limit; i++) {
            rows.add(records.get(i));
        }
        return rows;
    }
}
