/*
 * Tests of caching creative videos. They cover progress events and the cached file for the first
 * creative, the two alternating slots and the comma-joined path list, and the expiry and
 * missing-file checks in couldShowVideoAD. They also cover how download failures of the second
 * creative come out. Those cases point the second creative's mediaFile at a closed port or a
 * one-shot raw socket server, then show the first ad so the download starts, and wait for the http
 * data error.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DownloadTest extends SdkTestBase {

    @Test
    public void cachesTheFirstVideoWithProgressAndTracking() throws Exception {
        loadAd();

        List<String> loading = new ArrayList<>();
        // Locked while read, so the list cannot change between indexOf and subList.
        synchronized (events) {
            // The order must be preloadSuccess, then adWillLoad, then only adIsLoading entries up
            // to adDidLoad.
            assertEquals("preloadSuccess", events.get(0));
            assertEquals("adWillLoad", events.get(1));
            for (String event : events.subList(2, events.indexOf("adDidLoad"))) {
                loading.add(event);
            }
        }
        double last = 0;
        for (String event : loading) {
            // Each entry is "adIsLoading:" followed by a fraction; the fractions must rise
            // strictly and end at exactly 1.0.
            double fraction = Double.parseDouble(event.substring("adIsLoading:".length()));
            assertTrue(fraction > last);
            last = fraction;
        }
        assertEquals(1.0, last, 0.0);
        File cached = new File(TGADConfig.sharedInstance().currentADPath);
        assertEquals(game.getCacheDir(), cached.getParentFile());
        // The served video is 20 × 1024 = 20480 bytes, cached whole in the game's cache directory.
        assertEquals(20 * 1024, cached.length());
        waitForHit("/track/loadSuccess-1");
        assertTrue(TGADSDK.sharedInstance().couldShowVideoAD());
    }

    @Test
    public void theNextCreativeGoesToTheOtherSlotThenANewAdIsRequested() throws Exception {
        loadAd();
        String first = TGADConfig.sharedInstance().currentADPath;
        byte[] firstBytes = Files.readAllBytes(new File(first).toPath());

        TGADSDK.sharedInstance().showVideoAD();
        waitForCount("adDidLoad", 2);
        // After the second creative is cached, the list holds the first file and then a different
        // file in the other slot.
        String[] paths = TGADConfig.sharedInstance().currentADPath.split(",");
        assertEquals(first, paths[0]);
        assertNotEquals(first, paths[1]);
        // The first file's bytes are unchanged, so the second download did not write over the file
        // being shown.
        assertArrayEquals(firstBytes, Files.readAllBytes(new File(first).toPath()));
        waitForHit("/track/loadSuccess-2");

        // Showing the second creative leads to a new ad request. Its first creative goes back to
        // the first slot, and a start with currentIndex 0 has cleared the list, so the path equals
        // first again.
        TGADSDK.sharedInstance().showVideoAD();
        waitForCount("preloadSuccess", 2);
        waitForCount("adDidLoad", 3);
        // The new ad starts a fresh path list.
        assertEquals(first, TGADConfig.sharedInstance().currentADPath);
    }

    @Test
    public void anExpiredAdIsNotShownAndANewOneIsRequested() throws Exception {
        loadAd();
        // Expiration is in epoch seconds; one second in the past makes the ad expired.
        TGADConfig.sharedInstance().expirationTime = String.valueOf(System.currentTimeMillis() / 1000 - 1);

        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD());
        // Besides answering false, the check triggers a new ad request.
        waitForCount("preloadSuccess", 2);
    }

    @Test
    public void aMissingFileMovesOnToTheNextCreative() throws Exception {
        loadAd();
        // Deleting the cached file makes the ad unshowable and starts loading the next creative, a
        // second adWillLoad.
        assertTrue(new File(TGADConfig.sharedInstance().currentADPath).delete());

        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD());
        waitForCount("adWillLoad", 2);
    }

    @Test
    public void anUnreachableVideoGivesAnHttpErrorAndARetry() throws Exception {
        // Binding port 0 and then closing the socket gives a local port with nothing listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        failTheSecondVideo("http://127.0.0.1:" + closedPort + "/video/2.mp4");
        // The retry asks for a new ad.
        waitForCount("preloadSuccess", 2);
    }

    @Test
    public void aVideoTheServerDoesNotHaveIsAnHttpErrorNotAnAd() throws Exception {
        failTheSecondVideo(answerOnce("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found"));
        // A 404 must not count as a loaded ad, so adDidLoad stays at one, from the first creative.
        assertEquals(1, count("adDidLoad"));
    }

    @Test
    public void aVideoCutOffMidwayIsAnHttpError() throws Exception {
        // Content-Length promises 20480 bytes but only 15 arrive before the line drops; the short
        // body must fail.
        failTheSecondVideo(answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 20480\r\n\r\nthe first bytes"));
        assertEquals(1, count("adDidLoad"));
    }

    /** Loads the first creative, points the second at the URL, shows the first and waits for the failure. */
    private void failTheSecondVideo(String url) throws Exception {
        loadAd();
        TGADConfig.sharedInstance().creatives.getJSONObject(1).getJSONObject("linear").put("mediaFile", url);
        TGADSDK.sharedInstance().showVideoAD();
        waitForEvent("dataError:Download failed：http error");
    }

    /** A URL on 127.0.0.1 whose first request gets the given raw HTTP reply, then the line drops. */
    private static String answerOnce(final String reply) throws IOException {
        // Backlog 1 on loopback. The socket is bound before the URL is returned, so a connection
        // made before accept runs waits in the backlog.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            public void run() {
                try (ServerSocket listening = socket; Socket client = listening.accept()) {
                    // One read takes in the request without parsing it. The reply is written, and
                    // try-with-resources then closes both sockets.
                    client.getInputStream().read(new byte[8192]);
                    client.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/video/2.mp4";
    }
}
