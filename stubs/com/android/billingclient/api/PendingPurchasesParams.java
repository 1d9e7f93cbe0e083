// Stand-in for Google Play Billing's pending purchase settings; the builder is the object itself.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static PendingPurchasesParams newBuilder() {
        return new PendingPurchasesParams();
    }

    public PendingPurchasesParams enableOneTimeProducts() {
        return this;
    }

    public PendingPurchasesParams build() {
        return this;
    }
}
