/*
 * Hosts one ad page in a WebView and turns the page's load, error and signal events into calls on
 * the listener container. The page is either laid out inside a caller's ViewGroup by
 * openAdAreaNative, or handed to the ad Activity by request code through openActivity. Both routes
 * build the URL with makeAdPageUrl and push the view onto the per-SDK-type stack kept by
 * ValdelixAdViewUtils. closeView and activityClosed take it off again through leave, which also
 * restores any orientation stored by saveOrientation. The _opened and _closed flags let the
 * page-driven open, close and failure callbacks fire at most once, and closing must run on the UI
 * thread because it detaches views and destroys the WebView.
 */
package jp.valdelix.sdk.common.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.TreeMap;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * 広告WebViewを1つ保持するレイアウト。エリア・インタースティシャル・画面広告の共通部分。
 * <p>
 * The ad page (reward: R-3; recommend: L-2, or L-2U when ad tracking is limited or there is no
 * udid) is loaded with the query parameters ad_model, location, spot_id (native spot id, when
 * given) and the UA parameters, with {@link ValdelixJSObject} added under its name.
 * <p>
 * The page signals the SDK by navigating to a URL of the scheme {@value #SIGNAL_SCHEME}, which
 * the view intercepts and never loads:
 * <ul>
 * <li>valdelix://close       : closes the ad (container OnClosed)</li>
 * <li>valdelix://sound_start : container OnSoundUseStarted</li>
 * <li>valdelix://sound_end   : container OnSoundUseFinished</li>
 * <li>valdelix://movie_end   : container OnMovieFinished</li>
 * </ul>
 * A full-screen ad opened with openActivity shows the same page in {@link ValdelixAdActivity}.
 */
public class ValdelixAdViewCore extends RelativeLayout {
    /**
     * Compared with Uri.getScheme using equals, so a signal URL must use this scheme in exactly
     * this lower-case form.
     */
    static final String SIGNAL_SCHEME = "valdelix";

    protected Activity _activity;
    protected ValdelixConstsForSDK.SdkType _sdkType;
    protected ValdelixListenerContainer _container;
    /**
     * Never assigned in this class; when it is non-null, closeView dismisses and clears it, and
     * bringAdViewToFront raises its content view.
     */
    protected PopupWindow _popup;
    protected ValdelixAdViewCore _thisInstance;

    /**
     * Created only by openAdAreaNative; openActivity leaves it null because the page is shown
     * elsewhere, and closeView destroys and clears it.
     */
    private WebView _webView;
    private boolean _closeOnBackKey = false;
    private boolean _isFullScreen = false;
    /**
     * Null means there is nothing to restore.
     */
    private Integer _savedOrientation = null;
    /**
     * Set by the first finished page load; it decides whether a later page error counts as a close
     * with error or as a failed open.
     */
    private boolean _opened = false;
    /**
     * Set once by closeView or activityClosed; after that, close(), page-finished and page-error
     * events do nothing.
     */
    private boolean _closed = false;
    // Request code of the ad Activity opened by openActivity (0: shown as a view)
    int _requestCode = 0;

    /** Events of one ad page, shared by this view and the ad Activity. */
    interface PageEvents {
        void onPageFinished();

        /**
         * Called only for main-frame failures: VALDELIX_NETWORK_ERROR for load errors and
         * VALDELIX_CONTENTS_SERVER_ERROR for HTTP error statuses, as newAdWebView decides.
         */
        void onPageError(ValdelixErrors.ErrorCode errorCode, String description);

        /** close, sound_start, sound_end or movie_end */
        void onSignal(String signal);
    }

    /**
     * Only stores its arguments; nothing is shown until openAdAreaNative or openActivity is
     * called.
     */
    public ValdelixAdViewCore(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
        super(activity);
        _activity = activity;
        _sdkType = sdkType;
        _container = container;
        _thisInstance = this;
    }

    /**
     * Read by the key listener that openAdAreaNative installs on each key event, so it only
     * affects the in-view route and can be changed while the ad is open.
     */
    public void setCloseOnBackKey(boolean closeOnBackKey) {
        _closeOnBackKey = closeOnBackKey;
    }

    /**
     * Only stored and returned by isFullScreen; nothing in this class changes the layout because
     * of it.
     */
    public void setIsFullScreen(boolean isFullScreen) {
        _isFullScreen = isFullScreen;
    }

    public boolean isFullScreen() {
        return _isFullScreen;
    }

    public ValdelixListenerContainer getValdelixListenerContainer() {
        return _container;
    }

    /** 閉じる時に戻す画面の向きを保存する */
    public void saveOrientation(int orientation) {
        _savedOrientation = orientation;
    }

    /**
     * Uses the Throwable-only OnFailedOpen overload, unlike page errors, which also pass a code
     * and a description; with a null container the failure is dropped.
     */
    public void callBackOnFailedOpen(Throwable throwable) {
        if (_container != null) {
            _container.OnFailedOpen(throwable);
        }
    }

    /** parentのrectの位置に広告ページを表示する */
    public void openAdArea(ViewGroup parent, Rect rect, ValdelixConsts.AdModel adModel, String location,
                           ValdelixConsts.AdVerticalAlign vAlign) {
        // Same as openAdAreaNative, but with no spot_id parameter in the page URL.
        openAdAreaNative(parent, rect, adModel, location, vAlign, null);
    }

    /**
     * Adds this view to parent at rect (left/top as margins, its width/height as size; a null rect
     * or a non-positive size fills the parent) and loads the ad page. MIDDLE centres the view
     * vertically instead of using rect.top. Runs on the UI thread.
     */
    public void openAdAreaNative(ViewGroup parent, Rect rect, ValdelixConsts.AdModel adModel, String location,
                                 ValdelixConsts.AdVerticalAlign vAlign, String nativeSpotId) {
        // Without a parent nothing is created or pushed on the stack; only the container hears of
        // it.
        if (parent == null) {
            callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        // These callbacks run on the UI thread, as WebViewClient callbacks do, and share _opened
        // and _closed with close().
        _webView = newAdWebView(_activity, new PageEvents() {
            public void onPageFinished() {
                // onPageFinished fires again for later navigations; the flag limits OnOpened and
                // OnLoaded to the first one, and none fire after a close.
                if (_opened || _closed) return;
                _opened = true;
                if (_container != null) {
                    _container.OnOpened();
                    _container.OnLoaded();
                }
            }

            public void onPageError(ValdelixErrors.ErrorCode errorCode, String description) {
                if (_closed) return;
                // Read before closeView sets _closed: an error after the first finished load
                // becomes OnClosedWithError, and one before it becomes OnFailedOpen.
                boolean wasOpened = _opened;
                // closeView runs first, so the container's callback already finds the view off its
                // parent and off the stack.
                closeView();
                if (_container == null) return;
                if (wasOpened) {
                    _container.OnClosedWithError(errorCode.getValue(), description);
                } else {
                    _container.OnFailedOpen(errorCode.getValue(), description, new ValdelixException(errorCode));
                }
            }

            public void onSignal(String signal) {
                // A close signal goes through close(), so OnClosed is sent at most once; other
                // names go to signalToContainer, which ignores unknown ones.
                if ("close".equals(signal)) {
                    close();
                } else {
                    signalToContainer(_container, signal);
                }
            }
        });
        // When enabled, both key-down and key-up of BACK are consumed so nothing else handles
        // them, but the ad closes only on key-up, once per press.
        _webView.setOnKeyListener((v, keyCode, event) -> {
            if (_closeOnBackKey && keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) close();
                return true;
            }
            return false;
        });
        // The WebView fills this layout; the layout's own size and position come from rect below.
        addView(_webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Example: rect (10, 20, 330, 270) gives a 320 x 250 view with left margin 10 and top
        // margin 20; a null or zero-sized rect fills the parent, though a non-null rect's margins
        // still apply.
        boolean sized = rect != null && rect.width() > 0 && rect.height() > 0;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                sized ? rect.width() : LayoutParams.MATCH_PARENT, sized ? rect.height() : LayoutParams.MATCH_PARENT);
        if (rect != null) {
            lp.leftMargin = rect.left;
            lp.topMargin = rect.top;
        }
        // MIDDLE overrides rect.top by dropping the top margin and adding CENTER_VERTICAL, a
        // RelativeLayout rule that centres the view when parent is a RelativeLayout.
        if (vAlign == ValdelixConsts.AdVerticalAlign.MIDDLE) {
            lp.topMargin = 0;
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        parent.addView(this, lp);

        // Pushed before the page loads, so closeAll and activityClosed can find the view while it
        // loads; leave removes it again.
        ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
        String url = makeAdPageUrl(adModel, location, nativeSpotId);
        LogUtils.debug("### open ad area: " + url);
        // Loading is asynchronous: OnOpened and OnLoaded follow in onPageFinished, or a failure
        // follows in onPageError.
        _webView.loadUrl(url);
    }

    /**
     * 広告ページをSDKの広告Activityで全画面表示する。結果はValdelixCore.handleActivityResultで
     * コンテナに通知される。
     */
    public void openActivity(ValdelixConsts.AdModel adModel, String location, ValdelixConsts.AdVerticalAlign vAlign) {
        // Without an activity there is nothing to start the ad Activity from; only the container
        // hears of it.
        if (_activity == null) {
            callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        // The request code links the Activity's result to the container registered with
        // ValdelixCore, and closeView and activityClosed find this view by it.
        _requestCode = ValdelixWorks.getRequestCode();
        if (_container != null) {
            ValdelixCore.setWebViewListener(_requestCode, _container);
        }
        Intent intent = new Intent(_activity, ValdelixAdActivity.class);
        // The URL is built without a native spot id on this route.
        intent.putExtra("url", makeAdPageUrl(adModel, location, null));
        intent.putExtra("requestCode", _requestCode);
        // Pushed before starting, so the catch below must undo both the push and the listener
        // registration when startActivityForResult throws, for example ActivityNotFoundException.
        ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
        LogUtils.debug("### open ad activity: requestCode=" + _requestCode);
        try {
            _activity.startActivityForResult(intent, _requestCode);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);
            ValdelixCore.deleteWebViewListener(_requestCode);
            callBackOnFailedOpen(e);
        }
    }

    /**
     * 広告を閉じ、コンテナにOnClosedを通知する。
     */
    public void close() {
        // A second close, or a close after a page error, does nothing, so OnClosed is sent at most
        // once.
        if (_closed) return;
        closeView();
        if (_container != null) {
            _container.OnClosed();
        }
    }

    /** Removes the ad without telling the container. */
    private void closeView() {
        // Set first so that page callbacks raised while the view is being torn down are ignored.
        _closed = true;
        if (_requestCode != 0) {
            // The ad Activity ends with RESULT_CANCELED, which handleActivityResult drops silently.
            _activity.finishActivity(_requestCode);
        }
        // Only the in-view route has a parent; for an Activity-backed view this step is skipped.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (_popup != null) {
            try {
                _popup.dismiss();
            } catch (IllegalArgumentException e) {
                // Popupが無くても問題ないので、何もしない
            }
            _popup = null;
        }
        if (_webView != null) {
            // Runs after the view has been detached from its parent above, which WebView.destroy
            // expects.
            _webView.destroy();
            _webView = null;
        }
        // The orientation and stack cleanup is shared with activityClosed, which has no view of
        // its own to remove.
        leave();
    }

    /** Leaves the stack and restores the saved orientation. */
    private void leave() {
        // Restored once: the saved value is cleared, so a second leave keeps the current
        // orientation.
        if (_savedOrientation != null && _activity != null) {
            _activity.setRequestedOrientation(_savedOrientation);
            _savedOrientation = null;
        }
        ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);
    }

    public void bringAdViewToFront() {
        if (_popup != null && _popup.getContentView() != null) {
            _popup.getContentView().bringToFront();
        }
        bringToFront();
    }

    /** The ad Activity of requestCode has ended: its view leaves the stack. */
    static void activityClosed(int requestCode) {
        // Every stacked view with that request code is marked closed and taken off the stack; the
        // container is not called here.
        for (ValdelixAdViewCore adView : ValdelixAdViewUtils.getAllAdViewStack()) {
            if (adView._requestCode == requestCode) {
                // With _closed set, a later close() neither calls finishActivity nor sends
                // OnClosed for an Activity that has already ended.
                adView._closed = true;
                adView.leave();
            }
        }
    }

    /** The page's sound and movie signals to the container. */
    static void signalToContainer(ValdelixListenerContainer container, String signal) {
        // A null container and unknown signal names are ignored.
        if (container == null) {
            return;
        } else if ("sound_start".equals(signal)) {
            container.OnSoundUseStarted();
        } else if ("sound_end".equals(signal)) {
            container.OnSoundUseFinished();
        } else if ("movie_end".equals(signal)) {
            container.OnMovieFinished();
        }
    }

    /** The ad page URL for this view's SDK type. */
    String makeAdPageUrl(ValdelixConsts.AdModel adModel, String location, String nativeSpotId) {
        String base;
        // Example: a recommend SDK with limited ad tracking gets the L-2U page even when a udid is
        // stored; a reward SDK always gets R-3.
        if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
            base = ValdelixApiUrl.URL.REWARD_R3_APP_INDEX.getUrl();
        } else if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
            base = ValdelixApiUrl.URL.RECOMMEND_L2_UNKNOWN_APP_INDEX.getUrl();
        } else {
            base = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();
        }
        // The TreeMap sorts parameters by name, so the same inputs always give the same URL;
        // ad_model, location and spot_id overwrite a UA parameter of the same name.
        Map<String, String> params = new TreeMap<>(ValdelixSettings.getUaParamsGET());
        if (adModel != null) params.put("ad_model", adModel.getAdModelString());
        if (location != null) params.put("location", location);
        if (nativeSpotId != null) params.put("spot_id", nativeSpotId);

        // appendQueryParameter encodes each key and value. Example: location "a b" becomes
        // location=a%20b, placed among the UA parameters in name order.
        Uri.Builder builder = Uri.parse(base).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are skipped rather than sent as the text null.
            if (e.getValue() != null) builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    /** A WebView for the ad page: JavaScript on, ValdelixJSObject added, signals intercepted. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    static WebView newAdWebView(Context context, final PageEvents events) {
        // The same factory serves this view and the ad Activity, so both intercept signals and
        // report errors in the same way.
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new ValdelixJSObject(), ValdelixJSObject.name());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload, used on newer platform levels, defers to the String
                // one so both paths share the same scheme check.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Any other scheme, http links included, returns false so that the WebView loads
                // it itself.
                if (!SIGNAL_SCHEME.equals(uri.getScheme())) {
                    return false;
                }
                LogUtils.debug("### ad page signal: " + url);
                events.onSignal(uri.getHost());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished navigation; the PageEvents implementation decides which
                // one counts.
                events.onPageFinished();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images or scripts are ignored; only a failure
                // of the page itself ends the ad.
                if (request.isForMainFrame()) {
                    events.onPageError(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR, String.valueOf(error.getDescription()));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    // The description is just the status, for example "HTTP 404".
                    events.onPageError(ValdelixErrors.ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR, "HTTP " + response.getStatusCode());
                }
            }
        });
        return webView;
    }
}
