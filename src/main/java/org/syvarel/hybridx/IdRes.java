package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class IdRes {
    public static final int rootLayout = R.id.rootLayout;
    public static final int toolbar = R.id.toolbar;
    public static final int promptInput = R.id.promptInput;
    public static final int promptSingleInput = R.id.promptSingleInput;
    public static final int promptFirstInput = R.id.promptFirstInput;
    public static final int promptSecondInput = R.id.promptSecondInput;
}
