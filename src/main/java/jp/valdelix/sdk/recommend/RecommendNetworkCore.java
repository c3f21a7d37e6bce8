/*
 * Runs the recommend ad network on top of ValdelixCore. initialize registers the install once and
 * stores an encrypted initialize flag, the cache builders fetch the app list and the native ad
 * data, and the open methods check the ad status before building an ad view on the UI thread; the
 * own-ad methods report shows and clicks. Most server calls go through request, which waits for
 * the login and then calls send. send picks the known or unknown endpoint by isKnownUser, adds the
 * udid and UA parameters, and hands on the JSON that checkedResponse accepts. Answer reduces that
 * JSON to the single value a caller's handler receives, while ad-open failures go to the
 * container's OnFailedOpen.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core class of recommend network
 * <p>
 * Endpoints that come in a known/unknown pair follow ValdelixCore.getAdInfo's rule: the known one
 * (with the udid) only when ad tracking is not limited and the udid is not empty. Calls that need
 * a session wait for the login first.
 */
public class RecommendNetworkCore extends ValdelixCore {

    /** Package names of the listed apps installed on the device (makeInstalledPackagesCache). */
    static final String INSTALLED_PACKAGES_CACHE_KEY = "packageInstalled_L7";

    /** Native ad data (L-14 list), read by the native views for their spot id. */
    static final String NATIVE_AD_DATA_CACHE_KEY = "nativeAdData_L14";

    /** Native ad layout (L-15 layout). */
    static final String NATIVE_AD_LAYOUT_CACHE_KEY = "nativeAdLayout_L15";

    /** Cool time (seconds) of an own ad whose ad info names none. */
    static final long DEFAULT_OWN_AD_COOL_TIME = 600L;

    /**
     * The preferences looked up here can be null before the SDK has a context, which is why getFlg
     * and putFlg look them up again.
     */
    public RecommendNetworkCore() {
        this._work = new ValdelixWorks();
        this._sdkType = RecommendNetworkConsts.sdkType;

        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
    }

    /**
     * RecommendNetwork keeps one core from class load, possibly before the SDK has a context, so
     * the preferences are looked up again on each use.
     */
    private String getFlg(String key, String passphrase) {
        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
        String data = this._work.getSharedPrefs(key);
        if (data != null) {
            // Each flag is stored encrypted with its own passphrase, so reading must use the same
            // passphrase that putFlg wrote it with.
            return EncryptionUtils.decryptAES128(passphrase, data);
        }
        return null;
    }

    private void putFlg(String key, String passphrase) {
        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
        // The stored value is always the encrypted "1"; a flag is cleared by deleting its key,
        // never by writing another value.
        this._work.putSharedPrefs(key, EncryptionUtils.encryptAES128(passphrase, "1"));
    }

    /**
     * Only the exact string "1" counts as initialized.
     */
    private boolean isInitialized() {
        return "1".equals(getFlg(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg(), RecommendNetworkConsts.initializeFlgEncKey));
    }

