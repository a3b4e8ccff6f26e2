// Stand-in for the host platform's entry grid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
