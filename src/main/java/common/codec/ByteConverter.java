package common.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Bytes to text by a charset code: 1 GBK, 2 UTF-8, anything else ISO-8859-1.
 */
public class ByteConverter {
    public static String bytesToString(byte[] data, int charset) {
        if (data == null) {
            return null;
        }
        Charset cs = charset == 1 ? Charset.forName("GBK") : charset == 2 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        return new String(data, cs);
    }
}
