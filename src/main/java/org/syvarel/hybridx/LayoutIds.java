/*
 * Gives the container code its layout resource ids: the page activity, the spinner item, three
 * prompt variants, the update screen and the media preview.
 */
package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class LayoutIds {
    public static final int activityHybrid = R.layout.activity_hybrid;
    public static final int spinnerItem = R.layout.spinner_item;
    public static final int promptLayoutDefault = R.layout.prompt_default;
    public static final int promptLayoutSingle = R.layout.prompt_single;
    public static final int promptLayoutDouble = R.layout.prompt_double;
    public static final int updateActivity = R.layout.update_activity;
    public static final int activity_media_preview = R.layout.activity_media_preview;
}
