/*
 * Asks for external storage read and write permission and reports the outcome to a Unity object
 * named "ObbCheck" through UnitySendMessage. AskForPermission calls ReadWritePermission, which
 * either reports a grant right away, shows an explanation dialog whose button calls
 * RequestPermission, or requests the permission directly. onRequestPermissionsResult then reports
 * a grant or a denial. When no rationale was offered either before or after the request, it
 * reports "never ask again" and opens a settings dialog that leads to the app's details page or
 * exits. The two rationale flags carry state from the request to the result callback.
 */
package com.velteno.powerpingpong.android.gplay;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    /**
     * This request code is shared by every storage permission request here, and results are
     * matched on it.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;

    // for android 6
    boolean beforePermissionRationale = false;
    /**
     * beforePermissionRationale is set just before a request and this flag just after a denial;
     * onRequestPermissionsResult reads both to tell an ordinary denial from "never ask again".
     */
    boolean afterPermissionRationale = false;

    private static final int Permission_Request = 211;

    /**
     * Reports the current grant state to Unity, or starts the flow that asks for it. Only
     * WRITE_EXTERNAL_STORAGE is checked, although both storage permissions are requested.
     */
    public void ReadWritePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (checkSelfPermission(writePermission) == PackageManager.PERMISSION_DENIED) {
                // True means the user denied the permission before without blocking further
                // prompts, so an explanation is shown first; the value is kept for the result
                // callback.
                beforePermissionRationale = shouldShowRequestPermissionRationale(writePermission);
                if (beforePermissionRationale) {
                    Log.i("permissionTag", "Showing permission explanation");
                    ShowExplanationDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
                    Log.i("permissionTag", "No permission needed, requesting permission");
                }
            } else if (checkSelfPermission(writePermission) == PackageManager.PERMISSION_GRANTED) {
                // An existing grant is reported at once and no dialog is shown.
                UnityPlayer.UnitySendMessage("ObbCheck", "PermissionGrantedResponse", "true");
            }
        }  else {
            // Below API 23 the manifest permissions are granted at install time, so a grant is
            // reported without asking.
            Log.i("permissionTag" ,"Android SDK lower than 23, permission loaded from manifest");
            UnityPlayer.UnitySendMessage("ObbCheck", "PermissionGrantedResponse", "true");
        }
    }

    // need a seperate function to call this from a button on the dialogue
    void RequestPermission() {
        // requestPermissions exists only from API 23, hence the guard.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
            Log.i("permissionTag", "Retrying permission request");
        }
    }

    public void AskForPermission() {
        ReadWritePermission();
    }

    public void ShowExplanationDialog() {
        // The dialog is posted to the UI thread so it is built and shown there whichever thread
        // calls this method.
        MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    ExplanationDialog(true);
                }
            });
    }

    /**
     * Passing false skips the explanation and shows the settings dialog instead; the result
     * callback uses this for the "never ask again" case.
     */
    public void ExplanationDialog(boolean showExplanation) {
        if (showExplanation) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.dialog_light);
            dialog.setTitle(R.string.explanation_title)
            .setMessage(R.string.explanation_body)
            .setPositiveButton(R.string.explanation_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RequestPermission();
                }
            });
            dialog.create();
            dialog.show();
        } else {
            SettingsDialog();
        }

    }

    /**
     * Offers two ways out: open this app's details page so the user can grant the permission by
     * hand, or quit the app.
     */
    void SettingsDialog() {
        AlertDialog.Builder settingsDialog = new AlertDialog.Builder(this, R.style.dialog_light);
        settingsDialog.setTitle(R.string.settings_title)
        .setMessage(R.string.settings_body)
        .setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ExitApp();
            }
        })
        .setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppSettings();
            }
        });
        settingsDialog.create();
        settingsDialog.show();
    }

    /**
     * Schedules the app's launch intent with AlarmManager for one millisecond from now, then kills
     * the process with exit status 2 so the alarm relaunches the app. FLAG_ONE_SHOT lets the
     * pending intent fire only once.
     */
    public void RestartApp() {
        Log.e("", "restarting app");

        PackageManager packageManager = getBaseContext().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent restartIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmMgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC, 1 + System.currentTimeMillis(), restartIntent);
        System.exit(2);
    }

    void AppSettings() {
        // Link to the 'Application info' page
        Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" scheme points the settings screen at this app's entry.
        Uri uri = Uri.parse("package:" + this.getPackageName());
        i.setData(uri);
        startActivity(i);
    }

	void ExitApp() {
		// The activity is finished before the process is terminated with status 0.
		finish();
		System.exit(0);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Case when permission is given grantResults[0] == 0
            // Case when permission is denied grantResults[0] == -1
            case MY_PERMISSIONS_REQUEST_STORAGE:
                // Only the first result is checked; it belongs to WRITE_EXTERNAL_STORAGE, the
                // first entry in the request array.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage("ObbCheck", "PermissionGrantedResponse", "true");
                } else {
                    // user either denied permissions or selected never ask again
                    // check with shouldShow request permission... call
                    String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // The rationale is read again after the denial, because the system changes it
                    // once the user picks "never ask again".
                    afterPermissionRationale = shouldShowRequestPermissionRationale(writePermission);

                    // no rationale before or after the request means never ask again
                    if (beforePermissionRationale || afterPermissionRationale) {
                        UnityPlayer.UnitySendMessage("ObbCheck", "PermissionGrantedResponse", "false");
                    } else {
                        Log.i("permissionTag", "User selected never ask again, should prompt settings window");
                        UnityPlayer.UnitySendMessage("ObbCheck", "PermissionSetToNeverAsk", "true");
                        ExplanationDialog(false);
                    }
                }
            break;
            default:
            break;
        }
    }
}
