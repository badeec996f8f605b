/*
 * Stand-in for Google Play's expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which fetches through Play's licensing and is
 * not rebuilt here. Names the expansion files as Play stores them.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {

    /**
     * "main.<version>.<package>.obb", or "patch." for the patch file.
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
