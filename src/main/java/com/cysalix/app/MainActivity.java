/*
 * Runs the app's single screen, a JavaScript-enabled WebView that shows index.html from the bundle
 * directory HotUpdater picks, while a background thread asks HotUpdater for a newer bundle. The
 * WebView client and the update thread share the one HotUpdater made in onCreate. The
 * page-finished callback is what confirms a trial bundle.
 */
package com.cysalix.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysalix.app.hotupdate.HotUpdater;

import java.io.File;

/**
 * The start: shows the stored web bundle that HotUpdater resolves, confirms it once the page has
 * loaded, and checks for a new bundle in the background.
 */
public final class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HotUpdater hotUpdater = new HotUpdater(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // File access lets the WebView open the file: URI of the stored bundle's index.html, which
        // is loaded below.
        webView.getSettings().setAllowFileAccess(true);
        // A page that finishes loading confirms the trial; one that never loads is rolled back at
        // the next launch.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hotUpdater.clearTrialMarker();
            }
        });
        setContentView(webView);
        File activeDir = hotUpdater.resolveActiveDir();
        // When no stored version is usable, resolveActiveDir returns null and the WebView is left
        // blank.
        if (activeDir != null) {
            webView.loadUrl(Uri.fromFile(new File(activeDir, "index.html")).toString());
        }
        // A downloaded bundle becomes active at the next launch, through resolveActiveDir.
        new Thread(() -> {
            try {
                // Network work stays off the main thread, and any failure is only logged, so the
                // page already shown is left alone.
                Log.i(TAG, "Update check: " + hotUpdater.checkForUpdate());
            } catch (Exception e) {
                Log.w(TAG, "Update check failed", e);
            }
        }).start();
    }
}
