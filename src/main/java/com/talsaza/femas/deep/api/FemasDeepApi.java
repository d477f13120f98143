/*
 * Collects device information from one of several vendor collectors and hands it, with IP and MAC
 * added, to a caller's listener as a DeepSupervise. A single instance holds the application
 * context. getDeepInfo first checks the phone and network/location permission groups; if any is
 * missing it reports failure and shows the system permission dialog. Otherwise it picks one
 * collector by the fund source code, and each collector ends in callBackDeepInfo, which notifies
 * the listener and records an analytics event. The listener field is the only state carried from
 * the request to the collector's later answer.
 */
package com.talsaza.femas.deep.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.base.module.deep.DeepStrings;

import com.apexsoft.deviceinfo.library.DeviceInfo;
import com.apexsoft.deviceinfo.library.DeviceInfoCollector;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.IPUtil;
import com.talsaza.femas.deep.util.MacUtil;
import com.wellebex.base.HsSysInfoUtils;
import com.sfit.ctp.info.DeviceInfoManager;

import ctp.codec.ByteConverter;

import java.util.Arrays;
import java.util.HashMap;

import org.syvarel.deepsupervise.UserApi;
import org.syvarel.hybridx.util.DeviceUtil;

import pub.devrel.easypermissions.EasyPermissions;

public class FemasDeepApi {

    private static final String TAG = FemasDeepApi.class.getSimpleName();
    /**
     * volatile so that the unsynchronized read in getInstance, from any thread, sees a fully
     * constructed object.
     */
    private static volatile FemasDeepApi instance;
    private final Context context;
    /**
     * Held until the next getDeepInfo replaces it: the caller's listener is often a lambda held
     * nowhere else, and the collectors answer later.
     */
    private IFmDeepListener listener;

    /**
     * Codes returned by checkPermissions, one for each combination of the phone and location
     * groups; the plugin sends the number to JavaScript as text.
     */
    public static final byte HAS_ALL_PERMISSIONS = 0;
    public static final byte NO_PHONE_PERMISSIONS = 1;
    public static final byte NO_LOCATION_PERMISSIONS = 2;
    public static final byte NO_ALL_PERMISSIONS = 3;

    private FemasDeepApi(Context context) {
        // Only the application context is kept, since the singleton outlives any activity passed
        // to getInstance.
        this.context = context.getApplicationContext();
    }

    /**
     * 申请权限弹窗
     */
    private void showPermissionRequest(Activity activity, String[] permissions) {
        // 112 is the request code that EasyPermissions reports back to the activity's permission
        // result.
        EasyPermissions.requestPermissions(activity, activity.getString(DeepStrings.permissionRationale),
                112,
                permissions);
    }

    /**
     * ApexSoft
     */
    private void collectApexInfo(Context context) {
        // Runs synchronously on the caller's thread, so on this path the listener is called before
        // getDeepInfo returns.
        DeviceInfo dvc = DeviceInfoCollector.getInstance(context).collect(0, 0);
        callBackDeepInfo(dvc.getInfo(), dvc.getKeyVersion(), dvc.getCode());
        Log.d(TAG, "ApexSoft");
    }

    /**
     * Shared last step of every collector: version and code are passed through as given, which is
     * null and -1 on the Femas and CTP paths. The listener is notified first, and then the same IP
     * and MAC go into an analytics event. The map is handed to MacUtil before "ip" and
     * "getMacAddress" are put, so whatever MacUtil adds is recorded too.
     */
    private void callBackDeepInfo(String data, String version, int code) {
        HashMap<String, Object> map = new HashMap<>();
        String ip = IPUtil.getIPAddress(context);
        String mac = MacUtil.getMacAddress(context, ip, map);
        // If MacUtil returns null or empty, DeviceUtil's lookup is used instead; an empty result
        // from both is still reported.
        if (TextUtils.isEmpty(mac)) {
            mac = DeviceUtil.getMacAddress(context);
        }
        DeepSupervise supervise = new DeepSupervise(ip, mac, data);
        supervise.setKeyVersion(version);
        supervise.setCode(code);
        // Null when getDeepInfo was given no listener; the event is still recorded.
        if (listener != null) {
            listener.callBack(true, null, supervise);
        }
        map.put("ip", ip);
        map.put("getMacAddress", mac);
        FemasBaseApi.getInstance().recordEvent(context, "getMacAddress", map);
        Log.d(TAG, "callBackDeepInfo: " + FmGsonUtil.toJson(supervise));
    }

    private boolean hasPermissions(String[] permissions) {
        return EasyPermissions.hasPermissions(context, permissions);
    }

