/*
 * Shows one URL in a WebView configured from intent extras: JavaScript, cache clearing and cookie
 * clearing all default to off. Destruction of the activity is reported to the WebviewPlugin
 * singleton.
 */
package com.tortatia.kekexili.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.tortatia.kekexili.plugin.WebviewPlugin;

/**
 * The web view that WebviewPlugin launches; Dart is told when it is destroyed.
 */
public class WebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("WITH_JAVASCRIPT", false));
        if (getIntent().getBooleanExtra("CLEAR_CACHE", false)) {
            webView.clearCache(true);
        }
        if (getIntent().getBooleanExtra("CLEAR_COOKIES", false)) {
            // The null callback means the outcome of the removal is not awaited before the page
            // loads.
            CookieManager.getInstance().removeAllCookies(null);
        }
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this call the plugin would not learn that the page was closed.
        WebviewPlugin.getInstance().notifyDestroy();
    }
}
