/*
 * STAND-IN for the one-click login SDK (a sign-in service, not rebuilt): see AuthnHelper.
 */
package com.cmic.sso.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface LoginClickListener {
    void onLoginClickStart(Context context, JSONObject obj);

    void onLoginClickComplete(Context context, JSONObject obj);
}
