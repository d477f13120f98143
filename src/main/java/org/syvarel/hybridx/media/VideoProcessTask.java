/*
 * Background task that opens each video URI with a MediaMetadataRetriever, reads a frame plus
 * width, height and duration, and records the path and byte length. The frame becomes a thumbnail
 * through BitmapScaler and BitmapEncoder, and every entry goes into one JSON array string. A
 * non-cancelable progress dialog is shown before the work and dismissed afterwards, when the
 * TaskCallback receives the array under callbackId. The context and listener are held weakly, so
 * the task does not keep them alive.
 */
package org.syvarel.hybridx.media;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.TaskCallback;
import org.syvarel.hybridx.util.BitmapEncoder;
import org.syvarel.hybridx.util.BitmapScaler;
import org.syvarel.hybridx.util.FileUtils;

public class VideoProcessTask extends AsyncTask<Uri, Integer, String> {

    private final int callbackId;
    private final WeakReference<Context> contextRef;
    private final WeakReference<TaskCallback> listenerRef;
    private ProgressDialog progressDialog;

    public VideoProcessTask(Context context, TaskCallback listener, int callbackId) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.callbackId = callbackId;
    }

    @Override
    protected String doInBackground(Uri... uris) {
        Context context = contextRef.get();
        if (context == null) {
            // With the context gone, null is returned and onPostExecute reports failure.
            return null;
        }
        JSONArray data = new JSONArray();
        for (Uri uri : uris) {
            // Null URIs are skipped, so the array may hold fewer entries than the input.
            if (uri == null) {
                continue;
            }

            String realPath = null;
            long videoLen = 0;
            // A new retriever is made for each URI and released once the frame and metadata are
            // read.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the URI string is reported as the path, and the data is
                // reached through the ContentResolver.
                realPath = uri.toString();

                InputStream inputStream = null;
                try {
                    ContentResolver cr = context.getContentResolver();
                    inputStream = cr.openInputStream(uri);
                    if (null != inputStream) {
                        // These are the bytes readable without blocking, used only when the
                        // descriptor gives no size.
                        videoLen = inputStream.available();
                    }
                } catch (IOException e) {
                    Log.e("ProcessImageTask", "", e);
                } finally {
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e("ProcessImageTask", "", e);
                        }
                    }
                }

                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
                } catch (IOException e) {
                    Log.e("ProcessImageTask", "", e);
                }
                if (null != parcelFileDescriptor) {
                    final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    try {
                        // A source the retriever rejects is logged rather than ending the loop.
                        mmr.setDataSource(fileDescriptor);
                    } catch (RuntimeException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                    // 文件大小取自文件描述符；无法得知时保留可读字节数
                    videoLen = parcelFileDescriptor.getStatSize() < 0 ? videoLen : parcelFileDescriptor.getStatSize();
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Android 7 to 9 resolve a file path through FileUtils; older versions use the
                    // URI's path part.
                    realPath = FileUtils.getPath(context, uri);
                } else {
                    realPath = uri.getPath();
                }
                if (null != realPath) {
                    try {
                        mmr.setDataSource(realPath);
                    } catch (RuntimeException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                    File f = new File(realPath);
                    if (f.exists()) {
                        videoLen = f.length();
                    }
                }
            }

            // The frame and metadata must be read before the retriever is released below.
            Bitmap bitmap = mmr.getFrameAtTime();
            String widthString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                mmr.release();
            } catch (IOException e) {
                Log.e("ProcessImageTask", "", e);
            }

            // StringUtils.isNumeric is false for null, empty, signed or decimal text, so such
            // values become 0.
            int bitmapWidth = StringUtils.isNumeric(widthString) ? Integer.parseInt(widthString) : 0;
            int bitmapHeight = StringUtils.isNumeric(heightString) ? Integer.parseInt(heightString) : 0;
            // Duration arrives in milliseconds and is rounded to seconds: 61500 gives 62, and 400
            // gives 0.
            int duration = StringUtils.isNumeric(durationString) ? Math.round(Integer.parseInt(durationString) / 1000f) : 0;

            // Videos get only a thumbnail, bounded at 300 and 25 KB as for images.
            int thumbWidth = 300;
            int thumbMaxSize = 25 * 1024;

            Bitmap thumbnail = BitmapScaler.scale(bitmap, thumbWidth, thumbMaxSize);
            String thumbnailStr = BitmapEncoder.encode(thumbnail);
            try {
                JSONObject result = new JSONObject();
                result.put("path", realPath);
                result.put("width", bitmapWidth);
                result.put("height", bitmapHeight);
                result.put("duration", duration);
                result.put("length", videoLen);
                result.put("thumbnail", thumbnailStr);
                data.put(result);
            } catch (JSONException e) {
                Log.e("ProcessImageTask", "", e);
            }

            // The frame and thumbnail are recycled before the next URI to free pixel memory.
            if (null != bitmap) {
                bitmap.recycle();
            }

            if (null != thumbnail) {
                thumbnail.recycle();
            }
        }
        // Input that is all null gives "[]", which onPostExecute counts as success.
        return data.toString();
    }

    @Override
    protected void onPostExecute(String info) {
        progressDialog.dismiss();
        TaskCallback callback = listenerRef.get();
        if (callback == null) {
            return;
        }
        // Any non-empty text is success; null comes only from a lost context.
        if (info != null && !info.isEmpty()) {
            callback.onResult(callbackId, true, "", info);
        } else {
            callback.onResult(callbackId, false, "", "");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在优化媒体文件...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
