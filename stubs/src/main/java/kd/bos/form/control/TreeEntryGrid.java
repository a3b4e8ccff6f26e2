// Stand-in for the host platform's tree entry grid: the runner reports whether it is collapsed.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        state().put("collapse", collapse);
    }
}
