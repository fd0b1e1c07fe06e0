// Stand-in for Google Play Billing's ProductDetails: a product that the store has on sale.
package com.android.billingclient.api;

public class ProductDetails {

    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + "}";
    }
}
