/*
 * Public facade for the SDK's lifecycle. initialize queues its work behind ValdelixMutex and hands
 * it to ValdelixNetworkInitialize, which runs the step chain and calls resume when it succeeds.
 * resume, setUserId and collectDeviceInfo create fresh core instances on each call rather than
 * sharing one. The remaining methods pass straight through to ValdelixSettings, ValdelixCore or
 * ValdelixWorks.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * ValdelixNetwork
 */
public class ValdelixNetwork {

	/**
	 * Unsupported versions fail at once. Otherwise this waits until no initialization is in
	 * progress before starting the step chain. If the wait ends with false, the handler gets
	 * VALDELIX_UNEXPECTED_ERROR.
	 */
	public static void initialize(final Context context,
			final String appliId, final ValdelixConsts.Environment env,
			final ValdelixNetworkHandler handler) {
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		// The mutex uses check to decide when the wait is over; check reads initProcessing at the
		// time it is called, and onFinish(true) is the only path here that starts the step chain.
		ValdelixMutexCheckHandler checkHandler = new ValdelixMutexCheckHandler() {

			@Override
			public void onFinish(boolean result) {
				if (result) {
					ValdelixNetworkInitialize.initialize(context, appliId,
							env, handler);
				} else {
					if (handler != null) {
						handler.onFailure(new ValdelixException(
								ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}

					LogUtils.debug("########## initialize failed (timeout). ##########");
				}
			}

			@Override
			public boolean check() {
				return !ValdelixNetworkInitialize.initProcessing;
			}
		};

		LogUtils.debug("########## initialize requested. ##########");

		// 排他処理実行
		ValdelixMutex.WaitFor(ValdelixNetworkInitialize.initProcessing,
				checkHandler);
	}

	public static void resume() {
		// Returns with no effect until Utils.initCheck passes; after a successful initialize the
		// step chain calls resume itself.
		if (!Utils.initCheck()) {
			return;
		}

		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();
		
		// All the per-launch work waits until a UDID is available; onFailure is empty, so if
		// Udid.createUdid fails, none of the caches, first-boot or DAU posts happen and the
		// failure is dropped here.
		final ValdelixNetworkHandler udidhandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object object) {
				// リワード用インストール済みアプリキャッシュ
				RewardNetworkCore rewardCoreInstance = new RewardNetworkCore();
				rewardCoreInstance.makeInstalledPackagesCache();

				// インストールされているApplilinkアプリキャッシュ
				RecommendNetworkCore recommendCoreInstance = new RecommendNetworkCore();
				recommendCoreInstance.makeInstalledPackagesCache();
				
				AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();
				
				// 初回起動時用
				coreInstance.postFirstBootData();
				// DAUログ計測
				coreInstance.postDAUData();

				// 前面に展開
				ValdelixAdViewUtils.bringAdViewToFront();

				// Built after the ad view is brought forward, using the same RecommendNetworkCore
				// that filled the installed-packages cache above.
				recommendCoreInstance.makeNativeAdDataCache();
				
				// アプリクリックIDの確認
				ValdelixClickId.checkItems();
			}

			@Override
			public void onFailure(Throwable throwable) {
			}
		};
		Udid.createUdid(udidhandler);
	}
	
	public static void setUserId(String userId) {
		if(!Utils.initCheck()) {
			return;
		}
		
		LogUtils.debug("##### set userid = " + userId);

		// ユーザIDを端末内に保存
		ValdelixSettings.setUserId(userId);
		
		// The ID is saved before this post is made; with a null handler, the caller gets no result
		// from the post.
		AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();
		coreInstance.postUSERData(null);

	}

	public static void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Activity結果通知処理
		ValdelixCore.handleActivityResult(requestCode, resultCode, data);
	}

	public static void setDebug(boolean isDebug) {
		ValdelixSettings.setDebug(isDebug);
	}

	public static boolean isDebug() {
		return ValdelixSettings.isDebug();
	}

	public static String getSdkVersion() {
		return ValdelixSettings.getSDKVersion();
	}

	public static String getSdkRevision() {
		return ValdelixSettings.getSDKRevision();
	}

	public static String getUdid() {
		return ValdelixSettings.getUdid();
	}
	
	/**
	 * リクエストコード設定
	 * 
	 * @param _ReqCode
	 */
	public static void setRequestCode(int _ReqCode) {
		ValdelixWorks.setRequestCode(_ReqCode);
	}
	
	/**
	 * リクエストコード範囲設定
	 * 
	 * @param min
	 * @param max
	 */
	public static void setRequestCodeRange(int min, int max) {
		ValdelixWorks.setRequestCodeRange(min, max);
	}

	/**
	 * デバイス情報収集
	 */
	public static void collectDeviceInfo() {
		// Same post as setUserId, but without the Utils.initCheck gate and without changing the
		// stored user ID.
		AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();
		coreInstance.postUSERData(null);
	}
}
