/*
 * Native module that lets the hybrid web layer use FemasDeepApi. Action codes choose a MAC lookup,
 * a permission status check or a permission request; any other code runs a full collection with
 * params as the fund source. Results go back through the JsCallback as a success flag plus a
 * string.
 */
package com.talsaza.femas.deep.plugin;

import android.content.Context;
import android.util.Log;

import com.talsaza.femas.deep.api.FemasDeepApi;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.IPUtil;
import com.talsaza.femas.deep.util.MacUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.syvarel.hybridx.module.JsCallback;
import org.syvarel.hybridx.module.NativeModule;

/**
 * Deep supervise module.
 */
public class DeepSupervisePlugin implements NativeModule {

    private static final String TAG = DeepSupervisePlugin.class.getSimpleName();

    private void executeDeepInfo(JsCallback callback, String fundSource) {
        // FemasDeepApi is a singleton, so only its first context is used; the lambda below becomes
        // its listener and holds this callback until the next request.
        FemasDeepApi deepApi = FemasDeepApi.getInstance(callback.getActivity().getApplicationContext());
        deepApi.getDeepInfo(callback.getActivity(), fundSource, (done, err, data) -> callbackResult(callback, done, err, data));
    }

    @Override
    public void execute(JsCallback callback, String action, String params) {
        switch (action) {
            case "1001":
                Context appContext = callback.getActivity().getApplicationContext();
                String ip = IPUtil.getIPAddress(appContext);
                // Uses the two-argument MacUtil call and sends whatever it returns, with no
                // DeviceUtil fallback as in FemasDeepApi's report.
                String mac = MacUtil.getMacAddress(appContext, ip);
                callback.sendResult(true, mac);
                break;
            case "1002":
                byte status = FemasDeepApi.getInstance(callback.getActivity().getApplicationContext()).checkPermissions();
                // Success is true only for HAS_ALL_PERMISSIONS; the status is sent as decimal
                // text, e.g. "2" when location permissions are missing.
                callback.sendResult(status == FemasDeepApi.HAS_ALL_PERMISSIONS, String.valueOf(status));
                break;
            case "1003":
                // This action sends no result.
                FemasDeepApi.getInstance(callback.getActivity().getApplicationContext()).requestPermissions(callback.getActivity());
                break;
            default:
                // Any other action code, unknown ones included, starts a collection with params as
                // the fund source.
                executeDeepInfo(callback, params);
        }
    }

    private static void callbackResult(JsCallback callback, boolean done, String err, DeepSupervise data) {
        // On success the DeepSupervise is sent as JSON; on failure the error text is sent, such as
        // "noPermissions" from FemasDeepApi.
        if (done) {
            Gson gson = new GsonBuilder().create();
            callback.sendResult(true, gson.toJson(data));
        } else {
            callback.sendResult(false, err);
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy.");
    }

}
