/*
 * Builds the request body from the activity and posts it to the configured best site. The caller's
 * listener is wrapped so both outcomes are re-posted through TGADSDK.runAtUIThread. The mode flag
 * in TGADConfig is checked on every request: JSON mode uses one shared static sender, and XML mode
 * starts a new thread that builds its own DefaultRequestSender. sendTrackingUrls reuses the shared
 * sender for pings and skips empty entries.
 */
package com.pelnotra.tgsdklib.request;

import android.app.Activity;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.RequestBuilder;
import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the ad request to TGADConfig.bestSite and hands the reply to the listener on the main
 * thread. JSON mode goes through OkHttpRequestSender (encrypted); XML mode through
 * DefaultRequestSender, on a thread of its own since it blocks.
 */
public class TGADRequester {

    /**
     * Static, so every requester and every tracking ping go through this one instance.
     */
    private static final RequestSender okHttpSender = new OkHttpRequestSender();

    private final Activity activity;
    private final TGADRequestListener listener;

    public TGADRequester(Activity activity, TGADRequestListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void request() {
        // Read when the request is made, so a site change in TGADConfig applies to the next
        // request.
        final String url = TGADConfig.sharedInstance().bestSite;
        final JSONObject body = RequestBuilder.buildRequestBody(activity);
        // Whatever thread the sender answers on, this wrapper hands each outcome to runAtUIThread
        // before the caller's listener sees it.
        final TGADRequestListener mainThreadListener = new TGADRequestListener() {
            @Override
            public void onPreloadSuccess(final JSONObject data) {
                TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPreloadSuccess(data);
                    }
                });
            }

            @Override
            public void onPreloadFailure(final String errorInfo) {
                TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPreloadFailure(errorInfo);
                    }
                });
            }
        };
        // Checked on each call, so switching the flag affects only later requests.
        if (TGADConfig.sharedInstance().json) {
            okHttpSender.postJson(url, body, mainThreadListener);
        } else {
            // One new thread per XML request, and a new sender built inside it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new DefaultRequestSender().postJson(url, body, mainThreadListener);
                }
            }).start();
        }
    }

    /**
     * Pings every URL of the array.
     */
    public static void sendTrackingUrls(JSONArray urls) {
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i);
            // optString gives "" for a missing index, and that is skipped here like an empty
            // entry.
            if (!TextUtils.isEmpty(url)) {
                okHttpSender.ping(url);
            }
        }
    }
}
