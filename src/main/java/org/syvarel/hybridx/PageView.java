/*
 * Wraps a WebView, configured for JavaScript, DOM storage and file access, in a pull-down refresh
 * layout, with a centred busy spinner over both. An activity calls setPageHost to expose a new
 * HybridBridge to the page under HybridBridge.NAME, then setListener, setPageUri and
 * setPageParams, then loadPage. Bridge handlers call back through HostCallback and are passed up
 * to the listener. Each call is dropped while no listener is set. The host's lifecycle, menu and
 * result calls go down to the WebView and reach the page as events. destroy detaches the bridge
 * and listener and destroys the WebView, so the view cannot be used afterwards.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.bridge.HandlerBase;
import org.syvarel.hybridx.bridge.TopBarManager;

/**
 * Holds the page's WebView (inside a pull-down refresh layout) and a busy indicator. It is the
 * bridge handlers' host: their calls go on to the {@link PageListener}; host events go to the page
 * as calls of the JS function {@link #EVENT_FUNCTION}(name, data).
 */
public class PageView extends FrameLayout implements HybridBridge.HostCallback {
    /**
     * The page defines a global function by this name. sendHostEvent checks its type first, so a
     * page without it ignores every event.
     */
    public static final String EVENT_FUNCTION = "hybridxEvent";
    static final String ASSET_ROOT = "file:///android_asset/www/";

    /**
     * What the page asks of the activity that hosts it.
     */
    public interface PageListener {
        void onPageBack();

        void onPageEvent(String name, String data);

        void onPageSetFullScreen(boolean fullScreen);

        void onTopBarHide(boolean animate);

        void onTopBarShow(boolean animate);

        /**
         * Sent when the bridge reports onTopBarMenuChanged. The host rebuilds its menu, which
         * reaches onPrepareMenu.
         */
        void onTopBarMenuInvalidate();

        void onTopBarSetBackgroundColor(String color);

        void onTopBarSetForegroundStyle(String style);

        void onTopBarSetTitle(String title, String subTitle);

        /**
         * selected is passed through unchanged. A later choice by the user comes back to the page
         * as the onTitleOptionSelected event.
         */
        void onTopBarSetTitleOptions(JSONArray options, int selected);

        void onTopBarSetTitleTabs(JSONArray tabs, int selected);
    }

    private final WebView webView;
    private final SwipeRefreshLayout refreshLayout;
    private final ProgressBar loadingView;
    /**
     * Null until setPageHost, replaced on each later call and null again after destroy. Menu,
     * result and destroy calls check it.
     */
    private HybridBridge bridge;
    private PageListener listener;
    private String pageUri;
    private String pageParams;
    /**
     * Read by the scroll listener on every scroll change. It stays false until
     * setPageLoadMoreEnabled(true).
     */
    private boolean loadMoreEnabled;

