package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class IdRes {
    public static final int rootLayout = R.id.rootLayout;
    public static final int toolbar = R.id.toolbar;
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
}
