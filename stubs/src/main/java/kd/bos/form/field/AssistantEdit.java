// Stand-in for the host platform's assistant-data (F7) field editor.
package kd.bos.form.field;

public class AssistantEdit extends BasedataEdit {
}
