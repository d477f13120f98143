/*
 * Connects a page's JavaScript to native code through two static registries filled at app start.
 * Handler factories are turned into handlers once per bridge, in the constructor. Plug-in
 * suppliers are turned into plug-ins per bridge, on the first call to each. JavascriptInterface
 * methods run on a background thread: page actions and plug-in calls are posted to the WebView's
 * thread, while handler actions and synchronous calls run on the calling thread.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.bridge.HandlerBase;
import org.syvarel.hybridx.module.JsCallback;
import org.syvarel.hybridx.module.NativeModule;

/**
 * The object the page's JavaScript gets as {@link #NAME}: it routes a module name, an action and a
 * params JSON to the bridge handler of that name. The module "page" is the page's own: open, back,
 * setFullScreen, event and (synchronously) getParams.
 */
public class HybridBridge {
    public static final String NAME = "hybridx";

    /**
     * What the handlers ask of the page's host.
     */
    public interface HostCallback {
        void onLoadingShow();

        void onLoadingHide();

        void onTopBarShow(boolean animate);

        void onTopBarHide(boolean animate);

        void onTopBarSetTitle(String title, String subTitle);

        void onTopBarSetTitleTabs(JSONArray tabs, int selected);

        void onTopBarSetTitleOptions(JSONArray options, int selected);

        void onTopBarSetBackgroundColor(String color);

        void onTopBarSetForegroundStyle(String style);

        void onTopBarMenuChanged();

        void onPageBack();

        void onPageSetFullScreen(boolean fullScreen);

        void onPageEvent(String name, String data);

        String getPageParams();
    }

    /**
     * Creates a handler for one page.
     */
    public interface HandlerFactory {
        HandlerBase create(Activity activity, WebView webView, HostCallback callback);
    }

    /**
     * The LinkedHashMap keeps registration order, so every bridge creates its handlers in the
     * order the app registered them.
     */
    private static final Map<String, HandlerFactory> FACTORIES = new LinkedHashMap<>();

    private final Activity activity;
    private final WebView webView;
    private final HostCallback hostCallback;
    private final Map<String, HandlerBase> handlers = new HashMap<>();
    /**
     * This map is shared by all bridges; FmHybridActivity fills it in its static initializer,
     * before any of its pages exist.
     */
    private static final Map<String, Supplier<NativeModule>> MODULES = new HashMap<>();
    /**
     * Holds this page's plug-in instances. It is filled and used only inside tasks posted to the
     * WebView, and emptied by destroy.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    /**
     * Registers the handler that serves a module name; the app does this once at its start.
     */
    public static void registerHandler(String module, HandlerFactory factory) {
        FACTORIES.put(module, factory);
    }

    /**
     * Registers a native plug-in under the name the page calls it by; each page gets its own.
     */
    public static void registerModule(String name, Supplier<NativeModule> factory) {
        MODULES.put(name, factory);
    }

    public HybridBridge(Activity activity, WebView webView, HostCallback hostCallback) {
        this.activity = activity;
        this.webView = webView;
        this.hostCallback = hostCallback;
        // Only factories registered before this constructor runs get a handler here; a later
        // registration reaches only bridges built afterwards.
        for (Map.Entry<String, HandlerFactory> entry : FACTORIES.entrySet()) {
            handlers.put(entry.getKey(), entry.getValue().create(activity, webView, hostCallback));
        }
    }

    public HandlerBase getHandler(String module) {
        return handlers.get(module);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (HandlerBase handler : handlers.values()) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @JavascriptInterface
    public void call(String module, String action, String params) {
        Log.d("HybridBridge", "call " + module + "." + action);
        // Null, empty or malformed params reach the handler as null rather than failing the call.
        JSONObject json = parse(params);
        if ("page".equals(module)) {
            // Page actions start activities and call the host, so they run on the WebView's
            // thread.
            webView.post(() -> handlePage(action, json));
            return;
        }
        HandlerBase handler = handlers.get(module);
        // A module with no registered handler is ignored without a trace beyond the debug log.
        if (handler != null) {
            handler.handleAction(action, json);
        }
    }

    /**
     * A plug-in's call: the answer goes to the page's function named callback.
     */
    @JavascriptInterface
    public void call(String module, String action, String params, String callback) {
        Supplier<NativeModule> factory = MODULES.get(module);
        if (factory != null) {
            // computeIfAbsent runs inside the posted task, so each plug-in is created at most once
            // per bridge. Each call gets a new JsCallback carrying the page function's name for
            // the answer.
            webView.post(() -> modules.computeIfAbsent(module, name -> factory.get())
                    .execute(new JsCallback(activity, webView, callback), action, params));
        }
    }

    /**
     * The page goes: its plug-ins are let go.
     */
    public void destroy() {
        for (NativeModule module : modules.values()) {
            module.destroy();
        }
        modules.clear();
    }

    @JavascriptInterface
    public String callSync(String module, String action, String params) {
        if ("page".equals(module)) {
            // For "page" only getParams answers; any other page action returns null. Other modules
            // go to their handler's invoke, and an unknown module also returns null.
            return "getParams".equals(action) ? hostCallback.getPageParams() : null;
        }
        HandlerBase handler = handlers.get(module);
        return handler == null ? null : handler.invoke(action, parse(params));
    }

    private void handlePage(String action, JSONObject params) {
        // open starts a new instance of this same activity class with extras uri, options
        // (defaulting to "{}") and, when present, params as text. For example,
        // {"uri":"a","params":{"k":1}} gives uri "a", options "{}" and params "{"k":1}".
        if ("open".equals(action) && params != null) {
            Intent intent = new Intent(activity, activity.getClass());
            intent.putExtra("uri", params.optString("uri"));
            JSONObject options = params.optJSONObject("options");
            intent.putExtra("options", options == null ? "{}" : options.toString());
            Object pageParams = params.opt("params");
            if (pageParams != null) {
                intent.putExtra("params", pageParams.toString());
            }
            activity.startActivity(intent);
        } else if ("back".equals(action)) {
            hostCallback.onPageBack();
        } else if ("setFullScreen".equals(action) && params != null) {
            hostCallback.onPageSetFullScreen(params.optBoolean("fullScreen"));
        } else if ("event".equals(action) && params != null) {
            hostCallback.onPageEvent(params.optString("name"), params.optString("data"));
        }
    }

    private static JSONObject parse(String params) {
        // Null or empty text gives null without parsing; text that is not a JSON object is logged
        // and also gives null.
        if (params == null || params.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            Log.w("HybridBridge", "bad params: " + params);
            return null;
        }
    }
}
