/*
 * Runs each SDK test under Robolectric against a fresh SDK and a local ad server. Before each test
 * it clears the TGADSDK and TGADConfig singletons by reflection, resets AdDownloader's static
 * counters, starts a StubAdServer on a free port and builds a plain Activity to act as the game.
 * Tests pass the recorder listener to TGADSDK, and it appends each callback to the synchronized
 * events list. The waitFor helpers poll that list, or the server's hits, while moving the main
 * looper's clock forward, and fail after ten seconds of real time. startNext and child then reach
 * the screen the SDK started and its views by their position.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.tgsdklib.download.AdDownloader;
import com.pelnotra.tgsdklib.video.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.StubAdServer;

/**
 * Each test starts with a fresh SDK, a game Activity and the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    static final String APP_ID = "tg-demo-app";

    protected StubAdServer server;
    protected Activity game;
    /**
     * This list is synchronized for single calls, but any walk over it must hold its lock, as
     * count does.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * JUnit builds a new test instance for each test method, so every test gets an empty list and
     * its own listener.
     */
    protected final TGADSDKListener listener = recorder(events);

    /** A game's listener that adds each callback, by name, to the list. */
    protected static TGADSDKListener recorder(final List<String> into) {
        // Each callback is recorded as its name, or as "name:argument" when it takes one; for
        // example, adError("AD Not Ready") records "adError:AD Not Ready", the string SetupTest
        // compares against.
        return new TGADSDKListener() {
            public void adError(String error) { into.add("adError:" + error); }
            public void dataError(String error) { into.add("dataError:" + error); }
            public void preloadSuccess() { into.add("preloadSuccess"); }
            public void adWillLoad() { into.add("adWillLoad"); }
            public void adIsLoading(double progress) { into.add("adIsLoading:" + progress); }
            public void adDidLoad() { into.add("adDidLoad"); }
            public void adWillShow() { into.add("adWillShow"); }
            public void adVideoCompleted() { into.add("adVideoCompleted"); }
            public void videoDidClick() { into.add("videoDidClick"); }
            public void webDidClick() { into.add("webDidClick"); }
            public void adDidClosed() { into.add("adDidClosed"); }
        };
    }

    @Before
    public void startSdk() throws Exception {
        // Without this reset the singletons would outlive the test, and a later initialize would
        // keep the old setup: SetupTest shows that a second initialize keeps the first app id and
        // bestSite, which would point at a server already stopped.
        setStatic(TGADSDK.class, "instance", null);
        setStatic(TGADConfig.class, "instance", null);
        // These fields are static and survive between tests, so they go back to their starting
        // values here.
        AdDownloader.currentIndex = 0;
        AdDownloader.creativeIndex = 0;
        AdDownloader.slot = 1;
        // Port 0 takes a free port, so url() changes from test to test.
        server = StubAdServer.start(0);
        // setup() drives the Activity through create, start and resume.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        // Lets downloads and requests still under way land in this test, not the next one.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(2000);
        }
        server.stop();
    }

    protected void initialize(String appId) {
        // The "tgid-1" and server.url() passed here are what SetupTest reads back as config.tgid
        // and config.bestSite.
        TGADSDK.initialize(game, appId, server.url(), "tgid-1", listener);
    }

    /** Initializes, preloads and waits until the first creative's video is cached. */
    protected void loadAd() throws Exception {
        initialize(APP_ID);
        TGADSDK.sharedInstance().preloadVideoAD();
        waitForEvent("adDidLoad");
    }

    protected int count(String event) {
        // Collections.frequency iterates the list, so it needs the list's lock.
        synchronized (events) {
            return Collections.frequency(events, event);
        }
    }

    protected void waitForEvent(final String event) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    protected void waitForCount(final String event, final int times) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The condition needs an exact match, so a count that overshoots `times` never
                // matches and the wait times out.
                return count(event) == times;
            }
        });
    }

    protected void waitForHit(final String path) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.hits().contains(path);
            }
        });
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is in real time; each round sleeps 10 ms for background work and then
        // advances the looper by 100 ms, so the looper clock can run far ahead of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            idle(100);
        }
    }

    /** Runs the main looper, its clock moving on by the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The Activity that the last startActivity asked for, created and resumed. */
    protected <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start gets nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // The screen is built from the SDK's own intent, so it sees whatever extras the SDK put on
        // it.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The n-th view the screen adds to its root layout. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V child(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This assumes the screen's content view is one ViewGroup; the index counts that group's
        // children in the order they were added.
        return (V) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** The video screen's player, the first view it adds. */
    static VideoPlayerView player(TGVideoActivity video) {
        return child(video, 0);
    }

    /**
     * getDeclaredField reaches private fields of that class only, and a null receiver works here
     * because the field is static.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
