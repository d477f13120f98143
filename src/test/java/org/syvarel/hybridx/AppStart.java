package org.syvarel.hybridx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the README runs it: the host (Robolectric here) launches the launcher
 * activity as Android would, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Starts the activity that the launcher intent resolves to. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static WebView pageWebView(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    /**
     * Runs the main looper until the page's last evaluated script holds text (at most the given
     * seconds), and returns that script.
     */
    public static String awaitScript(WebView webView, String text, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 40 && !String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        org.junit.Assert.assertTrue(js, String.valueOf(js).contains(text));
        return js;
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        WebView webView = pageWebView(activity);
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("top bar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                + (((AppCompatActivity) activity).getSupportActionBar().isShowing() ? " (shown)" : " (hidden)"));
        System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge: window." + HybridBridge.NAME + " = "
                + shadowOf(webView).getJavascriptInterface(HybridBridge.NAME));
        // The colours come only from the launcher's meta-data: the status bar gets #1E88E5 darkened
        // by a fifth, the page #FFFFFF.
        org.junit.Assert.assertEquals(0xFF186DB8, activity.getWindow().getStatusBarColor());
        org.junit.Assert.assertEquals(0xFFFFFFFF, shadowOf(webView).getBackgroundColor());
    }
}
