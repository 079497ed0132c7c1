/*
 * Runs after the 800 ms delay queued by DownloadSuccessTask and hands the final notification to
 * runAtUIThread.
 */
package com.pelnotra.tgsdklib.download;

import com.pelnotra.tgsdklib.TGADSDK;

class DownloadSuccessPostTask implements Runnable {

    final DownloadSuccessTask task;

    DownloadSuccessPostTask(DownloadSuccessTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        TGADSDK.sharedInstance().runAtUIThread(new DownloadSuccessNotifyTask(this));
    }
}
