// Stand-in for Google Play Billing's purchase query; the builder is the object itself.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String productType;

    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
