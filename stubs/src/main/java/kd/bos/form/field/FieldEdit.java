// Stand-in for the host platform's field editor control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public String getFieldKey() {
        return key;
    }

    public void setCaption(LocaleString caption) {
        state().put("caption", caption.getLocaleValue());
    }

    /** The cursor is put in the field. */
    public void setFocus(boolean focus) {
        state().put("focus", focus);
    }

    public void setMustInput(boolean mustInput) {
        state().put("mustInput", mustInput);
    }
}
