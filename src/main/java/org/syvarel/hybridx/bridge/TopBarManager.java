/*
 * Applies web-page requests to the native top bar: show or hide it, titles, title tabs, title
 * options, menu items, background colour and foreground style. handleAction reads the parameters,
 * and each post method queues a call on the WebView's UI thread that passes the values on to the
 * host callback when one is set. Menu items work differently: the raw JSON string is stored in
 * menuItems and the host is only told that the menu changed. When the host later passes a Menu to
 * addMenuItems, that method parses the stored string and builds the items.
 */
package org.syvarel.hybridx.bridge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.AttrIds;
import org.syvarel.hybridx.HybridBridge;
import org.syvarel.hybridx.ui.FontManager;
import org.syvarel.hybridx.ui.IconDrawable;

/**
 * 原生组件 - 顶部导航条操作管理
 */
public class TopBarManager extends HandlerBase {

    /**
     * JSON array text from the last setMenuItems request. handleAction writes it on the calling
     * thread, and addMenuItems only reads it.
     */
    private String menuItems = null;

    public TopBarManager(Activity activity, WebView webView, HybridBridge.HostCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public void handleAction(String action, JSONObject params){
        // Null params discard every action, including show and hide, which would need nothing but
        // the animated flag.
        if (params == null) {
            return;
        }
        if ("show".equals(action)) {
            // A missing animated flag reads as false.
            boolean animated = params.optBoolean("animated");
            postShow(animated);
        }
        else if ("hide".equals(action)) {
            boolean animated = params.optBoolean("animated");
            postHide(animated);
        }
        else if ("setTitle".equals(action)) {
            String title = params.optString("title");
            postSetTitle(title);
        }
        else if ("setTitles".equals(action)) {
            String title = params.optString("title");
            // optString returns an empty string when subTitle is missing, so the host gets ""
            // here, whereas setTitle passes a null subtitle.
            String subTitle = params.optString("subTitle");
            postSetTitles(title, subTitle);
        }
        else if ("setTitleTabs".equals(action)) {
            JSONArray tabs = params.optJSONArray("tabs");
            // A missing index defaults to 0, the first tab or option.
            int index = params.optInt("index", 0);
            postSetTitleTabs(tabs, index);
        }
        else if ("setTitleOptions".equals(action)) {
            JSONArray options = params.optJSONArray("options");
            int index = params.optInt("index", 0);
            postSetTitleOptions(options, index);
        }
        else if ("setMenuItems".equals(action)) {
            String menuItems = params.optString("items");
            postMenuItems(menuItems);
        }
        else if ("setBackgroundColor".equals(action)) {
            String color = params.optString("color");
            postBackgroundColor(color);
        }
        else if ("setForegroundStyle".equals(action)) {
            String style = params.optString("style");
            postForegroundStyle(style);
        }
    }

    private void postShow(boolean animated) {
        if (webView != null) {
            webView.post(
                    () -> showTopBar(animated)
            );
        }
    }

    private void postHide(boolean animated) {
        if (webView != null) {
            webView.post(
                    () -> hideTopBar(animated)
            );
        }
    }

    /**
     * A single-title request reuses the two-title host call with a null subtitle.
     */
    private void setTopBarTitle(String title) {
        if (hostCallback != null) {
            hostCallback.onTopBarSetTitle(title, null);
        }
    }

    private void setTopBarTitles(String title, String subTitle) {
        if (hostCallback != null) {
            hostCallback.onTopBarSetTitle(title, subTitle);
        }
    }

    private void setTopBarTitleTabs(JSONArray tabs, int index) {
        if (hostCallback != null) {
            hostCallback.onTopBarSetTitleTabs(tabs, index);
        }
    }

    private void setTopBarTitleOptions(JSONArray options, int index) {
        if (hostCallback != null) {
            hostCallback.onTopBarSetTitleOptions(options, index);
        }
    }

    private void setTopBarBackgroundColor(String color) {
        if (hostCallback != null) {
            hostCallback.onTopBarSetBackgroundColor(color);
        }
    }

    private void setTopBarForegroundStyle(String style) {
        if (hostCallback != null) {
            hostCallback.onTopBarSetForegroundStyle(style);
        }
    }

    private void showTopBar(boolean animated) {
        if (hostCallback != null) {
            hostCallback.onTopBarShow(animated);
        }
    }

    private void hideTopBar(boolean animated) {
        if (hostCallback != null) {
            hostCallback.onTopBarHide(animated);
        }
    }

    private void notifyMenuItems() {
        if (hostCallback != null) {
            hostCallback.onTopBarMenuChanged();
        }
    }

    private void postSetTitle(String title) {
        if (webView != null) {
            webView.post(
                    () -> setTopBarTitle(title)
            );
        }
    }

    private void postSetTitles(String title, String subTitle) {
        if (webView != null) {
            webView.post(
                    () -> setTopBarTitles(title, subTitle)
            );
        }
    }

    private void postSetTitleTabs(JSONArray tabs, int index) {
        if (webView != null) {
            webView.post(
                    () -> setTopBarTitleTabs(tabs, index)
            );
        }
    }

    private void postSetTitleOptions(JSONArray options, int index) {
        if (webView != null) {
            webView.post(
                    () -> setTopBarTitleOptions(options, index)
            );
        }
    }

    private void postBackgroundColor(String color) {
        if (webView != null) {
            webView.post(
                    () -> setTopBarBackgroundColor(color)
            );
        }
    }

    private void postForegroundStyle(String style) {
        if (webView != null) {
            webView.post(
                    () -> setTopBarForegroundStyle(style)
            );
        }
    }

    private void postMenuItems(String menuItems) {
        if (webView != null) {
            // Stored before posting, so the value is already in place when the host reacts to
            // onTopBarMenuChanged and calls addMenuItems. Without a WebView, neither the store nor
            // the notice happens.
            this.menuItems = menuItems;
            webView.post(
                    () -> notifyMenuItems()
            );
        }
    }

    @Override
    public String invoke(String action, JSONObject params) {
        // No synchronous results; every top-bar action goes through handleAction.
        return null;
    }

    /**
     * Adds one MenuItem per JSON entry. Each entry has id, mode, content (title), icon (hex code
     * point), color and name (font family). Mode 1 shows the item in the bar and any other mode
     * puts it in the overflow. A JSON error or an icon that is no code point stops at the failing
     * entry, and items added before it stay in the menu.
     */
    public void addMenuItems(Menu menu) {
        // With no stored JSON, for example before any setMenuItems or after one with items
        // missing, which optString turns into "", no items are added.
        if (activity == null || menu == null || menuItems == null || menuItems.isEmpty()) {
            return;
        }
        try {
            JSONArray itemArray = new JSONArray(menuItems);
            int itemSize = itemArray.length();
            for (int i = 0; i < itemSize; i++) {
                JSONObject item = itemArray.getJSONObject(i);
                if (item != null) {
                    int id = item.optInt("id");
                    // A missing id becomes 0 and a missing mode becomes 1, so by default items
                    // show in the bar.
                    int mode = item.optInt("mode", 1);
                    String content = item.optString("content");
                    String iconText = item.optString("icon");
                    String colorText = item.optString("color");
                    String iconFont = item.optString("name");
                    MenuItem menuItem = menu.add(Menu.NONE, id, Menu.NONE, content);
                    int textColor;
                    // An empty colour uses the theme's defaultIconColor attribute, resolved to its
                    // colour resource.
                    if (colorText.isEmpty()) {
                        TypedValue typedValue = new TypedValue();
                        activity.getTheme().resolveAttribute(AttrIds.defaultIconColor, typedValue, true);
                        textColor = activity.getResources().getColor(typedValue.resourceId);
                    }
                    else {
                        try {
                            textColor = Color.parseColor(colorText);
                        }
                        catch (Exception ignored) {
                            // An unparseable colour string falls back to 0, which is fully
                            // transparent, and a warning is logged.
                            textColor = 0;
                            Log.w("TopBarManager", "Invalid Color Value: " + colorText);
                        }
                    }
                    if (mode == 1) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        if (iconText.isEmpty()) {
                            // A bar item without an icon shows its title, coloured by a span over
                            // the whole text. An empty content gives an empty span range.
                            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                            ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
                            ssb.setSpan(fcs, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            menuItem.setTitle(ssb);
                        }
                    }
                    else {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                    if (!iconText.isEmpty()) {
                        if (iconFont.isEmpty()) {
                            // An icon without a font name uses the font registered as "iconfont".
                            // If FontManager has no typeface for the name, the item keeps its text
                            // title.
                            iconFont = "iconfont";
                        }
                        Typeface typeface = FontManager.getInstance().getTypeface(iconFont);
                        if (typeface != null) {
                            // The icon text is a hex code point; for example "e601" parses to
                            // 0xE601 and becomes a one-character string drawn in the icon font.
                            String iconName = new String(Character.toChars(Integer.parseInt(iconText, 16)));
                            IconDrawable iconDrawable = new IconDrawable(activity);
                            // The icon is drawn as 22dip centred text in the same colour as the
                            // title.
                            iconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                            iconDrawable.setColor(textColor);
                            iconDrawable.setAlignment(Layout.Alignment.ALIGN_CENTER);
                            iconDrawable.setTypeface(typeface);
                            iconDrawable.setText(iconName);
                            menuItem.setIcon(iconDrawable);
                        }
                    }
                }
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // Only the error is logged; addMenuItems does not rethrow.
            Log.e("TopBarManager", Log.getStackTraceString(e));
        }
    }
}
