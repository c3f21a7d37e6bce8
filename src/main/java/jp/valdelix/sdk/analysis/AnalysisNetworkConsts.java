/*
 * Constants for the analysis module: action codes, the SDK type tag, and keys for its stored
 * preferences. Each key getter returns the SHA-256 of its plain constant rather than the constant
 * itself.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class AnalysisNetworkConsts extends ValdelixConstsForSDK {

	// Action定数
	public enum ActionType {
		FIRST_BOOT(1), REGIST_DAU(2), REACH_POINT(3), REGIST_SHOW(4), REGIST_CLICK(
				5), SET_USERID(14), INSTALL_AFTEER_CLICK(25);

		private int code;

		private ActionType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Decimal text of the code, e.g. REACH_POINT gives "3" and INSTALL_AFTEER_CLICK gives
		 * "25".
		 */
		public String getCodeString() {
			return String.valueOf(code);
		}
	}

	public static SdkType sdkType = SdkType.SDK_ANALYSIS;

	public static final String ANALYSIS_SHPREF_KEY_REGIST_DATE = "AnRegistDate";
	/**
	 * The hash is recomputed on each call; stored values must be read and written through these
	 * getters and not the raw constant, or the keys will not match.
	 */
	public static String getSharedPrefKeyRegistDate() {
		return EncryptionUtils.sha256(ANALYSIS_SHPREF_KEY_REGIST_DATE);
	}

	public static final String ANALYSIS_SHPREF_KEY_FIRST_BOOT = "AnFirstBoot";
	public static String getSharedPrefKeyFirstBoot() {
		return EncryptionUtils.sha256(ANALYSIS_SHPREF_KEY_FIRST_BOOT);
	}

	// アプリ起動アトリビューション用
	public final static String KEY_OF_BROWSER_CONVERSION_FIRST = "ValdelixNetwork.BrowserConversionFirst";
	public static String getSharedKeyOfBrowserConversionFirst() {
		return EncryptionUtils.sha256(KEY_OF_BROWSER_CONVERSION_FIRST);
	}

	public final static String KEY_OF_BROWSER_CONVERSION_VERSION = "ValdelixNetwork.BrowserConversionVersion";
	public static String getSharedKeyOfBrowserConversionVersion() {
		return EncryptionUtils.sha256(KEY_OF_BROWSER_CONVERSION_VERSION);
	}

	public final static String KEY_OF_BROWSER_CONVERSION_IDFA = "ValdelixNetwork.BrowserConversionIdfa";
	public static String getSharedKeyOfBrowserConversionIdfa() {
		return EncryptionUtils.sha256(KEY_OF_BROWSER_CONVERSION_IDFA);
	}
	

}
