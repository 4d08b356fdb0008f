/*
 * Robolectric test that launches MainActivity over a stored candidate version and follows the
 * whole launch path. The candidate's index.html is loaded and marked as the trial, the
 * page-finished callback clears that mark, and the background thread requests the manifest from
 * MockWebServer.
 */
package com.cysalix.app;

import static com.cysalix.app.HotUpdateFixture.SHA_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Sends android.util.Log output to stdout, so the update thread's log lines appear in test
        // output.
        ShadowLog.stream = System.out;
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void launchShowsCandidateConfirmsItAndAsksForManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HotUpdateFixture.useServer(context, server);
        File dir = HotUpdateFixture.storeVersion(context, "1.0.0", SHA_A);
        // Only a candidate is stored, with no active version, so resolveActiveDir must show the
        // candidate itself.
        HotUpdateFixture.boundPrefs(context).putString("candidate", "1.0.0").commit();
        // Any answer will do, because only the path of the request is checked and not how
        // checkForUpdate ends.
        server.enqueue(new MockResponse().setResponseCode(404));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = (WebView) shadowOf(activity).getContentView();
        ShadowWebView shadow = shadowOf(webView);
        String url = Uri.fromFile(new File(dir, "index.html")).toString();
        assertEquals(url, shadow.getLastLoadedUrl());
        // The trial mark is already set by resolveActiveDir during onCreate, before any page has
        // finished.
        assertEquals("1.0.0", HotUpdateFixture.prefs(context).getString("trial", ""));
        // The shadow does not load pages, so the callback is invoked by hand with the same URL.
        shadow.getWebViewClient().onPageFinished(webView, url);
        assertFalse(HotUpdateFixture.prefs(context).contains("trial"));

        // The check runs on its own thread, so the test waits up to ten seconds for the request
        // instead of assuming it has already arrived.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/hot-update/manifest.json", request.getPath());
    }
}
