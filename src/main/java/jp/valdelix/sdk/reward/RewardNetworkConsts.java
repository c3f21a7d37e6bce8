/*
 * Reward counterpart of the recommend constants: a type tag plus three SharedPreferences keys,
 * each returned as the SHA-256 hash of a fixed string.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class RewardNetworkConsts extends ValdelixConstsForSDK {

	/**
	 * Mutable static field that starts as SDK_REWARD.
	 */
	public static ValdelixConstsForSDK.SdkType sdkType = SdkType.SDK_REWARD;

	/**
	 * リワードで利用するsharedPreferenceの初期化フラグのキーの元の値
	 */
	public static final String initializeFlgEncKey = "RewardInitializedFlg";
	/**
	 * リワードで利用するsharedPreferenceの初期化フラグのキー
	 * @return SHA-256でハッシュ化したキー
	 */
	public static final String getSharedPrefKeyInitializeFlg() {
		// Hashed again on each call, always to the same value.
		return EncryptionUtils.sha256(initializeFlgEncKey);
	}

	/**
	 * リワードで利用するキャンペーンフラグのキーの元の値
	 */
	public static final String campaignFlgEncKey = "RewardCampaignFlg";
	/**
	 * リワードで利用するキャンペーンフラグのキー
	 * @return SHA-256でハッシュ化したキー
	 */
	public static final String getSharedPrefKeyCampaignFlg() {
		return EncryptionUtils.sha256(campaignFlgEncKey);
	}

	/**
	 * リワードで利用する利用フラグのキーの元の値
	 */
	public static final String useFlgKey = "RewardUseFlg";
	/**
	 * リワードで利用する利用フラグのキー
	 * @return SHA-256でハッシュ化したキー
	 */
	public static final String getSharedPrefKeyUseFlg() {
		// Unlike the other two, the source field lacks the EncKey suffix, but it is hashed the
		// same way.
		return EncryptionUtils.sha256(useFlgKey);
	}
}
