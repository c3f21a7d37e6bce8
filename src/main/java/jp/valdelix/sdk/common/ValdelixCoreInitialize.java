/*
 * Initializes the SDK by storing the app ID and environment, checking Google Play services
 * availability, queueing a cookie change on the main thread, and then running a chain of
 * asynchronous server steps. The steps are: create the UDID, fetch the environment settings,
 * register the UDID and country code as a destination when a country code is known, and fetch the
 * app settings. Each step's success callback calls initializeMainRoutine with the next step. The
 * first failure at any step goes to the caller's handler and ends the chain. The last step passes
 * the caller's handler straight to getAppSetting, so a full success reaches it with the UDID. The
 * steps share state only through the static ValdelixSettings and the two fields of the per-call
 * instance.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDKの初期化処理を行う。
 */
class ValdelixCoreInitialize {
    /**
     * Caller's listener; it receives either the final success from getAppSetting or the first
     * failure of any step, and every use checks it for null.
     */
    private ValdelixNetworkHandler initializeHandler;
    /**
     * Environment passed to initialize; getAppEnvSetting lets the server override it only when
     * this is RELEASE, and restores it on failure.
     */
    private ValdelixConsts.Environment initializeEnvironment;

    /**
     * 初期化処理を開始する。
     * @param context       ApplicationContext
     * @param appId         アプリケーションID
     * @param env           開発環境
     * @param handler       コールバックリスナ
     */
    public static void initialize(final Context context, String appId, ValdelixConsts.Environment env, ValdelixNetworkHandler handler) {
    	
    	// Runs first because the later steps read the app ID, UDID, country code and environment
    	// back from ValdelixSettings.
    	ValdelixSettings.init(context, appId, env);
    	
    	//Android Advertising IDを取得できるかをチェックする。
    	GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(context);
    	
        //Cookieを有効にするクロージャ
        Runnable enableCookie = new Runnable()
        {
            // Runs on the main thread after being posted.
            public void run()
            {
                CookieManager cookie_manager = CookieManager.getInstance();
                // Held as ValdelixHttpClient's request threads hold it while they use the manager.
                synchronized (cookie_manager) {
                    // Cookies are cleared only on the switch from refusing to accepting, so
                    // cookies kept while already accepting are left alone.
                    if ( cookie_manager.acceptCookie() == false ) {
                        cookie_manager.setAcceptCookie(true);
                        cookie_manager.removeSessionCookies(null);
                        cookie_manager.removeAllCookies(null);
                        cookie_manager.flush();
                    }
                }
            }
        };

        // The cookie change is only queued on the main thread, and initialization continues
        // without waiting for it. If queueing throws, the handler gets VALDELIX_UNEXPECTED_ERROR
        // and no step runs.
        try {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(enableCookie);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
            return;
        }

        // A new instance per call, so two initializations don't share a handler or an environment;
        // both fields are set before the first step because the callbacks read them.
        ValdelixCoreInitialize initializer = new ValdelixCoreInitialize();
        initializer.initializeEnvironment = env;
        initializer.initializeHandler = handler;
        initializer.initializeMainRoutine(MainRoutineStep.STEP_START);
    }

