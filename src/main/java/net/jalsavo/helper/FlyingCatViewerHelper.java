/*
 * Declares static native calls for page, exit, blow detection and book size.
 */
package net.jalsavo.helper;

public class FlyingCatViewerHelper {
    
    public static native void goFirstPage();
    public static native void exitBook();
    public static native void detectedBlow();
    public static native void nativeSetBookSize (int width, int height);
    
}
