package org.syvarel.hybridx;

/** Resource ids used by the container's code. */
public final class ResourceConstants {
    public static final int darkForegroundTheme = R.style.HybridDarkForeground;
    public static final int lightForegroundTheme = R.style.HybridLightForeground;
}
