/*
 * A stand-in for the ad server, not the real service. It serves the ad in stubs/ad.json on
 * 127.0.0.1 so that the SDK, its tests and the README's example have something real to talk to:
 * - POST with a PelnoTra-App-ID header (OkHttpRequestSender): the body is decrypted with that app
 *   id, checked (served app id, app.appid, token), and answered encrypted with it;
 * - plain JSON POST (DefaultRequestSender): the same checks, answered as XML;
 * - GET /video/..: a blank placeholder video with its Content-Length;
 * - GET /page/..: a small companion page;
 * - any other GET is a tracking hit: recorded and printed.
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=adserver.StubAdServer -Dexec.args=PORT
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the ad data once at construction, from a path relative to the working directory, with
 * {base} and {encodedBase} replaced by this server's address. answer accepts a request only if its
 * app id is in the data's appIds, equals app.appid, and the token is the lower-case hex MD5 of
 * appid, channelid, bundle, name, appv, device starttime and time, joined with no separator. It
 * then replies with a copy of the data's ad, with expirationTime set one hour from now in seconds.
 * A request that fails a check still gets status 200, with an error object in the same encoding an
 * ad would use. The cipher and token code match CipherUtils, so each side can read the other's
 * bodies.
 */
public class StubAdServer {

    public static final String DATA_FILE = "stubs/ad.json";
    static final int VIDEO_BYTES = 20 * 1024;

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    private StubAdServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{base}", base).replace("{encodedBase}", URLEncoder.encode(base, "UTF-8")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", new byte[0]);
                }
            }
        });
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static StubAdServer start(int port) throws Exception {
        return new StubAdServer(port);
    }

    public static void main(String[] args) throws Exception {
        StubAdServer server = start(Integer.parseInt(args[0]));
        System.out.println("[adserver] ad request URL: " + server.url());
    }

    /** The URL to hand to TGADSDK.initialize as bestSite. */
    public String url() {
        return base + "/ad";
    }

    /** The paths of the tracking hits so far, in order. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String appId = exchange.getRequestHeaders().getFirst("PelnoTra-App-ID");
            if (appId != null) {
                String plain = decrypt(body, appId);
                JSONObject reply = plain == null ? error("body can't be decrypted") : answer(new JSONObject(plain), appId);
                send(exchange, 200, "text/plain", encrypt(reply.toString(), appId).getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject request = new JSONObject(body);
                JSONObject reply = answer(request, request.getJSONObject("app").optString("appid"));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ad>");
                appendXml(reply, xml);
                send(exchange, 200, "text/xml", xml.append("</ad>").toString().getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/video/")) {
            send(exchange, 200, "video/mp4", new byte[VIDEO_BYTES]);
        } else if (path.startsWith("/page/")) {
            send(exchange, 200, "text/html", "<html><body><h1>Stand-in companion page</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            hits.add(path);
            System.out.println("[adserver] tracking hit: " + path);
            send(exchange, 200, "text/plain", new byte[0]);
        }
    }

    /** The ad for a request that passes the checks, else {"error": ...}. */
    private JSONObject answer(JSONObject request, String appId) throws Exception {
        JSONObject app = request.getJSONObject("app");
        JSONObject device = request.getJSONObject("device");
        if (!contains(data.getJSONArray("appIds"), appId)) {
            return error("app id " + appId + " is not served here");
        }
        if (!appId.equals(app.optString("appid"))) {
            return error("app.appid does not match the app id");
        }
        String token = md5Hex(app.getString("appid") + app.getString("channelid") + app.getString("bundle")
                + app.getString("name") + app.getString("appv") + device.getString("starttime") + device.getString("time"));
        if (!token.equals(request.optString("token"))) {
            return error("wrong token");
        }
        JSONObject ad = new JSONObject(data.getJSONObject("ad").toString());
        ad.put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        return ad;
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Objects become elements, an array an element of <item> elements, text is escaped. */
    private static void appendXml(JSONObject object, StringBuilder xml) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            appendElement(key, object.opt(key), xml);
        }
    }

    private static void appendElement(String name, Object value, StringBuilder xml) {
        xml.append('<').append(name).append('>');
        if (value instanceof JSONObject) {
            appendXml((JSONObject) value, xml);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                appendElement("item", array.opt(i), xml);
            }
        } else {
            xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(text)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The plain text, or null when the text can't be decrypted with that key. */
    private static String decrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
