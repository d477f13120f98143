/*
 * Runs update-package downloads for clients bound in the same process. A client reaches the
 * service through LocalBinder, then calls startDownload, which builds a signed request URL, picks
 * a save directory by download type and hands both to a new DownloadTask. Only the latest task is
 * kept, and each new start cancels the previous one first.
 */
package org.syvarel.hybridx.update.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.syvarel.hybridx.util.FileUtils;
import org.syvarel.hybridx.utils.SignatureUtils;
import org.syvarel.hybridx.utils.NonceGenerator;
import org.syvarel.hybridx.update.model.UpdateParams;

public class DownloadService extends Service {

    private DownloadTask downloadTask;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            Log.d("DownloadService", "calcelDownLoad: downLoadTask canceled.");
        }
    }

    public void startDownload(final int downType, long versionCode, UpdateParams params,
                              DownloadCallback listener) {
        // The earlier task stops at its next read chunk before the field is replaced, so it cannot
        // report a result.
        cancelDownload();
        String baseUrl = params.getUrl();
        String appkey = params.getAppKey();
        String appSecret = params.getAppSecret();
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(appkey) || TextUtils.isEmpty(appSecret)) {
            Log.e("DownloadService", "baseUrl 、appkey and appsecret can not null ");
            return;
        }

        String saveDir = "";
        // Type 1 (H5 zip) keeps files under the app files directory, while type 0 (apk) uses the
        // cache directory and wipes it first. Any other type leaves saveDir empty, which makes
        // DownloadTask report onDownloadFailed.
        if (downType == 1) {
            saveDir = getFilesDir().getAbsolutePath() + File.separator + "hybridx";
        } else if (downType == 0) {
            saveDir = getCacheDir().getAbsolutePath() + File.separator + "hybridx";
            FileUtils.deleteDir(new File(saveDir));
        } else {
            Log.e("DownloadService", "downType error =" + downType);
        }

        long timestamp = System.currentTimeMillis();
        String nonce = NonceGenerator.randomString(10);
        // For versionCode 12 the path becomes baseUrl/v1/packages/12. It is followed by the app
        // key, the current millisecond timestamp, a 10-character nonce and the signature over
        // them.
        String url = baseUrl + "/v1/packages/" + versionCode + "?app_key=" + appkey
                + "&timestamp=" + timestamp + "&nonce=" + nonce
                + "&signature=" + SignatureUtils.sign(appkey, appSecret, "" + timestamp, nonce);
        downloadTask = new DownloadTask(appSecret, downType, saveDir, listener);
        downloadTask.execute(url);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returned from onBind so a client can call getService() and then use startDownload and
     * cancelDownload directly.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
