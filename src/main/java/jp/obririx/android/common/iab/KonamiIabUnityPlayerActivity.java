/*
 * Exposes the billing client through a Unity player activity: each public billing method forwards
 * to one client instance created in the constructor, and some of them also log a line.
 * initializeIAB must run before purchases or queries, because the client builds its BillingClient
 * there; the auto-acknowledge and reconnect switches can be set earlier because they are static in
 * the client. Purchase results reach the OnBuyFinishedListener given at initialization, since the
 * buy and upgrade methods here return nothing. Activity results go to the base class and then to
 * the imported SDK.
 */
package jp.obririx.android.common.iab;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;

public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Holds this activity, which the client later uses as the Context for the BillingClient and as
     * the host of billing screens.
     */
    private final KonamiIabClient konamiIabClient;
    public static final String TAG = "KonamiIabUnityPlayerActivity";

    public KonamiIabUnityPlayerActivity() {
        // Runs before onCreate; at this point the client only stores the activity and tag, and
        // builds nothing until initializeIAB.
        konamiIabClient = new KonamiIabClient(this, TAG);
    }

    /**
     * IAB Initialize
     */
    protected void initializeIAB(KonamiIabInitializationFinishedListener initializationFinishedListener, OnBuyFinishedListener onBuyFinishedListener) {
        Log.d(TAG, "initializeIAB@KonamiIabUnityPlayerActivity.java");
        konamiIabClient.initializeIAB(initializationFinishedListener, onBuyFinishedListener);
    }

    /**
     * No initialization callback; the client skips a null listener when setup finishes.
     */
    protected void initializeIAB(OnBuyFinishedListener onBuyFinishedListener) {
        this.initializeIAB(null, onBuyFinishedListener);
    }

    /**
     * 購入が可能かどうかを確認
     */
    public boolean canMakePayment() {
        return konamiIabClient.canMakePayment();
    }

    /**
     * @return 0:DISCONNECTED, 1:CONNECTING, 2:CONNECTED, 3:CLOSED
     */
    public int getConnectionState() {
        // Returns 0 before initializeIAB has created a client.
        return konamiIabClient.getConnectionState();
    }

    /**
     * 購入時に自動で承認APIを呼ぶかどうかを切り替える。
     * デフォルトはtrue
     */
    public void isAcknowledgeOnPurchase(boolean isAcknowledgeOnPurchase) {
        // Takes effect on the next purchase result, even while a flow is already open.
        konamiIabClient.isAcknowledgeOnPurchase(isAcknowledgeOnPurchase);
    }

    /**
     * コールバック版
     */
    public void getBillingConfigAsync(OnGetBillingConfigFinishedListener onGetBillingConfigFinishedListener) {
        konamiIabClient.getBillingConfigAsync(onGetBillingConfigFinishedListener);
    }

    /**
     * 購入時に自動で承認APIを呼ぶかどうかの現在値を取得する。
     *
     * @return 現在値
     */
    public boolean isAcknowledgeOnPurchase() {
        return konamiIabClient.isAcknowledgeOnPurchase();
    }

    /**
     * IABクライアントの接続が切断された場合に
     * 自動的に再接続するかどうかをセットする。
     * デフォルトはtrue
     */
    public void isRestartConnectionOnDisconnected(boolean isRestartConnectionOnDisconnected) {
        // Read when a disconnect happens, so it can be changed at any time.
        konamiIabClient.isRestartConnectionOnDisconnected(isRestartConnectionOnDisconnected);
    }

    /**
     * IABクライアントの接続が切断された場合に
     * 自動的に再接続するかどうか
     */
    public boolean isRestartConnectionOnDisconnected() {
        return konamiIabClient.isRestartConnectionOnDisconnected();
    }

    public String getVersionName() {
        return KonamiIabClient.KONAMI_ANDROID_IAB_VERSION_NAME;
    }

    /**
     * Subscriptionsフィーチャーをサポートしている場合はtrue
     */
    public boolean isSubscriptionsSupported() {
        return konamiIabClient.isSubscriptionsSupported();
    }

    /**
     * 機能のサポートをチェック
     * FeatureType.IN_APP_MESSAGING
     */
    public boolean isInAppMessagingSupported() {
        return konamiIabClient.isInAppMessagingSupported();
    }

    /**
     * 機能のサポートをチェック
     * FeatureType.PRICE_CHANGE_CONFIRMATION
     */
    public boolean isPriceChangeConfirmationSupported() {
        return konamiIabClient.isPriceChangeConfirmationSupported();
    }

    /**
     * 機能のサポートをチェック
     * SUBSCRIPTIONS_UPDATE
     */
    public boolean isSubscriptionUpgradeSupported() {
        return konamiIabClient.isSubscriptionUpgradeSupported();
    }

    /**
     * 機能のサポートをチェック
     * FeatureType.PRODUCT_DETAILS
     */
    public boolean isProductDetailsSupported() {
        return konamiIabClient.isProductDetailsSupported();
    }

    /**
     * アイテムを購入します。
     * == セット済の参照のほか以下の項目セットも行います：
     * -setObfuscatedAccountId
     * -setObfuscatedProfileId
     *
     * @param skuDetails だいたいgetItemDetailsの戻り値あたりを参照
     */
    @Deprecated
    public void buyItem(SkuDetails skuDetails, String obfuscatedAccountId, String obfuscatedProfileId) {
        Log.w(TAG, "deprecated. 5.0.0~ " + "buyItem");
        // The client's launch result is dropped here.
        konamiIabClient.buyItem(skuDetails, obfuscatedAccountId, obfuscatedProfileId);
    }

    /**
     * アイテムを購入します。
     * == セット済の参照のほか以下の項目セットも行います：
     * -setObfuscatedAccountId
     * -setObfuscatedProfileId
     *
     * @param subscriptionOfferIndex サブスクの場合のオファーのインデックス
     */
    public void buyItem(ProductDetails pd, int subscriptionOfferIndex, String obfuscatedAccountId, String obfuscatedProfileId) {
        Log.w(TAG, "BL 5.0.0~ " + "buyItem");
        // The launch response code, including DEVELOPER_ERROR for a bad offer index or product
        // type, is discarded; results come only through the purchase listener.
        konamiIabClient.buyItem(pd, subscriptionOfferIndex, obfuscatedAccountId, obfuscatedProfileId);
    }

    /**
     * 購入済のリストを取得します。
     * 購入済みのアイテム情報を取得して、Consume or Grantの判断をしてください。
     *
     * @param productType BillingClient.ProductType.INAPP/SUBS
     */
    public void getInventory(String productType, final OnGetInventoryFinishedListener listener) {
        konamiIabClient.getInventory(productType, listener);
    }

    /**
     * 非同期。商品情報を取得します。
     */
    @Deprecated
    public void getItemDetails(String itemType, String[] skus, final OnGetItemDetailsFinishedListener listener) {
        Log.w(TAG, "deprecated. 5.0.0~ getItemDetails");
        konamiIabClient.getItemDetails(itemType, skus, listener);
    }

    /**
     * 非同期。商品情報(ProductDetails)を取得します。
     */
    public void getItemProductDetails(String itemType, String[] ids, final OnGetItemProductDetailsFinishedListener listener) {
        Log.w(TAG, "BL 5.0.0~ getItemProductDetails");
        // Every id in the array is queried with the same itemType.
        konamiIabClient.getItemProductDetails(itemType, ids, listener);
    }

    /**
     * ダイアログによるメッセージの表示を行う。
     */
    public void showInAppMessages(OnShowInAppMessageFinishedListener onShowInAppMessageFinishedListener) {
        // The BillingResult returned by the client is discarded, so only the listener reports the
        // outcome.
        konamiIabClient.showInAppMessages(onShowInAppMessageFinishedListener);
    }

    /**
     * アイテムを消費します。 Subscription用の処理はありません。
     *
     * @param purchase           （アイテム消費対象のpurchaseオブジェクト）
     * @param onConsumeFinished 消費結果を受け取るリスナー Purchaseオブジェクト引数があります
     */
    public void consumeItem(final Purchase purchase, final OnConsumeFinishedListener onConsumeFinished) {
        // The listener receives this same purchase object back together with the consume result.
        konamiIabClient.consumeItem(purchase, onConsumeFinished);
    }

    /**
     * (非推奨)先頭のSKUを取得
     *
     * @return 先頭のSKU
     */
    @Deprecated
    public String getSku(Purchase p) {
        Log.w(TAG, "deprecated. 5.0.0~ " + "getSku");
        return konamiIabClient.getSku(p);
    }

    /**
     * 先頭のSKUを取得
     *
     * @return 先頭のSKU
     */
    public String getProduct(Purchase p) {
        Log.w(TAG, "BL. 5.0.0~ " + "getProduct");
        // Throws if the purchase lists no products, since the client reads element 0.
        return konamiIabClient.getProduct(p);
    }

    /**
     * (非推奨)SKUリストを取得
     *
     * @return SKUリスト
     */
    @Deprecated
    public ArrayList getSkus(Purchase p) {
        Log.w(TAG, "deprecated. 5.0.0~ " + "getSkus");
        return konamiIabClient.getSkus(p);
    }

    /**
     * SKUリストを取得
     *
     * @return SKUリスト
     */
    public List<String> getProducts(Purchase p) {
        Log.w(TAG, "BL. 5.0.0~ " + "getProducts");
        return konamiIabClient.getProducts(p);
    }

    /**
     * obfuscatedAccountIdの取得
     *
     * @param p 対象purchaseオブジェクト
     */
    public String getObfuscatedAccountId(Purchase p) {
        return konamiIabClient.getObfuscatedAccountId(p);
    }

    /**
     * obfuscatedProfileIdの取得
     *
     * @param p 対象purchaseオブジェクト
     */
    public String getObfuscatedProfileId(Purchase p) {
        return konamiIabClient.getObfuscatedProfileId(p);
    }

    public void queryPurchaseHistoryAsync(String itemType, final OnQueryPurchaseHistoryAsyncFinishedListener onQueryPurchaseHistoryAsyncFinishedListener) {
        konamiIabClient.queryPurchaseHistoryAsync(itemType, onQueryPurchaseHistoryAsyncFinishedListener);
    }

    /**
     * アップグレード購入します
     */
    @Deprecated
    public void upgradeSubscription(SkuDetails newSku, String oldSku, String oldPurchaseToken, int prorationMode) {
        Log.w(TAG, "deprecated. 5.0.0~ " + "upgradeSubscription");
        // The client's launch result is discarded, and oldSku has no part in the request.
        konamiIabClient.upgradeSubscription(newSku, oldSku, oldPurchaseToken, prorationMode);
    }

    /**
     * アップグレード購入します
     *
     * @param newProductDetails         アップグレード後商品
     * @param oldPurchaseToken          アップグレード前の購入トークン
     * @param newSubscriptionOfferToken アップグレード後のサブスクのオファートークン
     */
    public void upgradeSubscription(ProductDetails newProductDetails, String oldPurchaseToken, String newSubscriptionOfferToken, int replaceProrationMode) {
        Log.w(TAG, "BL 5.0.0~ " + "upgradeSubscription");
        // The launch result is discarded; the new subscription arrives through the purchase
        // listener.
        konamiIabClient.upgradeSubscription(newProductDetails, oldPurchaseToken, newSubscriptionOfferToken, replaceProrationMode);
    }

    /**
     * 購入アイテムを承認します。
     */
    public void acknowledgePurchase(String purchaseToken, OnAcknowledgeFinishedListener listener) {
        konamiIabClient.acknowledgePurchase(purchaseToken, listener);
    }

    /**
     * 購入済みアイテムを承認します。
     */
    public void acknowledgePurchase(Purchase p, OnAcknowledgeFinishedListener listener) {
        // Convenience overload that only extracts the purchase token.
        acknowledgePurchase(p.getPurchaseToken(), listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first.
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is then passed to the imported SDK's static
        // handler.
        ValdelixNetwork.handleActivityResult(requestCode, resultCode, data);
    }

}
