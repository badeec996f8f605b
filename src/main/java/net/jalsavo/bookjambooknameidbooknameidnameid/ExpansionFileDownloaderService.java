/*
 * Gives the expansion downloader library its public key, reading it on each request from the
 * FlyingCatExpansionFileManager singleton, so it returns whatever key that singleton holds at the
 * time.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import net.jalsavo.helper.FlyingCatExpansionFileManager;

/**
 * The download service that FlyingCatExpansionFileDownloadActivity hands to the downloader, with
 * the app's public key.
 */
public class ExpansionFileDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        return FlyingCatExpansionFileManager.getInstance().getBase64KeyString();
    }
}
