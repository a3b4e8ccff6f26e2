// Stand-in for the host platform's combo field editor: the runner shows the choices it is given.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + ":" + item.getCaption().getLocaleValue());
        }
        state().put("items", shown);
    }
}
