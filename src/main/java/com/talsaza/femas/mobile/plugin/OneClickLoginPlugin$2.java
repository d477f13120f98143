package com.talsaza.femas.mobile.plugin;

import android.util.Log;

import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.manager.FmWidgetManager;
import com.talsaza.femas.mobile.bean.FmOneClickLoginResp;

import app.base.module.mobile.MobileStrings;

import retrofit2.Call;

/**
 * The plugin field must be set before any callback runs, because failures toast through its
 * context.
 */
class OneClickLoginPlugin$2 implements FmFundCallBack<FmOneClickLoginResp> {

    OneClickLoginPlugin plugin;

    @Override
    public void beforeRequest() {
        FmFundCallBack.super.beforeRequest();
    }

    @Override
    public void onSuccess(Call<FmOneClickLoginResp> call, FmOneClickLoginResp response) {
        // Success needs errorCode "0" and a non-null data body; anything else shows the
        // login-failed toast.
        if ("0".equals(response.getErrorCode())) {
            FmOneClickLoginResp.Data data = response.getData();
            if (data != null) {
                data.getPhone();
                data.getJwtToken();

                Log.d(OneClickLoginPlugin.TAG, "onResponse: success");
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
        FmWidgetManager.hideLoading();
    }

}
