/*
 * Tests of the preload request in both reply formats. JSON mode stores the ad and refuses
 * overlapping or repeated preloads, and XML mode yields the same creative shape. An app id the
 * server does not serve surfaces the server's error and a retry in either mode. Tracking pings
 * reach the server.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnotra.tgsdklib.request.TGADRequester;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;


public class PreloadTest extends SdkTestBase {

    @Test
    public void jsonModeStoresTheAdAndRefusesASecondPreload() throws Exception {
        initialize(APP_ID);
        TGADSDK.sharedInstance().preloadVideoAD();
        // The second call comes while the first is still in flight and is refused at once, as the
        // very first event.
        TGADSDK.sharedInstance().preloadVideoAD();
        assertEquals("dataError:Is Preloading, Please Wait", events.get(0));

        waitForEvent("preloadSuccess");
        assertEquals("Stand-in ad", TGADConfig.sharedInstance().adTitle);
        assertEquals(2, TGADConfig.sharedInstance().creatives.length());
        // Once an ad is stored, another preload is refused as already preloaded.
        TGADSDK.sharedInstance().preloadVideoAD();
        assertTrue(events.contains("dataError:Is Already Preload"));
    }

    @Test
    public void xmlModeTurnsTheReplyIntoTheSameShapeAndSendsOneUrlLists() throws Exception {
        initialize(APP_ID);
        // Turning json off after initialize sends the request down the XML path.
        TGADConfig.sharedInstance().json = false;
        TGADSDK.sharedInstance().preloadVideoAD();

        waitForEvent("adDidLoad");
        waitForHit("/track/loadSuccess-1");
        JSONArray creatives = TGADConfig.sharedInstance().creatives;
        assertEquals(2, creatives.length());
        JSONObject linear = creatives.getJSONObject(0).getJSONObject("linear");
        assertEquals(server.url().replace("/ad", "/video/1.mp4"), linear.getString("mediaFile"));
        // A list with one tracking URL must still come out as a JSON array of length one.
        assertEquals(1, linear.getJSONArray("clickTracking").length());
    }

    @Test
    public void aWrongAppIdGivesTheServersErrorAndRetries() throws Exception {
        initialize("not-served");
        TGADSDK.sharedInstance().preloadVideoAD();

        // Waiting for the error twice shows a retry after the first failure, and no preloadSuccess
        // may appear.
        waitForCount("dataError:app id not-served is not served here", 2);
        assertEquals(0, count("preloadSuccess"));
    }

    @Test
    public void inXmlModeAnErrorReplyIsAFailureAndRetries() throws Exception {
        initialize("not-served");
        TGADConfig.sharedInstance().json = false;
        TGADSDK.sharedInstance().preloadVideoAD();

        waitForCount("dataError:app id not-served is not served here", 2);
        assertEquals(0, count("preloadSuccess"));
    }

    @Test
    public void everyTrackingUrlReachesTheServer() throws Exception {
        String base = server.url().replace("/ad", "");
        // Both pings go through the shared sender, and each must reach the server.
        TGADRequester.sendTrackingUrls(new JSONArray().put(base + "/track/a").put(base + "/track/b"));

        waitForHit("/track/a");
        waitForHit("/track/b");
    }
}
