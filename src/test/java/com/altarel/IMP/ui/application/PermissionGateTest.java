/*
 * Tests the permission gate in front of the story editor and the editor's own permission requests.
 * With the permissions in S_PERMISSIONS granted, the gate starts StoryEditorActivity with its
 * launch intent's data and extras plus FLAG_ACTIVITY_FORWARD_RESULT, then finishes. When they are
 * refused, it asks for them, shows a dialog after the refusal, and on cancel sends a local
 * broadcast that ends the invocation with RESULT_CANCELED. The last test routes a request through
 * ApplicationHolder to a PermissionRequestManager, checks the grant and the recorded permission,
 * and also checks toasts and the device class.
 */
package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altarel.RealTimesSDK.R;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 5 (the permission gate before the editor) and job 6 (in-editor permission requests, toasts,
 * device class).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {
    /**
     * Robolectric's application, registered with the holder in every setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        NotificationCenter.acquire();
    }

    /**
     * The listener and activity are cleared so a later test never reaches a manager or activity
     * from this one.
     */
    @After
    public void tearDown() {
        ApplicationHolder.getInstance().setListener(null);
        ApplicationHolder.getInstance().setActivity(null);
        NotificationCenter.release();
    }

    /**
     * The data URI and SDK_VERSION extra are what the first test expects the editor intent to
     * carry unchanged.
     */
    private Intent launchIntent() {
        Intent intent = new Intent(app, MinimumPermissionsValidationActivity.class);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));
        intent.putExtra("SDK_VERSION", "1.0");
        return intent;
    }

    @Test
    public void grantedPermissionsStartTheEditorWithTheOriginalIntent() {
        // Granted before the activity is built, so the check made during setup already sees them.
        shadowOf(app).grantPermissions(MinimumPermissionsValidationActivity.S_PERMISSIONS);
        ActivityController<MinimumPermissionsValidationActivity> controller =
                Robolectric.buildActivity(MinimumPermissionsValidationActivity.class, launchIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(StoryEditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("realtimes://play/from_sdk", started.getDataString());
        assertEquals("1.0", started.getStringExtra("SDK_VERSION"));
        // FLAG_ACTIVITY_FORWARD_RESULT makes the editor return its result to whoever started the
        // gate, which is why the gate can finish at once.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void refusalShowsTheDialogAndEndsTheInvocationCancelled() {
        shadowOf(app).denyPermissions(MinimumPermissionsValidationActivity.S_PERMISSIONS);
        final List<Intent> ends = new ArrayList<>();
        // Registered before the gate starts so the invocation-end broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent);
            }
        }, new IntentFilter("com.altarel.RealPlayerCloud.EXT_INVOCATION_END"));

        ActivityController<MinimumPermissionsValidationActivity> controller =
                Robolectric.buildActivity(MinimumPermissionsValidationActivity.class, launchIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MinimumPermissionsValidationActivity gate = controller.get();
        // With the permissions denied, setup already made a system permission request.
        assertNotNull(shadowOf(gate).getLastRequestedPermission());

        // the user refuses without "never ask again": the missing-permissions dialog
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The test hands the denial to the gate's result handler directly, with the rationale flag
        // set first.
        gate.onRequestPermissionsResult(203, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // only the system's permission request was started, not the editor
        for (Intent next; (next = shadowOf(gate).getNextStartedActivity()) != null; )
            assertNull(next.getComponent());

        // Cancelling the dialog rather than pressing a button must still end the invocation.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one end broadcast is sent.
        assertEquals(1, ends.size());
        assertEquals(Activity.RESULT_CANCELED, ends.get(0).getIntExtra("resultCode", 0));
        assertTrue(gate.isFinishing());
    }

    /**
     * The editor's permission manager, reached through ApplicationHolder.
     */
    public static final class EditorActivity extends FragmentActivity implements PermissionRequestManager.ActivityProvider {
        /**
         * Returns itself, so the manager's requests are started on this activity and show up in
         * its shadow.
         */
        @Override
        public Activity getTargetActivity() {
            return this;
        }
    }

    @Test
    public void editorRequestsGoThroughTheHolderAndAreRemembered() {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        PermissionRequestManager manager = new PermissionRequestManager(activity);
        ApplicationHolder.getInstance().setActivity(activity);
        ApplicationHolder.getInstance().setListener(manager);
        // Once the manager is the holder's listener, RECORD_AUDIO counts as pending before
        // anything is requested.
        assertTrue(ApplicationHolder.getInstance().hasPendingRequest(Manifest.permission.RECORD_AUDIO));

        // An array of arrays lets the anonymous callback store the grant results in an effectively
        // final local.
        final boolean[][] granted = new boolean[1][];
        ApplicationHolder.getInstance().forwardRequest(Manifest.permission.RECORD_AUDIO, new PermissionRequestManager.RequestCallback() {
            @Override
            public void onRequestCompleted(String[] permissions, boolean[] grantStatus) {
                granted[0] = grantStatus;
            }
        });
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Reuses the request code the manager actually sent, so the result matches its pending
        // request.
        manager.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(granted[0][0]);

        manager.release();
        // After release, the requested permission is stored first in the
        // "requested.system.permissions" list in AppConfig.
        assertEquals(Manifest.permission.RECORD_AUDIO, AppConfig.getStringList("requested.system.permissions").get(0));

        // a toast shows its text in the toast layout, and a plain device classifies as a phone
        ToastManager.getInstance().showMessage("saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertTrue(DeviceClassifier.getInstance().isPhone());
        assertFalse(DeviceClassifier.getInstance().isTv());
    }
}
