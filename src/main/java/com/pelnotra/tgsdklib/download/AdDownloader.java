package com.pelnotra.tgsdklib.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.request.DownloadUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * Caches the video of TGADConfig.creatives[currentIndex]. Two file slots take turns, so the
 * download of the next creative never overwrites the file on screen.
 */
public class AdDownloader {

    /** The creative that the next start() downloads. */
    public static int currentIndex = 0;
    /** The creative being downloaded. */
    public static int creativeIndex = 0;
    /** 1 or 2; DownloadSuccessTask swaps them. */
    public static int slot = 1;

    final TGADDownloadListener callback;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;

    public AdDownloader(Activity activity, TGADDownloadListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        // A fresh ad list starts a fresh path list, so path i stays the file of creative i.
        if (currentIndex == 0) {
            TGADConfig.sharedInstance().currentADPath = "";
        }
        JSONObject creative = TGADConfig.sharedInstance().creatives.optJSONObject(currentIndex);
        creativeIndex = currentIndex;
        currentIndex++;

        callback.willDownload();
        JSONObject linear = creative == null ? null : creative.optJSONObject("linear");
        String url = linear == null ? "" : linear.optString("mediaFile");
        if (TextUtils.isEmpty(url)) {
            callback.onDownloadFailure(3);
            return;
        }
        DownloadUtil.get().download(url, getFilePath(activity), new AdDownloadCallback(this, activity));
    }

    /**
     * Back to the first creative, after a failed download.
     */
    public void reset() {
        currentIndex = 0;
    }

    public String getFilePath(Activity activity) {
        return new File(activity.getCacheDir(), "tg_ad_" + slot + ".mp4").getAbsolutePath();
    }
}
