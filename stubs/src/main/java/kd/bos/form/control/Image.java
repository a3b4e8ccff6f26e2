// Stand-in for the host platform's image control, which may also take uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    public void addUploadListener(UploadListener listener) {
        ((host.View) view).listen("upload", key, listener);
    }
}
