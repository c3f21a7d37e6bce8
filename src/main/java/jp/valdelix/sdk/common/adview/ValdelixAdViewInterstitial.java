/*
 * Shows an interstitial ad as a full-screen transparent PopupWindow over the activity. openNative
 * checks SDK init and the activity, then hands off to openMainNative on the UI thread.
 * openMainNative measures the display, shows the popup, locks the screen orientation after saving
 * the previous request, and works out the ad rectangle, either from a caller offset or by scaling
 * a fixed design size to fit. It passes the rectangle to openAdAreaNative from ValdelixAdViewCore.
 * Tapping the background dismisses the popup and closes the view.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {
    /**
     * Design size and side margins used in portrait; they fix only the aspect ratio and margins,
     * since the result is scaled to the screen.
     */
    private static final int INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN = 608;
    private static final int INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN = 844;
    private static final int INTERSTITIAL_P_WINDOW_MARGIN_LEFT = 24;
    private static final int INTERSTITIAL_P_WINDOW_MARGIN_RIGHT = 8;

    /**
     * Design size and top/bottom margins used in landscape.
     */
    private static final int INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN = 784;
    private static final int INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN = 632;
    private static final int INTERSTITIAL_L_WINDOW_MARGIN_TOP = 4;
    private static final int INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM = 4;

    public ValdelixAdViewInterstitial(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
        super(activity, sdkType, container);

        // Interstitials are marked full-screen, which ValdelixAdViewUtils.bringAdViewToFront uses
        // to pick which view to raise.
        setCloseOnBackKey(true);
        setIsFullScreen(true);
    }


    public void openNative(String adCode, String nativeSpotId, Point offset, int padding, ValdelixConsts.AdVerticalAlign vAlign) {
        if (!Utils.initCheck(_container)) {
            return;
        }
        // A missing activity is reported through the failure callback instead of throwing, since
        // there is nothing to run on.
        if (_activity == null) {
            callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        // Views must be built on the UI thread, so the real work is posted there.
        _activity.runOnUiThread(() -> {
            openMainNative(adCode, nativeSpotId, offset, padding, vAlign);
        });
    }


    public void openMainNative(String adCode, String nativeSpotId, Point offset, int padding, ValdelixConsts.AdVerticalAlign vAlign) {
        LogUtils.debug("########## openMainNative test ##########");

        if (vAlign == null) {
            vAlign = ValdelixConsts.AdVerticalAlign.TOP;
        }

        LinearLayout vgInterstitial = new LinearLayout(_activity);
        vgInterstitial.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth, displayHeight;
        // On API 30 and up the current window bounds are used; older versions read the real
        // display size, including system bars, and copy the decor view's system UI flags onto the
        // new layout so the bars stay as the activity had them.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            displayWidth = metrics.getBounds().width();
            displayHeight = metrics.getBounds().height();
        } else {
            int uiOptions = _activity.getWindow().getDecorView().getSystemUiVisibility();
            vgInterstitial.setSystemUiVisibility(uiOptions);

            Point point = new Point(0, 0);
            windowManager.getDefaultDisplay().getRealSize(point);
            displayWidth = point.x;
            displayHeight = point.y;
        }

        _popup = new PopupWindow(_activity);
        // Alpha is 0 in both branches, so the background is fully transparent either way.
        if (offset != null) {
            // 透明
            vgInterstitial.setBackgroundColor(Color.argb(0, 0, 255, 0));
        } else {
            vgInterstitial.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
        _popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _popup.setContentView(vgInterstitial);
        _popup.setWidth(displayWidth);
        _popup.setHeight(displayHeight);
        // Anchored to the decor view and shifted up by the full display height so the popup covers
        // the screen from the top.
        _popup.showAsDropDown(_activity.getWindow().getDecorView(), 0, -displayHeight);

        RelativeLayout vgAdArea = new RelativeLayout(_activity);
        // A tap anywhere on the backdrop closes the ad; dismiss errors are swallowed and _popup is
        // nulled so it is not dismissed twice.
        vgInterstitial.setOnClickListener((v) -> {
            LogUtils.debug("### vgInterstitial: closed by click");

            if (_popup != null) {
                try {
                    _popup.dismiss();
                } catch (IllegalArgumentException e) {
                    // Popupが無くても問題ないので、何もしない
                }

                _popup = null;
            }

            _thisInstance.close();
        });
        vgInterstitial.addView(vgAdArea, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        vgAdArea.setVisibility(View.VISIBLE);

        vgAdArea.setFocusable(true);
        vgAdArea.setFocusableInTouchMode(true);

        // Focus is taken so the ad area receives key events; requestFocusFromTouch is the fallback
        // when plain requestFocus is refused.
        if (!vgAdArea.requestFocus()) {
            vgAdArea.requestFocusFromTouch();
        }

        Configuration cfg = _activity.getResources().getConfiguration();
        int rotation;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            rotation = getContext().getDisplay().getRotation();
        } else {
            rotation = _activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        // Rotations of 180 and 270 map to the reverse portrait or landscape lock, so the screen
        // stays the way the user holds it.
        boolean isReversed = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270);

        int requestedOrientation, designWinWidth, designWinHeight;
        Rect designMargin;
        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦向き
            requestedOrientation = !isReversed ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            designWinWidth = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
            designWinHeight = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
            designMargin = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT, 0, INTERSTITIAL_P_WINDOW_MARGIN_RIGHT, 0);
        } else {
            // 横向き
            requestedOrientation = !isReversed ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            designWinWidth = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
            designWinHeight = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
            designMargin = new Rect(0, INTERSTITIAL_L_WINDOW_MARGIN_TOP, 0, INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
        }
        // The activity's earlier orientation request is saved before it is replaced with the lock.
        saveOrientation(_activity.getRequestedOrientation());
        _activity.setRequestedOrientation(requestedOrientation);

        Rect rctAd;  // 広告表示位置

        if (offset != null) {
            // 座標が指定されている
            rctAd = new Rect(offset.x, 1 + offset.y, displayWidth - padding - offset.x, 60 + displayHeight - padding - offset.y);

        } else {
            // 座標が指定されていない場合、アスペクト比率を維持したまま表示領域に収まるようにする
            int validWidth = displayWidth - (designMargin.left + designMargin.right);
            int validHeight = displayHeight - (designMargin.top + designMargin.bottom);

            // 横幅を表示領域に収まるようにする場合と、縦幅を表示領域に収まるようにする場合とを比較、スケールが小さい方を選択
            double scaleWidth = (double)validWidth / designWinWidth;
            double scaleHeight = (double)validHeight / designWinHeight;
            // The smaller scale makes the design fit both ways. Example, portrait on 1248x2000:
            // validWidth 1216, scaleWidth 2.0, scaleHeight about 2.37, so scale 2.0 and the draw
            // size is 1216x1688.
            double scale = Math.min(scaleWidth, scaleHeight);

            int drawWidth = (int)(scale * designWinWidth);
            int drawHeight = (int)(scale * designWinHeight);

            // Leftover space is split evenly and the design margin added: in the example left 24,
            // right 8, and top and bottom each (2000-1688)/2 = 156.
            int drawLeft = ((validWidth - drawWidth) / 2) + designMargin.left;
            int drawTop = ((validHeight - drawHeight) / 2) + designMargin.top;
            int drawRight = ((validWidth - drawWidth) / 2) + designMargin.right;
            int drawBottom = ((validHeight - drawHeight) / 2) + designMargin.bottom;

            rctAd = new Rect(drawLeft, drawTop, drawRight, drawBottom);

            LogUtils.debug("#### IST: " + validWidth + "," + validHeight + " , " + scale + " : " + scaleWidth + "/" + scaleHeight);
            LogUtils.debug("#### IST:P: " + designWinWidth + "," + designWinHeight + " / " + drawWidth + "," + drawHeight );
            LogUtils.debug("#### IST:P: " + rctAd.left + "," + rctAd.top + "," + rctAd.right + "," + rctAd.bottom);
        }

        openAdAreaNative(vgAdArea, rctAd, ValdelixConsts.AdModel.INTERSTITIAL, adCode, vAlign, nativeSpotId);
    }
}
