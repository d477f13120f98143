package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;

/**
 * Keeps one PageView made ahead of time, ready for the next main page.
 */
public class PageManager {
    @SuppressLint("StaticFieldLeak")
    private static final PageManager INSTANCE = new PageManager();
    private Context context;
    private PageView preloaded;

    public static PageManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        preloadNext();
    }

    /**
     * Hands the preloaded view over (null when none is ready); the caller owns it from then on.
     */
    public PageView getPreloadedPageView() {
        PageView view = preloaded;
        preloaded = null;
        return view;
    }

    /**
     * Makes the next view once the main thread is idle.
     */
    public void preloadNext() {
        if (context == null) {
            return;
        }
        Looper.myQueue().addIdleHandler(() -> {
            if (preloaded == null) {
                preloaded = new PageView(context);
            }
            return false;
        });
    }
}
