/*
 * Robolectric tests drive the update feature against a local UpdateServer on port 8090, and the
 * location feature through the page's HybridBridge. setUp starts a fresh server for each test, and
 * tearDown stops whichever server the field holds when the test ends. Asynchronous results are
 * collected through await, which pumps the main looper while background work finishes; check wraps
 * VersionChecker in that loop to return the callback's status and versions. The update tests open
 * UpdateActivity with an intent built by open, then check files, preferences, dialogs and started
 * intents. The location test checks the JavaScript evaluated in the page's WebView.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.syvarel.hybridx.stub.UpdateServer;
import org.syvarel.hybridx.update.UpdateActivity;
import org.syvarel.hybridx.update.check.VersionChecker;
import org.syvarel.hybridx.update.download.DownloadService;
import org.syvarel.hybridx.update.helper.UpdateHelper;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.update.model.Version;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndLocationTest {
    /**
     * aPackageWhoseSignatureDoesNotMatchFails replaces this server, so tearDown stops the server
     * that test started rather than the one setUp made.
     */
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's update-url setting points at 127.0.0.1:8090.
        server = new UpdateServer(8090, new File("stubs/update-data"), "hybridx-demo", "hybridx-demo-secret");
        server.start();
        // Registers the binder that Robolectric's bindService hands out for DownloadService, taken
        // from a service instance built and created here, so binding from the update screen
        // reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 times, idling the main looper so posted callbacks run and then sleeping 25
     * ms, which is about 5 seconds (200 × 25 ms) of waiting. It stops as soon as the condition
     * holds, and the final assertion fails the test if it never does.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The checker's answer: status, main and sub version. */
    private static class Check {
        /**
         * Stays null until the checker's callback runs, which is what check waits on.
         */
        Integer status;
        Version main;
        Version sub;
    }

    /**
     * Each call makes a new VersionChecker and returns only after its callback has set a status;
     * otherwise it fails the test after about 5 seconds.
     */
    private Check check(UpdateParams params) throws Exception {
        Check result = new Check();
        new VersionChecker().checkUpdate(params, (status, main, sub) -> {
            result.main = main;
            result.sub = sub;
            // Status is written last, so once await sees it non-null the main and sub fields are
            // already set.
            result.status = status;
        });
        await(() -> result.status != null);
        return result;
    }

    /**
     * The URL points at the server that setUp starts. Only the secret varies between calls, and a
     * secret that differs from the server's is how the -1 status and failed-download cases are
     * produced.
     */
    private UpdateParams params(int main, int sub, String secret) {
        UpdateParams p = new UpdateParams();
        p.setUrl("http://127.0.0.1:8090");
        p.setAppKey("hybridx-demo");
        p.setAppSecret(secret);
        p.setMainCode(main);
        p.setSubCode(sub);
        return p;
    }

    @Test
    public void pageCheckReportsTheNewerVersionsAndOpensTheUpdate() throws Exception {
        Activity activity = AppStart.launch();
        WebView webView = AppStart.pageWebView(activity);
        HybridBridge bridge = (HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME);
        // The third argument holds the method's JSON options; the callback name picks which page
        // function receives the result.
        bridge.call("update", "check", "{\"callback\":\"onCheck\"}");
        String js = AppStart.awaitScript(webView, "onCheck(true,", 5);
        assertTrue(js.contains("\"name\":\"2.0.0\"") && js.contains("\"name\":\"1.2\""));
        // Besides answering the page, the check starts UpdateActivity with checkStatus 3, the code
        // for both versions being newer.
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(3, update.getIntExtra("checkStatus", 0));
    }

    @Test
    public void checkStatusNewerNoneAndUnknown() throws Exception {
        // The server offers main version 2.0.0 and sub code 2. So codes 1/1 give status 3 (both
        // newer), 1/2 give 1 (only the main version newer), 2/1 give 0 (nothing newer), and a
        // wrong secret gives -1.
        Check both = check(params(1, 1, "hybridx-demo-secret"));
        assertEquals(3, (int) both.status);
        assertEquals("2.0.0", both.main.getName());
        assertEquals(2, both.sub.getSubCode());
        assertEquals(1, (int) check(params(1, 2, "hybridx-demo-secret")).status);
        assertEquals(0, (int) check(params(2, 1, "hybridx-demo-secret")).status);
        assertEquals(-1, (int) check(params(1, 1, "wrong-secret")).status);
    }

    @Test
    public void createParamsUsesStoredCodesOnlyAboveTheApk() {
        Context context = app;
        // The APK's codes are 1/1 (meta-data).
        context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).edit()
                .putString("hbridx_update_share_data_maincode", "1").putString("hbridx_update_share_data_subcode", "2").commit();
        // The stored codes 1/2 keep the APK's main code 1 with a higher sub code, so the stored
        // sub code 2 is used.
        assertEquals(2, UpdateHelper.createParams(context, "http://127.0.0.1:8090", "k", "s").getSubCode());
        context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).edit()
                .putString("hbridx_update_share_data_maincode", "2").putString("hbridx_update_share_data_subcode", "5").commit();
        // A stored main code of 2, unlike the APK's 1, makes both codes come from the APK.
        UpdateParams apk = UpdateHelper.createParams(context, "http://127.0.0.1:8090", "k", "s");
        assertEquals(1, apk.getMainCode());
        assertEquals(1, apk.getSubCode());
        // A URL that does not parse gives null instead of params.
        assertNull(UpdateHelper.createParams(context, "not a url", "k", "s"));
    }

    /**
     * Status 1 stores the version under mainV and every other status under subV. setup() takes the
     * activity through create, start and resume, so its views exist before the test clicks them.
     */
    private UpdateActivity open(Version version, int status, String secret) {
        Intent intent = new Intent(app, UpdateActivity.class);
        intent.putExtra("params", params(1, 1, secret));
        intent.putExtra("checkStatus", status);
        intent.putExtra(status == 1 ? "mainV" : "subV", version);
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    @Test
    public void h5UpdateUnpacksIntoWwwAndThePageLoadsFromIt() throws Exception {
        Activity page = AppStart.launch();
        Version sub = check(params(1, 1, "hybridx-demo-secret")).sub;
        // Status 2 opens the sub (H5) update, using the sub version returned by a live check.
        UpdateActivity update = open(sub, 2, "hybridx-demo-secret");
        // Mode 1 is forced: no "later".
        assertEquals(View.GONE, update.findViewById(IdRes.laterButton).getVisibility());
        update.findViewById(IdRes.downloadButton).performClick();
        File www = new File(app.getFilesDir(), "hybridx/www/index.html");
        // The finished dialog marks the end of the download and unpack, so the file checks come
        // only after waiting for it.
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(www.isFile());
        assertTrue(new File(app.getFilesDir(), "hybridx/www/css/page.css").isFile());
        assertFalse(new File(app.getFilesDir(), "hybridx/temp").exists());
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(done).getMessage().toString().endsWith("1.2"));
        // The stored sub code becomes 2, and these are the same preference keys that createParams
        // reads on the next check.
        assertEquals("2", app.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).getString("hbridx_update_share_data_subcode", ""));

        // A fresh launch now loads index.html from the unpacked www folder as a file URL.
        WebView webView = AppStart.pageWebView(AppStart.launch());
        assertEquals("file://" + www.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void apkUpdateStartsTheInstaller() throws Exception {
        // Robolectric's package manager is told that this app may request package installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Version main = check(params(1, 1, "hybridx-demo-secret")).main;
        UpdateActivity update = open(main, 1, "hybridx-demo-secret");
        // The main (APK) update at status 1 keeps its later button, unlike the forced H5 update.
        assertEquals(View.VISIBLE, update.findViewById(IdRes.laterButton).getVisibility());
        update.findViewById(IdRes.downloadButton).performClick();
        // Finishing is the signal that the activity has started the installer, so the intent is
        // read only after it.
        await(() -> update.isFinishing());
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI under this provider authority, with the
        // package-archive MIME type.
        assertEquals("com.talsaza.femas.hybridx.provider", install.getData().getAuthority());
    }

    @Test
    public void aPackageWhoseSignatureDoesNotMatchFails() throws Exception {
        // The server restarts with another secret, so the sub version can still be fetched with
        // that secret while the activity gets the original one. The package's signature then fails
        // to match, and the download ends in the failure text with no www folder created.
        server.stop();
        server = new UpdateServer(8090, new File("stubs/update-data"), "hybridx-demo", "another-secret");
        server.start();
        Version sub = check(params(1, 1, "another-secret")).sub;
        UpdateActivity update = open(sub, 2, "hybridx-demo-secret");
        update.findViewById(IdRes.downloadButton).performClick();
        TextView status = update.findViewById(IdRes.statusText);
        await(() -> app.getString(StringRes.downloadFailed).contentEquals(status.getText()));
        assertFalse(new File(app.getFilesDir(), "hybridx/www").exists());
    }

    @Test
    @Config(shadows = GpsStatusShadow.class)
    public void locationReportsAFixOrFalseWithNoProvider() throws Exception {
        // Both location permissions are granted before launch so the bridge can request locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = AppStart.launch();
        WebView webView = AppStart.pageWebView(activity);
        HybridBridge bridge = (HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        // With every provider off, locate answers false after a single pass of the main looper.
        bridge.call("location", "locate", "{\"callback\":\"onFix\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onFix(false)"));

        // Only the network provider is turned back on; the fix simulated below comes from it and
        // is reported with its latitude and longitude.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bridge.call("location", "locate", "{\"callback\":\"onFix\"}");
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onFix(true,31.5,121.25)"));

        // Continuous location needs the foreground permissions only.
        bridge.call("location", "startLocate", "{\"accuracy\":10,\"callback\":\"onMove\"}");
        ShadowLooper.idleMainLooper();
        // The same Location object is reused with a new latitude, so the continuous listener
        // reports 32.5 with the unchanged longitude 121.25.
        fix.setLatitude(32.5);
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onMove(true,32.5,121.25)"));
    }

}
