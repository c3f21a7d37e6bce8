/*
 * Sends analytics events for the app to the analysis server and drives a browser-based sync flow.
 * Most public entry points build a parameter map and go through postAction and then post, which
 * add the appli id, the optional user id, the udid and the UA parameters. isKnownUser decides
 * between the known and the unknown endpoint. One-shot events such as first boot and the daily DAU
 * go through postOnce, which claims a preference value before posting and puts the old value back
 * if the post fails. The browser flows first get a non-empty udid from withUdid, then either skip
 * or fetch a sync URL, open it on the UI thread and record the conversion in encrypted
 * preferences.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONObject;

/**
 * Core class of analysis network
 */
public class AnalysisNetworkCore extends ValdelixCore {

    /**
     * getPref and putPref rebind the preferences on every use, so they do not rely on the binding
     * made in this constructor.
     */
    public AnalysisNetworkCore() {
        this._work = new ValdelixWorks();
        this._sdkType = AnalysisNetworkConsts.sdkType;

        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
    }

    /**
     * Posts the first boot once; the handler receives the udid, as the other cores' initialize do.
     */
    public void initialize(final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## analysis initialize started. ##########");

        // The stored value "1" marks first boot as posted, and every later call finds it and
        // skips. The wrapper still reports success to the caller, so the caller gets the udid
        // whether this call posted or skipped.
        postOnce(AnalysisNetworkConsts.ActionType.FIRST_BOOT, AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1", new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                if (handler != null) {
                    // Passes on the udid currently held in settings, not the post response, so the
                    // result is null while no udid has been set.
                    handler.onSuccess(ValdelixSettings.getUdid());
                }
            }

            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Same one-time first-boot post as initialize, but with no handler. The outcome shows only in
     * the stored flag, which a failed post rolls back.
     */
    public void postFirstBootData() {
        postOnce(AnalysisNetworkConsts.ActionType.FIRST_BOOT, AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1", null);
    }

    /**
     * At most one post per calendar day (device time).
     */
    public void postDAUData() {
        // The stored value is the day string. A second call on the same day finds an equal value
        // and skips, while the first call of the next day finds a different string and posts.
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        postOnce(AnalysisNetworkConsts.ActionType.REGIST_DAU, AnalysisNetworkConsts.getSharedPrefKeyRegistDate(), today, null);
    }

    /**
     * Sends the stored user id (when set) with the device's UA parameters.
     */
    public void postUSERData(ValdelixNetworkHandler handler) {
        // When initCheck returns false nothing is posted, and this method calls no handler method
        // itself.
        if (!Utils.initCheck(handler)) {
            return;
        }
        // An empty map: postAction adds action_type, appli_id and user_id (user_id only when it is
        // non-empty), and post then adds the udid and the UA parameters.
        postAction(AnalysisNetworkConsts.ActionType.SET_USERID, new HashMap<String, String>(), handler);
    }

    public void postReachPointData(String reachNumber, ValdelixNetworkHandler handler) {
        if (!Utils.initCheck(handler)) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // reachNumber is sent as given; a null value goes into the map as null.
        params.put("reach_point", reachNumber);
        postAction(AnalysisNetworkConsts.ActionType.REACH_POINT, params, handler);
    }

    /**
     * Arguments in the order ValdelixClickId passes them: the click id, the app the click led to,
     * and that app's first install time.
     */
    public void postInstallAfterClick(String clickId, String appliIdTo, String installDate, ValdelixNetworkHandler handler) {
        if (!Utils.initCheck(handler)) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("click_id", clickId);
        params.put("appli_id_to", appliIdTo);
        params.put("install_date", installDate);
        postAction(AnalysisNetworkConsts.ActionType.INSTALL_AFTEER_CLICK, params, handler);
    }

    /**
     * Reports that an own ad (an app with its list of actions) was shown: AN-2, or AN-2U without a
     * usable udid.
     */
    public void showOwnAd(ValdelixConstsForSDK.SdkType sdkType, String appName, int appId,
            String appDesc, int appIcon, String appUrl, List<String> actName,
            List<String> actDesc, List<String> actTime, List<String> actUrl,
            ValdelixNetworkHandler handler) {
        // Unlike the AN-1 actions, the own-ad reports skip initCheck and postAction, so no user_id
        // is added. post still adds the udid for a known user.
        HashMap<String, String> params = ownAdParams(sdkType, appName, appId, appDesc, appIcon, appUrl);
        params.put("action_type", AnalysisNetworkConsts.ActionType.REGIST_SHOW.getCodeString());
        // Each list becomes indexed keys: an actName of [a, b] gives act_name[0]=a and
        // act_name[1]=b. A null list adds no keys, and a null element is sent as the text "null".
        putList(params, "act_name", actName);
        putList(params, "act_desc", actDesc);
        putList(params, "act_time", actTime);
        putList(params, "act_url", actUrl);

        // isKnownUser is asked here to pick the endpoint and asked again inside post to decide
        // whether the udid is added.
        post(isKnownUser() ? ValdelixApiUrl.URL.ANALYSIS_AN2_LIST_REGIST : ValdelixApiUrl.URL.ANALYSIS_AN2_UNKNOWN_LIST_REGIST, params, handler);
    }

    /**
     * Reports a tap on one action cell of an own ad: AN-3, or AN-3U without a usable udid.
     */
    public void touchOwnAd(ValdelixConstsForSDK.SdkType sdkType, String appName, int appId,
            String appDesc, int appIcon, String appUrl, int actName,
            String actDesc, int actTime, String actUrl, int cellIndex,
            String actApliUrl, ValdelixNetworkHandler handler) {
        HashMap<String, String> params = ownAdParams(sdkType, appName, appId, appDesc, appIcon, appUrl);
        params.put("action_type", AnalysisNetworkConsts.ActionType.REGIST_CLICK.getCodeString());
        params.put("act_name", String.valueOf(actName));
        // String.valueOf turns a null String into the text "null", so these keys are always
        // present.
        params.put("act_desc", String.valueOf(actDesc));
        params.put("act_time", String.valueOf(actTime));
        params.put("act_url", String.valueOf(actUrl));
        params.put("cell_index", String.valueOf(cellIndex));
        params.put("act_apli_url", String.valueOf(actApliUrl));

        post(isKnownUser() ? ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST : ValdelixApiUrl.URL.ANALYSIS_AN3_UNKNOWN_CLICK_REGIST, params, handler);
    }

    /**
     * Opens the server's sync URL in the external browser the first time, and again whenever the
     * app version or the advertising id has changed since. Otherwise the handler gets null.
     */
    public void openExternalWebBrowserCore(final Activity activity, final ValdelixNetworkHandler handler) {
        withUdid(handler, new ValdelixNetworkHandler() {
            public void onSuccess(Object udid) {
                // udid cannot be null here because withUdid passes on only non-empty Strings. A
                // key with no stored entry reads as null and never matches, so a first run always
                // goes to openSyncUrl.
                if ("1".equals(getPref(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst()))
                        && appVersion().equals(getPref(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion()))
                        && udid.equals(getPref(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa()))) {
                    LogUtils.debug("### browser conversion already done.");
                    if (handler != null) {
                        handler.onSuccess(null);
                    }
                    return;
                }
                openSyncUrl(activity, (String)udid, handler);
            }

            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Asks the server (AN-7) whether this app and udid are synced; opens the sync URL unless
     * sync_status is 1, in which case the handler gets null.
     */
    public void openWebBrowserWithAppliIdCore(final Activity activity, final ValdelixNetworkHandler handler) {
        withUdid(handler, new ValdelixNetworkHandler() {
            public void onSuccess(final Object udid) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("appli_id", ValdelixSettings.getAppliId());
                params.put("udid", (String)udid);
                params.putAll(ValdelixSettings.getUaParamsGET());

                // checkedResponse wraps the inner handler, and the inner onSuccess casts its
                // result to JSONObject.
                getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN7_BROWSER_STATUS.getUrl(), params, checkedResponse("analysis", new ValdelixNetworkHandler() {
                    public void onSuccess(Object json) {
                        // optInt reads a missing sync_status as 0, so a response without it leads
                        // to opening the sync URL.
                        if (((JSONObject)json).optInt("sync_status") == 1) {
                            LogUtils.debug("### browser already synced.");
                            if (handler != null) {
                                handler.onSuccess(null);
                            }
                        } else {
                            // Only the server's status is consulted here, not the local conversion
                            // preferences; openSyncUrl still writes those preferences on success.
                            openSyncUrl(activity, (String)udid, handler);
                        }
                    }

                    public void onFailure(Throwable error) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                }));
            }

            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Gets the sync URL (AN-5), opens it with ACTION_VIEW on the UI thread, records the conversion
     * (first / app version / udid) and hands the URL to the handler.
     */
    private void openSyncUrl(final Activity activity, final String udid, final ValdelixNetworkHandler handler) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appli_id", ValdelixSettings.getAppliId());
        params.put("udid", udid);
        params.putAll(ValdelixSettings.getUaParamsGET());

        getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL.getUrl(), params, checkedResponse("analysis", new ValdelixNetworkHandler() {
            public void onSuccess(Object json) {
                // A missing url key gives the empty default, which is then handled the same as an
                // empty value.
                final String url = ((JSONObject)json).optString("url", "");
                if (TextUtils.isEmpty(url)) {
                    // Goes through this wrapper's own onFailure, so the handler sees a
                    // contents-server error, and nothing is opened or recorded.
                    onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
                    return;
                }
                // startActivity needs the UI thread, so the handler's callbacks for this step also
                // arrive there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // If this throws, for example because no app can handle the URL,
                            // nothing is recorded and the next call tries again.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception ex) {
                            LogUtils.printStackTrace(ex);
                            if (handler != null) {
                                handler.onFailure(ex);
                            }
                            return;
                        }
                        // Recorded only after startActivity returned normally, so the skip check
                        // in openExternalWebBrowserCore treats the conversion as done only once an
                        // activity was started.
                        putPref(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), "1");
                        putPref(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(), appVersion());
                        putPref(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), udid);
                        if (handler != null) {
                            handler.onSuccess(url);
                        }
                    }
                });
            }

            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        }));
    }

    /**
     * The browser sync needs a real advertising id: limited tracking (empty udid) is refused.
     */
    private void withUdid(final ValdelixNetworkHandler handler, final ValdelixNetworkHandler next) {
        // Turns a non-String or empty result into an ad-tracking-limited failure, so
        // next.onSuccess only ever receives a non-empty String.
        Udid.createUdid(new ValdelixNetworkHandler() {
            public void onSuccess(Object udid) {
                if (!(udid instanceof String) || TextUtils.isEmpty((String)udid)) {
                    next.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                } else {
                    next.onSuccess(udid);
                }
            }

            public void onFailure(Throwable error) {
                next.onFailure(error);
            }
        });
    }

    /**
     * Posts the action unless the value stored under key already equals value. The value is
     * checked and stored (under one lock) before the post, so overlapping calls post once; a
     * failed post puts the old value back and a later call tries again.
     */
    private void postOnce(AnalysisNetworkConsts.ActionType action, final String key, String value, final ValdelixNetworkHandler handler) {
        // The value before this call claimed the key; a failed post restores it.
        final String old;
        // The lock is on the class, so it orders postOnce calls across every instance, but putPref
        // calls made elsewhere do not take it.
        synchronized (AnalysisNetworkCore.class) {
            old = getPref(key);
            // Example with value "1" and nothing stored: old is null, "1" is stored and the post
            // goes out. A call that overlaps it then reads "1" and skips.
            if (!value.equals(old)) {
                putPref(key, value);
            }
        }
        // A skipped post still reports success, with null as the result.
        if (value.equals(old)) {
            LogUtils.debug("### analysis " + action + " already posted.");
            if (handler != null) {
                handler.onSuccess(null);
            }
            return;
        }

        postAction(action, new HashMap<String, String>(), new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                if (handler != null) {
                    handler.onSuccess(res);
                }
            }

            public void onFailure(Throwable error) {
                // If old was null, putPref deletes the key, so the next call finds nothing and
                // posts again. A call that arrived between the claim and this failure has already
                // skipped.
                putPref(key, old);
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Posts an action to AN-1 with the udid, or to AN-1U (no udid) when tracking is limited or
     * there is no udid.
     */
    private void postAction(AnalysisNetworkConsts.ActionType action, HashMap<String, String> params, ValdelixNetworkHandler handler) {
        // The caller's map is filled in place, so any action_type or appli_id the caller put in is
        // overwritten.
        params.put("action_type", action.getCodeString());
        params.put("appli_id", ValdelixSettings.getAppliId());
        String userId = ValdelixSettings.getUserId();
        // A null or empty user id leaves user_id out entirely.
        if (!TextUtils.isEmpty(userId)) {
            params.put("user_id", userId);
        }
        post(isKnownUser() ? ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST : ValdelixApiUrl.URL.ANALYSIS_AN1_UNKNOWN_REGIST, params, handler);
    }

    /** Adds the udid on known endpoints and the UA parameters, then posts. */
    private void post(ValdelixApiUrl.URL url, HashMap<String, String> params, ValdelixNetworkHandler handler) {
        // Only known-user requests carry the udid; the unknown endpoints are sent without it.
        if (isKnownUser()) {
            params.put("udid", ValdelixSettings.getUdid());
        }
        // The UA parameters are added last. When an appli_id is set, they carry it from the same
        // settings field and replace the earlier entry with an equal value.
        params.putAll(ValdelixSettings.getUaParamsPOST());
        LogUtils.debug(">>> analysis " + url.getApiCode() + " " + params);

        getHttpClient().post(url.getUrl(), params, checkedResponse("analysis", handler));
    }

    /**
     * Shared base of the own-ad reports. A null sdkType is sent as an empty sdk_type, while a null
     * String field is sent as the text "null".
     */
    private HashMap<String, String> ownAdParams(ValdelixConstsForSDK.SdkType sdkType, String appName, int appId,
            String appDesc, int appIcon, String appUrl) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appli_id", ValdelixSettings.getAppliId());
        params.put("sdk_type", sdkType == null ? "" : sdkType.getTypeName());
        params.put("app_name", String.valueOf(appName));
        params.put("app_id", String.valueOf(appId));
        params.put("app_desc", String.valueOf(appDesc));
        params.put("app_icon", String.valueOf(appIcon));
        params.put("app_url", String.valueOf(appUrl));
        return params;
    }

    private static void putList(HashMap<String, String> params, String name, List<String> values) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            params.put(name + "[" + i + "]", String.valueOf(values.get(i)));
        }
    }

    /** The app version as the UA parameters carry it. */
    private String appVersion() {
        // A missing app_version becomes the text "null", and that text is what the conversion
        // check compares and stores.
        return String.valueOf(ValdelixSettings.getUaParamsGET().get("app_version"));
    }

    /**
     * The facade keeps one core from class load, possibly before the SDK has a context, so the
     * preferences are looked up on each use. Values are stored encrypted with their key.
     */
    private String getPref(String key) {
        // The key itself is the decryption passphrase. A key with no stored entry returns null
        // without decrypting.
        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
        String data = this._work.getSharedPrefs(key);
        return data == null ? null : EncryptionUtils.decryptAES128(key, data);
    }

    private void putPref(String key, String value) {
        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
        // A null value deletes the entry; postOnce relies on this to undo a claim when nothing was
        // stored before.
        if (value == null) {
            this._work.delSharedPrefs(key);
        } else {
            this._work.putSharedPrefs(key, EncryptionUtils.encryptAES128(key, value));
        }
    }
}
