// Stand-in for Google Play Billing's product query result.
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike Play Billing's, it has no list of unfetched products.
 */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;

    QueryProductDetailsResult(List<ProductDetails> productDetails) {
        this.productDetails = productDetails;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetails;
    }
}
