/*
 * Runs a one-click phone-number login through the SSO SDK's AuthnHelper on behalf of the hybrid
 * web layer. execute stores the calling activity and JsCallback and requests READ_PHONE_STATE;
 * once that permission is held, a loading indicator is shown and startAuth runs. startAuth builds
 * the themed authorization page, which also sets up authHelper, then reads the app id and key and
 * starts loginAuth with request code 3333. onTokenComplete turns the SDK's JSON answer into a
 * result for JavaScript or a toast. context and pluginCallback are replaced on each execute, and
 * authHelper on each startAuth.
 */
package com.talsaza.femas.mobile.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.ui.AgreementLayout;
import app.base.module.mobile.MobileColors;
import app.base.module.mobile.MobileStrings;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.manager.FmWidgetManager;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.mobile.bean.FmOneClickLoginResp;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.cmic.sso.sdk.view.AuthThemeConfig;
import com.cmic.sso.sdk.view.LoginClickListener;

import org.json.JSONObject;
import org.syvarel.hybridx.module.JsCallback;
import org.syvarel.hybridx.module.NativeModule;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;

public class OneClickLoginPlugin implements NativeModule {

    static final String TAG = OneClickLoginPlugin.class.getSimpleName();
    /**
     * Package-private so LoginCallBack can read it; it holds the calling activity, not the
     * application context.
     */
    Context context;
    private String appId;
    private String appKey;
    private AuthnHelper authHelper;
    /**
     * A token answer goes to whichever callback the most recent execute stored.
     */
    private JsCallback pluginCallback;
    private FmHybridActivity activity;

    private void onTokenComplete(View contentView, int requestCode, JSONObject ret) {
        // Only answers for request code 3333, the code startAuth passes, are handled; any other
        // code skips straight to hiding the loading indicator.
        if (3333 == requestCode) {
            if (ret != null) {
                String resultCode = ret.optString("resultCode");
                String resultDesc = ret.optString("resultDesc");
                Log.d(TAG, "onGetTokenComplete: " + resultCode + " / " + resultDesc);
                // On "103000" the token and appId are sent as a JSON string with errorCode "0" and
                // the auth page is closed; returning here skips hideLoading.
                if ("103000".equals(resultCode)) {
                    String token = ret.optString("token");
                    String jResp = " {\"errorCode\": \"0\", \"token\": \"" + token + "\", \"appId\": \"" + appId + "\"}";
                    pluginCallback.sendResult(true, jResp);
                    authHelper.quitAuthActivity();
                    return;
                } else if (!"200020".equals(resultCode)) {
                    if (contentView.isAttachedToWindow()) {
                        FmWidgetManager.toast(context, context.getString(MobileStrings.loginFailed));
                    } else {
                        pluginCallback.sendResult(false, "{\"errorCode\": \"-1\"}");
                    }
                }
            } else {
                // A null answer is reported only after the page is gone; while the page shows,
                // nothing is sent.
                if (!contentView.isAttachedToWindow()) {
                    pluginCallback.sendResult(false, "{\"errorCode\": \"-1\"}");
                }
            }
        }
        FmWidgetManager.hideLoading();
    }

    private static void onLoginPageIn(String vendorType, JSONObject json) {
        Log.d(TAG, "onLoginPageInComplete: " + vendorType + " / " + json);
        FmWidgetManager.hideLoading();
    }

    private void startAuth() {
        // buildAuthView must run first, because it assigns authHelper and installs the theme that
        // loginAuth uses.
        View contentView = buildAuthView();
        // appId is kept in a field because onTokenComplete puts it into the success JSON.
        appId = FmSystemInfoUtil.getAppMetaStr(context, "FEMASAPP_CMIC_APP_ID");
        appKey = FmSystemInfoUtil.getAppMetaStr(context, "FEMASAPP_CMIC_APP_KEY");
        // contentView is captured so that onTokenComplete can tell whether the auth page is still
        // attached.
        TokenListener listener = (rc, json) -> onTokenComplete(contentView, rc, json);
        authHelper.loginAuth(appId, appKey, listener, 3333);
    }

