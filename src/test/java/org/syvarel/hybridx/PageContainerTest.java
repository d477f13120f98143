/*
 * Robolectric tests of the hybrid page host: what it loads, its options, navigation, dialogs, top
 * bar and menu. Pages are started either through AppStart's launcher or by building
 * FmHybridActivity from an intent with uri, options and params extras. Bridge calls go through
 * call, which runs the main looper and returns the last evaluated script. Outcomes are checked on
 * the views, the dialogs, the window's system UI flags, and the page callbacks found in that
 * script.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.talsaza.femas.common.activity.FmHybridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenu;
import org.syvarel.hybridx.ui.IconDrawable;
import org.syvarel.hybridx.utils.ColorParser;
import org.syvarel.hybridx.views.DropDownView;
import org.syvarel.hybridx.views.TabsView;

/**
 * The activity and webView fields are shared by the helpers, so every test sets them first, either
 * through start or by building the activity directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PageContainerTest {
    static {
        // Robolectric's own spinner selection fires before any item view exists.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private HybridActivity activity;
    private WebView webView;

    /**
     * Launches the launcher activity, keeps it and its page WebView, and returns the bridge the
     * page exposes.
     */
    private HybridBridge start() throws Exception {
        activity = (HybridActivity) AppStart.launch();
        webView = AppStart.pageWebView(activity);
        return (HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME);
    }

    /**
     * Idling runs work the bridge posts to the main thread. The returned script can be one from an
     * earlier call if this call evaluates nothing.
     */
    private String call(HybridBridge bridge, String module, String action, String params) {
        bridge.call(module, action, params);
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Idles after the click so script the dialog's listener posts has run before the caller checks
     * it.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startLoadsTheMainPageWithMetaDataOptions() throws Exception {
        // With no extras, the host loads the bundled index page and takes the top bar colour from
        // the launcher meta-data.
        start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        assertEquals(Color.parseColor("#1E88E5"), ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void intentOptionsComeBeforeMetaData() {
        // Each option in the extras differs from the meta-data, so each assertion below shows the
        // extras won.
        Intent intent = new Intent().putExtra("uri", "https://example.test/a.html")
                .putExtra("options", "{\"title\":\"A\",\"topBarVisibility\":\"hidden\",\"topBarBackgroundColor\":\"#FF0000\",\"topBarForegroundStyle\":\"dark\"}")
                .putExtra("params", "{\"k\":1}");
        // The explicit component makes the host see a normal launch intent for FmHybridActivity.
        intent.setClassName("com.talsaza.femas", FmHybridActivity.class.getName());
        activity = Robolectric.buildActivity(FmHybridActivity.class, intent).setup().get();
        webView = AppStart.pageWebView(activity);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("A", bar.getTitle());
        assertFalse(bar.isShowing());
        assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) ((Toolbar) activity.findViewById(IdRes.toolbar)).getBackground()).getColor());
        assertEquals("https://example.test/a.html", shadowOf(webView).getLastLoadedUrl());
        // The dark style chose the light AppCompat theme: its colorPrimary is the light top bar.
        android.util.TypedValue value = new android.util.TypedValue();
        // The "dark" foreground style picks the theme whose textColor resolves to
        // R.color.dark_title.
        activity.getTheme().resolveAttribute(AttrIds.textColor, value, true);
        assertEquals(R.color.dark_title, value.resourceId);
        HybridBridge bridge = (HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME);
        // The params extra is handed back to the page unchanged, as its original JSON text.
        assertEquals("{\"k\":1}", bridge.callSync("page", "getParams", null));
    }

    @Test
    public void landscapeKeepsTheBarsHiddenAndTranslucentTopBarColorsStart() {
        // Options with orientations 2 and a colour with alpha 0x80.
        Intent intent = new Intent().putExtra("options", "{\"orientations\":2,\"topBarBackgroundColor\":\"#801E88E5\"}");
        intent.setClassName("com.talsaza.femas", FmHybridActivity.class.getName());
        activity = Robolectric.buildActivity(FmHybridActivity.class, intent).setup().get();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the two hide flags are masked, so other system UI flags do not affect the check.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        webView = AppStart.pageWebView(activity);
        call((HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME), "topbar", "setBackgroundColor", "{\"color\":\"#8000FF00\"}");
        // A later bridge colour keeps its own alpha: #8000FF00 stays 0x8000FF00, not made opaque.
        assertEquals(0x8000FF00, ((android.graphics.drawable.ColorDrawable) ((Toolbar) activity.findViewById(IdRes.toolbar)).getBackground()).getColor());
    }

    @Test
    public void colorParserTreatsUnsetAndBadAsZero() {
        // Null, empty and unparsable input all give 0, while a six-digit colour gets full alpha
        // (#336699 gives 0xFF336699).
        assertEquals(0, ColorParser.parseColor(null));
        assertEquals(0, ColorParser.parseColor(""));
        assertEquals(0, ColorParser.parseColor("notacolor"));
        assertEquals(0xFF336699, ColorParser.parseColor("#336699"));
    }

    @Test
    public void pageOpensGoesBackAndAsksForFullScreen() throws Exception {
        HybridBridge bridge = start();
        // page.open does not load in place. It starts a new activity whose uri, options and params
        // extras carry the given values, with options and params as JSON text.
        call(bridge, "page", "open", "{\"uri\":\"second.html\",\"options\":{\"title\":\"Two\"},\"params\":{\"id\":7}}");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("second.html", next.getStringExtra("uri"));
        assertEquals("{\"title\":\"Two\"}", next.getStringExtra("options"));
        assertEquals("{\"id\":7}", next.getStringExtra("params"));

        call(bridge, "page", "setFullScreen", "{\"fullScreen\":true}");
        assertFalse(activity.getSupportActionBar().isShowing());
        call(bridge, "page", "setFullScreen", "{\"fullScreen\":false}");
        assertTrue(activity.getSupportActionBar().isShowing());

        // Pausing the host sends onHostPause to the page through hybridxEvent.
        activity.onPause();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("hybridxEvent(\"onHostPause\""));

        call(bridge, "page", "back", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyUsesWebViewHistoryFirst() throws Exception {
        start();
        // While the WebView can go back, the back key steps through its history once and leaves
        // the activity running.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // Once there is no history, the home item finishes the activity.
        MenuItem home = new org.robolectric.fakes.RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogsRunTheirCallbacks() throws Exception {
        HybridBridge bridge = start();
        call(bridge, "dialog", "toast", "{\"message\":\"hi\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        call(bridge, "dialog", "alert", "{\"message\":\"m\",\"callback\":\"onAlert\"}");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("m", shadowOf(alert).getMessage());
        // Even the negative button of an alert calls its callback, with no arguments.
        click(alert, DialogInterface.BUTTON_NEGATIVE);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onAlert();"));

        call(bridge, "dialog", "confirm", "{\"message\":\"sure?\",\"callback\":\"onConfirm\"}");
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onConfirm(true)"));

        call(bridge, "dialog", "choose", "{\"title\":\"t\",\"items\":[\"a\",\"b\"],\"callback\":\"onChoose\"}");
        // The callback gets the clicked item's index, here 1 for "b".
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onChoose(true,1)"));

        call(bridge, "dialog", "showLoading", "{}");
        // The loading bar is the second child of the PageView that is the WebView's grandparent,
        // so it depends on that view layout.
        PageView page = (PageView) webView.getParent().getParent();
        ProgressBar busy = (ProgressBar) page.getChildAt(1);
        assertEquals(View.VISIBLE, busy.getVisibility());
        call(bridge, "dialog", "hideLoading", "{}");
        assertEquals(View.GONE, busy.getVisibility());

        // Modal loading is a ProgressDialog, closed by hideModalLoading rather than by the page.
        call(bridge, "dialog", "showModalLoading", "{\"message\":\"wait\",\"cancelable\":true,\"callback\":\"onStop\"}");
        ProgressDialog modal = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(modal.isShowing());
        call(bridge, "dialog", "hideModalLoading", "{}");
        assertFalse(modal.isShowing());
        // Without a cancel button the back key does not dismiss the modal loading either.
        call(bridge, "dialog", "showModalLoading", "{\"message\":\"wait\",\"cancelable\":false}");
        assertFalse(shadowOf(ShadowAlertDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void promptTypesShowTheirInputs() throws Exception {
        HybridBridge bridge = start();
        // Type 1 shows promptInput filled with the given text. Its quote comes back escaped as \'
        // inside a single-quoted argument, and the second value is empty.
        call(bridge, "dialog", "prompt", "{\"type\":1,\"text\":\"it's\",\"callback\":\"onPrompt\"}");
        AlertDialog one = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("it's", ((EditText) one.findViewById(IdRes.promptInput)).getText().toString());
        click(one, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onPrompt(true,'it\\'s','')"));

        // Type 3 shows a second input as well. Its value is the third callback argument.
        call(bridge, "dialog", "prompt", "{\"type\":3,\"text\":\"user\",\"callback\":\"onLogin\"}");
        AlertDialog three = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) three.findViewById(IdRes.promptSecondInput)).setText("pw");
        click(three, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onLogin(true,'user','pw')"));

        // Type 2 uses promptSingleInput instead of promptInput. Cancelling reports false with no
        // values.
        call(bridge, "dialog", "prompt", "{\"type\":2,\"callback\":\"onCancel\"}");
        AlertDialog two = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(two.findViewById(IdRes.promptSingleInput));
        assertNull(two.findViewById(IdRes.promptInput));
        click(two, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onCancel(false)"));
    }

    @Test
    public void topBarFollowsThePage() throws Exception {
        HybridBridge bridge = start();
        ActionBar bar = activity.getSupportActionBar();
        call(bridge, "topbar", "setTitles", "{\"title\":\"T\",\"subTitle\":\"S\"}");
        assertEquals("T", bar.getTitle());
        assertEquals("S", bar.getSubtitle());

        call(bridge, "topbar", "hide", "{}");
        assertFalse(bar.isShowing());
        call(bridge, "topbar", "show", "{}");
        assertTrue(bar.isShowing());

        call(bridge, "topbar", "setBackgroundColor", "{\"color\":\"#00FF00\"}");
        assertEquals(Color.GREEN, ((android.graphics.drawable.ColorDrawable) ((Toolbar) activity.findViewById(IdRes.toolbar)).getBackground()).getColor());
        call(bridge, "topbar", "setForegroundStyle", "{\"style\":\"dark\"}");
        // The "dark" style sets the light status bar flag, so the status bar icons are drawn dark.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // Title tabs replace the title with a TabsView custom view, and a selected tab reaches the
        // page as the index in string form.
        call(bridge, "topbar", "setTitleTabs", "{\"tabs\":[\"a\",\"b\"],\"index\":0}");
        TabsView tabs = (TabsView) bar.getCustomView();
        tabs.selectTab(1);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"onTitleTabSelected\",\"1\""));

        call(bridge, "topbar", "setTitleOptions", "{\"options\":[\"x\",\"y\"],\"index\":0}");
        // Title options swap the custom view for a DropDownView.
        DropDownView options = (DropDownView) bar.getCustomView();
        options.setSelection(1);
        // Spinner selection is delivered through posted work, so the looper is advanced a second
        // before the script is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"onTitleOptionSelected\",\"1\""));
    }

    @Test
    public void menuItemsByModeAndIcon() throws Exception {
        HybridBridge bridge = start();
        // The items value is itself a JSON string holding the array, hence the double escaping.
        call(bridge, "topbar", "setMenuItems", "{\"items\":\"[{\\\"id\\\":5,\\\"mode\\\":1,\\\"content\\\":\\\"Save\\\"},"
                + "{\\\"id\\\":6,\\\"mode\\\":0,\\\"content\\\":\\\"More\\\"},"
                + "{\\\"id\\\":7,\\\"content\\\":\\\"Star\\\",\\\"icon\\\":\\\"2605\\\",\\\"color\\\":\\\"#FF0000\\\"},"
                + "{\\\"id\\\":8,\\\"content\\\":\\\"Odd\\\",\\\"icon\\\":\\\"2605\\\",\\\"name\\\":\\\"nosuchfont\\\"},"
                + "{\\\"id\\\":9,\\\"content\\\":\\\"Bad\\\",\\\"icon\\\":\\\"zz\\\"}]\"}");
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // The entry whose icon is no code point keeps its title and no icon.
        assertEquals(5, menu.size());
        // All five entries become menu items. Id 9's icon "zz" is no code point, so it gets none.
        assertNull(menu.findItem(9).getIcon());
        assertEquals("Save", menu.findItem(5).getTitle().toString());
        // Mode 1 gives a styled (Spanned) title, mode 0 a plain one.
        assertTrue(menu.findItem(5).getTitle() instanceof android.text.Spanned);
        assertFalse(menu.findItem(6).getTitle() instanceof android.text.Spanned);
        // A valid icon code with a colour becomes an IconDrawable. The same code with an unknown
        // font name gives no icon.
        assertTrue(menu.findItem(7).getIcon() instanceof IconDrawable);
        assertNull(menu.findItem(8).getIcon());

        // Selecting an item reports its id to the page as a string through onMenuItemSelected.
        activity.onOptionsItemSelected(menu.findItem(6));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"onMenuItemSelected\",\"6\""));
    }
}
