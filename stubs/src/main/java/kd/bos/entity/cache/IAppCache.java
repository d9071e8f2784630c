// Stand-in for the form platform: a cache of one page, readable from other pages.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class IAppCache {
    private final Map<String, Object> values = new HashMap<>();

    /** Null when absent. */
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
