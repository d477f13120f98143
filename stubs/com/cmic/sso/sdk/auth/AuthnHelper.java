/*
 * STAND-IN for the one-click login SDK (a sign-in service, not rebuilt): loginAuth opens a plain
 * auth page (LoginAuthActivity). Its login button answers 103000 with a token made from the app
 * id, key and time when both are given, and 102203 when either is missing; back answers 200020.
 */
package com.cmic.sso.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cmic.sso.sdk.activity.LoginAuthActivity;
import com.cmic.sso.sdk.view.AuthThemeConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {
    private static AuthnHelper instance;
    static boolean debug;
    private final Context context;
    private LoginPageInListener pageInListener;
    private AuthThemeConfig themeConfig;
    private String appId;
    private String appKey;
    private TokenListener tokenListener;
    private int requestCode;
    private Activity authActivity;

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void setDebugMode(boolean enabled) {
        debug = enabled;
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper(context);
        }
        return instance;
    }

    public void setPageInListener(LoginPageInListener listener) {
        pageInListener = listener;
    }

    public void setAuthThemeConfig(AuthThemeConfig config) {
        themeConfig = config;
    }

    public AuthThemeConfig getAuthThemeConfig() {
        return themeConfig;
    }

    public void loginAuth(String appId, String appKey, TokenListener listener, int requestCode) {
        this.appId = appId;
        this.appKey = appKey;
        this.tokenListener = listener;
        this.requestCode = requestCode;
        context.startActivity(new Intent(context, LoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    /** The auth page is showing. */
    public void onPageIn(Activity activity) {
        authActivity = activity;
        if (pageInListener != null) {
            pageInListener.onLoginPageInComplete("200087", result("200087", "auth page shown"));
        }
    }

    /** The login button: the token, or the failure when the app id or key is missing. */
    public void onLogin(Activity activity) {
        if (themeConfig != null && themeConfig.logBtnClickListener != null) {
            themeConfig.logBtnClickListener.onLoginClickStart(activity, new JSONObject());
        }
        JSONObject json;
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            json = result("102203", "appId or appKey missing");
        } else {
            json = result("103000", "success");
            put(json, "token", token(appId + ":" + appKey + ":" + System.currentTimeMillis()));
        }
        if (themeConfig != null && themeConfig.logBtnClickListener != null) {
            themeConfig.logBtnClickListener.onLoginClickComplete(activity, json);
        }
        tokenListener.onGetTokenComplete(requestCode, json);
    }

    /** The user left the auth page. */
    public void onCancel() {
        authActivity = null;
        tokenListener.onGetTokenComplete(requestCode, result("200020", "user cancelled"));
    }

    private static JSONObject result(String code, String desc) {
        JSONObject json = new JSONObject();
        put(json, "resultCode", code);
        put(json, "resultDesc", desc);
        return json;
    }

    private static void put(JSONObject json, String name, String value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In this stub the token is a local SHA-256 hash of the app id, key and time behind a fixed
     * prefix, whereas the SDK obtains its token from the operator's service.
     */
    private static String token(String seed) {
        try {
            StringBuilder sb = new StringBuilder("STsid");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
