/*
 * Holds the SDK's shared working state: a static request-code counter that hands out values inside
 * a clamped range, plus per-instance app request settings (URL, HTTP method, parameters),
 * per-banner expiry dates and display status keyed by an int, and an optional SharedPreferences
 * wrapper. The request-code fields are static, so every instance draws from one counter. The
 * preference helpers all do nothing, or return null, until setSharedPreferences has been given a
 * non-null object.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Date;
import java.util.HashMap;

import jp.valdelix.sdk.common.network.ValdelixHttpRequest;

public class ValdelixWorks {
    /**
     * Next code to hand out; the static fields are shared by all callers and start at the bottom
     * of the default range 30519 to 65535.
     */
    protected static int requestCode = 30519;
    protected static int requestCodeMin = 30519;
    protected static int requestCodeMax = 65535;

    /**
     * Pulls the counter back into range before using it, then post-increments. With requestCode
     * 65535 this returns 65535 and leaves 65536, so the next call wraps to requestCodeMin. A value
     * set below the minimum jumps to the minimum.
     */
    public static int getRequestCode() {
        if (requestCode < requestCodeMin) {
            requestCode = requestCodeMin;
        }

        if (requestCode > requestCodeMax) {
            requestCode = requestCodeMin;
        }

        int ret = requestCode;
        requestCode++;

        return ret;
    }

    public static void setRequestCode(int rc) {
        requestCode = rc;
    }

    /**
     * Clamps both bounds to 0..65535 and swaps them if reversed, so (70000, -5) becomes min 0, max
     * 65535. The current requestCode is left alone; getRequestCode brings it into range on its
     * next call.
     */
    public static void setRequestCodeRange(int min, int max) {
        if (min < 0) {
            min = 0;
        }
        if (min > 65535) {
            min = 65535;
        }
        if (max < 0) {
            max = 0;
        }
        if (max > 65535) {
            max = 65535;
        }
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }

        requestCodeMin = min;
        requestCodeMax = max;
    }


    protected String appliURL = "";
    protected HashMap<String, String> appliParams = new HashMap<String, String>();
    protected ValdelixHttpRequest.HttpMethod appliMethod = ValdelixHttpRequest.HttpMethod.POST;
    protected SharedPreferences sharedPreferences = null;
    protected SparseArray<Date> bannerExpireDateTime = new SparseArray<Date>();
    protected SparseIntArray bannerDisplayStatus = new SparseIntArray();

    public String getAppliURL() {
        return appliURL;
    }

    public void setAppliURL(String str) {
        appliURL = str;
    }

    public ValdelixHttpRequest.HttpMethod getAppliMethod() {
        return appliMethod;
    }

    public void setAppliMethod(ValdelixHttpRequest.HttpMethod method) {
        appliMethod = method;
    }

    /**
     * Returns the live map, so changes made by the caller affect later requests.
     */
    public HashMap<String, String> getAppliParams() {
        return appliParams;
    }

    public void setAppliParams(HashMap<String, String> params) {
        appliParams = params;
    }

    /**
     * Merges into the current map; keys already present are overwritten by the new values.
     */
    public void addAppliParams(HashMap<String, String> params) {
        appliParams.putAll(params);
    }


    /**
     * Returns null for a key that was never set or was cleared.
     */
    public Date getBannerExpireDateTime(int pkey) {
        return bannerExpireDateTime.get(pkey, null);
    }

    public void setBannerExpireDateTime(int pkey, Date value) {
        bannerExpireDateTime.put(pkey, value);
    }

    public void clearBannerExpireDateTime() {
        bannerExpireDateTime.clear();
    }


    /**
     * Unknown keys read as 0.
     */
    public Integer getBannerDisplayStatus(int pkey) {
        return bannerDisplayStatus.get(pkey, 0);
    }

    public void setBannerDisplayStatus(int pkey, int value) {
        bannerDisplayStatus.put(pkey, value);
    }

    public void clearBannerDisplayStatus() {
        bannerDisplayStatus.clear();
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void setSharedPreferences(SharedPreferences prefs) {
        sharedPreferences = prefs;
    }

    /**
     * commit writes synchronously before returning.
     */
    public void putSharedPrefs(String key, String val) {
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, val);
        editor.commit();
    }

    public void putSharedPrefs(String key, Boolean val) {
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public void delSharedPrefs(String key) {
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns null both when no preferences are set and when the key is absent.
     */
    public String getSharedPrefs(String key) {
        if (sharedPreferences == null) {
            return null;
        }

        return sharedPreferences.getString(key, null);
    }

    public void clearSharedPrefs() {
        if (sharedPreferences == null) {
            return;
        }

        sharedPreferences.edit().clear().commit();
    }
}
