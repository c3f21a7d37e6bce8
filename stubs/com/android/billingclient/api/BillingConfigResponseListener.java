// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
