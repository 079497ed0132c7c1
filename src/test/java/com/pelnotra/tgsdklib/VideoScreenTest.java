/*
 * Tests TGVideoActivity, the screen that showVideoAD starts once an ad is cached. Each test
 * preloads through loadAd, shows the ad, builds the screen with startNext and reaches its views by
 * position: 0 is the player, 2 the progress bar, 3 the close button, 4 the call-to-action, 5 a
 * button hidden at first and 6 the mute icon. Playback is faked through Robolectric's
 * ShadowVideoView. A test sets a duration, seeks, then idles the main looper so the screen's
 * progress checks run. Tracking calls are confirmed by waiting for the paths the server records.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnotra.tgsdklib.video.VideoPlayerListener;
import com.pelnotra.tgsdklib.video.VideoPlayerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

public class VideoScreenTest extends SdkTestBase {

    @Test
    public void playsTheCachedVideoWithProgressToItsEnd() throws Exception {
        loadAd();
        // The cached path is read before showing, so the test can check that the player opens
        // exactly that file.
        String cached = TGADConfig.sharedInstance().currentADPath;
        TGADSDK.sharedInstance().showVideoAD();
        assertTrue(events.contains("adWillShow"));
        TGVideoActivity video = startNext(game, TGVideoActivity.class).get();

        assertEquals(cached, shadowOf(player(video)).getVideoPath());
        // Both button images are bitmaps 96 pixels wide.
        assertEquals(96, ((BitmapDrawable) this.<Button>child(video, 3).getBackground()).getBitmap().getWidth());
        assertEquals(96, ((BitmapDrawable) this.<Button>child(video, 4).getBackground()).getBitmap().getWidth());
        assertEquals(View.GONE, this.<Button>child(video, 5).getVisibility());
        // Start tracking fires as soon as playback begins, before any progress is made.
        waitForHit("/track/start-1");

        shadowOf(player(video)).setDuration(30000);
        player(video).seekTo(15000);
        idle(200);
        // A position of 15000 out of 30000 ms puts the bar at 50.
        assertEquals(50, this.<ProgressBar>child(video, 2).getProgress());

        // The shadow player doesn't move its own position forward. Seeking to 10 ms short of the
        // 30000 ms duration is enough for the screen to report completion.
        player(video).seekTo(29990);
        idle(200);
        assertTrue(events.contains("adVideoCompleted"));
        waitForHit("/track/complete-1");
    }

    @Test
    public void withoutACompanionTheCloseAndCallToActionButtonsShow() throws Exception {
        TGVideoActivity video = playWithoutCompanion();
        Button close = child(video, 3);
        Button cta = child(video, 4);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, cta.getVisibility());

        // The call-to-action fires videoDidClick and opens the landing URL in a browser intent.
        // url() is the server base plus "/ad", so the replace gives the base plus "/landing/1".
        cta.performClick();
        assertTrue(events.contains("videoDidClick"));
        Intent intent = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(server.url().replace("/ad", "/landing/1")), intent.getData());
        waitForHit("/track/click-1");

        // Closing reports adDidClosed and finishes the screen.
        close.performClick();
        assertTrue(events.contains("adDidClosed"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void aPlayerErrorGivesAdErrorAndFailTracking() throws Exception {
        loadAd();
        TGADSDK.sharedInstance().showVideoAD();
        TGVideoActivity video = startNext(game, TGVideoActivity.class).get();

        // The player's error listener is called directly, as a failed playback would call it; the
        // error codes are passed through as given.
        shadowOf(player(video)).getOnErrorListener().onError(null, 1, -1004);
        assertTrue(events.contains("adError:Ad resource is null"));
        assertTrue(video.isFinishing());
        waitForHit("/track/fail-1");
    }

    @Test
    public void theMuteIconSwitchesTheMusicStreamAndFollowsIt() throws Exception {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        loadAd();
        TGADSDK.sharedInstance().showVideoAD();
        TGVideoActivity video = startNext(game, TGVideoActivity.class).get();
        ImageView mute = child(video, 6);
        // The icon's state is read from one pixel's colour, so a change of drawable shows up as a
        // change of colour.
        int soundOn = iconColour(mute);

        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        int muted = iconColour(mute);
        assertTrue(muted != soundOn);

        mute.performClick();
        // After unmuting, the test expects a music volume of 1 and the sound-on colour again.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(soundOn, iconColour(mute));
    }

    @Test
    public void pauseResumeAndRotationKeepThePosition() throws Exception {
        loadAd();
        TGADSDK.sharedInstance().showVideoAD();
        ActivityController<TGVideoActivity> controller = startNext(game, TGVideoActivity.class);
        // Lets the screen's posted start-up work run before the player is fetched and seeked.
        idle(100);
        VideoPlayerView player = player(controller.get());
        shadowOf(player).setDuration(30000);
        player.seekTo(12000);

        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
        // Seeking to 0 while paused proves that resume restores the saved 12000 ms position, not
        // the player's current one.
        player.seekTo(0);
        controller.resume();
        idle(100);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(12000, player.getCurrentPosition());

        TGVideoActivity before = controller.get();
        Configuration landscape = new Configuration(before.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle(100);
        // The same instance means the Activity is kept, not recreated, across the orientation
        // change, and playback stays at 12000.
        assertSame(before, controller.get());
        assertEquals(12000, player.getCurrentPosition());
    }

    @Test
    public void thePlayerReportsProgressFromPlayVideoUntilItIsDetached() {
        final List<Integer> positions = new ArrayList<>();
        VideoPlayerView view = new VideoPlayerView(game);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The view is attached to the game's layout because its progress reports are tied to being
        // attached.
        content.addView(view);
        view.setVideoplayerListener(new VideoPlayerListener() {
            public void onCompleted() { }
            public void onProgress(int position, int duration) { positions.add(position); }
            public void onError(String msg) { }
        });
        // The shadow player doesn't open the file, so this path need not exist.
        view.playVideo(game.getCacheDir() + "/tg_ad_1.mp4");
        shadowOf(view).setDuration(30000);
        view.seekTo(3000);
        idle(200);
        assertTrue(positions.contains(3000));

        content.removeView(view);
        int reported = positions.size();
        idle(200);
        // After removeView, 200 ms of looper time adds no more reports.
        assertEquals(reported, positions.size());
    }

    @Test
    public void showingWithNothingReadyIsAnError() {
        initialize(APP_ID);
        TGADSDK.sharedInstance().showVideoAD();
        // With nothing preloaded, showing only reports this error.
        assertEquals("adError:AD Not Ready", events.get(0));
    }

    /** Plays the first creative, its companion taken away, to its end. */
    private TGVideoActivity playWithoutCompanion() throws Exception {
        loadAd();
        // The companion is removed after loading but before showing, so the screen gets the first
        // creative without it.
        TGADConfig.sharedInstance().creatives.getJSONObject(0).remove("companion");
        TGADSDK.sharedInstance().showVideoAD();
        TGVideoActivity video = startNext(game, TGVideoActivity.class).get();
        idle(100);
        shadowOf(player(video)).setDuration(30000);
        player(video).seekTo(29990);
        idle(200);
        assertTrue(events.contains("adVideoCompleted"));
        return video;
    }

    /** The colour inside the top of the icon's placeholder shape. */
    private static int iconColour(ImageView icon) {
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // getPixel throws if the bitmap is smaller than 49 by 9 pixels.
        return bitmap.getPixel(48, 8);
    }
}
