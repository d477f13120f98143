/*
 * Gives the resource ids of the spinner background, the spinner popup background, and the checked
 * and unchecked icons.
 */
package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class DrawableIds {
    public static final int spinnerBackground = R.drawable.spinner_background;
    public static final int spinnerPopupBackground = R.drawable.spinner_popup_background;
    public static final int ic_checked = R.drawable.ic_checked;
    public static final int ic_unchecked = R.drawable.ic_unchecked;
}
