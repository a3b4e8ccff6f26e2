// Stand-in for the host platform's query service: plain rows and data sets from the runner's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        // The algoKey is ignored in this stub, unlike the platform, which tags the query with it.
        return query(entity, select, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.get().query(entity, select, filters, orderBy, top);
        return new DynamicObjectCollection(rows.isEmpty() ? new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("plain")
            : rows.get(0).getDataEntityType(), null, rows);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids of the records that pass the filters, in the order given, at most top of them (top below 0: all). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().loadRef(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().load(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /**
     * Every column is typed AnyType in this stub, whatever the field is, unlike the platform,
     * which types each column from the entity's field.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = Store.fields(select);
        List<Field> metaFields = new ArrayList<>();
        for (String[] field : fields) {
            metaFields.add(new Field(field[1], DataType.AnyType));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Store.get().query(entity, select, filters, orderBy, top)) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(fields.get(i)[1]);
                // a data set's dates come as the database gives them, timestamps
                if (values[i] instanceof java.util.Date && !(values[i] instanceof java.sql.Timestamp)) {
                    values[i] = new java.sql.Timestamp(((java.util.Date) values[i]).getTime());
                }
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(metaFields), rows);
    }
}
