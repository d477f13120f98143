/*
 * Hosts one PageView below a toolbar and serves as its PageListener. The activity forwards
 * lifecycle events, activity and permission results, configuration changes, menu preparation and
 * selection, and back presses to the page. The page calls back to change the title, title dropdown
 * or tabs, top bar colors and visibility, fullscreen and the options menu. Top bar state inherited
 * from BaseActivity is updated here before refreshTopBar or switchFullScreen reapplies the system
 * bars. Back is a round trip: onBackPressed asks the page, and only the page's onPageBack leads to
 * the inherited back handling.
 */
package org.syvarel.hybridx;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.syvarel.hybridx.utils.ColorParser;
import org.syvarel.hybridx.views.DropDownView;
import org.syvarel.hybridx.views.TabsView;

public class HybridActivity extends BaseActivity implements PageView.PageListener {
    /**
     * This is null before onCreate and after onDestroy, and every forwarding method checks it.
     */
    private PageView pageView = null;
    private MessageHandler messageHandler = null;

    /**
     * Lets onResume skip forwarding the first resume, which directly follows the loadPage call in
     * onCreate.
     */
    private boolean firstResume = true;

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed activity reachable,
     * and messages arriving after it is collected are dropped. Only what=100 is handled, and it
     * runs the inherited back handling.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<HybridActivity> mActivity;

