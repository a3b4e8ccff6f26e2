// Stand-in for the host platform's horizontal chart alignment.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
