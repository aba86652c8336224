/* Stand-in for the host platform: app caches by name (in memory). */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new AppCache());
    }

    /** Stand-in: empties every app cache (a fresh run of the shell). */
    public static void reset() {
        CACHES.clear();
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
