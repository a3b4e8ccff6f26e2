// Stand-in for the host platform's entry grid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    public String getEntryKey() {
        return key;
    }

    /** The grid's own paging, on or off. */
    public void setSplitPage(boolean splitPage) {
        state().put("splitPage", splitPage);
    }

    /** A property of one of the grid's columns, such as a fixed column. */
    public void setColumnProperty(String columnKey, String property, Object value) {
        state().put(columnKey + "." + property, value);
    }
}
