/*
 * Uploads one file, plus optional text fields, as an HTTP multipart/form-data POST on an AsyncTask
 * worker thread, and reports progress and the outcome through a TaskCallback. doInBackground reads
 * url, path, key, headers and params from the first JSONObject. It turns the path into a Uri and a
 * File, opens an input stream and builds the connection. It then writes every text part before the
 * file part, because the file part ends the body with the closing boundary, and finally reads the
 * status and body. Progress reaches onProgressUpdate, and onPostExecute maps the returned pair to
 * a success flag for the same taskId.
 */
package org.syvarel.hybridx.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;
import org.syvarel.hybridx.TaskCallback;
import org.syvarel.hybridx.util.FileUtils;
import common.codec.ByteConverter;

/**
 * 工作任务：执行Web的HTTP多部分文件上传请求
 */
public class MultipartUploadTask extends AsyncTask<JSONObject, Long, Pair<Integer, String>> {
    private static final String TAG = MultipartUploadTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;        // 上下文；通过弱引用减小内存泄漏的机会
    private final WeakReference<TaskCallback> callbackRef;  // 任务回调；通过弱引用减小内存泄漏的机会
    /**
     * Passed back unchanged in onResult and not used otherwise; onProgress carries no id.
     */
    private final int taskId;                               // 任务ID

