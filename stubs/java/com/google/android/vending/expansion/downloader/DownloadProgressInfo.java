/*
 * Stand-in for Google Play's expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which fetches through Play's licensing and is
 * not rebuilt here. The progress that the service reports to its client.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
