/*
 * Exercises the recommend side of the SDK from a real host activity under Robolectric:
 * initialize's install and category steps, the ad-status and unread queries, own-ad show and
 * touch, and the screens, areas, interstitials and videos it opens. setUp empties every ad view
 * stack and the own-ad data, so views left by an earlier test are never counted, then gives the
 * host a FrameLayout as its content. start initializes and clears the cached ad status. Callbacks
 * from both listener forms go into one events list, and the request paths are compared with what
 * the server recorded. Tests pump the main looper or wait until a condition holds before
 * asserting.
 */
package jp.valdelix.sdk.recommend;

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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import adserver.AdServer;
import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;
import jp.valdelix.sdk.common.adview.ValdelixAdActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Initialize's recommend step and RecommendNetwork's static calls, through the app's activity and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecommendNetworkTest {

    /**
     * Server paths, each checked through the requests the server recorded on it.
     */
    private static final String L1 = "/ad/external/app/install/regist.php";
    private static final String L2 = "/ad/external/index.php";
    private static final String L3 = "/ad/external/detail.php";
    private static final String L4 = "/ad/external/banner/detail.php";
    private static final String L5 = "/ad/external/click/regist.php";
    private static final String L6 = "/ad/external/app/start.php";
    private static final String L12 = "/ad/external/app/read/regist.php";
    private static final String L16 = "/ad/external/movie/end.php";
    /**
     * The exact message every call made before initialize reports.
     */
    private static final String NEED_INIT = ValdelixException.getErrorString(ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
    private static final String RACING = "com.example.sample.racing";

    private AdServer server;
    private KonamiIabUnityPlayerActivity host;
    private FrameLayout parent;
    /**
     * Shared by Rec and Rec1, so the order of callbacks across listeners is kept; JUnit builds a
     * new instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /** Records the second-form listener's callbacks (onFailed repeats the others and is left out). */
    private class Rec implements ValdelixWebViewListener3, ValdelixWebViewListener4 {
        public void onOpened(ValdelixListenerContainer c) { events.add("opened"); }
        public void onLoaded(ValdelixListenerContainer c) { events.add("loaded"); }
        public void onFailedOpen(ValdelixListenerContainer c, int code, String d, Throwable t) { events.add("failedOpen:" + t.getMessage()); }
        public void onFailed(ValdelixListenerContainer c, int code, String d, Throwable t) { }
        public void onClosed(ValdelixListenerContainer c) { events.add("closed"); }
        public void onClosedWithError(ValdelixListenerContainer c, int code, String d) { events.add("closedWithError:" + code); }
        public void onSoundUseStarted(ValdelixListenerContainer c) { }
        public void onSoundUseFinished(ValdelixListenerContainer c) { }
        public void onMovieFinished(ValdelixListenerContainer c) { events.add("movieEnd"); }
    }

    /** The first-form listener, recording into the same list. */
    private class Rec1 implements ValdelixWebViewListener {
        public void OnOpened() { events.add("opened"); }
        public void OnClosed() { events.add("closed"); }
        public void OnClosedWithError(int code, String d) { events.add("closedWithError:" + code); }
        public void OnFailedOpen(Throwable t) { events.add("failedOpen:" + t.getMessage()); }
    }

    @Before
    public void setUp() {
        server = server();
        for (SdkType t : SdkType.values()) {
            // Pops until the stack answers null, so every type's stack is empty however many views
            // were left on it.
            while (ValdelixAdViewUtils.adViewStackPop(t) != null) { }
        }
        ValdelixAdViewOwn.clearAllData();
        ValdelixAdViewOwn.removeJsonCache();
        // setup() runs the host activity to the resumed state, which starting activities and
        // adding ad views need.
        host = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        parent = new FrameLayout(host);
        // Ad areas are added to this parent in the tests below.
        host.setContentView(parent);
    }

    /** Initialized, background work (resume) over, no ad status cached by an earlier test. */
    private String start() {
        // The udid returned by initialize is passed back for tests that compare it with recorded
        // requests.
        String udid = initialize(host);
        settle();
        // Without this clear, an ad status cached earlier would hide the ad_status value a test
        // sets on the server.
        RecommendNetwork.clearAdStatusCache();
        return udid;
    }

    private static void idle() {
        // Runs the work already posted to the main thread, such as removing views after a close.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // Only the package name is set, so the package counts as installed but has no install
        // time.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Own ad info of a listed app (appli_id 100n, its package), cool time 60 s. */
    private static String info(int n) {
        String[] pkg = {"com.example.sample.puzzle", RACING, "com.example.sample.cards"};
        // n is 1-based: info(2) gives appli_id "1002" with the racing package.
        return "{\"appli_id\":\"100" + n + "\",\"default_package\":\"" + pkg[n - 1] + "\",\"cool_time\":60}";
    }

    @SuppressWarnings("unchecked")
    private static <T extends ValdelixAdViewCore> List<T> views(Class<T> type) {
        List<T> l = new ArrayList<>();
        for (ValdelixAdViewCore v : ValdelixAdViewUtils.getAllAdViewStack()) {
            // Matches the exact class, so subclasses of the requested type are left out.
            if (v.getClass() == type) l.add((T) v);
        }
        return l;
    }

    private static Uri pageOf(ViewGroup adView) {
        // The ad view's first child must be its WebView, or the cast throws; the shadow's last
        // loaded URL carries the query checked by the tests.
        return Uri.parse(shadowOf((WebView) adView.getChildAt(0)).getLastLoadedUrl());
    }

    private static String path(Uri url) {
        // Drops the query so only scheme, host and path are compared, for example the base URL
        // plus L2.
        return url.buildUpon().clearQuery().build().toString();
    }

    private IntentForResult awaitStarted() {
        // Peeks first, so the intent is taken from the shadow only once it has been started.
        idleUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return shadowOf(host).getNextStartedActivityForResult();
    }

    @Test
    public void initializeRegistersTheInstallOnceAndReadsTheCategoryEveryStart() {
        server.set("country_code", null); // a server that names no country does not stop the step
        String udid = start();
        // The second start registers no second install but reads the category again, so L1 has one
        // request and L3 two.
        start();

        List<Map<String, String>> install = server.requests(L1);
        assertEquals(1, install.size());
        assertEquals(udid, install.get(0).get("udid"));
        assertEquals("APPID", install.get(0).get("appli_id"));
        assertEquals(2, server.requests(L3).size());
        // The stored flag is what keeps later starts from registering the install again.
        assertTrue(Utils.getSDKSharedPreferences(SdkType.SDK_RECOMMEND).contains(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg()));
    }

    @Test
    public void resumeCachesInstalledPackagesAndNativeAdData() {
        // Installed before start, so the package scan during resume finds it.
        install(RACING);
        start();

        // Of the apps listed, only the racing package is installed, so it is the only entry in the
        // cache.
        assertEquals(asList(RACING), ValdelixCache.getCache(RecommendNetworkCore.INSTALLED_PACKAGES_CACHE_KEY));
        assertTrue(RecommendNetwork.isInstalledAppli(RACING));
        assertFalse(RecommendNetwork.isInstalledAppli("com.example.sample.puzzle"));

        // With every cache cleared, rebuilding fills the layout key once done; the data key then
        // holds three entries.
        ValdelixCache.removeAllCache();
        RecommendNetwork.makeNativeAdDataCache(null);
        idleUntil(() -> ValdelixCache.getCache(RecommendNetworkCore.NATIVE_AD_LAYOUT_CACHE_KEY) != null);
        assertEquals(3, ((JSONArray) ValdelixCache.getCache(RecommendNetworkCore.NATIVE_AD_DATA_CACHE_KEY)).length());
    }

    @Test
    public void adStatusIsCachedUntilClearedWhileTheExternalStatusIsAskedEachTime() {
        start();
        // The first query fetches the status and caches it as 1.
        assertEquals(1, (int) await(h -> RecommendNetwork.getAdStatus(AdModel.LIST, h)));
        server.set("ad_status", 0);
        // The cached app list status still answers 1 after the server changes, while the external
        // status asks the server each time and sees 0.
        assertEquals(1, (int) await(RecommendNetwork::getAppListStatus));
        assertEquals(0, (int) await(RecommendNetwork::getExternalAdStatus));

        RecommendNetwork.clearAdStatusCache();
        // After the clear, the app list status is fetched again and reads 0.
        assertEquals(0, (int) await(RecommendNetwork::getAppListStatus));
        List<Map<String, String>> asked = server.requests(L4);
        // Three L4 requests: list, then none from the external query since it sends no ad_model,
        // then list again after the clear.
        assertEquals(asList("list", null, "list"), asList(asked.get(0).get("ad_model"), asked.get(1).get("ad_model"), asked.get(2).get("ad_model")));
    }

    @Test
    public void setDestinationRegistersTheCountryOfTheUdid() {
        String udid = start();
        assertEquals("US", await(h -> RecommendNetwork.setDestination("US", h)));
        // The server marks the pair of udid and country it was sent.
        assertTrue(server.marks("destinations").contains(udid + ":US"));
    }

    @Test
    public void ownAdShowsMarkAppsReadOncePerCoolTime() {
        start();
        // All three listed apps start unread.
        assertEquals(3, (int) await(h -> RecommendNetwork.getUnreadCount(AdModel.LIST, "list-1", h)));

        RecommendNetwork.showOwnAd("own-1", info(1), "1");
        // An empty info reuses the kept info for own-1, and its 60 s cool time is still running,
        // so no read is reported.
        RecommendNetwork.showOwnAd("own-1", "", "1"); // in its cool time (the kept ad info): not reported
        RecommendNetwork.showOwnAd("own-2", AdModel.LIST, info(2), "0");
        // Two reads reach L12: own-1 and own-2.
        idleUntil(() -> server.requests(L12).size() == 2);
        RecommendNetwork.AdDisplayStatus status = await(h -> RecommendNetwork.getAdDisplayStatus(AdModel.LIST, "list-1", h));
        assertEquals(1, status.getBannerDisplayStatus());
        // Two of the three apps are read, so one stays unread.
        assertEquals(1, status.getUnreadCount());
        assertEquals(2, server.requests(L12).size());

        // 61 seconds takes the clock past the 60 s cool time, so the same empty-info show for
        // own-1 reports a read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        RecommendNetwork.showOwnAd("own-1", "", "1");
        idleUntil(() -> server.requests(L12).size() == 3);
        // The third read is for appli id 1001, taken from the kept info of own-1.
        assertEquals("1001", server.requests(L12).get(2).get("ad_appli_id"));
    }

    @Test
    public void ownAdTouchRegistersTheClickThenStartsTheInstalledAppOrOpensTheUrl() {
        String udid = start();
        install(RACING);
        // A launcher entry for the racing package lets the SDK resolve and start its main
        // activity.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = RACING;
        launcher.activityInfo.name = RACING + ".Main";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RACING), launcher);

        // The puzzle app is not installed: the click is registered with the udid and a VIEW intent
        // opens its store page; no app start is reported.
        RecommendNetwork.touchOwnAd(host, "own-1", info(1), "1", new Rec());
        idleUntil(() -> events.size() == 1);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(server.baseUrl() + "/store/1001.html", started.getDataString());
        assertEquals(udid, server.requests(L5).get(0).get("udid"));
        assertTrue(server.requests(L6).isEmpty());

        // The racing app is installed, so it is launched by package and L6 reports the start with
        // its appli id 1002.
        RecommendNetwork.touchOwnAd(host, "own-2", AdModel.LIST, info(2), "1", new Rec());
        idleUntil(() -> events.size() == 2);
        assertEquals(RACING, shadowOf(host).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("1002", server.requests(L6).get(0).get("ad_appli_id"));

        RecommendNetwork.touchOwnAd(host, "own-3", info(3), "0", new Rec()); // not clickable: no click
        // The unclickable touch has already told closed when the call returns, so no wait is
        // needed; only two clicks reached L5.
        assertEquals(asList("opened", "opened", "closed"), events);
        assertEquals(2, server.requests(L5).size());
    }

    @Test
    public void appListAndAdScreenOpenTheAdActivityOrTellThereIsNoAd() {
        start();
        RecommendNetwork.openAppList(host, "list-1", new Rec());
        // The app list opens the ad activity for a result, with the page URL in the url extra.
        IntentForResult started = awaitStarted();
        assertEquals(ValdelixAdActivity.class.getName(), started.intent.getComponent().getClassName());
        Uri url = Uri.parse(started.intent.getStringExtra("url"));
        assertEquals(server.baseUrl() + L2, path(url));
        assertEquals(asList("list", "list-1"), asList(url.getQueryParameter("ad_model"), url.getQueryParameter("location")));
        // Handing the result back through handleActivityResult is what gives the list's listener
        // the closed event, the first entry in events.
        ValdelixNetwork.handleActivityResult(started.requestCode, Activity.RESULT_OK, new Intent());

        RecommendNetwork.openAdScreen(host, AdModel.INTERSTITIAL, "scr-1", new Rec1());
        url = Uri.parse(awaitStarted().intent.getStringExtra("url"));
        // The ad model and location reach the page as query parameters, here interstitial and
        // scr-1.
        assertEquals(asList("interstitial", "scr-1"), asList(url.getQueryParameter("ad_model"), url.getQueryParameter("location")));

        server.set("ad_status", 0);
        RecommendNetwork.clearAdStatusCache();
        // Status 0 with the cache cleared: no activity starts, and the listener gets closed with
        // the no-ad-content error code.
        RecommendNetwork.openAdScreen(host, "app-1", AdModel.LIST, "scr-2", new Rec());
        idleUntil(() -> events.size() == 2);
        assertEquals(asList("closed", "closedWithError:" + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue()), events);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void adAreasOpenWithTheNativeSpotAndHideAndClose() {
        start();
        // The two area forms: an explicit Rect with the first listener form, and an app id with a
        // null Rect with the second form.
        RecommendNetwork.openAdArea(host, parent, new Rect(0, 0, 320, 50), AdModel.LIST, "area-1", AdVerticalAlign.TOP, new Rec1());
        RecommendNetwork.openAdArea(host, parent, "app-1", null, AdModel.LIST, "area-2", AdVerticalAlign.MIDDLE, new Rec());
        idleUntil(() -> views(ValdelixAdViewArea.class).size() == 2);
        HashSet<String> locations = new HashSet<>();
        for (ValdelixAdViewArea v : views(ValdelixAdViewArea.class)) {
            // Both areas load the same native spot id from the server; only their locations
            // differ.
            assertEquals("spot-1001", pageOf(v).getQueryParameter("spot_id"));
            locations.add(pageOf(v).getQueryParameter("location"));
        }
        assertEquals(new HashSet<>(asList("area-1", "area-2")), locations);

        ValdelixAdViewArea first = views(ValdelixAdViewArea.class).get(0);
        // Hiding sets GONE on the area views through posted work, so the looper is run before
        // checking.
        RecommendNetwork.setAdAreaVisible(host, parent, false);
        idle();
        assertEquals(View.GONE, first.getVisibility());

        // Closing removes every area from the stack and detaches it from its parent, and each
        // listener gets closed.
        RecommendNetwork.closeAdArea(host, parent);
        idle();
        assertTrue(views(ValdelixAdViewArea.class).isEmpty());
        assertNull(first.getParent());
        assertEquals(asList("closed", "closed"), events);
    }

    @Test
    public void interstitialsOpenInTheirThreeFormsAndCloseTogether() {
        start();
        RecommendNetwork.openInterstitial(host, "ist-1", new Rec1());
        RecommendNetwork.openInterstitial(host, "ist-2", new Rec());
        // The third form places the interstitial at a given point, with 5 as the argument before
        // the vertical alignment.
        RecommendNetwork.openInterstitial(host, "ist-3", new Point(10, 20), 5, AdVerticalAlign.MIDDLE, new Rec());
        idleUntil(() -> views(ValdelixAdViewInterstitial.class).size() == 3);
        HashSet<String> locations = new HashSet<>();
        for (ValdelixAdViewInterstitial v : views(ValdelixAdViewInterstitial.class)) {
            assertEquals("interstitial", pageOf(v).getQueryParameter("ad_model"));
            locations.add(pageOf(v).getQueryParameter("location"));
            if ("ist-2".equals(pageOf(v).getQueryParameter("location"))) {
                // No position: the 608x844 design, scaled to the 320x470 screen less its 24+8
                // margins, is centred: left margin 24, top (470 - 399) / 2.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                assertEquals(asList(24, 35), asList(lp.leftMargin, lp.topMargin));
            }
        }
        assertEquals(new HashSet<>(asList("ist-1", "ist-2", "ist-3")), locations);

        // One close shuts all three interstitials, and each listener gets its own closed.
        RecommendNetwork.closeInterstitial(host);
        idle();
        assertTrue(views(ValdelixAdViewInterstitial.class).isEmpty());
        assertEquals(asList("closed", "closed", "closed"), events);
    }

    @Test
    public void movieInterstitialEndReachesTheListenerAndTheServer() {
        String udid = start();
        RecommendNetwork.openInterstitialMovie(host, "mov-1", new Rec());
        idleUntil(() -> views(ValdelixAdViewInterstitial.class).size() == 1);
        WebView web = (WebView) views(ValdelixAdViewInterstitial.class).get(0).getChildAt(0);
        // The WebView client intercepts the movie_end URL and answers true, so the page does not
        // navigate.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "valdelix://movie_end"));

        // The listener hears the movie end before the server request is sent.
        assertEquals(asList("movieEnd"), events);
        idleUntil(() -> server.requests(L16).size() == 1);
        // The end report carries the ad's location and the udid.
        assertEquals(asList("mov-1", udid), asList(server.requests(L16).get(0).get("location"), server.requests(L16).get(0).get("udid")));

        RecommendNetwork.closeInterstitial(host);
        idle();
        assertTrue(views(ValdelixAdViewInterstitial.class).isEmpty());
    }

    @Test
    public void videoOpensOverTheContentOrInTheAdActivity() {
        start();
        RecommendNetwork.openVideoView(host, "vid-1", new Rec());
        idle();
        ValdelixAdViewScreen view = views(ValdelixAdViewScreen.class).get(0);
        // The video view is added to the activity's content root, not to the test's parent.
        assertSame(host.findViewById(android.R.id.content), view.getParent());
        assertEquals("vid-1", pageOf(view).getQueryParameter("location"));

        RecommendNetwork.openVideoActivty(host, "vid-2", new Rec());
        // The activity form starts the ad activity with the location in the url extra.
        IntentForResult started = awaitStarted();
        assertEquals(ValdelixAdActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("vid-2", Uri.parse(started.intent.getStringExtra("url")).getQueryParameter("location"));
    }

    @Test
    public void limitedTrackingUsesTheUnknownEndpointsWithoutAUdid() {
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        try {
            // Initialize answers an empty udid while tracking is limited.
            assertEquals("", await(h -> ValdelixNetwork.initialize(host, "APPID", Environment.RELEASE, h)));
            settle();
            // No install registration is made; the ad info is fetched from the unknown path
            // instead.
            assertTrue(server.requests(L1).isEmpty());
            assertEquals(1, server.requests("/ad/unknown/adInfo.php").size());

            assertEquals(3, (int) await(h -> RecommendNetwork.getUnreadCount(AdModel.LIST, "list-1", h)));
            // The unread query goes to an unknown path and sends no udid key.
            assertFalse(server.requests("/ad/unknown/dummyCheckAllRead.php").get(0).containsKey("udid"));
            // setDestination needs a udid, so it fails without reaching the server.
            assertEquals("UDID not set", awaitFailure(h -> RecommendNetwork.setDestination("US", h)).getMessage());
        } finally {
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
            // Rechecks the advertising id and waits until that check finishes, so it is not still
            // running during the next test.
            GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(host);
            idleUntil(() -> !GoogleAdvertisingId.isProcessingAdId());
        }
    }

    @Test
    public void callsBeforeInitializationTellNeedToInitialize() {
        ValdelixSettings.setIsInitialized(false);
        // Every call that takes a handler fails with the need-to-initialize message.
        List<Consumer<ValdelixNetworkHandler>> calls = asList(
                h -> RecommendNetwork.getAdStatus(AdModel.LIST, h),
                h -> RecommendNetwork.getUnreadCount(AdModel.LIST, "list-1", h),
                h -> RecommendNetwork.getAdDisplayStatus(AdModel.LIST, "list-1", h),
                RecommendNetwork::getExternalAdStatus,
                h -> RecommendNetwork.setDestination("US", h),
                RecommendNetwork::makeNativeAdDataCache);
        for (Consumer<ValdelixNetworkHandler> call : calls) {
            assertEquals(NEED_INIT, awaitFailure(call).getMessage());
        }

        // Calls that open views report the same message through the listener's failedOpen.
        RecommendNetwork.openAdScreen(host, "app-1", AdModel.LIST, "scr-1", new Rec());
        RecommendNetwork.openInterstitialMovie(host, "mov-1", new Rec());
        RecommendNetwork.touchOwnAd(host, "own-1", info(1), "1", new Rec());
        idle();
        assertEquals(asList("failedOpen:" + NEED_INIT, "failedOpen:" + NEED_INIT, "failedOpen:" + NEED_INIT), events);
        // No ad status request was sent, so the check comes before any network call.
        assertTrue(server.requests(L4).isEmpty());
    }
}
