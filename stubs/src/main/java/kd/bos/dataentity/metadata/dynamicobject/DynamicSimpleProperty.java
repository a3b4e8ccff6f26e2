// Stand-in for the host platform's simple (non-reference) property with a type and a default.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    private final Class<?> propertyType;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        this.propertyType = propertyType;
        setDefaultValue(defaultValue);
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }
}
