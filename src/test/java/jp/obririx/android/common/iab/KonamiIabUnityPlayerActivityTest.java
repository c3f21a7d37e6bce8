/*
 * Drives the activity's billing API against StandInBillingService under Robolectric. Each test
 * starts from a reset catalogue with one in-app product and two subscriptions, and a newly
 * launched, connected activity whose listeners record every setup and purchase result. Billing
 * answers arrive as tasks posted to the main looper, so every call is followed by idle() before
 * any listener output is read. Helpers fetch ProductDetails, run a paid purchase flow and list
 * owned purchases. The tests then check purchases, consumption, acknowledgement, upgrades, history
 * and feature queries through the recorded lists.
 */
package jp.obririx.android.common.iab;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The billing calls as the game's scripts run them on the app's activity. */
@RunWith(RobolectricTestRunner.class)
public class KonamiIabUnityPlayerActivityTest {

    /**
     * Rebuilt for each test in setUp; only this instance has the recording listeners attached.
     */
    private KonamiIabUnityPlayerActivity activity;
    /**
     * Holds one entry per setup-finished callback; a reconnect after a disconnect adds another, so
     * its length counts connections.
     */
    private final List<Boolean> inits = new ArrayList<>();
    /**
     * Response code of each purchase-flow result in call order, parallel to bought, so index i of
     * both lists belongs to the same flow.
     */
    private final List<Integer> buyCodes = new ArrayList<>();
    /**
     * Purchase from each flow result; it is null when the flow ended without one, as an unpaid
     * flow does.
     */
    private final List<Purchase> bought = new ArrayList<>();
    /**
     * Shared collector for the response codes of tests that check several calls in order.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // The service's catalogue and purchases outlive a test, so reset comes first to keep tests
        // from seeing each other's products and purchases.
        StandInBillingService.reset();
        StandInBillingService.addProduct("gems", INAPP, "Gems");
        // pass has two offers, so offer indexes 0 and 1 are valid and 2 is out of range; pass_plus
        // has the single offer that the upgrade test names.
        StandInBillingService.addProduct("pass", SUBS, "Pass", "monthly", "yearly");
        StandInBillingService.addProduct("pass_plus", SUBS, "Pass plus", "plus_monthly");
        activity = launch();
        // Both flags are set before initializeIAB, so the first connection already acknowledges
        // purchases and reconnects after a disconnect.
        activity.isAcknowledgeOnPurchase(true);
        activity.isRestartConnectionOnDisconnected(true);
        // Setup results go to inits and purchase results to buyCodes and bought; the connection
        // completes only when the looper runs, hence the idle below.
        activity.initializeIAB(inits::add, (result, purchase) -> {
            buyCodes.add(result.getResponseCode());
            bought.add(purchase);
        });
        idle();
    }

    /**
     * Takes the activity through its lifecycle to resumed; it has no billing connection until
     * initializeIAB is called on it.
     */
    private static KonamiIabUnityPlayerActivity launch() {
        return Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
    }

    /**
     * Runs every task posted to the main looper, which is where the billing listeners are called;
     * without this call the collecting lists stay empty.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the details of one product; found.get(0) throws when nothing matches both id and
     * type, so callers must ask for a catalogue entry of the right type.
     */
    private ProductDetails details(String type, String id) {
        List<ProductDetails> found = new ArrayList<>();
        activity.getItemProductDetails(type, new String[]{id}, (r, list) -> found.addAll(list));
        idle();
        return found.get(0);
    }

    /**
     * Arms the service so the next flow ends paid, launches the flow and returns the purchase
     * recorded last. If no flow runs, this returns an earlier purchase, or throws when bought is
     * empty.
     */
    private Purchase buyPaid(ProductDetails pd, int offerIndex, String accountId, String profileId) {
        StandInBillingService.makeNextFlowPaid();
        activity.buyItem(pd, offerIndex, accountId, profileId);
        idle();
        return bought.get(bought.size() - 1);
    }

    /**
     * Also asserts that the query answered OK; the returned list is filled only once idle has run
     * the answer.
     */
    private List<Purchase> inventory(String type) {
        List<Purchase> owned = new ArrayList<>();
        activity.getInventory(type, (r, list) -> {
            assertEquals(OK, r.getResponseCode());
            owned.addAll(list);
        });
        idle();
        return owned;
    }

