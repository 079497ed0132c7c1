/*
 * Drives the ad lifecycle. initialize stores the activity and request settings in TGADConfig and
 * creates the requester and downloader. preloadVideoAD issues an ad request, first fetching an
 * advertising id when that client class is present. A successful reply is stored in TGADConfig and
 * starts the downloader, whose callbacks set adReady. showVideoAD checks readiness, snapshots the
 * current creative, opens the video activity and moves to the next creative. Failures retry after
 * growing delays through advanceCreative. The TGADConfig singleton and the static
 * AdDownloader.currentIndex are shared state, kept in step with currentAdTag.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelnotra.tgsdklib.download.AdDownloader;
import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.request.TGADRequester;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGADSDK {

    private static TGADSDK instance = null;

    private boolean initialized = false;
    /**
     * preloading and preloaded gate preloadVideoAD. Only onPreloadFailure sets preloaded back to
     * false.
     */
    private boolean preloading = false;
    private boolean preloaded = false;
    /**
     * Set by the download callbacks; couldShowVideoAD returns it after its own checks.
     */
    private boolean adReady = false;
    /**
     * While true, couldShowVideoAD will not skip ahead to another creative.
     */
    private boolean downloading = false;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that first
     * builds this singleton. Retry runnables are posted here.
     */
    private Handler handler = new Handler();
    /**
     * Retry counters choose the delay tier for the next preload or download retry.
     */
    private int preloadRetryCount = 0;
    private int downloadRetryCount = 0;

    /**
     * Weak reference, so the SDK does not keep the host activity alive. Every use must handle a
     * null result.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Used only to probe whether the advertising id client class can be loaded.
     */
    private static ClassLoader classLoader;
    // method proxy ad listener
    private TGADSDKListener listener;

    private TGADRequester requester;
    private AdDownloader downloader;

    /**
     * 单例模式
     */
    public static TGADSDK sharedInstance() {
        // Double-checked locking, so only one TGADSDK is created.
        if (instance == null) {
            synchronized (TGADSDK.class) {
                if (instance == null) {
                    instance = new TGADSDK();
                }
            }
        }
        return instance;
    }

    /**
     * display debug info.
     *
     * @param debug if debug.
     */
    public static void setDebug(boolean debug) {
        TGADUtil.setDebug(debug);
    }

    /**
     * initialize with the default ad server
     *
     * @param activity
     * @param appId
     * @param tgid
     */
    public static synchronized void initialize(Activity activity, String appId, String tgid, TGADSDKListener listener) {
        // Delegates with the built-in default server address as bestSite.
        initialize(activity, appId, "https://adxapi.adserver.example/adx/adsense/video", tgid, listener);
    }

    /**
     * initialize
     *
     * @param context
     * @param appId
     * @param bestSite
     * @param tgid
     */
    public synchronized static void initialize(Activity context, String appId, String bestSite, String tgid, TGADSDKListener listener) {
        // Only the first call stores the activity, config, requester and downloader. Later calls
        // keep the first activity and only replace the listener or refresh the user agent.
        if (!TGADSDK.sharedInstance().initialized) {
            instance = sharedInstance();
            instance.activityRef = new WeakReference<>(context);
            TGADConfig.sharedInstance().appId = appId;
            TGADConfig.sharedInstance().bestSite = bestSite;
            TGADConfig.sharedInstance().tgid = tgid;
            try {
                // If the activity is already gone, the exception leaves classLoader null, and
                // preloadVideoAD then skips the advertising id lookup.
                classLoader = instance.activityRef.get().getClassLoader();
            } catch (Exception e) {
                classLoader = null;
                e.printStackTrace();
            }
            // preloadListener and downloadListener are final fields set when the instance was
            // built, so they are non-null here.
            instance.downloader = new AdDownloader(context, instance.downloadListener);
            instance.requester = new TGADRequester(context, instance.preloadListener);
            instance.initialized = true;
        }
        // A null listener leaves any earlier listener in place.
        if (listener != null) {
            instance.listener = listener;
        }
        // Runs on every initialize call, not just the first.
        TGADConfig.sharedInstance().userAgent = TGADUtil.getUserAgent(context);
    }

    /**
     * Runs the advertising id lookup on a background thread. On completion it always issues the ad
     * request, so a failed lookup only means no aaid is set.
     */
    private static void fetchAdvertisingId(final Activity context) {
        try {
            // 通过 Google Play Service API 获取 advertising id，异步方式
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return fetchAdId(params);
                }

                protected final String fetchAdId(Void... params) {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        // Any failure is printed and leaves adInfo null.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    } catch (GooglePlayServicesNotAvailableException e1) {
                        e1.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e1) {
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    String id = "";
                    try {
                        // With adInfo null this throws, which is caught, and id stays "".
                        id = adInfo.getId();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return id;
                }

                @Override
                protected void onPostExecute(String result) {
                    onAdIdFetched(result);
                }

                protected final void onAdIdFetched(String aaid) {
                    // An empty id is not passed on, so RequestBuilder keeps any aaid it already
                    // had.
                    if (!TextUtils.isEmpty(aaid)) {
                        RequestBuilder.setAaid(aaid);
                    }

                    // Called from onPostExecute, so the request starts after the lookup,
                    // successful or not.
                    instance.requester.request();
                }
            };
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * run at ui thread
     *
     * @param runnable
     */
    public void runAtUIThread(Runnable runnable) {
        // A null runnable is ignored.
        if (runnable == null) {
            return;
        }
        Looper looper = Looper.getMainLooper();
        Thread thread = looper.getThread();
        // On the main thread the runnable runs at once, before this method returns. From any other
        // thread it is posted and runs later.
        if (thread == Thread.currentThread()) {
            runnable.run();
        } else {
            Handler handler = new Handler(looper);
            handler.post(runnable);
        }
    }

    public void videoError(String error) {
        // Exceptions thrown by the listener are swallowed, so callers never see them.
        try {
            if (instance.listener != null) {
                instance.listener.adError(error);
            }
        } catch (Exception e) {
        }
    }

    void notifyVideoClicked() {
        try {
            if (instance.listener != null) {
                instance.listener.videoDidClick();
            }
        } catch (Exception e) {
        }
    }

    /**
     * With a companion, the video activity hands over to the web activity with no transition
     * animation and finishes, so back does not return to the video. Without a companion it stays
     * open.
     */
    void notifyVideoCompleted(final TGVideoActivity videoActivity) {
        if (instance.listener != null) {
            instance.listener.adVideoCompleted();
        }
        if (TGADConfig.sharedInstance().currentCompanion != null) {
            Intent intent = new Intent(videoActivity, TGWebActivity.class);
            videoActivity.startActivity(intent);
            videoActivity.overridePendingTransition(0, 0);
            videoActivity.finish();
        }
    }

    /**
     * Reports the close, then finishes the video activity.
     */
    void notifyVideoClosed(final TGVideoActivity videoActivity) {
        try {
            if (instance.listener != null) {
                instance.listener.adDidClosed();
            }
            videoActivity.finish();
        } catch (Exception e) {
        }
    }

    /**
     * Same as the video close path, for the web activity.
     */
    void notifyWebClosed(final TGWebActivity webActivity) {
        try {
            if (instance.listener != null) {
                instance.listener.adDidClosed();
            }
            webActivity.finish();
        } catch (Exception e) {
        }
    }

    void notifyWebClicked() {
        try {
            if (instance.listener != null) {
                instance.listener.webDidClick();
            }
        } catch (Exception e) {
        }
    }

    void reportDataError(String errorString) {
        try {
            if (instance.listener != null) {
                instance.listener.dataError(errorString);
            }
        } catch (Exception e) {
        }
    }

    /**
     * is ad ready
     *
     * @return boolean
     */
    public boolean couldShowVideoAD() {
        // Checks in order: no cached path means false. An expired ad resets the index, requests a
        // new ad and returns false. A missing cached file or an out-of-range index moves to the
        // next creative. Otherwise it returns adReady.
        if (TextUtils.isEmpty(TGADConfig.sharedInstance().currentADPath)) {
            return false;
        }
        String expiredTime = TGADConfig.sharedInstance().expirationTime;
        if (!TextUtils.isEmpty(expiredTime)) {
            try {
                // expirationTime is read as epoch seconds. With "1000" and a clock at 1001 s the
                // ad counts as expired. A value that cannot be parsed is ignored and the ad is
                // treated as not expired.
                long expirationSeconds = Long.parseLong(expiredTime);
                long currentSeconds = System.currentTimeMillis() / 1000;
                if (currentSeconds > expirationSeconds) {
                    AdDownloader.currentIndex = 0;
                    TGADConfig.sharedInstance().currentAdTag = AdDownloader.currentIndex;
                    instance.requester.request();
                    return false;
                }
            } catch (NumberFormatException e) {
            } catch (Exception e) {
            }
        }
        try {
            // With "a.mp4,b.mp4" and currentAdTag 1 the file checked is b.mp4. With tag 2 the
            // lookup throws, and the catch below advances instead.
            String[] path = TGADConfig.sharedInstance().currentADPath.split(",");
            String currentCacheVideo = path[TGADConfig.sharedInstance().currentAdTag];
            File file = new File(currentCacheVideo);
            if (!file.exists()) {
                // 无广告数据，请求播放视频广告
                if (!instance.downloading) {
                    instance.adReady = false;
                    // currentIndex and currentAdTag move together, so advanceCreative downloads
                    // the following creative or, past the end, requests a new ad.
                    AdDownloader.currentIndex++;
                    TGADConfig.sharedInstance().currentAdTag = AdDownloader.currentIndex;
                    advanceCreative();
                }
            }
        } catch (Exception e) {
            instance.adReady = false;
            AdDownloader.currentIndex++;
            TGADConfig.sharedInstance().currentAdTag = AdDownloader.currentIndex;
            advanceCreative();
        }
        // Both advance branches set adReady to false first, so this returns false whenever a skip
        // happened.
        return instance.adReady;
    }

    /**
     * preload video ad 提前加载广告数据，供 {@link #showVideoAD()} 展示
     */
    public void preloadVideoAD() {
        // Allows one preload at a time, and none after a success until a failure clears preloaded.
        // Otherwise the listener gets a dataError explaining which case applies.
        if (!preloaded && !preloading) {
            instance.preloading = true;
            if (classLoader != null) {
                try {
                    // If the advertising id client class loads, the async lookup issues the
                    // request itself. The return prevents a second request.
                    Class<?> adIdClazz = classLoader.loadClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    if (adIdClazz != null) {
                        fetchAdvertisingId(instance.activityRef.get());
                        return;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
            // Reached when there is no class loader or the class is absent.
            instance.requester.request();
        } else if (instance.listener != null) {
            if (!preloaded) {
                instance.listener.dataError("Is Preloading, Please Wait");
            } else {
                instance.listener.dataError("Is Already Preload");
            }
        }
    }

    /**
     * show ad
     */
    public void showVideoAD() {
        // The activity may have been collected since initialize.
        final Activity activity = instance.activityRef.get();
        if (activity != null) {
            if (couldShowVideoAD()) {
                // Sets currentLinear, currentCompanion and the played snapshot before
                // TGVideoActivity starts.
                prepareCurrentCreative();
                if (instance.listener != null) {
                    instance.listener.adWillShow();
                }
                Intent intent = new Intent(activity, TGVideoActivity.class);
                activity.startActivity(intent);
                // Right after launch, this starts downloading the creative at currentAdTag as set
                // by prepareCurrentCreative, or requests a new ad if that index is past the end.
                advanceCreative();
            } else if (instance.listener != null) {
                instance.listener.adError("AD Not Ready");
            }
        } else if (instance.listener != null) {
            instance.listener.dataError("Context get failed");
        }
    }

    /**
     * optString gives "" for a missing title or expiration. An empty expiration skips the expiry
     * check in couldShowVideoAD. The downloader is started, and created first if it is missing.
     */
    private void handleAdResponse(JSONObject data) {
        try {
            // onPreloadSuccess hands a response with an "error" key to onPreloadFailure, so this
            // branch is not reached from there. The creatives list is replaced only when the
            // response carries one.
            if (data.has("error")) {
                if (instance.listener != null) {
                    instance.listener.dataError(data.get("error").toString());
                }
            } else {
                TGADConfig.sharedInstance().adTitle = data.optString("adTitle");
                TGADConfig.sharedInstance().expirationTime = data.optString("expirationTime");
                JSONArray creativesData = data.optJSONArray("creatives");
                if (creativesData != null)
                    TGADConfig.sharedInstance().creatives = creativesData;

                // A downloader needs the activity. If the activity is gone, nothing is downloaded
                // and a context error is reported.
                Activity ctx = instance.activityRef.get();
                if (ctx != null) {
                    if (instance.downloader != null) {
                        instance.downloader.start();
                    } else {
                        instance.downloader = new AdDownloader(ctx, instance.downloadListener);
                        instance.downloader.start();
                    }
                } else {
                    if (instance.listener != null) {
                        instance.listener.dataError("Context get failed");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached if reading the "error" value throws.
            instance.listener.dataError("data parse error");
        }
    }

    /**
     * Request callbacks. A success stores the ad and starts downloading; a failure clears the ad
     * and schedules a retry.
     */
    private final TGADRequestListener preloadListener = new TGADRequestListener() {

        @Override
        public void onPreloadFailure(String errorInfo) {
            try {
                long delayTime;

                // clear
                TGADSDK.this.clearCurrentAd();

                // dispatch event
                instance.preloaded = false;
                // Clearing both flags lets preloadVideoAD run again.
                instance.preloading = false;

                // 预加载方法失败的接口回调
                if (instance.listener != null)
                    instance.listener.dataError(errorInfo);

                // Delay tiers by retry count: 0 is immediate, 1 is 1 min, 2 is 2 min, 3 is 5 min,
                // and any higher count is 10 min.
                switch (preloadRetryCount) {
                    case 0:
                        delayTime = 0;
                        break;
                    case 1:
                        delayTime = 1 * 60000;
                        break;
                    case 2:
                        delayTime = 2 * 60000;
                        break;
                    case 3:
                        delayTime = 5 * 60000;
                        break;
                    default:
                        delayTime = 10 * 60000;
                        break;
                }

                // Counts 0 to 5 each schedule a retry, at 0, 1, 2, 5, 10 and 10 min. After six
                // failures in a row nothing is scheduled until a success resets the count.
                if (preloadRetryCount <= 5) {
                    preloadRetryCount++;

                    // After clearCurrentAd, creatives is null, so advanceCreative resets the index
                    // and requests a new ad.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 请求失败则重新请求（有重试机制）
                            advanceCreative();
                        }
                    }, delayTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreloadSuccess(JSONObject data) {
            try {
                // A reply that carries "error" (an XML reply can) is a failed preload: reported
                // and retried like any other failure.
                if (data.has("error")) {
                    onPreloadFailure(data.optString("error"));
                    return;
                }
                // A success restarts the preload retry delays at the immediate tier.
                preloadRetryCount = 0;

                // From now on preloadVideoAD refuses new calls with "Is Already Preload".
                instance.preloaded = true;
                instance.preloading = false;

                // notify event
                if (instance.listener != null) {
                    // Fired before the reply is parsed and the download starts, so the listener
                    // hears of success even if parsing later fails.
                    instance.listener.preloadSuccess();
                }

                handleAdResponse(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Download callbacks. They keep adReady and downloading current and retry failed downloads.
     */
    private final TGADDownloadListener downloadListener = new TGADDownloadListener() {

        @Override
        public void onDownloadFailure(int errorCode) {
            try {
                long delayTime;
                String errorString = "Download failed：";
                // Cleared first, so couldShowVideoAD may skip creatives again while a retry is
                // pending.
                instance.downloading = false;

                // Codes 1 to 3 also go through the preload failure path: the ad is cleared,
                // reported and a preload retry is scheduled, and the download retry below is
                // scheduled as well. Any other code only gets the download retry.
                switch (errorCode) {
                    case 1:
                        errorString += "device error";
                        preloadListener.onPreloadFailure(errorString);
                        break;
                    case 2:
                        errorString += "http error";
                        preloadListener.onPreloadFailure(errorString);
                        break;
                    case 3:
                        errorString += "data error";
                        preloadListener.onPreloadFailure(errorString);
                        break;
                    default:
                        break;
                }

                // Same delay tiers as the preload retry, driven by downloadRetryCount.
                switch (downloadRetryCount) {
                    case 0:
                        delayTime = 0;
                        break;
                    case 1:
                        delayTime = 1 * 60000;
                        break;
                    case 2:
                        delayTime = 2 * 60000;
                        break;
                    case 3:
                        delayTime = 5 * 60000;
                        break;
                    default:
                        delayTime = 10 * 60000;
                        break;
                }

                // Above 5 no retry is scheduled, and the listener gets the error text. For codes
                // other than 1 to 3 that is the bare prefix.
                if (downloadRetryCount > 5) {
                    if (instance.listener != null) {
                        instance.listener.dataError(errorString);
                    }
                } else {
                    downloadRetryCount++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 下载失败视频重试
                            advanceCreative();
                        }
                    }, delayTime);
                }
            } catch (Exception e) {
                return;
            }

        }

        @Override
        public void onDownloadSuccess() {
            try {
                // Set to 1, not 0, so the next download failure after a success waits 1 minute
                // (the case 1 tier) instead of retrying at once.
                downloadRetryCount = 1;
                instance.downloading = false;
                // Makes couldShowVideoAD return true once its path and expiry checks pass.
                instance.adReady = true;

                // notify event
                if (instance.listener != null) {
                    instance.listener.adDidLoad();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDownloading(double progress) {
            try {
                // Set on every progress event as well as in willDownload.
                instance.downloading = true;

                // notify event
                if (instance.listener != null) {
                    instance.listener.adIsLoading(progress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void willDownload() {
            try {
                // Cleared here, so couldShowVideoAD reports not ready for the whole download.
                instance.adReady = false;
                instance.downloading = true;

                // notify event
                if (instance.listener != null) {
                    instance.listener.adWillLoad();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * currentAdTag names the creative to download next: with 3 creatives, tags 0 to 2 download
     * it. Tag 3, or no creatives, restarts at index 0 and requests a new ad.
     */
    private void advanceCreative() {
        // Relies on the downloader created in initialize or handleAdResponse.
        if (TGADConfig.sharedInstance().creatives != null &&
                TGADConfig.sharedInstance().currentAdTag < TGADConfig.sharedInstance().creatives.length()) {
            // 拿取当前data视频广告组中下一条广告来尝试去下载
            instance.downloader.start();
        } else {
            // Both indexes reset together, so the next response is read from its first creative.
            AdDownloader.currentIndex = 0;
            TGADConfig.sharedInstance().currentAdTag = AdDownloader.currentIndex;

            instance.requester.request();
        }
    }

    /**
     * creatives and currentADPath become null, not empty. Null creatives send advanceCreative to a
     * new request, and the null path makes couldShowVideoAD return false. The expiration and the
     * played fields are left as they were.
     */
    private void clearCurrentAd() {
        try {
            TGADConfig.sharedInstance().adTitle = "";
            TGADConfig.sharedInstance().creatives = null;
            TGADConfig.sharedInstance().currentCompanion = null;
            TGADConfig.sharedInstance().currentLinear = null;
            TGADConfig.sharedInstance().currentADPath = null;
            TGADConfig.sharedInstance().currentAdTag = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 准备展示本创意
    private void prepareCurrentCreative() {
        try {
            // optJSONObject gives null for an out-of-range index or a non-object entry, which is
            // reported as a parse error. Null creatives throw instead and end in the catch below
            // with the same report.
            JSONObject creative = TGADConfig.sharedInstance().creatives.optJSONObject(TGADConfig.sharedInstance().currentAdTag);
            if (creative == null) {
                if (instance.listener != null) {
                    instance.listener.dataError("data parse error");
                }
            } else {
                TGADConfig.sharedInstance().currentLinear = creative.optJSONObject("linear");
                // The played fields are taken before currentAdTag moves on, so they describe the
                // creative about to be shown.
                TGADConfig.sharedInstance().playedADPath = TGADConfig.sharedInstance().currentADPath;
                TGADConfig.sharedInstance().playedAdTag = TGADConfig.sharedInstance().currentAdTag;
                // A companion that is absent or JSON null both clear currentCompanion, so a stale
                // one never carries over.
                if (creative.has("companion") && !creative.isNull("companion"))
                    TGADConfig.sharedInstance().currentCompanion = creative.optJSONObject("companion");
                else
                    TGADConfig.sharedInstance().currentCompanion = null;

                // currentAdTag jumps to AdDownloader.currentIndex, which is what advanceCreative
                // will download next.
                TGADConfig.sharedInstance().currentAdTag = AdDownloader.currentIndex;

                // apps
                if ((TGADConfig.sharedInstance().currentLinear != null && !TextUtils.isEmpty(TGADConfig.sharedInstance().currentLinear.optString("appStorePackageName"))) ||
                        (TGADConfig.sharedInstance().currentCompanion != null && !TextUtils.isEmpty(TGADConfig.sharedInstance().currentCompanion.optString("appStorePackageName")))) {
                    String lPkgName = TGADConfig.sharedInstance().currentLinear != null && !TextUtils.isEmpty(TGADConfig.sharedInstance().currentLinear.optString("appStorePackageName")) ? TGADConfig.sharedInstance().currentLinear.optString("appStorePackageName") : "";
                    String cPkgName = TGADConfig.sharedInstance().currentCompanion != null && !TextUtils.isEmpty(TGADConfig.sharedInstance().currentCompanion.optString("appStorePackageName")) ? TGADConfig.sharedInstance().currentCompanion.optString("appStorePackageName") : lPkgName;

                    TGADConfig.sharedInstance().playedAppInstalled = TGADUtil.isInstallApp(instance.activityRef.get(), cPkgName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (instance.listener != null) {
                instance.listener.dataError("data parse error");
            }
        }
    }

}
