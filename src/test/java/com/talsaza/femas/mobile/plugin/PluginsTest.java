/*
 * Robolectric tests that drive native plug-ins through the page's JavaScript bridge and check what
 * reaches the page's callbacks. start resets two SDK singletons, fixes the device id, launches the
 * app and finds its page WebView. call invokes HybridBridge.call, and answer waits for the
 * evaluated script that calls the named callback and returns its argument text. The deepSupervise
 * tests cover permission status codes, device details and the collector chosen by the parameter.
 * The oneClickLogin tests step through the permission prompt, the sign-in screen and each branch
 * of the login callback.
 */
package com.talsaza.femas.mobile.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cmic.sso.sdk.activity.LoginAuthActivity;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.google.gson.Gson;
import com.talsaza.femas.common.manager.FmWidgetManager;
import com.talsaza.femas.deep.api.FemasDeepApi;
import com.talsaza.femas.mobile.bean.FmOneClickLoginResp;

import app.base.module.mobile.MobileStrings;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.AppStart;
import org.syvarel.hybridx.HybridBridge;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The tests grant or deny PHONE and LOCATION as whole groups to produce each permission
     * status.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_NUMBERS};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;
    private Activity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        // The singletons keep the first application they see; each test has its own.
        for (Class<?> type : new Class<?>[]{FemasDeepApi.class, AuthnHelper.class}) {
            // Both classes must declare a static field named instance, or getDeclaredField throws
            // and every test fails during setup.
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps the device id the same in every run.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        activity = AppStart.launch();
        webView = AppStart.pageWebView(activity);
    }

    private String call(String module, String action, String params, String callback) throws InterruptedException {
        ((HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME)).call(module, action, params, callback);
        return answer(callback);
    }

    /** The arguments the page's function was called with. */
    private String answer(String callback) throws InterruptedException {
        String js = AppStart.awaitScript(webView, callback + "(", 10);
        // The slice expects the script to contain callback( and to end the call with );}. For a
        // script containing onStatus(true,"0");} it yields true,"0".
        return js.substring(js.indexOf(callback + "(") + callback.length() + 1, js.lastIndexOf(");}"));
    }

    private static String text(String args) throws Exception {
        // The arguments are a success flag, a comma, then a JSON value. The tokenizer reads that
        // value, so true,"{...}" gives the JSON text inside the string, and the cast fails if the
        // second argument is not a JSON string.
        return (String) new JSONTokener(args.substring(args.indexOf(',') + 1)).nextValue();
    }

    @Test
    public void deviceDetailsFromThePage() throws Exception {
        shadowOf(app).grantPermissions(PHONE);
        shadowOf(app).grantPermissions(LOCATION);
        // Action 1002 reports the permission status as a quoted code, and with both groups granted
        // that code is "0".
        assertEquals("true,\"0\"", call("deepSupervise", "1002", "", "onStatus"));
        // Action 1001 only has to succeed here; its value is not checked.
        assertTrue(call("deepSupervise", "1001", "", "onMac").startsWith("true,"));

        // For these calls the parameter, not the action, chooses what is collected: 432 here, and
        // 111, UFX and 999 in the next test.
        String args = call("deepSupervise", "ignored", "432", "onDeep");
        assertTrue(args.startsWith("true,"));
        JSONObject deep = new JSONObject(text(args));
        assertTrue(deep.has("ip") && deep.has("mac"));
        assertEquals("apex-0", deep.getString("keyVersion"));
        assertEquals(0, deep.getInt("code"));
        // data is itself JSON text nested inside a string field of the outer object.
        assertTrue(new JSONObject(deep.getString("data")).has("model"));
    }

    @Test
    public void fundSourcePicksTheCollector() throws Exception {
        shadowOf(app).grantPermissions(PHONE);
        shadowOf(app).grantPermissions(LOCATION);
        JSONObject femas = new JSONObject(text(call("deepSupervise", "x", "111", "onFemas")));
        assertEquals("product", new JSONObject(femas.getString("data")).getString("env"));
        assertEquals(-1, femas.getInt("code"));

        JSONObject ufx = new JSONObject(text(call("deepSupervise", "x", "UFX", "onUfx")));
        assertEquals("1111", ufx.getString("keyVersion"));
        assertTrue(new JSONObject(ufx.getString("data")).has("screen"));

        // The CTP task answers later: a collection while it runs must not lose the plug-in's listener.
        ((HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME)).call("deepSupervise", "x", "999", "onCtp");
        // idleMainLooper runs the posted work first, so the gc below happens while the task is
        // still pending. answer then waits for the late callback.
        ShadowLooper.idleMainLooper();
        System.gc();
        JSONObject ctp = new JSONObject(text(answer("onCtp")));
        // The 999 answer carries Base64 text that starts with manufacturer=, rather than JSON, and
        // has no keyVersion.
        assertTrue(new String(Base64.decode(ctp.getString("data"), Base64.DEFAULT)).startsWith("manufacturer="));
        assertFalse(ctp.has("keyVersion"));
    }

    @Test
    public void permissionStatusAndThePrompt() throws Exception {
        // With nothing granted the status is "3", with location only it is "1", and with phone
        // only it is "2".
        assertEquals("false,\"3\"", call("deepSupervise", "1002", "", "onNone"));
        shadowOf(app).grantPermissions(LOCATION);
        assertEquals("false,\"1\"", call("deepSupervise", "1002", "", "onNoPhone"));
        shadowOf(app).denyPermissions(LOCATION);
        shadowOf(app).grantPermissions(PHONE);
        assertEquals("false,\"2\"", call("deepSupervise", "1002", "", "onNoLocation"));

        // A collection without permissions fails with noPermissions and then requests them with
        // request code 112.
        assertEquals("false,\"noPermissions\"", call("deepSupervise", "x", "432", "onDeep"));
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private Activity authPage() {
        // Idling the looper delivers the start of the sign-in activity before the test takes it
        // from the app's queue.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginAuthActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started activities by itself, so the recorded intent is built
        // into a live activity here.
        return Robolectric.buildActivity(LoginAuthActivity.class, intent).setup().get();
    }

    private static void tapLogin(Activity auth) {
        // The login button is taken to be the last child of the content view's first child, so a
        // change to that layout breaks the tap.
        ViewGroup root = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneClickLoginAfterThePermissionPrompt() throws Exception {
        ((HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME)).call("oneClickLogin", "login", "", "onLogin");
        ShadowLooper.idleMainLooper();
        // The login first asks for READ_PHONE_STATE with request code 113. The test grants it and
        // delivers the result by hand, because no real prompt appears.
        assertEquals(113, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(113, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Activity auth = authPage();
        // No dialog may still be showing once the sign-in screen is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tapLogin(auth);
        JSONObject login = new JSONObject(text(answer("onLogin")));
        // A successful login answers errorCode "0", the app id and a token, and it closes the
        // sign-in screen.
        assertEquals("0", login.getString("errorCode"));
        assertEquals("femas-demo-app-id", login.getString("appId"));
        assertTrue(login.getString("token").startsWith("STsid"));
        assertTrue(auth.isFinishing());
        // The sign-in SDK looks up the theme's images by name in the app's resources.
        for (String name : new String[]{"fm_checkbox_select", "fm_checkbox_unselect", "fm_button_primary"}) {
            assertNotNull(name, app.getDrawable(app.getResources().getIdentifier(name, "drawable", app.getPackageName())));
        }
    }

    @Test
    public void loginResultCodes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Removing the app key meta-data from the package info makes the login fail at the sign-in
        // step. The failure toast confirms it, and the screen stays open.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("FEMASAPP_CMIC_APP_KEY");
        ((HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME)).call("oneClickLogin", "login", "", "onLogin");
        Activity auth = authPage();
        tapLogin(auth);
        assertEquals(app.getString(MobileStrings.loginFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        auth.finish();
        ShadowToast.reset();
        // After the screen has finished, a cancel from the sign-in helper must neither toast nor
        // call back into the page.
        AuthnHelper.getInstance(app).onCancel();
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void loginResponseBranches() {
        // The callback is wired by hand to a plug-in that has only a context, so each response
        // branch can be called directly.
        OneClickLoginPlugin.LoginCallBack callBack = new OneClickLoginPlugin.LoginCallBack();
        callBack.plugin = new OneClickLoginPlugin();
        callBack.plugin.context = activity;
        Gson gson = new Gson();
        callBack.onSuccess(null, gson.fromJson("{\"errorCode\":\"0\",\"data\":{\"phone\":\"138\",\"jwtToken\":\"j\"}}", FmOneClickLoginResp.class));
        assertNull(ShadowToast.getLatestToast());
        String failed = activity.getString(MobileStrings.loginFailed);
        // An errorCode of 0 with no data and a nonzero code are both failures and show the same
        // toast.
        for (String answer : new String[]{"{\"errorCode\":\"0\"}", "{\"errorCode\":\"7\",\"data\":{}}"}) {
            ShadowToast.reset();
            callBack.onSuccess(null, gson.fromJson(answer, FmOneClickLoginResp.class));
            assertEquals(answer, failed, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        callBack.onFailure(null, new java.io.IOException("offline"));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // onResponse must close a loading dialog that was shown before it.
        FmWidgetManager.showLoading(activity);
        callBack.onResponse();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