    // #MARK# 以下、非公開メソッド -------------------------------
    // Initialize面 ---
    /**
     * 初期化のメイン処理
     * @param step      メインルーチン中の現在のステップ
     */
    private void initializeMainRoutine(MainRoutineStep step) {

        // Order is START, then GET_APP_ENV_SETTING, then SET_DESTINATION only when a country code
        // exists, then GET_APP_SETTING; each next step runs on whatever thread delivered the
        // previous callback.
        switch (step) {
            case STEP_START:
                LogUtils.debug("########## valdelix initialize started. ##########");
                
                //UDIDを作成する。新規作成をこのメソッドで行う。
                Udid.createUdid(new ValdelixNetworkHandler() {

                    public void onFailure(Throwable error)
                    {
                        if (initializeHandler != null)
                            initializeHandler.onFailure(error);
                    }

                    public void onSuccess(Object obj)
                    {
                        LogUtils.debug("########## valdelix env setting start. ##########");
                        // The UDID step counts as successful only when its result is a String; any
                        // other result type becomes VALDELIX_CONTENTS_SERVER_ERROR.
                        if(obj instanceof String) {
                            initializeMainRoutine(MainRoutineStep.STEP_GET_APP_ENV_SETTING);
                        } else {
                            if (initializeHandler != null) {
                                initializeHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
                            }
                        }
                    }
                });
                break;
            case STEP_GET_APP_ENV_SETTING:
                getAppEnvSetting(new ValdelixNetworkHandler() {
                    public void onSuccess(Object obj)
                    {
                        LogUtils.debug("########## valdelix initialize finished. ##########");
                        // A non-null country code routes through destination registration; without
                        // one, the result must be a String. getAppEnvSetting passes
                        // ValdelixSettings.getUdid(), so a null UDID with no country code ends in
                        // VALDELIX_CONTENTS_SERVER_ERROR.
                        if (ValdelixSettings.getCountryCode() != null) {
                            initializeMainRoutine(MainRoutineStep.STEP_SET_DESTINATION);
                        } else if (obj instanceof String) {
                            initializeMainRoutine(MainRoutineStep.STEP_GET_APP_SETTING);
                        } else {
                            if (initializeHandler != null) {
                                initializeHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
                            }
                        }

                    }

                    public void onFailure(Throwable error)
                    {
                        if (initializeHandler != null)
                            initializeHandler.onFailure(error);
                    }
                }, initializeEnvironment);

                break;
            case STEP_SET_DESTINATION:
                setDestination(new ValdelixNetworkHandler() {
                    public void onSuccess(Object obj) {
                        // The registration result value is ignored; only its success matters for
                        // moving on.
                        initializeMainRoutine(MainRoutineStep.STEP_GET_APP_SETTING);
                    }
                    public void onFailure(Throwable err) {
                        if (initializeHandler != null)
                            initializeHandler.onFailure(err);
                    }
                });
                break;
            case STEP_GET_APP_SETTING:
                // The caller's handler is handed over directly, so its onSuccess receives the UDID
                // from getAppSetting.
                getAppSetting(initializeHandler);
                break;
            default:
                break;
        }

    }

