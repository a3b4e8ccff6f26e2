// Stand-in for the host platform's kind of confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
