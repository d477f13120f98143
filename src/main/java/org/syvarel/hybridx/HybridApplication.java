package org.syvarel.hybridx;

import android.app.Application;

import org.syvarel.hybridx.bridge.DialogManager;
import org.syvarel.hybridx.bridge.TopBarManager;
import org.syvarel.hybridx.ui.FontManager;

/**
 * Sets the app going: the bridge's handlers, the icon fonts and the page preloading.
 */
public class HybridApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HybridBridge.registerHandler("dialog", DialogManager::new);
        HybridBridge.registerHandler("topbar", TopBarManager::new);
        FontManager.getInstance().init(this);
        PageManager.getInstance().init(this);
    }
}
