// Stand-in for Google Play Billing's Purchase, as the in-memory store of BillingClient records it. No Play signing key is
// here, so the signature is empty.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String orderId;
    private final String purchaseToken;
    private final List<String> skus;

    Purchase(String orderId, String purchaseToken, List<String> skus) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = skus;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getSkus() {
        return skus;
    }

    public String getSignature() {
        return "";
    }
}
