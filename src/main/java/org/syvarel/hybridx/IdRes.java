/*
 * Gives the container code the view resource ids it looks up: the root layout and toolbar, the
 * prompt inputs, the download, version and install views, and the media preview's bars, pager,
 * count, confirm, crop and check controls.
 */
package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class IdRes {
    public static final int rootLayout = R.id.rootLayout;
    public static final int toolbar = R.id.toolbar;
    /**
     * There are four prompt input ids: the generic promptInput, plus single, first and second
     * fields for the layouts that hold one or two inputs.
     */
    public static final int promptInput = R.id.promptInput;
    public static final int promptSingleInput = R.id.promptSingleInput;
    public static final int promptFirstInput = R.id.promptFirstInput;
    public static final int promptSecondInput = R.id.promptSecondInput;
    public static final int downloadLayout = R.id.downloadLayout;
    public static final int progressBar = R.id.progressBar;
    public static final int progressText = R.id.progressText;
    public static final int statusText = R.id.statusText;
    public static final int laterButton = R.id.laterButton;
    public static final int downloadButton = R.id.downloadButton;
    public static final int descTitle = R.id.descTitle;
    public static final int versionTitle = R.id.versionTitle;
    public static final int content = R.id.content;
    public static final int buttonLayout = R.id.buttonLayout;
    public static final int installLayout = R.id.installLayout;
    /**
     * The ids from here on keep the snake_case names used in their layouts.
     */
    public static final int layout_top_bar = R.id.layout_top_bar;
    public static final int iv_back = R.id.iv_back;
    public static final int tv_media_count = R.id.tv_media_count;
    public static final int tv_confirm = R.id.tv_confirm;
    public static final int view_pager = R.id.view_pager;
    public static final int layout_bottom_bar = R.id.layout_bottom_bar;
    public static final int layout_crop = R.id.layout_crop;
    public static final int layout_check = R.id.layout_check;
    public static final int iv_check = R.id.iv_check;
}
