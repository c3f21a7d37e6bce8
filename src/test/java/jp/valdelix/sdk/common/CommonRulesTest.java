/*
 * Checks the common layer that the SDK's calls rest on: the HTTP client's JSON handling, the mutex
 * wait's time limit, the init check that tells each receiver to initialize, the error-code lookup
 * and the base URL override. Results arrive through callbacks, so await and awaitFailure turn them
 * into values or thrown errors. bridge adapts the client's JSON handler to the network handler
 * those helpers expect.
 */
package jp.valdelix.sdk.common;

import static jp.valdelix.sdk.SdkTestSupport.await;
import static jp.valdelix.sdk.SdkTestSupport.awaitFailure;
import static jp.valdelix.sdk.SdkTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adserver.AdServer;
import jp.valdelix.sdk.SdkTestSupport;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the common classes the SDK's calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    /**
     * This path answers JSON with both reward and init set to "1".
     */
    private static final String PATH = "/app/setting/index.php";

    @Test
    public void httpClientAnswersJsonAndTreatsNon2xxAndNonJsonAsFailure() {
        AdServer server = server();
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(null);
        String url = server.baseUrl() + PATH;
        Map<String, String> params = new HashMap<>();
        // A key with a space and a value holding & and = show that parameters survive encoding and
        // decoding whole.
        params.put("a b", "x&y=z");

        JSONObject json = await(h -> client.post(url, params, bridge(h)));
        assertEquals("1", json.optString("reward"));
        assertEquals("x&y=z", server.requests(PATH).get(0).get("a b"));
        // GET sends the same parameters and reads the same answer; the server records it as the
        // second request on the path.
        JSONObject viaGet = await(h -> client.get(url, params, bridge(h)));
        assertEquals("1", viaGet.optString("init"));
        assertEquals("x&y=z", server.requests(PATH).get(1).get("a b"));

        server.set("http:" + PATH, 503);
        // A non-2xx status is a failure whose message contains the status code.
        assertTrue(awaitFailure(h -> client.get(url, null, bridge(h))).getMessage().contains("503"));
        // Setting null removes the 503 answer before a non-JSON body is set, so the last call
        // fails only on parsing.
        server.set("http:" + PATH, null);
        server.set("answer:" + PATH, "<html>not json</html>");
        awaitFailure(h -> client.get(url, null, bridge(h)));
    }

    @Test
    public void aWaitThatRunsOutOfTimeReportsNotCompleted() {
        // Synchronized because onFinish may run on a thread other than the test's.
        List<Boolean> finished = Collections.synchronizedList(new ArrayList<>());
        // A check that never holds; interrupting its own thread cuts each 20001 ms sleep short,
        // so the 20 s cap is passed after one pass.
        ValdelixMutex.WaitFor(null, 20001, new ValdelixMutexCheckHandler() {
            public boolean check() {
                // Interrupting the waiting thread wakes it early from each sleep.
                Thread.currentThread().interrupt();
                return false;
            }

            public void onFinish(boolean result) {
                finished.add(result);
            }
        });
        SdkTestSupport.idleUntil(() -> !finished.isEmpty());
        // onFinish has run exactly once, with false for not completed.
        assertEquals(List.of(false), finished);
    }

    @Test
    public void initCheckTellsEveryReceiverToInitialize() {
        // Starts uninitialized, so every check below fails and tells its receivers.
        ValdelixSettings.setIsInitialized(false);
        List<String> told = new ArrayList<>();
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                told.add("handler ok");
            }

            @Override
            public void onFailure(Throwable error) {
                told.add("handler " + error.getMessage());
            }
        };
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, null, new ValdelixWebViewListener() {
            public void OnOpened() {
            }

            public void OnClosed() {
            }

            public void OnClosedWithError(int errorCode, String description) {
            }

            public void OnFailedOpen(Throwable throwable) {
                told.add("container " + throwable.getMessage());
            }
        });
        // The message every receiver is expected to get.
        String need = ValdelixException.getErrorString(ErrorCode.VALDELIX_NEED_TO_INITIALIZE);

        assertFalse(Utils.initCheck());
        assertFalse(Utils.initCheck(handler));
        assertFalse(Utils.initCheck(container));
        assertFalse(Utils.initCheck(handler, container));
        // The bare initCheck() tells no one; with both receivers given, the handler is told before
        // the container.
        assertEquals(List.of("handler " + need, "container " + need, "handler " + need, "container " + need), told);

        ValdelixSettings.setIsInitialized(true);
        told.clear();
        // Once initialized, the check passes and tells no receiver.
        assertTrue(Utils.initCheck(handler, container));
        assertEquals(List.of(), told);
        // Leaves the flag unset for later tests.
        ValdelixSettings.setIsInitialized(false);
    }

    @Test
    public void errorCodesAndBaseUrl() {
        // A value no code owns maps to the unexpected-error code.
        assertEquals(ErrorCode.VALDELIX_UNEXPECTED_ERROR, ErrorCode.getErrorCode(-12345));
        for (ErrorCode code : ErrorCode.values()) {
            // Every code round-trips through its own value.
            assertEquals(code, ErrorCode.getErrorCode(code.getValue()));
        }

        // Saved so that finally restores whatever value was set before this test.
        String saved = System.getProperty(ValdelixConsts.SERVER_URL_PROPERTY);
        try {
            System.clearProperty(ValdelixConsts.SERVER_URL_PROPERTY);
            String release = ValdelixConsts.Environment.RELEASE.getURL();
            // Without the property, the release URL is https and has no trailing slash, so paths
            // beginning with "/" can be appended directly.
            assertTrue(release.startsWith("https://") && !release.endsWith("/"));
            System.setProperty(ValdelixConsts.SERVER_URL_PROPERTY, "http://127.0.0.1:1");
            for (ValdelixConsts.Environment env : ValdelixConsts.Environment.values()) {
                // With the property set, every environment uses it in place of its own URL.
                assertEquals("http://127.0.0.1:1", env.getURL());
            }
        } finally {
            if (saved == null) {
                System.clearProperty(ValdelixConsts.SERVER_URL_PROPERTY);
            } else {
                System.setProperty(ValdelixConsts.SERVER_URL_PROPERTY, saved);
            }
        }
    }

    /**
     * Passes only the Throwable on failure; the error response body is dropped.
     */
    private static ValdelixHttpJsonResponseHandler bridge(ValdelixNetworkHandler h) {
        return new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                h.onSuccess(response);
            }

            @Override
            protected void onFailure(Throwable error, JSONObject errorResponse) {
                h.onFailure(error);
            }
        };
    }
}
