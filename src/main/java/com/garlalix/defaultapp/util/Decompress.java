/*
 * Extracts the zip file named in the constructor into the location folder. Entries are read one at
 * a time from a single ZipInputStream. Directory entries become folders, and file entries are
 * streamed to disk. Any IOException stops the whole extraction and is only logged; files already
 * written stay in place.
 */
package com.garlalix.defaultapp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file into a folder, keeping the folder structure of the entries.
 */
public class Decompress {

    private static final String TAG = "Decompress";

    private final String mZipFile;
    private final String mLocation;

    public Decompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    public void unzip() {
        File destDir = new File(mLocation);
        // The target folder is created up front. The result of mkdirs is not checked, so a failure
        // here shows up later as an IOException.
        destDir.mkdirs();
        try (InputStream fin = new FileInputStream(mZipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {
            // One buffer is reused to copy every entry.
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // The entry name can include folders, and it is resolved as a path under destDir.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Archives may list a file without listing its folders first, so the parent
                    // folders are created for every file.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        int count;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive, so this loop copies exactly one file.
                        while ((count = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                // This skips any unread rest of the entry, so that getNextEntry starts at the next
                // one.
                zin.closeEntry();
            }
        } catch (IOException e) {
            // The exception is logged and not rethrown, so the caller cannot tell whether
            // extraction finished.
            Log.e(TAG, "unzip failed: " + e.getMessage());
        }
    }
}
