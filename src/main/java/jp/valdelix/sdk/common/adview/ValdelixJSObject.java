/*
 * Bridge object whose @JavascriptInterface methods can be called from JavaScript running in a
 * WebView. It lets the page create and register click ids through ValdelixClickId and read the
 * user id and login parameters from ValdelixSettings and ValdelixSession. Each call logs its
 * values for debugging.
 */
package jp.valdelix.sdk.common.adview;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONObject;

class ValdelixJSObject {
    @JavascriptInterface
    public String newClickId() {
        String clickId = ValdelixClickId.newClickId();
        LogUtils.debug(String.format("[ValdelixJSObject] new click_id = %s", clickId));
        return clickId;
    }

    /**
     * The scheme argument is only logged, not stored; the result is always 1.
     */
    @JavascriptInterface
    public int registClickId (
              String clickId
            , String appliId
            , String scheme
            , String aPackage
    ) {
        LogUtils.debug(String.format(
                "[ValdelixJSObject] registClickId click_id = %s, appli_id = %s, scheme = %s, package = %s",
                clickId,
                appliId,
                scheme,
                aPackage));
        ValdelixClickId.registItem(clickId, appliId, aPackage);
        return 1;
    }

    @JavascriptInterface
    public String getUserId() {
        String userId = ValdelixSettings.getUserId();
        // Returns an empty string instead of null, so the page always gets a string.
        if(TextUtils.isEmpty(userId)){
            userId = "";
        }
        LogUtils.debug(String.format("[ValdelixJSObject] getUserId = %s", userId));
        return userId;
    }

    @JavascriptInterface
    public String getLoginParameters() {
        String udid = ValdelixSettings.getUdid();
        String userId = ValdelixSettings.getUserId();

        // When ad tracking is limited or there is no udid, the page gets an empty JSON object and
        // no identifiers.
        if(GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(udid)){
            return "{}";
        }

        // Login parameters are always built for SDK_RECOMMEND, with null as the last argument,
        // then serialized as a JSON object string.
        HashMap<String,String> loginParams = ValdelixSession.makeLoginParams(
                ValdelixConstsForSDK.SdkType.SDK_RECOMMEND,
                udid,
                userId,
                null
        );
        return new JSONObject(loginParams).toString();
    }

    public static String name() {
        return "ValdelixJSObject";
    }

}
