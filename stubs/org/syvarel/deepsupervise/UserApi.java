/*
 * STAND-IN for the Femas supervision SDK, which can't be had: it reads this device's real
 * details (maker, model, system version, Android id) on a background thread and answers on the
 * main thread with code 0 and the details as JSON.
 */
package org.syvarel.deepsupervise;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserApi {
    private final Context context;

    public interface Listener {
        void onCompleted(int rspCode, String data);

        void onPrepared(int prepared, String envVar);
    }

    private UserApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UserApi getInstance(Context context) {
        return new UserApi(context);
    }

    public void cffexit_staticGetSystemInfo(boolean isProduct, Listener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            info.put("env", isProduct ? "product" : "test");
            String data = new JSONObject(info).toString();
            main.post(() -> listener.onCompleted(0, data));
        }).start();
    }
}
