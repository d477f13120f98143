package org.syvarel.hybridx.views.picker.selection;

import java.util.List;

import org.syvarel.hybridx.views.mediapicker.data.MediaFile;

/**
 * Checks and unchecks media, up to a maximum, in SelectedMediaHolder's list.
 */
public class SelectionManager {
    private static final SelectionManager INSTANCE = new SelectionManager();
    private int maxCount = 1;

    public static SelectionManager getInstance() {
        return INSTANCE;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Toggles the media: a selected one is unselected. False when it would go past the maximum.
     * In single-select mode, where confirm does the selecting, the media replaces the selection.
     */
    public boolean addMedia(MediaFile media) {
        List<MediaFile> selected = SelectedMediaHolder.getInstance().getMediaFiles();
        if (SelectionMode.getInstance().isSingleSelect()) {
            selected.clear();
            return selected.add(media);
        }
        if (selected.remove(media)) {
            return true;
        }
        if (selected.size() >= maxCount) {
            return false;
        }
        return selected.add(media);
    }

    public int getSelectedCount() {
        return SelectedMediaHolder.getInstance().getMediaFiles().size();
    }

    public boolean isSelected(MediaFile media) {
        return SelectedMediaHolder.getInstance().getMediaFiles().contains(media);
    }
}
