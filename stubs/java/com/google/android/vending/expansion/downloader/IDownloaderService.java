/*
 * Stand-in for Google Play's expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which fetches through Play's licensing and is
 * not rebuilt here. What a client asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    void onClientUpdated(Messenger clientMessenger);

    void requestContinueDownload();
}
