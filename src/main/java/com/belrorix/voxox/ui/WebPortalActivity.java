/*
 * Displays the portal page named by the "webUrl" extra in a WebView with JavaScript and DOM
 * storage on, and with an up button in the action bar. The page history is saved with the activity
 * state and restored on recreation instead of reloading the URL. Back steps through that history
 * before leaving the screen.
 */
package com.belrorix.voxox.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.digi.omni.R;

/**
 * Shows a page of the web portal, given by the "webUrl" extra, inside the app.
 */
public class WebPortalActivity extends BaseActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_portal);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        webView = findViewById(R.id.WebPortal_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a plain WebViewClient set, links open inside this WebView rather than being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        // After recreation the saved back/forward list is restored instead of loading the extra
        // again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getIntent().getStringExtra("webUrl"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
