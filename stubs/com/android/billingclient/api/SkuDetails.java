// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

/** The older view of a catalogue entry. */
public final class SkuDetails {
    /**
     * Only id and type are kept; the library's SkuDetails also has price, title and description.
     */
    private final String sku;
    private final String type;

    SkuDetails(ProductDetails productDetails) {
        sku = productDetails.getProductId();
        type = productDetails.getProductType();
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
