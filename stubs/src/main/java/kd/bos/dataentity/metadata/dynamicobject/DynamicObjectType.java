// Stand-in for the host platform's entity type: its properties are taken from the runner's metadata or met as they are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    private final String name;
    private final String entityName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, name);
    }

    /**
     * @param name       the type's own name (an entry's key for entry rows)
     * @param entityName the entity the type belongs to, whose metadata names its references
     */
    public DynamicObjectType(String name, String entityName) {
        this.name = name;
        this.entityName = entityName;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    /** The properties, and the fields of the entries (as the metadata places them) too. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(properties);
        for (DynamicProperty property : properties.values()) {
            if (property.getItemType() != null && host.Meta.get().isEntry(entityName, property.getName())) {
                property.getItemType().getAllFields().forEach(fields::putIfAbsent);
            }
        }
        return fields;
    }

    public DynamicProperty registerProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null) {
            String ref = host.Meta.get().refOf(entityName, "fbasedataid".equals(name) ? this.name : name);
            property = ref == null ? new DynamicProperty(name) : new kd.bos.entity.property.BasedataProp(name);
            property.setRefEntity(ref);
            addProperty(property);
        }
        return property;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    /** A copy with the same properties, to which more may be added. */
    @Override
    public Object clone() {
        DynamicObjectType copy = new DynamicObjectType(name, entityName);
        copy.properties.putAll(properties);
        return copy;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public DynamicProperty registerCollection(String name) {
        DynamicProperty property = registerProperty(name);
        if (property.getItemType() == null) {
            property.setItemType(new DynamicObjectType(name, entityName));
        }
        return property;
    }
}
