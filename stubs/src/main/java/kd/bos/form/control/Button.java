// Stand-in for the host platform's button, which may also take uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {

    /** Clicks the button as the user would: its click listeners hear it. */
    public void click() {
        java.util.EventObject event = new java.util.EventObject(this);
        for (Object listener : ((host.View) view).listeners("click", key)) {
            ((kd.bos.form.control.events.ClickListener) listener).click(event);
        }
    }

    public void addUploadListener(UploadListener listener) {
        ((host.View) view).listen("upload", key, listener);
    }
}
