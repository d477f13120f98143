package org.syvarel.hybridx.views.picker.selection;

/**
 * Whether the picker chooses one item (confirm takes the current page) or several.
 */
public class SelectionMode {
    private static final SelectionMode INSTANCE = new SelectionMode();
    private boolean singleSelect;

    public static SelectionMode getInstance() {
        return INSTANCE;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }
}