    @Test
    public void connectReportsSetupWithAndWithoutListener() {
        // setUp's single connection reported success exactly once.
        assertEquals(singletonList(true), inits);
        assertTrue(activity.canMakePayment());
        assertEquals(2, activity.getConnectionState());

        // A second activity shows the state before setup, and shows that initializeIAB also
        // accepts a purchase listener alone, without a setup callback.
        KonamiIabUnityPlayerActivity other = launch();
        assertFalse(other.canMakePayment());
        assertEquals(0, other.getConnectionState());
        other.initializeIAB((r, p) -> { });
        idle();
        assertTrue(other.canMakePayment());
        assertEquals(2, other.getConnectionState());
    }

    @Test
    public void disconnectReconnectsOnlyWhenRestartIsOn() {
        // With restart on, a disconnect on the service side makes the activity connect again,
        // which appends a second true to inits.
        StandInBillingService.disconnect();
        idle();
        assertEquals(asList(true, true), inits);
        assertTrue(activity.canMakePayment());

        // With restart off, the same disconnect leaves the activity unconnected: inits keeps two
        // entries and the state returns to 0.
        activity.isRestartConnectionOnDisconnected(false);
        assertFalse(activity.isRestartConnectionOnDisconnected());
        StandInBillingService.disconnect();
        idle();
        assertEquals(asList(true, true), inits);
        assertFalse(activity.canMakePayment());
        assertEquals(0, activity.getConnectionState());
        activity.isRestartConnectionOnDisconnected(true);
    }

    @Test
    public void productDetailsAnswerFromTheCatalogueByIdAndType() {
        List<ProductDetails> found = new ArrayList<>();
        // A SUBS query for pass, gems and unknown answers OK but keeps only pass, because gems is
        // INAPP and unknown is absent; ids match on both id and type.
        activity.getItemProductDetails(SUBS, new String[]{"pass", "gems", "unknown"}, (r, list) -> {
            answers.add(r.getResponseCode());
            found.addAll(list);
        });
        List<SkuDetails> skus = new ArrayList<>();
        // The SkuDetails query runs in the same idle and finds gems under its INAPP type.
        activity.getItemDetails(INAPP, new String[]{"gems"}, (r, list) -> skus.addAll(list));
        idle();
        assertEquals(singletonList(OK), answers);
        assertEquals(1, found.size());
        assertEquals("pass", found.get(0).getProductId());
        assertEquals(2, found.get(0).getSubscriptionOfferDetails().size());
        assertEquals(1, skus.size());
        assertEquals("gems", skus.get(0).getSku());
    }

    @Test
    public void unpaidBuyReportsCancelOnceWithNoPurchase() {
        // makeNextFlowPaid is not called, so the service ends each flow cancelled. The
        // ProductDetails and SkuDetails overloads each report this once with a null purchase, and
        // nothing is owned.
        activity.buyItem(details(INAPP, "gems"), 0, "acc", "prof");
        idle();
        List<SkuDetails> skus = new ArrayList<>();
        activity.getItemDetails(INAPP, new String[]{"gems"}, (r, list) -> skus.addAll(list));
        idle();
        activity.buyItem(skus.get(0), "acc", "prof");
        idle();
        assertEquals(asList(USER_CANCELED, USER_CANCELED), buyCodes);
        assertEquals(asList(null, null), bought);
        assertTrue(inventory(INAPP).isEmpty());
    }

    @Test
    public void paidBuyIsAcknowledgedOnlyWhenAutoAcknowledgeIsOn() {
        assertTrue(activity.isAcknowledgeOnPurchase());
        ProductDetails gems = details(INAPP, "gems");
        Purchase first = buyPaid(gems, 0, "acc", "prof");
        // Switched off between the two buys, so the first purchase is acknowledged and the second
        // is not; inventory lists them in purchase order.
        activity.isAcknowledgeOnPurchase(false);
        assertFalse(activity.isAcknowledgeOnPurchase());
        Purchase second = buyPaid(gems, 0, "acc", "prof");
        activity.isAcknowledgeOnPurchase(true);

        assertEquals(asList(OK, OK), buyCodes);
        assertEquals("gems", activity.getProduct(first));
        List<Purchase> owned = inventory(INAPP);
        assertEquals(2, owned.size());
        assertEquals(first.getPurchaseToken(), owned.get(0).getPurchaseToken());
        assertTrue(owned.get(0).isAcknowledged());
        assertEquals(second.getPurchaseToken(), owned.get(1).getPurchaseToken());
        assertFalse(owned.get(1).isAcknowledged());
    }

