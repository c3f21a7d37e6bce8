// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
