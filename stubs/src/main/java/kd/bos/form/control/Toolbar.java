// Stand-in for the host platform's toolbar control: its item clicks go to the listeners added here.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        ((host.View) view).listen("itemClick", key, listener);
    }
}
