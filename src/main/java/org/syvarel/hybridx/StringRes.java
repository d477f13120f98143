/*
 * Each field holds the R.string id of the resource it names. Code keeps the int and looks the text
 * up at run time through a Context, as MediaBridge does for its permission request, so the shown
 * text follows the device language.
 */
package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class StringRes {
    /**
     * The fields mix camelCase and resource-style snake_case names. Both kinds are plain
     * compile-time ids of this package's R.
     */
    public static final int alertTitle = R.string.alert_title;
    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int confirmTitle = R.string.confirm_title;
    public static final int promptTitle = R.string.prompt_title;
    public static final int downloadNow = R.string.download_now;
    public static final int updateDescTitle = R.string.update_desc_title;
    public static final int versionNamePrefix = R.string.version_name_prefix;
    public static final int updateContentTitle = R.string.update_content_title;
    public static final int downloadFailed = R.string.download_failed;
    public static final int failedButtonText = R.string.failed_button_text;
    public static final int downloadingButtonText = R.string.downloading_button_text;
    public static final int downloading = R.string.downloading;
    public static final int updateSuccessTitle = R.string.update_success_title;
    public static final int updateSuccessMessage = R.string.update_success_message;
    public static final int confirm = R.string.confirm;
    public static final int location_permission_rationale = R.string.location_permission_rationale;
    public static final int picker_select_limit = R.string.picker_select_limit;
    public static final int picker_action_done = R.string.picker_action_done;
    public static final int picker_action_done_with_count = R.string.picker_action_done_with_count;
    /**
     * Passed to EasyPermissions as the rationale when MediaBridge asks for media read permission
     * before "choose".
     */
    public static final int media_permission_rationale = R.string.media_permission_rationale;
}
