/*
 * Keeps process-wide SDK state in static fields that the cores read. init must run first: it sets
 * the context and appli id and loads the stored udid and country code, and the UA parameters
 * include package data only once a context exists. The udid, country code and user id persist in
 * the SDK preferences under SHA-256 hashed keys, and the user id is also AES-encrypted here. The
 * UA parameter maps are rebuilt on each call from the context and Build values.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * SDKの設定値 (プロセス内で共有する状態)
 */
public class ValdelixSettings {

    private static final String SDK_VERSION = "1.0.0";
    private static final String SDK_REVISION = "1";

    /** Passphrase of the stored user id; the same one EncryptionUtils' migration re-encrypts with. */
    private static final String USER_ID_PASSPHRASE = "userid0519";

    /**
     * Each of these names is hashed with SHA-256 before use, so the preference entries are stored
     * under digests of these strings.
     */
    private static final String userIdEncKey = "ValdelixUserId";
    private static final String udidEncKey = "ValdelixUdid";
    private static final String countryCodeEncKey = "ValdelixCountryCode";

    private static Context context = null;
    private static String appliId = null;
    /**
     * volatile makes a write visible to reads on other threads without locking; the plain static
     * fields have no such guarantee.
     */
    private static volatile Environment environment = Environment.RELEASE;
    private static boolean debug = false;
    private static volatile String udid = null;
    private static String countryCode = null;
    private static String categoryId = null;
    private static boolean isUdidReset = false;
    private static volatile boolean isInitialized = false;
    /**
     * All three login accessors synchronize on this map.
     */
    private static final Map<SdkType, Boolean> loginMap = new HashMap<SdkType, Boolean>();

    /**
     * Keeps the application context, the appli id and the environment, and reads back the udid
     * and the country code stored by an earlier start.
     */
    public static void init(Context ctx, String id, Environment env) {
        // Prefers the application context so the static field does not keep an Activity alive;
        // when getApplicationContext returns null, ctx itself is kept.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        appliId = id;
        environment = env;
        // Read through the same Utils helper that setUdid writes with, without the AES step the
        // user id gets in this class.
        udid = Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, EncryptionUtils.sha256(udidEncKey));
        // Loaded only here: setNewCountryCode writes the preference but not this field, so a new
        // code shows up in getCountryCode only after the next init.
        countryCode = Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, EncryptionUtils.sha256(countryCodeEncKey));
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppliId() {
        return appliId;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(Environment env) {
        environment = env;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getSDKRevision() {
        return SDK_REVISION;
    }

    public static String getUdid() {
        return udid;
    }

    /** Kept in the SDK preferences too, so a later start can tell a changed id. */
    public static void setUdid(String value) {
        udid = value;
        Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, EncryptionUtils.sha256(udidEncKey), value);
    }

    public static String getSharedPrefKeyIUserId() {
        return EncryptionUtils.sha256(userIdEncKey);
    }

    public static String getUserId() {
        String data = Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, getSharedPrefKeyIUserId());
        if (data == null) {
            return null;
        }
        // Uses the same passphrase as setUserId, so a value written there decrypts here.
        return EncryptionUtils.decryptAES128(USER_ID_PASSPHRASE, data);
    }

    /** Stored encrypted with the passphrase of EncryptionUtils' migration. */
    public static void setUserId(String userId) {
        Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, getSharedPrefKeyIUserId(), EncryptionUtils.encryptAES128(USER_ID_PASSPHRASE, userId));
    }

    public static void setIsLogin(SdkType type, boolean isLogin) {
        synchronized (loginMap) {
            loginMap.put(type, isLogin);
        }
    }

    public static boolean isLogin(SdkType type) {
        synchronized (loginMap) {
            // A type that was never set reads as false.
            Boolean b = loginMap.get(type);
            return b != null && b;
        }
    }

    public static void clearIsLogin() {
        synchronized (loginMap) {
            loginMap.clear();
        }
    }

    public static void setIsUdidReset(boolean reset) {
        isUdidReset = reset;
    }

    public static void setIsInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /** The country code read at the last init; null until a server has named one. */
    public static String getCountryCode() {
        return countryCode;
    }

    /** Stored for the next initialization, which then registers the destination with it. */
    public static void setNewCountryCode(String code) {
        Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, EncryptionUtils.sha256(countryCodeEncKey), code);
    }

    public static void setCategoryId(String id) {
        categoryId = id;
    }

    /** UA parameters for GET requests (a new map on each call; no udid). */
    public static Map<String, String> getUaParamsGET() {
        // Builds the same map as getUaParamsPOST, and each call returns a fresh map, so callers
        // such as AnalysisNetworkCore add its entries to their own maps.
        return makeUaParams();
    }

    /** UA parameters for POST requests (a new map on each call; no udid). */
    public static Map<String, String> getUaParamsPOST() {
        return makeUaParams();
    }

    private static Map<String, String> makeUaParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Before init, appli_id is left out rather than sent as null.
        if (appliId != null) {
            params.put("appli_id", appliId);
        }
        params.put("sdk_version", SDK_VERSION);
        // String.valueOf sends a null Build field as the text "null" instead of failing.
        params.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        params.put("model", String.valueOf(Build.MODEL));
        // Without a context, package_name and app_version are absent, and
        // AnalysisNetworkCore.appVersion then yields the text "null".
        if (context != null) {
            params.put("package_name", context.getPackageName());
            try {
                // Any lookup failure is only logged, and the map is returned without app_version.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info.versionName != null) {
                    params.put("app_version", info.versionName);
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
        return params;
    }
}
