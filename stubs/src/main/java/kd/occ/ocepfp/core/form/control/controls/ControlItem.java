// Mobile-page platform stand-in: ControlItem, one choice of a choice control (option, check box, tab).
package kd.occ.ocepfp.core.form.control.controls;

public class ControlItem {

    private String id;
    private Object value;
    private String name;
    private Integer index;
    private Boolean active;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
