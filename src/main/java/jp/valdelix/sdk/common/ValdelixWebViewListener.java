/*
 * Receives an ad screen's life events in the first form, with error details only when it closes
 * with an error or fails to open.
 */
package jp.valdelix.sdk.common;

/**
 * 広告画面の通知 (第一形式)
 */
public interface ValdelixWebViewListener {

    void OnOpened();

    void OnClosed();

    void OnClosedWithError(int errorCode, String description);

    void OnFailedOpen(Throwable throwable);
}
