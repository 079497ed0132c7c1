package com.pelnotra.tgsdklib.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import adserver.StubAdServer;

/**
 * Runs ExampleGameActivity under Robolectric against the stand-in ad server, through the video to
 * its companion page, and prints what the game and the server saw. Not a test (its name does not
 * end in Test), so the test run leaves it out:
 * mvn -q test -Dtest=ExampleRun [-Dadserver.port=PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubAdServer server = StubAdServer.start(Integer.getInteger("adserver.port", 0));
        System.out.println("[example] ad server at " + server.url());
        Intent start = new Intent().putExtra(ExampleGameActivity.AD_SERVER, server.url());
        Activity game = Robolectric.buildActivity(ExampleGameActivity.class, start).setup().get();

        Activity video = next(game);
        ViewGroup screen = (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("[example] video screen: close button image " + imageSize(screen, 3)
                + ", call-to-action image " + imageSize(screen, 4));
        VideoView player = (VideoView) screen.getChildAt(0);
        shadowOf(player).setDuration(15000);
        idle(100);
        player.seekTo(15000 - 10);
        idle(200);

        Activity web = next(video);
        ViewGroup page = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("[example] companion page: " + shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        page.getChildAt(2).performClick();
        idle(3000);

        System.out.println("[example] tracking hits the server got: " + server.hits());
        server.stop();
    }

    /** Waits for the screen that the activity starts, then creates and resumes it. */
    private static Activity next(Activity from) throws Exception {
        for (int i = 0; i < 500 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle(100);
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String imageSize(ViewGroup screen, int index) {
        BitmapDrawable image = (BitmapDrawable) screen.getChildAt(index).getBackground();
        return image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
