/*
 * Extracts entries of a zip file into a folder, keeping each entry's relative path under the
 * destination. Both public methods lead into one loop that walks every entry and writes the ones
 * that match. An I/O failure is logged and swallowed, so callers get no signal and may be left
 * with a partly written folder.
 */
package net.jalsavo.helper;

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
 * Unpacks FlyingCat files (.mgb zips): one entry, or all of them, into a folder.
 */
public class FlyingCatUnZip {
    private static final String TAG = "FlyingCatUnZip";

    /**
     * Writes the entry entryName of zipPath into destDir, keeping its relative path.
     */
    public static void unzipFile(String zipPath, String destDir, String entryName) {
        unzip(zipPath, destDir, entryName);
    }

    /**
     * Writes every entry of zipPath into destDir.
     */
    public static void unzipAll(String zipPath, String destDir) {
        unzip(zipPath, destDir, null);
    }

    /** Writes the entries of zipPath into destDir: only the one named, or all when none is. */
    private static void unzip(String zipPath, String destDir, String entryName) {
        try {
            ZipFile zip = new ZipFile(zipPath);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // A null name selects every entry. Otherwise only an exact name match is
                    // written, so a name that is absent writes nothing and raises no error.
                    if (entryName == null || entryName.equals(entry.getName())) {
                        extract(zip, entry, new File(destDir));
                    }
                }
            } finally {
                // Closed in finally so the zip's file handle is released even when an extraction
                // throws.
                zip.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipPath, e);
        }
    }

    private static void extract(ZipFile zip, ZipEntry entry, File destDir) throws IOException {
        File out = new File(destDir, entry.getName());
        // Directory entries only create folders. For files the parent chain is created first,
        // because a zip need not list a directory entry before the files inside it.
        if (entry.isDirectory()) {
            out.mkdirs();
            return;
        }
        out.getParentFile().mkdirs();
        InputStream in = zip.getInputStream(entry);
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } finally {
            os.close();
            in.close();
        }
    }
}
