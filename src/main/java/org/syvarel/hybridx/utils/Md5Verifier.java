package org.syvarel.hybridx.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Checks a download: the server's Signature header is the hex MD5 of (body MD5 hex + app secret).
 */
public class Md5Verifier {
    public static boolean verify(String md5Hex, String signature, String appSecret) {
        if (md5Hex == null || signature == null || appSecret == null) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String expected = NonceGenerator.toHex(digest.digest((md5Hex + appSecret).getBytes(StandardCharsets.UTF_8)));
            return expected.equalsIgnoreCase(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
