/*
 * Polls an HTTPS update server while the activity is in the foreground, checks a signed release
 * description, asks the user, and installs the downloaded APK through the platform package
 * installer. resume and pause start and stop a repeating check on the main-thread handler. check
 * runs latest on a background thread and posts the result back as a dialog. allowInstall obtains
 * the unknown-sources permission, then install downloads the APK, checks its length and SHA-256,
 * and stage checks package identity and signing certificates before committing an installer
 * session. The flags active, busy, promptedVersion and waitingForPermission are changed by
 * background threads only through runnables posted to ui, and InstallReceiver handles the
 * installer's status broadcast.
 */
package com.welbevio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class AppUpdates {
    /**
     * Upper bound of 256 MiB (268,435,456 bytes) on the declared APK length, enforced when a
     * Release is parsed.
     */
    private static final long MAX_APK = 256L * 1024L * 1024L;
    /**
     * Delay between checks: 300,000 ms, i.e. five minutes.
     */
    private static final int CHECK_INTERVAL = 5 * 60 * 1000;

    private final Activity activity;
    private final String endpoint;
    /**
     * Used both as part of every request path and as the value the signed payload's Track field
     * must equal.
     */
    private final String track;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending check before a
     * new one is posted.
     */
    private final Runnable poll = this::check;

    private boolean active;
    private boolean busy;
    /**
     * Highest version already offered; a release is prompted only when it is newer, so the same
     * version does not reappear every five minutes until failed resets this to 0.
     */
    private long promptedVersion;
    /**
     * Release held while the user is in the unknown-sources settings screen, picked up again by
     * resume.
     */
    private Release waitingForPermission;

    public AppUpdates(Activity activity, String receiverBaseUrl) {
        this.activity = activity;
        track = "android/" + activity.getPackageName();
        Uri base = Uri.parse(receiverBaseUrl);
        // Updates are only fetched over https from a host without embedded credentials.
        endpoint = "https".equals(base.getScheme())
                && base.getHost() != null
                && base.getUserInfo() == null
                ? "https://" + base.getEncodedAuthority() + "/v1/app-updates/" + track + "/"
                : null;
    }

    public void resume() {
        active = true;
        Release deferred = waitingForPermission;
        waitingForPermission = null;
        // If the user returns from settings with the permission granted, the deferred release
        // installs at once. Otherwise it is dropped and a check runs immediately; removing first
        // keeps only one chain of poll callbacks.
        if (deferred != null && activity.getPackageManager().canRequestPackageInstalls()) {
            install(deferred);
        } else {
            ui.removeCallbacks(poll);
            ui.post(poll);
        }
    }

    public void pause() {
        active = false;
        ui.removeCallbacks(poll);
    }

    /**
     * Reschedules itself before the busy test, so polling continues while a check or download is
     * in progress. Any exception in latest is logged and treated as "no update".
     */
    private void check() {
        if (!active || endpoint == null) return;
        ui.postDelayed(poll, CHECK_INTERVAL);
        if (busy) return;
        busy = true;
        new Thread(() -> {
            Release release;
            try {
                release = latest();
            } catch (Exception e) {
                Log.d("AppUpdates", "Update check unavailable", e);
                release = null;
            }
            Release verified = release;
            ui.post(() -> {
                busy = false;
                // The dialog is skipped if the activity paused meanwhile or the release is not
                // newer than the last one offered.
                if (!active || verified == null || verified.version <= promptedVersion) return;
                promptedVersion = verified.version;
                new AlertDialog.Builder(activity)
                        .setTitle("Update available")
                        .setMessage("A new version is ready. Download it and confirm the installation in Android.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Update", (dialog, which) -> allowInstall(verified))
                        .show();
            });
        }, "app-update-check").start();
    }

    /**
     * Returns null on 404 or when the release is not newer than the installed version. Throws on
     * any other status, a bad signature or a wrong track. The signature is checked over the raw
     * payload bytes before any of them are parsed as JSON.
     */
    private Release latest() throws Exception {
        HttpURLConnection connection = connect("latest");
        try {
            if (connection.getResponseCode() == 404) return null;
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Update server unavailable");
            JSONObject envelope = new JSONObject(read(connection.getInputStream()));
            byte[] payload = Base64.decode(envelope.getString("Payload"), Base64.DEFAULT);
            byte[] signature = Base64.decode(envelope.getString("Signature"), Base64.DEFAULT);
            String key = read(activity.getAssets().open("issuer-public.xml"));
            RSAPublicKeySpec issuerKey = new RSAPublicKeySpec(keyPart(key, "Modulus"), keyPart(key, "Exponent"));
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(issuerKey));
            rsa.update(payload);
            if (!rsa.verify(signature)) throw new SecurityException("Invalid release signature");
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (!track.equals(json.getString("Track"))) throw new SecurityException("Wrong release channel");
            Release release = new Release(json);
            PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return release.version > versionOf(installed) ? release : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Without the unknown-sources permission, the release is remembered and the system settings
     * screen for this package is opened.
     */
    private void allowInstall(Release release) {
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            install(release);
            return;
        }
        waitingForPermission = release;
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException ignored) {
            // If no activity handles the settings intent, the release is forgotten and the failure
            // is reported.
            waitingForPermission = null;
            failed();
        }
    }

    /**
     * Shares busy with check, so a download never overlaps a check or another download; while one
     * runs, the attempt fails so that a check offers the release again, and polling goes on. The
     * temporary file is deleted whatever the outcome, and polling restarts a full interval after
     * the attempt ends.
     */
    private void install(Release release) {
        if (busy) {
            failed();
            if (active) {
                ui.removeCallbacks(poll);
                ui.postDelayed(poll, CHECK_INTERVAL);
            }
            return;
        }
        busy = true;
        Toast.makeText(activity, "Downloading update…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File apk = null;
            try {
                apk = File.createTempFile("release-", ".apk", activity.getCacheDir());
                download(release, apk);
                stage(release, apk);
            } catch (Exception e) {
                Log.w("AppUpdates", "Update failed", e);
                ui.post(this::failed);
            } finally {
                if (apk != null) //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                ui.post(() -> {
                    busy = false;
                    if (active) {
                        ui.removeCallbacks(poll);
                        ui.postDelayed(poll, CHECK_INTERVAL);
                    }
                });
            }
        }, "app-update-download").start();
    }

    /**
     * Resetting promptedVersion lets the next check offer the same release again.
     */
    private void failed() {
        promptedVersion = 0;
        if (active) Toast.makeText(activity, "Update failed. Please try again later.", Toast.LENGTH_LONG).show();
    }

    /**
     * Hashes while writing and aborts as soon as the byte count passes the declared length. At end
     * of stream, both the exact length and the SHA-256 must match the signed values.
     */
    private void download(Release release, File target) throws Exception {
        HttpURLConnection connection = connect(release.asset);
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Download unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                long length = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    length += read;
                    if (length > release.length) throw new SecurityException("Unexpected APK length");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
                if (length != release.length || !Arrays.equals(release.digest, digest.digest()))
                    throw new SecurityException("APK integrity check failed");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Requires the archive to have the same package name, a version equal to the signed one, a
     * newer version than the installed one, and a signing-certificate array identical to the
     * installed app's. Any exception abandons the session so no half-written session is left
     * behind.
     */
    private void stage(Release release, File apk) throws Exception {
        PackageManager packages = activity.getPackageManager();
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (candidate == null
                || !installed.packageName.equals(candidate.packageName)
                || versionOf(candidate) != release.version
                || versionOf(installed) >= release.version
                || installed.signatures == null
                || !Arrays.equals(installed.signatures, candidate.signatures))
            throw new SecurityException("APK identity or signing certificate mismatch");

        PackageInstaller installer = packages.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(release.length);
        // On Android 12 and later, the installer is told to still ask the user for confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);

        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             InputStream in = new FileInputStream(apk)) {
            // The write stream has to be closed before the session can be committed.
            try (OutputStream out = session.openWrite("base.apk", 0, release.length)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                session.fsync(out);
            }
            Intent result = new Intent(activity, InstallReceiver.class);
            // From Android 12 a PendingIntent must declare mutability; it is mutable so the
            // installer can add its status extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using sessionId as the request code gives each session its own PendingIntent.
            PendingIntent intent = PendingIntent.getBroadcast(activity, sessionId, result, flags);
            session.commit(intent.getIntentSender());
        } catch (Exception e) {
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    private HttpURLConnection connect(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        // Redirects are not followed, so requests stay on the endpoint host; a 3xx response fails
        // the callers' status checks.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        return connection;
    }

    /**
     * Reads a whole stream as UTF-8 but throws once it would exceed 16 KiB. It serves both the
     * server's envelope and the key asset.
     */
    private static String read(InputStream input) throws Exception {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = in.read(chunk)) != -1; ) {
                if (out.size() + read > 16 * 1024) throw new IllegalArgumentException("Update metadata too large");
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static BigInteger keyPart(String xml, String name) {
        // Finds e.g. <Modulus>base64</Modulus> and decodes it as an unsigned big-endian number
        // (signum 1), so a leading byte of 0x80 or above does not produce a negative value.
        Matcher matcher = Pattern.compile("<" + name + ">([A-Za-z0-9+/=]+)</" + name + ">").matcher(xml);
        if (!matcher.find()) throw new IllegalArgumentException("Missing update key");
        return new BigInteger(1, Base64.decode(matcher.group(1), Base64.DEFAULT));
    }

    private static long versionOf(PackageInfo info) {
        // From Android 9 the long version code is used; older releases fall back to the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Release fields parsed from the already verified payload; digest holds the 32 raw bytes of
     * the SHA-256.
     */
    private static final class Release {
        final long version;
        final long length;
        final String asset;
        final byte[] digest = new byte[32];

        Release(JSONObject json) throws Exception {
            version = Long.parseLong(json.getString("Version"));
            length = json.getLong("Length");
            asset = json.getString("Asset");
            String sha = json.getString("Sha256");
            // Version arrives as a string and must lie in 1..2,100,000,000, below the int range.
            // The asset name must be exactly the lowercase hex digest plus ".apk", so the download
            // path is tied to the signed hash.
            if (version <= 0 || version > 2_100_000_000L || length <= 0 || length > MAX_APK
                    || !sha.matches("[a-f0-9]{64}")
                    || !asset.equals(sha + ".apk")) throw new IllegalArgumentException("Invalid APK release");
            // Two hex characters per byte, e.g. "0a" becomes 10 and "ff" becomes (byte) 255, that
            // is -1.
            for (int i = 0; i < digest.length; i++)
                digest[i] = (byte) Integer.parseInt(sha.substring(i * 2, i * 2 + 2), 16);
        }
    }

    /**
     * A broadcast without a status extra is treated as STATUS_FAILURE.
     */
    public static final class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent result) {
            int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // The installer supplies the confirmation screen as an intent; NEW_TASK is needed
            // because it is started from a receiver context, not an activity.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent prompt = result.getParcelableExtra(Intent.EXTRA_INTENT);
                if (prompt != null) {
                    prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(prompt);
                }
            } else if (status != PackageInstaller.STATUS_SUCCESS
                    && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                Toast.makeText(context, "Android could not install the update.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