    @Test
    public void subscriptionBuyTakesAnOfferByIndexAndBadOffersOrTypesLaunchNothing() {
        // A product whose type is neither INAPP nor SUBS, for the rejected-type case.
        StandInBillingService.addProduct("points", "points", "Points");
        ProductDetails pass = details(SUBS, "pass");
        // The paid flag is armed once. Offer index 2 on pass and the points type launch no flow,
        // so the flag is still armed for the valid buy below, which then ends paid.
        StandInBillingService.makeNextFlowPaid();
        activity.buyItem(pass, 2, "acc", "prof");
        activity.buyItem(details("points", "points"), 0, "acc", "prof");
        idle();
        // The rejected calls reach the purchase listener not at all, not even with a cancel.
        assertTrue(bought.isEmpty());

        activity.buyItem(pass, 1, "acc", "prof");
        idle();
        assertEquals(singletonList(OK), buyCodes);
        assertEquals("pass", activity.getProduct(bought.get(0)));
        assertEquals(1, inventory(SUBS).size());
    }

    @Test
    public void inventoryListsOwnedPurchasesOfTheQueriedType() {
        assertTrue(inventory(INAPP).isEmpty());
        Purchase p = buyPaid(details(INAPP, "gems"), 0, null, null);
        assertEquals(singletonList(p.getPurchaseToken()), tokens(inventory(INAPP)));
        // The INAPP purchase is not listed when SUBS is queried.
        assertTrue(inventory(SUBS).isEmpty());
    }

    @Test
    public void historyListsPurchasesOfTheQueriedType() {
        Purchase p = buyPaid(details(INAPP, "gems"), 0, null, null);
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        // Both history queries run in one idle, and only the INAPP one returns a record, so the
        // single record is the gems purchase.
        activity.queryPurchaseHistoryAsync(INAPP, (r, list) -> records.addAll(list));
        activity.queryPurchaseHistoryAsync(SUBS, (r, list) -> records.addAll(list));
        idle();
        assertEquals(1, records.size());
        assertEquals(singletonList("gems"), records.get(0).getProducts());
        assertEquals(p.getPurchaseToken(), records.get(0).getPurchaseToken());
    }

    @Test
    public void consumeRemovesThePurchaseAndHandsItBack() {
        Purchase p = buyPaid(details(INAPP, "gems"), 0, null, null);
        List<Purchase> consumed = new ArrayList<>();
        activity.consumeItem(p, (r, purchase) -> {
            answers.add(r.getResponseCode());
            consumed.add(purchase);
        });
        idle();
        // Consuming the same purchase again answers ITEM_NOT_OWNED, because the first consume took
        // it out of the inventory.
        activity.consumeItem(p, (r, purchase) -> answers.add(r.getResponseCode()));
        idle();
        assertEquals(asList(OK, ITEM_NOT_OWNED), answers);
        assertEquals(singletonList(p), consumed);
        assertTrue(inventory(INAPP).isEmpty());
    }

    @Test
    public void acknowledgeByTokenAndByPurchase() {
        // Auto-acknowledge is off during the buys, so both purchases start unacknowledged and the
        // explicit calls below have work to do.
        activity.isAcknowledgeOnPurchase(false);
        ProductDetails gems = details(INAPP, "gems");
        Purchase first = buyPaid(gems, 0, null, null);
        Purchase second = buyPaid(gems, 0, null, null);
        activity.isAcknowledgeOnPurchase(true);
        activity.acknowledgePurchase(first.getPurchaseToken(), r -> answers.add(r.getResponseCode()));
        activity.acknowledgePurchase(second, r -> answers.add(r.getResponseCode()));
        // A token the service never issued answers ITEM_NOT_OWNED; the assertion expects the three
        // answers in call order.
        activity.acknowledgePurchase("not-owned", r -> answers.add(r.getResponseCode()));
        idle();
        assertEquals(asList(OK, OK, ITEM_NOT_OWNED), answers);
        for (Purchase p : inventory(INAPP)) assertTrue(p.isAcknowledged());
    }

