/*
 * Turns a byte count into short text for display.
 */
package org.syvarel.hybridx.util;

import java.util.Locale;

public class FormatUtils {
    /**
     * A byte count for people: 512B, 1.5KB, 2.0MB, 1.2GB.
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or the unit is GB, so 1536 gives 1.5KB and
        // 5 TiB stays as 5120.0GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
