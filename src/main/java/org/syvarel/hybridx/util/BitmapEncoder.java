package org.syvarel.hybridx.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder {
    static final int QUALITY = 80;

    /**
     * The bitmap as base64 JPEG text ("" for none).
     */
    public static String encode(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        return Base64.encodeToString(jpeg(bitmap), Base64.NO_WRAP);
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, bos);
        return bos.toByteArray();
    }
}
