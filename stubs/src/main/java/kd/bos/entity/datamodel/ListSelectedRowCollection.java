// Stand-in for the host platform's selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** The distinct bill ids, in selection order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids.toArray();
    }

    public int[] getRowKeys() {
        int[] keys = new int[size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = get(i).getRowKey();
        }
        return keys;
    }
}
