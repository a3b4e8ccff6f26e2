// Replacement for the maker's parameter-store helpers: records as JSON keyed by field, and an entity's default values.
package kd.occ.ocbase.common.util.pos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Compare;
import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public final class DbUtil {

    public static final DBRoute OCC_DB = DBRoute.of("occ");

    public static final DBRoute SYS = DBRoute.of("sys");

    private DbUtil() {
    }

    /** The entity's records that pass the filter, each as field -> value (a reference as its id). */
    public static List<JSONObject> getDataFromDb(String algoKey, String entity, QFilter filter) {
        List<JSONObject> list = new ArrayList<>();
        for (DynamicObject record : Store.get().load(entity, filter.toArray())) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> entry : record.rawValues().entrySet()) {
                json.put(entry.getKey(), Compare.plain(Store.resolve(record, null, entry.getKey())));
            }
            list.add(json);
        }
        return list;
    }

    /** Field -> default value of every field the entity's metadata declares. */
    public static JSONObject getKeyAndDefValue(String entity) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : Meta.get().type(entity).getProperties()) {
            if (!((DynamicProperty) property).isCollection()) {
                json.put(property.getName(), Store.convert(((DynamicProperty) property).getDefaultValue()));
            }
        }
        return json;
    }
}