    /**
     * 构造函数
     *
     * @param context  android > context
     * @param callback 任务回调
     * @param taskId   任务ID
     */
    public MultipartUploadTask(Context context, TaskCallback callback, int taskId) {
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);
        this.taskId = taskId;
    }

    /**
     * 设置请求头
     *
     * @param connection HttpURLConnection
     * @param headers    HTTP标准或自定义请求头
     */
    private void setRequestHeaders(HttpURLConnection connection, JSONObject headers) {
        // Runs after createConnection, so a key here replaces a same-named default, including the
        // Content-Type that carries the boundary.
        if (null == connection || null == headers) {
            return;
        }

        for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
            String key = it.next();
            // optString turns non-string values into text, e.g. the number 5 becomes "5".
            String val = headers.optString(key);

            // 设置HTTP标准或自定义请求头
            connection.setRequestProperty(key, val);
        }
    }

    /**
     * 创建连接对象
     *
     * @param url      URL
     * @param boundary 文件数据的分隔界限
     * @return 连接对象
     */
    private HttpURLConnection createConnection(String url, String boundary) throws IOException {
        // A null return is treated by doInBackground as a failed upload.
        if (null == url || url.isEmpty()) {
            return null;
        }

        // 创建连接对象
        URL obj = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
        connection.setConnectTimeout(10000);    // 连接超时10秒
        connection.setReadTimeout(30000);       // 读取超时30秒
        connection.setDoInput(true);            // 设置数据的输入模式
        connection.setDoOutput(true);           // 设置数据的输出模式
        connection.setUseCaches(false);         // 设置请求不使用缓存
        // Length 0 selects the default chunk size, so the body is streamed without a
        // Content-Length and the file size need not be known in advance.
        connection.setChunkedStreamingMode(0);  // 设置分块传输数据
        connection.setRequestMethod("POST");    // 设置请求的方法：必须大写

        // 设置请求头
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Charset", "UTF-8");
        // The boundary must match exactly what writeFormFields and writeFilePart put after "--".
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        return connection;
    }

    /**
     * 解析文件
     *
     * @param context android > context
     * @param uri     文件URI
     * @return File对象
     */
    private File resolveFile(Context context, Uri uri) {
        if (null == context || null == uri) {
            return null;
        }

        // URI转文件路径
        String path = FileUtils.getPath(context, uri);
        // A null path lets doInBackground fall back to a name-only File on Android 10 and above.
        if (null == path) {
            return null;
        }

        return new File(path);
    }

    /**
     * 打开文件输入流
     *
     * @param context android > context
     * @param uri     文件URI
     * @param file    需要上传的文件对象
     * @return InputStream对象
     */
    private InputStream openInputStream(Context context, Uri uri, File file) {
        if (null == context) {
            return null;
        }

        InputStream inputStream = null;

        try {
            // On Android 10 and above the bytes come through the ContentResolver using the Uri, so
            // the File may be only a placeholder; below that the File path itself is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 获取URI的只读输入流
                inputStream = context.getContentResolver().openInputStream(uri);
            } else {
                inputStream = new FileInputStream(file);
            }
        } catch (IOException e) {
            // Opening failures are logged and yield null, which ends doInBackground with a null
            // result.
            Log.e(TAG, "getInputStream: ", e);
        }

        return inputStream;
    }

    /**
     * 读取响应体
     *
     * @param connection Connection对象
     * @return 响应体
     */
    private String readResponseBody(HttpURLConnection connection) {
        if (null == connection) {
            return null;
        }

        String retVal = null;
        InputStream errorOrInputStream = null;
        BufferedInputStream bufferedErrorOrInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            int rspCode = connection.getResponseCode();
            // The same 200/201/202 set counts as success in onPostExecute; any other status reads
            // the error stream instead.
            if ((HttpURLConnection.HTTP_OK == rspCode) || (HttpURLConnection.HTTP_CREATED == rspCode) || (HttpURLConnection.HTTP_ACCEPTED == rspCode)) {
                // 获取响应流
                errorOrInputStream = connection.getInputStream();
            } else {
                errorOrInputStream = connection.getErrorStream();
            }

            if (null == errorOrInputStream) {
                // getErrorStream can return null when the server sent no body; that null becomes
                // the response text.
                return null;
            }

            bufferedErrorOrInputStream = new BufferedInputStream(errorOrInputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();

            // 读取响应输入流
            byte[] buffer = new byte[1024];
            int len;
            while (-1 != (len = bufferedErrorOrInputStream.read(buffer))) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            // If an IOException occurs while reading, retVal stays null even when some bytes were
            // already read.
            retVal = ByteConverter.bytesToString(byteArrayOutputStream.toByteArray(), 2);
        } catch (IOException e) {
            Log.e(TAG, "readRspBody: ", e);
        } finally {
            try {
                if (null != bufferedErrorOrInputStream) {
                    bufferedErrorOrInputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "readRspBody: ", e);
            }

            try {
                if (null != errorOrInputStream) {
                    errorOrInputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "readRspBody: ", e);
            }

            try {
                if (null != byteArrayOutputStream) {
                    byteArrayOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "readRspBody: ", e);
            }
        }

        return retVal;
    }

    /**
     * 写文件部分数据
     *
     * @param fieldName    字段名
     * @param file         文件对象
     * @param bufferStream 文件输入流
     * @param outputStream 请求输出流
     * @param boundary     文件数据的分隔界限
     */
    private void writeFilePart(String fieldName,
                               File file,
                               InputStream bufferStream,
                               OutputStream outputStream,
                               String boundary) throws IOException {
        // doInBackground gets the key through optString, so a missing "key" arrives as "" and the
        // part is named "file".
        String _fieldName = (null == fieldName || fieldName.isEmpty()) ? "file" : fieldName;

        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append("\r\n");
        // On the Android 10 fallback the name is the Uri's last path segment, e.g. ".../media/42"
        // gives filename "42".
        sb.append("Content-Disposition: form-data; name=\"").append(_fieldName).append("\"; filename=\"").append(file.getName()).append("\"\r\n");
        sb.append("Content-Type: ").append("application/octet-stream").append("; charset=UTF-8").append("\r\n");
        sb.append("Content-Transfer-Encoding: binary").append("\r\n");
        sb.append("\r\n");

        outputStream.write(sb.toString().getBytes());

        // 文件大小；没有文件长度时取流的可读字节数
        long total = file.length();
        // A File that does not exist reports length 0, as with the placeholder, so total falls
        // back to available(), an estimate of the bytes readable without blocking.
        if (0 == total) {
            total = bufferStream.available();
        }
        long sum = 0;

        long startMs = System.currentTimeMillis();
        long curMs = startMs;
        byte[] buffer = new byte[4096];
        int i;
        while (-1 != (i = bufferStream.read(buffer))) {
            // 向输出流写数据
            outputStream.write(buffer, 0, i);

            sum += i;
            // A report is sent when sum reaches total exactly; otherwise reports are throttled.
            // Example: with 4096-byte reads, a read finishing 620 ms after the last report
            // publishes and resets startMs, while one at 300 ms publishes nothing.
            if (sum == total) {
                // 上传进度更新
                publishProgress(sum, total);
                Log.d(TAG, "writeFile: sum=" + sum + " total=" + total);
            } else {
                curMs = System.currentTimeMillis();

                // 每500毫秒更新一次
                if (500 <= (curMs - startMs)) {
                    // 上传进度更新
                    publishProgress(sum, total);
                    Log.d(TAG, "writeFile: sum=" + sum + " total=" + total);
                    startMs = curMs;
                }
            }
        }

        // The closing "--boundary--" ends the whole body, so the file part has to be the last part
        // written.
        sb.setLength(0);
        sb.append("\r\n");
        sb.append("--").append(boundary).append("--").append("\r\n");

        outputStream.write(sb.toString().getBytes());
    }

    /**
     * 写表单字段数据
     *
     * @param outputStream 请求输出流
     * @param params       表单字段
     * @param boundary     文件数据的分隔界限
     */
    private void writeFormFields(OutputStream outputStream, JSONObject params, String boundary) throws IOException {
        // With no params nothing is written and the body holds only the file part.
        if (null == outputStream || null == params || null == boundary) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        // text
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            String val = params.optString(key);

            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n");
            sb.append("Content-Type: ").append("text/plain").append("; charset=UTF-8").append("\r\n");
            sb.append("Content-Transfer-Encoding: 8bit").append("\r\n");
            sb.append("\r\n");
            sb.append(val);
            sb.append("\r\n");

            // Each part is written as soon as it is built, and the builder is cleared for the next
            // key.
            outputStream.write(sb.toString().getBytes());

            sb.setLength(0);
        }
    }

    @Override
    protected Pair<Integer, String> doInBackground(JSONObject... objs) {
        Log.d(TAG, "doInBackground: start");

        Context context = contextRef.get();
        if (null == context) {
            return null;
        }

        // execute() with no arguments returns null, which onPostExecute reports as a failure.
        if (1 > objs.length) {
            return null;
        }

        JSONObject param = objs[0];
        String url = null;
        String path = null;
        String fieldName = null;
        JSONObject headers = null;
        JSONObject params = null;
        if (null != param) {
            // optString yields "" for missing keys, which the emptiness checks below reject.
            url = param.optString("url");       // POST请求URL
            path = param.optString("path");     // 文件路径；content://
            fieldName = param.optString("key"); // 字段名
            headers = param.optJSONObject("headers");   // 请求头
            params = param.optJSONObject("params");     // 表单字段
        }
        if (null == url || url.isEmpty() || null == path || path.isEmpty()) {
            return null;
        }

        Uri uri = Uri.parse(path);

        // 文件Uri转文件路径；Android 10及以上无法解析或访问路径时，仍按Uri读取
        File file = resolveFile(context, uri);
        // The File then serves only for its name and length; the data is still read through the
        // Uri.
        if (null == file && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(String.valueOf(uri.getLastPathSegment()));
        }
        // Below Android 10 the file must exist because FileInputStream opens its path; on 10 and
        // above a missing placeholder is accepted.
        if (null == file || (!file.exists() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            return null;
        }

        // 获取文件URI的只读字节流
        InputStream inputStream = this.openInputStream(context, uri, file);
        if (null == inputStream) {
            return null;
        }
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

        // A random UUID string (36 characters) separates the parts and is unlikely to occur inside
        // the file bytes.
        String boundary = UUID.randomUUID().toString();     // 分隔界限
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // 创建连接对象
            connection = createConnection(url, boundary);
            if (null == connection) {
                return null;
            }

            // 设置请求头
            this.setRequestHeaders(connection, headers);

            // 连接并获取输出流
            connection.connect();
            outputStream = connection.getOutputStream();
            if (null == outputStream) {
                return null;
            }
            bufferedOutputStream = new BufferedOutputStream(outputStream);

            // 写表单字段数据
            this.writeFormFields(bufferedOutputStream, params, boundary);

            // 写文件数据
            this.writeFilePart(fieldName, file, bufferedInputStream, bufferedOutputStream, boundary);

            // The flush pushes the buffered tail out before getResponseCode finishes the request
            // and waits for the reply.
            bufferedOutputStream.flush();

            // HttpURLConnection keeps the status, so readResponseBody's second call gets the same
            // code without a new request.
            int rspCode = connection.getResponseCode();
            String rspBody = this.readResponseBody(connection);

            // The finally block runs before this value is returned, closing the streams and
            // disconnecting after the body has been read.
            return new Pair<>(rspCode, rspBody);
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: ", e);
        } finally {
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: ", e);
            }

            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: ", e);
            }

            try {
                if (null != bufferedOutputStream) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: ", e);
            }

            try {
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: ", e);
            }

            if (null != connection) {
                connection.disconnect();
            }
        }

        // Reached only after an IOException; onPostExecute turns it into a failure report.
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> rsp) {
        super.onPostExecute(rsp);

        // If the callback has been garbage-collected, the result is dropped silently.
        TaskCallback callback = callbackRef.get();
        if (null == callback) {
            return;
        }

        if (null == rsp) {
            // A null result covers every early exit and I/O failure, reported with empty message
            // and body.
            callback.onResult(taskId, false, "", "");
        } else {
            // Non-2xx statuses still pass the error body, so the caller can see the server's reply
            // while the flag is false.
            callback.onResult(taskId, (HttpURLConnection.HTTP_OK == rsp.first) || (HttpURLConnection.HTTP_CREATED == rsp.first) || (HttpURLConnection.HTTP_ACCEPTED == rsp.first), "", rsp.second);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);

        // writeFilePart always publishes exactly two values, bytes sent then expected total.
        long cur = values[0];
        long total = values[1];

        TaskCallback callback = this.callbackRef.get();
        if (null != callback) {
            callback.onProgress(cur, total);
        }
    }
}
