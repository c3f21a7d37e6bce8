/*
 * Only holds the HttpMethod enum of the two methods the client sends.
 */
package jp.valdelix.sdk.common.network;

/**
 * HTTPリクエストの種別
 */
public class ValdelixHttpRequest {

    public enum HttpMethod {
        GET,
        POST
    }
}
