// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** One catalogue entry, as StandInBillingService.addProduct set it up. */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, String title, String[] offerTokens) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            subscriptionOfferDetails = new ArrayList<>();
            // Each offer carries only its token; the library's SubscriptionOfferDetails also has
            // the base plan id, offer tags and pricing phases.
            for (String offerToken : offerTokens) subscriptionOfferDetails.add(new SubscriptionOfferDetails(offerToken));
        } else {
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    /** The subscription offers in catalogue order; null for a product that is no subscription. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    boolean hasOffer(String offerToken) {
        if (subscriptionOfferDetails == null) return false;
        for (SubscriptionOfferDetails offer : subscriptionOfferDetails) {
            if (offer.getOfferToken().equals(offerToken)) return true;
        }
        return false;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
