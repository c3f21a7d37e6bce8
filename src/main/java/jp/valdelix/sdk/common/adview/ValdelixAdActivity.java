/*
 * Shows an ad page full screen in a WebView and reports its events to the listener container
 * registered under the intent's request code. The first finished page load fires open and loaded
 * together. A page error, a close signal or the back key all end in finishWith, and any other
 * signal is passed on to the container.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * SDKの全画面広告Activity。ValdelixAdViewCore.openActivityが起動する。
 * <p>
 * Extras: "url" (the ad page), "requestCode" (the code the container is registered under with
 * ValdelixCore.setWebViewListener). Opened, sound and movie events go to that container at once;
 * the close comes back as the activity result: RESULT_OK with no extras on a plain close (the
 * page's valdelix://close, or the back key), "errorCode"/"description" when the page fails to
 * load. ValdelixCore.handleActivityResult turns it into the close callbacks.
 */
public class ValdelixAdActivity extends Activity {
    private int _requestCode;
    private ValdelixListenerContainer _container;
    private WebView _webView;
    private boolean _opened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing. The lookup may then return null, which is
        // checked before the open callbacks.
        _requestCode = intent.getIntExtra("requestCode", 0);
        _container = ValdelixCore.getValdelixListenerContainer(_requestCode);

        _webView = ValdelixAdViewCore.newAdWebView(this, new ValdelixAdViewCore.PageEvents() {
            public void onPageFinished() {
                // _opened lets open and loaded fire only for the first finished page, even if
                // onPageFinished runs again. No open is reported once the activity is finishing.
                if (_opened || isFinishing()) return;
                _opened = true;
                if (_container != null) {
                    _container.OnOpened();
                    _container.OnLoaded();
                }
            }

            public void onPageError(ValdelixErrors.ErrorCode errorCode, String description) {
                Intent data = new Intent();
                data.putExtra("errorCode", errorCode.getValue());
                data.putExtra("description", description);
                finishWith(data);
            }

            public void onSignal(String signal) {
                if ("close".equals(signal)) {
                    finishWith(new Intent());
                } else {
                    ValdelixAdViewCore.signalToContainer(_container, signal);
                }
            }
        });
        setContentView(_webView);
        String url = intent.getStringExtra("url");
        LogUtils.debug("### ValdelixAdActivity: requestCode=" + _requestCode + " url=" + url);
        _webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        finishWith(new Intent());
    }

    private void finishWith(Intent data) {
        // Guards against a second result, for example a back press after a close signal, so
        // setResult, finish and activityClosed run once through this path.
        if (isFinishing()) return;
        setResult(RESULT_OK, data);
        finish();
        ValdelixAdViewCore.activityClosed(_requestCode);
    }

    @Override
    protected void onDestroy() {
        // Reports the close only when the activity is really finishing, not when it is destroyed
        // for a configuration change.
        if (isFinishing()) {
            ValdelixAdViewCore.activityClosed(_requestCode);
        }
        if (_webView != null) {
            // Releases the WebView when the activity goes away, and the field is cleared so
            // nothing uses the destroyed view.
            _webView.destroy();
            _webView = null;
        }
        super.onDestroy();
    }
}
