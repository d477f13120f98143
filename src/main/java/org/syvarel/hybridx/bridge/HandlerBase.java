package org.syvarel.hybridx.bridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridBridge;

/**
 * A bridge handler: the page names it as a module and calls its actions with a JSON params object.
 */
public abstract class HandlerBase {
    protected final Activity activity;
    protected final WebView webView;
    protected final HybridBridge.HostCallback hostCallback;

    public HandlerBase(Activity activity, WebView webView, HybridBridge.HostCallback hostCallback) {
        this.activity = activity;
        this.webView = webView;
        this.hostCallback = hostCallback;
    }

    /**
     * An action that answers later, through a JS callback.
     */
    public abstract void handleAction(String action, JSONObject params);

    /**
     * An action that answers at once: the result goes back to the page as the call's return value.
     */
    public abstract String invoke(String action, JSONObject params);

    /**
     * A result of an activity that this page's host started; handlers that start one override it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
