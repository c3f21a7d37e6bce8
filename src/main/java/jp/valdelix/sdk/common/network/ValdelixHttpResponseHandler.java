package jp.valdelix.sdk.common.network;

/**
 * HTTPレスポンス (本文の文字列) を受け取るハンドラ
 */
public abstract class ValdelixHttpResponseHandler {

    /** A 2xx answer with its body. */
    protected abstract void onSuccess(String response);

    /** A non-2xx answer (with its body) or an I/O error (body null). */
    protected abstract void onFailure(Throwable error, String response);
}
