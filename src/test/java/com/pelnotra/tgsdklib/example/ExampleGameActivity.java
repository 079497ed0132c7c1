/*
 * A minimal game Activity that sets up TGADSDK in onCreate, with itself as the listener. It reads
 * the ad server URL from the start intent's extra, preloads a video ad and shows it from the first
 * adDidLoad. Every callback prints one line tagged "[game]" to standard output.
 */
package com.pelnotra.tgsdklib.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGADSDKListener;

/**
 * The README's example: a game's Activity that preloads a video ad and shows it once it is cached.
 */
public class ExampleGameActivity extends Activity implements TGADSDKListener {

    /** The ad server's URL; a game would write its own in place of this extra. */
    public static final String AD_SERVER = "adServer";

    /**
     * Makes sure only the first adDidLoad shows an ad; any later one is only logged.
     */
    private boolean shown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra gives null when the extra is missing, and that null goes to initialize as
        // the server URL; "player-42" is passed as the tgid.
        TGADSDK.initialize(this, "tg-demo-app", getIntent().getStringExtra(AD_SERVER), "player-42", this);
        TGADSDK.sharedInstance().preloadVideoAD();
    }

    @Override
    public void adDidLoad() {
        log("adDidLoad");
        if (!shown) {
            shown = true;
            TGADSDK.sharedInstance().showVideoAD();
        }
    }

    @Override
    public void preloadSuccess() { log("preloadSuccess"); }

    @Override
    public void adWillLoad() { log("adWillLoad"); }

    @Override
    public void adIsLoading(double progress) { log("adIsLoading " + progress); }

    @Override
    public void adWillShow() { log("adWillShow"); }

    @Override
    public void adVideoCompleted() { log("adVideoCompleted"); }

    @Override
    public void videoDidClick() { log("videoDidClick"); }

    @Override
    public void webDidClick() { log("webDidClick"); }

    @Override
    public void adDidClosed() { log("adDidClosed"); }

    @Override
    public void adError(String error) { log("adError " + error); }

    @Override
    public void dataError(String error) { log("dataError " + error); }

    private static void log(String message) {
        // This writes to standard output, so ExampleRun's printout shows the game's callbacks
        // alongside the server's tracking hits.
        System.out.println("[game] " + message);
    }
}
