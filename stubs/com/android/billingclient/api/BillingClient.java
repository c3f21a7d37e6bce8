// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's connection to the stand-in billing service. Every answer comes back on the main
 * looper, as the real client does; without a connection each call answers SERVICE_DISCONNECTED.
 */
public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        public static final String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        public static final String IN_APP_MESSAGING = "inAppMessaging";
        public static final String PRODUCT_DETAILS = "productDetails";

        private FeatureType() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** What the stand-in service does; it has no price-change confirmation. */
    private static final List<String> SUPPORTED_FEATURES = Arrays.asList(FeatureType.SUBSCRIPTIONS,
            FeatureType.SUBSCRIPTIONS_UPDATE, FeatureType.IN_APP_MESSAGING, FeatureType.PRODUCT_DETAILS);

    // Connection states, as KonamiIabUnityPlayerActivity.getConnectionState documents them.
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private int connectionState = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is dropped here, while the Play Billing library keeps it and will not build
        // a client without one.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in makes no pending purchases; accepted as the caller asks. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // This builds even with no purchases listener and without enablePendingPurchases, both
            // of which make the library's build throw.
            return new BillingClient(listener);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode);
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        // This starts over and reports OK whatever the current state, while the library answers at
        // once with OK when already connected and with DEVELOPER_ERROR while a connection is under
        // way.
        connectionState = CONNECTING;
        StandInBillingService.register(this);
        post(() -> {
            connectionState = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /** The service dropped this connection. */
    void serviceDisconnected() {
        if (connectionState != CONNECTED) return;
        connectionState = DISCONNECTED;
        post(stateListener::onBillingServiceDisconnected);
    }

    public boolean isReady() {
        return connectionState == CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        return result(SUPPORTED_FEATURES.contains(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        return result(StandInBillingService.launchFlow(params, purchasesUpdatedListener));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        boolean ready = isReady();
        List<ProductDetails> found = StandInBillingService.productDetails(ready ? params.productList : null);
        post(() -> listener.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        boolean ready = isReady();
        List<SkuDetails> found = StandInBillingService.skuDetails(params.type, ready ? params.skusList : null);
        post(() -> listener.onSkuDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        boolean ready = isReady();
        List<Purchase> owned = StandInBillingService.owned(ready ? params.productType : null);
        post(() -> listener.onQueryPurchasesResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        boolean ready = isReady();
        List<PurchaseHistoryRecord> records = StandInBillingService.history(ready ? params.productType : null);
        post(() -> listener.onPurchaseHistoryResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), records));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = isReady() ? StandInBillingService.consume(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = isReady() ? StandInBillingService.acknowledge(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    /** The config names the country of the device's locale. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        boolean ready = isReady();
        // The library reports the billing country of the user's Play account, which need not match
        // this locale country.
        BillingConfig config = ready ? new BillingConfig(Locale.getDefault().getCountry()) : null;
        post(() -> listener.onBillingConfigResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), config));
    }

    /** The stand-in never holds a message for the user, so a shown request needs no action. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        if (!isReady()) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        post(() -> listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)));
        return result(BillingResponseCode.OK);
    }
}
