// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A completed purchase of one product. Immutable: acknowledging stores an acknowledged copy. */
public final class Purchase {
    /**
     * No order id, purchase time, signature, original JSON or quantity is kept, unlike the
     * library's Purchase.
     */
    private final String productId;
    final String productType;
    private final String purchaseToken;
    private final boolean acknowledged;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String productId, String productType, String purchaseToken, boolean acknowledged, AccountIdentifiers accountIdentifiers) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.accountIdentifiers = accountIdentifiers;
    }

    Purchase acknowledged() {
        return new Purchase(productId, productType, purchaseToken, true, accountIdentifiers);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(productId);
        return skus;
    }

    public List<String> getProducts() {
        return getSkus();
    }

    /** The stand-in only ever makes completed purchases (no pending ones). */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** Null when the flow was launched with neither obfuscated id. */
    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
