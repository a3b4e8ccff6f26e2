// Stand-in for the host platform's event before a form closes, which a plug-in may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    private boolean checkDataChange = true;

    /** Whether the host asks the user about unsaved changes before closing. */
    public void setCheckDataChange(boolean checkDataChange) {
        // Only stored here and never read, unlike the host, which then skips its prompt.
        this.checkDataChange = checkDataChange;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
