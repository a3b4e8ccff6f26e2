// Stand-in for the host platform's editor of a field whose referenced entity is chosen by a type field.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