    @SuppressLint("SetJavaScriptEnabled")
    public PageView(Context context) {
        super(context);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        // The load-more event fires on a downward scroll step (y greater than oldY) that ends
        // where the WebView can no longer scroll down.
        webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (loadMoreEnabled && y > oldY && !webView.canScrollVertically(1)) {
                sendHostEvent("onPageLoadMore", null);
            }
        });

        refreshLayout = new SwipeRefreshLayout(context);
        // Pull-to-refresh stays off until setPageRefreshEnabled turns it on.
        refreshLayout.setEnabled(false);
        // A pull reloads the page and clears the spinner at once, without waiting for the reload
        // to finish.
        refreshLayout.setOnRefreshListener(() -> {
            webView.reload();
            refreshLayout.setRefreshing(false);
        });
        refreshLayout.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        loadingView = new ProgressBar(context);
        loadingView.setVisibility(View.GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The old interface is removed before the new bridge is added, so the page reaches only
     * handlers bound to the new activity. WebView makes injected objects visible from the next
     * page load on, so this call goes before loadPage.
     */
    public void setPageHost(Activity activity) {
        if (bridge != null) {
            webView.removeJavascriptInterface(HybridBridge.NAME);
        }
        bridge = new HybridBridge(activity, webView, this);
        webView.addJavascriptInterface(bridge, HybridBridge.NAME);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    public void setPageUri(String uri) {
        this.pageUri = uri;
    }

    public void setPageParams(String params) {
        this.pageParams = params;
    }

    public void setPageBackgroundColor(int color) {
        // Colour 0 (fully transparent) counts as "not set" and leaves both backgrounds as they
        // are.
        if (color != 0) {
            webView.setBackgroundColor(color);
            setBackgroundColor(color);
        }
    }

    public void setPageRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    public void setPageLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    public void setPageZoomDisabled(boolean disabled) {
        // Passing false turns zoom and pinch controls on, but the on-screen zoom buttons stay
        // hidden either way.
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(!disabled);
        settings.setBuiltInZoomControls(!disabled);
        settings.setDisplayZoomControls(false);
    }

    public void setPageScrollBarVisibility(String visibility) {
        // Only "hidden", in any case, hides the bars. A null or any other value shows both.
        boolean visible = !"hidden".equalsIgnoreCase(visibility);
        webView.setVerticalScrollBarEnabled(visible);
        webView.setHorizontalScrollBarEnabled(visible);
    }

    /**
     * A uri with a scheme loads as it is; a bare path is a local page of the app: from the H5
     * update in files/hybridx/www when that holds it, else from the app's assets.
     */
    public void loadPage() {
        if (pageUri == null || pageUri.isEmpty()) {
            return;
        }
        File www = new File(getContext().getFilesDir(), "hybridx" + File.separator + "www");
        String root = new File(www, pageUri).isFile() ? Uri.fromFile(www) + "/" : ASSET_ROOT;
        webView.loadUrl(pageUri.contains("://") ? pageUri : root + pageUri);
    }

    public void sendHostEvent(String name, Object data) {
        // The name and any data are JSON-quoted into string literals. Non-null data goes through
        // String.valueOf, so orientation 2 reaches the page as "2" and "onHostActivityResult"
        // carries text such as "2101,-1". Null data becomes JS null.
        String js = String.format("javascript:(function(){if(typeof %s==='function'){%s(%s,%s);}})();",
                EVENT_FUNCTION, EVENT_FUNCTION, JSONObject.quote(name), data == null ? "null" : JSONObject.quote(String.valueOf(data)));
        // WebView calls must run on the WebView's own thread, so callers of sendHostEvent need to
        // be on it.
        webView.evaluateJavascript(js, null);
    }

    /**
     * WebView history first; at its start the page's host goes back.
     */
    public void onHostBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (listener != null) {
            listener.onPageBack();
        }
    }

    public void onHostResume() {
        // The WebView resumes before the event is sent, so the page handles it with its timers
        // running again.
        webView.onResume();
        sendHostEvent("onHostResume", null);
    }

    public void onHostPause() {
        // On pause the order is reversed: the event is sent while the WebView still runs.
        sendHostEvent("onHostPause", null);
        webView.onPause();
    }

    public void onHostStop() {
        sendHostEvent("onHostStop", null);
    }

    public void onHostFinishing() {
        sendHostEvent("onHostFinishing", null);
    }

    public void onHostOrientationChanged(int orientation) {
        sendHostEvent("onHostOrientationChanged", orientation);
    }

    public void onHostActivityResult(int requestCode, int resultCode, Intent data) {
        // Handlers such as MediaBridge get the result first. The page then gets only the two codes
        // joined by a comma.
        if (bridge != null) {
            bridge.onActivityResult(requestCode, resultCode, data);
        }
        sendHostEvent("onHostActivityResult", requestCode + "," + resultCode);
    }

    public void onHostPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only requestCode reaches the page. The permission names and grant results are not sent.
        sendHostEvent("onHostPermissionsResult", requestCode);
    }

    public void onMenuItemSelected(int itemId) {
        sendHostEvent("onMenuItemSelected", itemId);
    }

    public void onTitleTabSelected(int position) {
        sendHostEvent("onTitleTabSelected", position);
    }

    public void onTitleOptionSelected(int position) {
        sendHostEvent("onTitleOptionSelected", position);
    }

    public void onPrepareMenu(Menu menu) {
        // Menu items come only from a "topbar" handler that is a TopBarManager. Otherwise the menu
        // is left as it is.
        HandlerBase topBar = bridge == null ? null : bridge.getHandler("topbar");
        if (topBar instanceof TopBarManager) {
            ((TopBarManager) topBar).addMenuItems(menu);
        }
    }

    /**
     * Frees the WebView and what the page started.
     */
    public void destroy() {
        // The interface is removed and the bridge destroyed before the WebView goes, so no page
        // call reaches a handler of a dead page. The WebView is taken out of its parent before it
        // is destroyed.
        webView.removeJavascriptInterface(HybridBridge.NAME);
        if (bridge != null) {
            bridge.destroy();
        }
        bridge = null;
        listener = null;
        refreshLayout.removeView(webView);
        webView.destroy();
    }

    @Override
    public void onLoadingShow() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingHide() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onTopBarShow(boolean animate) {
        // Top-bar calls from the page are dropped before setListener and after destroy.
        if (listener != null) listener.onTopBarShow(animate);
    }

    @Override
    public void onTopBarHide(boolean animate) {
        if (listener != null) listener.onTopBarHide(animate);
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        if (listener != null) listener.onTopBarSetTitle(title, subTitle);
    }

    @Override
    public void onTopBarSetTitleTabs(JSONArray tabs, int selected) {
        if (listener != null) listener.onTopBarSetTitleTabs(tabs, selected);
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray options, int selected) {
        if (listener != null) listener.onTopBarSetTitleOptions(options, selected);
    }

    @Override
    public void onTopBarSetBackgroundColor(String color) {
        if (listener != null) listener.onTopBarSetBackgroundColor(color);
    }

    @Override
    public void onTopBarSetForegroundStyle(String style) {
        if (listener != null) listener.onTopBarSetForegroundStyle(style);
    }

    @Override
    public void onTopBarMenuChanged() {
        // The bridge's "menu changed" is passed on under the listener's name
        // onTopBarMenuInvalidate.
        if (listener != null) listener.onTopBarMenuInvalidate();
    }

    @Override
    public void onPageBack() {
        if (listener != null) listener.onPageBack();
    }

    @Override
    public void onPageSetFullScreen(boolean fullScreen) {
        if (listener != null) listener.onPageSetFullScreen(fullScreen);
    }

    @Override
    public void onPageEvent(String name, String data) {
        if (listener != null) listener.onPageEvent(name, data);
    }

    @Override
    public String getPageParams() {
        // Returns what setPageParams stored, or null when it was never called. Handlers read it
        // through HostCallback.
        return pageParams;
    }
}
