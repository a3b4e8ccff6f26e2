// Stand-in for the host platform's flex panel metadata, which makes a panel control.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FlexPanelAp {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Control createControl() {
        Container container = new Container();
        container.setKey(key);
        return container;
    }
}
