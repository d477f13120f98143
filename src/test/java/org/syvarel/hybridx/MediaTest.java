package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.syvarel.hybridx.views.mediapicker.data.MediaFile;
import org.syvarel.hybridx.views.picker.selection.SelectionManager;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static void await(WebView webView, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript(), shadowOf(webView).getLastEvaluatedJavascript().contains(text));
    }

    @Test
    public void uploadPostsMultipartAndReportsProgressAndBody() throws Exception {
        String[] received = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                received[0] = ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        + "\nX-Token: " + ex.getRequestHeaders().getFirst("X-Token");
            }
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            WebView webView = AppStart.pageWebView(AppStart.launch());
            HybridBridge bridge = (HybridBridge) shadowOf(webView).getJavascriptInterface(HybridBridge.NAME);
            File file = File.createTempFile("photo", ".txt");
            Files.write(file.toPath(), "file-bytes".getBytes(StandardCharsets.UTF_8));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            bridge.call("media", "upload", "{\"url\":\"" + url + "\",\"path\":\"" + Uri.fromFile(file) + "\",\"key\":\"photo\","
                    + "\"headers\":{\"X-Token\":\"t1\"},\"params\":{\"name\":\"n1\"},\"callback\":\"onUpload\",\"progress\":\"onProgress\"}");
            await(webView, "onUpload(true,\"{\\\"ok\\\":true}\")");
            assertTrue(received[0].startsWith("multipart/form-data;boundary="));
            assertTrue(received[0].contains("name=\"name\"") && received[0].contains("n1"));
            assertTrue(received[0].contains("name=\"photo\"; filename=\"" + file.getName() + "\"") && received[0].contains("file-bytes"));
            assertTrue(received[0].endsWith("X-Token: t1"));

            bridge.call("media", "upload", "{\"url\":\"" + url + "\",\"callback\":\"onNoPath\"}");
            await(webView, "onNoPath(false");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void selectionTogglesAndStopsAtTheLimit() {
        SelectionManager selection = SelectionManager.getInstance();
        selection.setMaxCount(1);
        MediaFile a = new MediaFile();
        a.setUri(Uri.parse("content://media/external/images/media/1"));
        MediaFile b = new MediaFile();
        b.setUri(Uri.parse("content://media/external/images/media/2"));
        assertTrue(selection.addMedia(a));
        assertFalse(selection.addMedia(b));
        assertTrue(selection.addMedia(a));
        assertFalse(selection.isSelected(a));
        assertEquals(0, selection.getSelectedCount());
    }
}
