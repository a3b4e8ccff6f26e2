// Stand-in for the host platform's button the user pressed in a confirmation box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
