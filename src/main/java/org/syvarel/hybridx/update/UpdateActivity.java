/*
 * Shows a centred, dialog-sized window for a pending update, downloads the package through a bound
 * DownloadService and reacts to its callbacks. onCreate runs initData, which picks the Version out
 * of the Intent by checkStatus, then initView, which fills the texts and wires three click
 * targets, and then binds the service. A download starts only from the download button, and only
 * once the connection has delivered the service. When a download succeeds, a native package (type
 * 0) goes to ApkInstaller. An h5 package (type 1) is verified and its pages are swapped into
 * place, after which the version codes are saved, other activities are closed, a dialog is shown
 * and a local broadcast is sent. The downloading flag decides whether onPause closes the window.
 */
package org.syvarel.hybridx.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Locale;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.StringRes;
import org.syvarel.hybridx.util.ApkInstaller;
import org.syvarel.hybridx.util.FileUtils;
import org.syvarel.hybridx.util.FileVerifier;
import org.syvarel.hybridx.util.FormatUtils;
import org.syvarel.hybridx.update.download.DownloadCallback;
import org.syvarel.hybridx.update.download.DownloadService;
import org.syvarel.hybridx.update.helper.UpdateHelper;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.update.model.Version;

/**
 * 更新主界面
 *
 */

public class UpdateActivity extends Activity implements DownloadCallback {
    private static final String TAG = UpdateActivity.class.getSimpleName();
    /**
     * 更新模式 0 可取消 1 强制
     */
    private int updateMode = 0;
    /**
     * 下载类型 0 native 1 h5
     */
    private int downloadType = 0;
    /**
     * 更新包id
     */
    private long packageId = -1;
    /**
     * 更新参数
     */
    private UpdateParams updateParams;
    /**
     * 下载服务
     */
    private DownloadService downloadService;

    /**
     * downloadLayout is shown once a download starts; buttonLayout is swapped for installLayout
     * whenever an install needs a further tap.
     */
    private RelativeLayout downloadLayout;
    private LinearLayout buttonLayout;
    private LinearLayout installLayout;

    /**
     * 版本名称
     */
    private String versionName = "";
    /**
     * 更新说明描述
     */
    private String versionDesc = "";
    /**
     * 主版本号
     */
    private String mainCode = "";
    /**
     * 子版本号
     */
    private String subCode = "";
    /**
     * 版本更新储备描述
     */
    private String backlog = "";
    /**
     * 更新包下载进度条
     */
    private ProgressBar progressBar;
    /**
     * 下载进度
     */
    private TextView progressText;
    /**
     * 下载状态
     */
    private TextView statusText;
    /**
     * 稍后更新
     */
    private TextView laterButton;
    /**
     * 下载更新name
     */
    private TextView downloadButton;
    /**
     * 更新包大小
     */
    private long packageSize;
    /**
     * 是否还需再次打开更新流程
     */
    private boolean reOpen = false;
    /**
     * 延后更新版本
     */
    private Version subVersion = null;
    /**
     * 正在下载中标识位
     */
    private boolean downloading = false;

    /**
     * 下载完成apk 安装文件
     */
    private File apkFile;

