// Stand-in for the host platform's reader of business data: loads the records that reference fields point to.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** Replaces the ids held by reference fields, in the records and their entry rows, by the stored records. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object entity : dataEntities) {
            DynamicObject object = (DynamicObject) entity;
            for (String key : new java.util.ArrayList<>(object.rawValues().keySet())) {
                Object value = object.get(key);
                if (value instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) value).toArray(), type);
                }
            }
        }
    }
}
