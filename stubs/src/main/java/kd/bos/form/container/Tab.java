// Stand-in for the host platform's tab container: the active tab shows in its state.
package kd.bos.form.container;

public class Tab extends Container {

    public void activeTab(String tabKey) {
        state().put("activeTab", tabKey);
    }
}
