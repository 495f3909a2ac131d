// Stand-in for the Google Play Billing library (library 8 API), which no registry here serves.
// Pending purchases are always reported by this stand-in, so the params carry nothing.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