    /**
     * Handles the return from the install-permission request. Either result shows installLayout
     * instead of the buttons, so the user can tap to install. Only a non-zero result (0 is
     * Activity.RESULT_CANCELED) that also passes hasInstallPermission starts installApk by itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ",resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ApkInstaller.REQUEST_INSTALL_PERMISSION) {
            if (resultCode == 0) {
                installLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else {
                installLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                boolean verify = ApkInstaller.hasInstallPermission(this);
                if (verify) {
                    // The Handler is created on the current thread, so installApk runs 100 ms
                    // later on that same thread; it needs apkFile, which only onDownloadSuccess
                    // sets.
                    new Handler().postDelayed(() -> installApk(), 100);
                } else {
                    Log.w(TAG, "auth permission failure");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Until a progress or success callback has set downloading, leaving the window marks the
     * update as available again and closes it. showUpdateIfNeeded can then reopen it unless it was
     * cancelled. Once downloading is true, the window survives a pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!downloading) {
            UpdateManager.getInstance().setUpdateAvailable(true);
            downloading = false;
            finish();
        }

    }

    /**
     * 清理activity栈 保留App首个activity
     */
    private void finishAllActivities() {
        // The loop exits only when size() reaches 1, and top() is read again on each pass, so each
        // finished activity must leave ActivityStack for the loop to end.
        while (ActivityStack.getInstance().size() > 1) {
            Activity activity = ActivityStack.getInstance().top();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * 重连更新流程 开始下次更新
     */
    private void startNextUpdate() {
        // Relaunches with checkStatus 2, a null main version and subVersion, which matches the
        // branch in initData that reads the "subV" extra.
        UpdateHelper.startUpdateActivity(this, updateParams, 2, null, subVersion);
    }

    /**
     * 读取Intent中的更新参数与版本信息
     */
    private void initData() {
        // checkStatus selects the Version to show: 1 uses "mainV", 2 uses "subV", and 3 uses
        // "mainV" while keeping "subV" for a later run and setting reOpen. Any other value leaves
        // version null, and the early return keeps every default (mode 0, packageId -1, empty
        // texts).
        updateParams = (UpdateParams) getIntent().getSerializableExtra("params");
        Version version = null;
        // The cast unboxes through Integer, so a missing "checkStatus" extra throws
        // NullPointerException here.
        int checkStatus = (int) getIntent().getSerializableExtra("checkStatus");
        if (checkStatus == 1) {
            version = (Version) getIntent().getSerializableExtra("mainV");
        } else if (checkStatus == 2) {
            version = (Version) getIntent().getSerializableExtra("subV");
        } else if (checkStatus == 3) {
            version = (Version) getIntent().getSerializableExtra("mainV");
            reOpen = true;
            subVersion = (Version) getIntent().getSerializableExtra("subV");
        }
        if (version == null) {
            return;
        }
        updateMode = version.getMode();
        downloadType = version.getType();
        versionName = version.getName();
        versionDesc = version.getDesc();
        // The codes become strings here because onUpdateSuccess stores them with putString.
        mainCode = version.getMainCode() + "";
        subCode = version.getSubCode() + "";

        // Without a release, backlog stays empty. Without a package, packageId stays -1 and
        // packageSize stays 0, and initView formats that 0 into the button text.
        if (version.getRelease() != null) {
            backlog = version.getRelease().getBacklog();
            if (version.getRelease().getPackage() != null) {
                packageId = version.getRelease().getPackage().getId();
                packageSize = version.getRelease().getPackage().getSize();
            }
        }
        Log.d(TAG, "initdata: updateMode = " + updateMode
                + "\n" + ",packageId = " + packageId
                + "\n" + ",downType = " + downloadType
                + "\n" + ",versionName = " + versionName
                + "\n" + ",desc = " + versionDesc
                + "\n" + ",isReOpen = " + reOpen);
    }

    /**
     * Until onServiceConnected runs, downloadService is null and startDownload does nothing, so a
     * tap made before binding completes starts no download.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * 绑定DownloadService
     */
    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; this binding is released by
        // unbindService in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 初始化View
     */
    private void initView() {
        // The sizes are in dp and are scaled by screen density; for example, density 2.0 gives a
        // window of 520 × 700 px.
        setWindowSize(260, 350);

        downloadLayout = findViewById(IdRes.downloadLayout);
        progressBar = findViewById(IdRes.progressBar);
        progressText = findViewById(IdRes.progressText);
        statusText = findViewById(IdRes.statusText);
        laterButton = findViewById(IdRes.laterButton);
        downloadButton = findViewById(IdRes.downloadButton);
        // This reads packageSize, which initData must already have filled, and that is why
        // onCreate calls initData first.
        String suffix = getString(StringRes.downloadNow) + "(" + FormatUtils.formatSize(packageSize) + ")";
        downloadButton.setText(suffix);

        TextView desc = findViewById(IdRes.descTitle);
        desc.setText(getString(StringRes.updateDescTitle));

        TextView versionTitle = findViewById(IdRes.versionTitle);
        versionTitle.setText(getString(StringRes.versionNamePrefix) + versionName);

        TextView content = findViewById(IdRes.content);
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        content.setText("\n" + getString(StringRes.updateContentTitle) + "\n" + backlog);

        buttonLayout = findViewById(IdRes.buttonLayout);
        installLayout = findViewById(IdRes.installLayout);
        installLayout.setOnClickListener(this::onInstallClick);
        laterButton.setOnClickListener(this::onLaterClick);
        // The same handler serves both the first download and a retry after a failure.
        downloadButton.setOnClickListener(this::onRetryClick);
        // In forced mode the later button is hidden, and onKeyDown also consumes Back, so the
        // window offers no way out until showDownloadFailed shows laterButton again.
        if (updateMode == 0) {
            // 可取消更新
            laterButton.setVisibility(View.VISIBLE);
        } else if (updateMode == 1) {
            // 强制更新
            laterButton.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "updateMode error =" + updateMode);
        }
    }

    /**
     * 安装应用
     *
     * @param v view
     */
    private void onInstallClick(View v) {
        // Installs only when the file exists. When install returns 0 the window closes; any other
        // value leaves it open so the user can tap again.
        if (apkFile != null && apkFile.exists()) {
            // 安装应用
            int state = ApkInstaller.install(this, apkFile);
            if (state == 0) {
                this.finish();
            }
        }
    }

    /**
     * 稍后更新
     *
     * @param v view
     */
    private void onLaterClick(View v) {
        // This applies only when opened with checkStatus 3 and the deferred sub-version has a
        // package. The next update is posted 500 ms ahead, while finish() below closes this
        // window. setCancelled(true) then stops showUpdateIfNeeded from reopening the current
        // update.
        if (reOpen && subVersion != null && subVersion.getRelease() != null && subVersion.getRelease().getPackage() != null) {
            // 延时开启延后版本的更新流程
            new Handler().postDelayed(this::startNextUpdate, 500);
        }
        UpdateManager.getInstance().setCancelled(true);
        finish();
    }

    /**
     * 下载更新
     *
     * @param v view
     */
    private void onRetryClick(View v) {
        // Marking the update as cancelled keeps showUpdateIfNeeded from opening another window
        // during the download. Clearing reOpen drops the deferred sub-version, so a later tap on
        // laterButton does not start it.
        UpdateManager.getInstance().setCancelled(true);
        startDownload(downloadType, packageId);
        downloadLayout.setVisibility(View.VISIBLE);
        reOpen = false;
    }


    /**
     * 安装APK
     */
    private void installApk() {
        // Builds an ACTION_VIEW intent for the APK MIME type, using a content URI from the
        // FileProvider authority packageName + ".hybridx.provider". FLAG_GRANT_READ_URI_PERMISSION
        // lets the installer read the app's private file. It needs apkFile to have been set by
        // onDownloadSuccess.
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.w(TAG, "authority = " + getPackageName() + ".provider");
        // 通过FileProvider提供安装文件
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".hybridx.provider", apkFile);
        Log.w(TAG, "contentUri = " + contentUri);
        // 文件类型设定 Android:MIME定义 " application/vnd.android.package-archive"
        installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        startActivity(installIntent);
    }

