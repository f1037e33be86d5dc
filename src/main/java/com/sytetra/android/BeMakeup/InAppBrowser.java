package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one of the app's pages, shipped in assets/pages, by the key in the "WebUrl" extra
 * ("LegalNotices" or "PrivacyPolicy").
 */
public class InAppBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        String key = getIntent().getStringExtra("WebUrl");
        webView.loadUrl("file:///android_asset/pages/" + key + ".html");
    }
}
