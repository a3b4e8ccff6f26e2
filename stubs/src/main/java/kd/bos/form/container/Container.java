// Stand-in for the host platform's container of controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    @SuppressWarnings("unchecked")
    private List<String> children() {
        return (List<String>) state().computeIfAbsent("children", k -> new ArrayList<String>());
    }

    public void addControls(List<Control> controls) {
        for (Control control : controls) {
            children().add(control.getKey());
        }
    }

    public void deleteControls(String... keys) {
        children().removeAll(Arrays.asList(keys));
    }

    public void setCollapse(boolean collapse) {
        state().put("collapse", collapse);
    }
}
