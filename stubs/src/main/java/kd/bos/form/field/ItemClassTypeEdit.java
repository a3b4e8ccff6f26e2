// Stand-in for the host platform's editor of the type field behind an item-class field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends FieldEdit {
}
