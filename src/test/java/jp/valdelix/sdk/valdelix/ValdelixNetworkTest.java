/*
 * Tests ValdelixNetwork's static calls against the local AdServer, which records each request's
 * parameters per path. Initialize is expected to ask A-3 and A-2 once and to post the R-1 install,
 * and only a later start, with a country known, registers D-1. Other tests cover server overrides
 * (environment, init flag), limited ad tracking, two initialize calls that overlap, and the user
 * id being stored and posted. Each test calls settle at the end so that background posts are
 * finished before the next test.
 */
package jp.valdelix.sdk.valdelix;

import static jp.valdelix.sdk.SdkTestSupport.awaitFailure;
import static jp.valdelix.sdk.SdkTestSupport.idleUntil;
import static jp.valdelix.sdk.SdkTestSupport.initialize;
import static jp.valdelix.sdk.SdkTestSupport.server;
import static jp.valdelix.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import adserver.AdServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Initialize, the user id and the settings, through ValdelixNetwork's static calls. */
@RunWith(RobolectricTestRunner.class)
public class ValdelixNetworkTest {

    private Context ctx;
    private AdServer server;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        server = server();
    }

    @Test
    public void initializeRunsTheChainAndEndsWithTheUdid() {
        String udid = initialize(ctx);

        assertNotNull(udid);
        assertEquals(udid, ValdelixNetwork.getUdid());
        assertTrue(Utils.isSDKInitialized());
        // A single start asks A-3 (environment) and A-2 (settings) exactly once each.
        assertEquals(1, server.requests("/app/env/detail.php").size());
        assertEquals(1, server.requests("/app/setting/index.php").size());
        List<Map<String, String>> install = server.requests("/reward/app/install/regist.php");
        assertEquals(1, install.size());
        // The install post carries the app id given to initialize and the same udid that
        // initialize returned.
        assertEquals("APPID", install.get(0).get("appli_id"));
        assertEquals(udid, install.get(0).get("udid"));
        // No country known yet at the first start: no destination.
        assertEquals(0, server.requests("/destination/regist.php").size());
        settle();
    }

    @Test
    public void serverEnvironmentOverrideApplies() {
        // A flag of 1 makes the SDK take the env value from A-3; with env 2 the test expects
        // DEVELOP to be the stored environment.
        server.set("env_setting_flg", 1);
        server.set("env", 2);
        initialize(ctx);
        assertEquals(Environment.DEVELOP, ValdelixSettings.getEnvironment());
        settle();
    }

    @Test
    public void knownCountryCodeRegistersTheDestinationAtTheNextStart() {
        // The first start leaves a country code stored, so only the second start has one to post
        // to D-1 (JP in this setup).
        String udid = initialize(ctx);
        settle();
        initialize(ctx);

        List<Map<String, String>> dest = server.requests("/destination/regist.php");
        assertEquals(1, dest.size());
        assertEquals(udid, dest.get(0).get("udid"));
        assertEquals("JP", dest.get(0).get("country_code"));
        settle();
    }

    @Test
    public void limitedTrackingEmptiesTheStoredUdidAlsoWhenNoOneAsks() {
        initialize(ctx);
        settle();
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        try {
            // Rechecks Play services so GoogleAdvertisingId reads the new limit flag; the wait
            // covers the asynchronous lookup.
            GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(ctx);
            idleUntil(GoogleAdvertisingId::isLimitAdTrackingEnabled);
            // Called with no handler; the stored udid must still become empty.
            Udid.createUdid(null);
            idleUntil(() -> "".equals(ValdelixSettings.getUdid()));
        } finally {
            // Turns tracking back on and waits for the lookup to finish, so later tests start with
            // an ad id available and no lookup running.
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
            GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(ctx);
            idleUntil(() -> !GoogleAdvertisingId.isProcessingAdId());
        }
    }

    @Test
    public void initFlagZeroRefuses() {
        server.set("init", "0");
        // Clears the initialized state so the assertion below reflects only this call.
        ValdelixSettings.setIsInitialized(false);
        Throwable e = awaitFailure(h -> ValdelixNetwork.initialize(ctx, "APPID", Environment.RELEASE, h));
        assertTrue(e.getMessage(), e.getMessage().contains("Not available"));
        assertFalse(Utils.isSDKInitialized());
        // The analysis step never ran.
        assertEquals(0, server.requests("/analysis/regist.php").size());
    }

    @Test
    public void secondCallWaitsForTheFirst() {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Both calls are made back to back without waiting; each recorder notes, at success, how
        // many A-3 requests the server had seen.
        ValdelixNetwork.initialize(ctx, "APPID", Environment.RELEASE, recorder(events, "first"));
        ValdelixNetwork.initialize(ctx, "APPID", Environment.RELEASE, recorder(events, "second"));
        idleUntil(() -> events.size() == 2);

        // Either may go first; when it ended, the other had not yet asked the server anything.
        assertTrue(events.toString(), events.get(0).endsWith(" ok (A-3 seen 1)"));
        assertTrue(events.toString(), events.get(1).endsWith(" ok (A-3 seen 2)"));
        // Different names show that each handler was called exactly once, with neither one called
        // twice.
        assertNotEquals(events.get(0).split(" ")[0], events.get(1).split(" ")[0]);
        settle();
    }

    @Test
    public void setUserIdStoresAndPostsIt_collectDeviceInfoPostsAgain() {
        initialize(ctx);
        settle();
        // Stores the user id and posts it asynchronously to the analysis endpoint.
        ValdelixNetwork.setUserId("user-1");

        assertEquals("user-1", ValdelixSettings.getUserId());
        // Stored encrypted with the passphrase the stored-data migration uses.
        String stored = Utils.getSharedPreferenceDataString(null, ValdelixSettings.getSharedPrefKeyIUserId());
        assertFalse(stored.contains("user-1"));
        assertEquals("user-1", EncryptionUtils.decryptAES128("userid0519", stored));

        // Waits for the asynchronous post; only analysis posts with action_type "14" are counted.
        idleUntil(() -> userPosts().size() == 1);
        assertEquals("user-1", userPosts().get(0).get("user_id"));

        // collectDeviceInfo sends a second such post and leaves the stored user id unchanged.
        ValdelixNetwork.collectDeviceInfo();
        idleUntil(() -> userPosts().size() == 2);
        assertEquals("user-1", ValdelixSettings.getUserId());
    }

    @Test
    public void settingsCalls() {
        String udid = initialize(ctx);
        settle();

        ValdelixNetwork.setDebug(true);
        assertTrue(ValdelixNetwork.isDebug());
        ValdelixNetwork.setDebug(false);
        assertFalse(ValdelixNetwork.isDebug());
        assertEquals("1.0.0", ValdelixNetwork.getSdkVersion());
        assertEquals("1", ValdelixNetwork.getSdkRevision());
        assertEquals(udid, ValdelixNetwork.getUdid());

        // A reversed range is swapped; codes run up to the top and wrap to the bottom.
        ValdelixNetwork.setRequestCodeRange(200, 100);
        // The range is swapped to 100..200; starting at 200, the first code is 200 and the next
        // wraps to 100.
        ValdelixNetwork.setRequestCode(200);
        assertEquals(200, ValdelixWorks.getRequestCode());
        assertEquals(100, ValdelixWorks.getRequestCode());
        // Request codes are static state, so the range and code are set back to 30519..65535 and
        // 30519 rather than leaving 100..200 for later tests.
        ValdelixNetwork.setRequestCodeRange(30519, 65535);
        ValdelixNetwork.setRequestCode(30519);
    }

    /**
     * Filters the recorded analysis posts to those with action_type "14", in the order the server
     * received them.
     */
    private List<Map<String, String>> userPosts() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : server.requests("/analysis/regist.php")) {
            if ("14".equals(p.get("action_type"))) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Each event names its caller; a success line also holds the number of A-3 requests at that
     * moment, which secondCallWaits uses to prove that the calls did not overlap.
     */
    private ValdelixNetworkHandler recorder(List<String> events, String name) {
        return new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                events.add(name + " ok (A-3 seen " + server.requests("/app/env/detail.php").size() + ")");
            }

            @Override
            public void onFailure(Throwable error) {
                events.add(name + " failed: " + error);
            }
        };
    }
}
