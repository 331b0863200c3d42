/*
 * Callbacks that receive one call per permission from JMT_PermissionChecker.
 */
package com.galmevex.gpe2;

public interface    JMT_PermissionCheckerListener {
    void onPermissionGranted(String permission);
    void onPermissionDenied(String permission);
}
