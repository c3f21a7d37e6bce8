/*
 * Holds process-wide values in two static maps keyed by URI: one for the cached object and one for
 * its expiry time in epoch seconds. An expired entry is discarded lazily, the next time `getCache`
 * asks for it.
 */
package jp.valdelix.sdk.common;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 有効期限付きでオブジェクトをキャッシュする。
 */
public class ValdelixCache {

    private static final Map<String, Object> cache = new HashMap<String, Object>();
    private static final Map<String, Long> expire = new HashMap<String, Long>();

    /**
     * Measured in seconds, so entries last ten minutes by default.
     */
    private static final long cacheExpirationTerm = 600L;

    private static long getTime() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public static Object getCache(String uri) {
        Long expireTime = expire.get(uri);
        if (expireTime == null) {
            return null; // キャッシュがない
        }
        // The comparison is strict. An entry set at second t with the default term is still
        // returned at t+600 and dropped at t+601.
        if (expireTime < getTime()) {
            // タイムアウト
            expire.remove(uri);
            cache.remove(uri);
            return null;
        }

        // A cached null value and a missing entry both come back as null.
        return cache.get(uri);
    }

    public static void setCache(String uri, Object response) {
        cache.put(uri, response);
        expire.put(uri, getTime() + cacheExpirationTerm);
    }

    public static void setCache(String uri, Object response, long expire_term) {
        cache.put(uri, response);
        expire.put(uri, getTime() + expire_term);
    }

    public static void removeCache(String uri) {
        cache.remove(uri);
        expire.remove(uri);
    }

    public static void removeAllCache() {
        cache.clear();
        expire.clear();
    }
}
