/*
 * Starts MainActivity through Robolectric's lifecycle and checks the app's wiring: the application
 * class, the WebView with JavaScript on, the URL it loads and the Billing bridge. It then checks
 * that destroying the activity takes Billing's client out of the ready state.
 */
package com.BririNia.DscAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView webViewOf(MainActivity activity) {
        // The WebView that setContentView placed is the only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        // Reading private fields of classes under test, such as billing and mBillingClient, needs
        // setAccessible.
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startLoadsThePageWithBillingBridgedAndDestroyEndsTheConnection() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof GlobalApplication);

        WebView webView = webViewOf(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.page_url) + BuildConfig.MODE_PARAMETER,
                shadowOf(webView).getLastLoadedUrl());

        Object billing = field(activity, "billing");
        assertSame(billing, shadowOf(webView).getJavascriptInterface("Billing"));
        BillingClient client = (BillingClient) field(billing, "mBillingClient");
        // The stub sets ready only in a task posted to the main looper, so this passes only once
        // setup has run that task.
        assertTrue(client.isReady());

        controller.destroy();
        // Destroy must reach Billing and end its connection, since endConnection is what clears
        // ready.
        assertFalse(client.isReady());
    }
}
