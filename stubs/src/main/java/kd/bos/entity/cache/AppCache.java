// Stand-in for the host platform's application cache: one map per application, kept for the process.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public final class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
