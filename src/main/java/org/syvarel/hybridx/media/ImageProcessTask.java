/*
 * Background task that reads each image URI into a Bitmap, records its path, byte length and pixel
 * size, and builds a thumbnail and a preview through BitmapScaler and BitmapEncoder. All entries
 * are collected into one JSON array string. onPreExecute shows a non-cancelable progress dialog,
 * and onPostExecute dismisses it and hands the array to the TaskCallback under callbackId. The
 * context and listener are held weakly, so the task does not keep a finished screen alive.
 */
package org.syvarel.hybridx.media;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.TaskCallback;
import org.syvarel.hybridx.util.BitmapEncoder;
import org.syvarel.hybridx.util.BitmapScaler;
import org.syvarel.hybridx.util.FileUtils;

public class ImageProcessTask extends AsyncTask<Uri, Integer, String> {

    /**
     * Returned unchanged with the result so the caller can match it to its request.
     */
    private final int callbackId;
    /**
     * 2 and 3 select larger previews; any other value uses the smallest settings.
     */
    private final int quality;
    private final WeakReference<Context> contextRef;
    private final WeakReference<TaskCallback> listenerRef;
    private ProgressDialog progressDialog;

    public ImageProcessTask(Context context, TaskCallback listener, int quality, int callbackId) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.quality = quality;
        this.callbackId = callbackId;
    }

    @Override
    protected String doInBackground(Uri... uris) {
        Context context = contextRef.get();
        if (context == null) {
            // Returning null makes onPostExecute report failure.
            return null;
        }
        JSONArray data = new JSONArray();
        for (Uri uri : uris) {
            // Null entries are skipped, so the array can be shorter than the input.
            if (uri == null) {
                continue;
            }
            String realPath = null;
            Bitmap bitmap = null;
            long bitmapLen = 0;
            // From Android 10 on, the URI string itself is reported as the path, and bytes and
            // pixels come through the ContentResolver instead of a file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                realPath = uri.toString();

                InputStream inputStream = null;
                try {
                    ContentResolver cr = context.getContentResolver();
                    inputStream = cr.openInputStream(uri);
                    if (null != inputStream) {
                        // These are the bytes readable without blocking, kept only as a fallback
                        // size.
                        bitmapLen = inputStream.available();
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
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    // 文件大小取自文件描述符；无法得知时保留可读字节数
                    bitmapLen = parcelFileDescriptor.getStatSize() < 0 ? bitmapLen : parcelFileDescriptor.getStatSize();
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Android 7 to 9 resolve the URI to a file path through FileUtils; older
                    // versions use the URI's path part.
                    realPath = FileUtils.getPath(context, uri);
                } else {
                    realPath = uri.getPath();
                }
                if (null != realPath) {
                    bitmap = BitmapFactory.decodeFile(realPath);
                    File f = new File(realPath);
                    if (f.exists()) {
                        bitmapLen = f.length();
                    }
                }
            }

            int bitmapWidth = 0;
            int bitmapHeight = 0;
            // A failed decode leaves width and height at 0, but an entry is still added.
            if (null != bitmap) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
            }

            // Preview bounds by quality: 2 gives 750 and 200 KB (204800 bytes), 3 gives 1000 and
            // 300 KB, and anything else 600 and 100 KB; the thumbnail always uses 300 and 25 KB.
            int width = 600;
            int maxSize = 100 * 1024;
            if (quality == 2) {
                width = 750;
                maxSize = 200 * 1024;
            } else if (quality == 3) {
                width = 1000;
                maxSize = 300 * 1024;
            }
            int thumbWidth = 300;
            int thumbMaxSize = 25 * 1024;

            Bitmap thumbnail = BitmapScaler.scale(bitmap, thumbWidth, thumbMaxSize);
            Bitmap preview = BitmapScaler.scale(bitmap, width, maxSize);
            String thumbnailStr = BitmapEncoder.encode(thumbnail);
            String previewStr = BitmapEncoder.encode(preview);

            try {
                JSONObject result = new JSONObject();
                result.put("path", realPath);
                result.put("width", bitmapWidth);
                result.put("height", bitmapHeight);
                result.put("length", bitmapLen);
                result.put("thumbnail", thumbnailStr);
                result.put("preview", previewStr);
                data.put(result);
            } catch (JSONException e) {
                Log.e("ProcessImageTask", "", e);
            }

            // All three bitmaps are recycled before the next URI so their pixel memory is freed
            // during the loop.
            if (null != bitmap) {
                bitmap.recycle();
            }

            if (preview != null) {
                preview.recycle();
            }

            if (null != thumbnail) {
                thumbnail.recycle();
            }
        }
        // When every URI is null this is "[]", which onPostExecute still treats as success.
        return data.toString();
    }

    @Override
    protected void onPostExecute(String info) {
        progressDialog.dismiss();
        TaskCallback callback = listenerRef.get();
        if (callback == null) {
            return;
        }
        // Any non-empty text counts as success; null comes only from a lost context.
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
