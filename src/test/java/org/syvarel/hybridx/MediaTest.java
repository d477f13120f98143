/*
 * Robolectric tests of the page's "media" bridge module: picking images and videos, cropping,
 * uploading, and the selection limit. For a pick, chooseOnPage calls the bridge and builds the
 * picker activity from the intent the host started. Clicks in that activity set its result,
 * finishInto hands the result back to the host, and chosen parses the JSON array that the page
 * callback receives. The store rows and files come from MediaStoreProvider's static map, which
 * each picking test clears and fills first. The upload test runs a local HTTP server that keeps
 * the last request it received.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPreviewActivity;
import org.syvarel.hybridx.views.mediapicker.data.MediaFile;
import org.syvarel.hybridx.views.picker.selection.SelectionManager;
import org.syvarel.hybridx.views.picker.selection.SelectionMode;

/**
 * Each test launches a fresh host through AppStart, but static state (the FILES map and the
 * selection singletons) carries over from test to test, so tests reset it themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** The device's media store: a row and a file per item. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keys are item uris of the form collection + "/" + id. The insertion order sets the order
         * of the query rows, so images 1, 2 and 3 come back in that order.
         */
        static final java.util.Map<Uri, File> FILES = new java.util.LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Every row has three values (the id from the uri's last segment, 7, and "Camera") placed
         * by position into the projected columns. MatrixCursor.addRow needs exactly as many values
         * as there are columns, so this provider can only serve three-column projections.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Uri item : FILES.keySet()) {
                // The trailing "/" in the prefix keeps a collection from matching items of a
                // different collection. For example, an image uri is never listed for the video
                // collection.
                if (item.toString().startsWith(uri + "/")) {
                    cursor.addRow(new Object[]{Long.parseLong(item.getLastPathSegment()), 7L, "Camera"});
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The files are only ever opened read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(FILES.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private static void addMedia(Uri collection, long id, int width, int height) throws Exception {
        File file = File.createTempFile("media" + id, ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreProvider.FILES.put(Uri.withAppendedPath(collection, String.valueOf(id)), file);
    }

    /**
     * The provider and both media permissions are set up before the bridge call. The looper is
     * then idled so the posted activity start runs. The start is only peeked, not removed, so
     * finishInto can take the same request later.
     */
    private static Activity chooseOnPage(WebView webView, Activity host, String params) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
        ((HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME)).call("media", "choose", params);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        assertEquals(2101, started.requestCode);
        return Robolectric.buildActivity(MediaPreviewActivity.class, started.intent).setup().get();
    }

    /**
     * Removes the pending for-result request from `to` and delivers `from`'s result code and data
     * to it. `from` must already have set its result, for example through a confirm or back click.
     * Idling afterwards lets the receiving activity pass the result on to the page.
     */
    private static void finishInto(Activity from, Activity to) {
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The callback looks like onChoose(true,"[...]"). Skipping the name plus the 6 characters of
     * "(true," lands on the quote. JSONTokener reads a JSON string literal, and that string's text
     * is then parsed as the array.
     */
    private static JSONArray chosen(WebView webView, String callback) throws Exception {
        String js = AppStart.awaitScript(webView, callback + "(true,", 5);
        return new JSONArray((String) new JSONTokener(js.substring(js.indexOf(callback + "(true,") + callback.length() + 6)).nextValue());
    }

    /**
     * Three 1200x900 images with max 2: the first page is checked, the second is cropped, and a
     * third check must be refused.
     */
    @Test
    public void choosesTwoImagesOneCroppedAndStopsAtTheMaximum() throws Exception {
        MediaStoreProvider.FILES.clear();
        for (long id = 1; id <= 3; id++) {
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id, 1200, 900);
        }
        Activity host = AppStart.launch();
        WebView webView = AppStart.pageWebView(host);
        Activity preview = chooseOnPage(webView, host, "{\"type\":\"image\",\"max\":2,\"quality\":2,\"callback\":\"onChoose\"}");
        ViewPager pager = preview.findViewById(IdRes.view_pager);

        preview.findViewById(IdRes.layout_check).performClick();
        pager.setCurrentItem(1, false);
        // The crop result counts as the second choice, as the length of 2 asserted below shows.
        crop(preview);

        pager.setCurrentItem(3, false);
        preview.findViewById(IdRes.layout_check).performClick();
        // The refusal is shown as the picker_select_limit toast, formatted with the maximum of 2.
        assertEquals(preview.getString(StringRes.picker_select_limit, 2), ShadowToast.getTextOfLatestToast());

        preview.findViewById(IdRes.tv_confirm).performClick();
        finishInto(preview, host);
        JSONArray items = chosen(webView, "onChoose");
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals("content://media/external/images/media/1", first.getString("path"));
        assertEquals(1200, first.getInt("width"));
        // The uncropped item keeps its content uri and source width. With quality 2 its base64
        // preview decodes to a bitmap 750 pixels wide.
        byte[] previewBytes = Base64.decode(first.getString("preview"), Base64.DEFAULT);
        assertEquals(750, BitmapFactory.decodeByteArray(previewBytes, 0, previewBytes.length).getWidth());
        JSONObject cropped = items.getJSONObject(1);
        // A crop is returned as a new file: uri with its own 400x400 size, not the source's.
        assertTrue(cropped.getString("path").startsWith("file:"));
        assertEquals(400, cropped.getInt("width"));
        assertEquals(400, cropped.getInt("height"));

        // With max 1 confirm selects the page shown, here the crop.
        preview = chooseOnPage(webView, host, "{\"type\":\"image\",\"max\":1,\"callback\":\"onOne\"}");
        crop(preview);
        preview.findViewById(IdRes.tv_confirm).performClick();
        finishInto(preview, host);
        items = chosen(webView, "onOne");
        assertEquals(1, items.length());
        assertEquals(400, items.getJSONObject(0).getInt("width"));
    }

    /**
     * Opens the cropper from the current preview page and checks request code 2012.
     */
    private static void crop(Activity preview) {
        preview.findViewById(IdRes.layout_crop).performClick();
        ShadowActivity.IntentForResult cropRequest = shadowOf(preview).peekNextStartedActivityForResult();
        assertEquals(2012, cropRequest.requestCode);
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        // The button is found by position (second child of the root's second child), so reordering
        // the crop layout breaks this helper. Clicking it makes the cropper set the result that
        // finishInto hands back to the preview.
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        finishInto(crop, preview);
    }

    /**
     * One 320x240 video, first cancelled, then confirmed, then confirmed again after the metadata
     * retriever is made to fail.
     */
    @Test
    public void choosesAVideoWithItsDurationAndCancelFails() throws Exception {
        MediaStoreProvider.FILES.clear();
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 9, 320, 240);
        // Any file descriptor given to the retriever maps to the data source "video9". The
        // metadata added below is keyed to that source, so the provider's file descriptor reads
        // it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "video9");
        // 65400 ms in the store comes back to the page as a duration of 65.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("video9"), MediaMetadataRetriever.METADATA_KEY_DURATION, "65400");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("video9"), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        Activity host = AppStart.launch();
        WebView webView = AppStart.pageWebView(host);
        String params = "{\"type\":\"video\",\"callback\":\"onVideo\"}";

        Activity preview = chooseOnPage(webView, host, params);
        // Backing out of the picker sets a result that turns into a false callback, so the cancel
        // must still reach the page.
        preview.findViewById(IdRes.iv_back).performClick();
        finishInto(preview, host);
        await(webView, "onVideo(false");

        preview = chooseOnPage(webView, host, params);
        preview.findViewById(IdRes.tv_confirm).performClick();
        finishInto(preview, host);
        JSONObject video = chosen(webView, "onVideo").getJSONObject(0);
        assertEquals("content://media/external/video/media/9", video.getString("path"));
        assertEquals(65, video.getInt("duration"));
        assertEquals(320, video.getInt("width"));

        // A file that is no media still answers, with no size or duration.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("video9"), new IllegalArgumentException("not media"));
        // The retriever now throws for this source, and the page still gets an item whose duration
        // is 0.
        preview = chooseOnPage(webView, host, "{\"type\":\"video\",\"callback\":\"onBad\"}");
        preview.findViewById(IdRes.tv_confirm).performClick();
        finishInto(preview, host);
        assertEquals(0, chosen(webView, "onBad").getJSONObject(0).getInt("duration"));
    }

    /**
     * Fails the test if the text does not appear in the last evaluated script within 5 seconds.
     */
    private static void await(WebView webView, String text) throws InterruptedException {
        AppStart.awaitScript(webView, text, 5);
    }

    /**
     * Uploads against a local server, covering the multipart body, headers, progress, status
     * codes, a missing path and a content-resolver source.
     */
    @Test
    public void uploadPostsMultipartAndReportsProgressAndBody() throws Exception {
        // A one-element array lets the handler lambda store the last request for the assertions.
        String[] received = new String[1];
        // Port 0 lets the system pick a free port, which is read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        com.sun.net.httpserver.HttpHandler handler = ex -> {
            try (InputStream in = ex.getRequestBody()) {
                // Content-Type, body and X-Token are joined with newlines into one string, so the
                // assertions can check the start, the middle and the end separately.
                received[0] = ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        + "\nX-Token: " + ex.getRequestHeaders().getFirst("X-Token");
            }
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // Requests under /created get 201, everything else gets 200. Both send the same JSON
            // body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/created") ? 201 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        };
        server.createContext("/upload", handler);
        server.createContext("/created", handler);
        server.start();
        try {
            WebView webView = AppStart.pageWebView(AppStart.launch());
            HybridBridge bridge = (HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME);
            File file = File.createTempFile("photo", ".txt");
            Files.write(file.toPath(), "file-bytes".getBytes(StandardCharsets.UTF_8));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            bridge.call("media", "upload", "{\"url\":\"" + url + "\",\"path\":\"" + Uri.fromFile(file) + "\",\"key\":\"photo\","
                    + "\"headers\":{\"X-Token\":\"t1\"},\"params\":{\"name\":\"n1\"},\"callback\":\"onUpload\",\"progress\":\"onProgress\"}");
            // The response body comes back as an escaped JSON string argument.
            await(webView, "onUpload(true,\"{\\\"ok\\\":true}\")");
            assertTrue(received[0].startsWith("multipart/form-data;boundary="));
            assertTrue(received[0].contains("name=\"name\"") && received[0].contains("n1"));
            assertTrue(received[0].contains("name=\"photo\"; filename=\"" + file.getName() + "\"") && received[0].contains("file-bytes"));
            assertTrue(received[0].endsWith("X-Token: t1"));

            bridge.call("media", "upload", "{\"url\":\"" + url + "\",\"path\":\"" + Uri.fromFile(file) + "\",\"key\":\"photo\",\"progress\":\"onSent\"}");
            // The file holds the 10 bytes of "file-bytes", so the final progress call is (sent 10,
            // total 10).
            await(webView, "onSent(10,10)");

            // No context is registered for /missing, so the server answers 404 and the callback
            // gets false.
            bridge.call("media", "upload", "{\"url\":\"" + url.replace("upload", "missing") + "\",\"path\":\"" + Uri.fromFile(file) + "\",\"key\":\"photo\",\"callback\":\"onMissing\"}");
            await(webView, "onMissing(false");

            bridge.call("media", "upload", "{\"url\":\"" + url + "\",\"callback\":\"onNoPath\"}");
            await(webView, "onNoPath(false");

            // A 201 is a success too.
            bridge.call("media", "upload", "{\"url\":\"" + url.replace("upload", "created") + "\",\"path\":\"" + Uri.fromFile(file) + "\",\"key\":\"photo\",\"callback\":\"onCreated\"}");
            // A 201 status also counts as success.
            await(webView, "onCreated(true");

            // A content uri with no file path behind it is read through the content resolver.
            Uri scan = Uri.parse("content://org.syvarel.test/files/scan");
            // The resolver hands out this stream for the uri, and the filename in the part becomes
            // the uri's last segment, "scan".
            shadowOf(webView.getContext().getContentResolver()).registerInputStream(scan, new java.io.ByteArrayInputStream("scan-bytes".getBytes(StandardCharsets.UTF_8)));
            bridge.call("media", "upload", "{\"url\":\"" + url + "\",\"path\":\"" + scan + "\",\"key\":\"doc\",\"callback\":\"onScan\"}");
            await(webView, "onScan(true");
            assertTrue(received[0].contains("name=\"doc\"; filename=\"scan\"") && received[0].contains("scan-bytes"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * The singletons keep state across tests, so single-select and the maximum are set explicitly
     * here.
     */
    @Test
    public void selectionTogglesAndStopsAtTheLimit() {
        SelectionManager selection = SelectionManager.getInstance();
        SelectionMode.getInstance().setSingleSelect(false);
        selection.setMaxCount(1);
        MediaFile a = new MediaFile();
        a.setUri(Uri.parse("content://media/external/images/media/1"));
        MediaFile b = new MediaFile();
        b.setUri(Uri.parse("content://media/external/images/media/2"));
        assertTrue(selection.addMedia(a));
        // With max 1 and one item chosen, a second item is refused.
        assertFalse(selection.addMedia(b));
        // Adding an item that is already chosen still returns true, but it toggles the item off,
        // leaving nothing selected.
        assertTrue(selection.addMedia(a));
        assertFalse(selection.isSelected(a));
        assertEquals(0, selection.getSelectedCount());
    }
}
