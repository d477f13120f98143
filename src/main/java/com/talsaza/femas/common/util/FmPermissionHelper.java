/*
 * Keeps at most one waiting listener in a static field between requestPermissions and the
 * activity's result callback. A second request made before the answer replaces the first listener,
 * so the first one never runs.
 */
package com.talsaza.femas.common.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Asks for permissions and runs the listener once they are held: at once when they already are,
 * else after the prompt's answer, which FmHybridActivity hands on.
 */
public class FmPermissionHelper {
    static final int REQUEST_CODE = 113;
    private static OnPermissionListener pending;

    public interface OnPermissionListener {
        void onPermissionGranted();
    }

    public static void requestPermissions(Activity activity, String[] permissions, String rationale, OnPermissionListener listener) {
        if (EasyPermissions.hasPermissions(activity, permissions)) {
            listener.onPermissionGranted();
            return;
        }
        pending = listener;
        EasyPermissions.requestPermissions(activity, rationale, REQUEST_CODE, permissions);
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        OnPermissionListener listener = pending;
        // Answers with another request code, or with no listener waiting, are ignored. The
        // listener is cleared before the grants are checked, so a denial drops it for good.
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        pending = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // An empty result array runs nothing, so the listener fires only when every entry of a
        // non-empty answer is granted.
        if (grantResults.length > 0) {
            listener.onPermissionGranted();
        }
    }
}
