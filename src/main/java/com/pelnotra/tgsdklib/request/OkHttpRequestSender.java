/*
 * Sends ad requests with OkHttp, asynchronously. ping enqueues a GET on a shared client and
 * ignores the result. postJson encrypts the JSON body with CipherUtils, keyed by the configured
 * app id, and posts it as text on a fresh client. It then decrypts the reply and reports to a
 * TGADRequestListener from OkHttp's worker thread. Every client gets a LoggingInterceptor given
 * the debugEnabled flag.
 */
package com.pelnotra.tgsdklib.request;

import android.text.TextUtils;
import android.util.Log;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.utils.CipherUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class OkHttpRequestSender implements RequestSender {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType textMediaType = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Read when each client is built, so a change affects only clients built afterwards. It also
     * gates logging of decrypted replies.
     */
    private static boolean debugEnabled = false;

    /**
     * Shared by ping calls on this instance; postJson builds its own client instead.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .addInterceptor(new LoggingInterceptor("TGSDK", true).debug(debugEnabled))
            .build();

    @Override
    public void ping(final String clickReportUrl) {
        // Rebuilds the same client if the field has been set to null.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new LoggingInterceptor("TGSDK", true).debug(debugEnabled))
                    .build();
        }

        // Request.Builder.url throws on an unparsable URL. That is caught here, so a bad URL is
        // dropped with only a stack trace.
        try {
            Request clickRequest = new Request.Builder()
                    .url(clickReportUrl)
                    .build();

            Call clickCall = httpClient.newCall(clickRequest);

            // Fire and forget. The outcome is ignored, with no retry beyond OkHttp's connection
            // retry; the response is only closed.
            clickCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing returns the connection to OkHttp's pool; an unclosed response would
                    // keep holding it.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postJson(String url, JSONObject paramObj, TGADRequestListener requestListener) {
        try {
            // A new client per call, with 20 s connect and read timeouts; it isn't reused across
            // calls.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new LoggingInterceptor("TGSDK", true).debug(debugEnabled))
                    .build();

            // The app id encrypts this request, decrypts its reply, and is also sent in the
            // PelnoTra-App-ID header.
            String appid = TGADConfig.sharedInstance().appId;
            String jsonStr = paramObj.toString();

            String sendStr = CipherUtils.encrypt(jsonStr, appid);
            // The encrypted string is sent as text/plain, not as JSON.
            RequestBody body = RequestBody.create(textMediaType, sendStr);

            // The User-Agent header is replaced by TGADConfig's userAgent, or by an empty value
            // when that is empty.
            Request request = new Request.Builder()
                    .url(url)
                    .removeHeader("User-Agent").addHeader("User-Agent", TextUtils.isEmpty(TGADConfig.sharedInstance().userAgent) ? "" : TGADConfig.sharedInstance().userAgent)
                    .addHeader("Content-Type", "text/plain")
                    .addHeader("Accept", "text/plain")
                    .addHeader("PelnoTra-App-ID", appid)
                    .post(body)
                    .build();

            Call call = httpClient.newCall(request);
            // Both callbacks run on OkHttp's worker threads, so the listener must not touch views
            // directly.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (requestListener != null) {
                        requestListener.onPreloadFailure("Preload request failed, msg is " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (requestListener != null) {

                        String returnStr = null;
                        try {
                            // string() reads the whole body and closes it. The HTTP status is not
                            // checked, so any body is decrypted and judged by its content.
                            returnStr = CipherUtils.decrypt(response.body().string(), appid);

                            if (debugEnabled) {
                                Log.e("TGSDK", returnStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (TextUtils.isEmpty(returnStr)) {
                            requestListener.onPreloadFailure("Preload request failed");
                        } else {
                            try {
                                JSONObject rJson = new JSONObject(returnStr);
                                // optString gives "" for a missing key, so a reply with no error
                                // field counts as success. Example: {"error":""} succeeds, while
                                // {"error":"x"} fails with "x".
                                if ("".equals(rJson.optString("error"))) {
                                    requestListener.onPreloadSuccess(rJson);
                                } else {
                                    requestListener.onPreloadFailure(rJson.optString("error"));
                                }
                            } catch (JSONException e) {
                                requestListener.onPreloadFailure("Data parse error, msg: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A request that can't be built (bad URL or app id, failed encryption) fails the
            // preload like one that can't be sent.
            e.printStackTrace();
            if (requestListener != null) {
                requestListener.onPreloadFailure("Preload request failed, msg is " + e.getLocalizedMessage());
            }
        }
    }
}
