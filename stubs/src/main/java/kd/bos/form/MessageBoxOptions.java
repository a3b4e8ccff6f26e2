// Stand-in for the host platform's choice of buttons a confirmation box shows.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
