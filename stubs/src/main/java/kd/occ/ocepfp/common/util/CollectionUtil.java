// Stand-in for the mobile-page platform's collection helpers.
package kd.occ.ocepfp.common.util;

import java.util.Collection;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** Whether the collection has elements. */
    public static boolean isNotNull(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
