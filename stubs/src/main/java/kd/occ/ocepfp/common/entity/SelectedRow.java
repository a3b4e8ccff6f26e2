// Mobile-page platform stand-in: SelectedRow, a row the user picked in a page's list or entry.
package kd.occ.ocepfp.common.entity;

public class SelectedRow {

    private final int row;
    private final Object pkValue;

    public SelectedRow(int row, Object pkValue) {
        this.row = row;
        this.pkValue = pkValue;
    }

    public int getRow() {
        return row;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
