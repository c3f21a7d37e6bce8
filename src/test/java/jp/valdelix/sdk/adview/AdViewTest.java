/*
 * Exercises the ad screen (a separate activity started for a result), the ad area (a view added
 * over a parent layout) and the ad page's JS bridge, with the app's activity as host. setUp
 * empties the ad view stacks and the server, initializes the SDK, waits for its follow-up requests
 * to finish, and then sets a user id and a fresh parent layout. Page events are driven by calling
 * the WebView's client directly. The container's callbacks are recorded as strings in events, so
 * each test checks the order of the callbacks as well as the result on screen or on the stack.
 */
package jp.valdelix.sdk.adview;

import static java.util.Arrays.asList;
import static jp.valdelix.sdk.SdkTestSupport.await;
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

import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;
import jp.valdelix.sdk.common.adview.ValdelixAdActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkCore;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.RobolectricTestRunner;

/** The ad screen, the ad area and the ad page's JS bridge, through the app's activity and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    /**
     * Path after the server's base URL of the page that both the reward screen and the reward area
     * load.
     */
    private static final String R3 = "/reward/app/index.php";
    /**
     * Error string that a failed open carries when the SDK counts as not initialized.
     */
    private static final String NEED_INIT = ValdelixException.getErrorString(ErrorCode.VALDELIX_NEED_TO_INITIALIZE);

    private AdServer server;
    private String udid;
    private KonamiIabUnityPlayerActivity host;
    private FrameLayout parent;
    private RewardNetworkCore core;
    /**
     * Tests index into this list, so a missing or extra callback shifts every later check.
     */
    private final List<String> events = new ArrayList<>();

    /** Records the container's callbacks (onFailed repeats the others and is left out). */
    private class Rec implements ValdelixWebViewListener3, ValdelixWebViewListener4 {
        public void onOpened(ValdelixListenerContainer c) { events.add("opened"); }
        public void onLoaded(ValdelixListenerContainer c) { events.add("loaded"); }
        public void onFailedOpen(ValdelixListenerContainer c, int code, String d, Throwable t) { events.add("failedOpen:" + t.getMessage()); }
        public void onFailed(ValdelixListenerContainer c, int code, String d, Throwable t) { }
        public void onClosed(ValdelixListenerContainer c) { events.add("closed"); }
        public void onClosedWithError(ValdelixListenerContainer c, int code, String d) { events.add("closedWithError:" + code); }
        public void onSoundUseStarted(ValdelixListenerContainer c) { events.add("sound+"); }
        public void onSoundUseFinished(ValdelixListenerContainer c) { events.add("sound-"); }
        public void onMovieFinished(ValdelixListenerContainer c) { events.add("movieEnd"); }
    }

    /**
     * Every container reports to the same events list, so callbacks from several opens in one test
     * share one ordering.
     */
    private ValdelixListenerContainer container(String requestCode) {
        return new ValdelixListenerContainer(requestCode, AdModel.REWARDVIEW, "top", new Rec());
    }

    @Before
    public void setUp() {
        server = server();
        for (SdkType t : SdkType.values()) {
            // The view stacks are static, so views left over from earlier tests are popped;
            // otherwise isAdViewOpened could be true from the start.
            while (ValdelixAdViewUtils.adViewStackPop(t) != null) { }
        }
        host = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        udid = initialize(host);
        // Waits out the requests that initialize sets off, so they do not land in a test's server
        // state.
        settle();
        ValdelixNetwork.setUserId("user-1");
        parent = new FrameLayout(host);
        host.setContentView(parent);
        core = new RewardNetworkCore();
    }

    /**
     * The ad views hold their WebView as their first child.
     */
    private static WebView webOf(ViewGroup adView) {
        return (WebView) adView.getChildAt(0);
    }

    /**
     * The proxy answers true to isForMainFrame and null to every other method, so the HTTP error
     * is reported for the main frame; any other method with a primitive return type would fail on
     * that null.
     */
    private static WebResourceRequest mainFrame() {
        return (WebResourceRequest) Proxy.newProxyInstance(AdViewTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? true : null);
    }

    private IntentForResult awaitStarted() {
        // The launch follows the SDK's asynchronous work, so this polls until a started intent is
        // there and then takes it off the queue.
        idleUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return shadowOf(host).getNextStartedActivityForResult();
    }

    private ValdelixAdViewArea awaitArea() {
        idleUntil(() -> core.isAdViewOpened(ValdelixAdViewArea.class));
        // The area sits inside an overlay appended last to parent, so the ad view is that
        // overlay's first child.
        ViewGroup overlay = (ViewGroup) parent.getChildAt(parent.getChildCount() - 1);
        return (ValdelixAdViewArea) overlay.getChildAt(0);
    }

    @Test
    public void openAdScreenShowsTheAdActivityAndItsCloseComesBackThroughTheActivityResult() {
        core.openAdScreen(host, "top", container(null));
        IntentForResult started = awaitStarted();
        assertEquals(ValdelixAdActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(started.requestCode, started.intent.getIntExtra("requestCode", -1));
        Uri url = Uri.parse(started.intent.getStringExtra("url"));
        // Clearing the query compares just the page URL; location and ad model travel as query
        // parameters.
        assertEquals(server.baseUrl() + R3, url.buildUpon().clearQuery().build().toString());
        assertEquals("top", url.getQueryParameter("location"));
        assertEquals(AdModel.REWARDVIEW.getAdModelString(), url.getQueryParameter("ad_model"));
        assertTrue(core.isAdViewOpened(ValdelixAdViewScreen.class));

        // Robolectric does not create the started activity, so it is built here from the same
        // intent.
        ValdelixAdActivity ad = Robolectric.buildActivity(ValdelixAdActivity.class, started.intent).setup().get();
        WebView web = webOf(ad.findViewById(android.R.id.content));
        assertEquals(url.toString(), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Page finish gives loaded. The client consumes each custom-scheme URL (returns true), and
        // they map in turn to sound start, sound end, movie end and close.
        client.onPageFinished(web, url.toString());
        for (String signal : asList("sound_start", "sound_end", "movie_end", "close")) {
            assertTrue(client.shouldOverrideUrlLoading(web, "valdelix://" + signal));
        }
        assertTrue(ad.isFinishing());
        assertEquals(asList("opened", "loaded", "sound+", "sound-", "movieEnd"), events);
        assertFalse(core.isAdViewOpened(ValdelixAdViewScreen.class));

        // The app's activity hands the result on; a plain close has no extras.
        shadowOf(host).receiveResult(started.intent, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        // closed arrives only when the result is passed on, at index 5, after the five callbacks
        // from the page.
        assertEquals("closed", events.get(5));

        // A page that fails to load ends the activity with its error code.
        core.openAdScreen(host, "top", container(null));
        started = awaitStarted();
        ad = Robolectric.buildActivity(ValdelixAdActivity.class, started.intent).setup().get();
        web = webOf(ad.findViewById(android.R.id.content));
        // A 500 on the main frame ends the activity with an error result; passing that on gives
        // closedWithError with the content-server-error code as event 6.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, mainFrame(),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        shadowOf(host).receiveResult(started.intent, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        assertEquals("closedWithError:" + ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR.getValue(), events.get(6));
        assertEquals(7, events.size());
    }

    @Test
    public void openAdAreaAddsTheViewInTheRectAndTheCloseAndVisibleCallsActOnIt() {
        // The Rect (10,20)-(110,70) becomes margins 10 and 20 and a size of 100 by 50 (right minus
        // left, bottom minus top). Request code 77 is the one CloseAdView uses below.
        core.openAdArea(host, parent, new Rect(10, 20, 110, 70), "area", container("77"));
        ValdelixAdViewArea view = awaitArea();
        // Looking the view up leaves it on the stack, where the close by request code finds it.
        assertSame(view, ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_REWARD, view));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(asList(10, 20, 100, 50), asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        WebView web = webOf(view);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(server.baseUrl() + R3, url.buildUpon().clearQuery().build().toString());
        assertEquals("area", url.getQueryParameter("location"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url.toString());

        // The visibility change is checked only after the main looper has been idled.
        core.setAdAreaVisible(host, parent, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());

        // Closing by request code 77 finds the view on the reward stack and removes it at once,
        // with no idle in between.
        ValdelixCore.CloseAdView(SdkType.SDK_REWARD, 77);
        assertNull(view.getParent());
        assertFalse(core.isAdViewOpened(ValdelixAdViewArea.class));
        assertEquals(asList("opened", "loaded", "closed"), events);

        // A page that fails before it opened: failure callback, view gone.
        core.openAdArea(host, parent, null, "area", container("78"));
        view = awaitArea();
        // A 404 before the page opened gives failedOpen with the content-server-error string at
        // index 3, after opened, loaded and closed, and removes the view.
        shadowOf(webOf(view)).getWebViewClient().onReceivedHttpError(webOf(view), mainFrame(),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertNull(view.getParent());
        assertEquals("failedOpen:" + ValdelixException.getErrorString(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR), events.get(3));

        core.openAdArea(host, parent, null, "area", container("79"));
        view = awaitArea();
        // closeAdArea closes the area open on parent, which adds closed at index 4.
        core.closeAdArea(host, parent);
        assertNull(view.getParent());
        assertEquals("closed", events.get(4));

        // Status 0: no ad, nothing added.
        server.set("ad_status", 0);
        // Clearing the cached status makes the next open take the 0 just set on the server.
        core.clearAdStatusCache();
        int children = parent.getChildCount();
        core.openAdArea(host, parent, null, "area", container("80"));
        // No view appears in this case, so the wait is on the sixth event: closedWithError with
        // the no-ad-content code, and parent keeps its child count.
        idleUntil(() -> events.size() == 6);
        assertEquals("closedWithError:" + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), events.get(5));
        assertEquals(children, parent.getChildCount());
    }

    @Test
    public void withTheRewardInitializeFlagMissingNeedToInitializeIsReportedAndNoAdOpens() {
        // A first status query returns 1, showing the SDK is initialized; removing the reward
        // initialize flag from the SDK preferences afterwards makes both kinds of open fail.
        assertEquals(1, (int) await(h -> core.getAdStatus(AdModel.REWARDVIEW, h)));
        Utils.getSDKSharedPreferences(SdkType.SDK_REWARD).edit()
                .remove(RewardNetworkConsts.getSharedPrefKeyInitializeFlg()).commit();

        core.openAdScreen(host, "top", container(null));
        core.openAdArea(host, parent, null, "area", container(null));
        shadowOf(Looper.getMainLooper()).idle();

        // Each open reports need-to-initialize through failedOpen, no activity is started and
        // nothing is added to parent.
        assertEquals(asList("failedOpen:" + NEED_INIT, "failedOpen:" + NEED_INIT), events);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals(0, parent.getChildCount());
    }

    /**
     * Calls a public no-argument bridge method by reflection, as the page's script would;
     * setAccessible also covers a bridge class that is not public.
     */
    private static Object call(Object bridge, String method) throws Exception {
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(bridge);
    }

    @Test
    public void theAdPageBridgeAnswersUserIdAndLoginParameters() throws Exception {
        core.openAdArea(host, parent, null, "area", container(null));
        Object bridge = shadowOf(webOf(awaitArea())).getJavascriptInterface("ValdelixJSObject");
        assertEquals("user-1", call(bridge, "getUserId"));
        // The login parameters are a JSON string carrying the udid from initialize and the user id
        // from setUp.
        JSONObject login = new JSONObject((String) call(bridge, "getLoginParameters"));
        assertEquals(udid, login.getString("udid"));
        assertEquals("user-1", login.getString("user_id"));

        // Tracking limited: the recommend page is the unknown one and the bridge gives no login.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        // finally turns tracking back on and waits for the ad id lookup to end, so later tests
        // start with tracking enabled.
        try {
            GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(host);
            // The ad id check runs asynchronously, so this waits until the SDK has picked up the
            // limited flag.
            idleUntil(GoogleAdvertisingId::isLimitAdTrackingEnabled);
            // A recommend-type area opened directly: with tracking limited it loads
            // indexUnknown.php, and its bridge answers an empty JSON object.
            ValdelixAdViewArea view = new ValdelixAdViewArea(host, SdkType.SDK_RECOMMEND, container(null));
            view.openNative(parent, null, AdModel.LIST, "list", AdVerticalAlign.TOP, null);
            Uri url = Uri.parse(shadowOf(webOf(view)).getLastLoadedUrl());
            assertEquals(server.baseUrl() + "/ad/external/indexUnknown.php", url.buildUpon().clearQuery().build().toString());
            assertEquals("{}", call(shadowOf(webOf(view)).getJavascriptInterface("ValdelixJSObject"), "getLoginParameters"));
        } finally {
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
            GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(host);
            idleUntil(() -> !GoogleAdvertisingId.isProcessingAdId());
        }
    }
}
