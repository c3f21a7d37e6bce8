/*
 * Second form of the ad-screen callbacks. It separates the open from the page load, and a failure
 * to open from later failures, each reported with a code, a description and a throwable.
 */
package jp.valdelix.sdk.common;

/**
 * 広告画面の通知 (第二形式). Each call gets the request's container first.
 */
public interface ValdelixWebViewListener2 {

    void onOpened(ValdelixListenerContainer container);

    void onLoaded(ValdelixListenerContainer container);

    void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable);

    void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable);

    void onClosed(ValdelixListenerContainer container);

    void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);
}
