package com.talsaza.femas.common.api;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The app's base services: event records and the debug switch.
 */
public class FemasBaseApi {
    private static final FemasBaseApi INSTANCE = new FemasBaseApi();

    public static FemasBaseApi getInstance() {
        return INSTANCE;
    }

    /** Records an app event with its values in the log. */
    public void recordEvent(Context context, String name, Map<String, Object> values) {
        Log.i("FemasEvent", name + " " + values);
    }

    /** Debug output is on when the log tag "Femas" is loggable at DEBUG. */
    public boolean isEnableDebug() {
        return Log.isLoggable("Femas", Log.DEBUG);
    }
}
