/*
 * The launcher activity: checks for updates from the receiver named by the manifest's
 * RECEIVER_BASE_URL setting while it is in the foreground.
 */
package com.welbevio.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MainActivity extends Activity {
    private AppUpdates updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle settings = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            updates = new AppUpdates(this, settings.getString("com.welbevio.mobile.RECEIVER_BASE_URL"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        super.onPause();
    }
}
