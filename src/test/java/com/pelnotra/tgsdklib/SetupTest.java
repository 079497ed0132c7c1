/*
 * Tests TGADSDK.initialize and the debug switch. The first initialize sets up TGADConfig; later
 * calls leave that setup alone and only replace the listener when the new one is not null.
 * Preloading and showing must still work without a listener, and TGADUtil writes to the "TGSDK"
 * log tag only while debug is on.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.util.Log;

import com.pelnotra.tgsdklib.utils.TGADUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class SetupTest extends SdkTestBase {

    @Test
    public void initializeStoresTheSetupOnceAndOnlySwapsANonNullListener() {
        initialize(APP_ID);
        TGADConfig config = TGADConfig.sharedInstance();
        assertEquals(APP_ID, config.appId);
        assertEquals(server.url(), config.bestSite);
        assertEquals("tgid-1", config.tgid);
        assertFalse(config.userAgent.isEmpty());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing a null listener here keeps the first listener, so the error from the showVideoAD
        // call below still lands in events.
        TGADSDK.initialize(other, "other-app", "http://127.0.0.1:1/ad", "tgid-2", null);
        assertEquals(APP_ID, config.appId);
        assertEquals(server.url(), config.bestSite);
        TGADSDK.sharedInstance().showVideoAD();
        // Nothing has been preloaded, so showing fails at once and this error is the first event
        // recorded.
        assertEquals("adError:AD Not Ready", events.get(0));

        List<String> second = new ArrayList<>();
        // A non-null listener does replace the first one: the next error goes only to `second`,
        // and events keeps its single entry.
        TGADSDK.initialize(other, "other-app", "http://127.0.0.1:1/ad", "tgid-2", recorder(second));
        TGADSDK.sharedInstance().showVideoAD();
        assertEquals(1, events.size());
        assertEquals(Collections.singletonList("adError:AD Not Ready"), second);
    }

    @Test
    public void withoutAListenerPreloadAndShowGoOn() throws Exception {
        TGADSDK.initialize(game, APP_ID, server.url(), "tgid-1", null);
        // Without a listener, a repeated preload and an early show must not throw.
        TGADSDK.sharedInstance().preloadVideoAD();
        TGADSDK.sharedInstance().preloadVideoAD();
        TGADSDK.sharedInstance().showVideoAD();

        // No adDidLoad can be recorded without a listener, so the test polls couldShowVideoAD
        // instead.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TGADSDK.sharedInstance().couldShowVideoAD();
            }
        });
        TGADSDK.sharedInstance().showVideoAD();
        startNext(game, TGVideoActivity.class);
    }

    @Test
    public void debugLogsOnlyWhileOn() {
        TGADSDK.setDebug(true);
        TGADUtil.debug("one");
        TGADUtil.warning("two");
        TGADSDK.setDebug(false);
        TGADUtil.debug("three");
        TGADUtil.warning("four");

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TGSDK")) {
            logged.append(item.msg).append(' ');
        }
        // Only the two messages logged while debug was on appear; the trailing space comes from
        // appending a space after each message.
        assertEquals("one two ", logged.toString());
        // Index 1 is "two", which warning logs at WARN level.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("TGSDK").get(1).type);
    }
}
