/*
 * Derives the stored UDID from the Google advertising ID and reports it to a
 * ValdelixNetworkHandler. createUdid waits through ValdelixMutex until GoogleAdvertisingId has
 * finished processing. It then fails when Play services are unavailable, stores and reports an
 * empty UDID when ad tracking is limited, or stores the advertising ID. Losing or changing a
 * previously stored ID clears caches, login state and ad-view data and sets the UDID-reset flag.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Objects;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class Udid implements BaseColumns {

	public static void createUdid(final ValdelixNetworkHandler handler) {
		if (ValdelixSettings.getContext() == null) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}

		// check turns true once ID processing ends; onFinish ignores its completed argument, so
		// the branches below run either way.
		ValdelixMutex.WaitFor(null, new ValdelixMutexCheckHandler() { @Override public boolean check() { return !GoogleAdvertisingId.isProcessingAdId(); }

            @Override public void onFinish(boolean completed) {

                if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                    }
                } else {
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
                        if (!TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                            //１度UDIDが取得できた後に広告ID機能を無効化した場合の処理
                            LogUtils.debug("##### udid was changed: " + ValdelixSettings.getUdid() + " => ");
                            ValdelixCache.removeAllCache();
                            ValdelixSettings.clearIsLogin();
                            ValdelixSettings.setIsUdidReset(true);
                            ValdelixAdViewOwn.clearAllData();
                            ValdelixAdViewOwn.removeJsonCache();
                        }
                        ValdelixSettings.setUdid("");
                        if (handler != null) {
                            handler.onSuccess("");
                        }
                        return;
                    }

                    // 広告IDが保持しているUDIDから変更された場合はデータをリセットする
                    String adId = GoogleAdvertisingId.getAdId();
                    if (!TextUtils.isEmpty(adId)) {
                        LogUtils.debug("### get udid from adid. udid=" + adId);
                        String udid = ValdelixSettings.getUdid();
                        // A null stored UDID becomes the marker "NULL" so the comparison and the
                        // equals call below get a non-null string; a first-time ID therefore
                        // always counts as changed and clears login state.
                        if (udid == null) {
                            udid = "NULL";
                        }
                        if (!Objects.equals(adId, udid)) {
                            LogUtils.debug("##### udid was changed: " + udid + " => " + adId);
                            ValdelixCache.removeAllCache();
                            ValdelixSettings.clearIsLogin();
                            ValdelixSettings.setIsUdidReset(true);
                            // Ad-view data is cleared only when the stored UDID is the empty
                            // string, the value the limited-tracking branch above stores.
                            if (!udid.equals("NULL") && ValdelixSettings.getUdid().equals("")) {
                                ValdelixAdViewOwn.clearAllData();
                                ValdelixAdViewOwn.removeJsonCache();
                            }
                        }
                        ValdelixSettings.setUdid(adId);
                        if (handler != null) {
                            handler.onSuccess(adId);
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                }
            }
		});

	}
}
