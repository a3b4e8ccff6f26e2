// Stand-in for the host platform's text column of a bill list that plug-ins fill.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {

    public DynamicTextListColumn(String key) {
        super(key);
    }
}
