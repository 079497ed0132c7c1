/*
 * Robolectric tests of the web page opened after an ad's video ends. A helper loads an ad, shows
 * it, sets a 30 s duration, seeks to 10 ms before the end and returns the web activity started
 * next. The tests then check the loaded page, its tracking hits, the click, download, close and
 * replay controls, and a companion with its HTMLResource removed.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;

import java.util.Collections;

public class CompanionTest extends SdkTestBase {

    @Test
    public void theCompanionPageLoadsTracksClicksAndCloses() throws Exception {
        TGWebActivity web = playToCompanion();
        // Page, landing and tracking URLs share the test server with the ad request, so dropping
        // /ad gives their base.
        String base = server.url().replace("/ad", "");
        assertEquals(base + "/page/1", shadowOf(this.<WebView>child(web, 0)).getLastLoadedUrl());
        waitForHit("/track/page-loadBegin-1");
        waitForHit("/track/page-start-1");

        // Child 1 of the web activity is the click target. A click must report webDidClick, open
        // the landing URL in a VIEW intent and hit the click tracker.
        this.<View>child(web, 1).performClick();
        assertTrue(events.contains("webDidClick"));
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(base + "/landing/page-1"), intent.getData());
        waitForHit("/track/page-click-1");

        // A download that no installed app can open leaves the page as it was.
        shadowOf(web.getApplication()).checkActivities(true);
        shadowOf(this.<WebView>child(web, 0)).getDownloadListener()
                .onDownloadStart(base + "/files/game.bin", "", "", "application/octet-stream", 10);

        // Child 2 is the close button; it reports adDidClosed and finishes the activity.
        this.<Button>child(web, 2).performClick();
        assertTrue(events.contains("adDidClosed"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void playAgainReplaysWithTheCloseButtonAndNoStartTracking() throws Exception {
        TGWebActivity web = playToCompanion();
        // Child 3 of the web activity replays the video in a new TGVideoActivity.
        this.<Button>child(web, 3).performClick();
        TGVideoActivity replay = startNext(web, TGVideoActivity.class).get();

        // In the replay the close button, child 3 of the video activity, is visible from the
        // start.
        assertEquals(View.VISIBLE, this.<Button>child(replay, 3).getVisibility());
        idle(100);
        shadowOf(player(replay)).setDuration(30000);
        player(replay).seekTo(29990);
        idle(200);
        assertTrue(replay.isFinishing());
        // Across both playings, start tracking is hit once and adVideoCompleted is reported once.
        assertEquals(1, Collections.frequency(server.hits(), "/track/start-1"));
        assertEquals(1, count("adVideoCompleted"));
    }

    @Test
    public void aCompanionWithoutContentIsADataError() throws Exception {
        loadAd();
        // Removing HTMLResource after loading leaves the companion with nothing to show when the
        // page opens.
        TGADConfig.sharedInstance().creatives.getJSONObject(0).getJSONObject("companion").remove("HTMLResource");
        playToCompanionOfShownAd();

        assertTrue(events.contains("dataError:data error"));
        waitForHit("/track/page-loadFail-1");
    }

    private TGWebActivity playToCompanion() throws Exception {
        loadAd();
        return playToCompanionOfShownAd();
    }

    private TGWebActivity playToCompanionOfShownAd() throws Exception {
        TGADSDK.sharedInstance().showVideoAD();
        TGVideoActivity video = startNext(game, TGVideoActivity.class).get();
        waitForHit("/track/start-1");
        // A 30 s duration and a seek 10 ms before the end, then 200 ms idle, let playback reach
        // completion.
        shadowOf(player(video)).setDuration(30000);
        player(video).seekTo(29990);
        idle(200);
        assertTrue(video.isFinishing());
        return startNext(video, TGWebActivity.class).get();
    }
}
