/*
 * Holds the fields MediaLoader reads for one media store row: its id, the content uri built from
 * it, whether it is an image or a video, and the id and name of its folder (bucket). Identity
 * rests on the uri alone.
 */
package org.syvarel.hybridx.views.mediapicker.data;

import android.net.Uri;

/**
 * One image or video of the device's media store. Two MediaFiles with the same uri are the same.
 */
public class MediaFile {
    public enum Type {
        IMAGE, VIDEO
    }

    private long id;
    private Uri uri;
    private Type type = Type.IMAGE;
    private long folderId;
    private String folderName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public boolean equals(Object o) {
        // Only the uri is compared, so SelectionManager's contains and remove match a file by its
        // uri even when another object holds it. A null uri never matches.
        return o instanceof MediaFile && uri != null && uri.equals(((MediaFile) o).uri);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }
}
