package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class AttrIds {
    public static final int textColor = R.attr.hybridTextColor;
    public static final int tabBackground = R.attr.hybridTabBackground;
    public static final int defaultIconColor = R.attr.hybridDefaultIconColor;
}
