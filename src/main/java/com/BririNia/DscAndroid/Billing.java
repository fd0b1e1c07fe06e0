/*
 * Bridges in-app purchases between the Google Play Billing library and the web page shown by
 * MainActivity. The page calls the JavascriptInterface methods to start a purchase, to say it has
 * shop data, and to consume a finished order. Billing answers by injecting JavaScript that posts
 * each pending purchase's receipt to the server. Pending purchases live in mUnresolvedPurchases,
 * which the startup query and the purchase listener fill and which shrinks only when a consume
 * succeeds. Receipts are held back until HandleShopInformationReceived has run, and
 * GetBillingClient lazily builds the client and reconnects it on use.
 */
package com.BririNia.DscAndroid;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Billing {

    private final MainActivity mainActivity;

    /**
     * Set by HandleShopInformationReceived and never cleared; until then GetPurchases sends
     * nothing.
     */
    private boolean mReceivedShopInformation;

    private BillingClient mBillingClient;
    /**
     * Purchases whose receipts still need sending and consuming. It is null until the first query
     * or purchase update, is replaced as a whole by those, and is trimmed one entry at a time by
     * ConsumePurchase.
     */
    private List<Purchase> mUnresolvedPurchases;

    /**
     * True while a startConnection call awaits its result, so repeated GetBillingClient calls
     * don't start overlapping connections. Both connection callbacks clear it, which lets a later
     * call try again.
     */
    private boolean isSettingUp = false;

    public Billing(MainActivity activity) {
        mainActivity = activity;
        mReceivedShopInformation = false;
    }

    /**
     * Returns the shared client, building it on the first call and starting a connection whenever
     * it is not ready and none is pending. The client comes back at once, possibly before it is
     * connected, so callers must check isReady() themselves.
     */
    private BillingClient GetBillingClient() {
        if (mBillingClient == null) {
            mBillingClient = BillingClient
                    .newBuilder(mainActivity)
                    .enablePendingPurchases()
                    .setListener((billingResult, purchases) -> {
                        Log.d("DWG/BILLING", "onPurchasesUpdated() response: " + billingResult.getResponseCode());
                        // An update carrying no purchases leaves the pending list, and the server,
                        // untouched.
                        if (purchases == null || purchases.isEmpty()) return;

                        // Merges old and new purchases keyed by token. With pending [A(t1), B(t2)]
                        // and an update [A'(t1), C(t3)], the result holds A', B and C, because the
                        // later put for t1 wins. HashMap keeps no order, so the rebuilt list comes
                        // out in arbitrary order.
                        Map<String, Purchase> mapByToken = new HashMap<>();
                        Map<String, Purchase> mapBySku = new HashMap<>();

                        if (mUnresolvedPurchases != null) {
                            for (Purchase purchase : mUnresolvedPurchases) {
                                if (purchase != null) {
                                    String purchaseToken = purchase.getPurchaseToken();
                                    String sku = purchase.getSkus().get(0);
                                    mapByToken.put(purchaseToken, purchase);
                                    mapBySku.put(sku, purchase);
                                }
                            }
                        }

                        for (Purchase purchase : purchases) {
                            if (purchase != null) {
                                String purchaseToken = purchase.getPurchaseToken();
                                String sku = purchase.getSkus().get(0);
                                mapByToken.put(purchaseToken, purchase);
                                mapBySku.put(sku, purchase);
                            }
                        }

                        mUnresolvedPurchases = new ArrayList<>(mapByToken.values());

                        // Resends receipts for everything pending, the new purchases included.
                        GetPurchases();
                    })
                    .build();
        }

        if (!mBillingClient.isReady() && !isSettingUp) {
            isSettingUp = true;

            mBillingClient.startConnection(
                    new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    isSettingUp = false;
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.d("DWG/BILLING", "onBillingSetupFinished() OK");

                        // Once connected, fetches the active one-time product purchases so those
                        // left unconsumed from earlier sessions are reported too.
                        mBillingClient.queryPurchasesAsync(
                                QueryPurchasesParams
                                        .newBuilder()
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build(),
                                (queryResult, purchases) -> {
                                    if (queryResult.getResponseCode() == BillingResponseCode.OK) {
                                        // The query result replaces the pending list outright, so
                                        // anything the listener merged in earlier is no longer in
                                        // it.
                                        mUnresolvedPurchases = purchases;
                                        GetPurchases();
                                    }
                                }
                        );
                    } else {
                        Log.d("DWG/BILLING", "onBillingSetupFinished() error code: " + billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w("DWG/BILLING", "onBillingServiceDisconnected()");
                    // Only clears the flag; the next GetBillingClient call starts a new
                    // connection.
                    isSettingUp = false;
                }
            });
        }

        return mBillingClient;
    }

    /**
     * Starts the billing connection ahead of the first purchase request.
     */
    public void onLoad() {
        GetBillingClient();
    }

    /**
     * Ends the connection but leaves mBillingClient set.
     */
    public void onDestroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Called from page JavaScript with JSON such as {"COM":"Gems_100"}; the COM value is
     * lower-cased to the product id gems_100. Malformed JSON or a missing COM is only logged.
     */
    @JavascriptInterface
    public void BuyItem(String buyItemRequest) {
        try {
            JSONObject buyItem = new JSONObject(buyItemRequest);
            String id = buyItem
                    .getString("COM")
                    .toLowerCase();
            BuyItemByCOM(id);
        } catch (Exception e) {
            Log.d("DWG/BILLING", "ERROR: " + e);
        }
    }

    /**
     * Looks up the product's details and, if they are found, opens the purchase flow for that
     * product. The purchase outcome reaches the listener in GetBillingClient, not this method.
     */
    public void BuyItemByCOM(String COM) {
        Log.d("DWG/BILLING", "BuyItem: " + COM);

        // Each GetBillingClient call here and in the callback starts a new connection if none is
        // active or pending.
        if (GetBillingClient().isReady()) {
            try {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                        Collections.singletonList(
                                                QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId(COM)
                                                        .setProductType(BillingClient.ProductType.INAPP)
                                                        .build()))
                                .build();

                GetBillingClient().queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsList) -> {
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                // A product id with no details yields an empty list even with an
                                // OK code, so no purchase flow opens.
                                if (productDetailsList.size() > 0) {
                                    Log.d("DWG/BILLING", productDetailsList.toString());
                                    BillingFlowParams.ProductDetailsParams productDetailsParams =
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetailsList.get(0))
                                                    .build();
                                    // Opens the purchase UI; the result arrives through the
                                    // purchase listener.
                                    GetBillingClient().launchBillingFlow(mainActivity, BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                                            .build()
                                    );

                                    // Resends the receipts still pending; the purchase just
                                    // launched arrives later through the listener.
                                    GetPurchases();
                                } else {
                                    Log.d("DWG/BILLING", "NO DETAILS LIST, WTF BRUV");
                                }
                            } else {
                                Log.d("DWG/BILLING", "ERROR CODE AINT OKAY BRUB");
                            }
                        }
                );
            } catch (Exception e) {
                Log.d("DWG/BILLING", "ERROR: " + e);
            }
        } else {
            Log.d("DWG/BILLING", "Billing Client is not ready...");
            // Retries every 500 ms with no limit until the client reports ready. Each retry's
            // GetBillingClient call starts the connection again if the last attempt failed.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    BuyItemByCOM(COM);
                } catch (Exception ignored) {

                }
            }).start();
        }
    }

    /**
     * Consumes a purchase by token. On success it drops that purchase from the pending list so
     * GetPurchases stops resending its receipt.
     */
    public void ConsumePurchase(String purchaseToken) {
        Log.d("DWG/BILLING", "ConsumePurchase: " + purchaseToken);

        GetBillingClient().consumeAsync(
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build(),
                (billingResult, token) -> {
                    int code = billingResult.getResponseCode();

                    if (code == BillingResponseCode.OK) {
                        Log.d("DWG/BILLING", "consumeAsync: " + token + ", OK");

                        try {
                            if (mUnresolvedPurchases != null) {
                                for (Purchase purchase : mUnresolvedPurchases) {
                                    // Returning right after remove stops the loop before the
                                    // iterator touches the changed list, which on lists such as
                                    // ArrayList would throw ConcurrentModificationException.
                                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                                        mUnresolvedPurchases.remove(purchase);
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("BILLING", "ConsumePurchase error: " + e);
                        }

                    } else {
                        Log.e("DWG/BILLING", "consumeAsync: " + token + ", error " + billingResult.getDebugMessage() + ", responseCode: " + code);

                        // Failures other than ITEM_NOT_OWNED and DEVELOPER_ERROR are retried every
                        // 500 ms with no limit. On those two codes the token stays in the pending
                        // list.
                        if (!(code == BillingResponseCode.ITEM_NOT_OWNED
                                || code == BillingResponseCode.DEVELOPER_ERROR)) {
                            new Thread(() -> {
                                try {
                                    Thread.sleep(500);
                                    ConsumePurchase(purchaseToken);
                                } catch (Exception ignored) {

                                }
                            }).start();
                        }
                    }
                }
        );
    }

    /**
     * Matches the JSON RequestID, e.g. {"RequestID":"order-1"}, against each pending purchase's
     * order id and consumes the first match. An unmatched id does nothing, and malformed JSON or a
     * missing RequestID is dropped without a log.
     */
    @JavascriptInterface
    public void ConsumeTransaction(String info) {
        Log.d("DWG/BILLING", "ConsumeTransaction: " + info);

        try {
            JSONObject json = new JSONObject(info);
            String orderId = json.getString("RequestID");

            if (mUnresolvedPurchases != null && !mUnresolvedPurchases.isEmpty()) {
                for (Purchase purchase : mUnresolvedPurchases) {
                    if (purchase.getOrderId().equals(orderId)) {
                        ConsumePurchase(purchase.getPurchaseToken());
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts one receipt per pending purchase through injected JavaScript. Nothing is removed here,
     * so every call resends all purchases not yet consumed.
     */
    public void GetPurchases() {
        if (!mReceivedShopInformation) {
            return;
        }

        if (mUnresolvedPurchases == null
                || mUnresolvedPurchases.isEmpty()) {
            Log.d("DWG/BILLING", "GetPurchases() => none");
            return;
        }

        Log.d("DWG/BILLING", "GetPurchases() => " + mUnresolvedPurchases.size());

        String receipt;
        for (Purchase p : mUnresolvedPurchases) {
            // Builds a single-quoted, JSON-like string from the signature, token, first SKU and
            // order id by concatenation; the script below then wraps it in double quotes.
            receipt = "{'payload':'" + p.getSignature() + "','token':'" + p.getPurchaseToken() + "','com':'" + p.getSkus().get(0) + "','orderId':'" + p.getOrderId() + "'}";

            Log.d("DWG/BILLING", "Send Receipt: " + receipt);
            mainActivity.InjectJavaScript("Server.Post('api/shop/receipt/google',{token:QueryParameters.token,data:\"" + receipt + "\",data2:API.UserGroup.Value},Nil);");
        }
    }

    /**
     * Called by the page when its shop data has loaded: it opens the gate and at once sends any
     * receipts that were held back.
     */
    @JavascriptInterface
    public void HandleShopInformationReceived() {
        Log.d("DWG/BILLING", "HandleShopInformationReceived()");
        mReceivedShopInformation = true;
        GetPurchases();
    }

}
