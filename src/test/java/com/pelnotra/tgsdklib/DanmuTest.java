/*
 * Checks danmaku on the second creative. Showing the first ad caches the second, shown by a second
 * adDidLoad, and showing again plays the second with danmaku on. The test checks that comments
 * drift left, that the popup adds only non-empty text to the creative's list and to the screen,
 * and that completion hides the view.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelnotra.tgsdklib.widget.DanmuView;

import org.json.JSONArray;
import org.junit.Test;


public class DanmuTest extends SdkTestBase {

    @Test
    public void commentsCrossTheVideoAndASentOneIsAdded() throws Exception {
        loadAd();
        TGADSDK.sharedInstance().showVideoAD();
        waitForCount("adDidLoad", 2);
        // The second creative has danmakuEnable "1" and three comments.
        TGADSDK.sharedInstance().showVideoAD();
        TGVideoActivity video = startNext(game, TGVideoActivity.class).get();
        // Child 5 of the video activity is the danmaku button and child 1 the DanmuView.
        Button danmuButton = child(video, 5);
        DanmuView danmu = child(video, 1);
        assertEquals(View.VISIBLE, danmuButton.getVisibility());

        // 100 ms covers the first frame, which launches a comment at once.
        idle(100);
        assertTrue(danmu.getChildCount() > 0);
        View first = danmu.getChildAt(0);
        float x = first.getTranslationX();
        // 500 ms is about 31 frames of 2 dp each, so the first comment must be further left.
        idle(500);
        assertTrue(first.getTranslationX() < x);

        danmuButton.performClick();
        ViewGroup input = (ViewGroup) shadowOf(video.getApplication()).getLatestPopupWindow().getContentView();
        EditText text = (EditText) input.getChildAt(0);
        Button send = (Button) input.getChildAt(1);
        // Sending with the field still empty must add nothing, so the list stays at three.
        send.performClick();
        JSONArray comments = TGADConfig.sharedInstance().currentLinear.getJSONArray("danmakuResource");
        assertEquals(3, comments.length());
        int onScreen = danmu.getChildCount();
        text.setText("hello");
        send.performClick();
        comments = TGADConfig.sharedInstance().currentLinear.getJSONArray("danmakuResource");
        assertEquals(4, comments.length());
        assertEquals("hello", comments.getString(3));
        // The sent comment is launched right away, one more child than before.
        assertEquals(onScreen + 1, danmu.getChildCount());

        shadowOf(player(video)).setDuration(30000);
        player(video).seekTo(29990);
        idle(200);
        // Once the video completes, the danmaku view is left GONE.
        assertEquals(View.GONE, danmu.getVisibility());
    }
}
