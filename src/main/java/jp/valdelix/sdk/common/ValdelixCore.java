/*
 * Shared base for the SDK front ends, doing the network and bookkeeping work they have in common.
 * A static registry maps activity request codes to listener containers; handleActivityResult reads
 * the container for a code, removes it, and turns the returned Intent into close or error
 * callbacks. Instance methods are driven by _sdkType, which picks the HTTP client, endpoints,
 * cache keys and preference file. getAdStatus keeps per-ad-model banner status with an expiry in
 * _work. On a cache miss it waits for SDK initialization through ValdelixMutex, logs in, and only
 * then calls getAdInfo. getAppliList caches its result in ValdelixCache.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method in this class assigns _sdkType or _work, so the instance methods that read them depend
 * on a subclass having set both first.
 */
public class ValdelixCore {
	
	/**
	 * Selects the ad view stack, HTTP client, endpoints, cache key prefix and preference file name
	 * for every instance method.
	 */
	protected SdkType _sdkType;
	/**
	 * Holds each ad model's banner display status and expiry date; getAdStatus reads and refreshes
	 * it, and the clear methods reset it.
	 */
	protected ValdelixWorks _work;
	
	public ValdelixWorks getWork() {
		return _work;
	}
	
	/**
	 * Static, so one registry is shared by all instances and SDK types; each request code holds at
	 * most one container.
	 */
	private static SparseArray<ValdelixListenerContainer> requestListenerList = new SparseArray<ValdelixListenerContainer>();

	public static void initialize(final Context context, final String appId,
			final Environment environment,
			final ValdelixNetworkHandler handler) {
		ValdelixCoreInitialize.initialize(context, appId, environment, handler);
	}
	
	/** For Interface adViewListener(int requestCode) **/
	public static void setWebViewListener(int requestCode, ValdelixListenerContainer container) {
		// The container must be non-null because DebugOut is called on it; registering a code
		// again replaces the earlier container.
		container.DebugOut();
		requestListenerList.put(requestCode, container);
	}

	/** For Interface adViewListener(int requestCode) **/
	public static void deleteWebViewListener(int requestCode) {
		requestListenerList.delete(requestCode);
	}

	/** For Interface adViewListener WebViewListener **/
	public static ValdelixWebViewListener getWebViewListener(int requestCode) {
		// Returns null when nothing is registered for the code; otherwise it returns whatever
		// listener the container holds, which may itself be null.
		if (requestListenerList.get(requestCode) == null) {
			return null;
		}
		return requestListenerList.get(requestCode).getwebViewListener();
	}
	
	/** For Interface adAreaViewListener WebViewListener **/
	public static ValdelixWebViewListener2 getWebViewListener2(int requestCode) {
		if (requestListenerList.get(requestCode) == null) {
			return null;
		}
		return requestListenerList.get(requestCode).getwebViewListener2();
	}
	
	/** For Interface ValdelixListenerContainer **/
	public static ValdelixListenerContainer getValdelixListenerContainer(int requestCode) {
		// Returns null when no container is registered for the code.
		return requestListenerList.get(requestCode);
	}
	
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.debug("### handleActivityResult: called");
		
		// All three lookups must happen before deleteWebViewListener, because once the entry is
		// removed every lookup returns null.
		ValdelixListenerContainer valdelixListenerContainer = getValdelixListenerContainer(requestCode);
		ValdelixWebViewListener webViewListener = getWebViewListener(requestCode);
		ValdelixWebViewListener2 webViewListener2 = getWebViewListener2(requestCode);

		// The registration is consumed by this result, so a second result with the same code
		// reaches no listener and only clears the preference entry.
		deleteWebViewListener(requestCode);
		
		// The preference name is built from the code, for example request code 7 gives "opened7",
		// and the entry is removed under that name's encrypted form.
		String targetKey = "opened" + requestCode;
		targetKey = EncryptionUtils.encryptAES128("opened0519", targetKey);
		Utils.removeSharedPreferenceData(targetKey);
		
