// Stand-in for the host platform's listener that sets the filters of a bill list's query.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
