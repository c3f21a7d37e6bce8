/*
 * Helpers for the SDK tests. They point the SDK at the shared AdServer, turn its callback-style
 * calls into blocking results, and wait on the main looper until a condition holds or the server
 * goes quiet. The SDK reads its server URL from a system property, so server() and initialize()
 * set it before any request. await and awaitFailure both go through run, and initialize clears
 * static SDK state before it awaits the initialize call.
 */
package jp.valdelix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import adserver.AdServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

/** Shared helpers of the ad SDK tests: the stand-in server, waiting for SDK callbacks, a fresh initialize. */
public final class SdkTestSupport {

    /**
     * Upper bound in milliseconds for each idleUntil wait.
     */
    private static final long TIMEOUT_MS = 20_000;

    private SdkTestSupport() {
    }

    /** The shared stand-in server, emptied, with the SDK pointed at it. */
    public static AdServer server() {
        // One server instance is shared by all tests, so reset drops requests and settings left by
        // earlier ones.
        AdServer server = AdServer.shared();
        System.setProperty(ValdelixConsts.SERVER_URL_PROPERTY, server.baseUrl());
        server.reset();
        return server;
    }

    /** Runs call with a handler and returns its success value; a failure throws AssertionError. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<ValdelixNetworkHandler> call) {
        Object[] r = run(call);
        // r[0] is the value and r[1] the failure; the failure becomes the AssertionError's cause.
        if (r[1] != null) {
            throw new AssertionError("SDK call failed: " + r[1], (Throwable) r[1]);
        }
        return (T) r[0];
    }

    /** Runs call with a handler and returns its failure; a success throws AssertionError. */
    public static Throwable awaitFailure(Consumer<ValdelixNetworkHandler> call) {
        Object[] r = run(call);
        if (r[1] == null) {
            throw new AssertionError("SDK call succeeded with " + r[0] + ", a failure was expected");
        }
        return (Throwable) r[1];
    }

    /** Idles the main looper until cond holds (at most ~20 s). */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idling delivers the callbacks posted to the main thread before cond is checked, and
            // the short sleep gives other threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the runner still sees the
                // interruption.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Idles until the stand-in server has had no SDK request for 600 ms, so background work that
     * a finished call set off (e.g. the resume after initialize) is over.
     */
    public static void settle() {
        AdServer server = AdServer.shared();
        // last[0] is the request count seen last (-1, so the first check never matches) and
        // last[1] the time it last changed.
        long[] last = {-1, 0};
        idleUntil(() -> {
            long n = 0;
            for (ValdelixApiUrl.URL url : ValdelixApiUrl.URL.values()) {
                n += server.requests(url.getUrl().substring(server.baseUrl().length())).size();
            }
            long now = System.currentTimeMillis();
            if (n != last[0]) {
                last[0] = n;
                last[1] = now;
                return false;
            }
            // With the count steady since t=1000 ms, a check at t=1500 returns false and one at
            // t=1600 returns true.
            return now - last[1] >= 600;
        });
    }

    /**
     * Resets the SDK's static state (as far as its API allows) and initializes it against the
     * stand-in server (overrides already set on it stay); returns the udid.
     */
    public static String initialize(Context ctx) {
        System.setProperty(ValdelixConsts.SERVER_URL_PROPERTY, AdServer.shared().baseUrl());
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        // Clearing the flags, cache and cookies makes initialize run from scratch rather than
        // return state from an earlier test.
        ValdelixSettings.setIsInitialized(false);
        ValdelixSettings.clearIsLogin();
        ValdelixCache.removeAllCache();
        CookieManager cookies = CookieManager.getInstance();
        synchronized (cookies) { // as the SDK holds it: request threads of earlier calls may still use it
            cookies.removeAllCookies(null);
        }
        return await(h -> ValdelixNetwork.initialize(ctx, "APPID", ValdelixConsts.Environment.RELEASE, h));
    }

    private static Object[] run(Consumer<ValdelixNetworkHandler> call) {
        // claimed lets only the first callback count, so a later second call cannot overwrite it;
        // done is set only after the result is stored.
        AtomicBoolean claimed = new AtomicBoolean();
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        call.accept(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                if (claimed.compareAndSet(false, true)) {
                    value.set(response);
                    done.set(true);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (claimed.compareAndSet(false, true)) {
                    failure.set(error);
                    done.set(true);
                }
            }
        });
        idleUntil(done::get);
        // A null failure means success, even when the success value is itself null.
        return new Object[] {value.get(), failure.get()};
    }
}