    /**
     * Registers the install (L-1, once), then reads the category and country (L-3 / L-3U) and
     * stores the initialize flag. The handler receives the udid.
     */
    public void initialize(final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## recommend initialize started. ##########");

        // The steps run strictly in order: install post, then category and country, then the flag.
        // Only a failed install post fails initialize; a category or country failure still
        // finishes it.
        this.postApplicationInstall(new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                RecommendNetworkCore.this.getCategoryIdandCountryId(new ValdelixNetworkHandler() {
                    public void onSuccess(Object countryCode) {
                        RecommendNetworkCore.this.finishInitialize(handler);
                    }

                    public void onFailure(Throwable error) {
                        // A server that names no country leaves the stored one as it is; the
                        // recommend ads work without it.
                        LogUtils.printStackTrace(error);
                        RecommendNetworkCore.this.finishInitialize(handler);
                    }
                });
            }

            public void onFailure(Throwable error) {
                // Deleting the flag makes isInitialized false, so opens report
                // VALDELIX_NEED_TO_INITIALIZE until a later initialize succeeds.
                RecommendNetworkCore.this._work.delSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg());
                LogUtils.debug("### failed to post application install.");

                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    private void finishInitialize(ValdelixNetworkHandler handler) {
        // The flag is written only here, after the install step has succeeded or been skipped.
        putFlg(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg(), RecommendNetworkConsts.initializeFlgEncKey);
        LogUtils.debug("########## recommend initialize finished. ##########");

        if (handler != null) {
            // For an unknown user the udid handed on can be null or empty.
            handler.onSuccess(ValdelixSettings.getUdid());
        }
    }

    /**
     * Posts the install (L-1) once: the install flag, stored on success, skips it later. Without
     * a usable udid nothing is posted (L-1 has no unknown endpoint); a later start posts it.
     */
    private void postApplicationInstall(final ValdelixNetworkHandler handler) {
        // A skip still calls onSuccess, so initialize moves on to the category step. Example: a
        // first start without a udid skips L-1 and stores no install flag, so a later start with a
        // udid posts it.
        if ("1".equals(getFlg(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), RecommendNetworkConsts.installFlgEncKey)) || !isKnownUser()) {
            LogUtils.debug("### recommend install regist skipped.");
            handler.onSuccess(null);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appli_id", ValdelixSettings.getAppliId());
        // Sent directly with send, without waiting for the login; both endpoints are L-1.
        send(ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL, ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL, params, true, new ValdelixNetworkHandler() {
            public void onSuccess(Object json) {
                // The flag is stored only after a successful answer, so a failed post is tried
                // again on the next initialize.
                RecommendNetworkCore.this.putFlg(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), RecommendNetworkConsts.installFlgEncKey);
                handler.onSuccess(null);
            }

            public void onFailure(Throwable error) {
                handler.onFailure(error);
            }
        });
    }

