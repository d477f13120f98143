/*
 * STAND-IN for the UFX system-info SDK, which can't be had: init reads this device's real details
 * (model, system version, Android id, screen size); the completion string marks each one 1 when
 * it was read, 0 when not, and the abnormal type counts the missing ones.
 */
package com.wellebex.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class HsSysInfoUtils {
    private static final String[] NAMES = {"model", "osVersion", "androidId", "screen"};
    private static final HsSysInfoUtils INSTANCE = new HsSysInfoUtils();
    private final String[] values = new String[NAMES.length];

    public static HsSysInfoUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        values[0] = Build.MODEL;
        values[1] = Build.VERSION.RELEASE;
        values[2] = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        values[3] = metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public String getSysInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        for (int i = 0; i < NAMES.length; i++) {
            info.put(NAMES[i], values[i] == null ? "" : values[i]);
        }
        return new JSONObject(info).toString();
    }

    public String getSysInfoCompletion() {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value == null ? '0' : '1');
        }
        return sb.toString();
    }

    public String getAbnormalType() {
        return String.valueOf(getSysInfoCompletion().replace("1", "").length());
    }

    public String getDetailError() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            sb.append(values[i] == null ? NAMES[i] + " missing;" : "");
        }
        return sb.toString();
    }
}
