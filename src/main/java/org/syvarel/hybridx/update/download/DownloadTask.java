/*
 * Downloads one update package on a background thread, checks it and stores it, reporting to a
 * DownloadCallback on the main thread. doInBackground reads the whole body into memory while
 * computing its MD5 and publishing percentage progress. It writes the file under saveDir only if
 * Md5Verifier accepts the digest against the Signature response header and appSecret. Its result
 * of 1 or null chooses between onDownloadSuccess and onDownloadFailed in onPostExecute, which also
 * reads the fileName set during the download.
 */
package org.syvarel.hybridx.update.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.syvarel.hybridx.utils.Md5Verifier;
import org.syvarel.hybridx.utils.NonceGenerator;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    // 用于对文件签名进行校验的密钥
    private final String appSecret;
    // 最终保存的文件路径
    private final String saveDir;
    // 下载进度监听对象
    private final DownloadCallback listener;
    private String fileName;
    private int downloadType = 0;//0 -- native apk ; 1-h5 /hot zip

    public DownloadTask(String appSecret, int downType, String saveDir, DownloadCallback listener) {
        this.appSecret = appSecret;
        this.downloadType = downType;
        this.saveDir = saveDir;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String downloadUrl = params[0];// 下载链接

        // An empty saveDir comes from an unknown download type in DownloadService, and returning
        // null reports failure.
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(saveDir)) {
            return null;
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection conn = null;
        try {
            // 开始下载
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // 获取下载文件的大小
            long total = conn.getContentLength();
            String signature =   conn.getHeaderField("Signature");

            String disposition =    conn.getHeaderField("Content-Disposition");
            // 文件名取自 Content-Disposition 中引号内的部分，没有引号时用默认文件名
            if(!TextUtils.isEmpty(disposition)){
                // The header bytes are taken as ISO-8859-1 and re-decoded as GBK so that non-ASCII
                // names survive. For attachment; filename="app.zip" the text between the first and
                // last quote gives app.zip. With fewer than two quotes the name stays unset.
                String ret = new String(disposition.getBytes(StandardCharsets.ISO_8859_1), "GBK");
                if(!TextUtils.isEmpty(ret) && ret.indexOf('"') < ret.lastIndexOf('"')){
                    fileName = ret.substring(ret.indexOf('"')+1,ret.lastIndexOf("\""));
                }
            }

            if (TextUtils.isEmpty(fileName)) {
                fileName = (downloadType == 0) ? "hybridx.apk" : "h5.zip";
            }
            Log.i("DownloadTask","total  = "+total+"，fileName="+fileName);
            inputStream = conn.getInputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            long latest = 0;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // 1. 计算文件的MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The body is kept in memory and hashed in the same pass, so nothing reaches disk
            // before verification.
            while ((len = bis.read(buf)) != -1) {
                // After cancel(true) the loop stops at the next chunk. AsyncTask then calls
                // onCancelled instead of onPostExecute, so the listener gets neither result.
                if (isCancelled()) {
                    return null;
                }
                digest.update(buf, 0, len);
                buffer.write(buf, 0, len);
                latest = latest + len;
                // 计算下载进度；长度未知时为0
                int progress = total > 0 ? (int) ((latest * 1.0f / total) * 100) : 0;
                publishProgress(progress);
            }
            buffer.close();
            String md5sig = NonceGenerator.toHex(digest.digest());
            Log.i("DownloadTask","\nmd5sig  = "+md5sig+",\nsignature  = "+signature);

            // 2. 对比签名
            if(Md5Verifier.verify(md5sig,signature,appSecret)) {
                Log.d("DownloadTask", "digest verify success ");
            }else{
                Log.d("DownloadTask", "digest verify failure ");
                return null;
            }
            File fileStore = new File(saveDir);
            if (!fileStore.exists()) {
                fileStore.mkdirs();
            }

            File file = new File(saveDir + File.separator + fileName);
            String basePath = fileStore.getCanonicalPath() + File.separator;
            // Rejects a name such as ../x whose canonical path leaves saveDir, so the file always
            // lands inside the save directory.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                Log.e("DownloadTask", "invalid fileName=" + fileName);
                return null;
            }
            // Replaces an earlier file with the same name.
            if (file.exists()) {
                file.delete();
            }
            outputStream = new FileOutputStream(file);
            outputStream.write(buffer.toByteArray());
            Log.w("DownloadTask", "downLoad success ");
            // Only this path returns 1, and every other outcome, including cancellation and caught
            // exceptions, ends in null.
            return file.exists() ? 1 : null;
        } catch (Exception e) {
            Log.e("DownloadTask", "",e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e("DownloadTask", "", ex);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    Log.e("DownloadTask", "", ex);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer success) {
        super.onPostExecute(success);
        // 下载完成，进行通知
        if (success != null && success == 1) {

            if (listener != null) {
                listener.onDownloadSuccess(downloadType,saveDir, fileName);
            }
        } else {
            if (listener != null) {
                listener.onDownloadFailed();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Forwards the percentage from publishProgress on the main thread.
        int progress = values[0];
        if (listener != null) {
            listener.onDownloadProgress(progress);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