    /**
     * UDIDと国コードを配信先として登録する。
     * @param handler       コールバックリスナ
     */
    private void setDestination(final ValdelixNetworkHandler handler) {
        // An empty UDID or country code fails before any request, so a country code that is
        // non-null but empty fails here with "CountryCode not set".
        String appliId = ValdelixSettings.getAppliId();
        String udid = ValdelixSettings.getUdid();
        String countryCode = ValdelixSettings.getCountryCode();
        if (TextUtils.isEmpty(udid) == true) {
            if(handler != null) {
                handler.onFailure(new ValdelixException("UDID not set"));
            }
            return;
        }
        if (TextUtils.isEmpty(countryCode) == true) {
            if(handler != null) {
                handler.onFailure(new ValdelixException("CountryCode not set"));
            }
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        // Obtained with a null SdkType, unlike the other two requests, which pass SDK_VALDELIX.
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(null);

        params.put("udid", udid);
        params.put("country_code", countryCode);
        // appli_id is optional and is sent only when non-empty.
        if (TextUtils.isEmpty(appliId) == false) {
            params.put("appli_id", appliId);
        }

        //UA情報をリクエストパラメータに追加
        params.putAll(ValdelixSettings.getUaParamsGET());

        // putAll of the UA parameters runs after udid, country_code and appli_id are set, so a UA
        // key with the same name would replace them.
        client.get(URL.DESTINATION_D1_REGIST.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject response)
            {
                // Success is reported as the integer 0; the response body is not read.
                if (handler != null)
                    handler.onSuccess(0);
            }

            @Override
            protected void onFailure(Throwable error, JSONObject errorResponse)
            {
                if (handler != null)
                    handler.onFailure(error);
            }

        });
    }

    /**
     * アプリの設定を取得する
     * @param handler       コールバックリスナ
     */
    private void getAppSetting(final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## get App Setting started. ##########");

        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);

        HashMap<String, String> params = new HashMap<String, String>();

        //UA情報をリクエストパラメータに追加
        params.putAll(ValdelixSettings.getUaParamsGET());

        client.get(URL.APP_A2_APP_SETTING.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject response)
            {
                try {

                    // Both flags default to "0" and are always written below, so a response with
                    // status false, or any other error_code, resets the stored flags to "0".
                    String useFlg = "0";
                    String initFlg = "0";

                    // A missing "status" key throws JSONException, so no flag is written and the
                    // handler gets the exception; "error_code" is read only when status is true.
                    if((response.getBoolean("status")) && ("100000000".equals(response.getString("error_code")))){

                        if (response.has("reward")) {
                            useFlg = response.getString("reward");
                        }
                        if (response.has("init")) {
                            initFlg = response.getString("init");
                        }
                    }

                    // The reward flag is stored under the reward SDK's preferences, and the init
                    // flag under the valdelix preferences.
                    Utils.setSharedPreferenceDataString(SdkType.SDK_REWARD             , RewardNetworkConsts.getSharedPrefKeyUseFlg(), useFlg);
                    Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX          , ValdelixConstsForSDK.getSharedPrefKeyInitFlg(), initFlg);

                    if (handler != null)
                        handler.onSuccess(ValdelixSettings.getUdid());

                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if (handler != null)
                        handler.onFailure(e);
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject errorResponse)
            {
                if (handler != null)
                    handler.onFailure(error);
            }

        });
    }

    /**
     * アプリの環境設定を取得する
     * @param handler       コールバックリスナ
     * @param appEnv        初期化時に指定された環境
     */
    private void getAppEnvSetting(final ValdelixNetworkHandler handler, final Environment appEnv) {
        LogUtils.debug("########## get App Env Setting started. ##########");

        // Forced to RELEASE while the request is in flight; every callback path below sets the
        // environment again, to appEnv or to the server's choice.
        ValdelixSettings.setEnvironment(ValdelixConsts.Environment.RELEASE);
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);

        HashMap<String, String> params = new HashMap<String, String>();

        //UA情報をリクエストパラメータに追加
        params.putAll(ValdelixSettings.getUaParamsGET());

        client.get(URL.APP_A3_APP_ENV_DETAIL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject response)
            {
                // Starts as the requested environment, so any unmet condition below keeps it.
                Environment setEnv = appEnv;
                try {

                    // The server may override only when the app asked for RELEASE, the response is
                    // OK, and both keys are present.
                    if ((response.getBoolean("status"))
                            && ("100000000".equals(response.getString("error_code")))
                            && (appEnv == Environment.RELEASE)
                            && (response.has("env_setting_flg"))
                            && (response.has("env"))) {
                        int env_setting_flg = response.getInt("env_setting_flg");

                        // Example: env_setting_flg 1 with env 2 sets DEVELOP; env 7 falls to
                        // RELEASE; env_setting_flg 0 keeps appEnv.
                        if (env_setting_flg == 1) {
                            int env = response.getInt("env");
                            switch (env) {
                                case 0:
                                    setEnv = Environment.RELEASE;
                                    break;
                                case 1:
                                    setEnv = Environment.STAGING;
                                    break;
                                case 2:
                                    setEnv = Environment.DEVELOP;
                                    break;
                                case 3:
                                    setEnv = Environment.SANDBOX;
                                    break;
                                default:
                                    setEnv = Environment.RELEASE;
                                    break;
                            }
                        }
                    }

                    ValdelixSettings.setEnvironment(setEnv);

                    if (handler != null) {
                        handler.onSuccess(ValdelixSettings.getUdid());
                    }

                } catch (JSONException e) {
                    // A parse error still sets the environment from setEnv, then fails the whole
                    // initialization.
                    ValdelixSettings.setEnvironment(setEnv);
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject errorResponse)
            {
                // On a network failure, the requested environment is restored before the failure
                // is reported.
                ValdelixSettings.setEnvironment(appEnv);
                if (handler != null)
                    handler.onFailure(error);
            }

        });
    }

    /**
     * Steps of initializeMainRoutine, listed in the order the chain normally runs them.
     */
    private enum MainRoutineStep {
        STEP_START,
        STEP_GET_APP_ENV_SETTING,
        STEP_SET_DESTINATION,
        STEP_GET_APP_SETTING
    };
}
