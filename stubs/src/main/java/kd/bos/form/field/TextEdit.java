// Stand-in for the host platform's text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    /** The field's button: a click on it reaches the listener's click under the field's key. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }

    public void setFireFocus(boolean fireFocus) {
        state().put("fireFocus", fireFocus);
    }
}
