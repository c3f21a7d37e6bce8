/*
 * Adapts the string handler to JSON: a 2xx body that parses as a JSON object goes to
 * onSuccess(JSONObject), and any other success body goes to onFailure with the parse error. A
 * failure's body is passed on parsed when possible, else as null.
 */
package jp.valdelix.sdk.common.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPレスポンスをJSONオブジェクトとして受け取るハンドラ. A body that is no JSON object is a
 * failure.
 */
public abstract class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {

    protected abstract void onSuccess(JSONObject response);

    protected abstract void onFailure(Throwable error, JSONObject errorResponse);

    @Override
    protected void onSuccess(String response) {
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            // The cast selects the JSONObject overload instead of the String one.
            onFailure(e, (JSONObject) null);
            return;
        }
        onSuccess(json);
    }

    @Override
    protected void onFailure(Throwable error, String response) {
        JSONObject json = null;
        if (response != null) {
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                json = null;
            }
        }
        onFailure(error, json);
    }
}
