/*
 * Stand-in for Google Play's expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which fetches through Play's licensing and is
 * not rebuilt here. Sends a client's requests to the service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_CLIENT_UPDATED = 1;
    public static final int MSG_CONTINUE_DOWNLOAD = 2;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                // The client Messenger travels as msg.obj here; the library puts it in the
                // message's data Bundle.
                send(Message.obtain(null, MSG_CLIENT_UPDATED, clientMessenger));
            }

            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_CONTINUE_DOWNLOAD));
            }

            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
