/*
 * Holds the string resource ids that the one-click login module uses for its failure message, its
 * privacy agreement prefix and its phone permission rationale.
 */
package app.base.module.mobile;

import com.talsaza.femas.R;

/** String ids of the one-click login module. */
public final class MobileStrings {
    public static final int loginFailed = R.string.mobile_login_failed;
    public static final int privacyAgreementPrefix = R.string.mobile_privacy_agreement_prefix;
    public static final int phonePermissionRationale = R.string.mobile_phone_permission_rationale;
}