    @Test
    public void upgradeReplacesTheOldSubscriptionInBothForms() {
        Purchase old = buyPaid(details(SUBS, "pass"), 0, null, null);
        StandInBillingService.makeNextFlowPaid();
        // The upgrade names the old purchase by token and the new offer by id. Afterwards the SUBS
        // inventory holds only the new purchase, so the old one was replaced, not kept.
        activity.upgradeSubscription(details(SUBS, "pass_plus"), old.getPurchaseToken(), "plus_monthly", 1);
        idle();
        Purchase upgraded = bought.get(1);
        assertEquals("pass_plus", activity.getProduct(upgraded));
        assertEquals(singletonList(upgraded.getPurchaseToken()), tokens(inventory(SUBS)));

        List<SkuDetails> skus = new ArrayList<>();
        activity.getItemDetails(SUBS, new String[]{"pass"}, (r, list) -> skus.addAll(list));
        idle();
        // The SkuDetails overload takes its arguments in a different order. No flow was armed as
        // paid, so it ends USER_CANCELED and the inventory keeps only the upgraded purchase.
        activity.upgradeSubscription(skus.get(0), "pass_plus", upgraded.getPurchaseToken(), 1);
        idle();
        assertEquals(asList(OK, OK, USER_CANCELED), buyCodes);
        assertEquals(singletonList(upgraded.getPurchaseToken()), tokens(inventory(SUBS)));
    }

    @Test
    public void purchaseReadsProductsAndObfuscatedIds() {
        // The product and sku accessors give the same id, and the account and profile ids passed
        // to buyItem come back unchanged.
        Purchase withIds = buyPaid(details(INAPP, "gems"), 0, "acc-1", "prof-1");
        assertEquals("gems", activity.getProduct(withIds));
        assertEquals(singletonList("gems"), activity.getProducts(withIds));
        assertEquals("gems", activity.getSku(withIds));
        assertEquals(singletonList("gems"), activity.getSkus(withIds));
        assertEquals("acc-1", activity.getObfuscatedAccountId(withIds));
        assertEquals("prof-1", activity.getObfuscatedProfileId(withIds));

        // A flow started with null ids gives back empty strings, not null.
        Purchase withoutIds = buyPaid(details(INAPP, "gems"), 0, null, null);
        assertEquals("", activity.getObfuscatedAccountId(withoutIds));
        assertEquals("", activity.getObfuscatedProfileId(withoutIds));
    }

    @Test
    public void featureChecksFollowTheServiceAndAreFalseBeforeSetup() {
        // Each check answers from the connected service, which supports all of these except
        // price-change confirmation.
        assertTrue(activity.isSubscriptionsSupported());
        assertTrue(activity.isInAppMessagingSupported());
        assertTrue(activity.isSubscriptionUpgradeSupported());
        assertTrue(activity.isProductDetailsSupported());
        assertFalse(activity.isPriceChangeConfirmationSupported());
        // A fresh activity without initializeIAB answers false.
        assertFalse(launch().isSubscriptionsSupported());
    }

    @Test
    public void billingConfigNamesTheDeviceCountry() {
        List<BillingConfig> configs = new ArrayList<>();
        activity.getBillingConfigAsync((r, config) -> {
            answers.add(r.getResponseCode());
            configs.add(config);
        });
        idle();
        assertEquals(singletonList(OK), answers);
        // The config's country follows the JVM default locale, so this holds on any test machine.
        assertEquals(Locale.getDefault().getCountry(), configs.get(0).getCountryCode());
    }

    @Test
    public void inAppMessagesNeedNoAction() {
        activity.showInAppMessages(result -> answers.add(result.getResponseCode()));
        idle();
        assertEquals(singletonList(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED), answers);
    }

    @Test
    public void versionName() {
        assertEquals("0.5.20230426", activity.getVersionName());
    }

    /**
     * Reduces purchases to their tokens, so lists are compared by which purchases they contain and
     * not by Purchase object equality.
     */
    private static List<String> tokens(List<Purchase> purchases) {
        List<String> tokens = new ArrayList<>();
        for (Purchase p : purchases) tokens.add(p.getPurchaseToken());
        return tokens;
    }
}
