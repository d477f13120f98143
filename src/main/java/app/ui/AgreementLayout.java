package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.module.JsCallback;

/**
 * The app's part of the one-click login page; it keeps the callback of the page that opened it.
 */
public class AgreementLayout extends LinearLayout {
    private JsCallback pluginContext;

    public AgreementLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setPluginContext(JsCallback pluginContext) {
        this.pluginContext = pluginContext;
    }

    /**
     * The activity showing this layout: the newest one while it is attached, else the page's.
     */
    public Activity getOwnerActivity() {
        return isAttachedToWindow() ? ActivityStack.getInstance().current() : pluginContext.getActivity();
    }
}
