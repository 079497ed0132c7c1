/*
 * Records a finished creative download in the shared TGADConfig and fires its loadSuccess tracking
 * URLs. It then advances AdDownloader's shared creative index and slot, and after 800 ms starts
 * the notification chain.
 */
package com.pelnotra.tgsdklib.download;

import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.request.TGADRequester;

class DownloadSuccessTask implements Runnable {

    final AdDownloadCallback callback;

    DownloadSuccessTask(AdDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Paths build up as a comma list: an empty value gives "p1", and a second success gives
        // "p1,p2".
        if (TextUtils.isEmpty(TGADConfig.sharedInstance().currentADPath)) {
            TGADConfig.sharedInstance().currentADPath = callback.downloader.getFilePath(callback.activity);
        } else {
            TGADConfig.sharedInstance().currentADPath = TGADConfig.sharedInstance().currentADPath + "," + callback.downloader.getFilePath(callback.activity);
        }

        // The tag takes the index before the increment below, so it names the creative just
        // loaded.
        TGADConfig.sharedInstance().currentAdTag = AdDownloader.creativeIndex;

        try {
            // A missing level in creatives[index].linear.trackingEvents throws and is caught, so
            // tracking is skipped but the index and slot still advance.
            if (TGADConfig.sharedInstance().creatives.getJSONObject(AdDownloader.creativeIndex).getJSONObject("linear").getJSONObject("trackingEvents").has("loadSuccess")) {
                TGADRequester.sendTrackingUrls(TGADConfig
                        .sharedInstance()
                        .creatives.getJSONObject(AdDownloader.creativeIndex)
                        .getJSONObject("linear")
                        .getJSONObject("trackingEvents")
                        .getJSONArray("loadSuccess"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdDownloader.creativeIndex++;
        // 切换到另一个槽位
        AdDownloader.slot = 3 - AdDownloader.slot;

        callback.downloader.handler.postDelayed(new DownloadSuccessPostTask(this), 800L);
    }
}
