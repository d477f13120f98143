package org.syvarel.hybridx.util;

import java.io.File;

/**
 * File helpers of the update flow.
 */
public class FileUtils {
    /**
     * Deletes a directory and all it holds; true when nothing is left.
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete() || !dir.exists();
    }

    public static boolean deleteDirectory(File dir) {
        return deleteDir(dir);
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    /**
     * Moves a directory to a new path (which must not exist yet).
     */
    public static boolean moveDirectory(String from, String to) {
        File target = new File(to);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new File(from).renameTo(target);
    }
}
