// Stand-in for the host platform's handler of the rows an Excel reader parses.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** One sheet row: its zero-based number and its cells by zero-based column. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        /** The text of a cell, null for none. */
        public String get(int column) {
            return data.get(column);
        }

        /** Whether every cell of the row is blank. */
        public boolean isEmpty() {
            return data.values().stream().allMatch(cell -> cell == null || cell.trim().isEmpty());
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
