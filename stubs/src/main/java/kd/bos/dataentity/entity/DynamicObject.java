// Stand-in for the host platform's data entity: a record whose fields live in a map, typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values, as stored. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        // names match in any case, as get reads them
        return values.containsKey(name) || type.getProperty(name) != null || values.keySet().stream().anyMatch(name::equalsIgnoreCase);
    }

    public Object get(String name) {
        if (!values.containsKey(name) && type.getProperty(name) == null) {
            // the host's property names match in any case ("Id" is "id")
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return get(key);
                }
            }
        }
        Object value = values.get(name);
        if (value == null && !values.containsKey(name) && name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            Object ref = get(base);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : (values.containsKey(base) ? 0L : null);
        }
        DynamicProperty property = type.getProperty(name);
        if (value == null && property == null && name.indexOf('.') > 0) {
            // a path through a reference ("org.id") reads the referenced record's field
            Object ref = get(name.substring(0, name.indexOf('.')));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(name.indexOf('.') + 1)) : null;
        }
        if (value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)
                && property != null && property.getRefEntity() != null) {
            DynamicObject ref = host.Store.get().loadRef(property.getRefEntity(), value);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        if (value == null && property != null && property.isCollection()) {
            return getDynamicObjectCollection(name);
        }
        return value;
    }

    public Object get(int index) {
        int i = 0;
        for (Object value : values.values()) {
            if (i++ == index) {
                return value;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        type.registerProperty(name);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null || value instanceof Date ? (Date) value : host.Store.toDate(value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty property = type.registerCollection(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
        values.put(name, rows);
        return rows;
    }

    /** The record's state: from the database when the store holds a record of its entity with its id. */
    public DataEntityState getDataEntityState() {
        Object pk = getPkValue();
        boolean stored = pk != null && !host.Compare.same(pk, 0L) && host.Store.get().loadRef(type.getName(), pk) != null;
        return new DataEntityState(stored);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    /** A deep copy: rows are copied, referenced records are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(entry.getKey(), value);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
