// Stand-in for the host platform's listener of uploads.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent event) {
    }

    default void afterUpload(UploadEvent event) {
    }
}
