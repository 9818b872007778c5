package com.tds.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String CAMERA = Manifest.permission.CAMERA;

    /** The host fragment hands the system's answers on to the helper. */
    public static class HostFragment extends Fragment {
        final PermissionHelper helper = new PermissionHelper();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Activity activity;
    private HostFragment host;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Each request runs through a new host fragment and its own helper. */
    private void request(String title, String reason) {
        host = new HostFragment();
        activity.getFragmentManager().beginTransaction().add(host, "host" + results.size()).commitNow();
        host.helper.requestPermissions(host, Collections.singleton(CAMERA),
            (all, granted, denied) -> results.add(all + " " + granted + " " + denied), title, reason, null);
    }

    /** The system answers the last permission request the activity sent out. */
    private void answer(int grantResult) {
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CAMERA, sent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedAndDeniedAreReported() {
        request(null, null);
        answer(PackageManager.PERMISSION_GRANTED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        request(null, null);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("true [" + CAMERA + "] []", "false [] [" + CAMERA + "]"), results);
    }

    @Test
    public void permanentDenialGoesThroughTheDialogAndSettings() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        request("Camera", "To scan codes");
        answer(PackageManager.PERMISSION_DENIED);
        ForwardSettingDialog dialog = (ForwardSettingDialog) host.getChildFragmentManager()
            .findFragmentByTag(ForwardSettingDialog.TAG);
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("true [" + CAMERA + "] []"), results);
    }
}
