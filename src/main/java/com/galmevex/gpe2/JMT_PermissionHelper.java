/*
 * Works like JMT_PermissionChecker but takes permissions as varargs and reports through its own
 * nested PermissionCallback. The launcher is registered in the constructor, so the helper must be
 * built before its caller is started. requestPermissions reports permissions already granted
 * immediately and launches a single request for the rest. handlePermissionResult then calls the
 * callback once for each entry in the system's result map.
 */
package com.galmevex.gpe2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JMT_PermissionHelper {
    public interface PermissionCallback {
        void onPermissionGranted(String permission);
        void onPermissionDenied(String permission);
    }

    private final Context context;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final PermissionCallback callback;
    /**
     * Set to the permissions of the latest launch and replaced by the next one.
     */
    private String[] requestedPermissions;

    public JMT_PermissionHelper(ActivityResultCaller caller, Context context, PermissionCallback callback) {
        this.context = context;
        this.callback = callback;
        this.permissionLauncher = caller.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::handlePermissionResult
        );
    }

    /**
     * With no arguments, or when all are already granted, no system dialog is launched.
     */
    public void requestPermissions(String... permissions) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != 
                PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            } else {
                callback.onPermissionGranted(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            requestedPermissions = permissionsNeeded.toArray(new String[0]);
            permissionLauncher.launch(requestedPermissions);
        }
    }

    /**
     * Registered as the launcher's result callback. The map holds only the permissions that were
     * actually requested.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getValue()) {
                callback.onPermissionGranted(entry.getKey());
            } else {
                callback.onPermissionDenied(entry.getKey());
            }
        }
    }
}
