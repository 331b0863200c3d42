/*
 * Asks Android for runtime permissions and reports each one to a JMT_PermissionCheckerListener.
 * The launcher is registered in the constructor, which AndroidX requires before the activity or
 * fragment is started, so the object must be created early, for example during onCreate.
 * checkPermissions reports permissions already held right away and sends one system request for
 * the rest. The result callback then reports each requested permission as granted or denied.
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

public class JMT_PermissionChecker {
    private final Context context;
    private final ActivityResultLauncher<String[]> launcher;
    private final JMT_PermissionCheckerListener listener;

    public JMT_PermissionChecker(ActivityResultCaller caller, Context context,
                                 JMT_PermissionCheckerListener listener) {
        this.context = context;
        this.listener = listener;
        this.launcher = caller.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        // Boolean.TRUE.equals treats a null value as denied instead of unboxing
                        // it.
                        if (Boolean.TRUE.equals(entry.getValue())) {
                            listener.onPermissionGranted(entry.getKey());
                        } else {
                            listener.onPermissionDenied(entry.getKey());
                        }
                    }
                }
        );
    }

    /**
     * Granted permissions call the listener synchronously, before the request is launched. An
     * empty array launches nothing and calls nothing.
     */
    public void checkPermissions(String[] permissions) {
        List<String> needed = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                needed.add(p);
            } else {
                listener.onPermissionGranted(p);
            }
        }
        if (!needed.isEmpty()) {
            launcher.launch(needed.toArray(new String[0]));
        }
    }
}
