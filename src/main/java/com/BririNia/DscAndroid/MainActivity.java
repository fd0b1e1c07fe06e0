package com.BririNia.DscAndroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Launcher activity: shows the game's page in a WebView and bridges Billing to it as the page's
 * "Billing" JavaScript interface.
 */
public class MainActivity extends Activity {

    private WebView webView;

    private Billing billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        billing = new Billing(this);
        // Added before loadUrl: an interface added later reaches the page only after its next
        // load.
        webView.addJavascriptInterface(billing, "Billing");
        webView.loadUrl(getString(R.string.page_url) + BuildConfig.MODE_PARAMETER);
        billing.onLoad();
    }

    @Override
    protected void onDestroy() {
        billing.onDestroy();
        super.onDestroy();
    }

    /**
     * Runs the script in the page; callable from any thread.
     */
    public void InjectJavaScript(String script) {
        // WebView must be used on the UI thread; the page's interface calls come on another
        // thread.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
}
