// Replacement for the maker's library: the mall fee cache, an in-memory stand-in for the cache server, keyed by goods id.
package kd.scm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MalFeeHandleHelper {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private MalFeeHandleHelper() {
    }

    public static void clearRedisCacheByGoodsKey(String goodsId) {
        CACHE.remove(goodsId);
    }

    /** Cache server stand-in: the fee data cached for a goods, null when none. */
    public static Object getCache(String goodsId) {
        return CACHE.get(goodsId);
    }

    /** Cache server stand-in: caches fee data for a goods. */
    public static void putCache(String goodsId, Object feeData) {
        CACHE.put(goodsId, feeData);
    }
}
