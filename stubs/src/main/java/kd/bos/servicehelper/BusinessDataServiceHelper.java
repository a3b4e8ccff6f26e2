// Stand-in for the host platform's business data service: whole records from the runner's store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.get().type(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = Store.get().load(entity, filters);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = Store.get().load(entity, filters);
        Store.sort(list, orderBy);
        return list.toArray(new DynamicObject[0]);
    }

    /** The stored records of the ids, by id; ids not stored are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject record = Store.get().load(entity, id);
            if (record != null) {
                map.put(record.getPkValue(), record);
            }
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = Store.get().load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }
}
