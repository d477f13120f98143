package org.syvarel.hybridx.util;

import android.graphics.Bitmap;

public class BitmapScaler {
    /**
     * A copy no wider than width (aspect kept), made smaller still until its JPEG fits maxBytes;
     * null for no bitmap.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int maxBytes) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        int w = Math.min(width, bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, Math.max(1, bitmap.getHeight() * w / bitmap.getWidth()), true);
        while (scaled.getWidth() > 1 && BitmapEncoder.jpeg(scaled).length > maxBytes) {
            int next = scaled.getWidth() * 4 / 5;
            Bitmap smaller = Bitmap.createScaledBitmap(scaled, next, Math.max(1, scaled.getHeight() * next / scaled.getWidth()), true);
            scaled.recycle();
            scaled = smaller;
        }
        return scaled;
    }
}
