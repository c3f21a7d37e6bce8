/*
 * Runs GET and POST requests on a shared pool of daemon threads, with one client per SDK type, and
 * reports each result to a ValdelixHttpResponseHandler on the worker thread. execute opens the
 * HttpURLConnection, attaches cookies from the WebView CookieManager and, for POST, sends a UTF-8
 * form body. It then stores the response's Set-Cookie headers, reads the whole body as UTF-8, and
 * treats non-2xx statuses and exceptions as failures. Calls return at once, and requests keep no
 * order among themselves because each runs as its own pool task.
 */
package jp.valdelix.sdk.common.network;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * SDKのHTTPクライアント. Requests run on a background thread and the answer reaches the handler on
 * that thread. Cookies go through android.webkit.CookieManager, so a login session carries to
 * later requests and to the ad pages' WebViews. Every use of the manager here holds its monitor,
 * as the cookie setup on the main thread does (ValdelixCoreInitialize).
 */
public class ValdelixHttpClient {

    /**
     * Both limits apply to single steps, not to the whole request: 15 s to connect and 20 s for
     * each read that waits for data.
     */
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 20 * 1000;

    /**
     * Guarded by the class lock in getValdelixHttpClientInstance; HashMap accepts the null key, so
     * a null type gets its own client.
     */
    private static final Map<SdkType, ValdelixHttpClient> instances = new HashMap<SdkType, ValdelixHttpClient>();

    /**
     * A cached pool reuses idle threads and creates new ones as needed, so concurrent requests are
     * not queued behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ValdelixHttpClient");
        t.setDaemon(true);
        return t;
    });

    /**
     * Used only in the debug log line.
     */
    private final SdkType sdkType;

    private ValdelixHttpClient(SdkType sdkType) {
        this.sdkType = sdkType;
    }

    /** One client per SDK type (null allowed). */
    public static synchronized ValdelixHttpClient getValdelixHttpClientInstance(SdkType sdkType) {
        ValdelixHttpClient client = instances.get(sdkType);
        if (client == null) {
            client = new ValdelixHttpClient(sdkType);
            instances.put(sdkType, client);
        }
        return client;
    }

    /** GET with the params as query string (params may be null). */
    public void get(String url, Map<String, String> params, ValdelixHttpResponseHandler handler) {
        String query = encodeParams(params);
        // Example: url .../api?x=1 with params {a=b} gives .../api?x=1&a=b; when no usable params
        // remain, the url is left as it is.
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        execute("GET", fullUrl, null, handler);
    }

    /** POST with the params as form body (params may be null). */
    public void post(String url, Map<String, String> params, ValdelixHttpResponseHandler handler) {
        execute("POST", url, encodeParams(params), handler);
    }

    private void execute(final String method, final String url, final String body, final ValdelixHttpResponseHandler handler) {
        executor.execute(() -> {
            // Stays -1 when the request fails before a response code arrives, so the log shows -1
            // for I/O errors.
            int status = -1;
            String response = null;
            Throwable error = null;
            try {
                LogUtils.debug(">>> " + method + " " + url + " (" + (sdkType == null ? "-" : sdkType.getTypeName()) + ")");
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    // HttpURLConnection follows redirects only within the same protocol.
                    conn.setInstanceFollowRedirects(true);
                    // Cookies are read from the shared WebView store for this URL, so a session
                    // set by an ad page or by an earlier request is sent along.
                    String cookie = getCookie(url);
                    if (cookie != null && !cookie.isEmpty()) {
                        conn.setRequestProperty("Cookie", cookie);
                    }
                    if (body != null) {
                        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        // Fixed-length mode sends a Content-Length of exactly the bytes written
                        // below and streams the body without buffering it.
                        conn.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    // getResponseCode completes the request, so the body must be written before
                    // it.
                    status = conn.getResponseCode();
                    // Cookies are stored for error responses as well as for successes.
                    storeCookies(url, conn.getHeaderFields());
                    // For non-2xx statuses the body comes from getErrorStream, which can be null
                    // when there is no body; readAll then returns null.
                    InputStream in = (status >= 200 && status < 300) ? conn.getInputStream() : conn.getErrorStream();
                    response = readAll(in);
                } finally {
                    // Runs in finally, so the connection is released even when reading fails.
                    conn.disconnect();
                }
                // Example: a 404 with an HTML body becomes onFailure(ValdelixException, that
                // body); an IOException becomes onFailure with a null body.
                if (status < 200 || status >= 300) {
                    error = new ValdelixException("HTTP " + status + ": " + url);
                }
            } catch (Exception e) {
                error = e;
            }
            LogUtils.debug("<<< " + method + " " + url + " status=" + status);
            // Without a handler the result is only logged.
            if (handler == null) {
                return;
            }
            // The handler runs on this pool thread, so callers that touch views must switch to the
            // UI thread themselves.
            if (error == null) {
                handler.onSuccess(response);
            } else {
                LogUtils.printStackTrace(error);
                handler.onFailure(error, response);
            }
        });
    }

    private static String getCookie(String url) {
        CookieManager manager = CookieManager.getInstance();
        synchronized (manager) {
            return manager.getCookie(url);
        }
    }

    /** Hands each Set-Cookie header (any letter case) to the CookieManager. */
    private static void storeCookies(String url, Map<String, List<String>> headers) {
        CookieManager manager = CookieManager.getInstance();
        synchronized (manager) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // Header names keep the server's letter case, hence equalsIgnoreCase; the status
                // line's entry has a null key and is skipped by the same test.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (String value : header.getValue()) {
                    // Each Set-Cookie value is set on its own, because one setCookie call takes
                    // one cookie.
                    manager.setCookie(url, value);
                }
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop ends when read returns -1 at end of stream.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Entries with a null key or value are dropped rather than sent as the text null.
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Example: {name="a b", q="x&y"} gives name=a+b&q=x%26y, in the map's iteration order.
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
