// Stand-in for the host platform's ORM: turns a data set into plain data entities.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, select, filters);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        List<DynamicObject> list = new ArrayList<>();
        String[] names = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                object.set(names[i], row.get(i));
            }
            list.add(object);
        }
        return new DynamicObjectCollection(type, null, list);
    }

    /** The type of an entity, or of an entry's rows for "entity.entry" (or "entity.entry.subentry"). */
    public kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(String name) {
        int dot = name.indexOf('.');
        return dot < 0 ? host.Meta.get().type(name) : host.Meta.get().ownerType(name.substring(0, dot), name.substring(name.lastIndexOf('.') + 1));
    }
}
