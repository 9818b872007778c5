/*
 * Checks PermissionHelper's request flow on a Robolectric activity. Each request adds a new
 * HostFragment whose helper asks for permissions; the test plays the system's answer back to the
 * activity, and the callback records whether all were granted plus the granted and denied sets. A
 * denial with no rationale is treated as permanent: a ForwardSettingDialog may appear, the
 * app-details settings screen is opened, and returning from it makes the helper ask again for what
 * is still missing. Results from all requests in one test collect in one list, in order.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    /** The host fragment hands the system's answers on to the helper. */
    public static class HostFragment extends Fragment {
        /**
         * One helper per fragment, so each request keeps its own state.
         */
        final PermissionHelper helper = new PermissionHelper();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Without this forwarding the helper would never see the system's answer and no result
            // would be recorded.
            helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Forwards the return from the settings screen, after which the helper sends its new
            // request.
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Activity activity;
    private HostFragment host;
    /**
     * Each entry reads "all granted denied", for example "true [android.permission.CAMERA] []".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Each request runs through a new host fragment and its own helper. */
    private void request(String title, String reason, String... permissions) {
        host = new HostFragment();
        // The tag uses the result count, so a second request adds a separate fragment. commitNow
        // attaches it before requestPermissions runs.
        activity.getFragmentManager().beginTransaction().add(host, "host" + results.size()).commitNow();
        // LinkedHashSet keeps the given order, which answer compares against the names actually
        // sent.
        host.helper.requestPermissions(host, new LinkedHashSet<>(List.of(permissions)),
            (all, granted, denied) -> results.add(all + " " + granted + " " + denied), title, reason, null);
    }

    /** The system answers the last permission request the activity sent out, one result per name. */
    private void answer(List<String> names, int... grantResults) {
        // Takes the permission intent the activity recorded, in the order it was started.
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(names, List.of(sent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The names and grant codes go in the framework's own extras, so the activity routes the
        // result to the fragment's onRequestPermissionsResult.
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names.toArray(new String[0]))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults));
        // Runs work the helper posted, so results are in place before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedAndDeniedAreReported() {
        request(null, null, CAMERA);
        answer(List.of(CAMERA), PackageManager.PERMISSION_GRANTED);
        // With a rationale to show, the second denial counts as ordinary and is reported at once,
        // with no detour to settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        request(null, null, CAMERA);
        answer(List.of(CAMERA), PackageManager.PERMISSION_DENIED);
        // Two requests give two results: granted, then denied.
        assertEquals(List.of("true [" + CAMERA + "] []", "false [] [" + CAMERA + "]"), results);
    }

    @Test
    public void permanentDenialGoesThroughTheDialogAndSettings() {
        // No rationale after a denial is taken as permanent, which leads to the dialog instead of
        // a result.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        request("Camera", "To scan codes", CAMERA);
        answer(List.of(CAMERA), PackageManager.PERMISSION_DENIED);
        ForwardSettingDialog dialog = (ForwardSettingDialog) host.getChildFragmentManager()
            .findFragmentByTag(ForwardSettingDialog.TAG);
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Granting before returning means the helper's new request can be answered granted.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Even a canceled return from settings leads to a new permission request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answer(List.of(CAMERA), PackageManager.PERMISSION_GRANTED);
        // Only one result, because the first, permanent denial was never reported on its own.
        assertEquals(List.of("true [" + CAMERA + "] []"), results);
    }

    @Test
    public void aPermissionStillDeniedAfterSettingsIsNotReportedGranted() {
        // Only MIC has no rationale, so only its denial counts as permanent.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, false);
        request(null, null, CAMERA, MIC);
        answer(List.of(CAMERA, MIC), PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // With no title or reason, no dialog click is needed: the next started activity is
        // returned from directly.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Only MIC is asked again, because CAMERA was already granted.
        answer(List.of(MIC), PackageManager.PERMISSION_DENIED);
        // MIC was refused again, yet the report lists only CAMERA as granted, with all false and
        // nothing in the denied set.
        assertEquals(List.of("false [" + CAMERA + "] []"), results);
    }
}
