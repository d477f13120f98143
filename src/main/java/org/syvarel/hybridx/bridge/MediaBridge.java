/*
 * Serves the page's media actions. "choose" checks read permission, sets up the picker's shared
 * singletons (single or multi select, max count, an emptied selection), then opens
 * MediaPreviewActivity. Its result returns through onActivityResult, which hands the chosen uris
 * to ImageProcessTask or VideoProcessTask. "upload" starts MultipartUploadTask. Every task reports
 * through TaskCallback: onResult finds the page callback stored under the task's id and answers
 * through JsCallback, and onProgress calls the page's progress function. Only one choose callback
 * is held, so a second choose before the first result replaces it.
 */
package org.syvarel.hybridx.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridBridge;
import org.syvarel.hybridx.StringRes;
import org.syvarel.hybridx.TaskCallback;
import org.syvarel.hybridx.media.ImageProcessTask;
import org.syvarel.hybridx.media.MultipartUploadTask;
import org.syvarel.hybridx.media.VideoProcessTask;
import org.syvarel.hybridx.module.JsCallback;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPreviewActivity;
import org.syvarel.hybridx.views.mediapicker.data.MediaFile;
import org.syvarel.hybridx.views.picker.loader.MediaLoader;
import org.syvarel.hybridx.views.picker.selection.SelectedMediaHolder;
import org.syvarel.hybridx.views.picker.selection.SelectionManager;
import org.syvarel.hybridx.views.picker.selection.SelectionMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Media from the page: "choose" ({type: image|video, max, quality, callback}) opens the preview
 * screen and processes what was chosen; "upload" ({url, path, key, headers, params, callback,
 * progress}) posts a file. Each task's id maps to the page's callback.
 */
public class MediaBridge extends HandlerBase implements TaskCallback {
    /**
     * onActivityResult ignores results with any other request code.
     */
    static final int REQUEST_CHOOSE = 2101;
    private final SparseArray<String> callbacks = new SparseArray<>();
    /**
     * Ids start at 1 and grow by one per task, shared by uploads and choices, so tasks that run at
     * once never share a callback slot.
     */
    private int nextId = 1;
    private String chooseCallback;
    private boolean chooseVideo;
    private int quality = 1;
    /**
     * One field for all uploads: each upload overwrites it with its own progress function name.
     */
    private String progressCallback;

    public MediaBridge(Activity activity, WebView webView, HybridBridge.HostCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public void handleAction(String action, JSONObject params) {
        if (params == null) {
            return;
        }
        if ("choose".equals(action)) {
            // JavaScript interface calls arrive on a WebView background thread. Posting moves the
            // permission check and activity start onto the view's thread.
            webView.post(() -> choose(params));
        } else if ("upload".equals(action)) {
            // The id and callback are stored before the task starts, so onResult can always find
            // them.
            int id = nextId++;
            callbacks.put(id, params.optString("callback"));
            progressCallback = params.optString("progress");
            webView.post(() -> new MultipartUploadTask(activity, this, id).execute(params));
        }
    }

    private void choose(JSONObject params) {
        // On API 33 and later, image and video read permissions are requested; earlier releases
        // need external storage read.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(activity, activity.getString(StringRes.media_permission_rationale), 3, perms);
            // Without permission, this call ends after the request. The page has to call choose
            // again once access is granted.
            return;
        }
        chooseCallback = params.optString("callback");
        chooseVideo = "video".equals(params.optString("type"));
        quality = params.optInt("quality", 1);
        // A missing, zero or negative max becomes 1, and max 1 switches the picker to single
        // selection.
        int max = Math.max(1, params.optInt("max", 1));
        SelectionMode.getInstance().setSingleSelect(max == 1);
        SelectionManager.getInstance().setMaxCount(max);
        SelectedMediaHolder.getInstance().getMediaFiles().clear();
        // Loads images only or videos only. When nothing is found, the page gets (false, "") at
        // once and the preview never opens.
        if (MediaLoader.getInstance().load(activity, !chooseVideo, chooseVideo).isEmpty()) {
            new JsCallback(activity, webView, chooseCallback).sendResult(false, "");
            return;
        }
        activity.startActivityForResult(new Intent(activity, MediaPreviewActivity.class), REQUEST_CHOOSE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE) {
            return;
        }
        List<MediaFile> chosen = SelectedMediaHolder.getInstance().getMediaFiles();
        // A cancelled preview or an empty selection answers (false, "").
        if (resultCode != Activity.RESULT_OK || chosen.isEmpty()) {
            new JsCallback(activity, webView, chooseCallback).sendResult(false, "");
            return;
        }
        Uri[] uris = new Uri[chosen.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = chosen.get(i).getUri();
        }
        // The callback is copied under a fresh id, so a later choose that changes chooseCallback
        // does not redirect this task's answer.
        int id = nextId++;
        callbacks.put(id, chooseCallback);
        if (chooseVideo) {
            new VideoProcessTask(activity, this, id).execute(uris);
        } else {
            new ImageProcessTask(activity, this, quality, id).execute(uris);
        }
    }

    @Override
    public void onResult(int id, boolean success, String message, String data) {
        // The entry is removed after lookup, so each id is answered once. An unknown id yields a
        // null callback name.
        String callback = callbacks.get(id);
        callbacks.remove(id);
        new JsCallback(activity, webView, callback).sendResult(success, data);
    }

    @Override
    public void onProgress(long current, long total) {
        // optString gives "" when "progress" is absent, which turns progress reports off.
        if (progressCallback != null && !progressCallback.isEmpty()) {
            // Locale.US keeps the %d numbers in ASCII digits whatever the device locale.
            String js = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(%d,%d);}})();",
                    progressCallback, progressCallback, current, total);
            // Tasks may report from worker threads, so evaluation is posted to the WebView's
            // thread.
            webView.post(() -> webView.evaluateJavascript(js, null));
        }
    }

    @Override
    public String invoke(String action, JSONObject params) {
        // The module has no synchronous actions: every invoke returns null.
        return null;
    }
}
