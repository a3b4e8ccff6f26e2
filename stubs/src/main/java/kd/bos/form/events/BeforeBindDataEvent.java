// Stand-in for the host platform's event before a control binds its data.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
