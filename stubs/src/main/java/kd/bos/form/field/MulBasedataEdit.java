// Stand-in for the host platform's multi-select reference (F7) field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
