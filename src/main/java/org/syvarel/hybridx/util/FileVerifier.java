/*
 * Unpacks a zip package into a fresh temp folder beside it and reports whether the package was
 * acceptable. verify first clears dir/temp, then opens dir/fileName and copies each entry out in
 * enumeration order. A zip with no entries, an entry that resolves outside temp, or any
 * IOException makes it return false, and an IOException also removes temp again.
 */
package org.syvarel.hybridx.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks a downloaded H5 package (a readable zip with entries) and unpacks it into dir/temp.
 */
public class FileVerifier {
    public static boolean verify(String dir, String fileName) {
        File temp = new File(dir, "temp");
        FileUtils.deleteDir(temp);
        String base;
        try (ZipFile zip = new ZipFile(new File(dir, fileName))) {
            // The trailing separator makes the prefix test exact: with base .../temp/, a sibling
            // path such as .../temp2/x fails it, and an entry named ../x resolves outside temp and
            // makes verify return false.
            base = temp.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            if (!entries.hasMoreElements()) {
                return false;
            }
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(temp, entry.getName());
                if (!out.getCanonicalPath().startsWith(base)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("FileVerifier", "bad package " + fileName, e);
            FileUtils.deleteDir(temp);
            return false;
        }
    }
}
