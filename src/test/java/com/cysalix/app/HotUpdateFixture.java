/*
 * Test helpers that place version directories, preference keys and manifest meta-data where
 * HotUpdater looks for them, so tests can set up a launch state without downloading anything.
 * Files and prefs are written directly. boundPrefs reads the current AppConfig, so
 * setUpdateBaseUrl or useServer must run before it when a test changes the URL.
 */
package com.cysalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Lays out stored versions and settings the way HotUpdater itself writes them.
 */
public final class HotUpdateFixture {

    /**
     * Sixty-four hex characters, the length of a hex SHA-256 digest. SHA_A and SHA_B differ so
     * that tests can tell versions apart by digest.
     */
    public static final String SHA_A = "a".repeat(64);

    public static final String SHA_B = "b".repeat(64);

    private HotUpdateFixture() {
    }

    public static File versionsDir(Context context) {
        return new File(new File(context.getNoBackupFilesDir(), "cysalix-hot-update"), "versions");
    }

    /**
     * Stores a verified version directory, as downloadAndVerify leaves it.
     */
    public static File storeVersion(Context context, String name, String sha256) throws IOException {
        File dir = new File(versionsDir(context), name);
        dir.mkdirs();
        // The page carries the version name, so each stored version has distinct content.
        write(new File(dir, "index.html"), "<html><body>" + name + "</body></html>");
        write(new File(dir, "native-build.json"), "{\"apiOrigin\":\"https://api.service.example\",\"bridgeVersion\":4}");
        write(new File(dir, "verified.json"), "{\"sha256\":\"" + sha256 + "\"}");
        return dir;
    }

    /**
     * Overwrites any existing file, which lets tests corrupt a verified.json after storeVersion.
     */
    public static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cysalix_hot_update", Context.MODE_PRIVATE);
    }

    /**
     * Prefs bound to the current settings, so resolveActiveDir keeps what is stored.
     */
    public static SharedPreferences.Editor boundPrefs(Context context) {
        AppConfig config = AppConfig.Companion.getInstance(context);
        // The binary value is "11:" followed by the channel code and base URL. HotUpdaterTest
        // expects a value that no longer matches the settings to wipe stored versions and keys.
        return prefs(context).edit()
                .putString("binary", "11:" + config.getChannelCode() + ":" + config.getUpdateBaseUrl());
    }

    public static void setUpdateBaseUrl(Context context, String url) {
        // Edits Robolectric's package info in place, so the next AppConfig.getInstance call reads
        // the new URL.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.cysalix.app.UPDATE_BASE_URL", url);
    }

    /**
     * Points the update base URL at the server, without the trailing slash.
     */
    public static void useServer(Context context, MockWebServer server) {
        String url = server.url("/").toString();
        // MockWebServer's root URL ends in "/", so one character is cut to fit getManifestUrl's
        // joining: a root ending ":1234/" becomes ":1234".
        setUpdateBaseUrl(context, url.substring(0, url.length() - 1));
    }
}
