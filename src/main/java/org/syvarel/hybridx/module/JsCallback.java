/*
 * Binds an activity, a WebView and a JavaScript function name so a native module can answer the
 * page later.
 */
package org.syvarel.hybridx.module;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

public class JsCallback {
    private Activity activity;
    private WebView webView;
    private String callbackId;

    public JsCallback(Activity activity, WebView webView, String cb) {
        this.activity = activity;
        this.webView = webView;
        this.callbackId = cb;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Posts the call to the WebView's queue; with no WebView or no name, nothing is sent.
     */
    public void sendResult(final boolean success, final String result) {
        if (webView == null || callbackId == null || callbackId.isEmpty()) {
            return;
        }
        webView.post(() -> evaluateResult(success, result));
    }

    private void evaluateResult(boolean success, String result) {
        // result becomes a quoted string, with null turned into the text "null"; the function
        // stays defined, so repeated results still reach it.
        String js = String.format("javascript:(function(){if(typeof %s ==='function'){%s(%b,%s);}})();", callbackId, callbackId, success, JSONObject.quote(String.valueOf(result)));
        webView.evaluateJavascript(js, null);
    }
}
