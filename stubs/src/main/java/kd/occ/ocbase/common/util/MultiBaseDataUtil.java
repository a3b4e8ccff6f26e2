// Replacement for the maker's multi-select reference helpers.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class MultiBaseDataUtil {

    private MultiBaseDataUtil() {
    }

    /** The ids of the records a multi-select field holds, in order. */
    public static List<Long> getMultiF7PKValueList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(DynamicObjectUtils.getPkValue(row, "fbasedataid"));
        }
        return ids;
    }
}
