/*
 * Prepares update-check parameters and opens the update screen. createParams reads the packaged
 * main and sub version codes from manifest meta-data and compares them with codes saved in private
 * SharedPreferences. It then picks which pair to send. It also records the choice in a boolean
 * status flag, and clears the saved codes when the packaged pair wins. startUpdateActivity passes
 * the parameters and a check result to UpdateActivity as extras, then clears UpdateManager's
 * update-available flag.
 */
package org.syvarel.hybridx.update.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.syvarel.hybridx.AnimRes;
import org.syvarel.hybridx.update.UpdateActivity;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.update.model.Version;

/**
 * 升级助手
 */
public class UpdateHelper {

    private static final String SHARED_PREFERENCES_NAME = "hbridx_update_share_data";
    /**
     * Saved codes are kept as decimal strings, and an empty string means none is saved.
     */
    private static final String SHARED_PREFERENCES_MAINCODE_NAME = "hbridx_update_share_data_maincode";
    private static final String SHARED_PREFERENCES_SUBCODE_NAME = "hbridx_update_share_data_subcode";
    private static final String SHARED_PREFERENCES_STATUS_NAME = "hbridx_update_share_data_status";

    /**
     * 构建检测参数
     *
     * @param context   上下文
     * @param url       检测地址
     * @param appKey    应用key
     * @param appSecret 应用SECRET
     * @return 参数
     */
    public static UpdateParams createParams(Context context, String url, String appKey, String appSecret) {
        // Returns null for a bad URL or empty key or secret. VersionChecker.checkUpdate ignores
        // null params, so no check happens.
        if (!isValidUrl(url) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            return null;
        }

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int apkMainCode = -1;
        int apkSubCode = -1;
        if (applicationInfo != null && applicationInfo.metaData != null) {
            // Bundle.getInt returns 0 for a missing key, which the check below rejects.
            apkMainCode = applicationInfo.metaData.getInt("main-version-code");
            apkSubCode = applicationInfo.metaData.getInt("sub-version-code");
        }

        // Both codes must be at least 1, matching VersionChecker's own check.
        if (apkMainCode < 1 || apkSubCode < 1) {
            return null;
        }

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // 1 means send the packaged codes; 2 means send the saved codes.
        int path = 1;

        int storedMainCode = -1;
        int storedSubCode = -1;

        if (null != sp) {
            String storedMainText = sp.getString(SHARED_PREFERENCES_MAINCODE_NAME, "");
            String storedSubText = sp.getString(SHARED_PREFERENCES_SUBCODE_NAME, "");
            // Both saved values must be non-empty before either is used.
            if (!TextUtils.isEmpty(storedMainText) && !TextUtils.isEmpty(storedSubText)) {
                try {
                    storedMainCode = Integer.parseInt(storedMainText);
                    storedSubCode = Integer.parseInt(storedSubText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Example: packaged 3/5 with saved 3/7 gives path 2 and sends 3/7. Saved 4/7 or
                // 3/5 gives path 1 and sends 3/5.
                if (apkMainCode == storedMainCode && storedSubCode > apkSubCode) {
                    //基座版本一致而且bundle版本大于apk版本
                    path = 2;
                } else {
                    path = 1;
                }

            }
        }
        if (path == 2) {
            Log.w("UpdateHelper", "native path " + " , mainCode =" + storedMainCode + ",subCode = " + storedSubCode);

            SharedPreferences.Editor editor = sp.edit();
            // true records that the saved codes are in use.
            editor.putBoolean(SHARED_PREFERENCES_STATUS_NAME, true);
            editor.apply();

            apkMainCode = storedMainCode;
            apkSubCode = storedSubCode;

        } else {
            Log.w("UpdateHelper", "package path " + " , mainCode =" + apkMainCode + ",subCode = " + apkSubCode);

            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SHARED_PREFERENCES_STATUS_NAME, false);
            // Path 1 erases the saved codes, so later calls use the packaged codes until new ones
            // are saved.
            editor.putString(SHARED_PREFERENCES_MAINCODE_NAME, "");
            editor.putString(SHARED_PREFERENCES_SUBCODE_NAME, "");
            editor.apply();
        }

        UpdateParams params = new UpdateParams();
        params.setUrl(url);
        params.setAppKey(appKey);
        params.setAppSecret(appSecret);
        params.setMainCode(apkMainCode);
        params.setSubCode(apkSubCode);

        return params;
    }


    /**
     * 校验接口地址
     *
     * @param url 接口地址
     * @return true: 有效 false : 无效
     */
    private static boolean isValidUrl(String url) {
        // Null or empty is rejected. Otherwise any string java.net.URL accepts passes, which
        // requires a protocol it knows, such as http.
        if (null != url && url.length() > 0) {
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                Log.d("UpdateHelper", "isValidURL: e =" + e);
            }
        }
        return false;
    }

    /**
     * 启动升级界面
     *
     * @param context      上下文
     * @param params       检测参数
     * @param updateStatus 版本状态
     * @param mainV        基座信息
     * @param subV         差量信息
     */
    public static void startUpdateActivity(Context context, UpdateParams params, int updateStatus, Version mainV, Version subV) {
        Intent intent = new Intent(context, UpdateActivity.class);
        // Needed because context may be an Application or Service rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These putExtra overloads only accept Serializable or Parcelable values, so UpdateParams
        // and Version must be one of these.
        intent.putExtra("params", params);
        intent.putExtra("checkStatus", updateStatus);
        intent.putExtra("mainV", mainV);
        intent.putExtra("subV", subV);

        context.startActivity(intent);

        // The custom transition is applied only when an Activity started the screen.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.overridePendingTransition(AnimRes.enterAnim, AnimRes.exitAnim);
        }
        UpdateManager.getInstance().setUpdateAvailable(false);
    }
}