		// Callbacks fire only for RESULT_OK with a non-null Intent. No extras means a plain close,
		// and extras with ignoreClose true mean no callback at all. Any other extras mean an error
		// close, with errorCode defaulting to VALDELIX_UNEXPECTED_ERROR's value and description
		// defaulting to that error's text.
		if (webViewListener != null) {

			if (data != null && resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras == null) {
					LogUtils.debug("### handleActivityResult: call OnClosed()");
					webViewListener.OnClosed();
				} else if (!extras.getBoolean("ignoreClose", false)) {
					int errorCode = extras.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
					String description = extras.getString("description");
					if (description == null) {
						description = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
					}
					// 提供側にエラーのコールバックあり。
					LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
					webViewListener.OnClosedWithError(errorCode, description);
				}
			}
		}
		
		// The second listener style takes the same branches but is also handed the container. On
		// an error it gets both onClosedWithError and onFailed, the latter with an exception built
		// from the same error code.
		if (webViewListener2 != null) {

			if (data != null && resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras == null) {
					LogUtils.debug("### handleActivityResult: call OnClosed()");
					webViewListener2.onClosed(valdelixListenerContainer);
				} else if (!extras.getBoolean("ignoreClose", false)) {
					int errorCode = extras.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
					String description = extras.getString("description");
					if (description == null) {
						description = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
					}
					// 提供側にエラーのコールバックあり。
					LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
					webViewListener2.onClosedWithError(valdelixListenerContainer, errorCode, description);
					webViewListener2.onFailed(valdelixListenerContainer, errorCode, description, new ValdelixException(ErrorCode.getErrorCode(errorCode)));
				}
			}
		}
	}
	
	public static void CloseAdView(SdkType sdktype, int requestCode) {
		
		// The int form only converts the code to its string key, so 12 looks up the view stored
		// under "12".
		CloseAdView(sdktype, String.valueOf(requestCode));
	}

	public static void CloseAdView(SdkType sdktype, String requestCode) {
		
		// Failures from the stack lookup or from close are logged and swallowed; when no view is
		// found, nothing happens.
		try {
			ValdelixAdViewCore adView = ValdelixAdViewUtils.adViewStackGet(sdktype, requestCode);
		
			if (adView != null) {
				adView.close();
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	protected void getCategoryIdandCountryId(final ValdelixNetworkHandler handler) {
		
		//サポートAndroidバージョンのチェック
		if (!Utils.isSupportedAndroidVersion()) {
			// An unsupported Android version fails through the handler before any request is
			// built.
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appli_id", ValdelixSettings.getAppliId());

		// The anonymous endpoint is the default. It switches to the known endpoint, with the udid
		// added, only when ad tracking is not limited and a non-empty udid exists.
		String apiUrl = ValdelixApiUrl.URL.RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL.getUrl();

		if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			// 「広告ID取得不可」の場合 UDID送信しない
		} else if (!TextUtils.isEmpty(ValdelixSettings.getUdid())) {
			// 「広告ID取得可能」な場合
			// ここではUDIDのみを設定する
			apiUrl = ValdelixApiUrl.URL.RECOMMEND_L3_APP_GET_DETAIL.getUrl();
			params.put("udid", ValdelixSettings.getUdid());
		}
		
		// The UA parameters are added last, so they overwrite any same-named key already in
		// params.
		params.putAll(ValdelixSettings.getUaParamsGET());
		
		client.get(apiUrl, params, new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// Each value is stored as soon as it is read. If "country_code" is missing,
					// the category is already saved when the JSONException reaches onFailure.
					ValdelixSettings.setCategoryId(response.getString("category_id"));
					ValdelixSettings.setNewCountryCode(response.getString("country_code"));
					if (handler != null) {
						handler.onSuccess(response.getString("country_code"));
					}
				} catch (JSONException e) {
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject errorResponse) {
				if (handler != null) {
					handler.onFailure(e);
				}
			}
		});
	}
	
	public boolean isAdViewOpened(Class<? extends ValdelixAdViewCore> type) {

		// Returns true when any view of the given class is on this SDK type's stack.
		ValdelixAdViewCore view = ValdelixAdViewUtils.adViewStackSearch(_sdkType, type);
		
		if (view != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void closeAdArea(final Activity activity, final ViewGroup adViewContainer) {
		
		// Returns silently when the SDK is not initialized or the activity is null; the activity
		// is otherwise unused here.
		if (!Utils.initCheck()) return;
		if (activity == null) return;

		// closeが例外を投げた場合は再検索して閉じ直す
		while (true) {
			// The stack is searched again after a failed close. The loop ends on the first
			// successful close or when no area view remains.
			ValdelixAdViewCore adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);
			if (adView == null) return;
			
			try {
				adView.close();
				return;
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
			}
		}
	}
	
	public void closeInterstitial(final Activity activity) {
		
		if (!Utils.initCheck()) return;
		if (activity == null) return;

		// closeが例外を投げた場合は再検索して閉じ直す
		while (true) {
			// Same retry loop as closeAdArea, but for the interstitial view class.
			ValdelixAdViewCore adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewInterstitial.class);
			if (adView == null) return;
			
			try {
				adView.close();
				return;
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
			}
		}
	}
	
	public void setAdAreaVisible(final Activity activity, final ViewGroup adViewContainer, final boolean visible) {
		
		if (!Utils.initCheck()) return;
		if (activity == null) return;

		// The work is posted to the UI thread because view visibility must change there; the view
		// search runs when the Runnable runs, not at call time.
		activity.runOnUiThread(new Runnable() {
			
			public void run() {

				try {
					ValdelixAdViewCore adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);
					if (adView == null) return;
				
					if (visible) {
						adView.setVisibility(View.VISIBLE);
					} else {
						// GONE rather than INVISIBLE, so the hidden area also gives up its layout
						// space.
						adView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
				}
				
			}
		});
	}

	
	public void waitForLogin(final ValdelixNetworkHandler handler) {

		//Loginの実行をおこなう
		final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			
			// Login counts as successful only when the session reports Boolean true; false or any
			// other object becomes a "Login failed" exception.
			@Override
			public void onSuccess(Object response) {
				// ログインに成功しました。
				if ((response instanceof Boolean) && ((Boolean)response)) {
					if (handler != null) {
						handler.onSuccess(response);
					}
				} else {
					if (handler != null) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// ログインに失敗しました。
				if (handler != null) {
					handler.onFailure(e);
				}
			}
		};

		//ログイン処理の条件判定
		final ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
			
			// Receives the result of check(). True starts a session for _sdkType; false reports
			// VALDELIX_NEED_TO_INITIALIZE.
			@Override
			public void onFinish(boolean checkResult) {
				if (checkResult) {
					// SDK設定を終了、ログイン開始
					new ValdelixSession(_sdkType).startSession(onLoginHandler);
				} else {
					if (handler != null) {
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					}
				}
			}

			@Override
			public boolean check() {

				// SDK設定が終了している状態でログインします
				if (Utils.isSDKInitialized()) {
					return true;
				} else {
					return false;
				}
			}
		};
		
		try {
			// If WaitFor throws, the exception is only logged, and the handler is not notified
			// from here.
			ValdelixMutex.WaitFor(null, mutexCheckHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	public void waitForLogin(final ValdelixNetworkHandler handler, final SdkType sdktype) {

		//Loginの実行をおこなう
		final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			
			// This overload matches the one above except that the session is opened for the
			// sdktype argument instead of _sdkType.
			@Override
			public void onSuccess(Object response) {
				// ログインに成功しました。
				if ((response instanceof Boolean) && ((Boolean)response)) {
					if (handler != null) {
						handler.onSuccess(response);
					}
				} else {
					if (handler != null) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// ログインに失敗しました。
				if (handler != null) {
					handler.onFailure(e);
				}
			}
		};

		//ログイン処理の条件判定
		final ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
			
			@Override
			public void onFinish(boolean checkResult) {
				// The session type comes from the sdktype parameter.
				if (checkResult) {
					// SDK設定を終了、ログイン開始
					new ValdelixSession(sdktype).startSession(onLoginHandler);
				} else {
					if (handler != null) {
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					}
				}
			}

			@Override
			public boolean check() {

				// SDK設定が終了している状態でログインします
				if (Utils.isSDKInitialized()) {
					return true;
				} else {
					return false;
				}
			}
		};
		
		try {
			ValdelixMutex.WaitFor(null, mutexCheckHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
	
	
	/**
	 * Get ad status by AdModel
	 * 
	 * @param adModel ad type
	 * @param handler result callback
	 */
	public void getAdStatus(final AdModel adModel, final ValdelixNetworkHandler handler) {
		
		//サポートAndroidバージョンのチェック
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		if (adModel == null) {
			LogUtils.debug("getAdStatus: adModel is null.");
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			return;
		}

		LogUtils.debug("getAdStatus: adModel = " + adModel.getClass().getName() + "/" + adModel.getAdModelString());

		int adModelValue = adModel.getValue();
		
		// A null udid makes canUseAdStatusCache reset this model's cache and return false. The
		// caller then gets BANNER_DISPLAY_OFF's value right away, without a network call.
		if (!canUseAdStatusCache(adModelValue)) {
			if (handler != null) {
				handler.onSuccess(ValdelixConsts.BannerDisplayFlg.BANNER_DISPLAY_OFF.getValue());
			}
			return;
		}

		LogUtils.debug("##### _work=" + _work);
		LogUtils.debug("##### getBannerExpireDateTime=" + _work.getBannerExpireDateTime(adModelValue));
		
		//有効期限を確認する
		if (_work.getBannerExpireDateTime(adModelValue) == null
				|| ! new Date(System.currentTimeMillis()).before(_work.getBannerExpireDateTime(adModelValue))) {

			// Reached when no expiry is stored or the current time is not before it, so a request
			// made exactly at the expiry instant also refetches.
			LogUtils.d("getBannerInfo", " ###### banner no cache #####");

			final ValdelixNetworkHandler bannerInfoHandler = new ValdelixNetworkHandler() {

				@Override
				public void onSuccess(Object response) {

					JSONObject info = null;

					if (!(response instanceof JSONObject)) {

						if (handler != null) {
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_INVALID_CONTENTS_SERVER_STATUS));
						}
						return;

					} else if (response instanceof JSONObject) {

						try {

							//バナー表示ON/OFFの取得
							info = ((JSONObject) response).getJSONObject("info");
							// "expire" is a number of seconds. For example, "3600" sets the expiry
							// to now plus 3,600,000 ms, one hour later. A non-numeric "expire" or
							// "status" throws NumberFormatException, which the generic catch turns
							// into onFailure.
							int validTimeSpec  = Integer.parseInt((info.getString("expire")));
							int adModelValue = adModel.getValue();
							_work.setBannerExpireDateTime(
									adModelValue,
									new Date(System.currentTimeMillis() + (validTimeSpec * 1000)));
							_work.setBannerDisplayStatus(
									adModelValue,
									Integer.parseInt(info.getString("status")));

							// The freshly stored status is read back from _work, so the caller
							// gets the same value later cache hits will return.
							handler.onSuccess(_work.getBannerDisplayStatus(adModelValue));
							return;

						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (handler != null ){
								handler.onFailure(e);
							}
							return;
						} catch (Exception e) {
							LogUtils.printStackTrace(e);
							if (handler != null) {
								handler.onFailure(e);
							}
							return;
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			};
			
			// Order matters: login must complete through waitForLogin before getAdInfo sends the
			// status request.
			ValdelixNetworkHandler callback = new ValdelixNetworkHandler() {
				public void onSuccess(Object response) {
					getAdInfo(adModel, bannerInfoHandler);
				}
				public void onFailure(Throwable failure) {
					if (handler != null) {
						handler.onFailure(failure);
					}
				}
			};
			waitForLogin(callback);
			
		} else {
			// A valid cache entry answers from _work without waiting for login or using the
			// network.
			LogUtils.d("getBannerInfo", "##### banner on cache ##### " + _work.getBannerExpireDateTime(adModelValue));
			if (handler != null) {
				handler.onSuccess(_work.getBannerDisplayStatus(adModelValue));
			}
		}
	}

	/** ネットワークを使用して広告の状態を取得します */
	private void getAdInfo(final AdModel adModel, final ValdelixNetworkHandler handler) {
		
		String getUrl = null;
		AdModel requestAdModel = adModel;

		//広告種別判定
		if (_sdkType == SdkType.SDK_REWARD) {

			//リワードの有効チェック
			String rewardFlgStr = Utils.getSharedPreferenceDataString(SdkType.SDK_REWARD, RewardNetworkConsts.getSharedPrefKeyUseFlg());
			// The reward flag is read from shared preferences. A null value or "0" blocks the
			// request; any other value lets it through.
			if (rewardFlgStr == null || rewardFlgStr.equals("0") ) {
				//リワード無効
				if (handler != null) {
					handler.onFailure(new ValdelixException("reward can not used"));
				}
				return;
			}
			
			//ad_modelはリワードの場合抜きで送信させる
			getUrl = ValdelixApiUrl.URL.REWARD_R10_APP_BANNER_STATUS.getUrl();
			// Clearing requestAdModel keeps the ad_model parameter out of reward requests.
			requestAdModel = null;
			
		} else if (_sdkType == SdkType.SDK_RECOMMEND) {
			// The initial URL is overwritten in every branch. The known endpoint is chosen only
			// when tracking is not limited and the udid is non-empty.
			String apiUrl = ValdelixApiUrl.URL.RECOMMEND_L4_APP_GET_BANNER_STATUS.getUrl();

			if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
				apiUrl = ValdelixApiUrl.URL.RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS.getUrl();
			} else if (! TextUtils.isEmpty(ValdelixSettings.getUdid())) {
				apiUrl = ValdelixApiUrl.URL.RECOMMEND_L4_APP_GET_BANNER_STATUS.getUrl();
			} else {
				apiUrl = ValdelixApiUrl.URL.RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS.getUrl();
			}
			getUrl = apiUrl;
		}

		// Any SDK type other than reward or recommend leaves getUrl null and ends in "SDK type
		// mismatch".
		if (getUrl != null) {

			HashMap<String, String> params = new HashMap<String, String>();
			ValdelixHttpClient client = getHttpClient();
			if (requestAdModel != null) {
				params.put("ad_model", requestAdModel.getAdModelString());
			}
			params.putAll(ValdelixSettings.getUaParamsGET());

			client.get(getUrl, params, new ValdelixHttpJsonResponseHandler() {

				@Override
				protected void onSuccess(JSONObject response) {

					try {
						
						//バナー表示ON/OFFの取得
						if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
							if (handler != null) {
								handler.onSuccess(response);
							}
						}else if("parameter_error".equals(response.getString("kind"))){
							if (handler != null) {
								handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
							}
						}
						else {
							if (handler != null) {
								handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						}
					} catch (JSONException e) {
						LogUtils.printStackTrace(e);
						if (handler != null) {
							handler.onFailure(e);
						}
					}
				}

				@Override
				protected void onFailure(Throwable e, JSONObject errorResponse) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			});

		} else {
			if (handler != null) {
				handler.onFailure(new ValdelixException("SDK type mismatch"));
			}
		}
	}
	
	/**
	 * Clear ad status cache.
	 */
	public void clearAdStatusCache() {
		// Clears every ad model at once, so the next getAdStatus for any model refetches, provided
		// a udid is set.
		_work.clearBannerDisplayStatus();
		_work.clearBannerExpireDateTime();
	}
	
	/**
	 * Clear ad status cache by AdModel.
	 */
	public void clearAdStatusCache(AdModel adModel) {

		// Resets one model to BANNER_DISPLAY_OFF with a null expiry, which forces a refetch on
		// that model's next getAdStatus.
		int adModelValue = adModel.getValue();
		_work.setBannerDisplayStatus(adModelValue, ValdelixConsts.BannerDisplayFlg.BANNER_DISPLAY_OFF.getValue());
		_work.setBannerExpireDateTime(adModelValue, null);
	}
	
	/** 広告ステータスのキャッシュが使用可能か判定します */
	public boolean canUseAdStatusCache(int adModelValue) {
		
		// Only a null udid disables the cache; an empty string still returns true.
		if (ValdelixSettings.getUdid() == null) {

			// UDID が取得できていない場合は毎回信頼できる状態をダウンロードするためキャッシュを使用しない
			_work.setBannerDisplayStatus(adModelValue, ValdelixConsts.BannerDisplayFlg.BANNER_DISPLAY_OFF.getValue());
			_work.setBannerExpireDateTime(adModelValue, null);
			return false;
		}
		return true;
	}

	/** Appli一覧を取得 */
	public void getAppliList(final ValdelixNetworkHandler handler) {
		
		// The key is the SDK type name plus "_R7", the same key that a successful fetch fills
		// below; a cached list is returned without any request.
		JSONArray list = (JSONArray) ValdelixCache.getCache(_sdkType.getTypeName() + "_R7");
		if (list != null) {
			LogUtils.debug("=== get Appli list (" + _sdkType.getTypeName() + ") : cached");
			if (handler != null) {
				handler.onSuccess(list);
			}
			return;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		String apiUrl = null;
		// Reward always uses its own index endpoint. Recommend uses the ad ID index only for a
		// known user, and otherwise the detail endpoint with add_package_flg and appli_id.
		if (_sdkType == SdkType.SDK_REWARD) {
			apiUrl = ValdelixApiUrl.URL.REWARD_R7_APP_APPLIID_INDEX.getUrl();
		} else if (_sdkType == SdkType.SDK_RECOMMEND) {
			if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
				// 「広告ID取得不可」の場合
				apiUrl = ValdelixApiUrl.URL.RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL.getUrl();
				params.put("add_package_flg", "1");
				params.put("appli_id", ValdelixSettings.getAppliId());
			} else if (! TextUtils.isEmpty(ValdelixSettings.getUdid())) {
				// 「広告ID取得可能」な場合
				apiUrl = ValdelixApiUrl.URL.RECOMMEND_L7_APP_ADID_INDEX.getUrl();
			} else {
				// 広告IDが取得できていない時
				apiUrl = ValdelixApiUrl.URL.RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL.getUrl();
				params.put("add_package_flg", "1");
				params.put("appli_id", ValdelixSettings.getAppliId());
			}
		}
		// Reached only for SDK types other than reward or recommend.
		if (apiUrl == null) {
			if (handler != null) {
				handler.onFailure(new ValdelixException("SDK type mismatch"));
			}
			return;
		}
		LogUtils.debug(">>> get Appli list (" + _sdkType.getTypeName() + ")");
		ValdelixHttpClient client = getHttpClient();
		params.putAll(ValdelixSettings.getUaParamsGET());

		client.get(apiUrl, params, new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// A response without "list" throws JSONException, so nothing is cached and the
					// handler gets the failure.
					final JSONArray listData = response.getJSONArray("list");
					LogUtils.debug("<<< get Appli list (" + _sdkType.getTypeName() + ")");
					ValdelixCache.setCache(_sdkType.getTypeName() + "_R7", listData);
					if (handler != null) {
						handler.onSuccess(listData);
					}
				} catch (JSONException e) {
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject errorResponse) {
				if (handler != null) {
					handler.onFailure(e);
				}
			}
		});
	}

	/** Ad tracking allowed and a udid known: the rule that picks a known (not U) endpoint. */
	protected static boolean isKnownUser() {
		// This is the same condition that getAdInfo and getAppliList check inline when choosing
		// between known and anonymous endpoints.
		return !GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid());
	}

	/** Hands on a response whose status is true with error_code "100000000"; else a failure. */
	protected static ValdelixHttpJsonResponseHandler checkedResponse(final String tag, final ValdelixNetworkHandler handler) {
		return new ValdelixHttpJsonResponseHandler() {
			protected void onSuccess(JSONObject json) {
				LogUtils.debug("<<< " + tag + " " + json);
				if (handler == null) {
					return;
				}
				// Unlike getAdInfo, this uses opt accessors, so missing keys never throw. A
				// missing status reads as false, and a missing kind reads as "", which leads to
				// VALDELIX_UNEXPECTED_ERROR. With a null handler the response is only logged.
				if (json.optBoolean("status") && "100000000".equals(json.optString("error_code", ""))) {
					handler.onSuccess(json);
				} else if ("parameter_error".equals(json.optString("kind", ""))) {
					handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
				} else {
					handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
				}
			}

			protected void onFailure(Throwable error, JSONObject json) {
				LogUtils.printStackTrace(error);
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};
	}

	/** 該当SDK種別用のValdelixHttpClientを返します */
	protected ValdelixHttpClient getHttpClient() {
		return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
	}

	/** 該当のアプリがインストールされているか検索します */
	public boolean isInstalledAppli(String checkPackage) {
		return Utils.isInstalledAppli(checkPackage);
	}
	
	/** SDK種別ごとのSharedPreferencesを返します */
	public SharedPreferences getSharedPreferences(Context context) {
		// The preference file is named type name, dot, package name; for type T and package P that
		// is "T.P". This keeps each SDK type's data in its own private file.
		return context.getSharedPreferences(_sdkType.getTypeName() + "." + context.getPackageName(), Context.MODE_PRIVATE);
	}
}
