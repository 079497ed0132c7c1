/*
 * Keeps the shared ad state in one lazily created singleton: request parameters, the parsed ad
 * response, the creative now selected and the one last played, and the cached file paths for each.
 * The SDK reads and writes the public fields directly. The constructor gives empty or zero
 * defaults, so string checks never see null until the SDK clears fields.
 */
package com.pelnotra.tgsdklib;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADConfig {

    private static TGADConfig instance = null;

    /**
     * Double-checked locking, so only the first caller creates the instance even when two threads
     * race here.
     */
    public static TGADConfig sharedInstance() {
        if (instance == null) {
            synchronized (TGADConfig.class) {
                if (instance == null) {
                    instance = new TGADConfig();
                }
            }
        }
        return instance;
    }

    /******** ad ************/

    public String id;
    /**
     * 该VAST文档模式下的广告名称
     */
    public String adTitle;
    /**
     * 广告数据过期时间
     */
    public String expirationTime;
    /**
     * 该VAST文档下所有视频广告组
     */
    public JSONArray creatives;
    public JSONObject currentLinear;
    public JSONObject currentCompanion;
    /**
     * Index into creatives for the creative being downloaded or shown. The SDK keeps it equal to
     * AdDownloader.currentIndex.
     */
    public int currentAdTag;
    public int playedAdTag;
    public boolean playedAppInstalled;

    /**
     * Comma-separated list of cached video paths, indexed by currentAdTag when readiness is
     * checked.
     */
    public String currentADPath;
    public String playedADPath;

    public TGADConfig() {
        appId = "";
        json = true;
        bestSite = "";
        id = "";
        tgid = "0";
        currentAdTag = 0;
        playedAdTag = 0;

        playedAppInstalled = false;

        userAgent = "";

        currentADPath = "";
        playedADPath = "";

        // Starts as an empty array so length() works before any response arrives.
        creatives = new JSONArray();
    }

    /******** tracking ************/
    String adSystem;
    String adSystemVersion;

    /*******config *********/
    // request parameters
    public String appId;
    public boolean json;
    public String bestSite;
    public String tgid;

    /********* user agent ***********/
    public String userAgent;
}
