/*
 * Feeds a ViewPager with one page per MediaFile in the given list, building each page from scratch
 * in instantiateItem. An image page decodes the full picture from its uri. A video page gets no
 * picture, only a centred play symbol. Taps go to the listener with the page position: a tap on
 * the picture as onItemClick, a tap on the play symbol as onItemOpen.
 */
package org.syvarel.hybridx.views.picker.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.syvarel.hybridx.views.mediapicker.data.MediaFile;

/**
 * One page per media: the picture, and for a video a play button that opens it.
 */
public class MediaPreviewAdapter extends PagerAdapter {
    public interface OnItemActionListener {
        void onItemClick(View view, int position);

        void onItemOpen(View view, int position);
    }

    private final Context context;
    /**
     * The list is held by reference, so getCount follows later changes to it, and the pager must
     * be notified after each change.
     */
    private final List<MediaFile> mediaFiles;
    private OnItemActionListener listener;

    public MediaPreviewAdapter(Context context, List<MediaFile> mediaFiles) {
        this.context = context;
        this.mediaFiles = mediaFiles;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mediaFiles.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so the match is by
        // identity.
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
        // edits to the list always show.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        MediaFile media = mediaFiles.get(position);
        FrameLayout page = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (media.getType() != MediaFile.Type.VIDEO) {
            try (InputStream in = context.getContentResolver().openInputStream(media.getUri())) {
                // An undecodable stream gives a null bitmap and leaves the image empty. The catch
                // covers open and read failures.
                image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException | RuntimeException e) {
                Log.w("MediaPreviewAdapter", "cannot show " + media.getUri(), e);
            }
        }
        image.setOnClickListener(v -> {
            // position is captured when the page is built. Every notify rebuilds the pages, so the
            // captured value stays in step with the list.
            if (listener != null) listener.onItemClick(v, position);
        });
        page.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (media.getType() == MediaFile.Type.VIDEO) {
            TextView play = new TextView(context);
            play.setText("\u25B6");
            play.setTextSize(48);
            play.setTextColor(Color.WHITE);
            play.setOnClickListener(v -> {
                if (listener != null) listener.onItemOpen(v, position);
            });
            page.addView(play, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
