// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in store behind every BillingClient in this process (no such class exists in the real
 * library). Its catalogue is empty until the caller sets products up, as a store console would.
 * It answers unpaid: a billing flow is cancelled by the user unless the caller's own
 * makeNextFlowPaid() made the next flow paid; that flow then completes with a PURCHASED,
 * unacknowledged purchase, which stays in the owned purchases and the history until consumed.
 */
public final class StandInBillingService {

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();
    private static boolean nextFlowPaid;

    private StandInBillingService() {
    }

    /** Adds a product; offerTokens are the offers of a subscription (SUBS), in order. */
    public static synchronized void addProduct(String productId, String productType, String title, String... offerTokens) {
        catalogue.put(productId, new ProductDetails(productId, productType, title, offerTokens));
    }

    /** Makes the next billing flow that launches end paid instead of cancelled. */
    public static synchronized void makeNextFlowPaid() {
        nextFlowPaid = true;
    }

    /** The service drops every connected client; each is told it was disconnected. */
    public static synchronized void disconnect() {
        for (BillingClient client : clients) client.serviceDisconnected();
    }

    /** Empties the catalogue, the purchases and the connections, and clears a paid next flow. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        history.clear();
        clients.clear();
        nextFlowPaid = false;
    }

    static synchronized void register(BillingClient client) {
        if (!clients.contains(client)) clients.add(client);
    }

    static synchronized int launchFlow(BillingFlowParams params, PurchasesUpdatedListener listener) {
        String productId;
        String productType;
        if (params.productDetailsParamsList != null && params.productDetailsParamsList.size() == 1) {
            BillingFlowParams.ProductDetailsParams p = params.productDetailsParamsList.get(0);
            // A subscription is bought through one of its offers.
            if (BillingClient.ProductType.SUBS.equals(p.productDetails.getProductType()) && !p.productDetails.hasOffer(p.offerToken))
                return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
            productId = p.productDetails.getProductId();
            productType = p.productDetails.getProductType();
        } else if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
            productType = params.skuDetails.getType();
        } else {
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
        Purchase old = params.subscriptionUpdateParams == null ? null : find(params.subscriptionUpdateParams.oldPurchaseToken);
        if (params.subscriptionUpdateParams != null && old == null)
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;

        List<Purchase> update = null;
        int code = BillingClient.BillingResponseCode.USER_CANCELED;
        if (nextFlowPaid) {
            nextFlowPaid = false;
            AccountIdentifiers ids = params.obfuscatedAccountId == null && params.obfuscatedProfileId == null
                    ? null : new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId);
            Purchase purchase = new Purchase(productId, productType, UUID.randomUUID().toString(), false, ids);
            owned.remove(old);
            owned.add(purchase);
            // Every paid flow adds to the history, whereas the Play store's history query gives
            // only the most recent purchase per product.
            history.add(purchase);
            update = Collections.singletonList(purchase);
            code = BillingClient.BillingResponseCode.OK;
        }
        List<Purchase> purchases = update;
        int responseCode = code;
        BillingClient.post(() -> listener.onPurchasesUpdated(new BillingResult(responseCode), purchases));
        return BillingClient.BillingResponseCode.OK;
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(purchaseToken)) return p;
        }
        return null;
    }

    /** The catalogue entries among the wanted products (id and type both matching); none for null. */
    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> wanted) {
        List<ProductDetails> found = new ArrayList<>();
        if (wanted == null) return found;
        for (QueryProductDetailsParams.Product product : wanted) {
            ProductDetails pd = catalogue.get(product.productId);
            if (pd != null && pd.getProductType().equals(product.productType)) found.add(pd);
        }
        return found;
    }

    static synchronized List<SkuDetails> skuDetails(String type, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        if (skus == null) return found;
        for (String sku : skus) {
            ProductDetails pd = catalogue.get(sku);
            if (pd != null && pd.getProductType().equals(type)) found.add(new SkuDetails(pd));
        }
        return found;
    }

    /** Owned purchases of one product type; none for null. */
    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : owned) {
            if (p.productType.equals(productType)) found.add(p);
        }
        return found;
    }

    static synchronized List<PurchaseHistoryRecord> history(String productType) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (Purchase p : history) {
            if (p.productType.equals(productType)) found.add(new PurchaseHistoryRecord(p));
        }
        return found;
    }

    static synchronized int consume(String purchaseToken) {
        Purchase p = find(purchaseToken);
        if (p == null) return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        owned.remove(p);
        // Consuming also drops the purchase from the history, unlike the Play store, whose
        // purchase history still returns consumed purchases.
        history.removeIf(h -> h.getPurchaseToken().equals(purchaseToken));
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int acknowledge(String purchaseToken) {
        Purchase p = find(purchaseToken);
        if (p == null) return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        // A purchase left unacknowledged stays owned here indefinitely, whereas Play refunds and
        // revokes it after three days.
        owned.set(owned.indexOf(p), p.acknowledged());
        return BillingClient.BillingResponseCode.OK;
    }
}
