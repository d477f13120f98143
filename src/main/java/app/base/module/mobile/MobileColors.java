package app.base.module.mobile;

import com.talsaza.femas.R;

/** Colour ids of the one-click login module. */
public final class MobileColors {
    public static final int primaryColor = R.color.mobile_primary;
    public static final int textColor = R.color.mobile_text;
    public static final int statusBarColor = R.color.mobile_status_bar;
}
