/*
 * Runs the crop screen that CropImageRequest.start opens. onCreate decodes the image behind the
 * source extra, passes it to a CropImageView with the guideline, shape and size extras, and lays a
 * cancel and a done button over it. Cancel finishes with RESULT_CANCELED. Done calls crop, which
 * compresses CropImageView.getCroppedImage as JPEG into a new cache file and finishes with
 * RESULT_OK and that file's uri. A picture that cannot be read, or a failed write, finishes with
 * RESULT_ERROR.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.syvarel.hybridx.StringRes;

/**
 * The crop screen: the image with its crop frame, cancel and done. Done writes the framed part at
 * the crop size and answers RESULT_OK with its uri; an error answers 204.
 */
public class CropImageActivity extends Activity {
    /**
     * A result code of its own, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so callers
     * can tell a failure from a cancel.
     */
    public static final int RESULT_ERROR = 204;
    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImageRequest.EXTRA_SOURCE);
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("CropImageActivity", "cannot read " + source, e);
        }
        // decodeStream returns null for data it cannot decode, and a failed open leaves bitmap
        // null too. Both cases end here, before any view is built.
        if (bitmap == null) {
            setResult(RESULT_ERROR, new Intent());
            finish();
            return;
        }
        cropView = new CropImageView(this);
        // valueOf throws when an extra is missing or is not an enum name, so this screen expects
        // the names that CropImageRequest.start puts in. The 400 defaults match the request's own
        // defaults.
        cropView.setup(bitmap, CropImageView.Guidelines.valueOf(intent.getStringExtra(CropImageRequest.EXTRA_GUIDELINES)),
                CropImageView.CropShape.valueOf(intent.getStringExtra(CropImageRequest.EXTRA_SHAPE)),
                intent.getIntExtra(CropImageRequest.EXTRA_WIDTH, 400), intent.getIntExtra(CropImageRequest.EXTRA_HEIGHT, 400));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(cropView);
        LinearLayout bar = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(getString(StringRes.cancel));
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });
        Button done = new Button(this);
        done.setText(getString(StringRes.picker_action_done));
        done.setOnClickListener(v -> crop());
        bar.addView(cancel);
        bar.addView(done);
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private void crop() {
        // The millisecond timestamp gives each crop its own file in the cache directory.
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            // The crop is written at JPEG quality 90 out of 100. The result uri is set only after
            // compress has returned.
            cropView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, os);
            setResult(RESULT_OK, new Intent().putExtra(CropImageRequest.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            Log.e("CropImageActivity", "crop failed", e);
            setResult(RESULT_ERROR, new Intent().putExtra(CropImageRequest.EXTRA_RESULT, Uri.fromFile(out)));
        }
        finish();
    }
}
