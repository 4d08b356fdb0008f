/*
 * Keeps a signed web bundle, downloaded at runtime, in app-private storage and decides which
 * unpacked version a caller should load. checkForUpdate fetches a signed manifest and checks that
 * it fits this native build. When needed it downloads, hashes and unpacks the bundle into
 * versions/<version> and records that version as the candidate. resolveActiveDir promotes the
 * candidate to active, keeps the prior active version as previous and sets a trial marker; if
 * clearTrialMarker is not called before the next resolveActiveDir, that version is rolled back and
 * its digest rejected. All state lives in one SharedPreferences file under the keys active,
 * previous, candidate, trial, rejected_sha256 and binary.
 */
package com.cysalix.app.hotupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cysalix.app.AppConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.io.FilesKt;
import kotlin.text.Regex;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class HotUpdater {

    /**
     * The only BundleUtils instance the shown code creates; it holds no state, so it can be shared
     * by every HotUpdater.
     */
    public static final BundleUtils helper = new BundleUtils();

    /**
     * Kotlin Regex.matches tests the whole string, so a name is 1 to 64 letters, digits, dots,
     * underscores or dashes and starts with a letter or digit. "1.2.0" passes while "..",
     * ".hidden", "a/b" and "" fail, which is what lets a name be used directly as a directory
     * under versionsDir.
     */
    private static final Regex NAME_PATTERN = new Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");

    /**
     * Accepts only lowercase hex of exactly 64 characters, matching the lowercase output of
     * BundleUtils.toHex; an uppercase digest in a manifest is rejected.
     */
    private static final Regex SHA256_PATTERN = new Regex("[0-9a-f]{64}");

    private final Context context;

    private final AppConfig appConfig;

    /**
     * Sits under the no-backup files directory and holds the transient staging-<uuid> directories
     * and the versions directory.
     */
    private final File rootDir;

    /**
     * Each child is one unpacked bundle named after its version; pruneVersions keeps only the
     * names stored under active, previous and candidate.
     */
    private final File versionsDir;

    private final SharedPreferences prefs;

    /**
     * Creates no directories; downloadAndVerify makes them on demand, and resolveActiveDir
     * tolerates a missing rootDir.
     */
    public HotUpdater(Context context) {
        this.context = context;
        this.appConfig = AppConfig.Companion.getInstance(context);
        this.rootDir = new File(context.getNoBackupFilesDir(), "cysalix-hot-update");
        this.versionsDir = new File(this.rootDir, "versions");
        // Every write below uses commit() and throws if it returns false.
        this.prefs = context.getSharedPreferences("cysalix_hot_update", Context.MODE_PRIVATE);
    }

    // Unpacks the bundle, rejecting unsafe paths, duplicate entries and oversized archives.
    private final void extractZip(File zipFile, File targetDir) throws IOException {
        // Entries are read as a stream in archive order, so the local entry headers drive
        // extraction; the loop ends when getNextEntry returns null.
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 8192))) {
            // Names are compared after normalization, so a directory "a/" and a file "a" both map
            // to "a" and the second of them is rejected.
            HashSet<String> seen = new HashSet<>();
            long totalBytes = 0L;
            int entryCount = 0;
            while (true) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    break;
                }
                String name = helper.normalizeEntryName(entry.getName(), entry.isDirectory());
                if (!seen.add(name)) {
                    throw new IllegalArgumentException("Duplicate bundle entry");
                }
                // The count is checked after the increment, so 1000 entries are accepted and the
                // 1001st fails.
                if (++entryCount > 1000) {
                    throw new IllegalArgumentException("Too many bundle entries");
                }
                File outFile = new File(targetDir, name);
                // The separator suffix matters: with target /x/public, a resolved path of
                // /x/public2/f shares the plain string prefix but fails this test.
                if (!outFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (entry.isDirectory()) {
                    if (!outFile.mkdirs() && !outFile.isDirectory()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                } else {
                    // getParentFile cannot be null here because outFile is built from targetDir
                    // plus a non-empty relative name.
                    if (!outFile.getParentFile().mkdirs() && !outFile.getParentFile().isDirectory()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    try (FileOutputStream out = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = zip.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            // The 80 MiB limit (83886080 bytes) counts bytes actually inflated
                            // across all entries, not the sizes the archive claims, and is checked
                            // before each write so no chunk past the limit reaches disk.
                            totalBytes += read;
                            if (totalBytes > 83886080L) {
                                throw new IllegalArgumentException("Bundle expands beyond limit");
                            }
                            out.write(buffer, 0, read);
                        }
                        // Forces each file's data to storage before its stream closes, so the
                        // content is on disk before the tree is renamed into place and treated as
                        // verified.
                        out.getFD().sync();
                    }
                }
                zip.closeEntry();
            }
        }
    }

    // Downloads the bundle into a staging directory, checks its size and digest, unpacks it
    // and moves the unpacked files to the target directory. The staging directory is always removed.
    private final void downloadAndVerify(OkHttpClient client, Manifest manifest, File targetDir)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Both parents must exist first, because the staging directory below is made with mkdir,
        // which does not create parents.
        if (!this.rootDir.mkdirs() && !this.rootDir.isDirectory()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!this.versionsDir.mkdirs() && !this.versionsDir.isDirectory()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // A random name keeps separate attempts apart; resolveActiveDir deletes any staging-*
        // directory left behind.
        File stagingDir = new File(this.rootDir, "staging-" + UUID.randomUUID());
        if (!stagingDir.mkdir()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        try {
            File bundleFile = new File(stagingDir, "bundle.zip");
            // parseManifest has already limited this URL to https on port 443 at the update host
            // and to the exact bundle path for this version; the client passed in does not follow
            // redirects, so a 3xx answer fails the 200 check.
            Request request = new Request.Builder().url(manifest.getUrl()).build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() != 200) {
                    throw new IllegalArgumentException("Bundle HTTP " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IllegalStateException("Empty bundle");
                }
                // Hashing and writing happen chunk by chunk in one pass, so the digest covers
                // exactly the bytes stored in bundle.zip.
                try (FileOutputStream out = new FileOutputStream(bundleFile); InputStream in = body.byteStream()) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[8192];
                    long total = 0L;
                    while (true) {
                        int read = in.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        total += read;
                        // Checked per chunk against the signed size, so an oversized response is
                        // cut off as soon as it passes the limit instead of after the full
                        // download.
                        if (total > manifest.getSize()) {
                            throw new IllegalArgumentException("Bundle exceeds signed size");
                        }
                        digest.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                    out.getFD().sync();
                    // Both tests are needed: the running check only catches too many bytes, while
                    // this one also catches a short body. Example: a signed size of 1000 with a
                    // 900-byte body passes the loop but fails here.
                    if (total != manifest.getSize()
                            || !Objects.equals(helper.toHex(digest.digest()), manifest.getSha256())) {
                        throw new IllegalArgumentException("Bundle digest mismatch");
                    }
                }
            }
            // Extraction goes into a fresh directory inside staging, so a rejected bundle leaves
            // nothing under versionsDir.
            File publicDir = new File(stagingDir, "public");
            if (!publicDir.mkdir()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            extractZip(bundleFile, publicDir);
            // The asset check runs on the unpacked files before anything is marked as verified.
            if (!this.hasRequiredAssets(publicDir)) {
                throw new IllegalArgumentException("Bundle is missing required assets");
            }
            // Written only after the size, digest and asset checks pass, and it overwrites any
            // verified.json the archive carried; isVerifiedVersion and checkForUpdate read its
            // sha256 to recognise a complete, checked version.
            File verifiedFile = new File(publicDir, "verified.json");
            String verifiedJson = new JSONObject().put("sha256", manifest.getSha256()).toString();
            FilesKt.writeText(verifiedFile, verifiedJson, StandardCharsets.UTF_8);
            // The rename moves the whole checked tree into versions/<version> in one step;
            // checkForUpdate has already made sure no directory of that name exists.
            if (!publicDir.renameTo(targetDir)) {
                throw new IllegalArgumentException("Cannot activate verified bundle");
            }
        } finally {
            // Runs after success and failure alike; after a successful rename only bundle.zip is
            // left here to delete.
            FilesKt.deleteRecursively(stagingDir);
        }
    }

    /**
     * Deletes every version directory not named by active, previous or candidate and leaves plain
     * files alone. Example: with active "3", previous "2" and candidate "4", directories "1" and
     * "5" are removed. It is called only after a new candidate has been committed.
     */
    private final void pruneVersions() {
        Set<String> kept = new HashSet<>();
        for (String key : new String[]{"active", "previous", "candidate"}) {
            String name = this.prefs.getString(key, "");
            if (name != null && name.length() > 0) {
                kept.add(name);
            }
        }
        File[] files = this.versionsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !kept.contains(file.getName())) {
                    FilesKt.deleteRecursively(file);
                }
            }
        }
    }

    // Makes the previous version active again and remembers the digest of the failed one
    // so the same bundle is not offered again.
    private final void revertToPrevious(String failedVersion) {
        String previous = this.prefs.getString("previous", "");
        if (previous == null) {
            previous = "";
        }
        // Falls back to no version when previous is empty, malformed, the same as the failed one
        // or not a complete verified directory. Example: failed "1.3" with a verified previous
        // "1.2" makes "1.2" active; if previous were also "1.3", active becomes empty and
        // resolveActiveDir returns null.
        if (previous.length() <= 0 || !NAME_PATTERN.matches(previous) || Objects.equals(previous, failedVersion)
                || !this.isVerifiedVersion(this.versionDir(previous))) {
            previous = "";
        }
        String rejectedSha256 = "";
        // versionDir throws for a bad name, and a missing or unreadable verified.json also throws;
        // both are caught and the rejected digest stays empty.
        try {
            rejectedSha256 = new JSONObject(FilesKt.readText(new File(this.versionDir(failedVersion), "verified.json"),
                    StandardCharsets.UTF_8)).getString("sha256");
        } catch (Exception e) {
        }
        // One commit sets active, clears previous and candidate, records the rejected digest and
        // drops the trial marker, so no half-finished rollback is stored. Because previous is
        // cleared, a later failure of the restored version cannot bounce back to the one that just
        // failed.
        if (!this.prefs.edit().putString("active", previous).putString("previous", "").putString("candidate", "")
                .putString("rejected_sha256", rejectedSha256).remove("trial").commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * A directory counts as verified only if hasRequiredAssets passes and verified.json holds a
     * 64-character lowercase hex sha256; any read or parse error yields false instead of an
     * exception.
     */
    private final boolean isVerifiedVersion(File dir) {
        try {
            if (this.hasRequiredAssets(dir)) {
                String sha256 = new JSONObject(FilesKt.readText(new File(dir, "verified.json"), StandardCharsets.UTF_8))
                        .getString("sha256");
                if (SHA256_PATTERN.matches(sha256)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Requires index.html as a regular file and a native-build.json whose apiOrigin equals the
     * fixed API origin and whose bridgeVersion is 4, the same bridge version checkForUpdate
     * demands of the manifest; a missing file or bad JSON returns false.
     */
    private final boolean hasRequiredAssets(File dir) {
        try {
            if (!new File(dir, "index.html").isFile()) {
                return false;
            }
            JSONObject buildInfo = new JSONObject(FilesKt.readText(new File(dir, "native-build.json"), StandardCharsets.UTF_8));
            if (Objects.equals(buildInfo.getString("apiOrigin"), "https://api.service.example")
                    && buildInfo.getInt("bridgeVersion") == 4) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private final Manifest parseManifest(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        // The envelope is a JSON object with base64 "payload" and "signature" strings; Android's
        // Base64.decode throws IllegalArgumentException on malformed input, and that escapes to
        // the caller.
        JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The payload must decode to 1..8192 bytes. The signature is
        // checked over these raw bytes before the payload is parsed as JSON, so no field is read
        // from an unsigned payload.
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        if (1 > payload.length || payload.length >= 8193) {
            throw new IllegalArgumentException("Invalid manifest payload size");
        }
        byte[] signatureBytes = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] keyBytes = Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvnBc+EGhEXBqH7Qwopr+pHwHgd1+BUVG3UVZYfb81e7GJadlSt0fNeMb11N6ga+1QG4cRHoigfxwzHsJb5WhlO1E4SiDywvI9/TtcNwKMkY0n//ULZ+D0KKWDkaOBAPppgdfHXfh4Ndfs1g1mFk/CLt/t3mZZuvarM35bMQVvXLMVkXImQtmlutDi0/4iLYSAcFm5sdoyV/r7bJUbqaQVZZNZBhLmC5raMAO+rNx9bn4TBEODo9HMUfEr7+Y28W1wV/6YtAIZ4wNTjyvNgOqyt+mFTFIfj8OtfygVCTNVk1Q425BCsIXYiqNC+dapUsVkYIOiy3f1u+TsQfyY8FsIfVvI7+jrM+8Uo6WwwpoeM8yco8Xfpk6yBCgfK3wRpd52UUVu6u/jUa/IEXisGxUq/lQLSbCyayWTgKfGjYxJhXL6t2rWDMdww9pvGlziPQlgf2uWKXeMuDJ/XLNUQNJEKmvROZ4JVEFKAcT4DAPA39neN/+dqLX0boclAo77d8ZAgMBAAE=", Base64.NO_WRAP);
        // The built-in key bytes are parsed as an X.509 public key encoding on every call.
        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        // A non-RSA key or a modulus under 2048 bits is refused before any verification is
        // attempted.
        if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 2048) {
            throw new IllegalArgumentException("Hot update key is too weak");
        }
        // SHA256withRSA checks a PKCS#1 v1.5 signature over the raw payload bytes exactly as
        // decoded.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(payload);
        if (!signature.verify(signatureBytes)) {
            throw new IllegalArgumentException("Manifest signature invalid");
        }
        JSONObject fields = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // This and the checks below tie the manifest to this install: schema 1, this package name,
        // the "prod" channel, the fixed API origin and the channel code from AppConfig; any
        // mismatch throws.
        if (fields.getInt("schema") != 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Objects.equals(fields.getString("appId"), this.context.getPackageName())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Objects.equals(fields.getString("channel"), "prod")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Objects.equals(fields.getString("apiOrigin"), "https://api.service.example")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Objects.equals(fields.getString("channelCode"), this.appConfig.getChannelCode())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Validated here because the version later becomes a directory name and part of the
        // expected URL path.
        String version = fields.getString("bundleVersion");
        if (!NAME_PATTERN.matches(version)) {
            throw new IllegalArgumentException("Invalid bundle version");
        }
        String bundleUrl = fields.getString("url");
        // OkHttp's HttpUrl.get throws IllegalArgumentException for a malformed URL.
        HttpUrl url = HttpUrl.get(bundleUrl);
        // Allows only https on port 443 at exactly the host of the configured update base URL; an
        // explicit :8443 fails, and a subdomain of that host does not match.
        if (!Objects.equals(url.scheme(), "https")
                || !Objects.equals(url.host(), HttpUrl.get(this.appConfig.getUpdateBaseUrl()).host())
                || url.port() != 443) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The path must be exactly /hot-update/<version>/bundle.zip, so version "2.0.1" needs
        // /hot-update/2.0.1/bundle.zip; the encoded path is compared, so percent-encoded variants
        // do not match.
        if (!Objects.equals(url.encodedPath(), "/hot-update/" + version + "/bundle.zip") || url.query() != null
                || url.fragment() != null) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (url.username().length() != 0 || url.password().length() != 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The size must be 1 to 26214400 bytes (25 MiB); downloadAndVerify then enforces it byte
        // for byte.
        long size = fields.getLong("size");
        if (1L > size || size >= 26214401L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String sha256 = fields.getString("sha256");
        if (!SHA256_PATTERN.matches(sha256)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Only the shape of the range is checked here; checkForUpdate decides whether native
        // version 11 falls inside it.
        int minNativeVersion = fields.getInt("minNativeVersionCode");
        int maxNativeVersion = fields.getInt("maxNativeVersionCode");
        if (minNativeVersion <= 0 || maxNativeVersion < minNativeVersion) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // bridgeVersion is passed on unchecked; checkForUpdate turns a mismatch into apk_required.
        int bridgeVersion = fields.getInt("bridgeVersion");
        return new Manifest(version, bundleUrl, size, sha256, minNativeVersion, maxNativeVersion, bridgeVersion);
    }

    /**
     * Guards every name taken from prefs or a manifest before it becomes a path, throwing for
     * anything NAME_PATTERN rejects.
     */
    private final File versionDir(String version) {
        if (!NAME_PATTERN.matches(version)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return new File(this.versionsDir, version);
    }

    /**
     * Returns a state of disabled, apk_required, current, rejected or ready, together with the
     * manifest version. Network, signature and validation failures propagate as exceptions, and a
     * failure before the candidate commit leaves the prefs unchanged.
     */
    public final synchronized UpdateResult checkForUpdate() throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // Updates are disabled when no signing key is built in.
        if ("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvnBc+EGhEXBqH7Qwopr+pHwHgd1+BUVG3UVZYfb81e7GJadlSt0fNeMb11N6ga+1QG4cRHoigfxwzHsJb5WhlO1E4SiDywvI9/TtcNwKMkY0n//ULZ+D0KKWDkaOBAPppgdfHXfh4Ndfs1g1mFk/CLt/t3mZZuvarM35bMQVvXLMVkXImQtmlutDi0/4iLYSAcFm5sdoyV/r7bJUbqaQVZZNZBhLmC5raMAO+rNx9bn4TBEODo9HMUfEr7+Y28W1wV/6YtAIZ4wNTjyvNgOqyt+mFTFIfj8OtfygVCTNVk1Q425BCsIXYiqNC+dapUsVkYIOiy3f1u+TsQfyY8FsIfVvI7+jrM+8Uo6WwwpoeM8yco8Xfpk6yBCgfK3wRpd52UUVu6u/jUa/IEXisGxUq/lQLSbCyayWTgKfGjYxJhXL6t2rWDMdww9pvGlziPQlgf2uWKXeMuDJ/XLNUQNJEKmvROZ4JVEFKAcT4DAPA39neN/+dqLX0boclAo77d8ZAgMBAAE="
                .length() == 0) {
            return new UpdateResult("disabled", "");
        }
        // A fresh client is built for each check with redirects off, so the manifest and the
        // bundle must come straight from the configured URLs; callTimeout caps each whole exchange
        // at 90 seconds.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .connectTimeout(10L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS)
                .callTimeout(90L, TimeUnit.SECONDS).build();
        try {
            Manifest manifest;
            Request request = new Request.Builder().url(this.appConfig.getManifestUrl())
                    .header("Cache-Control", "no-cache").build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() != 200) {
                    throw new IllegalArgumentException("Manifest HTTP " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IllegalStateException("Empty manifest");
                }
                byte[] bytes;
                try (InputStream stream = body.byteStream()) {
                    // Manifest bodies over 16384 bytes are rejected while being read, before any
                    // parsing.
                    bytes = helper.readLimited(stream, 16384);
                }
                manifest = parseManifest(bytes);
            }
            int minNativeVersion = manifest.getMinNativeVersion();
            // The hard-coded 11 is the native version this build checks against, the same number
            // resolveActiveDir puts in its binary key. Example: min 9 and max 12 pass, while min
            // 12 falls through to apk_required.
            if (11 <= manifest.getMaxNativeVersion() && minNativeVersion <= 11) {
                if (manifest.getBridgeVersion() != 4) {
                    return new UpdateResult("apk_required", manifest.getVersion());
                }
                // A version equal to the active or the pending candidate version is reported as
                // current without a download.
                if (!Objects.equals(manifest.getVersion(), this.prefs.getString("active", ""))
                        && !Objects.equals(manifest.getVersion(), this.prefs.getString("candidate", ""))) {
                    // A bundle rolled back by revertToPrevious is refused by digest, so the same
                    // bytes published under a new version name are still rejected.
                    if (Objects.equals(manifest.getSha256(), this.prefs.getString("rejected_sha256", ""))) {
                        return new UpdateResult("rejected", manifest.getVersion());
                    }
                    File dir = this.versionDir(manifest.getVersion());
                    // A directory downloaded earlier whose recorded digest matches is reused
                    // without downloading again.
                    if (this.isVerifiedVersion(dir) && Objects.equals(new JSONObject(FilesKt.readText(
                            new File(dir, "verified.json"), StandardCharsets.UTF_8)).getString("sha256"),
                            manifest.getSha256())) {
                        if (!this.prefs.edit().putString("candidate", manifest.getVersion()).commit()) {
                            throw new IllegalStateException("Check failed.");
                        }
                        return new UpdateResult("ready", manifest.getVersion());
                    }
                    // A directory of that name with other or incomplete contents is never
                    // overwritten; the check fails instead.
                    if (dir.exists()) {
                        throw new IllegalArgumentException("Version name already exists with different contents");
                    }
                    downloadAndVerify(client, manifest, dir);
                    if (!this.prefs.edit().putString("candidate", manifest.getVersion()).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Pruning runs only after the candidate commit, so the fresh directory is
                    // already in the kept set.
                    pruneVersions();
                    return new UpdateResult("ready", manifest.getVersion());
                }
                return new UpdateResult("current", manifest.getVersion());
            }
            return new UpdateResult("apk_required", manifest.getVersion());
        } finally {
            // Because the client is built per call, its dispatcher threads and pooled connections
            // are released here whether the check succeeded or threw.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /**
     * True when a downloaded version is waiting to be promoted by the next resolveActiveDir.
     */
    public final synchronized boolean hasCandidate() {
        String candidate = this.prefs.getString("candidate", "");
        return (candidate == null ? "" : candidate).length() > 0;
    }

    /**
     * Confirms the current active version: with the marker gone, the next resolveActiveDir keeps
     * that version instead of rolling it back. It writes only when a marker exists.
     */
    public final void clearTrialMarker() {
        String trial = this.prefs.getString("trial", "");
        if ((trial != null ? trial : "").length() > 0) {
            if (!this.prefs.edit().remove("trial").commit()) {
                throw new IllegalStateException("Check failed.");
            }
        }
    }

    /**
     * Returns the directory of the version to load, or null when none is usable, updating prefs on
     * the way. The steps run in a fixed order: clean staging, reset for a new native build, roll
     * back an unconfirmed trial, promote a candidate, validate active, then mark it as trial.
     */
    public final synchronized File resolveActiveDir() {
        // listFiles returns null when rootDir is missing, for example before the first download.
        File[] files = this.rootDir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        for (File file : files) {
            // Staging directories left by interrupted downloads are removed here.
            if (file.getName().startsWith("staging-")) {
                FilesKt.deleteRecursively(file);
            }
        }
        // Stored versions are dropped whenever the native build changes.
        String binaryKey = "11:" + this.appConfig.getChannelCode() + ":" + this.appConfig.getUpdateBaseUrl();
        // Example: a changed channel code or update base URL gives a new key, so every stored
        // version and every pref is wiped and only the new key is written.
        if (!Objects.equals(this.prefs.getString("binary", ""), binaryKey)) {
            FilesKt.deleteRecursively(this.versionsDir);
            if (!this.prefs.edit().clear().putString("binary", binaryKey).commit()) {
                throw new IllegalStateException("Check failed.");
            }
        }
        // A version still marked as trial was never confirmed after launch and is rolled back.
        String trial = this.prefs.getString("trial", "");
        if (trial == null) {
            trial = "";
        }
        // The rollback runs before promotion and clears candidate, so a candidate fetched while
        // the failed trial was running is dropped. A trial name that fails NAME_PATTERN cannot be
        // a version directory, so it is only removed.
        if (trial.length() > 0 && NAME_PATTERN.matches(trial)) {
            this.revertToPrevious(trial);
        } else if (trial.length() > 0 && !this.prefs.edit().remove("trial").commit()) {
            throw new IllegalStateException("Check failed.");
        }
        String candidate = this.prefs.getString("candidate", "");
        if (candidate == null) {
            candidate = "";
        }
        if (candidate.length() > 0 && !NAME_PATTERN.matches(candidate)) {
            if (!this.prefs.edit().remove("candidate").commit()) {
                throw new IllegalStateException("Check failed.");
            }
            candidate = "";
        }
        // Promotion moves active to previous, so revertToPrevious has somewhere to return to.
        // Example: active "1.0" with candidate "1.1" becomes previous "1.0", active "1.1" and an
        // empty candidate.
        if (candidate.length() > 0) {
            String currentActive = this.prefs.getString("active", "");
            String previous = currentActive == null ? "" : currentActive;
            if (!this.prefs.edit().putString("previous", previous).putString("active", candidate)
                    .putString("candidate", "").commit()) {
                throw new IllegalStateException("Check failed.");
            }
        }
        String active = this.prefs.getString("active", "");
        if (active == null) {
            active = "";
        }
        // With no active version there is nothing to load, and null is returned without setting a
        // trial marker.
        if (active.length() == 0) {
            return null;
        }
        if (!NAME_PATTERN.matches(active)) {
            if (!this.prefs.edit().remove("active").commit()) {
                throw new IllegalStateException("Check failed.");
            }
            return null;
        }
        File activeDir = this.versionDir(active);
        // A missing or damaged active directory is rolled back at once, and the fallback is
        // returned without a new trial marker. Example: active "1.1" has no directory and previous
        // "1.0" is verified, so "1.0" is returned.
        if (!this.isVerifiedVersion(activeDir)) {
            this.revertToPrevious(active);
            String fallback = this.prefs.getString("active", "");
            if (fallback == null) {
                fallback = "";
            }
            if (fallback.length() > 0) {
                File fallbackDir = this.versionDir(fallback);
                if (this.isVerifiedVersion(fallbackDir)) {
                    return fallbackDir;
                }
            }
            return null;
        }
        // The marker is set on every successful resolve, so each launch of a version must be
        // confirmed through clearTrialMarker before the next call.
        if (!this.prefs.edit().putString("trial", active).commit()) {
            throw new IllegalStateException("Check failed.");
        }
        return activeDir;
    }

    /**
     * Helpers the outer class calls for hashing output, bounded reads and archive entry names;
     * only normalizeEntryName is public.
     */
    public static final class BundleUtils {

        private BundleUtils() {
        }

        /**
         * Emits two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64
         * characters that match SHA256_PATTERN.
         */
        private final String toHex(byte[] bytes) {
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                builder.append(byteToHex(value));
            }
            return builder.toString();
        }

        private static final CharSequence byteToHex(byte value) {
            // The mask turns a negative byte into its unsigned value, so -1 becomes 255 and
            // formats as "ff".
            return String.format("%02x", value & 0xff);
        }

        /**
         * Buffers the whole stream in memory and throws once the running total exceeds limit, so
         * exactly limit bytes is still accepted; the caller closes the stream.
         */
        private final byte[] readLimited(InputStream stream, int limit) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream(limit);
            byte[] buffer = new byte[4096];
            int total = 0;
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                total += read;
                if (total > limit) {
                    throw new IllegalArgumentException("Manifest too large");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }

        // Returns the entry name as a safe relative path, rejecting absolute paths,
        // backslashes, drive separators and empty, "." or ".." segments.
        public final String normalizeEntryName(String raw, boolean isDirectory) {
            String name = raw;
            // Only directory entries lose one trailing slash; a file entry named "a/" keeps it and
            // fails the segment check below.
            if (isDirectory && name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            if (name.length() <= 0 || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The -1 limit keeps trailing empty strings, so "a//b" and a file entry "a/" both
            // produce an empty segment and fail.
            String[] segments = name.split("/", -1);
            if (segments.length == 0) {
                return name;
            }
            for (String segment : segments) {
                if (segment.length() <= 0 || segment.equals(".") || segment.equals("..")) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
            return name;
        }
    }

    /**
     * Immutable holder for the fields of a manifest payload; parseManifest builds one only after
     * the signature and every field check have passed.
     */
    private static final class Manifest {

        private final String version;

        private final String url;

        private final long size;

        private final String sha256;

        private final int minNativeVersion;

        private final int maxNativeVersion;

        private final int bridgeVersion;

        public Manifest(String version, String url, long size, String sha256, int minNativeVersion,
                int maxNativeVersion, int bridgeVersion) {
            this.version = version;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
            this.minNativeVersion = minNativeVersion;
            this.maxNativeVersion = maxNativeVersion;
            this.bridgeVersion = bridgeVersion;
        }

        public final int getBridgeVersion() {
            return this.bridgeVersion;
        }

        public final int getMaxNativeVersion() {
            return this.maxNativeVersion;
        }

        public final int getMinNativeVersion() {
            return this.minNativeVersion;
        }

        public final String getSha256() {
            return this.sha256;
        }

        public final long getSize() {
            return this.size;
        }

        public final String getUrl() {
            return this.url;
        }

        public final String getVersion() {
            return this.version;
        }

        /**
         * Two manifests are equal only when all seven fields match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Manifest)) {
                return false;
            }
            Manifest other = (Manifest) o;
            if (!Objects.equals(this.version, other.version)) {
                return false;
            }
            if (!Objects.equals(this.url, other.url)) {
                return false;
            }
            if (this.size != other.size) {
                return false;
            }
            if (!Objects.equals(this.sha256, other.sha256)) {
                return false;
            }
            if (this.minNativeVersion != other.minNativeVersion) {
                return false;
            }
            if (this.maxNativeVersion != other.maxNativeVersion) {
                return false;
            }
            return this.bridgeVersion == other.bridgeVersion;
        }

        @Override
        public int hashCode() {
            // Combines all seven fields in the same order equals compares them, so equal manifests
            // hash alike.
            return ((((((this.version.hashCode() * 31 + this.url.hashCode()) * 31 + Long.hashCode(this.size)) * 31
                    + this.sha256.hashCode()) * 31 + Integer.hashCode(this.minNativeVersion)) * 31
                    + Integer.hashCode(this.maxNativeVersion)) * 31 + Integer.hashCode(this.bridgeVersion));
        }

        @Override
        public String toString() {
            // Prints every field, including the bundle URL and digest.
            return "Payload(version=" + this.version + ", url=" + this.url + ", size=" + this.size + ", sha256="
                    + this.sha256 + ", minNative=" + this.minNativeVersion + ", maxNative=" + this.maxNativeVersion
                    + ", bridgeVersion=" + this.bridgeVersion + ")";
        }
    }

    /**
     * Value returned by checkForUpdate: a state string plus the manifest version, which is empty
     * only for the disabled state.
     */
    public static final class UpdateResult {

        private final String state;

        private final String version;

        public UpdateResult(String state, String version) {
            this.state = state;
            this.version = version;
        }

        public final String getState() {
            return this.state;
        }

        public final String getVersion() {
            return this.version;
        }

        /**
         * Equal only when both the state and the version match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof UpdateResult)) {
                return false;
            }
            UpdateResult other = (UpdateResult) o;
            if (!Objects.equals(this.state, other.state)) {
                return false;
            }
            if (!Objects.equals(this.version, other.version)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.state.hashCode() * 31 + this.version.hashCode();
        }

        @Override
        public String toString() {
            return "Result(state=" + this.state + ", version=" + this.version + ")";
        }
    }
}
