/*
 * Turns objects into JSON text through one shared Gson instance.
 */
package com.talsaza.femas.common.util;

import com.google.gson.Gson;

public class FmGsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
