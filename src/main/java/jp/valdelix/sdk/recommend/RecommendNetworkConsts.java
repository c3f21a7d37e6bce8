/*
 * Supplies the recommend SDK's type tag and its SharedPreferences key names, each key being the
 * SHA-256 hash of a fixed plain string computed by EncryptionUtils.
 */
package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class RecommendNetworkConsts extends ValdelixConstsForSDK {

	/**
	 * Public and not final, so other code can reassign it; it starts as SDK_RECOMMEND.
	 */
	public static ValdelixConstsForSDK.SdkType sdkType = SdkType.SDK_RECOMMEND;

	/**
	 * レコメンドで利用するsharedPreferenceの初期化フラグのキーの元の値
	 */
	public static final String initializeFlgEncKey = "RecommendInitializedFlg";
	/**
	 * レコメンドで利用するsharedPreferenceの初期化フラグのキー
	 * @return SHA-256でハッシュ化したキー
	 */
	public static String getSharedPrefKeyInitializeFlg() {
		// The hash is computed again on each call; the input is constant, so every call yields the
		// same key.
		return EncryptionUtils.sha256(initializeFlgEncKey);
	}

	/**
	 * レコメンドで利用するインストールフラグのキーの元の値
	 */
	public static final String installFlgEncKey = "RecommendInstalledFlg";
	/**
	 * レコメンドで利用するインストールフラグのキー
	 * @return SHA-256でハッシュ化したキー
	 */
	public static String getSharedPrefKeyInstallFlg() {
		return EncryptionUtils.sha256(installFlgEncKey);
	}

}
