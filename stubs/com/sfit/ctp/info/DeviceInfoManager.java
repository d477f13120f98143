/*
 * STAND-IN for the CTP device-info SDK, which can't be had: p gives this device's real details
 * (maker, model, system version, Android id) as name=value pairs joined by '&'.
 */
package com.sfit.ctp.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfoManager {
    public static String p(Context context) {
        return "manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL + "&osVersion=" + Build.VERSION.RELEASE
                + "&androidId=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
