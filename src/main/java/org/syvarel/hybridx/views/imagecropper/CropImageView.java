/*
 * Displays a bitmap scaled to fit and draws a white outline over it, a rectangle or an oval,
 * optionally divided into thirds. One frame computation serves both drawing, where it uses the
 * view's size, and cutting, where it uses the bitmap's size. The outline and the cut therefore
 * share aspect ratio and centring but are computed separately. setup must run before
 * getCroppedImage, which needs the bitmap.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Shows the image with its crop frame: the largest centred area of the crop size's aspect ratio.
 */
public class CropImageView extends ImageView {
    public enum Guidelines {
        OFF, ON
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }

    /**
     * The crop screen's answer.
     */
    public static class CropResult {
        private final Uri uri;

        public CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.OFF;
    private CropShape cropShape = CropShape.RECTANGLE;
    /**
     * Both sizes start at 1 so that frame has a nonzero divisor before setup supplies the real
     * size.
     */
    private int cropWidth = 1;
    private int cropHeight = 1;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    public void setup(Bitmap bitmap, Guidelines guidelines, CropShape cropShape, int cropWidth, int cropHeight) {
        this.bitmap = bitmap;
        this.guidelines = guidelines;
        this.cropShape = cropShape;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        setImageBitmap(bitmap);
    }

    /**
     * The frame's area in a w×h picture.
     */
    RectF frame(float w, float h) {
        // The smaller ratio makes the frame fit in both directions. For w 1000, h 500 and a
        // 400×400 crop, scale is 1.25, and the 500×500 frame spans x 250 to 750 and y 0 to 500.
        float scale = Math.min(w / cropWidth, h / cropHeight);
        float fw = cropWidth * scale;
        float fh = cropHeight * scale;
        return new RectF((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
    }

    /**
     * The framed part of the image, at the crop size.
     */
    public Bitmap getCroppedImage() {
        RectF f = frame(bitmap.getWidth(), bitmap.getHeight());
        // Truncating to int can shrink the area by a pixel. The max keeps each side at least 1,
        // which createBitmap requires.
        Bitmap part = Bitmap.createBitmap(bitmap, (int) f.left, (int) f.top, Math.max(1, (int) f.width()), Math.max(1, (int) f.height()));
        // The cut is resampled with filtering to exactly cropWidth×cropHeight, whatever the source
        // resolution.
        return Bitmap.createScaledBitmap(part, cropWidth, cropHeight, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF f = frame(getWidth(), getHeight());
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(f, paint);
        } else {
            canvas.drawRect(f, paint);
        }
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                // With i equal to 1 and 2, this draws two vertical and two horizontal lines at one
                // third and two thirds of the frame.
                canvas.drawLine(f.left + f.width() * i / 3, f.top, f.left + f.width() * i / 3, f.bottom, paint);
                canvas.drawLine(f.left, f.top + f.height() * i / 3, f.right, f.top + f.height() * i / 3, paint);
            }
        }
    }
}
