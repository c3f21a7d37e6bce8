// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

public final class BillingResult {
    /**
     * Only a response code is kept; the library's BillingResult also carries a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + "}";
    }
}
