/*
 * Each test starts MainActivity, acts through the Billing object that the WebView holds, and then
 * checks three things: what the stubbed store owns, what script reached the page and what was
 * logged under DWG/BILLING. The stub posts every store answer to the main looper, so a step calls
 * idle() before it reads any result. Work that Billing retries off the main thread is instead
 * polled with idleUntil. Two activities started in one test share one store, because the stub keys
 * stores by application.
 */
package com.BririNia.DscAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The page's purchases, made on the JavaScript interface that MainActivity registers; the
 * receipts that reach the page are read from the WebView's evaluated JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The COM value is upper-case, while the store sells "gems_100", so buyGems only owns
     * something if Billing turns this into that product id.
     */
    private static final String GEMS = "{\"COM\":\"GEMS_100\"}";

    private static void idle() {
        // Runs every task that is due on the main looper, including tasks that were posted while
        // it ran, which is where the stub's answers arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, for work that Billing retries on its own threads. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms each, about 5 seconds in all; it returns without failing,
        // and the caller's assertion then reports the timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Billing billingOf(MainActivity activity) {
        return (Billing) shadowOf(MainActivityTest.webViewOf(activity)).getJavascriptInterface("Billing");
    }

    private static String pageScript(MainActivity activity) {
        // Null until some script has been evaluated, which the tests use to show that nothing was
        // posted to the page yet.
        return shadowOf(MainActivityTest.webViewOf(activity)).getLastEvaluatedJavascript();
    }

    /** The purchases that the store holds as owned, asked for with a client of the test's own. */
    private static List<Purchase> owned(Context context) {
        List<Purchase> owned = new ArrayList<>();
        // A client separate from Billing's, with a listener that does nothing, so this query
        // leaves Billing's state alone while reading the same application store.
        BillingClient client = BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The query is sent only after setup, since the stub answers an empty list to a
                // client that is not ready.
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(),
                        (result, purchases) -> owned.addAll(purchases));
            }

            @Override
            public void onBillingServiceDisconnected() { }
        });
        // A single idle runs both the setup callback and the query answer it posts.
        idle();
        return owned;
    }

    private static Purchase buyGems(MainActivity activity) {
        // The product must be on sale and the next flow paid before BuyItem, or the stub ends the
        // flow unpaid.
        BillingClient.putOnSale(activity, "gems_100");
        BillingClient.payNextFlow(activity);
        billingOf(activity).BuyItem(GEMS);
        idle();
        List<Purchase> owned = owned(activity);
        // The stub keeps owned purchases in insertion order, so the last one is the purchase just
        // made.
        return owned.get(owned.size() - 1);
    }

    private static String receiptOf(Purchase purchase) {
        // The receipt fragment the page should get: single-quoted keys, with the product id in
        // lower case.
        return "'token':'" + purchase.getPurchaseToken() + "','com':'gems_100','orderId':'" + purchase.getOrderId() + "'";
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("DWG/BILLING").stream().filter(log -> log.msg.equals(message)).count();
    }

    private static String lastLogged() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DWG/BILLING");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void buyPostsTheReceiptOnceShopInformationCame() {
        MainActivity activity = start();
        Purchase purchase = buyGems(activity);
        assertEquals("gems_100", purchase.getSkus().get(0));
        // The purchase is owned but not yet posted, because the shop information has not arrived.
        assertNull(pageScript(activity));

        billingOf(activity).HandleShopInformationReceived();
        String script = pageScript(activity);
        assertTrue(script, script.startsWith("Server.Post('api/shop/receipt/google',"));
        assertTrue(script, script.contains(receiptOf(purchase)));
    }

    @Test
    public void buyThatIsMalformedNotOnSaleOrUnpaidOwnsNothing() {
        MainActivity activity = start();
        Billing billing = billingOf(activity);
        // Malformed JSON first, then a valid product whose flow is unpaid; neither of them leaves
        // a purchase.
        billing.BuyItem("not json");
        BillingClient.putOnSale(activity, "gems_100");
        billing.BuyItem(GEMS);
        idle();
        assertTrue(owned(activity).isEmpty());

        BillingClient.payNextFlow(activity);
        // The paid flow is armed, but the stub returns no details for this product, so Billing
        // logs that once and never launches a flow.
        billing.BuyItem("{\"COM\":\"NOT_ON_SALE\"}");
        idle();
        assertEquals(1, logged("NO DETAILS LIST, WTF BRUV"));
        assertTrue(owned(activity).isEmpty());
    }

    @Test
    public void purchasesOwnedAtStartArePostedOnlyAfterShopInformation() {
        Purchase purchase = buyGems(start());

        // A second activity in the same application finds the earlier purchase at startup and
        // holds it until the shop information comes.
        MainActivity restarted = start();
        assertNull(pageScript(restarted));
        billingOf(restarted).HandleShopInformationReceived();
        assertTrue(pageScript(restarted).contains(receiptOf(purchase)));
    }

    @Test
    public void consumeTransactionConsumesThePurchaseOfThatOrder() {
        MainActivity activity = start();
        Purchase purchase = buyGems(activity);
        Billing billing = billingOf(activity);

        // RequestID carries the order id, not the token, so Billing has to find the purchase of
        // that order.
        billing.ConsumeTransaction("{\"RequestID\":\"" + purchase.getOrderId() + "\"}");
        idle();
        assertTrue(owned(activity).isEmpty());
        billing.HandleShopInformationReceived();
        // After the consume, nothing is left to post.
        assertEquals("GetPurchases() => none", lastLogged());
    }

    @Test
    public void newPurchasesAreMergedIntoThePendingOnes() {
        MainActivity activity = start();
        // The shop information is already in, so each buy is reported as it comes; two pending
        // after the second buy shows they were merged rather than replaced.
        billingOf(activity).HandleShopInformationReceived();
        buyGems(activity);
        buyGems(activity);
        assertEquals(1, logged("GetPurchases() => 2"));
    }

    @Test
    public void buyRetriesUntilTheClientIsReady() throws InterruptedException {
        MainActivity activity = start();
        Billing billing = billingOf(activity);
        // Ending the connection makes the client not ready, so the buy below is first refused and
        // logged, then retried.
        billing.onDestroy();
        BillingClient.putOnSale(activity, "gems_100");
        BillingClient.payNextFlow(activity);

        billing.BuyItemByCOM("gems_100");
        assertEquals(1, logged("Billing Client is not ready..."));
        idleUntil(() -> !owned(activity).isEmpty());
        assertEquals("gems_100", owned(activity).get(0).getSkus().get(0));
    }

    @Test
    public void consumeRetriesAfterADisconnectButNotForAnItemNotOwned() throws InterruptedException {
        MainActivity activity = start();
        Purchase purchase = buyGems(activity);
        Billing billing = billingOf(activity);

        // An unknown token gets ITEM_NOT_OWNED; after a wait of 700 ms the single log line shows
        // no retry followed.
        billing.ConsumePurchase("not-a-token");
        idle();
        Thread.sleep(700);
        idle();
        assertEquals(1, logged("ConsumePurchase: not-a-token"));

        // While disconnected, the first consume fails and is retried, so the message is logged
        // twice and the purchase is gone in the end.
        billing.onDestroy();
        billing.ConsumePurchase(purchase.getPurchaseToken());
        idleUntil(() -> owned(activity).isEmpty());
        assertTrue(owned(activity).isEmpty());
        assertEquals(2, logged("ConsumePurchase: " + purchase.getPurchaseToken()));
    }
}
