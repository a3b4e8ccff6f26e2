// Stand-in for the host platform's registration of a plug-in on a form.
package kd.bos.entity.plugin;

public class Plugin {

    private String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
