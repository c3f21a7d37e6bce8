/*
 * Tests RewardNetworkCore and the reward login session against a local AdServer, which records
 * every request's parameters per path so each test can count and inspect the calls the SDK made.
 * Each test first runs initialize and settle, so requests from startup are finished before
 * anything is counted. Responses are shaped with server.set overrides before the calls that read
 * them. The AdServer keeps login state per SID cookie, so the session tests also check that the
 * SDK sends the cookie back.
 */
package jp.valdelix.sdk.reward;

import static jp.valdelix.sdk.SdkTestSupport.await;
import static jp.valdelix.sdk.SdkTestSupport.awaitFailure;
import static jp.valdelix.sdk.SdkTestSupport.idleUntil;
import static jp.valdelix.sdk.SdkTestSupport.initialize;
import static jp.valdelix.sdk.SdkTestSupport.server;
import static jp.valdelix.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import adserver.AdServer;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reward ad status, the reward calls and the login session, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RewardNetworkCoreTest {

    /**
     * Paths of the reward login (RA-1), the login check (RA-3) and the banner status (R-10); the
     * tests count the requests recorded on them.
     */
    private static final String RA1 = "/reward/auth/login.php";
    private static final String RA3 = "/reward/auth/checkLoginStatus.php";
    private static final String R10 = "/reward/banner/detail.php";

    private Context ctx;
    private AdServer server;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        server = server();
    }

    /** Initialized, background work over, user id set (reward login needs one). */
    private String start() {
        String udid = initialize(ctx);
        settle();
        ValdelixNetwork.setUserId("user-1");
        return udid;
    }

    @Test
    public void initializePostsTheInstallOnceAndKeepsTheCampaignFlag() {
        // The R-1 install route answers with this override as campaign_flg.
        server.set("campaign_flg", "1");
        initialize(ctx);
        settle();
        // The second start must not post R-1 again, so exactly one install request is expected
        // below.
        initialize(ctx);

        assertEquals(1, server.requests("/reward/app/install/regist.php").size());
        assertEquals("1", new RewardNetworkCore().getCampaignFlg());
        // Lets this test's background work finish before the next test reads the server.
        settle();
    }

    @Test
    public void loginSessionIsCheckedThenLoggedInWithTheCookieCarried() {
        String udid = start();
        RewardNetworkCore core = new RewardNetworkCore();

        // Not logged in yet: straight to login (no signature key available: login goes on).
        assertEquals(Boolean.TRUE, await(core::waitForLogin));
        // The first wait must log in directly: RA-1 is recorded once with the stored udid and the
        // user id from start(), and RA-3 is never called.
        List<Map<String, String>> login = server.requests(RA1);
        assertEquals(1, login.size());
        assertEquals(udid, login.get(0).get("udid"));
        assertEquals("user-1", login.get(0).get("user_id"));
        assertEquals(0, server.requests(RA3).size());

        // Logged in: the check finds this session (same cookie) logged in; no second login.
        assertEquals(Boolean.TRUE, await(core::waitForLogin));
        // The check route answers login_status from the session of the SID cookie sent, so it
        // reports true only if the SDK returned the cookie set by the login response; that is why
        // RA-1 stays at one.
        assertEquals(1, server.requests(RA3).size());
        assertEquals(1, server.requests(RA1).size());

        // No udid: no check, the start goes on; one that nobody asked for ends without a crash.
        ValdelixSettings.setUdid("");
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects crashes from any thread during the udid-less starts; the finally block restores
        // the previous handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Started with a null handler, so only the crash list can show whether it failed.
            new ValdelixSession(SdkType.SDK_REWARD).startSession(null);
            assertEquals(Boolean.TRUE, await(new ValdelixSession(SdkType.SDK_REWARD)::startSession));
            // Waits until no ValdelixMutex thread is alive, so a crash from either start is
            // already recorded before the list is checked.
            idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ValdelixMutex));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
        // Still one check: neither start without a udid reached RA-3.
        assertEquals(1, server.requests(RA3).size());
    }

    @Test
    public void adStatusIsCachedUntilExpiryAndCleared() {
        start();
        RewardNetworkCore core = new RewardNetworkCore();

        // With expire 0, the first answer (the default ad_status, expected to be 1) goes stale at
        // once, so the next call must ask R-10 again.
        server.set("expire", 0);
        assertEquals(1, (int) await(h -> core.getAdStatus(AdModel.REWARDVIEW, h)));
        // The second answer gives status 0 with expire 300, so the cache keeps that 0 for the next
        // call.
        server.set("ad_status", 0);
        server.set("expire", 300);
        // Expired at once: fetched again.
        assertEquals(0, (int) await(h -> core.getAdStatus(AdModel.REWARDVIEW, h)));
        server.set("ad_status", 1);
        // Within expiry: the cached status, no request.
        assertEquals(0, (int) await(h -> core.getAdStatus(AdModel.REWARDVIEW, h)));
        // Two R-10 requests: the third call was answered from the cache even though the server's
        // status was already back to 1.
        assertEquals(2, server.requests(R10).size());

        // Dropping the cached 0 forces a third R-10 request, which sees the changed ad_status of
        // 1.
        core.clearAdStatusCache();
        assertEquals(1, (int) await(h -> core.getAdStatus(AdModel.REWARDVIEW, h)));
        assertEquals(3, server.requests(R10).size());
    }

    @Test
    public void installedAppsAreReportedAndUnlockTheAllInstallFlag() throws Exception {
        start();
        RewardNetworkCore core = new RewardNetworkCore();
        // "0" because no app has been reported installed yet, and the server sets all_install_flg
        // only when every listed app has been reported.
        assertEquals("0", await(core::getAllInstallFlg));

        // R-9 answers with the data file's app list, each entry wrapped as appli_info; three apps
        // are expected.
        JSONArray list = await(core::getAppliList_R9);
        assertEquals(3, list.length());
        for (int i = 0; i < list.length(); i++) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = list.getJSONObject(i).getJSONObject("appli_info").getString("default_package");
            // Installs each listed default_package in Robolectric's package manager so the SDK
            // finds it when scanning.
            shadowOf(ctx.getPackageManager()).installPackage(pi);
        }
        core.makeInstalledPackagesCache();
        // Reporting is asynchronous, so this waits until the server's "installed" mark holds all
        // three reported ids.
        idleUntil(() -> server.marks("installed").size() == 3);

        assertEquals(new HashSet<>(Arrays.asList("1001", "1002", "1003")),
                new HashSet<>(RewardNetworkCore.getInstalledAppliIdList()));
        // Every listed app is now reported, so the server's all-installed check gives 1.
        assertEquals("1", await(core::getAllInstallFlg));
        RewardNetwork.RewordDisplayStatus status = await(core::getRewordDisplayStatus);
        assertEquals(1, status.getAllInstallFlg());
        assertEquals(1, status.getBannerStatus());
        // Banner status 1 and expire 300 come from the server's ad_status and expire, which this
        // test leaves at their defaults.
        assertEquals(300, status.getExpireTime());
    }

    @Test
    public void rewardOffStillInitializesButRefusesRewardCalls() {
        // The A-2 settings answer carries reward "0".
        server.set("reward", "0");
        start();
        RewardNetworkCore core = new RewardNetworkCore();

        // With reward off, initialize still completes but never posts the R-1 install.
        assertEquals(0, server.requests("/reward/app/install/regist.php").size());
        // Reward calls then fail with the VALDELIX_REWARD_CAN_NOT_USED message instead of reaching
        // the server.
        Throwable e = awaitFailure(core::getRewordDisplayStatus);
        assertEquals(ValdelixException.getErrorString(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED), e.getMessage());
        assertTrue(awaitFailure(h -> core.getAdStatus(AdModel.REWARDVIEW, h)).getMessage().contains("reward"));
    }
}