        MessageHandler(HybridActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HybridActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            if (100 == msg.what) {
                activity.callSuperOnBackPressed();
            }
        }
    }

    /**
     * Dropdown and tab positions go straight to the page as indexes into the array it supplied.
     */
    private void onSpinnerItemSelected(int position){
        if(pageView!=null){
            pageView.onTitleOptionSelected(position);
        }
    }

    private void onTabItemSelected(int position){
        if(pageView!=null){
            pageView.onTitleTabSelected(position);
        }
    }

    /**
     * Reads the current flags so that only the hide-navigation layout bit is removed.
     */
    private void clearTransientFlag(){
        int flag = getWindow().getDecorView().getSystemUiVisibility();
        flag &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * Runs BaseActivity.onBackPressed, which still drops the press while input is blocked.
     */
    private void callSuperOnBackPressed(){
        super.onBackPressed();
    }

    /**
     * Adds the hide-navigation layout bit to the current flags. About 10 ms later, on this
     * thread's looper, it removes the bit again from whatever flags are set then.
     */
    private void applyTransientFlag(){
        int flag = getWindow().getDecorView().getSystemUiVisibility();
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flag);

        new Handler().postDelayed(()-> HybridActivity.this.clearTransientFlag(),10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("HybridActivity",String.format("onActivityResult(%d, %d)",requestCode, resultCode));
        if(pageView!=null){
            pageView.onHostActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("HybridActivity","HybridActivity.onBackPressed()");
        if(pageView!=null){
            pageView.onHostBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The page hears of the new orientation before the superclass handles the change.
        if(pageView!=null){
            pageView.onHostOrientationChanged(newConfig.orientation);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already resolved all settings and applied the theme and bar colors,
        // so the fields read below hold their final values.
        super.onCreate(savedInstanceState);

        Log.d("HybridActivity","onCreate()");

        setContentView(LayoutIds.activityHybrid);
        messageHandler = new MessageHandler(this);

        String pageParams = getIntent().getStringExtra("params");
        Log.d("HybridActivity", "pageParams = "+pageParams);

        RelativeLayout view = findViewById(IdRes.rootLayout);
        Toolbar toolbar = findViewById(IdRes.toolbar);
        if (toolbar != null) {
            // A zero color leaves the toolbar's themed background.
            if (this.mTopBarBackgroundColor != 0) {
                toolbar.setBackgroundColor(this.mTopBarBackgroundColor);
            }
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // Only non-main pages show an up arrow, and a click on it reaches
            // onOptionsItemSelected as android.R.id.home.
            actionBar.setHomeButtonEnabled(!this.mIsMainPage);
            actionBar.setDisplayHomeAsUpEnabled(!this.mIsMainPage);
            if(mTitle!=null) {
                actionBar.setTitle(mTitle);
            }
            if(mSubTitle!=null) {
                actionBar.setSubtitle(mSubTitle);
            }
            if ("hidden".equalsIgnoreCase(mTopBarVisibility)) {
                actionBar.hide();
            }
        }

        // WebView remote debugging is enabled only in debuggable builds.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Each creation takes the preloaded view and asks for another one to be preloaded. The
        // cached view is used only for a main page without saved state. In every other case it is
        // destroyed and a fresh PageView is built.
        PageView cachedPageView = PageManager.getInstance().getPreloadedPageView();
        PageManager.getInstance().preloadNext();

        PageView v = null;
        if(this.mIsMainPage){
            if (savedInstanceState == null){
                v = cachedPageView;
            }else{
                if(cachedPageView!=null){
                    cachedPageView.destroy();
                }
            }
        }
        else{
            if(cachedPageView!=null){
                cachedPageView.destroy();
            }
        }

        if (v==null) {
            v = new PageView(this);
            Log.d("HybridActivity","No-Preload");
        }

        // Host, settings and listener are all set before loadPage is called.
        v.setPageHost(this);
        v.setPageUri(this.mPageUri);
        v.setPageParams(pageParams);
        v.setPageBackgroundColor(this.mPageBackgroundColor);
        v.setPageRefreshEnabled(this.mPageRefreshEnabled);
        v.setPageLoadMoreEnabled(this.mPageLoadMoreEnabled);
        v.setPageZoomDisabled(this.mPageZoomDisabled);
        v.setPageScrollBarVisibility(this.mPageScrollBarVisibility);

        v.setListener(this);
        pageView = v;

        pageView.loadPage();

        // A view can have only one parent, so the page is detached from any previous one before it
        // is added at index 1 of the root, below the toolbar.
        ViewGroup parent = (ViewGroup) pageView.getParent();
        if (parent != null) {
            parent.removeView(pageView);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, IdRes.toolbar);

        view.removeView(pageView);
        view.addView(pageView, 1, params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d("HybridActivity","onDestroy()");
        // The page is destroyed and cleared before super.onDestroy, so any later forwarding call
        // sees null.
        if(pageView!=null){
            pageView.destroy();
            pageView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home goes through onBackPressed, so the page still decides whether to leave. Other item
        // ids go to the page, which built the menu in onPrepareMenu.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        else {
            if(pageView!=null){
                pageView.onMenuItemSelected(itemId);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageBack() {
        // Posting rather than calling directly runs the back handling after the page's current
        // call returns, on the thread that created the handler in onCreate.
        Message msg = new Message();
        msg.what = 100;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onPageEvent(String name, String data) {
        // Page events are only logged here.
        Log.d("HybridActivity","onPageEvent() name="+name+" data="+data);
    }

    @Override
    public void onPageSetFullScreen(boolean fullScreen){
        // switchFullScreen updates mIsFullscreen and the system flags. The action bar comes back
        // only if the top bar is not meant to be hidden.
        switchFullScreen(fullScreen);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        if(fullScreen){
            actionBar.hide();
        }
        else {
            if(!"hidden".equalsIgnoreCase(mTopBarVisibility)) {
                actionBar.show();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d("HybridActivity", "onPause()");
        if (pageView!=null) {
            pageView.onHostPause();
            // isFinishing separates leaving for good from a plain pause, and in that case the page
            // gets both calls.
            if (this.isFinishing()) {
                pageView.onHostFinishing();
            }
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared each time so the page rebuilds it whole, and onTopBarMenuInvalidate
        // triggers this again.
        menu.clear();

        if(pageView!=null){
            pageView.onPrepareMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(pageView!=null){
            pageView.onHostPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HybridActivity","onResume()");
        // Only the second and later resumes are forwarded.
        if(pageView!=null && !firstResume){
            pageView.onHostResume();
        }
        if(firstResume) {
            firstResume = false;
        }
    }

    @Override
    protected void onStop() {
        Log.d("HybridActivity","onStop()");
        if(pageView!=null){
            pageView.onHostStop();
        }
        super.onStop();
    }

    @Override
    public void onTopBarHide(boolean animate) {
        // Acts only when not fullscreen and the bar is currently shown. The visibility is changed
        // first because refreshTopBar reads it, which makes the status bar transparent with
        // content laid out beneath it.
        if(!mIsFullscreen && !"hidden".equalsIgnoreCase(mTopBarVisibility)){
            mTopBarVisibility = "hidden";
            refreshTopBar();

            ActionBar supportActionBar = getSupportActionBar();
            if(supportActionBar!=null) {
                supportActionBar.hide();
            }
            this.applyTransientFlag();
        }
    }

    @Override
    public void onTopBarMenuInvalidate() {
        invalidateOptionsMenu();
    }

    @Override
    public void onTopBarSetBackgroundColor(String color) {
        // Ignored while the top bar is hidden, and also for a null or empty color. The toolbar
        // gets the color, the status bar its darkened shade and the recents entry the opaque
        // color. The navigation bar follows only when no navigation bar color was configured.
        if ("hidden".equalsIgnoreCase(mTopBarVisibility)) {
            return;
        }

        if (color!=null && !color.isEmpty()) {
            mTopBarBackgroundColor = ColorParser.parseColor(color);
            Toolbar toolbar = findViewById(IdRes.toolbar);
            if (toolbar != null) {
                toolbar.setBackgroundColor(mTopBarBackgroundColor);
            }
            int c = darkColor(mTopBarBackgroundColor);
            getWindow().setStatusBarColor(c);
            ActivityManager.TaskDescription description = new ActivityManager.TaskDescription((mTitle == null ? "" : mTitle), null, mTopBarBackgroundColor | 0xFF000000);
            setTaskDescription(description);
            if(mNaviBarBackgroundColor==0) {
                getWindow().setNavigationBarColor(mTopBarBackgroundColor);
            }
        }
    }

    @Override
    public void onTopBarSetForegroundStyle(String style) {
        // The style is stored before refreshTopBar so that status and navigation bar icons follow
        // it. Anything other than "dark" counts as light for the toolbar text colors.
        mTopBarForegroundStyle = style;
        refreshTopBar();

        Toolbar toolbar = findViewById(IdRes.toolbar);
        if (toolbar != null) {
            Resources r = getResources();
            if ("dark".equalsIgnoreCase(style)) {
                toolbar.setTitleTextColor(r.getColor(ColorIds.darkTitle));
                toolbar.setSubtitleTextColor(r.getColor(ColorIds.darkSubtitle));
            }
            else {
                toolbar.setTitleTextColor(r.getColor(ColorIds.lightTitle));
                toolbar.setSubtitleTextColor(r.getColor(ColorIds.lightSubtitle));
            }
        }
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar==null) {
            return;
        }
        // Removing the custom view drops any dropdown or tabs, so the plain title and subtitle
        // show.
        actionBar.setCustomView(null);
        actionBar.setTitle(title);
        actionBar.setSubtitle(subTitle);
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray options, int selected) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar==null) {
            return;
        }

        actionBar.setDisplayShowCustomEnabled(true);
        // Any previous custom view is removed first, so a null or empty array leaves the bar with
        // no custom view.
        actionBar.setCustomView(null);

        if (options!=null && options.length()!=0) {
            DropDownView spinner = new DropDownView(HybridActivity.this);
            spinner.setListener(position -> onSpinnerItemSelected(position));

            // optString turns each entry into text, and a missing entry becomes an empty string.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(HybridActivity.this, LayoutIds.spinnerItem);
            for(int i =0; i < options.length() ; ++i) {
                spinnerAdapter.add(options.optString(i));
            }

            spinner.setAdapter(spinnerAdapter);

            actionBar.setCustomView(spinner, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            ));

            // selected is an index into options, applied after the spinner is attached to the bar.
            spinner.setSelection(selected);
        }
    }

    @Override
    public void onTopBarSetTitleTabs(JSONArray tabs, int selected) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar==null) {
            return;
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(null);
        if(tabs!=null && tabs.length()!=0){
            TabsView tabsView = new TabsView(HybridActivity.this);
            tabsView.setListener(position -> onTabItemSelected(position));

            for (int i=0; i< tabs.length(); ++i){
                String title = tabs.optString(i);

                TabsView.Tab tab = new TabsView.Tab(HybridActivity.this);
                tab.setText(title);
                tabsView.addTab(tab);
            }

            // Tabs take at least the action bar's height at the time of this call.
            tabsView.setMinimumHeight(actionBar.getHeight());
            actionBar.setCustomView(tabsView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            ));
            tabsView.selectTab(selected);
        }
    }

    @Override
    public void onTopBarShow(boolean animate) {
        // Mirrors onTopBarHide: it acts only when not fullscreen and the bar is hidden. It marks
        // the bar visible, then rebuilds the flags so the status bar takes the darkened top bar
        // color again.
        if(!mIsFullscreen && "hidden".equalsIgnoreCase(mTopBarVisibility)){
            mTopBarVisibility = "visible";
            refreshTopBar();

            ActionBar supportActionBar = getSupportActionBar();
            if(supportActionBar!=null){
                supportActionBar.show();
            }
            this.applyTransientFlag();
        }
    }
}
