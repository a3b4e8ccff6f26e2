// Stand-in for the host platform's listener of a control's binding of its data.
package kd.bos.form.events;

public interface BeforeBindDataListener {

    void beforeBindData(BeforeBindDataEvent e);
}
