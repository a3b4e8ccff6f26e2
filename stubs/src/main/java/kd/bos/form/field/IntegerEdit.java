// Stand-in for the host platform's whole-number field editor.
package kd.bos.form.field;

public class IntegerEdit extends DecimalEdit {
}
