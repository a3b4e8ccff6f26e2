// Stand-in for the host platform's copier of data entities into another type.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A new object of the type: the type's defaults, then the source's values. */
    public Object clone(DynamicObjectType type, DynamicObject source) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = ((DynamicProperty) property).getDefaultValue();
            if (value != null) {
                copy.set(property.getName(), value);
            }
        }
        for (Map.Entry<String, Object> entry : source.copy().rawValues().entrySet()) {
            copy.set(entry.getKey(), entry.getValue());
        }
        if (clearPrimaryKeyValue) {
            copy.setPkValue(0L);
        }
        return copy;
    }
}
