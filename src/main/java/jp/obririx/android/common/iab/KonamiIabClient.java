/*
 * Wraps the Play Billing client for one Activity. initializeIAB builds the BillingClient and
 * starts the connection; after that, every purchase, query, consume, acknowledge and message call
 * goes through the single billingClient field and reports back through the package's one-method
 * listener interfaces. Purchases from the billing flow arrive in the PurchasesUpdatedListener
 * created in initializeIAB, which may acknowledge each purchased item before telling the caller.
 * Two static flags, shared by every instance, switch that auto-acknowledge and the reconnect after
 * a lost connection. Among the methods that touch billingClient, only canMakePayment,
 * getConnectionState and the feature checks test it for null, so the rest need initializeIAB to
 * have run first.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KonamiIabClient {

    /**
     * Log tag supplied by the owner, used for the deprecation warnings and the disconnect message.
     */
    private final String TAG;
    /**
     * Serves as the Context for building the BillingClient and as the host that launchBillingFlow
     * and showInAppMessages draw their screens over.
     */
    private final Activity activity;

    KonamiIabClient(Activity activity, String tag) {
        this.activity = activity;
        this.TAG = tag;
    }

    /**
     * Base64エンコード
     */
    String base64Encode(String str) {
        // Takes the string's bytes in the platform default charset; Base64.DEFAULT breaks long
        // output into lines and ends it with a newline, so the result is not a single-line token.
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    /**
     * Base64デコード
     */
    String base64Decode(String encoded) {
        // Base64.DEFAULT accepts the line breaks that base64Encode emits, and the bytes are read
        // back in the platform default charset; badly padded input makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    /**
     * (非推奨)先頭のSKUを取得
     *
     * @return 先頭のSKU
     */
    @Deprecated
    String getSku(Purchase purchase) {
        Log.w(TAG, "非推奨:getSku");
        // Reads only the first id; a purchase with an empty id list makes get(0) throw
        // IndexOutOfBoundsException.
        return purchase.getSkus().get(0);
    }

    /**
     * 先頭のSKUを取得
     *
     * @return 先頭のSKU
     */
    String getProduct(Purchase purchase) {
        // Only the first product id is returned, so a purchase with several products loses the
        // rest; an empty list throws IndexOutOfBoundsException.
        return purchase.getProducts().get(0);
    }

    /**
     * (非推奨)SKUリストを取得
     *
     * @return SKUリスト
     */
    @Deprecated
    ArrayList getSkus(Purchase purchase) {
        Log.w(TAG, "非推奨:getSkus");
        return purchase.getSkus();
    }

    /**
     * SKUリストを取得
     *
     * @return SKUリスト
     */
    List getProducts(Purchase purchase) {
        return purchase.getProducts();
    }

    /**
     * (非推奨)プロダクト1件分の購入履歴から、先頭のSKUを取得
     */
    @Deprecated
    String getSku(PurchaseHistoryRecord purchaseHistoryRecord) {
        Log.w(TAG, "非推奨2:getSku");
        // Same first-element rule as for a Purchase, here applied to a history record.
        return purchaseHistoryRecord.getSkus().get(0);
    }

    /**
     * プロダクト1件分の購入履歴から、先頭のSKUを取得
     */
    String getProduct(PurchaseHistoryRecord purchaseHistoryRecord) {
        // A history record with no products throws on get(0).
        return purchaseHistoryRecord.getProducts().get(0);
    }

    /**
     * (非推奨)SKUリストから指定のSKUが存在するか確認 ※購入済みかどうかも判定
     */
    @Deprecated
    Boolean findSku(Purchase purchase, String sku) {
        Log.w(TAG, "非推奨:findSku");

        ArrayList<String> skus = purchase.getSkus();
        for (String listedSku : skus) {
            // Matches by substring, not equality, so searching "gem" also hits "gem_pack_10";
            // because the state test is per purchase, a pending purchase gives false for every id.
            if (listedSku.contains(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return true;
        }

        return false;
    }

    /**
     * SKUリストから指定のProductが存在するか確認 ※購入済みかどうかも判定
     */
    Boolean findProduct(Purchase purchase, String product) {
        List<String> products = purchase.getProducts();
        for (String listedProduct : products) {
            // Substring match: a product id of "coin_100" matches the argument "coin". A purchase
            // that is not in the PURCHASED state yields false even when the id matches.
            if (listedProduct.contains(product) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return true;
        }

        return false;
    }

    /**
     * obfuscatedAccountIdの取得
     *
     * @param purchase 対象purchaseオブジェクト
     */
    String getObfuscatedAccountId(Purchase purchase) {
        // Returns an empty string instead of null when the purchase carries no account
        // identifiers.
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            return accountIdentifiers.getObfuscatedAccountId();
        }
        return "";
    }

    /**
     * obfuscatedProfileIdの取得
     *
     * @param purchase 対象purchaseオブジェクト
     */
    String getObfuscatedProfileId(Purchase purchase) {
        // Same empty-string fallback as the account id when identifiers are absent.
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            return accountIdentifiers.getObfuscatedProfileId();
        }

        return "";
    }

    /**
     * Builds a new BillingClient wired to the purchase listener below and starts connecting; this
     * must run before any call that dereferences billingClient without a null check.
     */
    void initializeIAB(KonamiIabInitializationFinishedListener initializationFinishedListener, OnBuyFinishedListener onBuyFinishedListener) {
        // The library calls this for each purchase-flow result. A null list yields one
        // onBuyFinished with a null purchase; otherwise there is one callback per purchase, so an
        // empty list produces no callback at all.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (purchases == null) {
                onBuyFinishedListener.onBuyFinished(billingResult, null);
            } else {
                // Pending purchases fail the PURCHASED test and are passed through unacknowledged.
                // The static flag is read per purchase, so changing it takes effect on the next
                // result.
                for (Purchase purchase : purchases) {
                    //購入に問題がない && 購入状態が購入済み && 未承認 ならauto Acknowledgeする
                    if (isAcknowledgeOnPurchase && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        //承認APIの結果を通知する
                        acknowledgePurchase(purchase.getPurchaseToken(),
                                new OnAcknowledgeFinishedListener() {
                                    // The caller receives the acknowledge result in place of the
                                    // purchase result, paired with the same purchase, so a failed
                                    // acknowledge is reported even though the purchase itself went
                                    // through.
                                    @Override
                                    public void onAcknowledgeFinished(BillingResult billingResult) {
                                        onBuyFinishedListener.onBuyFinished(billingResult, purchase);
                                    }
                                });
                    } else {
                        //購入が失敗していたり承認済みの場合は、何もせずに通知する。
                        onBuyFinishedListener.onBuyFinished(billingResult, purchase);
                    }
                }
            }
        };

        // The field is assigned before startConnection runs because that method calls
        // billingClient.startConnection directly.
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        startConnection(initializationFinishedListener);
    }

    /**
     * Connects asynchronously. The init listener fires on every setup result, including after each
     * automatic reconnect, and gets true only for response code OK.
     */
    private void startConnection(final KonamiIabInitializationFinishedListener initializationFinishedListener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The flag is set on any setup result, whether the result is a success or a
                // failure.
                mBillingServiceConnected = true;
                if (initializationFinishedListener != null)
                    initializationFinishedListener.onInitializationFinished(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "startConnection onBillingServiceDisconnected. getConnectionState: " + getConnectionState());
                mBillingServiceConnected = false;

                // Reconnects with the same init listener, so the caller's initialization callback
                // can run more than once. The static flag is read at disconnect time, so a later
                // change still applies.
                if (isRestartConnectionOnDisconnected)
                    startConnection(initializationFinishedListener);
            }
        });
    }

    /**
     * Null until initializeIAB runs; replaced with a new client on each initializeIAB call.
     */
    private BillingClient billingClient;
    private boolean mBillingServiceConnected;

    boolean canMakePayment() {
        // Before initializeIAB there is no client, so no payment can be made.
        if (billingClient == null) return false;

        // isReady reflects the live service connection, so this turns false after a disconnect
        // until a reconnect finishes.
        return billingClient.isReady();
    }

    /**
     * Static, so one setting covers every client instance in the process and outlives a recreated
     * activity; defaults to auto-acknowledge.
     */
    private static Boolean isAcknowledgeOnPurchase = true;

    void isAcknowledgeOnPurchase(boolean b) {
        isAcknowledgeOnPurchase = b;
    }

    boolean isAcknowledgeOnPurchase() {
        return isAcknowledgeOnPurchase;
    }

    /**
     * Static and shared like the acknowledge flag; startConnection consults it on each disconnect.
     */
    private static Boolean isRestartConnectionOnDisconnected = true;

    void isRestartConnectionOnDisconnected(boolean b) {
        isRestartConnectionOnDisconnected = b;
    }

    boolean isRestartConnectionOnDisconnected() {
        return isRestartConnectionOnDisconnected;
    }

    int getConnectionState() {
        // Without a client this reports 0, which the activity's doc lists as DISCONNECTED.
        if (billingClient == null) return 0;

        return billingClient.getConnectionState();
    }

    boolean isSubscriptionsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    }

    /**
     * 機能のサポートをチェック
     * FeatureType.IN_APP_MESSAGING
     */
    boolean isInAppMessagingSupported() {
        return isFeatureSupported(BillingClient.FeatureType.IN_APP_MESSAGING);
    }

    /**
     * 機能のサポートをチェック
     * FeatureType.PRICE_CHANGE_CONFIRMATION
     */
    boolean isPriceChangeConfirmationSupported() {
        return isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION);
    }

    /**
     * 機能のサポートをチェック
     * SUBSCRIPTIONS_UPDATE
     */
    boolean isSubscriptionUpgradeSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
    }

    /**
     * 機能のサポートをチェック
     * FeatureType.PRODUCT_DETAILS
     */
    boolean isProductDetailsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
    }

    /**
     * Without a client this returns false. Otherwise only response code OK counts as supported, so
     * any other code, including one from a disconnected service, reads as unsupported.
     */
    private boolean isFeatureSupported(String featureType) {
        if (billingClient == null) return false;

        return billingClient.isFeatureSupported(featureType).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Launches the legacy SkuDetails flow with the account and profile ids attached. It returns
     * only the launch result; the purchase itself arrives through the listener set in
     * initializeIAB.
     */
    @Deprecated
    BillingResult buyItem(SkuDetails skuDetails, String obfuscatedAccountId, String obfuscatedProfileId) {
        Log.w(TAG, "非推奨:buyItem");
        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setObfuscatedAccountId(obfuscatedAccountId)
                .setObfuscatedProfileId(obfuscatedProfileId)
                .setSkuDetails(skuDetails)
                .build();
        return launchBillingFlow(billingFlowParams);
    }

    /**
     * ProductDetailsから購入し、BillingResultのレスポンスコードを返す
     */
    int BuyProductItemSubscriptionOfferToken(ProductDetails pd, String subscriptionOfferToken, String obfuscatedAccountId, String obfuscatedProfileId) {
        // The caller's offer token is used as given, with no check against pd's offers; the params
        // then take the shared buyItem path, which returns only a response code.
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd)
                // For Subscription product, setOfferToken() method must pass in.
                .setOfferToken(subscriptionOfferToken)
                .build();

        return buyItem(productDetailsParams, obfuscatedAccountId, obfuscatedProfileId);
    }

    /**
     * ProductDetailsParamsから購入し、BillingResultのレスポンスコードを返す
     */
    int buyItem(BillingFlowParams.ProductDetailsParams productDetailsParams, String obfuscatedAccountId, String obfuscatedProfileId) {
        // Wraps the single params object in a one-item list because the flow takes a list, so one
        // call buys exactly one product.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(productDetailsParams);

        // Launch the billing flow
        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setObfuscatedAccountId(obfuscatedAccountId)
                .setObfuscatedProfileId(obfuscatedProfileId)
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // OK here means the purchase screen opened; the outcome of the purchase comes later
        // through the purchase listener.
        return launchBillingFlow(billingFlowParams).getResponseCode();
    }

    /**
     * ProductDetailsから購入し、BillingResultのレスポンスコードを返す
     *
     * @param pd                     プロダクト情報（Consumable/Subscriptionどっちも）
     * @param subscriptionOfferIndex サブスクの場合のオファーのインデックス
     */
    int buyItem(ProductDetails pd, int subscriptionOfferIndex, String obfuscatedAccountId, String obfuscatedProfileId) {
        BillingFlowParams.ProductDetailsParams productDetailsParams;

        String offerToken;
        // Chooses params by product type: SUBS needs an offer token picked by index, INAPP needs
        // none, and any other type returns DEVELOPER_ERROR without launching.
        if (pd.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // With two offers, index 1 picks the second offer's token, while index 2 is rejected
            // with DEVELOPER_ERROR before any flow starts.
            if (subscriptionOfferIndex >= pd.getSubscriptionOfferDetails().size()) {
                return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
            } else {
                // pdにSubscriptionOfferが格納されています
                offerToken = pd.getSubscriptionOfferDetails().get(subscriptionOfferIndex).getOfferToken();
                productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(pd)
                        // For Subscription product, setOfferToken() method must pass in.
                        .setOfferToken(offerToken)
                        .build();
            }
        } else if (pd.getProductType().equals(BillingClient.ProductType.INAPP)) {
            // pdにOneTimePurchaseOfferが格納されています
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    // For OneTime Product, only setProductDetails() method is needed.
                    .setProductDetails(pd)
                    .build();
        } else {
            Log.e(TAG, "unknown productType... unable to buy item.");
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }

        // Both accepted product types meet here, so the account and profile ids are attached in
        // one place.
        return buyItem(productDetailsParams, obfuscatedAccountId, obfuscatedProfileId);
    }

    /**
     * Common launch point for every purchase and upgrade; it requires initializeIAB first because
     * billingClient is used without a null check.
     */
    private BillingResult launchBillingFlow(BillingFlowParams billingFlowParams) {
        return billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Asks the library for the purchases it currently reports for one product type and passes the
     * result and list to the listener unchanged.
     */
    void getInventory(String productType, final OnGetInventoryFinishedListener listener) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        listener.onGetInventoryFinished(billingResult, purchases);
                    }
                });
    }

    @Deprecated
    void getItemDetails(String itemType, String[] ids, final OnGetItemDetailsFinishedListener listener) {
        Log.w(TAG, "非推奨:getItemDetails");
        // Arrays.asList gives a fixed-size view of the caller's array, not a copy.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setType(itemType)
                .setSkusList(Arrays.asList(ids))
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                listener.onGetItemDetailsFinished(billingResult, skuDetailsList);
            }
        });
    }

    void getItemProductDetails(String itemType, String[] ids, final OnGetItemProductDetailsFinishedListener listener) {
        // Builds one Product entry per id, all with the same type, so INAPP and SUBS ids need
        // separate calls.
        ImmutableList.Builder productList = ImmutableList.builder();

        for (String id : ids) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(itemType)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList.build())
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                listener.onGetItemProductDetailsFinished(billingResult, productDetailsList);
            }
        });
    }

    void consumeItem(final Purchase purchase, final OnConsumeFinishedListener listener) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // The callback hands back the original Purchase object rather than the token the library
        // returns, so the listener can tell which item was consumed.
        ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> listener.onConsumeFinished(billingResult, purchase);
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * Passes the history records for the given type, and the library's result, to the listener
     * unchanged.
     */
    void queryPurchaseHistoryAsync(String itemType, final OnQueryPurchaseHistoryAsyncFinishedListener listener) {
        QueryPurchaseHistoryParams.Builder qphbuilder = QueryPurchaseHistoryParams.newBuilder();
        qphbuilder.setProductType(itemType);

        billingClient.queryPurchaseHistoryAsync(qphbuilder.build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                listener.onQueryPurchaseHistoryAsyncFinished(billingResult, purchaseHistoryRecordList);
            }
        });
    }

    /**
     * Replaces the subscription bought under oldPurchaseToken with newSku using the given
     * proration mode, and returns the launch result.
     */
    @Deprecated
    BillingResult upgradeSubscription(SkuDetails newSku, String oldSku, String oldPurchaseToken, int replaceSkusProrationMode) {
        Log.w(TAG, "非推奨:upgradeSubscription");
        return launchBillingFlow(
                BillingFlowParams.newBuilder()
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams
                                .newBuilder()
                                .setOldSkuPurchaseToken(oldPurchaseToken)
                                .setReplaceSkusProrationMode(replaceSkusProrationMode)
                                .build())
                        .setSkuDetails(newSku)
                        .build());
    }

    /**
     * Replaces the subscription bought under oldPurchaseToken with the new product's offer under
     * replaceProrationMode. The outcome arrives through the purchase listener, where
     * auto-acknowledge also applies.
     */
    BillingResult upgradeSubscription(ProductDetails newProductDetails, String oldPurchaseToken, String newSubscriptionOfferToken, int replaceProrationMode) {
        return launchBillingFlow(
                BillingFlowParams.newBuilder().setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(oldPurchaseToken)
                                        .setReplaceProrationMode(replaceProrationMode)
                                        .build()
                        )
                        .setProductDetailsParamsList(
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(newProductDetails)
                                                .setOfferToken(newSubscriptionOfferToken)
                                                .build()
                                )
                        )
                        .build());
    }

    /**
     * The purchase listener also uses this for auto-acknowledge. The listener here receives only a
     * BillingResult, so a caller must keep the token to know which purchase the result concerns.
     */
    public void acknowledgePurchase(String purchaseToken, OnAcknowledgeFinishedListener listener) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                listener.onAcknowledgeFinished(billingResult);
            }
        });
    }

    /**
     * Handed to callers through the activity's getVersionName.
     */
    public static final String KONAMI_ANDROID_IAB_VERSION_NAME = "0.5.20230426";

    /**
     * Forwards the config, or the library's error result, to the caller's listener.
     */
    public void getBillingConfigAsync(OnGetBillingConfigFinishedListener onGetBillingConfigFinishedListener) {
        GetBillingConfigParams getBillingConfigParams = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(getBillingConfigParams, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                // Process the result.
                onGetBillingConfigFinishedListener.onGetBillingConfigFinished(billingResult, billingConfig);
            }
        });
    }

    /**
     * Requests only transactional messages. The returned BillingResult tells whether the request
     * started; the message outcome arrives later through the listener.
     */
    public BillingResult showInAppMessages(OnShowInAppMessageFinishedListener onShowInAppMessageFinishedListener) {
        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build();

        return billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                onShowInAppMessageFinishedListener.onShowInAppMessageFinished(inAppMessageResult);
            }
        });
    }

}
