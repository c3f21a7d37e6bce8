// Stand-in for the Play Billing library (a store billing service, not rebuilt here): only what
// KonamiIabClient calls. It answers unpaid; see StandInBillingService.
package com.android.billingclient.api;

public final class InAppMessageParams {
    private InAppMessageParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class InAppMessageCategoryId {
        public static final int TRANSACTIONAL = 2;

        private InAppMessageCategoryId() {
        }
    }

    public static final class Builder {
        /** The stand-in holds no messages of any category, so the category is not kept. */
        public Builder addInAppMessageCategoryToShow(int categoryId) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
