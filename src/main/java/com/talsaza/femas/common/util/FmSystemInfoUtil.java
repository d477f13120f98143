package com.talsaza.femas.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;

public class FmSystemInfoUtil {
    /**
     * The application's meta-data value under key as text (numbers too); null when it is not set.
     */
    public static String getAppMetaStr(Context context, String key) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's language: the one saved before, else the system's, which is then saved.
     */
    public static String getAndSetAppLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fm_settings", Context.MODE_PRIVATE);
        String lang = prefs.getString("language", null);
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
            prefs.edit().putString("language", lang).apply();
        }
        return lang;
    }
}
