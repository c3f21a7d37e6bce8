/*
 * Receives the outcome of an asynchronous SDK call; sendFailure wraps a message in a
 * ValdelixException and skips a null handler.
 */
package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixException;

/**
 * SDKの非同期処理の結果を受け取るハンドラ
 */
public abstract class ValdelixNetworkHandler {

    public abstract void onSuccess(Object response);

    public abstract void onFailure(Throwable error);

    /** Tells the handler (when there is one) a failure with the given message. */
    public static void sendFailure(ValdelixNetworkHandler handler, String message) {
        if (handler != null) {
            handler.onFailure(new ValdelixException(message));
        }
    }
}
