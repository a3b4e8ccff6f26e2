// Stand-in for the host platform's progress bar.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    public void addProgressListener(ProgresssListener listener) {
        ((host.View) view).listen("progress", key, listener);
    }

    public void start() {
        state().put("running", true);
    }

    public void stop() {
        state().put("running", false);
    }

    public void setPercent(int percent) {
        state().put("percent", percent);
    }

    public void setPercent(int percent, String text) {
        setPercent(percent);
        state().put("text", text);
    }
}
