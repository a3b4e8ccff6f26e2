// Stand-in for the host platform's date and time field editor.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
