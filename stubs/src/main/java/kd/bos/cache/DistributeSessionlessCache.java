// Stand-in for the host platform's distributed cache: text values per region, each kept for its timeout in seconds.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private static final Map<String, DistributeSessionlessCache> REGIONS = new HashMap<>();

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    static DistributeSessionlessCache region(String name) {
        return REGIONS.computeIfAbsent(name, k -> new DistributeSessionlessCache());
    }

    /** Empties every region: each run of the host starts with a cold cache. */
    public static void reset() {
        REGIONS.values().forEach(region -> {
            region.values.clear();
            region.expiries.clear();
        });
    }

    public void put(String key, String value) {
        values.put(key, value);
        expiries.remove(key);
    }

    public void put(String key, String value, int seconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public boolean contains(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return values.containsKey(key);
    }

    public String get(String key) {
        return contains(key) ? values.get(key) : null;
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
