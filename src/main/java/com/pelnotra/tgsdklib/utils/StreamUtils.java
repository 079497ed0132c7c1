package com.pelnotra.tgsdklib.utils;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class StreamUtils {

    public static String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }

    /**
     * Turns an XML reply into JSON: the root element's children become the object's keys. An
     * element whose children are <item> elements is a list and becomes an array of them, whatever
     * their number; one holding other elements becomes an object, one holding only text becomes
     * that text. Text that isn't XML gives an empty object.
     */
    public static JSONObject parseJson(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                Object root = readElement(parser);
                if (root instanceof JSONObject) {
                    return (JSONObject) root;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject object = null;
        JSONArray list = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object child = readElement(parser);
                if ("item".equals(name)) {
                    if (list == null) {
                        list = new JSONArray();
                    }
                    list.put(child);
                } else {
                    if (object == null) {
                        object = new JSONObject();
                    }
                    object.put(name, child);
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                return list != null ? list : object != null ? object : text.toString();
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }
}
