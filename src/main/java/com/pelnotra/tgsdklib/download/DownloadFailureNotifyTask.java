/*
 * Tells the downloader's callback, if one is set, that the download failed, passing the code 2.
 */
package com.pelnotra.tgsdklib.download;

class DownloadFailureNotifyTask implements Runnable {

    final AdDownloadCallback callback;

    DownloadFailureNotifyTask(AdDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.downloader.callback != null) {
            callback.downloader.callback.onDownloadFailure(2);
        }
    }
}
