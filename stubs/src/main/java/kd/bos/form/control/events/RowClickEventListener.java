// Stand-in for the host platform's listener of grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent event) {
    }

    default void entryRowDoubleClick(RowClickEvent event) {
    }
}
