/*
 * Maps the container's title and subtitle colours for dark and light styles, and the preview top
 * bar colour, to their resource ids.
 */
package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class ColorIds {
    public static final int darkTitle = R.color.dark_title;
    public static final int darkSubtitle = R.color.dark_subtitle;
    public static final int lightTitle = R.color.light_title;
    public static final int lightSubtitle = R.color.light_subtitle;
    public static final int preview_top_bar_color = R.color.preview_top_bar_color;
}
