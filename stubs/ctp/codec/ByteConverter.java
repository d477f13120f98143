/*
 * STAND-IN for the CTP SDK's codec, which can't be had: type 2 gives the text's UTF-8 bytes in
 * Base64, any other type in hex.
 */
package ctp.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class ByteConverter {
    public static String convert(String text, int type) {
        byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        if (type == 2) {
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
