package org.syvarel.hybridx.utils;

import android.graphics.Color;

/**
 * Parses page option colours. 0 stands for "unset": for null, empty or unparsable text.
 */
public class ColorParser {
    public static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return 0;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
