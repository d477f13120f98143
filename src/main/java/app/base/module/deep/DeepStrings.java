package app.base.module.deep;

import com.talsaza.femas.R;

/** String ids of the device-details module. */
public final class DeepStrings {
    public static final int permissionRationale = R.string.deep_permission_rationale;
}