    public static FemasDeepApi getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from creating two instances. Only the
        // first call's context is used.
        if (instance == null) {
            synchronized (FemasDeepApi.class) {
                if (instance == null) {
                    instance = new FemasDeepApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * 恒生
     */
    private void collectUfxInfo() {
        // init runs on every collection, so the utility has the context before getSysInfo is read.
        HsSysInfoUtils.getInstance().init(context);
        String json = HsSysInfoUtils.getInstance().getSysInfo();
        String key = HsSysInfoUtils.getInstance().getSysInfoCompletion();
        // getAbnormalType must be a decimal integer string; anything else throws
        // NumberFormatException here and no callback is made. A code above zero only adds a log of
        // the detail error, and the data is still reported.
        int code = Integer.parseInt(HsSysInfoUtils.getInstance().getAbnormalType());
        if (code > 0) {
            String detailError = HsSysInfoUtils.getInstance().getDetailError();
            Log.d(TAG, "getUfxInfo: " + detailError);
        }
        callBackDeepInfo(json, key, code);
        Log.d(TAG, "UFX");
    }

    /**
     * Femas
     */
    private void fetchSystemInfo(Context context) {
        // The answer arrives through the listener, so this method returns before the report is
        // built; rspCode is not checked, and data is forwarded with no version and code -1.
        UserApi.getInstance(context)
                .cffexit_staticGetSystemInfo(true,
                        new UserApi.Listener() {
                            @Override
                            public void onCompleted(int rspCode, String data) {
                                callBackDeepInfo(data, null, -1);
                                Log.d(TAG, "Femas / isProduct:" + true);
                            }

                            @Override
                            public void onPrepared(int prepared, String envVar) {

                            }
                        });
    }

    /**
     * CTP
     */
    @SuppressLint("StaticFieldLeak")
    private class CollectInfoTask extends AsyncTask<Void, Void, String> {
        //主要是完成耗时操作
        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a background thread; DeviceInfoManager.p's result is passed through
            // ByteConverter with argument 2 before it is returned.
            String sysInfo = DeviceInfoManager.p(context);
            sysInfo = ByteConverter.convert(sysInfo, 2);
            return sysInfo;
        }

        //在doInBackground中的任务执行完成之后需要执行的代码
        @Override
        protected void onPostExecute(String sysInfo) {
            // onPostExecute runs on the main thread, so on this path the listener is called there;
            // the inner class reaches callBackDeepInfo and context through the outer singleton.
            callBackDeepInfo(sysInfo, null, -1);
            Log.d(TAG, "CTP");
        }
    }

    private String[] getAllPermissions() {
        String[] phonePermissions = getPhonePermissions();
        String[] locationPermissions = getLocationPermissions();
        // 将两个数组合并为一个新数组
        String[] permissions = Arrays.copyOf(phonePermissions, phonePermissions.length + locationPermissions.length);
        System.arraycopy(locationPermissions, 0, permissions, phonePermissions.length, locationPermissions.length);
        return permissions;
    }

    private String[] getLocationPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    private String[] getPhonePermissions() {
        // On API 30 (R) and later READ_PHONE_NUMBERS is requested, below that READ_PHONE_STATE;
        // the array always has one element.
        return new String[]{
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE
        };
    }

    public byte checkPermissions() {
        String[] phonePermissions = getPhonePermissions();
        String[] locationPermissions = getLocationPermissions();
        boolean hasPhonePermissions = hasPermissions(phonePermissions);
        boolean hasLocationPermissions = hasPermissions(locationPermissions);
        // Example: phone granted and location missing makes the first two tests false and the
        // third true, so NO_LOCATION_PERMISSIONS (2) is returned. The location group counts as
        // granted only if all four are held.
        if (!hasPhonePermissions && !hasLocationPermissions) {
            return NO_ALL_PERMISSIONS;
        } else if (!hasPhonePermissions) {
            return NO_PHONE_PERMISSIONS;
        } else if (!hasLocationPermissions) {
            return NO_LOCATION_PERMISSIONS;
        } else {
            return HAS_ALL_PERMISSIONS;
        }
    }

    public void getDeepInfo(Activity activity, String fundSource, IFmDeepListener listener) {
        // Stored before the permission check so that collectors answering later reach this call's
        // listener; a second call before the first answer sends the first result to the newer
        // listener.
        this.listener = listener;
        String[] allPermissions = getAllPermissions();
        // When permissions are missing, the listener gets (false, "noPermissions", null) and the
        // dialog is shown. Collection is not restarted here after a grant, so the caller must call
        // again.
        if (!hasPermissions(allPermissions)) {
            if (listener != null) {
                listener.callBack(false, "noPermissions", null);
            }
            showPermissionRequest(activity, allPermissions);
            return;
        }
        // "432" and "411" go to the ApexSoft collector, "111" to UserApi, and "311", "312" or
        // "ufx" in any case to the UFX collector. Anything else, including null, goes to the CTP
        // background task.
        if ("432".equals(fundSource) || "411".equals(fundSource)) {
            collectApexInfo(context);
        } else if ("111".equals(fundSource)) {
            fetchSystemInfo(context);
        } else if ("311".equals(fundSource) || "312".equals(fundSource) || "ufx".equalsIgnoreCase(fundSource)) {
            collectUfxInfo();
        } else {
            // A new task is created on each call because an AsyncTask instance can be executed
            // only once.
            new CollectInfoTask().execute();
        }
    }

    /**
     * Asks for both groups even if some are already granted, and reports no outcome.
     */
    public void requestPermissions(Activity activity) {
        showPermissionRequest(activity, getAllPermissions());
    }

}
