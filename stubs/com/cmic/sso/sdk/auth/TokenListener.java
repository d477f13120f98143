/*
 * STAND-IN for the one-click login SDK (a sign-in service, not rebuilt): see AuthnHelper.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(int requestCode, JSONObject json);
}
