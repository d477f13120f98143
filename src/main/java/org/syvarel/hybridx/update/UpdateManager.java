/*
 * Holds, as a singleton, the app credentials, the Context and the result of the last version
 * check. init stores the credentials and, if asked, schedules a silent check 2 s later.
 * checkUpdate rebuilds the params and runs VersionChecker, whose result goes to handleCheckResult.
 * That method records the status and versions, reports to the callback, and for statuses 1 to 3
 * calls showUpdateIfNeeded. updateAvailable and cancelled decide whether the update window opens,
 * and UpdateActivity sets both. init must run before checkUpdate, which uses the stored context
 * and credentials.
 */
package org.syvarel.hybridx.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.syvarel.hybridx.update.check.VersionChecker;
import org.syvarel.hybridx.update.helper.UpdateHelper;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.update.model.Version;

/**
 * App更新业务管理类 单例模式
 */

public class UpdateManager {
    private String appId;
    private String appKey;
    private String baseUrl;
    private UpdateParams params;
    // 是否有可用更新
    private boolean updateAvailable = false;
    // 是否被用户取消更新提示
    private boolean cancelled = false;

    private Context context;

    private int checkStatus;

    private Version mainVersion;

    private Version subVersion;

    /**
     * 延时初始化
     */
    private static class InstanceHolder {
        /**
         * The holder class is initialised on the first getInstance call, which the JVM does once
         * and thread-safely. The lint warning is suppressed because the instance keeps a Context
         * in a static.
         */
        @SuppressLint("StaticFieldLeak")
        private static final UpdateManager INSTANCE = new UpdateManager();
    }

    /**
     * 获取实例
     *
     * @return 当前实例
     */
    public static UpdateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 处理检查结果回调
     *
     * @param callback 回调
     * @param status   检查状态
     * @param mainV    apk 更新信息
     * @param subV     h5 更新信息
     */
    private synchronized void handleCheckResult(CheckCallback callback, int status, Version mainV, Version subV) {
        // Status -1 reports failure and 0 reports success with no versions; every other status
        // passes both versions through. Statuses 1 to 3 reset cancelled, so a "later" tap from a
        // previous check does not block the new window.
        Log.i("UpdateManager", "onCheckResult() status=" + status);
        checkStatus = status;
        mainVersion = mainV;
        subVersion = subV;
        boolean needShow = false;
        if (status == 1
                || status == 2
                || status == 3) {
            // 有自动显示的更新
            updateAvailable = true;
            cancelled = false;
            needShow = true;
        }

        if (callback != null) {
            if (status == -1) {
                callback.onCheckFinished(false, null, null);
            } else if (status == 0) {
                callback.onCheckFinished(true, null, null);
            } else {
                callback.onCheckFinished(true, mainV, subV);
            }
        }
        if (needShow) {
            // Uses the context stored by init.
            showUpdateIfNeeded(context);
        }
    }

    /**
     * 检测更新
     */
    private void checkUpdateSilently() {
        checkUpdate(null);
    }

    /**
     * 检测更新
     *
     * @param callback 回调
     */
    public void checkUpdate(CheckCallback callback) {
        // params are rebuilt from the fields stored by init on every check.
        params = UpdateHelper.createParams(context, baseUrl, appId, appKey);
        new VersionChecker().checkUpdate(params, (status, mainV, subV) ->
                handleCheckResult(callback, status, mainV, subV));
    }

    /**
     * 初始化更新检测
     *
     * @param ctx        ctx
     * @param id         id
     * @param key        key
     * @param url        url
     * @param checkNow   是否立即检测
     */
    public synchronized void init(Context ctx, String id, String key, String url, boolean checkNow) {
        Log.i("UpdateManager", "init() +++");
        this.context = ctx;
        this.appId = id;
        this.appKey = key;
        this.baseUrl = url;
        this.params = UpdateHelper.createParams(ctx, url, id, key);
        if (checkNow) {
            //延迟检测
            new Handler().postDelayed(this::checkUpdateSilently, 2000);
        }
        Log.i("UpdateManager", "init() ---");
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    /**
     * 检测更新结果回调
     */
    public interface CheckCallback {
        /**
         * 更新结果
         *
         * @param success 是否成功
         * @param mainV   apk 更新信息
         * @param subV    h5 更新信息
         */
        void onCheckFinished(boolean success, Version mainV, Version subV);
    }


    /**
     * Passes the stored checkStatus and both versions, which initData in UpdateActivity then
     * chooses between.
     */
    public void showUpdateIfNeeded(Context context) {
        if (updateAvailable && !cancelled) {
            UpdateHelper.startUpdateActivity(context, params, checkStatus, mainVersion, subVersion);
        }
    }
}