    /**
     * 下载失败处理
     */
    private void showDownloadFailed() {
        // laterButton is reused with the failure text and made visible even in forced mode, so
        // after a failure the user can leave through onLaterClick.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(StringRes.downloadFailed));
        laterButton.setText(getString(StringRes.failedButtonText));
        laterButton.setVisibility(View.VISIBLE);

    }

    /**
     * 下载进度
     *
     * @param percentage 进度%
     */
    private void showProgress(int percentage) {
        // Setting downloading stops onPause from closing the window mid-download. For example,
        // percentage 42 shows "42%".
        downloading = true;
        laterButton.setText(getString(StringRes.downloadingButtonText));
        progressBar.setProgress(percentage);
        progressText.setText(String.format(Locale.getDefault(), "%d%%", percentage));
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(StringRes.downloading));
    }

    /**
     * 更新成功回调
     */
    private void onUpdateSuccess() {
        // The main and sub codes and a status flag go into private preferences. apply() writes to
        // disk later, but the values can be read back at once, as the log below does.
        SharedPreferences sp = getSharedPreferences("hbridx_update_share_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("hbridx_update_share_data_maincode", mainCode);
        editor.putString("hbridx_update_share_data_subcode", subCode);
        editor.putBoolean("hbridx_update_share_data_status", true);
        editor.apply();
        Log.w(TAG, "onSuccess: h5 update "
                + ",\n, maincode = " + sp.getString("hbridx_update_share_data_maincode", "")
                + "\n, subcode = " + sp.getString("hbridx_update_share_data_subcode", ""));
        // 清空更新流程Activity并弹窗提示更新
        finishAllActivities();
        // Runs after the stack is trimmed, so the dialog is built on whatever
        // ActivityStack.current() returns at that point.
        showUpdateSuccessDialog();
        // 发送广播
        Intent intent = new Intent();
        // Sent through LocalBroadcastManager, so only receivers in this process get the action
        // with versionName.
        intent.setAction("org.syvarel.hybridx.action.update");
        intent.putExtra("versionName", versionName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * 动态设置弹窗宽高
     *
     * @param width  宽度
     * @param height 高度
     */
    private void setWindowSize(int width, int height) {
        // The window is sized from the default display's metrics and then centred; alpha 1.0 keeps
        // it fully opaque.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        Log.d(TAG, "onCreate: density = " + metrics.density);
        attributes.width = (int) (width * metrics.density);
        attributes.height = (int) (height * metrics.density);
        attributes.alpha = 1.0f;
        getWindow().setAttributes(attributes);
        //设置居中
        getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * 更新成功提示
     */
    private void showUpdateSuccessDialog() {
        // When current() returns null, no dialog is shown; the dialog cannot be cancelled and has
        // a single confirm button.
        Activity activity = ActivityStack.getInstance().current();
        if (activity != null) {
            Resources resources = activity.getResources();
            new AlertDialog.Builder(activity)
                    .setTitle(resources.getString(StringRes.updateSuccessTitle))
                    .setMessage(resources.getString(StringRes.updateSuccessMessage) + versionName)
                    .setPositiveButton(resources.getString(StringRes.confirm), null)
                    .setCancelable(false)
                    .create().show();
        }

    }

    /**
     * 开启下载
     *
     * @param downType native or h5
     * @param pgId     package id
     */
    private void startDownload(int downType, long pgId) {
        // Does nothing when the service is not yet bound or no params came in the Intent. Results
        // come back through this activity's DownloadCallback methods.
        if (downloadService != null && updateParams != null) {
            downloadService.startDownload(downType, pgId, updateParams, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.updateActivity);
        // The order matters: initData fills the fields that initView reads (packageSize,
        // versionName, backlog, updateMode), and the service is bound last.
        initData();
        initView();
        bindDownloadService();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onDownloadFailed() {
        Log.d(TAG, "onFailed: ");
        // View changes are routed through runOnUiThread, because the callback thread is chosen by
        // the service.
        runOnUiThread(this::showDownloadFailed);
    }

    @Override
    public void onDownloadProgress(int percentage) {
        runOnUiThread(() -> showProgress(percentage));
    }

    /**
     * Download types other than 0 and 1 are ignored.
     */
    @Override
    public void onDownloadSuccess(int downloadType, String directory, String fileName) {
        Log.d(TAG, "onSuccess: downloadType " + downloadType + "，dir =" + directory + "，fileName = " + fileName);
        if (downloadType == 0) {
            downloading = true;
            // For type 0, downloading is set first so that onPause does not close the window while
            // the installer takes the foreground.
            apkFile = new File(directory + File.separator + fileName);
            if (apkFile.exists()) {
                // 安装应用
                int state = ApkInstaller.install(this, apkFile);
                if (state == 0) {
                    this.finish();
                } else {
                    installLayout.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                }
            }
        } else if (downloadType == 1) {
            if (FileVerifier.verify(directory, fileName)) {
                String sep = File.separator;
                String tempPath = directory + sep + "temp";
                String wwwPath = directory + sep + "www";
                // The old pages stay aside until the new ones are in place, and come back if the move fails.
                String oldPath = wwwPath + ".old";
                FileUtils.deleteDirectory(new File(oldPath));
                FileUtils.moveDirectory(wwwPath, oldPath);
                if (FileUtils.moveDirectory(tempPath, wwwPath)) {
                    FileUtils.deleteDirectory(new File(oldPath));
                    FileUtils.deleteDirectory(new File(tempPath));
                    FileUtils.deleteFile(directory + sep + fileName);
                    // Runs on the UI thread because onUpdateSuccess closes activities and shows a
                    // dialog.
                    runOnUiThread(this::onUpdateSuccess);
                } else {
                    FileUtils.moveDirectory(oldPath, wwwPath);
                    onDownloadFailed();
                }
            } else {
                onDownloadFailed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and never passed to super, so the window can only be left through its
        // buttons or a pause.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
