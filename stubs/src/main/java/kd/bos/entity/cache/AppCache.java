// Stand-in for the form platform: the app caches, one per page id, kept for the whole run.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {
    /**
     * Caches here live in a static map for the whole JVM run and never expire, unlike the
     * platform's, which are kept in its distributed cache.
     */
    private static final Map<String, IAppCache> CACHES = new HashMap<>();

    public static synchronized IAppCache get(String pageId) {
        return CACHES.computeIfAbsent(pageId, k -> new IAppCache());
    }
}
