/*
 * Holds one process-wide list of selected MediaFile objects. SelectionManager adds to it, removes
 * from it, and checks membership in it by uri equality.
 */
package org.syvarel.hybridx.views.picker.selection;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.views.mediapicker.data.MediaFile;

/**
 * The list the picker's selection is kept in.
 */
public class SelectedMediaHolder {
    private static final SelectedMediaHolder INSTANCE = new SelectedMediaHolder();
    private final List<MediaFile> mediaFiles = new ArrayList<>();

    public static SelectedMediaHolder getInstance() {
        return INSTANCE;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }
}
