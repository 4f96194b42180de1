/*
 * Drives MainActivity under Robolectric against an in-process HTTPS UpdateServer and checks what
 * the update flow shows, asks for and installs. Before each test a new server starts on a free
 * port, its URL goes into the package's receiver setting, and the installed app gets a signing
 * certificate through Device. Tests then publish or serve a release and launch the activity. They
 * step the main looper with settle, nextCheck or clickUpdate and read the latest dialog and toast
 * from Robolectric's shadows, along with the paths the server recorded.
 */
package com.welbevio.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.welbevio.be0fca7cead8d42278b4e39f35f241124.R;
import com.welbevio.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Both Device shadows are installed, so archive info carries the APK's jar signers and session
 * writes are copied into Device.written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.ArchiveSigners.class, Device.RecordingSession.class})
public class AppUpdatesTest {
    private static final String PKG = "com.welbevio.be0fca7cead8d42278b4e39f35f241124";
    // The path each update check requests; assertions on server.requests compare against it.
    private static final String LATEST = UpdateServer.latest(PKG);
    private static final String FAILED = "Update failed. Please try again later.";

    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    private final byte[] apk;
    private UpdateServer server;
    private ActivityController<MainActivity> controller;

    public AppUpdatesTest() throws Exception {
        // JUnit builds a new instance for each test, so the APK is read from the working directory
        // once per test, and construction fails if it is absent.
        apk = Files.readAllBytes(Path.of("target/update.apk"));
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() then reports.
        server = new UpdateServer(0);
        // This must run before launch, because MainActivity reads the setting once in onCreate.
        receiver("https://localhost:" + server.port());
        Device.signInstalledApp(Device.certificate("stubs/app-signing.p12", "app"));
        // written is static and outlives a test, so it is emptied here before bytes are compared
        // again.
        Device.written.reset();
        // Robolectric keeps this setting from one test to the next.
        shadowOf(packages).setCanRequestPackageInstalls(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherStartsMainActivityWithAppThemeAndIcon() {
        MainActivity activity = launch();
        assertTrue(activity.isResumed());
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertEquals(R.drawable.ic_launcher, activity.getApplicationInfo().icon);
    }

    @Test
    public void newerSignedReleaseIsOffered() throws Exception {
        // Versions 0 and 1 are not offered (see noOfferWithoutAValidNewerReleaseForThisTrack), so
        // 2 counts as newer.
        server.publish(PKG, "2", apk);
        launch();
        AlertDialog dialog = offer();
        assertEquals("Update available", shadowOf(dialog).getTitle());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void sameVersionIsOfferedOnceAndPausedAppStopsChecking() throws Exception {
        server.publish(PKG, "2", apk);
        launch();
        AlertDialog dialog = offer();
        nextCheck();
        // A second check that finds the same version leaves the existing dialog in place rather
        // than opening another, yet still makes a request.
        assertSame(dialog, offer());
        assertEquals(List.of(LATEST, LATEST), server.requests);
        controller.pause();
        // Once the activity is paused, a further check interval produces no request.
        nextCheck();
        assertEquals(2, server.requests.size());
    }

    @Test
    public void noOfferWithoutAValidNewerReleaseForThisTrack() throws Exception {
        // Nothing is published yet, so the server answers 404.
        assertNotOffered();
        String release = UpdateServer.release("android/" + PKG, "2", apk);
        // The signature covers a version 3 payload while the envelope carries version 2, so
        // verification must fail.
        server.serve(LATEST, server.envelope(release, release.replace("\"2\"", "\"3\"")));
        assertNotOffered();
        String otherTrack = UpdateServer.release("android/other", "2", apk);
        server.serve(LATEST, server.envelope(otherTrack, otherTrack));
        assertNotOffered();
        // Version 0 is older and version 1 is not newer, so neither is offered.
        server.publish(PKG, "0", apk);
        assertNotOffered();
        server.publish(PKG, "1", apk);
        assertNotOffered();
    }

    @Test
    public void receiverWithoutHttpsIsNeverAsked() {
        receiver("http://localhost:" + server.port());
        launch();
        // Even after a full check interval the http receiver gets no request.
        nextCheck();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void updateGetsThePermissionThenInstallsTheCheckedApk() throws Exception {
        server.publish(PKG, "2", apk);
        MainActivity activity = launch();
        clickUpdate();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());

        // Granting the permission and then pausing and resuming stands for the user coming back
        // from the settings screen.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        settle();
        List<PackageInstaller.SessionInfo> sessions = packages.getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(PKG, sessions.get(0).getAppPackageName());
        // The exact published bytes reached the installer session.
        assertArrayEquals(apk, Device.written.toByteArray());
        // Robolectric's installer answers the commit at once with no status: InstallReceiver says so.
        assertEquals("Android could not install the update.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkNotMatchingItsHashFailsAndIsOfferedAgain() throws Exception {
        byte[] tampered = apk.clone();
        // Flipping the low bit of the first byte keeps the length but changes the SHA-256. Serving
        // it at the asset path that publish returned makes the download disagree with the
        // description's hash.
        tampered[0] ^= 1;
        server.serve(server.publish(PKG, "2", apk), tampered);
        assertEquals(FAILED, install());
        assertTrue(packages.getPackageInstaller().getAllSessions().isEmpty());
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // No release- download is left behind in the cache after the failure.
        assertEquals(0, cache.list((dir, name) -> name.startsWith("release-")).length);
        AlertDialog first = offer();
        nextCheck();
        // After the failure the next check opens a fresh dialog for the same release.
        assertNotSame(first, offer());
    }

    @Test
    public void apkOfAnotherVersionOrFromAnotherSignerIsNotInstalled() throws Exception {
        // The description claims version 3 for an archive that installs elsewhere as version 2, so
        // the install fails.
        server.publish(PKG, "3", apk);
        assertEquals(FAILED, install());
        // The installed app is now signed by a different certificate than the APK, so the second
        // attempt fails on the signer.
        Device.signInstalledApp(Device.certificate("stubs/issuer.p12", "issuer"));
        server.publish(PKG, "2", apk);
        assertEquals(FAILED, install());
        assertTrue(packages.getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void backFromSettingsWithoutPermissionChecksAgainInsteadOfDownloading() throws Exception {
        server.publish(PKG, "2", apk);
        launch();
        clickUpdate();
        controller.pause().resume();
        settle();
        // With the permission still missing, returning triggers a second check of the latest path;
        // no asset path was requested.
        assertEquals(List.of(LATEST, LATEST), server.requests);
    }

    @Test
    public void backFromSettingsWhileACheckRunsOffersTheReleaseAgainAndKeepsChecking() throws Exception {
        server.publish(PKG, "2", apk);
        launch();
        AlertDialog first = offer();
        clickUpdate();
        // The next check starts; its result reaches the main looper only when that runs again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The permission is granted while that check's result is still queued behind the resume.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        settle();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertNotSame(first, offer());
        nextCheck();
        // Checking continues after the failure: a third request follows one more interval.
        assertEquals(List.of(LATEST, LATEST, LATEST), server.requests);
    }

    private void receiver(String url) {
        // Writes into the internal package info, which getApplicationInfo with GET_META_DATA
        // returns to the activity.
        shadowOf(packages).getInternalMutablePackageInfo(PKG).applicationInfo.metaData
                .putString("com.welbevio.mobile.RECEIVER_BASE_URL", url);
    }

    private MainActivity launch() {
        // setup() runs create, start and resume. settle() then waits for the first check to finish
        // and its result to be shown.
        controller = Robolectric.buildActivity(MainActivity.class, packages.getLaunchIntentForPackage(PKG)).setup();
        settle();
        return controller.get();
    }

    private void assertNotOffered() {
        launch();
        // The last request being the latest path proves a check actually ran before the absence of
        // a dialog is asserted.
        assertEquals(LATEST, server.requests.get(server.requests.size() - 1));
        assertNull(offer());
        // Pausing stops further checks before the caller changes what the server serves.
        controller.pause();
    }

    private static AlertDialog offer() {
        // Null when no dialog has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickUpdate() {
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted on the main looper, such as starting the settings activity or
        // a download.
        shadowOf(getMainLooper()).idle();
    }

    /** Launches and clicks Update with the permission granted; returns the toast that it ends with. */
    private String install() {
        // Granted before launch so that the click goes straight to downloading rather than to
        // settings.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        launch();
        clickUpdate();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void nextCheck() {
        // Advances looper time by five minutes, the span these tests use as one check interval,
        // then waits for the started check.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle();
    }

    /** Runs the main looper until AppUpdates' threads have ended and what they posted has run. */
    private static void settle() {
        // Each pass runs pending main-looper work, then sleeps 20 ms to give the background
        // threads time. The loop ends once no live thread's name starts with app-update-, and the
        // final idle runs anything a thread posted after the last pass.
        do {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("app-update-")));
        shadowOf(getMainLooper()).idle();
    }
}
