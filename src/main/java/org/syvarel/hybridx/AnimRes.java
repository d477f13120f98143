package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class AnimRes {
    public static final int enterAnim = R.anim.hybridx_enter;
    public static final int exitAnim = R.anim.hybridx_exit;
}
