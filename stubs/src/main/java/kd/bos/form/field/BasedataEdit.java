// Stand-in for the host platform's reference (F7) field editor.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        ((host.View) view).listen("f7", key, listener);
    }
}
