/*
 * Drives the two permission classes on a bare ComponentActivity and records every callback as
 * "granted X" or "denied X" in one shared list. Each test asks for permissions, answers the last
 * recorded request through the answer helper, sorts the list and compares it. The helper test also
 * shows that a permission already held is reported without being put in the request.
 */
package com.galmevex.gpe2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** JMT_PermissionHelper and JMT_PermissionChecker (job 18): a grant or a denial reaches the callback. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Filled by the listener in callback order and sorted before comparing, so only which answers
     * arrived matters, not their order.
     */
    private final List<String> results = new ArrayList<>();
    private final JMT_PermissionCheckerListener listener = new JMT_PermissionCheckerListener() {
        public void onPermissionGranted(String permission) {
            results.add("granted " + permission);
        }

        public void onPermissionDenied(String permission) {
            results.add("denied " + permission);
        }
    };

    /** Answers the last permission request: the first permission granted, the rest denied. */
    private static void answer(ComponentActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Only the first asked permission is granted, so the expected lists depend on the order in
        // which the permissions were passed.
        results[0] = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void helperReportsAHeldPermissionAtOnceAndTheAnswerForTheOthers() {
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        ComponentActivity activity = controller.get();
        // The activity is passed twice, and the helper is built after create but before start and
        // resume, the order this test keeps for both classes.
        JMT_PermissionHelper helper = new JMT_PermissionHelper(activity, activity, new JMT_PermissionHelper.PermissionCallback() {
            public void onPermissionGranted(String permission) {
                listener.onPermissionGranted(permission);
            }

            public void onPermissionDenied(String permission) {
                listener.onPermissionDenied(permission);
            }
        });
        controller.start().resume();
        // INTERNET is held before the request, so it comes back granted even though answer grants
        // only the request's first entry, CALL_PHONE, and denies CAMERA.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        helper.requestPermissions(Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        answer(activity);
        // "denied ..." sorts before "granted ...", and within each group the permission names sort
        // alphabetically, which gives the expected order.
        Collections.sort(results);
        assertEquals(Arrays.asList("denied " + Manifest.permission.CAMERA, "granted " + Manifest.permission.CALL_PHONE,
                "granted " + Manifest.permission.INTERNET), results);
    }

    @Test
    public void checkerReportsTheAnswerToItsListener() {
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        JMT_PermissionChecker checker = new JMT_PermissionChecker(controller.get(), controller.get(), listener);
        controller.start().resume();

        // Nothing is held here, so CAMERA, the first entry, is granted and CALL_PHONE is denied.
        checker.checkPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE});
        answer(controller.get());
        Collections.sort(results);
        assertEquals(Arrays.asList("denied " + Manifest.permission.CALL_PHONE, "granted " + Manifest.permission.CAMERA), results);
    }
}
