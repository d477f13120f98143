/*
 * STAND-IN for the one-click login SDK (a sign-in service, not rebuilt): its debug switch.
 */
package com.cmic.sso.sdk.auth;

public class c_2 {
    static boolean debug;

    public static void setDebugMode(boolean enabled) {
        debug = enabled;
    }
}