    /**
     * Caches the package names of the listed apps (getAppliList) that are installed, for 259200 s.
     * Failures are dropped silently.
     */
    public void makeInstalledPackagesCache() {
        // getAppliList runs only after the login has finished; a login failure is only logged.
        this.waitForLogin(new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                RecommendNetworkCore.this.getAppliList(new ValdelixNetworkHandler() {
                    public void onSuccess(Object obj) {
                        JSONArray array = (JSONArray)obj;
                        List<String> installed = new ArrayList<String>();
                        for (int i=0; i<array.length(); i++) {
                            try {
                                // Each listed app's appli_info.default_package is tested; an entry
                                // missing these fields is logged and skipped without stopping the
                                // loop.
                                String packageName = array.getJSONObject(i).getJSONObject("appli_info").getString("default_package");
                                if (Utils.isInstalledAppli(packageName)) {
                                    installed.add(packageName);
                                }
                            } catch (JSONException ex) {
                                LogUtils.printStackTrace(ex);
                            }
                        }
                        // The cache holds only the installed names, so an empty list means none of
                        // the listed apps is installed.
                        ValdelixCache.setCache(INSTALLED_PACKAGES_CACHE_KEY, installed, 259200L);
                    }

                    public void onFailure(Throwable error) {
                        LogUtils.printStackTrace(error);
                    }
                });
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        });
    }

    /**
     * Caches the native ad data (L-14 list) and then the native ad layout (L-15 layout).
     */
    public void makeNativeAdDataCache() {
        // The L-15 send runs inside the L-14 success, so the layout is fetched only after the data
        // request succeeded; a missing list or layout leaves the earlier cached value.
        request(ValdelixApiUrl.URL.RECOMMEND_L14_APP_DATA_FOR_DISPLAY, ValdelixApiUrl.URL.RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY, new HashMap<String, String>(), false, new ValdelixNetworkHandler() {
            public void onSuccess(Object json) {
                // optJSONArray gives null when list is absent or is not an array, and nothing is
                // cached then.
                JSONArray list = ((JSONObject)json).optJSONArray("list");
                if (list != null) {
                    ValdelixCache.setCache(NATIVE_AD_DATA_CACHE_KEY, list);
                }

                // Logged in already: no second wait.
                send(ValdelixApiUrl.URL.RECOMMEND_L15_APP_GET_DISP_TEMPLATE, ValdelixApiUrl.URL.RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE, new HashMap<String, String>(), false, new ValdelixNetworkHandler() {
                    public void onSuccess(Object json) {
                        String layout = ((JSONObject)json).optString("layout", null);
                        if (layout != null) {
                            ValdelixCache.setCache(NATIVE_AD_LAYOUT_CACHE_KEY, layout);
                        }
                    }

                    public void onFailure(Throwable error) {
                        LogUtils.printStackTrace(error);
                    }
                });
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        });
    }

    /**
     * The spot id the native views show: that of the first cached native ad whose app is not
     * installed. Null without cached data.
     */
    private String getNativeSpotId() {
        // Example: with [{default_package: A, spot_id: 1}, {default_package: B, spot_id: 2}] and A
        // installed, the result is 2; an entry without default_package is tested as "", which
        // never counts as installed.
        Object data = ValdelixCache.getCache(NATIVE_AD_DATA_CACHE_KEY);
        if (!(data instanceof JSONArray)) {
            return null;
        }
        JSONArray list = (JSONArray)data;
        for (int i=0; i<list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && !Utils.isInstalledAppli(entry.optString("default_package", ""))) {
                // An entry without spot_id returns null here instead of moving on to later
                // entries.
                return entry.optString("spot_id", null);
            }
        }
        return null;
    }

    public void openAdScreen(final Activity activity, final ValdelixConsts.AdModel adModel, final String adId, final ValdelixConsts.AdVerticalAlign vAlign, final ValdelixListenerContainer listeners) {
        openAfterAdStatus(activity, adModel, listeners, new Runnable() {
            public void run() {
                // Opened in the ad Activity once getAdStatus answers 1; adId becomes the page's
                // location parameter.
                new ValdelixAdViewScreen(activity, _sdkType, listeners)
                    .openActivity(adModel, adId, vAlign);
            }
        });
    }

    public void openAdAreaNative(final Activity activity, final ViewGroup parent, final Rect rect, final ValdelixConsts.AdModel adModel, final String adId, final ValdelixConsts.AdVerticalAlign vAlign, final ValdelixListenerContainer listeners) {
        openAfterAdStatus(activity, adModel, listeners, new Runnable() {
            public void run() {
                // The spot id is read when the status answer arrives, not when the call is made,
                // so a cache filled in the meantime is used.
                new ValdelixAdViewArea(activity, _sdkType, listeners)
                    .openNative(parent, rect, adModel, adId, vAlign, getNativeSpotId());
            }
        });
    }

    public void openInterstitialNative(final Activity activity, final String adId, final Point position, final int horizontalPadding, final ValdelixConsts.AdVerticalAlign vAlign, final ValdelixListenerContainer listeners) {
        openAfterAdStatus(activity, ValdelixConsts.AdModel.INTERSTITIAL, listeners, new Runnable() {
            public void run() {
                new ValdelixAdViewInterstitial(activity, _sdkType, listeners)
                    .openNative(adId, getNativeSpotId(), position, horizontalPadding, vAlign);
            }
        });
    }

    /**
     * The interstitial of a movie: its end reaches the listener (ValdelixWebViewListener4) and the
     * server (L-16).
     */
    public void openInterstitialMovieNative(final Activity activity, final String adId, final ValdelixListenerContainer listeners) {
        // Uses the INTERSTITIAL status, and the view is opened with no position, no padding and no
        // alignment.
        openAfterAdStatus(activity, ValdelixConsts.AdModel.INTERSTITIAL, listeners, new Runnable() {
            public void run() {
                new ValdelixAdViewInterstitial(activity, _sdkType, new MovieEndListenerContainer(listeners, adId))
                    .openNative(adId, getNativeSpotId(), null, 0, null);
            }
        });
    }

    /**
     * Asks the ad status of adModel first, as RewardNetworkCore.openAdAreaOnScreen does: status 1
     * opens the ad on the UI thread, any other status is reported as VALDELIX_NO_AD_CONTENT.
     */
    private void openAfterAdStatus(final Activity activity, final ValdelixConsts.AdModel adModel, final ValdelixListenerContainer listeners, final Runnable open) {
        // canOpen reports its own failure, so nothing more is sent in that case.
        if (!canOpen(activity, listeners)) {
            return;
        }

        ValdelixNetworkHandler statusHandler = new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                // Example: status 0, or a non-Integer answer, gives OnClosedWithError with
                // VALDELIX_NO_AD_CONTENT, a close with error rather than OnFailedOpen.
                if ((res instanceof Integer) && ((Integer)res) == 1) {
                    // The status answer arrives on an HTTP worker thread, but the view must be
                    // built on the UI thread.
                    activity.runOnUiThread(open);
                } else {
                    if (listeners != null) {
                        listeners.OnClosedWithError(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            public void onFailure(Throwable error) {
                failOpen(listeners, error);
            }
        };

        try {
            this.getAdStatus(adModel, statusHandler);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    /**
     * The SDK and the recommend network are initialized and there is an activity; otherwise the
     * listeners are told why.
     */
    private boolean canOpen(Activity activity, ValdelixListenerContainer listeners) {
        // Utils.initCheck itself tells the listeners VALDELIX_NEED_TO_INITIALIZE when the SDK is
        // not set up.
        if (!Utils.initCheck(listeners)) {
            return false;
        }
        if (!isInitialized() || activity == null) {
            // A missing activity takes precedence: when the activity is missing and the recommend
            // network is also not initialized, the failure is reported as
            // VALDELIX_PARAMETER_ERROR.
            failOpen(listeners, new ValdelixException(activity == null ? ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR : ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            return false;
        }
        return true;
    }

    /** Closes every area view of this SDK type still open (closeAdArea closes one). */
    public void closeAdAreaNative() {
        closeAll(ValdelixAdViewArea.class);
    }

    public void closeInterstitialNative() {
        closeAll(ValdelixAdViewInterstitial.class);
    }

    private void closeAll(final Class<? extends ValdelixAdViewCore> type) {
        // Posted to the main looper because closing detaches views and destroys WebViews, so
        // callers may use any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ValdelixAdViewCore adView;
                // close() takes each view off the stack through leave; when it throws, the view is
                // removed here so the search moves on to the next one.
                while ((adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, type)) != null) {
                    try {
                        adView.close();
                    } catch (Exception e) {
                        LogUtils.printStackTrace(e);
                        ValdelixAdViewUtils.adViewStackRemove(_sdkType, adView);
                    }
                }
            }
        });
    }

    /**
     * The handler receives the unread count (Integer) of the L-11 answer.
     */
    public void getUnreadCount(ValdelixConsts.AdModel adModel, String adId, ValdelixNetworkHandler handler) {
        request(ValdelixApiUrl.URL.RECOMMEND_L11_APP_READ_CHECKALLREAD, ValdelixApiUrl.URL.RECOMMEND_L11_UNKNOWN_APP_READ_CHECKALLREAD, adParams(adModel, adId), false, new Answer(handler) {
            Object answer(JSONObject json) throws JSONException {
                // getInt also accepts a numeric string; a missing or non-numeric unread_count
                // throws JSONException, which Answer passes to the handler.
                return json.getInt("unread_count");
            }
        });
    }

    /**
     * The handler receives a RecommendNetwork.AdDisplayStatus filled from the L-13 answer. Fields
     * absent from the answer keep their defaults.
     */
    public void getAdDisplayStatus(ValdelixConsts.AdModel adModel, String adId, ValdelixNetworkHandler handler) {
        request(ValdelixApiUrl.URL.RECOMMEND_L13_APP_GET_DISPLAYINFO, ValdelixApiUrl.URL.RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO, adParams(adModel, adId), false, new Answer(handler) {
            Object answer(JSONObject json) throws JSONException {
                // Example: {info: {status: 1}} sets only the banner status, and {unread_count: 3}
                // sets only the count.
                RecommendNetwork.AdDisplayStatus ret = new RecommendNetwork.AdDisplayStatus();
                JSONObject info = json.optJSONObject("info");
                if (info != null && info.has("status")) {
                    ret.setBannerDisplayStatus(info.getInt("status"));
                }
                if (json.has("unread_count")) {
                    ret.setUnreadCount(json.getInt("unread_count"));
                }
                return ret;
            }
        });
    }

    /**
     * Opens the movie ad over the activity's content view. Its end reaches the listener and the
     * server (L-16).
     */
    public void openVideoView(final Activity activity, final String adId, final ValdelixListenerContainer listeners) {
        if (!canOpen(activity, listeners)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Laid over android.R.id.content with a null rect, so it fills the content view;
                // no ad status check is made on this route.
                new ValdelixAdViewScreen(activity, _sdkType, new MovieEndListenerContainer(listeners, adId))
                    .openAdArea(activity.findViewById(android.R.id.content), null, null, adId, ValdelixConsts.AdVerticalAlign.TOP);
            }
        });
    }

    /**
     * Opens the movie ad in the SDK's ad Activity. Its end reaches the listener and the server
     * (L-16), and closes the ad when closeOnMovieEnd is set.
     */
    public void openVideoActivity(final Activity activity, final String adId, final boolean closeOnMovieEnd, final ValdelixListenerContainer listeners) {
        if (!canOpen(activity, listeners)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A fresh container for each open, so the closeOnEnd link belongs to this ad only.
                MovieEndListenerContainer container = new MovieEndListenerContainer(listeners, adId);
                ValdelixAdViewScreen adView = new ValdelixAdViewScreen(activity, _sdkType, container);
                if (closeOnMovieEnd) {
                    // OnMovieFinished then calls close() on this view, which ends the ad Activity
                    // through its request code.
                    container.closeOnEnd = adView;
                }
                // With a null ad model, makeAdPageUrl adds no ad_model parameter.
                adView.openActivity(null, adId, null);
            }
        });
    }

    /** Posts the movie's end (L-16; with the udid when known). */
    private void postMovieEnd(String adId) {
        HashMap<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a null adId into the text "null".
        params.put("location", String.valueOf(adId));
        // Both endpoints are L-16, and send adds the udid only for a known user; the result is
        // only logged.
        request(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END, ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END, params, true, new ValdelixNetworkHandler() {
            public void onSuccess(Object json) {
                LogUtils.debug("### movie end posted.");
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        });
    }

    /**
     * A copy of the caller's container whose movie end also goes to the server.
     */
    private class MovieEndListenerContainer extends ValdelixListenerContainer {
        private final String adId;
        /**
         * Set only by openVideoActivity; when it is null, the movie's end does not close the ad.
         */
        ValdelixAdViewCore closeOnEnd = null;

        MovieEndListenerContainer(ValdelixListenerContainer c, String adId) {
            // Needs a non-null c; only its request code, ad model, location and the listeners from
            // getwebViewListener and getwebViewListener2 are copied.
            super(c.getadRequestCode(), c.getadModel(), c.getadLocation(), c.getwebViewListener(), c.getwebViewListener2());
            this.adId = adId;
        }

        @Override
        public void OnMovieFinished() {
            // The caller's listener hears of the end first, then the server report is sent, then
            // the optional close runs.
            super.OnMovieFinished();
            postMovieEnd(adId);
            if (closeOnEnd != null) {
                closeOnEnd.close();
            }
        }
    }

    public void showOwnAd(String ownAdId, String adInfo, String enableCooltime) {
        // Without an ad model no ad_model parameter is sent.
        showOwnAd(ownAdId, null, adInfo, enableCooltime);
    }

    /**
     * Reports that the own ad was shown (L-12 read regist of the ad info's app). With
     * enableCooltime "1" the report is sent at most once per cool time of the own ad (the ad
     * info's cool_time in seconds, else DEFAULT_OWN_AD_COOL_TIME).
     * <p>
     * adInfo is a JSON object: appli_id (the advertised app), default_package, url, cool_time. An
     * empty adInfo uses the last one given for ownAdId.
     */
    public void showOwnAd(final String ownAdId, ValdelixConsts.AdModel adModel, String adInfo, String enableCooltime) {
        // Without SDK initialization the show is dropped silently; there is no listener to tell.
        if (!Utils.initCheck()) {
            return;
        }

        // A non-empty adInfo replaces the cached one for this id, even when the cool time then
        // skips the report.
        JSONObject info = getOwnAdInfo(ownAdId, adInfo);
        if (info == null) {
            LogUtils.debug("### own ad " + ownAdId + ": no ad info.");
            return;
        }

        final boolean useCoolTime = "1".equals(enableCooltime);
        // Example: cool_time 30 means a second show within 30 s sends nothing; without cool_time,
        // 600 s applies. When enableCooltime is not "1", every show is reported and the cool time
        // is neither read nor set.
        if (useCoolTime && !ValdelixAdViewOwn.startCoolTime(ownAdId, info.optLong("cool_time", DEFAULT_OWN_AD_COOL_TIME))) {
            LogUtils.debug("### own ad " + ownAdId + ": in cool time.");
            return;
        }

        // Posted after the login wait, carrying own_ad_id and ad_appli_id from ownAdParams.
        request(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD, ValdelixApiUrl.URL.RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD, ownAdParams(ownAdId, adModel, info), true, new ValdelixNetworkHandler() {
            public void onSuccess(Object json) {
                LogUtils.debug("### own ad " + ownAdId + ": shown.");
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
                // Not reported, so the next show reports it.
                if (useCoolTime) {
                    ValdelixAdViewOwn.clearCoolTime(ownAdId);
                }
            }
        });
    }

    public void touchOwnAd(Activity activity, String ownAdId, String adInfo, String isClickable, ValdelixListenerContainer listeners) {
        touchOwnAd(activity, ownAdId, null, adInfo, isClickable, listeners);
    }

    /**
     * Handles a touch of the own ad. Unless isClickable is "1" nothing happens but OnClosed.
     * Otherwise the click is registered (L-5 / L-5N, answering the app's url); an installed app
     * is then reported started (L-6 / L-6U) and launched, else its url is opened. OnOpened tells
     * that the app or url was opened.
     */
    public void touchOwnAd(final Activity activity, final String ownAdId, final ValdelixConsts.AdModel adModel, String adInfo, String isClickable, final ValdelixListenerContainer listeners) {
        if (!Utils.initCheck(listeners)) {
            return;
        }

        // A touch that is not clickable counts as an immediate close, and no request is sent.
        if (!"1".equals(isClickable)) {
            LogUtils.debug("### own ad " + ownAdId + ": not clickable.");
            if (listeners != null) {
                listeners.OnClosed();
            }
            return;
        }

        final JSONObject info = getOwnAdInfo(ownAdId, adInfo);
        // A touch without usable ad info, or without an activity, fails as a parameter error
        // before any request is made.
        if (info == null || activity == null) {
            failOpen(listeners, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        request(ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST, ValdelixApiUrl.URL.RECOMMEND_L5_UNKNOWN_APP_CLICK_REGIST, ownAdParams(ownAdId, adModel, info), true, new ValdelixNetworkHandler() {
            public void onSuccess(Object json) {
                // The click answer's url is the fallback target; an empty url with no launchable
                // app ends in VALDELIX_NO_AD_CONTENT.
                final String url = ((JSONObject)json).optString("url", "");
                final String packageName = info.optString("default_package", "");

                // An app that is not installed skips the L-6 start report and goes straight to the
                // url.
                if (!Utils.isInstalledAppli(packageName)) {
                    openOwnAdTarget(activity, null, url, listeners);
                    return;
                }

                // The start report must succeed before the app is launched; if it fails, the
                // listeners get a failed open and nothing is opened.
                request(ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP, ValdelixApiUrl.URL.RECOMMEND_L6_UNKNOWN_APP_START_APP, ownAdParams(ownAdId, adModel, info), true, new ValdelixNetworkHandler() {
                    public void onSuccess(Object json) {
                        openOwnAdTarget(activity, packageName, url, listeners);
                    }

                    public void onFailure(Throwable error) {
                        failOpen(listeners, error);
                    }
                });
            }

            public void onFailure(Throwable error) {
                failOpen(listeners, error);
            }
        });
    }

    /** Launches the package (when it has a launch intent), else opens the url. */
    private void openOwnAdTarget(final Activity activity, final String packageName, final String url, final ValdelixListenerContainer listeners) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // getLaunchIntentForPackage gives null for a package without a launch activity, so
                // even an installed app can fall back to the url.
                Intent intent = (packageName == null) ? null : activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    if (TextUtils.isEmpty(url)) {
                        failOpen(listeners, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                        return;
                    }
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                try {
                    // An error such as ActivityNotFoundException, when no app handles the url,
                    // lands here and is reported as a failed open.
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    LogUtils.printStackTrace(ex);
                    failOpen(listeners, ex);
                    return;
                }
                // OnOpened is sent only after startActivity has returned.
                if (listeners != null) {
                    listeners.OnOpened();
                }
            }
        });
    }

    /** The ad info JSON given (kept for the own ad), else the one kept; null when none or not JSON. */
    private static JSONObject getOwnAdInfo(String ownAdId, String adInfo) {
        // Example: an adInfo of "" or null for id 5 returns the JSON last stored for 5, or null
        // when none was; invalid JSON returns null and keeps the cached entry.
        if (TextUtils.isEmpty(adInfo)) {
            return ValdelixAdViewOwn.getJson(ownAdId);
        }
        try {
            JSONObject json = new JSONObject(adInfo);
            ValdelixAdViewOwn.putJson(ownAdId, json);
            return json;
        } catch (JSONException ex) {
            LogUtils.printStackTrace(ex);
            return null;
        }
    }

    private static HashMap<String, String> ownAdParams(String ownAdId, ValdelixConsts.AdModel adModel, JSONObject info) {
        // Own-ad parameters never include location, only ad_model when a model is given.
        HashMap<String, String> params = adParams(adModel, null);
        params.put("own_ad_id", String.valueOf(ownAdId));
        // A missing appli_id is sent as an empty value rather than left out.
        params.put("ad_appli_id", info.optString("appli_id", ""));
        return params;
    }

    private static HashMap<String, String> adParams(ValdelixConsts.AdModel adModel, String adId) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (adModel != null) {
            params.put("ad_model", adModel.getAdModelString());
        }
        if (adId != null) {
            params.put("location", adId);
        }
        return params;
    }

    /**
     * The handler receives the status (Integer) of the external ads as a whole: the banner
     * status (L-4 / L-4U) asked without an ad model.
     */
    public void getExternalAdStatus(ValdelixNetworkHandler handler) {
        // Fails through Answer when info or info.status is missing from the answer.
        request(ValdelixApiUrl.URL.RECOMMEND_L4_APP_GET_BANNER_STATUS, ValdelixApiUrl.URL.RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS, new HashMap<String, String>(), false, new Answer(handler) {
            Object answer(JSONObject json) throws JSONException {
                return json.getJSONObject("info").getInt("status");
            }
        });
    }

    /**
     * Registers the udid's destination country (D-1). Needs a udid; the handler receives the
     * destination.
     */
    public void setDestination(final String destination, final ValdelixNetworkHandler handler) {
        // Example: an empty destination is a parameter error even for a known user, and a valid
        // destination without a known user fails with "UDID not set"; nothing is sent in either
        // case.
        if (TextUtils.isEmpty(destination) || !isKnownUser()) {
            if (handler != null) {
                handler.onFailure(TextUtils.isEmpty(destination) ? new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR) : new ValdelixException("UDID not set"));
            }
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("country_code", destination);
        // Sent directly with send as a GET, without waiting for the login.
        send(ValdelixApiUrl.URL.DESTINATION_D1_REGIST, ValdelixApiUrl.URL.DESTINATION_D1_REGIST, params, false, new Answer(handler) {
            Object answer(JSONObject json) {
                // The answer's content is not read; reaching here means checkedResponse accepted
                // it.
                return destination;
            }
        });
    }

    /**
     * Hands the value answer() reads from the server's answer, or any failure, on to the handler.
     */
    private abstract static class Answer extends ValdelixNetworkHandler {
        private final ValdelixNetworkHandler handler;

        Answer(ValdelixNetworkHandler handler) {
            this.handler = handler;
        }

        abstract Object answer(JSONObject json) throws JSONException;

        public void onSuccess(Object json) {
            Object value;
            try {
                // A JSONException from answer is routed to onFailure, so a parse problem reaches
                // the handler as a failure, never as a success.
                value = answer((JSONObject)json);
            } catch (JSONException ex) {
                onFailure(ex);
                return;
            }
            if (handler != null) {
                handler.onSuccess(value);
            }
        }

        public void onFailure(Throwable error) {
            if (handler != null) {
                handler.onFailure(error);
            }
        }
    }

    private static void failOpen(ValdelixListenerContainer listeners, Throwable error) {
        if (listeners != null) {
            listeners.OnFailedOpen(error);
        }
    }

    /** send() once the login has finished. */
    private void request(final ValdelixApiUrl.URL known, final ValdelixApiUrl.URL unknown, final HashMap<String, String> params, final boolean post, final ValdelixNetworkHandler handler) {
        // The login only gates the send; if it fails, the handler receives the login's error.
        ValdelixNetworkHandler afterLogin = new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                send(known, unknown, params, post, handler);
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);

                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        try {
            this.waitForLogin(afterLogin);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    /**
     * Sends to the known endpoint with the udid, or to the unknown one without it, adding the UA
     * parameters. Status true with error_code "100000000" hands the answer (JSONObject) on.
     */
    private void send(ValdelixApiUrl.URL known, ValdelixApiUrl.URL unknown, HashMap<String, String> params, boolean post, final ValdelixNetworkHandler handler) {
        // The caller's map is modified in place with the udid and UA parameters, so each send
        // needs its own map.
        ValdelixApiUrl.URL url = unknown;
        if (isKnownUser()) {
            url = known;
            params.put("udid", ValdelixSettings.getUdid());
        }
        // The UA parameters are added last, so a UA key overwrites the same key set by the caller.
        params.putAll(post ? ValdelixSettings.getUaParamsPOST() : ValdelixSettings.getUaParamsGET());
        LogUtils.debug(">>> recommend " + url.getApiCode() + " " + params);

        ValdelixHttpJsonResponseHandler responseHandler = checkedResponse("recommend", handler);

        // GET sends the params as a query string and POST sends them as a form body, both through
        // ValdelixHttpClient.
        if (post) {
            this.getHttpClient().post(url.getUrl(), params, responseHandler);
        } else {
            this.getHttpClient().get(url.getUrl(), params, responseHandler);
        }
    }
}
