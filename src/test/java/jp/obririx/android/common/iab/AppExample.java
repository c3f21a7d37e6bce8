/*
 * Robolectric test that launches the manifest's launcher activity and drives it the way the game
 * scripts would, printing each result. It first seeds a billing catalogue, connects billing,
 * fetches product details and buys each product, then reads the inventory. Next it points the ad
 * SDK at a local AdServer through a system property, initializes it, asks for an ad status, and
 * opens and closes an ad area. Callbacks only run when the main looper is idled, so every step is
 * followed by idle, waitFor or await. The SDK's handler callbacks become return values through
 * await.
 */
package jp.obririx.android.common.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInBillingService;

import adserver.AdServer;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The README's start command: Robolectric plays Android and launches the manifest's launcher
 * activity; this class plays the game scripts' part on it and prints each result.
 * Run: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        say("launcher activity: " + launch.getComponent().getClassName());
        // asSubclass throws if the launcher isn't an Activity, and the cast on the next line
        // throws if it isn't a KonamiIabUnityPlayerActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume before the billing calls use
        // it.
        KonamiIabUnityPlayerActivity activity = (KonamiIabUnityPlayerActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        say("app label: " + activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));

        // The store's catalogue, as its console would list it.
        StandInBillingService.reset();
        // These products are added before initializeIAB, so they are in place by the time billing
        // connects and is queried.
        StandInBillingService.addProduct("coins_100", BillingClient.ProductType.INAPP, "100 coins");
        StandInBillingService.addProduct("season_pass", BillingClient.ProductType.SUBS, "Season pass", "monthly");

        activity.initializeIAB(ok -> say("billing connected: " + ok),
                (result, purchase) -> say("buy finished: response " + result.getResponseCode() + ", purchase " + purchase));
        // The connection callback is posted to the main looper and runs only here, so its line
        // prints before the payment check below.
        idle();
        say("can make payment: " + activity.canMakePayment() + ", connection state " + activity.getConnectionState());

        activity.getItemProductDetails(BillingClient.ProductType.INAPP, new String[]{"coins_100"}, (result, list) -> {
            say("catalogue (INAPP): " + list.size() + " product(s)");
            for (com.android.billingclient.api.ProductDetails pd : list) {
                say("  " + pd.getProductId() + " \"" + pd.getTitle() + "\"");
                // buyItem runs inside the details callback, once per returned product, so an empty
                // list means no purchase is attempted.
                activity.buyItem(pd, 0, "account-1", "profile-1");
            }
        });
        idle();
        activity.getInventory(BillingClient.ProductType.INAPP,
                (result, purchases) -> say("owned purchases: " + purchases.size()));
        idle();

        // The ad SDK, against the stand-in ad server on this machine.
        AdServer server = AdServer.shared();
        // The property is set before ValdelixNetwork.initialize or any other SDK call below is
        // made.
        System.setProperty(ValdelixConsts.SERVER_URL_PROPERTY, server.baseUrl());
        say("ad server: " + server.baseUrl());
        // A failed initialize doesn't throw: await returns the string "failed: " plus the message,
        // and that string is what gets printed as the udid.
        Object udid = await(h -> ValdelixNetwork.initialize(activity, "1001", ValdelixConsts.Environment.RELEASE, h));
        say("ad SDK initialized, udid " + udid);
        say("ad status (list): " + await(h -> RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.LIST, h)));

        FrameLayout area = new FrameLayout(activity);
        activity.setContentView(area);
        List<String> events = new ArrayList<>();
        ValdelixWebViewListener2 listener = new ValdelixWebViewListener2() {
            public void onOpened(ValdelixListenerContainer c) { events.add("opened"); }
            public void onLoaded(ValdelixListenerContainer c) { events.add("loaded"); }
            public void onFailedOpen(ValdelixListenerContainer c, int code, String text, Throwable t) { events.add("failed " + code); }
            public void onFailed(ValdelixListenerContainer c, int code, String text, Throwable t) { }
            public void onClosed(ValdelixListenerContainer c) { events.add("closed"); }
            public void onClosedWithError(ValdelixListenerContainer c, int code, String text) { events.add("closed with error " + code); }
        };
        RecommendNetwork.openAdArea(activity, area, null, new Rect(0, 0, 320, 50), ValdelixConsts.AdModel.LIST, "top-banner",
                ValdelixConsts.AdVerticalAlign.TOP, listener);
        // waitFor gives up silently after 20 seconds, so a view that never arrives shows up as 0
        // views in the next line rather than as an error.
        waitFor(() -> area.getChildCount() > 0);
        say("ad area opened: " + area.getChildCount() + " view(s) in the area");
        RecommendNetwork.closeAdArea(activity, area);
        waitFor(() -> events.contains("closed"));
        say("ad area closed: listener heard " + events);
    }

    /**
     * The one-element array lets the anonymous handler hand back its result. A success with a null
     * response leaves the slot null, so waitFor runs its full 20 seconds and await returns null.
     */
    private static Object await(Consumer<ValdelixNetworkHandler> call) {
        Object[] answer = new Object[1];
        call.accept(new ValdelixNetworkHandler() {
            public void onSuccess(Object response) { answer[0] = response; }
            public void onFailure(Throwable error) { answer[0] = "failed: " + error.getMessage(); }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static void waitFor(BooleanSupplier done) {
        // Deadline of 20,000 ms from now, shared by every waitFor call.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass idles the main looper so posted callbacks can change the condition, then
            // sleeps 10 ms so other threads can make progress.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, whether or not the condition holds.
                return;
            }
        }
    }

    private static void idle() {
        // Runs the tasks already queued on the paused main looper, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
