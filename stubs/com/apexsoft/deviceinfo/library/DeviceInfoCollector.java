/*
 * STAND-IN for the ApexSoft device-info SDK, which can't be had: it collects this device's real
 * details (maker, model, system version, Android id) as JSON.
 */
package com.apexsoft.deviceinfo.library;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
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
        JSONObject info = new JSONObject();
        int missing = 0;
        String[][] details = {{"manufacturer", Build.MANUFACTURER}, {"model", Build.MODEL},
                {"osVersion", Build.VERSION.RELEASE},
                {"androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)}};
        for (String[] detail : details) {
            try {
                info.put(detail[0], detail[1] == null ? "" : detail[1]);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            missing += detail[1] == null ? 1 : 0;
        }
        return new DeviceInfo(info.toString(), "apex-" + type, missing);
    }
}
