/*
 * Adapts DownloadUtil's events for an AdDownloader. Progress goes straight to the downloader's
 * callback on the calling thread. Success and failure are wrapped in tasks and handed to TGADSDK's
 * runAtUIThread.
 */
package com.pelnotra.tgsdklib.download;

import android.app.Activity;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.DownloadUtil;

class AdDownloadCallback implements DownloadUtil.DownloadCallback {

    final AdDownloader downloader;
    final Activity activity;

    AdDownloadCallback(AdDownloader downloader, Activity activity) {
        this.downloader = downloader;
        this.activity = activity;
    }

    @Override
    public void onDownloadSuccess() {
        // 切换到UI线程
        TGADSDK.sharedInstance().runAtUIThread(new DownloadSuccessTask(this));
    }

    @Override
    public void onDownloading(float ratio) {
        try {
            // A throwing listener is only printed, so it can't make DownloadUtil's loop report the
            // download as failed.
            if (downloader.callback != null) {
                downloader.callback.onDownloading(ratio);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadFailure() {
        // 切换到UI线程
        TGADSDK.sharedInstance().runAtUIThread(new DownloadFailureNotifyTask(this));
        // reset runs on the calling thread right after the task is handed off, so it can run
        // before the failure is reported.
        downloader.reset();
    }
}
