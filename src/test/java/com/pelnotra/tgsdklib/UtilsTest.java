/*
 * Pins the behaviour of two helper classes. CipherUtils.encode gives a fixed output, and encrypt
 * and decrypt make a round trip keyed by the app id, with decrypt returning "" on failure.
 * StreamUtils.parseJson turns XML into a JSONObject and gives an empty object for input it can't
 * parse.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pelnotra.tgsdklib.utils.CipherUtils;
import com.pelnotra.tgsdklib.utils.StreamUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void tokenAndCipher() {
        // Pins encode's output for a fixed input as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CipherUtils.encode("abc"));
        // The non-ASCII character checks that the text keeps its encoding through the round trip.
        String sealed = CipherUtils.encrypt("{\"a\":\"é\"}", "app-1");
        assertNotEquals("{\"a\":\"é\"}", sealed);
        assertEquals("{\"a\":\"é\"}", CipherUtils.decrypt(sealed, "app-1"));
        // A wrong key, like input that isn't Base64, makes decrypt return "" instead of throwing.
        assertEquals("", CipherUtils.decrypt(sealed, "app-2"));
        assertEquals("", CipherUtils.decrypt("not base64 at all!", "app-1"));
    }

    @Test
    public void xmlBecomesObjectsTextAndArrays() throws Exception {
        // Elements with children become objects, and <item> children become arrays; &amp; is
        // decoded, and an empty element becomes "".
        JSONObject ad = StreamUtils.parseJson("<?xml version=\"1.0\"?><ad><adTitle>T &amp; C</adTitle>"
                + "<creatives><item><linear><mediaFile>v1</mediaFile><empty/></linear></item></creatives>"
                + "<clickTracking><item>u1</item><item>u2</item></clickTracking></ad>");
        assertEquals("T & C", ad.getString("adTitle"));
        // A single <item> still gives an array, of length 1.
        assertEquals(1, ad.getJSONArray("creatives").length());
        JSONObject linear = ad.getJSONArray("creatives").getJSONObject(0).getJSONObject("linear");
        assertEquals("v1", linear.getString("mediaFile"));
        assertEquals("", linear.getString("empty"));
        assertEquals("u2", ad.getJSONArray("clickTracking").getString(1));

        // JSON text and unbalanced XML both give an empty object rather than an exception.
        assertEquals(0, StreamUtils.parseJson("{\"error\": \"not xml\"}").length());
        assertEquals(0, StreamUtils.parseJson("<ad><unclosed></ad>").length());
    }
}
