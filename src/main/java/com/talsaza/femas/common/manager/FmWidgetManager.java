/*
 * Shows short toasts and a single non-cancelable loading dialog that holds a progress bar. The
 * dialog is kept in a static field shared by showLoading and hideLoading.
 */
package com.talsaza.femas.common.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Toasts and the one loading dialog.
 */
public class FmWidgetManager {
    private static Dialog loading;

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLoading(Activity activity) {
        // Any dialog already showing is dismissed first, so only one is tracked; a null or
        // finishing activity then gets none.
        hideLoading();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        loading = new Dialog(activity);
        loading.setCancelable(false);
        loading.setContentView(new ProgressBar(activity));
        loading.show();
    }

    public static void hideLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a dismissed dialog is
        // never kept.
        loading = null;
    }
}
