// Mobile-page platform stand-in: Control, a control of a mobile page: its key, whether it is disabled, its child items.
package kd.occ.ocepfp.core.form.control.controls;

import java.util.ArrayList;
import java.util.List;

public class Control {

    private String key;
    private boolean disable;
    private final List<ControlItem> children = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public List<ControlItem> getChildren() {
        return children;
    }

    public void addChild(ControlItem child) {
        children.add(child);
    }
}
