package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.util.Log;

import com.pelnotra.tgsdklib.utils.TGADUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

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
        TGADSDK.initialize(other, "other-app", "http://127.0.0.1:1/ad", "tgid-2", null);
        assertEquals(APP_ID, config.appId);
        assertEquals(server.url(), config.bestSite);
        TGADSDK.sharedInstance().showVideoAD();
        assertEquals("adError:AD Not Ready", events.get(0));

        final StringBuilder second = new StringBuilder();
        TGADSDK.initialize(other, "other-app", "http://127.0.0.1:1/ad", "tgid-2", new RecordingListener(second));
        TGADSDK.sharedInstance().showVideoAD();
        assertEquals(1, events.size());
        assertEquals("adError:AD Not Ready", second.toString());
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
        assertEquals("one two ", logged.toString());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("TGSDK").get(1).type);
    }

    private static class RecordingListener implements TGADSDKListener {
        private final StringBuilder out;

        RecordingListener(StringBuilder out) {
            this.out = out;
        }

        public void adError(String error) { out.append("adError:").append(error); }
        public void dataError(String error) { }
        public void preloadSuccess() { }
        public void adWillLoad() { }
        public void adIsLoading(double progress) { }
        public void adDidLoad() { }
        public void adWillShow() { }
        public void adVideoCompleted() { }
        public void videoDidClick() { }
        public void webDidClick() { }
        public void adDidClosed() { }
    }
}
