// Stand-in for the host platform's cache of form configurations: a form's entity is the form itself, its app the number's prefix.
package kd.bos.form;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
