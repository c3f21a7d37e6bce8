/*
 * Opens an area ad inside an existing layout instead of covering the whole screen. Each public
 * open method first checks state, then moves to the UI thread. There it adds a full-size
 * RelativeLayout overlay to the given parent, or to the activity's content view when the parent is
 * null. The overlay is then handed to the base class, together with a spot id in the native
 * variant.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.Utils;

/**
 * エリア広告を表示するためのクラス。
 * */
@SuppressWarnings("javadoc")
public class ValdelixAdViewArea extends ValdelixAdViewCore {
    /**
     * Both flags are fixed at construction, so every instance is set up as a non-full-screen ad
     * with back-key closing turned off.
     */
    public ValdelixAdViewArea(Activity activity, ValdelixConstsForSDK.SdkType sdkType,
            ValdelixListenerContainer container) {
        super(activity, sdkType, container);

        // back keyでの画面の閉じは使用しない
        setCloseOnBackKey(false);

        // 画面全体を使用するタイプの広告ではない旨を設定
        setIsFullScreen(false);
    }

    /**
     * リッチメディアエリアを開く。
     * 
     * @param parent 親となるViewGroup
     * @param rect 表示領域の位置を表すRect構造体
     * @param adModel 広告モデルコード
     * @param optional アプリ開発者が付与した広告の識別子
     * @param verticalAlign 縦方向での配置
     */
    public void open(final ViewGroup parent, final Rect rect, final ValdelixConsts.AdModel adModel, final String optional,
                     final ValdelixConsts.AdVerticalAlign verticalAlign) {
        // A failed init check returns silently, without calling callBackOnFailedOpen here.
        if (Utils.initCheck(_container) == false) return;

        // With no activity there is no UI thread to post to and no context for the overlay, so the
        // open is reported as a parameter error.
        if (_activity == null) {
            callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        // Creating views and calling addView must happen on the UI thread, so the work is posted
        // through the activity.
        _activity.runOnUiThread(() -> ValdelixAdViewArea.this.openMain(parent, rect, adModel, optional, verticalAlign));
    }

    private void openMain(ViewGroup parent, Rect rect, ValdelixConsts.AdModel adModel, String optional, ValdelixConsts.AdVerticalAlign verticalAlign) {

        ViewGroup _parent = parent;

        if (_parent == null) {
            // 追加先が指定されていない場合、Activityで使われるContent View (android.R.id.content)
            // に追加する。
            _parent = _activity.findViewById(android.R.id.content);
        }

        // WebViewの親RelativeLayoutを作成
        RelativeLayout overlay = new RelativeLayout(_activity);
        // MATCH_PARENT makes the overlay span the whole parent, and rect and verticalAlign are
        // passed on unchanged.
        _parent.addView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        openAdArea(overlay, rect, adModel, optional, verticalAlign);
    }

    // ネイティブ広告用
    public void openNative(final ViewGroup parent, final Rect rect, final ValdelixConsts.AdModel adModel, final String optional,
                     final ValdelixConsts.AdVerticalAlign verticalAlign, final String nativeSpotId) {
        // Same guards and UI-thread hop as open; only nativeSpotId is carried along in addition.
        if (Utils.initCheck(_container) == false) return;

        if (_activity == null) {
            callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        _activity.runOnUiThread(() -> ValdelixAdViewArea.this.openMainNative(parent, rect, adModel, optional, verticalAlign, nativeSpotId));
    }

    private void openMainNative(ViewGroup parent, Rect rect, ValdelixConsts.AdModel adModel, String optional, ValdelixConsts.AdVerticalAlign verticalAlign, String nativeSpotId) {


        ViewGroup _parent = parent;

        if (_parent == null) {
            // 追加先が指定されていない場合、Activityで使われるContent View (android.R.id.content)
            // に追加する。
            _parent = _activity.findViewById(android.R.id.content);
        }

        // WebViewの親RelativeLayoutを作成
        RelativeLayout overlay = new RelativeLayout(_activity);
        _parent.addView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The overlay setup matches openMain, and only this final call differs.
        openAdAreaNative(overlay, rect, adModel, optional, verticalAlign, nativeSpotId);
    }

}
