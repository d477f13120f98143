/*
 * Prepares the app when its process starts. It tracks activities and registers the bridge's five
 * handler factories before any page builds a bridge. It then starts the font and page managers,
 * and the update manager when the application has meta-data.
 */
package org.syvarel.hybridx;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.syvarel.hybridx.bridge.DialogManager;
import org.syvarel.hybridx.bridge.LocationBridge;
import org.syvarel.hybridx.bridge.MediaBridge;
import org.syvarel.hybridx.bridge.TopBarManager;
import org.syvarel.hybridx.bridge.UpdateBridge;
import org.syvarel.hybridx.ui.FontManager;
import org.syvarel.hybridx.update.UpdateManager;

/**
 * Sets the app going: the activity stack, the bridge's handlers, the icon fonts, the page
 * preloading and the update check (settings from the application's meta-data).
 */
public class HybridApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The stack is registered here so that ActivityStack.current() sees every activity, the
        // first one included.
        registerActivityLifecycleCallbacks(ActivityStack.getInstance());
        // Each HybridBridge built later creates one instance of every factory registered here, in
        // this order.
        HybridBridge.registerHandler("dialog", DialogManager::new);
        HybridBridge.registerHandler("topbar", TopBarManager::new);
        HybridBridge.registerHandler("location", LocationBridge::new);
        HybridBridge.registerHandler("update", UpdateBridge::new);
        HybridBridge.registerHandler("media", MediaBridge::new);
        FontManager.getInstance().init(this);
        PageManager.getInstance().init(this);

        Bundle meta = null;
        try {
            meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without meta-data the update manager is never initialised. When meta-data exists but a
        // key is missing, that value reaches init as null.
        if (meta != null) {
            UpdateManager.getInstance().init(this, meta.getString("update-app-key"), meta.getString("update-app-secret"),
                    meta.getString("update-url"), true);
        }
    }
}
