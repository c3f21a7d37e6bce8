/*
 * Runs a login session against the server, kept separately for each SdkType. startSession waits on
 * a shared static lock until no login is in flight. Then, if ad tracking is not limited and a udid
 * is stored, it asks the server through checkLoginStatus whether the session is still live, and a
 * negative answer leads into startLogin, which posts parameters built by makeLoginParams. The
 * static loginInProcess flag is shared by all instances and both SDK types: it is set when a login
 * request is sent, cleared when its response arrives, and polled by the mutex check callbacks so
 * only one login is sent at a time.
 */
package jp.valdelix.sdk.common.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApplilinkのSessionクラス.<br>
 * アプリ起動時の呼び出し (start) と、現在ログイン中なのかのチェック (check) を担う.
 *
 */
public class ValdelixSession {
	/**
	 * Passed as the key to EncryptionUtils.decryptAES128ECB in makeLoginParams.
	 */
	private static final String lsk = "<LSK_KEY_PLACEHOLDER>";

	/**
	 * Empty class whose single instance is the lock object handed to ValdelixMutex.WaitFor by both
	 * startSession and startLogin.
	 */
	private static class Locker {
	}

	/**
	 * Static, so sessions of every SDK type wait on the same lock.
	 */
	private static final Locker loginLocker = new Locker();

	/**
	 * Picks the login and check URLs and the key under which ValdelixSettings stores the login
	 * flag.
	 */
	private final SdkType _sdkType;
	/**
	 * Set true just before a login POST and false in either response callback or when the type has
	 * no login URL; both check() methods return its negation.
	 */
	private static boolean loginInProcess = false;

	public ValdelixSession(SdkType type) {
		_sdkType = type;
	}

	/**
	 * セッション開始
	 */
	public void startSession(final ValdelixNetworkHandler handler) {
		LogUtils.debug("########## startSession called. ##########");

		// ログイン処理後のハンドラ
		final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(final Object object) {
				LogUtils.debug("########## session start successful. ##########");

				// ログイン済みに更新
				ValdelixSettings.setIsLogin(_sdkType, true);

				// 既存の処理を続行
				if (null != handler) {
					handler.onSuccess(object);
				}
			}

			@Override
			public void onFailure(final Throwable error) {
				LogUtils.debug(error.getMessage());

				// ログイン失敗としてマーク
				ValdelixSettings.setIsLogin(_sdkType, false);

				if (null != handler) {
					handler.onFailure(error);
				}
			}
		};

		// ログインチェック処理後のハンドラ
		final ValdelixNetworkHandler checkLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(final Object response) {
				// Only a Boolean true counts as a live session; false, null or any other object
				// type falls through to a fresh login.
				if (null != response && ((response instanceof Boolean) && true == ((Boolean) response))) {
					LogUtils.debug("########## session already started. ##########");

					ValdelixSettings.setIsLogin(_sdkType, true);

					if (null != handler) {
						handler.onSuccess(response);
					}
				} else {
					LogUtils.debug("########## no session found. create new session ##########");

					// セッションが存在しない、もしくはログインしていないのでログイン処理をし、
					// ログイン処理後の処理にloginHandlerを使う
					ValdelixSettings.setIsLogin(_sdkType, false);
					// The caller's handler is reached later through loginHandler, so it receives
					// the login result rather than this check's.
					startLogin(loginHandler);
				}
			}

