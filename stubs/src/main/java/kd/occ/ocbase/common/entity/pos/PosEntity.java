// Replacement for the maker's system parameter entry: a parameter's key, column alias, value, shown value, name and table group.
package kd.occ.ocbase.common.entity.pos;

public class PosEntity {

    private String key;
    private String alias;
    private Object value;
    private Object displayValue;
    private String name;
    private String group;

    public PosEntity() {
    }

    public PosEntity(String key, String alias, Object value, Object displayValue, String name, String group) {
        this.key = key;
        this.alias = alias;
        this.value = value;
        this.displayValue = displayValue;
        this.name = name;
        this.group = group;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
