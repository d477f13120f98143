/*
 * Fetches the latest version information for the app and reports it through Callback. checkUpdate
 * checks UpdateParams, signs the request and builds a GET query, then hands it to a new thread. On
 * that thread requestLatest reads the JSON reply and turns its optional "main" and "sub" objects
 * into Version objects with parseVersion. It derives a status from which of the two are present.
 * The callback runs on that worker thread, not on the caller's thread, so UI work must be posted
 * back by the receiver.
 */
package org.syvarel.hybridx.update.check;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.syvarel.hybridx.utils.NonceGenerator;
import org.syvarel.hybridx.utils.SignatureUtils;
import org.syvarel.hybridx.update.model.Package;
import org.syvarel.hybridx.update.model.Release;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.update.model.Version;

/**
 * 版本检测
 */
public class VersionChecker {

    private static final String TAG = "VersionChecker";

    // 检测状态：无有效结果 / 无更新 / 仅基座 / 仅差量 / 基座与差量
    private static final int UPDATE_STATUS_UNKNOWN = -1;
    private static final int UPDATE_STATUS_NONE = 0;
    private static final int UPDATE_STATUS_MAIN = 1;
    private static final int UPDATE_STATUS_SUB = 2;
    private static final int UPDATE_STATUS_ALL = 3;


    /**
     * 版本检测接口
     */
    public interface Callback {
        /**
         * 版本检测结果
         *
         * @param updateStatus 检测状态
         * @param mainV        基座信息
         * @param subV         差量信息
         */
        void onResult(int updateStatus, Version mainV, Version subV);
    }


    /**
     * 版本检测
     *
     * @param params   参数
     * @param callback 检测回调
     */
    public void checkUpdate(final UpdateParams params, final Callback callback) {
        // A null params, or any failed check below, returns silently and the callback is never
        // called, so callers get no result at all in that case.
        if (null == params) {
            return;
        }

        String url = params.getUrl();
        String appKey = params.getAppKey();
        String appSecret = params.getAppSecret();
        int mainCode = params.getMainCode();
        int subCode = params.getSubCode();
        // Codes must be 1 or more. UpdateHelper.createParams enforces the same floor before
        // building params.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) || mainCode < 1 || subCode < 1) {
            Log.e(TAG, "params can not null ");
            return;
        }

        long timestamp = System.currentTimeMillis();
        String nonce = NonceGenerator.randomString(10);
        // The timestamp is turned into a decimal string here and the same timestamp and nonce are
        // placed in the query, so the signed values and the sent values match.
        String sign = SignatureUtils.sign(appKey, appSecret, timestamp + "", nonce);
        String request = url + "/v1/versions/latest" + "?app_key=" + appKey
                + "&timestamp=" + timestamp + "&nonce=" + nonce + "&signature=" + sign
                + "&platform=android"
                + "&main_code=" + mainCode + "&sub_code=" + subCode;

        // Each call starts its own thread, so overlapping calls run independent requests and may
        // deliver callbacks in any order.
        Thread thread = new Thread(() -> requestLatest(request, callback));

        thread.start();

    }


    /**
     * 查询最新版本信息
     *
     * @param url      访问地址
     * @param callback 回调
     */
    private void requestLatest(final String url, final Callback callback) {

        HttpURLConnection connection = null;
        InputStream is = null;
        Version mainV = null;
        Version subV = null;
        // Stays UNKNOWN unless a 200 reply with a "content" object is parsed.
        int updateStatus = UPDATE_STATUS_UNKNOWN;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int response = connection.getResponseCode();
            Log.i(TAG, "check response.status=" + response);

            // Any other HTTP code skips parsing, but the callback below still fires with UNKNOWN
            // and two nulls.
            if (response == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads 1 KB chunks until read returns -1 at end of stream.
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.close();

                String st = bos.toString();
                JSONObject res = new JSONObject(st);
                // The reply's own status and message are only logged and do not affect
                // updateStatus.
                int status = res.optInt("status", 0);
                String message = res.optString("message", "");
                Log.d(TAG, "status: " + status + " message: " + message);

                JSONObject content = res.optJSONObject("content");
                if (null != content) {
                    mainV = parseVersion(content.optJSONObject("main"));
                    subV = parseVersion(content.optJSONObject("sub"));
                    // For example, content holding "main" but no "sub" gives mainV set, subV null
                    // and status MAIN (1), while an empty content object gives NONE (0).
                    if (null != mainV && null != subV) {
                        updateStatus = UPDATE_STATUS_ALL;
                    } else if (null != mainV) {
                        updateStatus = UPDATE_STATUS_MAIN;
                    } else if (null != subV) {
                        updateStatus = UPDATE_STATUS_SUB;
                    } else {
                        updateStatus = UPDATE_STATUS_NONE;
                    }
                }
            }

        } catch (Exception ex) {
            // Network, IO and JSON errors all end here. The status keeps whatever value it had,
            // which is UNKNOWN unless parsing already finished.
            Log.w(TAG, "", ex);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (null != connection) {
                connection.disconnect();
            }
        }

        // Called outside try/finally, after the stream and connection are released, so it fires
        // after failures too.
        if (null != callback) {
            callback.onResult(updateStatus, mainV, subV);
        }

    }

    /**
     * 分析版本数据
     *
     * @param vJson 版本数据
     */
    private Version parseVersion(JSONObject vJson) {
        // A missing "main" or "sub" key yields null, and that null decides the status in
        // requestLatest.
        if (null == vJson) {
            return null;
        }
        Version version = new Version();
        // The opt getters never throw on absent keys: numbers default to 0 and strings to "".
        version.setId(vJson.optLong("id"));
        version.setName(vJson.optString("name"));
        version.setType(vJson.optInt("type"));
        version.setMode(vJson.optInt("mode"));
        version.setMainCode(vJson.optInt("mainCode"));
        version.setSubCode(vJson.optInt("subCode"));
        version.setDesc(vJson.optString("desc"));

        JSONObject releaseJson = vJson.optJSONObject("release");
        // "release" and its "pkg" are optional; when absent the Version keeps no release, and the
        // release keeps no package.
        if (null != releaseJson) {
            Release release = new Release();
            release.setId(releaseJson.optLong("id"));
            release.setBacklog(releaseJson.optString("backlog"));
            JSONObject pkgJson = releaseJson.optJSONObject("pkg");
            if (null != pkgJson) {
                Package pkg = new Package();
                pkg.setId(pkgJson.optLong("id"));
                pkg.setName(pkgJson.optString("name"));
                pkg.setSize(pkgJson.optLong("size"));
                release.setPackage(pkg);
            }
            version.setRelease(release);
        }
        return version;
    }
}
