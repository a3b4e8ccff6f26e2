// Stand-in for the host platform's search box: a "search" step enters a text.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public void addEnterListener(SearchEnterListener listener) {
        ((host.View) view).listen("search", key, listener);
    }
}
