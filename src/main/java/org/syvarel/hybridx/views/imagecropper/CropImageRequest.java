/*
 * Builds the request for the crop screen. fromSource fixes the image uri, and the setters change
 * the guideline mode, shape and output size from their defaults of OFF, RECTANGLE and 400×400.
 * start packs these values into extras for CropImageActivity, and getResult turns the returned
 * intent back into a CropImageView.CropResult.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the request that opens the crop screen, and reads its result.
 */
public class CropImageRequest {
    /**
     * CropImageActivity reads these same keys, so renaming one has to change both sides.
     */
    static final String EXTRA_SOURCE = "cropSource";
    static final String EXTRA_GUIDELINES = "cropGuidelines";
    static final String EXTRA_SHAPE = "cropShape";
    static final String EXTRA_WIDTH = "cropWidth";
    static final String EXTRA_HEIGHT = "cropHeight";
    static final String EXTRA_RESULT = "cropResult";

    private final Uri source;
    private CropImageView.Guidelines guidelines = CropImageView.Guidelines.OFF;
    private CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    private int width = 400;
    private int height = 400;

    private CropImageRequest(Uri source) {
        this.source = source;
    }

    public static CropImageRequest fromSource(Uri source) {
        return new CropImageRequest(source);
    }

    public CropImageRequest setGuidelines(CropImageView.Guidelines guidelines) {
        this.guidelines = guidelines;
        return this;
    }

    public CropImageRequest setCropShape(CropImageView.CropShape cropShape) {
        this.cropShape = cropShape;
        return this;
    }

    public CropImageRequest setCropSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        // Enums travel as their names and are rebuilt with valueOf on the receiving side, so a
        // null guideline or shape set here throws at this line.
        intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
        intent.putExtra(EXTRA_SHAPE, cropShape.name());
        intent.putExtra(EXTRA_WIDTH, width);
        intent.putExtra(EXTRA_HEIGHT, height);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The crop screen's result, or null when it sent none.
     */
    public static CropImageView.CropResult getResult(Intent data) {
        // The result code is not consulted. Any intent that carries the uri extra gives a
        // CropResult, and a null intent, or one without the extra, gives null.
        Uri uri = data == null ? null : data.getParcelableExtra(EXTRA_RESULT);
        return uri == null ? null : new CropImageView.CropResult(uri);
    }
}
