/*
 * Provides the reward-network side of the SDK on top of ValdelixCore, using three
 * shared-preference flags kept in _work. The reward-use flag gates every feature, and the
 * encrypted initialize and campaign flags record a completed install post. initialize posts the
 * install once and sets the initialize flag. The ad-opening methods then check the init state, the
 * reward-use flag and the initialize flag, query the ad status, and open a screen or an embedded
 * area on the UI thread. Other calls wait for login and then issue GET requests. The R9
 * application list is cached and turned into a cached list of installed ids, which is reported to
 * the server in batches.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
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
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core class of reward network
 */
public class RewardNetworkCore extends ValdelixCore {

    /**
     * Key under which makeInstalledAppliList stores the installed ids and getInstalledAppliIdList
     * reads them back; both sides must use this same key.
     */
    private static final String R9_INSTALLED_APPLIID_CACHE_KEY = "packageInstalled_R9";

    /**
     * Binds the core to the reward SDK type and to that type's shared preferences; the preferences
     * must be attached before any flag getter runs, since every getter reads through _work.
     */
    public RewardNetworkCore() {
        this._work = new ValdelixWorks();
        this._sdkType = RewardNetworkConsts.sdkType;

        this._work.setSharedPreferences(Utils.getSDKSharedPreferences(this._sdkType));
    }

    /**
     * Returns null when Utils.initCheck fails or nothing is stored; otherwise decrypts what the
     * initialize success path wrote, which isInitialized compares against "1".
     */
    public String getInitializeFlg() {
        if (!Utils.initCheck()) {
            return null;
        }
        String data = this._work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
        if (data != null) {
            return EncryptionUtils.decryptAES128(RewardNetworkConsts.initializeFlgEncKey, data);
        }
        return null;
    }

