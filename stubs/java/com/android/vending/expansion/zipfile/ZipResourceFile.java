/*
 * Stand-in for Google Play's APK expansion zip library (com.android.vending.expansion.zipfile),
 * which is not served by a registry. It reads a zip's entries for real, through Apache Commons
 * Compress, and hands out descriptors of its stored (uncompressed) entries.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipResourceFile {

    /** One entry: where its data starts in the zip file and how long it is. */
    public static final class ZipEntryRO {
        public final File mFile;
        public final long mOffset;
        public final long mLength;
        public final int mMethod;

        ZipEntryRO(File file, ZipArchiveEntry entry) {
            mFile = file;
            mOffset = entry.getDataOffset();
            mLength = entry.getCompressedSize();
            mMethod = entry.getMethod();
        }
    }

    /**
     * Entries keep the zip's own order here, while the library's hash map gives getAllEntries no
     * set order.
     */
    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        ZipFile zip = ZipFile.builder().setFile(file).get();
        try {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                mEntries.put(entry.getName(), new ZipEntryRO(file, entry));
            }
        } finally {
            zip.close();
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[0]);
    }

    /**
     * The descriptor of a stored entry; null for a missing or compressed one.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null || entry.mMethod != ZipEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mLength);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
