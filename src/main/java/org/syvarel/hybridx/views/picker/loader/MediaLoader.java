/*
 * Keeps one shared list of media that load refills from the media store's external image and video
 * collections. Each query sorts by date added, newest first. Images are appended before videos,
 * though, so the combined list is newest-first within each type only. getMediaFiles returns the
 * same list object that load fills.
 */
package org.syvarel.hybridx.views.picker.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.views.mediapicker.data.MediaFile;

/**
 * Loads the device's images and videos from MediaStore, newest first.
 */
public class MediaLoader {
    private static final MediaLoader INSTANCE = new MediaLoader();
    private final List<MediaFile> mediaFiles = new ArrayList<>();

    public static MediaLoader getInstance() {
        return INSTANCE;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<MediaFile> load(Context context, boolean images, boolean videos) {
        // Clearing first means a call with both flags false leaves the list empty. Callers already
        // holding the list see it change in place.
        mediaFiles.clear();
        if (images) {
            query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaFile.Type.IMAGE);
        }
        if (videos) {
            query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaFile.Type.VIDEO);
        }
        return mediaFiles;
    }

    private void query(Context context, Uri collection, MediaFile.Type type) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(collection, columns, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // query may return null, which is treated as no rows.
            while (cursor != null && cursor.moveToNext()) {
                MediaFile media = new MediaFile();
                media.setId(cursor.getLong(0));
                // The uri is the collection uri with the row id appended, which MediaFile uses for
                // equality.
                media.setUri(ContentUris.withAppendedId(collection, media.getId()));
                media.setType(type);
                media.setFolderId(cursor.getLong(1));
                media.setFolderName(cursor.getString(2));
                mediaFiles.add(media);
            }
        }
    }
}
