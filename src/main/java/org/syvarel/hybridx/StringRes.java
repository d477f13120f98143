package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class StringRes {
    public static final int alertTitle = R.string.alert_title;
    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int confirmTitle = R.string.confirm_title;
    public static final int promptTitle = R.string.prompt_title;
}
