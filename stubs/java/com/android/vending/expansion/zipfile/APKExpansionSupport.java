/*
 * Stand-in for Google Play's APK expansion zip library (com.android.vending.expansion.zipfile):
 * opens the app's main expansion file where Play puts it.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens Android/obb/<package>/main.<mainVersion>.<package>.obb under external storage. Only
     * the main file is read: this app names no patch file (patchVersion 0).
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName()
                + "/" + Helpers.getExpansionAPKFileName(ctx, true, mainVersion));
        // A missing file throws here; the library skips it, returning null when no file exists.
        return new ZipResourceFile(obb.getPath());
    }
}
