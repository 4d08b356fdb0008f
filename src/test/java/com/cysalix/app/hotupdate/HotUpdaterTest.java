/*
 * Robolectric tests for HotUpdater. They cover checkForUpdate refusing bad manifests served by
 * MockWebServer, and resolveActiveDir promoting, rolling back and falling back between stored
 * versions. They also cover the wipe when the settings change and the zip entry-name check. Each
 * test builds its state with HotUpdateFixture and then uses fresh HotUpdater instances, so only
 * files and the cysalix_hot_update prefs carry over between calls.
 */
package com.cysalix.app.hotupdate;

import static com.cysalix.app.HotUpdateFixture.SHA_A;
import static com.cysalix.app.HotUpdateFixture.SHA_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysalix.app.HotUpdateFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotUpdaterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = HotUpdateFixture.prefs(context);

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the envelope JSON that checkForUpdate reads: the payload and the signature, each
     * base64-encoded into a string field.
     */
    private static String envelope(byte[] payload, byte[] signature) throws Exception {
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("payload", base64.encodeToString(payload))
                .put("signature", base64.encodeToString(signature)).toString();
    }

    /**
     * Points the settings at the server, queues one answer, and returns the message of the
     * IllegalArgumentException that checkForUpdate is expected to throw.
     */
    private String checkFails(MockResponse response) {
        HotUpdateFixture.useServer(context, server);
        server.enqueue(response);
        return assertThrows(IllegalArgumentException.class, () -> new HotUpdater(context).checkForUpdate())
                .getMessage();
    }

    @Test
    public void checkForUpdateRefusesManifestSignedWithAnotherKey() throws Exception {
        String base = server.url("/").toString();
        // Every field is plausible and points at this server, so the signature is the only thing
        // left to fail.
        byte[] payload = new JSONObject().put("schema", 1).put("appId", context.getPackageName())
                .put("channel", "prod").put("apiOrigin", "https://api.service.example").put("channelCode", "official")
                .put("bundleVersion", "2.0.0").put("url", base + "hot-update/2.0.0/bundle.zip").put("size", 10)
                .put("sha256", SHA_A).put("minNativeVersionCode", 1).put("maxNativeVersionCode", 99)
                .put("bridgeVersion", 4).toString().getBytes(StandardCharsets.UTF_8);
        // A key pair made here cannot be the one the updater checks against, so this well-formed
        // SHA256withRSA signature must still be refused.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);

        assertEquals("Manifest signature invalid",
                checkFails(new MockResponse().setBody(envelope(payload, signer.sign()))));
        // The refusal comes after the manifest was fetched from the expected path.
        assertEquals("/hot-update/manifest.json", server.takeRequest().getPath());
    }

    @Test
    public void checkForUpdateRejectsRedirectOversizeAndEmptyPayload() throws Exception {
        // The 302 must be reported and not followed, and a request count of one shows that
        // /elsewhere.json was never fetched.
        assertEquals("Manifest HTTP 302", checkFails(new MockResponse().setResponseCode(302)
                .setHeader("Location", server.url("/elsewhere.json"))));
        assertEquals(1, server.getRequestCount());
        // A body of 16385 bytes, one past 16384, is expected to be refused as too large.
        assertEquals("Manifest too large", checkFails(new MockResponse().setBody("x".repeat(16385))));
        // The signature is 256 bytes, the size of a 2048-bit RSA signature, so the test expects
        // the empty payload to be what is refused.
        assertEquals("Invalid manifest payload size",
                checkFails(new MockResponse().setBody(envelope(new byte[0], new byte[256]))));
    }

    @Test
    public void launchPromotesCandidateAndMarksTrial() throws Exception {
        HotUpdateFixture.storeVersion(context, "1.0.0", SHA_A);
        File candidate = HotUpdateFixture.storeVersion(context, "2.0.0", SHA_B);
        // An active 1.0.0 with a candidate 2.0.0 models an update downloaded during an earlier
        // run.
        HotUpdateFixture.boundPrefs(context).putString("active", "1.0.0").putString("candidate", "2.0.0").commit();
        HotUpdater updater = new HotUpdater(context);
        assertTrue(updater.hasCandidate());

        // On launch the candidate becomes the shown directory and stops being a candidate. The old
        // active is kept as previous, and 2.0.0 is named as the trial, which makes a rollback
        // possible.
        assertEquals(candidate, updater.resolveActiveDir());
        assertFalse(updater.hasCandidate());
        assertEquals("1.0.0", prefs.getString("previous", ""));
        assertEquals("2.0.0", prefs.getString("trial", ""));
    }

    @Test
    public void unconfirmedTrialRollsBackWhileConfirmedOneStays() throws Exception {
        File previous = HotUpdateFixture.storeVersion(context, "1.0.0", SHA_A);
        HotUpdateFixture.storeVersion(context, "2.0.0", SHA_B);
        HotUpdateFixture.boundPrefs(context).putString("active", "1.0.0").putString("candidate", "2.0.0").commit();
        // This first launch starts the 2.0.0 trial and never clears it, as if the page never
        // loaded.
        new HotUpdater(context).resolveActiveDir();

        // The second launch finds the trial still marked and returns to 1.0.0. It records 2.0.0's
        // digest as rejected and empties previous.
        assertEquals(previous, new HotUpdater(context).resolveActiveDir());
        assertEquals(SHA_B, prefs.getString("rejected_sha256", ""));
        assertEquals("", prefs.getString("previous", "x"));

        // Once the trial mark is cleared, a further launch stays on 1.0.0 and keeps it as active.
        HotUpdater updater = new HotUpdater(context);
        updater.clearTrialMarker();
        assertEquals(previous, updater.resolveActiveDir());
        assertEquals("1.0.0", prefs.getString("active", ""));
    }

    @Test
    public void activeThatNoLongerVerifiesFallsBackToPrevious() throws Exception {
        File previous = HotUpdateFixture.storeVersion(context, "1.0.0", SHA_A);
        File broken = HotUpdateFixture.storeVersion(context, "2.0.0", SHA_B);
        // A verified.json that no longer holds a digest makes 2.0.0 fail verification even though
        // its files are present.
        HotUpdateFixture.write(new File(broken, "verified.json"), "{\"sha256\":\"not-a-digest\"}");
        HotUpdateFixture.boundPrefs(context).putString("active", "2.0.0").putString("previous", "1.0.0").commit();

        // Falling back this way promotes previous to active without starting a trial, so no trial
        // mark is written.
        assertEquals(previous, new HotUpdater(context).resolveActiveDir());
        assertEquals("1.0.0", prefs.getString("active", ""));
        assertFalse(prefs.contains("trial"));
    }

    @Test
    public void changedSettingsWipeStoredVersionsAndKeys() throws Exception {
        File dir = HotUpdateFixture.storeVersion(context, "1.0.0", SHA_A);
        HotUpdateFixture.boundPrefs(context).putString("active", "1.0.0").putString("rejected_sha256", SHA_B).commit();
        // The prefs were bound to the old URL, so after this change the stored binary value no
        // longer matches.
        HotUpdateFixture.setUpdateBaseUrl(context, "https://other.service.example");

        // A stale binding deletes stored versions and the rejected digest, rebinds to the new
        // settings, and leaves nothing to show.
        assertNull(new HotUpdater(context).resolveActiveDir());
        assertFalse(dir.exists());
        assertFalse(prefs.contains("rejected_sha256"));
        assertEquals("11:official:https://other.service.example", prefs.getString("binary", ""));
    }

    @Test
    public void stagingLeftoversAreRemovedAndNothingUsableGivesNull() throws Exception {
        // A staging directory beside versions holding only a partial bundle.zip, as an interrupted
        // download would leave it.
        File staging = new File(HotUpdateFixture.versionsDir(context).getParentFile(), "staging-left");
        staging.mkdirs();
        HotUpdateFixture.write(new File(staging, "bundle.zip"), "partial");
        // Committing only the binary value keeps the settings bound, so the settings wipe is not
        // what removes the staging directory.
        HotUpdateFixture.boundPrefs(context).commit();

        assertNull(new HotUpdater(context).resolveActiveDir());
        assertFalse(staging.exists());
    }

    @Test
    public void normalizeEntryNameKeepsSafeNamesAndRefusesOthers() {
        // With the second argument true, a trailing slash is accepted and dropped from the result.
        assertEquals("a/b", HotUpdater.helper.normalizeEntryName("a/b/", true));
        // Parent steps, absolute paths, backslashes, colons, empty segments, and a trailing slash
        // with the flag false must all be refused.
        for (String raw : new String[]{"../x", "/x", "a\\b", "c:x", "a//b", "a/"}) {
            assertThrows(raw, IllegalArgumentException.class, () -> HotUpdater.helper.normalizeEntryName(raw, false));
        }
    }
}
