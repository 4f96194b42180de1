/*
 * Sends installer status broadcasts straight to AppUpdates.InstallReceiver and checks its
 * reaction. A pending user action starts the intent it carries; a failure or a missing status
 * shows a toast; success or abort shows nothing. Every send idles the main looper so that the
 * receiver has run before anything is asserted.
 */
package com.welbevio.mobile;

import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pendingUserActionStartsTheInstallersConfirmationInANewTask() {
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The intent to start travels as EXTRA_INTENT, in the same way as the installer's own
        // status broadcast.
        send(new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirmation.getAction(), started.getAction());
        // The receiver starts the activity from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failureOrNoStatusIsReported() {
        send(new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        // An intent with no EXTRA_STATUS at all counts as a failure, so two toasts follow.
        send(new Intent());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Android could not install the update.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void successOrAbortShowsNothing() {
        send(new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        send(new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private void send(Intent status) {
        // setClass makes the broadcast explicit, so it reaches the receiver with no intent filter.
        app.sendBroadcast(status.setClass(app, AppUpdates.InstallReceiver.class));
        shadowOf(getMainLooper()).idle();
    }
}
