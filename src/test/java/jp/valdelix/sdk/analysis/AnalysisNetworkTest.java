/*
 * Drives the SDK's analysis posts end to end under Robolectric. Each test initializes against the
 * local server returned by server(), triggers a call or a resume, and waits with settle, await or
 * idleUntil. It then reads back the form fields the server recorded for each path. The posts
 * helper filters those recorded requests by action_type, so each assertion counts only one kind of
 * post on a shared path. tearDown undoes the two global changes some tests make: limited ad
 * tracking and a changed default locale.
 */
package jp.valdelix.sdk.analysis;

import static java.util.Arrays.asList;
import static jp.valdelix.sdk.SdkTestSupport.await;
import static jp.valdelix.sdk.SdkTestSupport.awaitFailure;
import static jp.valdelix.sdk.SdkTestSupport.idleUntil;
import static jp.valdelix.sdk.SdkTestSupport.initialize;
import static jp.valdelix.sdk.SdkTestSupport.server;
import static jp.valdelix.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adserver.AdServer;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Initialize's analysis step, the first-boot and DAU posts, own-ad show and touch, reach points, click ids, the browser sync and the unknown endpoints, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisNetworkTest {

    /**
     * The first-boot, DAU, reach-point, user-id and click-id posts all share this path and differ
     * only in action_type, so counts go through posts rather than the raw request list.
     */
    private static final String AN1 = "/analysis/regist.php";
    /**
     * Path for the same posts while ad tracking is limited; the test below checks that no post
     * here carries a udid.
     */
    private static final String AN1U = "/analysis/unknown/regist.php";

    /**
     * Captured when the instance is built, before any test changes the default, so tearDown can
     * put the original back.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private Context ctx;
    private AdServer server;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        server = server();
    }

    @After
    public void tearDown() {
        // The limit is a static switch; left on, later tests would run without a udid and hit the
        // unknown endpoints.
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        Locale.setDefault(defaultLocale);
    }

    /**
     * Keeps the server's arrival order. A request with no action_type is skipped, because equals
     * on the given string returns false for null.
     */
    private List<Map<String, String>> posts(String path, String actionType) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : server.requests(path)) {
            if (actionType.equals(p.get("action_type"))) {
                out.add(p);
            }
        }
        return out;
    }

    @Test
    public void initializePostsTheFirstBoot_aFailedPostFailsItAndIsRetried() {
        // An HTTP 500 answer on the first-boot path makes the analysis step of initialize fail.
        server.set("http:" + AN1, 500);
        // Clears the flag an earlier test may have left set, so initialize runs all its steps
        // again.
        ValdelixSettings.setIsInitialized(false);
        Throwable e = awaitFailure(h -> ValdelixNetwork.initialize(ctx, "APPID", Environment.RELEASE, h));
        // The message prefix names the step of initialize that failed.
        assertTrue(e.getMessage(), e.getMessage().startsWith("Analysis: "));
        // A failed step leaves the SDK uninitialized, so the next initialize has to post the first
        // boot again.
        assertFalse(Utils.isSDKInitialized());

        server.reset();
        // With the error answer gone, this initialize succeeds, and its single first-boot post
        // carries the udid it returns and the app id it was given.
        String udid = initialize(ctx);
        List<Map<String, String>> boot = posts(AN1, "1");
        assertEquals(1, boot.size());
        assertEquals(udid, boot.get(0).get("udid"));
        assertEquals("APPID", boot.get(0).get("appli_id"));
        // Lets background work started by initialize finish before the next test.
        settle();
    }

    @Test
    public void resumePostsTheFirstBootOnceAndTheDauOnceADay() {
        initialize(ctx);
        settle();
        ValdelixNetwork.resume();
        settle();
        // After initialize and one resume there is exactly one first-boot post and one DAU post.
        assertEquals(1, posts(AN1, "1").size());
        assertEquals(1, posts(AN1, "2").size());

        // The next day: the stored date of the last DAU post is an earlier one.
        String key = AnalysisNetworkConsts.getSharedPrefKeyRegistDate();
        // Writes an old date in the same encrypted form, with the key string also used as the AES
        // key argument; commit writes synchronously, so the value is in place before resume reads
        // it.
        Utils.getSDKSharedPreferences(AnalysisNetworkConsts.sdkType).edit()
                .putString(key, EncryptionUtils.encryptAES128(key, "20000101")).commit();
        ValdelixNetwork.resume();
        settle();
        // The first boot is never posted again, but the earlier stored date makes this resume post
        // a second DAU.
        assertEquals(1, posts(AN1, "1").size());
        assertEquals(2, posts(AN1, "2").size());
    }

    @Test
    public void ownAdShowAndTouchAreRegistered() {
        String udid = initialize(ctx);
        settle();
        // The four lists are parallel: index 1 of the act names and times becomes the act_name[1]
        // and act_time[1] fields, here "a1" and "20".
        await(h -> AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "Sample Puzzle", 1001, "desc", 7, "http://app",
                asList("a0", "a1"), asList("d0", "d1"), asList("10", "20"), asList("u0", "u1"), h));
        Map<String, String> show = server.requests("/analysis/list/regist.php").get(0);
        assertEquals("4", show.get("action_type"));
        assertEquals("1001", show.get("app_id"));
        assertEquals("a1", show.get("act_name[1]"));
        assertEquals("20", show.get("act_time[1]"));
        assertEquals(udid, show.get("udid"));

        await(h -> AnalysisNetwork.touchOwnAd(SdkType.SDK_RECOMMEND, "Sample Puzzle", 1001, "desc", 7, "http://app",
                1, "d1", 20, "u1", 1, "apli://open", h));
        Map<String, String> touch = server.requests("/analysis/click/regist.php").get(0);
        assertEquals("5", touch.get("action_type"));
        assertEquals("1", touch.get("cell_index"));
        assertEquals("apli://open", touch.get("act_apli_url"));
        assertEquals(udid, touch.get("udid"));
    }

    @Test
    public void reachPointIsPosted() {
        initialize(ctx);
        settle();
        await(h -> AnalysisNetwork.postReachPointData("3", h));
        // The value handed to postReachPointData comes back as reach_point on an action type 3
        // post.
        assertEquals("3", posts(AN1, "3").get(0).get("reach_point"));
    }

    @Test
    public void limitedTrackingUsesTheUnknownEndpointsWithoutUdid() {
        initialize(ctx);
        settle();
        // Switched on after initialize; resume then clears the stored udid, and idleUntil waits
        // until it reads as an empty string.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        ValdelixNetwork.resume();
        idleUntil(() -> "".equals(ValdelixSettings.getUdid()));
        settle();

        await(h -> AnalysisNetwork.postReachPointData("4", h));
        // setUserId posts asynchronously, so the wait below holds until its action type 14 post
        // has arrived.
        ValdelixNetwork.setUserId("user-9");
        // Null act lists are accepted for an own ad with no acts.
        await(h -> AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "n", 1001, "d", 0, "u", null, null, null, null, h));
        await(h -> AnalysisNetwork.touchOwnAd(SdkType.SDK_RECOMMEND, "n", 1001, "d", 0, "u", 0, "d", 0, "u", 0, "x", h));
        idleUntil(() -> posts(AN1U, "14").size() == 1);

        assertEquals("4", posts(AN1U, "3").get(0).get("reach_point"));
        assertEquals("user-9", posts(AN1U, "14").get(0).get("user_id"));
        assertEquals(1, server.requests("/analysis/unknown/listRegist.php").size());
        assertEquals(1, server.requests("/analysis/unknown/clickRegist.php").size());
        // No post on the unknown path carries a udid field.
        for (Map<String, String> p : server.requests(AN1U)) {
            assertNull(p.get("udid"));
        }
        // Neither the reach point nor the user id reached the normal path.
        assertEquals(0, posts(AN1, "3").size() + posts(AN1, "14").size());
    }

    @Test
    public void clickIdIsReportedOnceItsAppIsInstalled() throws Exception {
        initialize(ctx);
        settle();
        // The ad page's bridge (package-private) registers the click for an app not installed.
        Class<?> bridge = Class.forName("jp.valdelix.sdk.common.adview.ValdelixJSObject");
        // The class and its constructor are package-private, so both the constructor and the
        // method need setAccessible before use.
        Constructor<?> c = bridge.getDeclaredConstructor();
        Method regist = bridge.getMethod("registClickId", String.class, String.class, String.class, String.class);
        c.setAccessible(true);
        regist.setAccessible(true);
        // 1 is what the bridge answers when it stores the click id for the package that is not
        // installed.
        assertEquals(1, regist.invoke(c.newInstance(), "click-1", "1001", "sample://", "com.example.sample.puzzle"));
        ValdelixNetwork.resume();
        settle();
        // While the package is missing, resume reports no click id.
        assertEquals(0, posts(AN1, "25").size());

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.sample.puzzle";
        // An install time one second in the future falls after the click was registered.
        pi.firstInstallTime = System.currentTimeMillis() + 1000;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        // A device in Thai: its own calendar counts other years; the server still gets the
        // Gregorian date in ASCII digits.
        Locale.setDefault(new Locale("th", "TH"));
        ValdelixNetwork.resume();
        idleUntil(() -> posts(AN1, "25").size() == 1);
        Map<String, String> p = posts(AN1, "25").get(0);
        assertEquals("click-1", p.get("click_id"));
        assertEquals("1001", p.get("appli_id_to"));
        // The expected value is built with Locale.US; Z renders the zone offset as +hhmm, so both
        // sides must format the same instant identically.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date(pi.firstInstallTime)), p.get("install_date"));
        // Lets the server's answer be handled before the next resume checks whether the click id
        // is still stored.
        settle();

        // Confirmed by the server, so removed: the next resume reports nothing.
        ValdelixNetwork.resume();
        settle();
        // The count stays at one: the confirmed click id is no longer stored.
        assertEquals(1, posts(AN1, "25").size());
    }

    @Test
    public void browserSyncOpensTheServersUrlInTheExternalBrowser() throws Exception {
        // setup() brings the activity up so its shadow can record the intents it starts.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        String url = await(h -> AnalysisNetwork.openExternalWebBrowser(act, "APPID", Environment.RELEASE, h));
        // The opened URL is a sync page on the same server, with a query appended.
        assertTrue(url, url.startsWith(server.baseUrl() + "/analysis/sync.html?"));
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        // The sync URL request carries the udid stored by the SDK.
        assertEquals(ValdelixSettings.getUdid(), server.requests("/analysis/app/getSyncUrl.php").get(0).get("udid"));

        // Recorded for this app version and id: not opened again.
        assertNull(await(h -> AnalysisNetwork.openExternalWebBrowser(act, "APPID", Environment.RELEASE, h)));
        assertNull(shadowOf(act).getNextStartedActivity());

        // With the app id the server's sync status decides: not synced yet, so it opens ...
        String url2 = await(h -> AnalysisNetwork.openWebBrowserWithAppliId(act, "APPID", Environment.RELEASE, h));
        assertEquals(url2, shadowOf(act).getNextStartedActivity().getDataString());
        // ... and once the browser has visited the page, it does not.
        new URL(url2).openStream().close();
        assertNull(await(h -> AnalysisNetwork.openWebBrowserWithAppliId(act, "APPID", Environment.RELEASE, h)));
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
