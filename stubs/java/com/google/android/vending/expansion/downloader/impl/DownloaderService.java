/*
 * Stand-in for Google Play's expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which fetches through Play's licensing and is
 * not rebuilt here. The download service: before any download it asks the licence server, and the stand-in
 * licence server refuses every request, whatever the key, so the client is told that the download
 * failed. No file is ever fetched.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClient = (Messenger) msg.obj;
            }
            if (mClient != null) {
                checkLicenceAndDownload();
            }
        }
    });

    /** The app's Base64 public key for the licence check. */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * The check runs only when a bound client sends a message; a startService intent alone starts
     * nothing here, while the library's service begins its licence check from that intent.
     */
    private void checkLicenceAndDownload() {
        if (!licenceServerAllows(getPublicKey())) {
            sendState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    /** The licence server stand-in: it always refuses. */
    private boolean licenceServerAllows(String publicKey) {
        return false;
    }

    private void sendState(int state) {
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
