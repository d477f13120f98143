/*
 * Sets up hybrid pages. In onCreate it reads page settings from the launching intent's "options"
 * JSON, then fills any setting still unset from the app's and this activity's manifest meta-data.
 * It applies the result to the theme, status bar, navigation bar, recents entry, orientation and
 * system UI flags. Subclasses read the protected fields it leaves behind, and they call
 * refreshTopBar, switchFullScreen and darkColor when the page later changes the bars. Lifecycle
 * callbacks keep mInputBlocked in step, so back and key presses are dropped while the activity is
 * stopped or after its state is saved.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.utils.ColorParser;

@SuppressLint("SourceLockedOrientationActivity")
public class BaseActivity extends AppCompatActivity {
    // true while the activity is stopped or has saved its state; back and key events are swallowed then
    private boolean mInputBlocked = false;
    /**
     * Both come from intent extras. mPageUri can later fall back to the app's "main-page"
     * meta-data.
     */
    protected String mPageUri = null;
    protected String mPageOptions = null;
    protected String mTitle = null;
    protected String mSubTitle = null;
    /**
     * An empty or null string, a zero color or a false flag counts as unset, and onCreate then
     * tries the activity's meta-data for that setting.
     */
    protected String mTopBarVisibility = null;
    protected String mTopBarForegroundStyle = null;
    protected int mTopBarBackgroundColor = 0;
    protected int mNaviBarBackgroundColor = 0;
    /**
     * 1 is portrait, 2 is landscape with immersive fullscreen and 3 is unspecified. Any other
     * value, including the default 0, leaves the requested orientation alone.
     */
    protected int mScreenOrientations = 0;
    /**
     * HybridActivity uses this to drop the up button and to decide whether to reuse a preloaded
     * page.
     */
    protected boolean mIsMainPage = false;
    protected boolean mIsFullscreen = false;

    protected int mPageBackgroundColor = 0;
    protected boolean mPageRefreshEnabled = false;
    protected boolean mPageLoadMoreEnabled = false;
    protected boolean mPageZoomDisabled = false;
    protected String mPageScrollBarVisibility = null;

    /**
     * Returns an opaque color with each RGB channel cut by a fifth using integer division, and the
     * input's alpha is dropped. For 0x3366CC: 51-10=41, 102-20=82 and 204-40=164, giving
     * 0xFF2952A4. darkColor(0) gives opaque black.
     */
    protected int darkColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = red - red * 2 / 10;
        green = green - green * 2 / 10;
        blue = blue - blue * 2 / 10;
        if (red < 0)
            red = 0;
        if (green < 0)
            green = 0;
        if (blue < 0)
            blue = 0;
        return Color.argb(0xFF, red, green, blue);
    }

    @Override
    public void onBackPressed(){
        if (!mInputBlocked){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        Log.d("BaseActivity","onCreate()");

        mInputBlocked = false;
        Intent intent = getIntent();
        mPageUri = intent.getStringExtra("uri");
        mPageOptions = intent.getStringExtra("options");
        // The page is treated as the main page only when neither extra is present. Otherwise it
        // becomes one only through the "isMainPage" option.
        if (mPageUri == null && mPageOptions == null) {
            mIsMainPage = true;
        }

        if (mPageOptions != null && !mPageOptions.isEmpty()) {
            try{
                // A malformed string throws in this constructor and is only logged, so every
                // option keeps its default. optString yields an empty string for a missing key, so
                // absent string settings end up empty rather than null.
                JSONObject options = new JSONObject(mPageOptions);
                mTitle  = options.optString("title");
                mSubTitle = options.optString("subTitle");
                mTopBarVisibility = options.optString("topBarVisibility");
                mTopBarForegroundStyle = options.optString("topBarForegroundStyle");//App/System topbar font color
                mTopBarBackgroundColor = ColorParser.parseColor(options.optString("topBarBackgroundColor"));
                mNaviBarBackgroundColor = ColorParser.parseColor(options.optString("naviBarBackgroundColor"));

                mScreenOrientations = options.optInt("orientations",0);
                mIsMainPage = options.optBoolean("isMainPage",false);
                mIsFullscreen = options.optBoolean("isFullscreen",false);

                mPageBackgroundColor = ColorParser.parseColor(options.optString("pageBackgroundColor"));

                mPageRefreshEnabled = options.optBoolean("pageRefreshEnabled",false);
                mPageLoadMoreEnabled = options.optBoolean("pageLoadMoreEnabled",false);
                mPageZoomDisabled  = options.optBoolean("pageZoomDisabled",false);
                mPageScrollBarVisibility = options.optString("pageScrollBarVisibility");
            }catch (JSONException e){
                Log.e("BaseActivity",Log.getStackTraceString(e));
            }
        }

        ///APP AndroidManifest.xml<meta-data>
        ApplicationInfo appInfo = null;
        // Application meta-data supplies only the page URI, and only when the intent gave none. A
        // failed lookup just leaves appInfo null.
        try {
            appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(appInfo!=null && appInfo.metaData != null){
            if(mPageUri==null) {
                mPageUri = appInfo.metaData.getString("main-page", null);
            }
        }

        // Activity meta-data fills each setting still unset after the options. The options
        // therefore win, except that a fullscreen option of false can still be turned on here.
        ActivityInfo info = null;
        try {
            info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(info!=null && info.metaData != null){
            if(mTopBarVisibility==null ||mTopBarVisibility.isEmpty()){
                mTopBarVisibility = info.metaData.getString("topbar-visibility", null);
            }
            if(mTopBarForegroundStyle==null ||mTopBarForegroundStyle.isEmpty()){
                mTopBarForegroundStyle = info.metaData.getString("topbar-foreground-style", null);
            }
            if(mTopBarBackgroundColor==0){
                mTopBarBackgroundColor = ColorParser.parseColor(info.metaData.getString("topbar-background-color", null));
            }
            if(mNaviBarBackgroundColor==0){
                mNaviBarBackgroundColor = ColorParser.parseColor(info.metaData.getString("navibar-background-color", null));
            }

            if(mPageBackgroundColor==0){
                mPageBackgroundColor = ColorParser.parseColor(info.metaData.getString("page-background-color", null));
            }

            if(mIsFullscreen==false){
                mIsFullscreen = info.metaData.getBoolean("fullscreen",false);
            }

            if(mPageScrollBarVisibility==null || mPageScrollBarVisibility.isEmpty()){
                mPageScrollBarVisibility = info.metaData.getString("page-scrollbar-visibility",null);
            }
        }

        // Anything other than "dark", including null, gets the light-foreground theme.
        if("dark".equalsIgnoreCase(mTopBarForegroundStyle)) {
            setTheme(ResourceConstants.darkForegroundTheme);
        }
        else{
            setTheme(ResourceConstants.lightForegroundTheme);
        }

        // The status bar gets the darkened shade, while the recents entry uses the unshaded color
        // made opaque (a task description refuses any other) and the title, or "" when there is none.
        if(mTopBarBackgroundColor!=0){
            int color = darkColor(mTopBarBackgroundColor);
            getWindow().setStatusBarColor(color);
            ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(mTitle==null?"":mTitle,null,mTopBarBackgroundColor|0xFF000000);
            setTaskDescription(description);
        }else {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        // The navigation bar color falls back from its own setting to the top bar color, and then
        // to black.
        if(mNaviBarBackgroundColor!=0){
            getWindow().setNavigationBarColor(mNaviBarBackgroundColor);
        }else if(mTopBarBackgroundColor != 0){
            getWindow().setNavigationBarColor(mTopBarBackgroundColor);
        }else{
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Each of these calls writes the whole system UI flag set; refreshTopBar leaves the
        // immersive flags of fullscreen and landscape in place.
        setOrientations(mScreenOrientations);
        switchFullScreen(mIsFullscreen);
        refreshTopBar();

        Log.d("BaseActivity","BaseActivity.onCreate() isMainPage="+mIsMainPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("BaseActivity","onDestroy() isMainPage="+mIsMainPage);
        if (this.mIsMainPage){
            Log.d("BaseActivity","MainPage Destroyed, App Exit...");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key as consumed, so blocked input never reaches the default
        // handling.
        if(mInputBlocked){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume(){
        super.onResume();
        mInputBlocked = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is set after super saves state, so presses stay ignored until onStart or
        // onResume clears it.
        mInputBlocked = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mInputBlocked = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mInputBlocked = true;
    }

    /**
     * Does nothing in fullscreen or landscape so the immersive flags stay in place. Callers must update
     * mTopBarVisibility and mTopBarForegroundStyle before calling.
     */
    protected void refreshTopBar() {
        if (mIsFullscreen || mScreenOrientations == 2) {
            return;
        }

        Window window = getWindow();
        int flag = 0;

        // A hidden top bar lets content lay out behind a transparent status bar. Otherwise the
        // status bar shows the darkened top bar color, which is black when no color is set.
        if ("hidden".equalsIgnoreCase(mTopBarVisibility)) {
            flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        else {
            int color = darkColor(mTopBarBackgroundColor);
            window.setStatusBarColor(color);
        }

        // A dark style asks for dark status bar icons from API 23. It asks for dark navigation bar
        // icons from API 26, but only when no explicit navigation bar color was given.
        if ("dark".equalsIgnoreCase(mTopBarForegroundStyle)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            if (mNaviBarBackgroundColor==0 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        else {
            // The light style keeps the stable layout flag and leaves both light-icon bits unset,
            // so both bars show light icons.
            flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (mNaviBarBackgroundColor==0 && Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                flag &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        // This replaces the whole system UI flag set rather than adding to it.
        window.getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * Code 2 also hides the status and navigation bars with sticky immersive mode plus the window
     * fullscreen flag, which is the same flag set switchFullScreen uses. Codes other than 1, 2 and
     * 3 change nothing.
     */
    protected void setOrientations(int v){
        if(v==1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(v==2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // hide nav bar
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if(v==3){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Shows a short toast centred on screen rather than in the default position.
     */
    protected void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The state is recorded first because refreshTopBar checks mIsFullscreen. Leaving fullscreen
     * rebuilds the flags through refreshTopBar, which still returns early in orientation mode 2,
     * so the immersive flags stay in that mode.
     */
    protected void switchFullScreen(boolean fullScreen) {
        mIsFullscreen = fullScreen;
        if (fullScreen) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide nav bar
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
        else {
            refreshTopBar();
        }
    }

}
