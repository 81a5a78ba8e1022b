/*
 * Runs the grant path as Unity's ObbCheck would see it: ask for storage, grant exactly what was
 * requested, then answer with every permission granted. Nothing is asserted; the Unity messages
 * printed to standard output show the outcome.
 */
package com.velteno.powerpingpong.android.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's ObbCheck: asks for storage permission, and a player presses Allow. */
@RunWith(RobolectricTestRunner.class)
public class ObbCheckExample {

    @Test
    public void playerAllowsStorage() {
        // Sends Robolectric's log to standard output so messages under tag "Unity" become visible.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.AskForPermission();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Echoing the recorded code and permissions makes the answer match the request the
        // activity made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }
}
