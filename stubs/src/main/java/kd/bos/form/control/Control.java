// Stand-in for the host platform's control on a form: its state is kept by the runner's view.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IFormView;

public class Control {

    protected String key;
    protected IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The data model of the page the control is on. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The state the runner reports for this control. */
    protected Map<String, Object> state() {
        return ((host.View) view).controlState(key);
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        ((host.View) view).listen("click", key, listener);
    }

    public void setVisible(boolean visible) {
        state().put("visible", visible);
    }
}