			@Override
			public void onFailure(final Throwable error) {
				// A failed check does not fall back to a login, and the stored flag is left
				// unchanged.
				LogUtils.debug("########## session check failed. ##########");

				if (null != handler) {
					handler.onFailure(error);
				}
			}
		};

		// Mutexのチェックハンドラ
		final ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
			@Override
			public void onFinish(final boolean completed) {
				// With limited ad tracking or no udid, the caller gets success with true although
				// no check or login ran.
				if (
				!GoogleAdvertisingId.isLimitAdTrackingEnabled()
				&& !TextUtils.isEmpty(ValdelixSettings.getUdid())
				) {
					// udid が取得できているのでログインチェックをする
					ValdelixSession.this.checkLoginStatus(checkLoginHandler);
				}else{
					// udid が取得できていないのでログインチェックせずに、普通に処理を続行する
					if (null != handler) {
						handler.onSuccess(true);
					}
				}
			}

			@Override
			public boolean check() {
				return !ValdelixSession.IsLoginProcess();
			}
		};

		// This waits until no login is running. The completed flag passed to onFinish is ignored, so
		// the steps still run after a timeout.
		ValdelixMutex.WaitFor(loginLocker, mutexCheckHandler);
	}

	/**
	 * セッションが続いているかどうかの確認
	 */
	protected void checkLoginStatus(final ValdelixNetworkHandler handler) {
		// Fetched before the early returns below, even when no request follows.
		final ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance((_sdkType));

		// Only a null udid is rejected here; an empty one passes on.
		if (null == ValdelixSettings.getUdid()) {
			if (null != handler) {
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}

		// The user id is required only for the reward type; the recommend type skips this.
		if (_sdkType == SdkType.SDK_REWARD) {
			if (TextUtils.isEmpty(ValdelixSettings.getUserId())) {
				if (null != handler) {
					handler.onFailure(new ValdelixException("userid required for reward login"));
				}
				return;

			}
		}

		// ログインされたかどうかのフラグをチェック
		if (!ValdelixSettings.isLogin(_sdkType)) {
			if (null != handler) {
				handler.onSuccess(false);
			}
			return;
		}

		// ログイン状態をチェックする
		String requestUrl = null;
		if (_sdkType == SdkType.SDK_REWARD) {
			requestUrl = ValdelixApiUrl.URL.REWARD_RA3_LOGIN_CHECK.getUrl();
		} else if (_sdkType == SdkType.SDK_RECOMMEND) {
			requestUrl = ValdelixApiUrl.URL.RECOMMEND_LA2_LOGIN_CHECK.getUrl();
		}

		// Any SdkType other than the two above leaves the URL null.
		if (null == requestUrl) {
			if (null != handler) {
				handler.onFailure(new ValdelixException("SDK type mismatch"));
			}
			return;
		}

		client.get(requestUrl, null, new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					LogUtils.debug(response.toString(4));
					// For example, {"status":true,"login_status":false} gives false, and
					// {"status":false} gives false without reading login_status; a missing or
					// non-boolean key throws and is reported through onFailure below.
					if (response.getBoolean("status") == true) {

						if (response.getBoolean("login_status") == true) {
							// Already logged in
							if (null != handler) {
								handler.onSuccess(true);
							}
						} else {
							// Not logged in
							if (null != handler) {
								handler.onSuccess(false);
							}
						}
					} else {
						// Is status failure, start login part
						if (null != handler) {
							handler.onSuccess(false);
						}
					}
				} catch (Exception e) {
					// Parse failure
					if (null != handler) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject errorResponse) {
				// Failure in HTTP
				if (null != handler) {
					handler.onFailure(error);
				}
			}
		});
	}

	private static void SetLoginProcess(boolean b){
		ValdelixSession.loginInProcess = b;
	}

	private static boolean IsLoginProcess(){
		return ValdelixSession.loginInProcess;
	}

	/**
	 * Fails at once if no udid is stored; otherwise waits for the shared lock, marks a login as in
	 * progress and posts the login parameters.
	 */
	public void startLogin(final ValdelixNetworkHandler handler) {
		final ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject response) {

				// Cleared before parsing, so a JSON error still releases waiting callers.
				ValdelixSession.SetLoginProcess(false);

				try {
					// Success needs both status true and error_code "100000000"; if status is true
					// but error_code is missing, getString throws and the catch reports failure.
					if (
					response.getBoolean("status") == true
					&& "100000000".equals(response.getString("error_code"))
					) {
						// The flag is set here and again by startSession's loginHandler.
						ValdelixSettings.setIsLogin(_sdkType, true);

						LogUtils.debug("<<<<< login completed (" + _sdkType.getTypeName() + ")");
						handler.onSuccess(true);
					} else if ("202403001".equals(response.getString("error_code"))) {
						LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");

						handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
					} else if ("parameter_error".equals(response.getString("kind"))) {
						LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");

						handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
					} else {
						LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
						handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject errorResponse) {
				ValdelixSession.SetLoginProcess(false);
				handler.onFailure(error);
			}
		};

		final ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
			@Override
			public void onFinish(final boolean completed) {
				LogUtils.debug(">>>>> start login (" + _sdkType.getTypeName() + ")");
				// Raised before the URL is chosen; the unknown-type branch clears it again so
				// later waiters are not blocked.
				ValdelixSession.SetLoginProcess(true);

				String requestUrl = null;
				if (_sdkType == SdkType.SDK_REWARD) {
					requestUrl = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
				} else if (_sdkType == SdkType.SDK_RECOMMEND) {
					requestUrl = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
				} else {
					LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
					ValdelixNetworkHandler.sendFailure(handler, "SDK type mismatch");
					ValdelixSession.SetLoginProcess(false);
					return;
				}


				final String udid = ValdelixSettings.getUdid();
				final String userId = ValdelixSettings.getUserId();
				// returnUrl is null here, so no rturl entry is sent.
				HashMap<String, String> params = makeLoginParams(_sdkType, udid, userId, null);

				// HTTPの処理
				ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType).post(requestUrl, params, responseHandler);
			}

			@Override
			public boolean check() {
				return !ValdelixSession.IsLoginProcess();
			}
		};

		// Unlike checkLoginStatus, this calls handler without a null check, so callers must pass
		// one.
		if (null == ValdelixSettings.getUdid()) {
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}

		ValdelixMutex.WaitFor(loginLocker, mutexCheckHandler);
	}

	/**
	 * ログインの時に使うパラメータのマップを作成する.
	 */
	public static HashMap<String, String> makeLoginParams(SdkType type,
			String udid, String userId, String returnUrl) {
		HashMap<String, String> params = new HashMap<String, String>();

		// For the recommend type the test reads the stored udid, not the udid argument; an empty
		// stored udid leaves the udid entry out.
		if (
		type == SdkType.SDK_REWARD
		|| (
		!GoogleAdvertisingId.isLimitAdTrackingEnabled()
		&& !TextUtils.isEmpty(ValdelixSettings.getUdid())
		)
		) {
			params.put("udid", udid);
		}

		if (userId != null) {
			params.put("user_id", userId);
		}

		if (returnUrl != null) {
			params.put("rturl", returnUrl);
		}

		// RWDの場合のみ signature を付ける
		if (type == SdkType.SDK_REWARD) {
			// Only the UA POST parameters are signed; udid, user_id and rturl are not part of the
			// signed text.
			final List<Map.Entry<String, String>> entryList = new ArrayList<Entry<String, String>>(ValdelixSettings.getUaParamsPOST().entrySet());
			// The signing key is not stored directly. It is decrypted from this fixed hex string
			// using lsk, and it is only ever used after rot13, as the tail of the signed text. When
			// it cannot be decrypted (null), the login goes on without a signature.
			final String key = EncryptionUtils.decryptAES128ECB(lsk, "0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132");

			// パラメータを "key=value" の順でソートする.
			Collections.sort(entryList, new Comparator<Map.Entry<String, String>>() {
				@Override
				public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
					// Sorting compares whole "key=value" strings, so entries a=2 and a1=1 order as
					// a1=1 before a=2, since '1' sorts before '='.
					String entry1String = lhs.getKey() + "=" + lhs.getValue();
					String entry2String = rhs.getKey() + "=" + rhs.getValue();
					return entry1String.compareTo(entry2String);
				}
			});

			// signatureは送信するパラメータをソートした後のもの.
			StringBuilder sb = new StringBuilder();
			// Every pair ends with "&", so for {b=2, a=1} the text is "a=1&b=2&" and the rot13 key
			// follows the trailing ampersand.
			for (Entry<String, String> e : entryList) {
				sb.append(e.getKey());
				sb.append("=");
				sb.append(e.getValue());
				sb.append("&");
			}
			// The key is appended only after all pairs, so it never takes part in the sort.
			if (key != null) {
				sb.append(EncryptionUtils.rot13(key));
				params.put("signature", Utils.getHashSHA256(sb.toString()));
			}

		}

		// Merged last, so a UA entry named udid, user_id, rturl or signature overwrites the value
		// set above.
		params.putAll(ValdelixSettings.getUaParamsPOST());

		return params;
	}

}
