// Replacement for the maker's owner helpers: the current user's stores, read as the project's own OwnerUtil reads them.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.occ.ocpos.common.util.OwnerUtil;

public final class OwnerUtils {

    private OwnerUtils() {
    }

    /** The current user's default channel (a store only, when asked), 0 for none. */
    public static long getDefaultOwnerId(boolean onlyStore) {
        List<Long> ids = OwnerUtil.getOwnerIds(onlyStore ? new String[]{"isstore"} : new String[0]);
        return ids.isEmpty() ? 0L : ids.get(0);
    }
}
