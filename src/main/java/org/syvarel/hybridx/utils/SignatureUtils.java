package org.syvarel.hybridx.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs update-server requests: hex HMAC-SHA256, keyed by the app secret, of appKey + timestamp +
 * nonce. The secret itself never travels.
 */
public class SignatureUtils {
    public static String sign(String appKey, String appSecret, String timestamp, String nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return NonceGenerator.toHex(mac.doFinal((appKey + timestamp + nonce).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
