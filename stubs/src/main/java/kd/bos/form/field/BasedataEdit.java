// Stand-in for the host platform's reference (F7) field editor.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        ((host.View) view).listen("f7", key, listener);
    }

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener listener) {
        ((host.View) view).listen("quickAddNew", key, listener);
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        ((host.View) view).listen("afterF7", key, listener);
    }

    /** A click on the editor's button opens its F7 list, as the user's F7 does. */
    public void click() {
        host.Main.openF7((host.View) view, key);
    }

    private kd.bos.orm.query.QFilter qFilter;

    /** The filter the field's F7 list always applies. */
    public void setQFilter(kd.bos.orm.query.QFilter filter) {
        qFilter = filter;
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    /** The text typed in the editor's search box (a step's "search"), as a number filter; null for none. */
    public kd.bos.orm.query.QFilter getSearchFilter() {
        Object text = state().get("search");
        return text == null ? null : new kd.bos.orm.query.QFilter("number", "like", text);
    }
}
