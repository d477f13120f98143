/*
 * Answers the page's "check" command by asking the UpdateManager singleton for an update, then
 * calls the named JavaScript function with the result flag and the current and latest versions as
 * JSON object literals. The function is set to undefined after that single call.
 */
package org.syvarel.hybridx.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridBridge;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.Package;
import org.syvarel.hybridx.update.model.Release;
import org.syvarel.hybridx.update.model.Version;

public class UpdateBridge extends HandlerBase {

    public UpdateBridge(Activity activity, WebView webView, HybridBridge.HostCallback callbackHandler) {
        super(activity, webView, callbackHandler);
    }

    @Override
    public void handleAction(String cmd, JSONObject param) {
        // Without parameters there is no callback name, so nothing runs.
        if (param == null)
            return;
        if ("check".equals(cmd)) {
            // Each check answers its own callback, even when another check starts before it ends.
            String callbackId = param.optString("callback");
            UpdateManager.getInstance().checkUpdate((result, current, latest) -> notifyResult(callbackId, result, current, latest));
        }
    }

    @Override
    public String invoke(String cmd, JSONObject param) {
        return null;
    }

    private void evaluateScript(String js) {
        if (webView != null) {
            webView.evaluateJavascript(js, null);
        }
    }

    private void notifyResult(final String callbackId, final boolean result, final Version current, final Version latest) {
        // A missing or empty callback name means no script is built.
        if (webView != null && callbackId != null && !callbackId.isEmpty()) {
            String currStr = versionToJson(current);
            String latestStr = versionToJson(latest);
            // %b prints true or false, and each version slot holds JSON object text or the literal
            // null, so the page receives objects directly.
            String js = String.format("javascript:(function(){if(typeof %s ==='function'){%s(%b,%s,%s);%s=undefined;}})();",
                    callbackId, callbackId, result, currStr, latestStr, callbackId);
            // evaluateScript checks the WebView again because it runs later from the queue.
            webView.post(() -> evaluateScript(js));
        }
    }

    /**
     * Copies the version's fields and adds release and its pkg only when they are present; on a
     * JSONException, the fields put so far are still returned.
     */
    private String versionToJson(Version version) {
        if (version == null) {
            // This is the JavaScript literal null, so the callback's argument is null rather than
            // a string.
            return "null";
        }

        JSONObject data = new JSONObject();
        try {
            data.put("id", version.getId());
            data.put("name", version.getName());
            data.put("desc", version.getDesc());
            data.put("mode", version.getMode());
            data.put("type", version.getType());
            data.put("mainCode", version.getMainCode());
            data.put("subCode", version.getSubCode());
            Release release = version.getRelease();
            if (release != null) {
                JSONObject jRelease = new JSONObject();
                jRelease.put("id", release.getId());
                jRelease.put("backlog", release.getBacklog());
                Package pkg = release.getPackage();
                if (pkg != null) {
                    JSONObject jPkg = new JSONObject();
                    jPkg.put("id", pkg.getId());
                    jPkg.put("name", pkg.getName());
                    jPkg.put("size", pkg.getSize());
                    jRelease.put("pkg", jPkg);
                }
                data.put("release", jRelease);
            }
        } catch (JSONException e) {
            Log.e("UpdateManager", e.getMessage(), e);
        }
        return data.toString();
    }
}
