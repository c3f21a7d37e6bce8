/*
 * Static entry points for the analysis features, each passing its arguments to one
 * AnalysisNetworkCore held in a static field. The two browser-opening calls first set up
 * ValdelixSettings with the given activity, application ID and environment. They then run the
 * GoogleAdvertisingId availability check, and only after that call the core, so the core runs with
 * settings already configured. The own-ad calls are gated: they return without calling the core
 * when the Android version is unsupported or Utils.initCheck fails. The reach-point and
 * install-after-click posts go straight to the core with no such gate.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class AnalysisNetwork implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Eager singleton; every public method is static and works through coreInstance, so this
	 * instance holds no state of its own.
	 */
	private static final AnalysisNetwork instance = new AnalysisNetwork();
	private static AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();

	public static AnalysisNetwork getInstance() {
		return instance;
	}

	private AnalysisNetwork() {
	}

	public static void postReachPointData(String reachNumber,
			ValdelixNetworkHandler handler) {
		coreInstance.postReachPointData(reachNumber, handler);
	}

	public static void postInstallAfterClick(String clickId, String appliIdTo,
			String installDate, ValdelixNetworkHandler handler) {
		coreInstance.postInstallAfterClick(clickId, appliIdTo, installDate,
				handler);
	}

	public static void openExternalWebBrowser(Activity activity, String appliId,
			ValdelixConsts.Environment env, ValdelixNetworkHandler handler) {
		LogUtils.debug("appliId:" + appliId + " env:" + env);

		ValdelixSettings.init(activity, appliId, env);
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);
		coreInstance.openExternalWebBrowserCore(activity, handler);
	}

	public static void openWebBrowserWithAppliId(Activity activity,
			String appliId, ValdelixConsts.Environment env,
			ValdelixNetworkHandler handler) {
		LogUtils.debug("appliId:" + appliId + " env:" + env);
		
		ValdelixSettings.init(activity, appliId, env);
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);
		coreInstance.openWebBrowserWithAppliIdCore(activity, handler);
	}

	public static void showOwnAd(ValdelixConstsForSDK.SdkType sdkType, String appName, int appId,
			String appDesc, int appIcon, String appUrl, List<String> actName,
			List<String> actDesc, List<String> actTime, List<String> actUrl,
			ValdelixNetworkHandler handler) {

		// Both gates return from here with no result; the handler is passed to Utils.initCheck, so
		// whether it hears of that failure is up to Utils.
		if (!Utils.isSupportedAndroidVersion()) {
			return;
		}

		if (!Utils.initCheck(handler)) {
			return;
		}

		coreInstance.showOwnAd(sdkType, appName, appId, appDesc, appIcon,
				appUrl, actName, actDesc, actTime, actUrl, handler);
	}

	/**
	 * Unlike showOwnAd, which takes lists of action fields, this takes one action's values plus
	 * the touched cellIndex and the action's app URL.
	 */
	public static void touchOwnAd(ValdelixConstsForSDK.SdkType sdkType, String appName, int appId,
			String appDesc, int appIcon, String appUrl, int actName,
			String actDesc, int actTime, String actUrl, int cellIndex,
			String actApliUrl, ValdelixNetworkHandler handler) {

		if (!Utils.isSupportedAndroidVersion()) {
			return;
		}

		if (!Utils.initCheck(handler)) {
			return;
		}

		coreInstance.touchOwnAd(sdkType, appName, appId, appDesc, appIcon,
				appUrl, actName, actDesc, actTime, actUrl, cellIndex,
				actApliUrl, handler);
	}
}
