// Replacement for the maker's guard against repeated taps: a tap is "fast" when the previous one was less than the given time ago.
package kd.occ.ocbase.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public final class ButtonFastClickUtil {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocbase-fastclick");

    private ButtonFastClickUtil() {
    }

    /** Whether this tap came within minDelay milliseconds of the previous one; a tap that is not fast is remembered. */
    public static boolean isFastClickByTime(int minDelay) {
        long now = System.currentTimeMillis();
        String last = CACHE.get("last");
        if (last != null && now - Long.parseLong(last) < minDelay) {
            return true;
        }
        CACHE.put("last", String.valueOf(now));
        return false;
    }
}
