/*
 * STAND-IN for the ApexSoft device-info SDK, which can't be had: it collects this device's real
 * details (maker, model, system version, Android id) as JSON.
 */
package com.apexsoft.deviceinfo.library;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceInfoCollector {
    private final Context context;

    private DeviceInfoCollector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceInfoCollector getInstance(Context context) {
        return new DeviceInfoCollector(context);
    }

    /** The details; the code counts the ones the device would not give. */
    public DeviceInfo collect(int type, int flags) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        int missing = Collections.frequency(info.values(), null);
        info.replaceAll((name, value) -> value == null ? "" : value);
        return new DeviceInfo(new JSONObject(info).toString(), "apex-" + type, missing);
    }
}