    /**
     * Unlike the initialize and campaign flags, this value is read without decryption, and nothing
     * in this class writes it.
     */
    public String getRewardUseFlg() {
        return this._work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyUseFlg());
    }

    /**
     * A null result, from a failed initCheck or a missing preference, counts as not initialized.
     */
    private boolean isInitialized() {
        String ret = getInitializeFlg();
        return ret != null && ret.equals("1");
    }

    /**
     * Only the exact string "1" enables reward features; null or any other value disables them.
     * Each public feature method checks this before doing network work.
     */
    private boolean isRewardAvailable() {
        String rewardFlag = getRewardUseFlg();
        LogUtils.debug("########## reward flag. " + rewardFlag);

        if ((rewardFlag != null) && (rewardFlag.equals("1"))) {
            return true;
        }

        return false;
    }

    /**
     * The handler receives onSuccess with the UDID in three cases: reward disabled, already
     * initialized with a UDID, or the install post succeeding. It receives onFailure only when the
     * post reports failure. An exception thrown while starting the post is logged and the handler
     * is not called.
     */
    public void initialize(final ValdelixNetworkHandler handler) {

        // Wraps the caller's handler so the initialize flag is written or removed before the
        // caller hears the result.
        final ValdelixNetworkHandler postInstallHandler = new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                // The flag is stored encrypted, with the same initializeFlgEncKey passphrase
                // that getInitializeFlg decrypts with. Both must change together.
                RewardNetworkCore.this._work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg(), EncryptionUtils.encryptAES128(RewardNetworkConsts.initializeFlgEncKey, "1"));
                LogUtils.debug("########## reward initialize finished. ##########");

                if (handler != null) {
                    handler.onSuccess(ValdelixSettings.getUdid());
                }
            }

            public void onFailure(Throwable error) {
                // Deleting the flag makes the next initialize call retry the install post instead
                // of taking the already-initialized branch.
                RewardNetworkCore.this._work.delSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
                LogUtils.debug("### failed to post application install.");

                if (handler != null) {
                    handler.onFailure(error);
                }
            }                    
        };

        LogUtils.debug("########## reward initialize started. ##########");

        // A disabled reward feature is reported as success, so start-up continues; the ad and
        // status calls later fail with VALDELIX_REWARD_CAN_NOT_USED instead.
        if (!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");

            if (handler != null) {
                handler.onSuccess(ValdelixSettings.getUdid());
            }
        } else {
            // Skipping the network needs both the stored flag and a non-null UDID. With the flag
            // but no UDID, postApplicationInstall runs again, and it still returns early if a
            // campaign flag is stored.
            if (isInitialized() && (ValdelixSettings.getUdid() != null)) {
                LogUtils.debug("########## reward already initialized. ##########");

                if (handler != null) {
                    handler.onSuccess(ValdelixSettings.getUdid());
                }
            } else {
                try {
                    this.postApplicationInstall(postInstallHandler);
                } catch (Exception ex) {
                    LogUtils.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Full-screen variant. It passes REWARDVIEW, null parent, rect and vAlign, and alpha 0.
     * Exceptions are logged and not passed to listeners.
     */
    public void openAdScreen(final Activity activity, String adLocation, final ValdelixListenerContainer listeners) {
        try {
            openAdAreaOnScreen(activity, null, null, ValdelixConsts.AdModel.REWARDVIEW, adLocation, null/*vAlign*/, 0/*alpha*/, listeners);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    /**
     * Checks run in order: Utils.initCheck(listeners), then the reward-use flag, then the
     * initialize flag. The last two report OnFailedOpen and stop. Only when all pass is
     * getAdStatus called, and its handler decides whether a screen opens.
     */
    public void openAdAreaOnScreen(final Activity activity,final ViewGroup parent, final Rect rect, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final int alpha, final ValdelixListenerContainer listeners) {
        // On this failure the method returns without calling the listeners itself.
        if (!Utils.initCheck(listeners)) {
            return;
        }

        if(!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");

            if(listeners != null) {
                listeners.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        if(!isInitialized()) {
            if(listeners != null) {
                listeners.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        // A result of Integer 1 means an ad can be shown. Any other value, including null or a
        // non-Integer, is reported as VALDELIX_NO_AD_CONTENT through OnClosedWithError.
        ValdelixNetworkHandler statusHandler = new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                if ((res instanceof Integer) && ((Integer)res) == 1) {
                    // runOnUiThread keeps view creation on the main thread whichever thread
                    // delivers the status result.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new ValdelixAdViewScreen(activity, _sdkType, listeners)
                                .openActivity(adModel, adLocation, vAlign);
                        }
                        });
                } else {
                    if (listeners != null) {
                        listeners.OnClosedWithError(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            // A failed status request goes to OnFailedOpen, while a successful request with no ad
            // goes to OnClosedWithError.
            public void onFailure(Throwable error) {
                if (listeners != null) {
                    listeners.OnFailedOpen(error);
                }
            }
        };

        // Exceptions raised while starting the status request are only logged; the listeners hear
        // nothing.
        try {
            this.getAdStatus(adModel, statusHandler);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    /**
     * Embedded variant. It passes REWARDVIEW, null vAlign and alpha 100 into the private overload,
     * which places the ad inside parent at rect.
     */
    public void openAdArea(final Activity activity, final ViewGroup parent, final Rect rect, String adLocation, final ValdelixListenerContainer listeners) {
        try {
            openAdArea(activity, parent, rect, ValdelixConsts.AdModel.REWARDVIEW, adLocation, null/*vAlign*/, 100/*alpha*/, listeners);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    /**
     * Same gate order and status handling as openAdAreaOnScreen. The differences are that
     * initCheck receives (null, listeners) and that Integer 1 opens a ValdelixAdViewArea in parent
     * instead of a screen.
     */
    private void openAdArea(final Activity activity, final ViewGroup parent, final Rect rect, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final int alpha, final ValdelixListenerContainer listeners) {
        if (!Utils.initCheck(null, listeners)) {
            return;
        }

        if(!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");

            if(listeners != null) {
                listeners.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        if(!isInitialized()) {
            if(listeners != null) {
                listeners.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        ValdelixNetworkHandler statusHandler = new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                // Only Integer 1 opens the area; any other result, null included, reports
                // VALDELIX_NO_AD_CONTENT through OnClosedWithError.
                if ((res instanceof Integer) && ((Integer)res) == 1) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new ValdelixAdViewArea(activity, _sdkType, listeners)
                                .open(parent, rect, adModel, adLocation, vAlign);
                        }
                        });
                } else {
                    if (listeners != null) {
                        listeners.OnClosedWithError(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            public void onFailure(Throwable error) {
                if (listeners != null) {
                    listeners.OnFailedOpen(error);
                }
            }
        };

        try {
            this.getAdStatus(adModel, statusHandler);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    /**
     * Sends the R1 install request only while no campaign flag is stored; once one exists, the
     * handler gets onSuccess(null) without a request. An unsupported Android version fails with
     * VALDELIX_SDK_VERSION_NOT_SUPPORTED before any preference is read.
     */
    protected void postApplicationInstall(final ValdelixNetworkHandler handler) {
        if (!Utils.isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        String campaignFlg = null;
        // Only whether the decrypted flag is null matters here; its value is never compared.
        String data = this._work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg());
        if (data != null) {
            campaignFlg = EncryptionUtils.decryptAES128(RewardNetworkConsts.campaignFlgEncKey, data);
        }

        if (campaignFlg == null) {
            ValdelixHttpClient client = this.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("appli_id", ValdelixSettings.getAppliId());
            params.put("udid", ValdelixSettings.getUdid());
            // putAll runs after the two puts, so a UA parameter named appli_id or udid would
            // replace those values.
            params.putAll(ValdelixSettings.getUaParamsPOST());

            client.post(ValdelixApiUrl.URL.REWARD_R1_APP_INSTALL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
                protected void onSuccess(JSONObject json) {
                    try {
                        LogUtils.debug("### post application install successful. response=" + json.toString(4));

                        // Success needs both status true and error_code "100000000". The
                        // campaign_flg is then stored encrypted, which makes later calls skip the
                        // request. A missing status, error_code or campaign_flg throws and lands
                        // in the catch.
                        if (json.getBoolean("status") && "100000000".equals(json.getString("error_code")) ) {
                            String campaignFlg = json.getString("campaign_flg");

                            RewardNetworkCore.this._work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg(), EncryptionUtils.encryptAES128(RewardNetworkConsts.campaignFlgEncKey, campaignFlg));

                            if (handler != null) {
                                handler.onSuccess(null);
                            }
                        } else if ("202400001".equals(json.getString("error_code"))) {
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
                            }
                        } else if ("999999999".equals(json.getString("error_code"))) {
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
                            }
                        } else if ("authorization".equals(json.getString("kind"))) {
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
                            }
                        } else if ("parameter_error".equals(json.getString("kind"))) {
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                            }
                        } else {
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                            }
                        }
                    } catch (JSONException e) {
                        // The handler receives the raw JSONException rather than a
                        // ValdelixException code.
                        LogUtils.printStackTrace(e);

                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }
                }

                // Transport-level failures pass the error through unchanged, and the JSON body is
                // ignored.
                protected void onFailure(Throwable error, JSONObject json) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }
            });
        } else {
            LogUtils.debug("### post application already finished.");

            if (handler != null) {
                handler.onSuccess(null);
            }
        }
    }

    /**
     * Checks the Android version first. It then waits for login, runs the R11 request through
     * getAllInstallFlgMain, and hands the caller the response's all_install_flg string.
     */
    public void getAllInstallFlg(final ValdelixNetworkHandler handler) {
        if (!Utils.isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        // Converts the full JSONObject that getAllInstallFlgMain passes on success into the single
        // field the caller gets.
        final ValdelixNetworkHandler installHandler = new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                if (!(res instanceof JSONObject)) {
                    return;
                }

                try {
                    JSONObject json = (JSONObject)res;
                    // A response without all_install_flg throws here and is reported through
                    // handler.onFailure.
                    String allInstallFlg = json.getString("all_install_flg");

                    if (handler != null) {
                        handler.onSuccess(allInstallFlg);
                    }
                } catch (JSONException ex) {
                    LogUtils.printStackTrace(ex);

                    if (handler != null) {
                        handler.onFailure(ex);
                    }
                }
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);

                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // The R11 request starts only after waitForLogin succeeds, and the value it passes is not
        // inspected. A login failure goes straight to the caller's handler.
        final ValdelixNetworkHandler afterLogin = new ValdelixNetworkHandler() {
            public void onSuccess(Object res) {
                RewardNetworkCore.this.getAllInstallFlgMain(installHandler);
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);

                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        try {
            // Exceptions raised while starting the login wait are only logged; the caller's
            // handler is not notified.
            this.waitForLogin(afterLogin);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    private void getAllInstallFlgMain(final ValdelixNetworkHandler handler) {
        // The reward-use flag is checked here, after the asynchronous login, so its current value
        // at request time decides.
        if (!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");

            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
            protected void onSuccess(JSONObject json) {
                try {
                    LogUtils.debug(json.toString(4));

                    // With no handler there is nobody to report to, so the response is only
                    // logged.
                    if (handler == null) {
                        return;
                    }

                    // The opt* getters return defaults instead of throwing, so missing fields fall
                    // through to VALDELIX_UNEXPECTED_ERROR. Only toString(4) above can reach the
                    // catch.
                    if (json.optBoolean("status") && "100000000".equals(json.optString("error_code", ""))) {
                        handler.onSuccess(json);
                    } else if ("parameter_error".equals(json.optString("kind", ""))) {
                        handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    } else {
                        handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                } catch (JSONException ex) {
                    LogUtils.printStackTrace(ex);

                    if (handler != null) {
                        handler.onFailure(ex);
                    }
                }
            }

            protected void onFailure(Throwable error, JSONObject json) {
                LogUtils.printStackTrace(error);

                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // The only query parameter is format=json; unlike the R9 and R14 requests, no UA
        // parameters are added.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("format", "json");

        ValdelixHttpClient client = this.getHttpClient();
        client.get(ValdelixApiUrl.URL.REWARD_R11_APP_CHECK_ALL_INSTALLED.getUrl(), params, responseHandler);
    }

    /**
     * Sends the ids in batches of at most 10, as appli_id_list[0] to appli_id_list[9]. Ids past
     * the tenth go into remainingList and are posted by a recursive call once this batch succeeds. For
     * example, 23 ids become three requests of 10, 10 and 3, and handler.onSuccess(true) fires
     * only after the last one. An empty list still posts once, with no ids, before reporting
     * success.
     */
    protected void postAppliInstallReport(List<String> appliIdArray, final ValdelixNetworkHandler handler) {
        // The version check comes first, so a call with an unsupported version fails before
        // appliIdArray is read.
        if (!Utils.isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        final HashMap<String, String> params = new HashMap<String, String>();

        // Up to 10 ids per request; the rest are sent by a follow-up request
        final List<String> remainingList = new ArrayList<String>();
        int index = 0;
        // appliIdArray must be non-null, because size() is called on it directly. While i is below
        // 10, index equals i, so the keys run from appli_id_list[0] to appli_id_list[9].
        for (int i=0; i<appliIdArray.size(); i++) {
            if (i < 10) {
                params.put("appli_id_list[" + String.valueOf(index) + "]", appliIdArray.get(i));
                index++;
            } else {
                remainingList.add(appliIdArray.get(i));
            }
        }

        LogUtils.debug(params.toString());

        final ValdelixHttpClient client = this.getHttpClient();
        client.post(ValdelixApiUrl.URL.REWARD_R8_APP_INSTALL_REPORT_REGIST.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
            protected void onSuccess(JSONObject json) {
                try {
                    if (json.getBoolean("status") && "100000000".equals(json.getString("error_code"))) {
                        // The next batch is posted only after this one succeeds. If any batch
                        // fails, the handler gets that failure and the later ids are not sent.
                        // Nothing here undoes batches the server has already accepted.
                        if (remainingList.size() > 0) {
                            postAppliInstallReport(remainingList, handler);
                        } else {
                            if (handler != null) {
                                handler.onSuccess(true);
                            }
                        }
                    } else if (handler != null) {
                        // Any non-success response becomes
                        // VALDELIX_INVALID_CONTENTS_SERVER_STATUS, without looking at kind or the
                        // specific error_code.
                        handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_INVALID_CONTENTS_SERVER_STATUS));
                    }
                } catch (JSONException ex) {
                    LogUtils.printStackTrace(ex);

                    if (handler != null) {
                        handler.onFailure(ex);
                    }

                }
            }

            protected void onFailure(Throwable error, JSONObject json) {
                LogUtils.printStackTrace(error);

                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Waits for login and then returns the R9 list as a JSONArray. A cached copy under the SDK
     * type's tag is served when present; otherwise a fetched list is cached before being handed
     * over. The login result value is not checked, and exceptions raised while starting the wait
     * are only logged.
     */
    public void getAppliList_R9(final ValdelixNetworkHandler handler) {
        ValdelixNetworkHandler afterLogin = new ValdelixNetworkHandler() {
            // The tag includes the SDK type name, which keeps this entry apart from the cached
            // lists of other types with different names.
            final String cacheTag = RewardNetworkCore.this._sdkType.getTypeName() + "_R9"; 
            public void onSuccess(Object obj) {
                // The cast relies on this class storing only a JSONArray under this tag.
                JSONArray cache = (JSONArray)ValdelixCache.getCache(cacheTag);
                if (cache != null) {
                    LogUtils.debug("=== get Appli list (" + cacheTag + ") : cached");
                    if (handler != null) {
                        handler.onSuccess(cache);
                    }
                    return;
                }

                String url = ValdelixApiUrl.URL.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getUrl();
                LogUtils.debug(">>> get Appli list (" + cacheTag + ")");
                ValdelixHttpClient client = RewardNetworkCore.this.getHttpClient();

                HashMap<String, String> params = new HashMap<String, String>();
                // The query carries only the UA GET parameters.
                params.putAll(ValdelixSettings.getUaParamsGET());

                client.get(url, params, new ValdelixHttpJsonResponseHandler() {
                    protected void onSuccess(JSONObject json) {
                        try {
                            // If the list field is missing, the call throws before setCache, so
                            // nothing is cached and the next call fetches again.
                            JSONArray array = json.getJSONArray("list");
                            LogUtils.debug("<<< get Appli list (" + cacheTag + ")");
                            ValdelixCache.setCache(cacheTag, array);

                            if (handler != null) {
                                handler.onSuccess(array);
                            }
                        } catch (JSONException ex) {
                            LogUtils.printStackTrace(ex);
                            LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");

                            if (handler != null) {
                                handler.onFailure(ex);
                            }
                        }
                    }

                    protected void onFailure(Throwable error, JSONObject json) {
                        LogUtils.printStackTrace(error);
                        LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");

                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                });
            }

            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
                LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");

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
     * Does nothing when reward is disabled. Otherwise it takes the R9 list, cached or fresh, and
     * builds the installed-id cache and the R8 report from it. Fetch failures are ignored.
     */
    public void makeInstalledPackagesCache() {
        if (!isRewardAvailable()) {
            return;
        }

        this.getAppliList_R9(new ValdelixNetworkHandler() {
            public void onSuccess(Object obj) {
                JSONArray array = (JSONArray)obj;
                RewardNetworkCore.this.makeInstalledAppliList(array);
            }

            public void onFailure(Throwable error) {
            }
        });
    }

    private void makeInstalledAppliList(JSONArray array) {
        HashMap<String, String> iAppli = new HashMap<String, String>();

        if (array == null) {
            ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, iAppli, 259200L);
            return;
        }

        List<String> installedAppliIdList = new ArrayList<String>();
        // Each entry contributes its appli_info.appli_id when the package in
        // appli_info.default_package is installed. An entry with a missing field is logged and
        // skipped while the rest continue. For example, with 5 entries, one lacking
        // default_package and two installed, 2 ids are cached and one report request posts 2 ids.
        for (int i=0; i<array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                JSONObject appliInfo = obj.getJSONObject("appli_info");
                String appliId = appliInfo.getString("appli_id");
                String packageName = appliInfo.getString("default_package");
                if (Utils.isInstalledAppli(packageName)) {
                    installedAppliIdList.add(appliId);
                }
            } catch (JSONException ex) {
                LogUtils.printStackTrace(ex);
            }
        }

        // The list is cached even when empty, so getInstalledAppliIdList returns it instead of its
        // fallback.
        ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, installedAppliIdList, 259200L);

        // This guard matters because postAppliInstallReport would still post once for an empty
        // list.
        if (installedAppliIdList.size() > 0) {
            this.postAppliInstallReport(installedAppliIdList, new ValdelixNetworkHandler() {
                public void onSuccess(Object obj) {
                }
    
                public void onFailure(Throwable error) {
                    LogUtils.printStackTrace(error);
                }
            });
        }
    }

    /**
     * Never returns null: a cache miss yields a new empty list.
     */
    public static List<String> getInstalledAppliIdList() {
        List<String> installedAppliIdList = (List<String>) ValdelixCache.getCache(R9_INSTALLED_APPLIID_CACHE_KEY);
        if (installedAppliIdList == null) {
            return new ArrayList<String>();
        } else {
            return installedAppliIdList;
        }
    }

    /**
     * Checks run in order: Utils.initCheck (VALDELIX_NEED_TO_INITIALIZE), then limited ad tracking
     * (VALDELIX_AD_TRACKING_LIMITED), then the reward-use flag. The stored initialize flag is not
     * consulted here. After login, R14 is requested only if the login result is Boolean true.
     */
    public void getRewordDisplayStatus(final ValdelixNetworkHandler handler) {
        if (!Utils.initCheck()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        if(!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");

            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        // Fills a RewordDisplayStatus with only the fields present in the response; absent ones
        // keep the object's defaults. For example, {"all_install_flg":1,"info":{"status":2}} sets
        // the all-install flag and the banner status and leaves the expire time unset. A present
        // field that getInt can't convert throws and is reported through onFailure.
        final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
            protected void onSuccess(JSONObject json) {
                RewardNetwork.RewordDisplayStatus ret = new RewardNetwork.RewordDisplayStatus();
                try {
                    // A null body is reported as VALDELIX_UNEXPECTED_ERROR rather than as an empty
                    // status.
                    if (null != json) {
                        if(json.has("all_install_flg")){
                            ret.setAllInstallFlg(json.getInt("all_install_flg"));
                        }

                        if(json.has("info")){
                            JSONObject info  = json.getJSONObject("info");

                            if (null != info && info.has("status")) {
                                ret.setBannerStatus(info.getInt("status"));
                            }

                            if (null != info && info.has("expire")) {
                                ret.setExpireTime(info.getInt("expire"));
                            }
                        }

                        LogUtils.debug(json.toString());

                        if (handler != null) {
                            handler.onSuccess(ret);
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                } catch (JSONException e){
                    LogUtils.printStackTrace(e);

                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            protected void onFailure(Throwable error, JSONObject json) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        ValdelixNetworkHandler afterLogin = new ValdelixNetworkHandler() {
            public void onSuccess(Object obj) {
                // A result that isn't a Boolean, including null, is treated as a failed login.
                boolean loginResult = false;
                if (obj instanceof Boolean) {
                    loginResult = ((Boolean)obj).booleanValue();
                }

                if (loginResult) {
                    ValdelixHttpClient client = RewardNetworkCore.this.getHttpClient();

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.putAll(ValdelixSettings.getUaParamsGET());

                    client.get(ValdelixApiUrl.URL.REWARD_R14_APP_GET_DISPLAYINFO.getUrl(), params, checkListHandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }
    
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        try {
            // Exceptions raised while starting the login wait are only logged; the handler is not
            // called.
            this.waitForLogin(afterLogin);
        } catch (Exception ex) {
            LogUtils.printStackTrace(ex);
        }
    }

    /**
     * Uses the same campaignFlgEncKey passphrase as postApplicationInstall, which writes this
     * value.
     */
    public String getCampaignFlg() {
        // Null until a successful R1 install post has stored the flag.
        String data = this._work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg());
        if (data != null) {
            return EncryptionUtils.decryptAES128(RewardNetworkConsts.campaignFlgEncKey, data);
        }
        return null;
    }
}
