// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    private GetBillingConfigParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
