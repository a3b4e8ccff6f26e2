// Stand-in for the host platform's listener of a base data field's quick "add new" button.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {

    void beforeQuickAddNew(BeforeQuickAddNewEvent e);
}
