package com.altarel.IMP.ui.application;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

public final class MinimumPermissionsValidationActivity extends AppCompatActivity {

    public static final String[] S_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * The intent that originally launched the activity
     */
    private Intent launchIntent;

    /**
     * Set when the activity has been stopped.
     */
    private boolean wasStopped;

    /**
     * The missing permissions dialog
     */
    private AlertDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load config now
        ConfigManager.getInstance();

        // This intent is copied into the StoryEditorActivity launch, so its action, data and
        // extras reach the editor.
        launchIntent = getIntent();

        // The splash layout is set before super.onCreate, so it shows while the deferred
        // permission check runs.
        setContentView(R.layout.permission_activity_default_splash_screen);

        super.onCreate(savedInstanceState);
        checkPermissionsAndProceed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A newer intent replaces the stored one, so the editor gets the latest extras.
        launchIntent = intent;

        super.onNewIntent(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 203) {
            // An empty result array means the request was cancelled; that goes to the
            // missing-permissions dialog below.
            if (grantResults.length > 0) {
                int denyCount = 0;
                for (int index = 0; index < grantResults.length; ++index) {
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        ++denyCount;
                        // Determine which message to display for the denials
                        // If you can show a rationale, then the user hasn't hit "NEVER ASK AGAIN"
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                            // Warning that we don't have permissions
                            showPermissionsMissingDialog();
                        } else {
                            // Let's think about sending them to settings
                            showSettingsRedirectDialog();
                        }
                        // Only the first denial picks the dialog, so denyCount ends as 0 or 1 and
                        // at most one dialog is opened per result.
                        break;
                    }
                }

                // If the user accepted all our permissions, we can now continue
                if (denyCount == 0) {
                    // The editor starts only when every requested permission was granted.
                    launchStoryEditor();
                }
            } else {
                // If user cancelled the permissions request, just tell them we can't proceed
                showPermissionsMissingDialog();
            }
        } else {
            // Unknown request, so we can't proceed
            finish();
        }
    }


    /**
     * This dialog is only closed by its button or by back, because touch outside is turned off
     * below. Back cancels the whole flow.
     */
    private void showPermissionsMissingDialog() {
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_missing_title)
                .setMessage(R.string.permissions_missing)
                .setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Try requesting again
                        checkPermissionsAndProceed();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Can't proceed without permissions. Send a CANCEL and die.
                        sendCancelBroadcastAndFinish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Reset the dialog reference in case we get a permission override from settings
                        permissionDialog = null;
                    }
                }).create();

        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }


    private void showSettingsRedirectDialog() {
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_title)
                .setMessage(R.string.permissions_missing_redirect_to_settings)
                .setPositiveButton(R.string.settings_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // Leaving for the settings screen stops this activity. On return,
                            // onResume runs a new check because the dialog is gone.
                            startActivity(intent);
                        } catch (Exception e) {
                            // settings screen unavailable; check again so the user gets a dialog back
                            checkPermissionsAndProceed();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // can't proceed without permissions
                        sendCancelBroadcastAndFinish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // reset the dialog reference in case we get a permission override from settings
                        permissionDialog = null;
                    }
                }).create();

        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs again only after a real stop, and only when no dialog is up. This keeps a
        // second dialog or request from stacking on the first.
        if (wasStopped) {
            wasStopped = false;

            // if there's no missing permissions dialog showing, re-check permissions
            if (permissionDialog == null) {
                checkPermissionsAndProceed();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        wasStopped = true;
    }

    private void sendCancelBroadcastAndFinish() {
        // can't proceed without permissions
        Intent endIntent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        endIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(this);
        // The broadcast is sent synchronously, so local receivers run before finish().
        broadcastMgr.sendBroadcastSync(endIntent);
        finish();
    }

    /**
     * The check is posted rather than run inline, so it also works from onCreate and from dialog
     * callbacks.
     */
    private void checkPermissionsAndProceed() {
        // Post the check so it runs after the current message
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> missing = collectMissingPermissions();
                if (missing.isEmpty()) {
                    launchStoryEditor();
                } else {
                    String[] permissions = missing.toArray(new String[missing.size()]);
                    requestMissingPermissions(permissions);
                }
            }
        });
    }

    private void launchStoryEditor() {
        // launch the story editor and finish this activity
        Intent intent = new Intent(launchIntent);
        intent.setClass(getApplicationContext(), StoryEditorActivity.class);
        // the editor's result goes to whoever started this activity
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private ArrayList<String> collectMissingPermissions() {
        ArrayList<String> list = new ArrayList<>();
        for (String perm : S_PERMISSIONS) {
            if (isPermissionMissing(perm)) {
                list.add(perm);
            }
        }

        return list;
    }


    private void requestMissingPermissions(String[] permissions) {
        // Request code 203 must match the value checked in onRequestPermissionsResult, or the
        // result is treated as unknown and the activity finishes.
        ActivityCompat.requestPermissions(this, permissions, 203);
    }


    private boolean isPermissionMissing(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED;
    }
}
