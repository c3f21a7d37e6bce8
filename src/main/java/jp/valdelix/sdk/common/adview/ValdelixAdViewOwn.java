/*
 * Keeps two process-wide maps keyed by own ad id, both guarded by the class lock. One holds
 * cool-time end times that showOwnAd checks and sets through startCoolTime. The other holds the
 * last ad info JSON, which getOwnAdInfo stores with putJson and reads back with getJson. Both live
 * only in memory, so a new process starts with no cool times and no cached JSON.
 */
package jp.valdelix.sdk.common.adview;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 独自広告のデータ。RecommendNetworkCore.showOwnAd / touchOwnAd が保持する。
 * <p>
 * Per own ad id: the end of its cool time (a shown report with the cool time enabled is not sent
 * again before it ends) and the last ad info JSON given for it (a touch without ad info uses it).
 * Both belong to the current udid: Udid clears them when the id changes.
 */
public class ValdelixAdViewOwn {

    /** own ad id -> end of the cool time (SystemClock.elapsedRealtime, ms) */
    private static final Map<String, Long> coolTimeEnd = new HashMap<String, Long>();

    /** own ad id -> ad info JSON */
    private static final Map<String, JSONObject> jsonCache = new HashMap<String, JSONObject>();

    /**
     * Starts the cool time of the own ad unless it is still running. Returns false (and changes
     * nothing) while it runs, so a caller that gets true is the only one to report.
     */
    public static synchronized boolean startCoolTime(String ownAdId, long seconds) {
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so changing
        // the device clock cannot end a cool time early. Example: seconds 600 at now 1,000,000
        // stores an end of 1,600,000, and calls before then return false.
        long now = SystemClock.elapsedRealtime();
        Long end = coolTimeEnd.get(ownAdId);
        if (end != null && now < end) {
            return false;
        }
        coolTimeEnd.put(ownAdId, now + seconds * 1000L);
        return true;
    }

    /** Ends the cool time of the own ad (its report failed, so the next one is sent). */
    public static synchronized void clearCoolTime(String ownAdId) {
        coolTimeEnd.remove(ownAdId);
    }

    public static synchronized void putJson(String ownAdId, JSONObject json) {
        jsonCache.put(ownAdId, json);
    }

    /** The last ad info JSON given for the own ad, or null. */
    public static synchronized JSONObject getJson(String ownAdId) {
        return jsonCache.get(ownAdId);
    }

    /** Clears every cool time. */
    public static synchronized void clearAllData() {
        coolTimeEnd.clear();
    }

    /** Clears the cached ad info JSON. */
    public static synchronized void removeJsonCache() {
        jsonCache.clear();
    }
}
