// Stand-in for the host platform's configuration of a form: the plug-ins registered on it.
package kd.bos.form;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    private final Plugin[] plugins;
    private String formId;

    public FormConfig(Plugin[] plugins) {
        this.plugins = plugins;
    }

    /** The configuration of a form by its number, with no plug-ins registered. */
    public FormConfig(String formId) {
        this(new Plugin[0]);
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return formId;
    }

    /** The app of the form: its number's prefix, as ocpos for ocpos_saleorder. */
    public String getAppId() {
        int bar = formId.indexOf('_');
        return bar > 0 ? formId.substring(0, bar) : formId;
    }

    public Plugin[] getPlugins() {
        return plugins;
    }
}
