/*
 * Last step of the success chain: reaches back through the post task, the success task and the
 * adapter, then reports success to the downloader's callback if one is set.
 */
package com.pelnotra.tgsdklib.download;

class DownloadSuccessNotifyTask implements Runnable {

    final DownloadSuccessPostTask postTask;

    DownloadSuccessNotifyTask(DownloadSuccessPostTask postTask) {
        this.postTask = postTask;
    }

    @Override
    public void run() {
        if (postTask.task.callback.downloader.callback != null) {
            postTask.task.callback.downloader.callback.onDownloadSuccess();
        }
    }
}
