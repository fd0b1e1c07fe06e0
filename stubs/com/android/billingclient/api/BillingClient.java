// Stand-in for Google Play Billing's BillingClient (the 5.x API), which no registry here serves.
// Google Play is not here either: each application gets an in-memory store that answers unpaid,
// and only a test's own call puts a product on sale or pays a flow. Answers come on the main
// thread, later, as the real service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Every flow here ends at once, paid or not, so nothing is ever left pending. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases; the real builder throws for either.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** One application's store: the products on sale and the owned purchases by token. */
    private static class Store {
        final Set<String> onSale = new HashSet<>();
        final Map<String, Purchase> owned = new LinkedHashMap<>();
        boolean payNextFlow;
        int orders;
    }

    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private final Store store;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        store = storeOf(context);
        purchasesUpdatedListener = listener;
    }

    private static synchronized Store storeOf(Context context) {
        return STORES.computeIfAbsent(context.getApplicationContext(), key -> new Store());
    }

    /** For tests only: puts a product on sale in this application's store. */
    public static void putOnSale(Context context, String productId) {
        storeOf(context).onSale.add(productId);
    }

    /** For tests only: the next billing flow of this application is paid. */
    public static void payNextFlow(Context context) {
        storeOf(context).payNextFlow = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }

    private static BillingResult result(boolean connected) {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects and never disconnects; the real client can fail setup or call
     * onBillingServiceDisconnected later.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainThread.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Returns every owned purchase whatever product type is asked; the real client returns
        // only that type's.
        boolean connected = ready;
        mainThread.post(() -> listener.onQueryPurchasesResponse(result(connected),
                connected ? new ArrayList<>(store.owned.values()) : new ArrayList<>()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        boolean connected = ready;
        mainThread.post(() -> {
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (connected && store.onSale.contains(product.productId)) {
                    details.add(new ProductDetails(product.productId, product.productType));
                }
            }
            listener.onProductDetailsResponse(result(connected), details);
        });
    }

    /** Ends unpaid, unless a test paid it: then the store records a new owned purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(false);
        }
        if (!store.payNextFlow) {
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        store.payNextFlow = false;
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        Purchase purchase = new Purchase("GPA." + (++store.orders), UUID.randomUUID().toString(),
                Collections.singletonList(productId));
        store.owned.put(purchase.getPurchaseToken(), purchase);
        mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean connected = ready;
        mainThread.post(() -> listener.onConsumeResponse(!connected ? result(false)
                : result(store.owned.remove(params.purchaseToken) != null
                        ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }
}
