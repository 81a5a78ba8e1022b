/*
 * Robolectric tests drive MainActivity's storage-permission flow through its launch intent,
 * AskForPermission, the explanation dialog, onRequestPermissionsResult, the settings dialog and
 * RestartApp. JUnit builds a new test instance per method, so each test starts from a freshly
 * set-up activity, while permission, rationale and log state carries across the calls within one
 * test. Results are read back from Robolectric shadows: the last permission request, the latest
 * alert dialog, messages logged under the tag "Unity", started activities and scheduled alarms.
 * Calls to System.exit are trapped by exitStatus so the test process keeps running.
 */
package com.velteno.powerpingpong.android.gplay;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * assertArrayEquals checks order, so the request must list write before read; DENIED pairs
     * with these two permissions index by index.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private static final int[] DENIED = {PERMISSION_DENIED, PERMISSION_DENIED};

    /**
     * setup() takes the activity through create, start and resume before any test body runs.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * UnitySendMessage logs each message as object.method(value) under tag "Unity"; the list grows
     * over the whole test, so assertions compare the full history.
     */
    private static List<String> toUnity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private void assertAskedForStorage() {
        var request = shadowOf(activity).getLastRequestedPermission();
        // Code 1 is the code the activity reacts to; systemAnswer shows a result with code 2
        // producing no message and no dialog.
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
    }

    private void assertText(int id, CharSequence text) {
        assertEquals(activity.getString(id), text.toString());
    }

    private void rationaleDue(boolean due) {
        // Only the write permission's rationale flag is set; the read flag keeps its default.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, due);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs work posted by the click's handler before the test inspects
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status that {@code run} gives System.exit, trapped; -1 if none. */
    private static int exitStatus(Runnable run) {
        // A one-element array lets the anonymous manager record the code; -1 remains when run
        // never calls exit.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}
            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit and unwinds out of run; the catch below swallows it.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            run.run();
        } catch (SecurityException exited) {
        } finally {
            // Restored in finally so a failing run cannot leave the trapping manager installed for
            // later tests.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    public void androidLaunchesMainActivity() {
        // Confirms the manifest's launcher entry resolves to MainActivity.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isFinishing());
    }

    @Test
    public void askForPermission() {
        activity.AskForPermission();
        assertAskedForStorage();
        assertEquals(List.of(), toUnity());

        // With the rationale due, AskForPermission shows the explanation dialog and still sends
        // nothing to Unity.
        rationaleDue(true);
        activity.AskForPermission();
        assertText(R.string.explanation_title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // SDK_INT 22 is below the runtime-permission level (API 23), so AskForPermission reports
        // granted true at once; the finally puts back 35 even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            activity.AskForPermission();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(List.of("ObbCheck.PermissionGrantedResponse(true)"), toUnity());

        // Once the permissions are granted, another call adds a second message.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.AskForPermission();
        assertEquals(2, toUnity().size());
    }

    @Test
    public void explanationDialogAsksAgain() {
        activity.ShowExplanationDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertText(R.string.explanation_title, shadowOf(dialog).getTitle());
        assertText(R.string.explanation_body, shadowOf(dialog).getMessage());
        assertText(R.string.explanation_button, dialog.getButton(BUTTON_POSITIVE).getText());
        click(dialog, BUTTON_POSITIVE);
        assertAskedForStorage();
    }

    @Test
    public void systemAnswer() {
        // Request code 2 is ignored; code 1 denied while the rationale is due reports false and
        // shows no dialog.
        activity.onRequestPermissionsResult(2, STORAGE, DENIED);
        rationaleDue(true);
        activity.onRequestPermissionsResult(1, STORAGE, DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        rationaleDue(false);
        // An empty result with no rationale due is treated as refused for good:
        // PermissionSetToNeverAsk(true) and the settings dialog.
        activity.onRequestPermissionsResult(1, STORAGE, new int[0]);
        assertText(R.string.settings_title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Granted-then-denied is reported as granted true. AskForPermission then sees the
        // rationale due, so the next denial without a rationale is reported as a plain false, not
        // as never-ask.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        rationaleDue(true);
        activity.AskForPermission();
        rationaleDue(false);
        activity.onRequestPermissionsResult(1, STORAGE, DENIED);
        assertEquals(List.of("ObbCheck.PermissionGrantedResponse(false)", "ObbCheck.PermissionSetToNeverAsk(true)",
                "ObbCheck.PermissionGrantedResponse(true)", "ObbCheck.PermissionGrantedResponse(false)"), toUnity());
    }

    @Test
    public void settingsDialogOpensSettingsOrExits() {
        // Denial with the rationale flag at its default false leads straight to the settings
        // dialog.
        activity.onRequestPermissionsResult(1, STORAGE, DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI makes settings open this app's own details page.
        assertEquals("package:com.velteno.powerpingpong.android.gplay", settings.getDataString());

        // The same dialog's negative button exits with status 0 and finishes the activity.
        assertEquals(0, exitStatus(() -> click(dialog, BUTTON_NEGATIVE)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartSchedulesLaunchAndExits() {
        long before = System.currentTimeMillis();
        // RestartApp schedules the relaunch and then exits with status 2.
        assertEquals(2, exitStatus(activity::RestartApp));
        var alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger lies strictly after the start time and at most one millisecond past the time
        // read after the call, so the relaunch is due at once.
        assertTrue(alarm.triggerAtTime > before && alarm.triggerAtTime <= System.currentTimeMillis() + 1);
        var pending = shadowOf(alarm.operation);
        assertTrue(pending.isActivity());
        // One-shot and immutable: the alarm launches MainActivity once, with an intent that cannot
        // be altered.
        assertEquals(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE, pending.getFlags());
        assertEquals(MainActivity.class.getName(), pending.getSavedIntent().getComponent().getClassName());
    }
}
