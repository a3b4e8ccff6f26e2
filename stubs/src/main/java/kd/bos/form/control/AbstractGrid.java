// Stand-in for the host platform's grid of entry rows: selection and focus are set by the runner's steps.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

    public static class EntryState {

        private final AbstractGrid grid;

        EntryState(AbstractGrid grid) {
            this.grid = grid;
        }

        public int getFocusRow() {
            Object focus = grid.state().get("focus");
            return focus == null ? 0 : (Integer) focus;
        }

        public void setFocusRow(int row) {
            grid.state().put("focus", row);
        }

        public int[] getSelectedRows() {
            return grid.getSelectRows();
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        ((host.View) view).listen("rowClick", key, listener);
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    public int[] getSelectRows() {
        int[] rows = (int[]) state().get("selected");
        return rows == null ? new int[0] : rows;
    }

    public void selectRows(int[] rows) {
        state().put("selected", rows);
        state().put("focus", rows.length > 0 ? rows[0] : 0);
    }

    /** Selects the row; a negative row clears the selection, as the host does. */
    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[]{row});
    }
}