    private View buildAuthView() {
        String lang = FmSystemInfoUtil.getAndSetAppLanguage(context);
        int colorPrimary = ContextCompat.getColor(context, MobileColors.primaryColor);
        // Built on the application context; setPluginContext hands it the current JsCallback.
        AgreementLayout contentView = new AgreementLayout(context.getApplicationContext());
        contentView.setPluginContext(pluginCallback);

        AuthThemeConfig.Builder builder = new AuthThemeConfig.Builder();
        //一键登录按钮点击状态的监听
        builder.setLogBtnClickListener(new LoginClickListener() {
            @Override
            public void onLoginClickStart(Context context, JSONObject obj) {
                Log.d(TAG, "onLoginClickStart: " + obj);
                // Shows loading over the activity that owns the content view while the SDK handles
                // the button press.
                FmWidgetManager.showLoading(contentView.getOwnerActivity());
            }

            @Override
            public void onLoginClickComplete(Context context, JSONObject obj) {
                Log.d(TAG, "onLoginClickComplete: " + obj);
            }
        });

        // 运营商协议信息
        String middle = context.getString(MobileStrings.privacyAgreementPrefix);
        // The operator-terms label is appended to the localized prefix between $$ markers and
        // passed as the privacy alignment text.
        String agreement = middle + "$$运营商条款$$";
        builder.setPrivacyAlignment(agreement, null,
                null, null, null, null, null, null, null);
        builder.setPrivacyText(11, ContextCompat.getColor(context, MobileColors.textColor), colorPrimary, false, false);

        // 设置复选框样式资源
        builder.setCheckBoxImgPath("fm_checkbox_select", "fm_checkbox_unselect", 20, 20);

        // 设置状态栏
        builder.setStatusBar(ContextCompat.getColor(context, MobileColors.statusBarColor), true);

        // 设置APP语言
        builder.setAppLanguageType(lang.equals("en") ? 2 : 0);

        // 设置授权页窗口模式
        builder.setAuthPageWindowMode(0, 0);

        // 设置登录按钮尺寸
        builder.setLogBtn(-1, 50);
        builder.setLogBtnImgPath("fm_button_primary");

        // 设置自定义授权页布局View
        builder.setAuthContentView(contentView);

        // 设置手机号样式
        builder.setNumberColor(ContextCompat.getColor(context, MobileColors.textColor));
        builder.setNumberSize(26, true);

        // 设置导航栏颜色
        builder.setNavColor(colorPrimary);

        // 对用户提示文案：未开启选择框时文案
        builder.setCheckTipText(null);
        builder.setThemeId(-1);

        // The SDK's debug mode follows FemasBaseApi's debug flag.
        AuthnHelper.setDebugMode(FemasBaseApi.getInstance().isEnableDebug());

        // 获取拉取授权页句柄，并配置SDK主题
        authHelper = AuthnHelper.getInstance(context.getApplicationContext());
        // The page-in callback only logs and hides the loading indicator shown before loginAuth.
        authHelper.setPageInListener((tp, json) -> onLoginPageIn(tp, json));
        authHelper.setAuthThemeConfig(builder.build());
        return contentView;
    }

    private void onPermissionGranted() {
        FmWidgetManager.showLoading(activity);
        startAuth();
    }

    /**
     * Created once per plugin; FmPermissionHelper calls it once READ_PHONE_STATE is held, which
     * leads to onPermissionGranted.
     */
    private final FmPermissionHelper.OnPermissionListener permissionListener = this::onPermissionGranted;

    @Override
    public void destroy() {
        // Unhooks the theme and page-in listener from the SDK instance; the next startAuth sets
        // authHelper again through buildAuthView.
        if (authHelper != null) {
            authHelper.setAuthThemeConfig(null);
            authHelper.setPageInListener(null);
            authHelper = null;
        }
    }

    @Override
    public void execute(JsCallback jsCallback, String action, String string) {
        // Both fields are stored on every call before the action is checked; the switch below does
        // nothing, so every action code runs the login flow.
        context = jsCallback.getActivity();
        pluginCallback = jsCallback;
        switch (action) {
            case "1001":
                break;
        }
        // FmHybridActivity hosts go through FmPermissionHelper with permissionListener; other
        // activities use EasyPermissions directly with request code 12.
        if (context instanceof FmHybridActivity) {
            activity = (FmHybridActivity) context;
            FmPermissionHelper.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    context.getString(MobileStrings.phonePermissionRationale),
                    permissionListener);
        } else {
            // When the permission is missing here, only the dialog is shown; this method does not
            // start the login after a grant.
            if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                Activity act = jsCallback.getActivity();
                EasyPermissions.requestPermissions(act, context.getString(MobileStrings.phonePermissionRationale)
                        , 12
                        , Manifest.permission.READ_PHONE_STATE);
            } else {
                FmWidgetManager.showLoading(jsCallback.getActivity());
                startAuth();
            }
        }
    }

    /**
     * Retrofit callback for a login response; its plugin field supplies the context for the
     * failure toasts.
     */
    static class LoginCallBack implements FmFundCallBack<FmOneClickLoginResp> {

        OneClickLoginPlugin plugin;

        @Override
        public void beforeRequest() {
            FmFundCallBack.super.beforeRequest();
        }

        @Override
        public void onSuccess(Call<FmOneClickLoginResp> call, FmOneClickLoginResp response) {
            // Success needs errorCode "0" and non-null data, and then it only logs; any other
            // response shows the login-failed toast.
            if ("0".equals(response.getErrorCode())) {
                FmOneClickLoginResp.Data data = response.getData();
                if (data != null) {
                    data.getPhone();
                    data.getJwtToken();

                    Log.d(TAG, "onResponse: success");
                    return;
                }
            }
            FmWidgetManager.toast(plugin.context, plugin.context.getString(MobileStrings.loginFailed));
        }

        @Override
        public void onFailure(Call<FmOneClickLoginResp> call, Throwable t) {
            FmWidgetManager.toast(plugin.context, plugin.context.getString(MobileStrings.loginFailed));
        }

        @Override
        public void onResponse() {
            // Only this hook hides the loading indicator; onSuccess and onFailure leave that to
            // it.
            FmWidgetManager.hideLoading();
        }
    }
}
