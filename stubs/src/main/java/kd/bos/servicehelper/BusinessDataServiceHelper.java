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

    /** Loads the referenced records of the rows: a value set under "field_id" fills the reference field "field". */
    public static void loadRefence(Object[] rows, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (Object item : rows) {
            DynamicObject row = (DynamicObject) item;
            for (Map.Entry<String, Object> value : new LinkedHashMap<>(row.rawValues()).entrySet()) {
                String field = value.getKey().endsWith("_id") ? value.getKey().substring(0, value.getKey().length() - 3) : null;
                String ref = field == null ? null : Meta.get().refOf(type.getEntityName(), field);
                if (ref != null) {
                    row.set(field, Store.get().loadRef(ref, value.getValue()));
                }
            }
        }
    }

    /**
     * The select list is not used here: this stub loads every field of each matching record, while
     * the platform's load fills only the fields named in select.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = Store.get().load(entity, filters);
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * As in the load above, select is not used here, so whole records come back.
     */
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

    /** The matching records by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, select, filters, null);
    }

    /** The matching records by id, in the order asked. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : load(entity, select, filters, orderBy)) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    /** The stored records of the ids, in the ids' order; ids not stored are left out. */
    public static DynamicObject[] load(Object[] ids, kd.bos.dataentity.metadata.IDataEntityType type) {
        return loadFromCache(ids, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    /** The stored records the filters let through, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    /**
     * The select argument is not used here: the whole stored record is returned, while the
     * platform loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = Store.get().load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }
}
