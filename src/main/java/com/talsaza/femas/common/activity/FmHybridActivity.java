package com.talsaza.femas.common.activity;

import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.deep.plugin.DeepSupervisePlugin;
import com.talsaza.femas.mobile.plugin.OneClickLoginPlugin;

import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridBridge;

/**
 * The app's page activity: the container's page with the app's plug-ins, which pages call as
 * "deepSupervise" and "oneClickLogin".
 */
public class FmHybridActivity extends HybridActivity {
    static {
        HybridBridge.registerModule("deepSupervise", DeepSupervisePlugin::new);
        HybridBridge.registerModule("oneClickLogin", OneClickLoginPlugin::new);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FmPermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }
}
