/*
 * Public static entry point for the recommend ad SDK. Each method wraps the caller's listener in a
 * ValdelixListenerContainer or takes a network handler, runs the gate checks in Utils, and
 * forwards the call to one shared RecommendNetworkCore held in a static field. Area, interstitial,
 * video and own-ad touch methods first call Utils.isSupportedAndroidVersion and then
 * Utils.initCheck; list and screen openers use only initCheck. When either check fails, the method
 * returns without reaching the core. The close methods call both the web and the native close on
 * the core.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * レコメンド表示クラス
 * 
 */
public class RecommendNetwork implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Eager singleton; every public method here is static and works through coreInstance, so
	 * getInstance only hands out this one object.
	 */
	private final static RecommendNetwork instance = new RecommendNetwork();
	/**
	 * Single core shared by every static method below, so any state it keeps is process-wide;
	 * being static, it is also not part of this class's serialized form.
	 */
	private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

	public static RecommendNetwork getInstance() {
		return instance;
	}

	/**
	 * Private so the static field above is the only instance created through code.
	 */
	private RecommendNetwork() {
	}


	/**
	 * 指定した掲載枠IDに対する広告リストを表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adId 掲載枠ID
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	@Deprecated
	public static void openAppList(Activity act, String adId, ValdelixWebViewListener webViewListener) {
		// appId and adModel are left null in the container; the LIST model and a fixed MIDDLE
		// alignment are passed straight to the core instead.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, adId, webViewListener);
		// On false the method returns before the core is touched; no Android version check is made
		// for list screens.
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.openAdScreen(act, AdModel.LIST, adId, ValdelixConsts.AdVerticalAlign.MIDDLE, listenerContainer);
	}

	/**
	 * 指定した掲載枠IDに対する広告リストを表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adId 掲載枠ID
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openAppList(Activity act, String adId, ValdelixWebViewListener3 webViewListener) {
		// Same flow as the deprecated overload; only the listener type differs, which selects a
		// different container constructor.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, adId, webViewListener);
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.openAdScreen(act, AdModel.LIST, adId, ValdelixConsts.AdVerticalAlign.MIDDLE, listenerContainer);
	}

	/**
	 * 広告画面を開きます。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adModel ValdelixConstsの列挙型の広告タイプ
	 * @param adId 掲載枠ID
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openAdScreen(Activity act, AdModel adModel, String adId, ValdelixWebViewListener webViewListener) {
		// Unlike openAppList, the caller's adModel is stored in the container as well as passed to
		// the core.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, adModel, adId, webViewListener);
		// Uses the two-argument initCheck with a null first argument, the same form as the appId
		// overload below.
		if(!Utils.initCheck(null, listenerContainer)) {
			return;
		}
		coreInstance.openAdScreen(act, adModel, adId, ValdelixConsts.AdVerticalAlign.MIDDLE, listenerContainer);
	}

	/**
	 * 広告画面を開きます。
	 * 
	 * @param act 広告を表示するActivity
	 * @param appId 広告データ共通化対象ID
	 * @param adModel ValdelixConstsの列挙型の広告タイプ
	 * @param adId 掲載枠ID
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openAdScreen(Activity act, String appId, AdModel adModel, String adId, ValdelixWebViewListener2 webViewListener) {
		// appId is carried only inside the container; the core call itself receives no appId.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(appId, adModel, adId, webViewListener);
		if(!Utils.initCheck(null, listenerContainer)) {
			return;
		}
		coreInstance.openAdScreen(act, adModel, adId, ValdelixConsts.AdVerticalAlign.MIDDLE, listenerContainer);
	}

	/**
	 * 指定した掲載枠IDに対するレコメンド広告を画面上に表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adAreaView 広告表示するView
	 * @param adSize 広告サイズ
	 * @param adId 掲載枠ID
	 * @param align 広告の縦方向の位置 {@link ValdelixConsts.AdVerticalAlign} }
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	@Deprecated
	public static void openAdArea(Activity act, ViewGroup adAreaView, Rect adSize, AdModel adModel, String adId, AdVerticalAlign align, ValdelixWebViewListener webViewListener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, adModel, adId, webViewListener);
		// The version check runs first and does not receive the container, so on an unsupported
		// Android version the method returns before initCheck ever sees the listener.
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		// adAreaView, adSize and align are forwarded unchanged, with no null or range checks at
		// this level.
		coreInstance.openAdAreaNative(act, adAreaView, adSize, adModel, adId, align, listenerContainer);
	}

	/**
	 * 指定した掲載枠IDに対するレコメンド広告を画面上に表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adAreaView 広告表示するView
	 * @param appId 広告データ共通化対象ID
	 * @param adSize 広告サイズ
	 * @param adId 掲載枠ID
	 * @param align 広告の縦方向の位置 {@link ValdelixConsts.AdVerticalAlign} }
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openAdArea(Activity act, ViewGroup adAreaView, String appId, Rect adSize, AdModel adModel, String adId, AdVerticalAlign align, ValdelixWebViewListener2 webViewListener) {
		// appId goes only into the container, as in openAdScreen; the core call is identical to
		// the deprecated overload.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(appId, adModel, adId, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.openAdAreaNative(act, adAreaView, adSize, adModel, adId, align, listenerContainer);
	}

	/**
	 * 画面上に表示されている掲載枠IDの広告を閉じます
	 * @param act
	 * @param adAreaView
	 */
	public static void closeAdArea(Activity act, ViewGroup adAreaView) {
		// No listener or handler exists here, so the argument-less form of initCheck is used.
		if(!Utils.initCheck()) {
			return;
		}
		// Both closeAdArea and closeAdAreaNative are called, in this order; the native close takes
		// neither the activity nor the view.
		coreInstance.closeAdArea(act, adAreaView);
		coreInstance.closeAdAreaNative();
	}

	/**
	 * 画面上に表示されている掲載枠IDの広告の表示有無を設定します
	 * @param act
	 * @param adAreaView
	 */
	public static void setAdAreaVisible(Activity act, ViewGroup adAreaView, boolean visible) {
		if(!Utils.initCheck()) {
			return;
		}
		// Only the non-native path is called here, unlike closeAdArea, which also calls the native
		// close.
		coreInstance.setAdAreaVisible(act, adAreaView, visible);
	}

	/**
	 * 指定した掲載枠IDに対する広告をインタースティシャルで表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adId 掲載枠ID
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	@Deprecated
	public static void openInterstitial(Activity act, String adId, ValdelixWebViewListener webViewListener) {
		// The overloads without a position pass a null position, zero horizontal padding and a
		// null alignment to the same core method as the positioned overload.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, adId, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.openInterstitialNative(act, adId, null, 0, null, listenerContainer);
	}

	/**
	 * 指定した掲載枠IDに対する広告をインタースティシャルで表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adId 掲載枠ID
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openInterstitial(Activity act, String adId, ValdelixWebViewListener2 webViewListener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, adId, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.openInterstitialNative(act, adId, null, 0, null, listenerContainer);
	}

	/**
	 * 指定した掲載枠IDに対する広告をインタースティシャルで表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adId 掲載枠ID 
	 * @param position 広告の位置
	 * @param verticalAlign 広告の縦方向の位置 {@link ValdelixConsts.AdVerticalAlign}
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openInterstitial(Activity act, String adId, Point position, int horizontalPadding, AdVerticalAlign verticalAlign, ValdelixWebViewListener2 webViewListener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, adId, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		// position, horizontalPadding and verticalAlign are passed as given; nothing here checks
		// them for null or range.
		coreInstance.openInterstitialNative(act, adId, position, horizontalPadding, verticalAlign, listenerContainer);
	}

	/**
	 * 指定した掲載枠IDに対する動画広告をインタースティシャルで表示します。
	 * 
	 * @param act 広告を表示するActivity
	 * @param adId 掲載枠ID
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openInterstitialMovie(Activity act, String adId, ValdelixWebViewListener2 webViewListener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, adId, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		// Movie interstitials go to a separate core method that takes no position or alignment.
		coreInstance.openInterstitialMovieNative(act, adId, listenerContainer);
	}

	public static void closeInterstitial(Activity act) {
		// Logs before the init check, so the message appears even when the check then fails.
		LogUtils.debug("### closeInterstitial");
		if(!Utils.initCheck()) {
			return;
		}
		// Closes the web interstitial first and then the native one, in the same order as
		// closeAdArea.
		coreInstance.closeInterstitial(act);
		coreInstance.closeInterstitialNative();
	}

	/**
	 * アプリリストの広告ステータスを取得し、handlerに通知します。
	 * @param handler
	 */
	public static void getAppListStatus(ValdelixNetworkHandler handler) {
		// initCheck runs here and again inside getAdStatus, so the handler passes the same check
		// twice before the LIST status request reaches the core.
		if(!Utils.initCheck(handler)) {
			return;
		}
		getAdStatus(AdModel.LIST, handler);
	}

	/**
	 * 指定した広告タイプの広告ステータスを取得し、handlerに通知します。
	 * @param adModel
	 * @param handler
	 */
	public static void getAdStatus(AdModel adModel, ValdelixNetworkHandler handler) {
		if(!Utils.initCheck(handler)) {
			return;
		}
		coreInstance.getAdStatus(adModel, handler);
	}

	/**
	 * adstatusのキャッシュを削除します。
	 */
	public static void clearAdStatusCache() {
		if(!Utils.initCheck()) {
			return;
		}
		coreInstance.clearAdStatusCache();
	}

	/**
	 * 対象パッケージが端末にインストールされているか確認します。
	 * @param packageName インストール有無を判断したいパッケージ名
	 * @return インストール済みの場合true
	 */
	public static boolean isInstalledAppli(String packageName) {
		// Returns false when the check fails, so a false result does not tell an uninitialized SDK
		// apart from a package that is not installed.
		if(!Utils.initCheck()) {
			return false;
		}
		return coreInstance.isInstalledAppli(packageName);
	}

	/**
	 * レコメンド広告の未読件数を取得します
	 * @param adModel
	 * @param adId
	 * @param handler
	 */
	public static void getUnreadCount(AdModel adModel, String adId, ValdelixNetworkHandler handler) {
		if(!Utils.initCheck(handler)) {
			return;
		}
		coreInstance.getUnreadCount(adModel, adId, handler);
	}

	public static void makeNativeAdDataCache(ValdelixNetworkHandler handler) {
		// The handler is used only for this check; the core call takes no handler, so nothing here
		// passes the cache result back to it.
		if(!Utils.initCheck(handler)) {
			return;
		}
		coreInstance.makeNativeAdDataCache();
	}

	/**
	 * Holder for two integer values; the package-private constructor means only code in this
	 * package creates instances, and both values start at 0 until the setters change them.
	 */
	public static class AdDisplayStatus {
		private int banner_display_status = 0;
		private int unread_count = 0;
		AdDisplayStatus() {
		}
		public int getBannerDisplayStatus() {
			return banner_display_status;
		}
		public void setBannerDisplayStatus(int banner_display_status) {
			this.banner_display_status = banner_display_status;
		}
		public int getUnreadCount() {
			return unread_count;
		}
		public void setUnreadCount(int unread_count) {
			this.unread_count = unread_count;
		}
	}

	/**
	 * 指定した掲載枠IDの広告表示状況などの情報を取得します。
	 * 
	 * @param adModel
	 * @param adId
	 * @param handler
	 */
	public static void getAdDisplayStatus(AdModel adModel, String adId, ValdelixNetworkHandler handler) {
		if(!Utils.initCheck(handler)) {
			return;
		}
		coreInstance.getAdDisplayStatus(adModel, adId, handler);
	}

	/**
	 * 動画広告の画面を開きます。
	 * 
	 * @param act
	 * @param adId
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openVideoView(Activity act, String adId, ValdelixWebViewListener2 webViewListener) {
		// Unlike the other openers, the container's ad-ID slot is null here; adId is only passed
		// to the core.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, null, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.openVideoView(act, adId, listenerContainer);
	}

	/**
	 * 動画を再生するActivityを開きます。
	 * 
	 * @param act
	 * @param adId
	 * @param webViewListener 表示成功・失敗のイベントについてコールバックするリスナー
	 */
	public static void openVideoActivty(Activity act, String adId, ValdelixWebViewListener2 webViewListener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, null, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		// The third argument to openVideoActivity is always false from this entry point.
		coreInstance.openVideoActivity(act, adId, false, listenerContainer);
	}

	/**
	 * 独自広告の表示を通知します
	 * @param ownAdId
	 * @param adInfo
	 * @param enableCooltime
	 */
	public static void showOwnAd(String ownAdId, String adInfo,  String enableCooltime) {
		// No version or init check is made here; the call goes straight to the core even before
		// initialization.
		coreInstance.showOwnAd(ownAdId, adInfo, enableCooltime);
	}

	/**
	 * 独自広告の表示を通知します
	 * @param ownAdId
	 * @param adModel
	 * @param adInfo
	 * @param enableCooltime
	 */
	public static void showOwnAd(String ownAdId, AdModel adModel, String adInfo, String enableCooltime) {
		// Same direct forwarding as the overload above, with the adModel added; no checks are
		// made.
		coreInstance.showOwnAd(ownAdId, adModel, adInfo, enableCooltime);
	}

	/**
	 * 独自広告のタッチを処理します
	 * @param act
	 * @param ownAdId 対象の独自広告のID
	 * @param adInfo 独自広告の参照情報
	 * @param isClickable
	 * @param webViewListener 取得時のコールバック
	 */
	public static void touchOwnAd(Activity act, String ownAdId, String adInfo, String isClickable, ValdelixWebViewListener2 webViewListener) {
		// ownAdId fills the container's ad-ID slot, so the listener is tied to the own-ad ID
		// rather than a placement ID.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, ownAdId, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.touchOwnAd(act, ownAdId, adInfo, isClickable, listenerContainer);
	}

	/**
	 * 独自広告のタッチを処理します
	 * @param act
	 * @param ownAdId
	 * @param adModel 指定する広告種別
	 * @param adInfo 独自広告の参照情報
	 * @param isClickable
	 * @param webViewListener 取得時のコールバック
	 */
	public static void touchOwnAd(Activity act, String ownAdId, AdModel adModel, String adInfo, String isClickable, ValdelixWebViewListener2 webViewListener) {
		// Same checks as the other touchOwnAd; here adModel is stored in the container and also
		// forwarded to the core.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, adModel, ownAdId, webViewListener);
		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}
		if(!Utils.initCheck(listenerContainer)) {
			return;
		}
		coreInstance.touchOwnAd(act, ownAdId, adModel, adInfo, isClickable, listenerContainer);
	}

	/**
	 * 外部広告の状態を取得します。
	 * @param handler
	 */
	public static void getExternalAdStatus(ValdelixNetworkHandler handler) {
		if(!Utils.initCheck(handler)) {
			return;
		}
		coreInstance.getExternalAdStatus(handler);
	}

	public static void setDestination(String destination, ValdelixNetworkHandler handler) {
		if(!Utils.initCheck(handler)) {
			return;
		}
		// destination is forwarded without any checks; only the handler goes through initCheck.
		coreInstance.setDestination(destination, handler);
	}

}
