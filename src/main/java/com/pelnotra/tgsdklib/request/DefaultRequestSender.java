/*
 * Sends ad requests over HttpURLConnection, synchronously on the calling thread, so callers must
 * stay off Android's main thread. ping makes a bare GET and drops the result. postJson posts a
 * JSON body and reports to a TGADRequestListener. TGADConfig's json flag chooses whether the reply
 * is read as JSON or as XML converted by StreamUtils.
 */
package com.pelnotra.tgsdklib.request;

import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.utils.StreamUtils;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class DefaultRequestSender implements RequestSender {
    @Override
    public void ping(String clickUrl) {
        // The connection uses the default GET method. The response code and body are ignored, and
        // an I/O error is only printed.
        URL url;
        try {
            url = new URL(clickUrl);
            // openConnection alone sends nothing: asking for the response code does.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postJson(String url, JSONObject body, TGADRequestListener requestListener) {
        URL weburl;
        HttpURLConnection urlConn = null;
        DataOutputStream printout = null;
        InputStream inputStream = null;
        // Read once per call. True asks for JSON and parses it directly; false asks for text/xml
        // and converts the reply with StreamUtils.parseJson.
        boolean json = TGADConfig.sharedInstance().json;

        String data = body.toString();

        TGADUtil.debug(body.toString());

        try {
            weburl = new URL(url);
            urlConn = (HttpURLConnection) weburl.openConnection();
            urlConn.setRequestProperty("Charset", "UTF-8");
            urlConn.setRequestProperty("User-Agent", "sgsdk.tgsdklib");
            urlConn.setRequestProperty("Content-Type", "application/json");
            urlConn.setRequestProperty("Accept", json ? "application/json" : "text/xml");
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            // Opening the output stream connects and starts the POST; the body must be fully
            // written before the response code is read.
            printout = new DataOutputStream(urlConn.getOutputStream());
            printout.writeBytes(data);
            printout.flush();
            printout.close();

            // Only exactly 200 counts. Any other code, e.g. 404, becomes a failure such as
            // "网络请求错误:404".
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConn.getInputStream();
                String response = StreamUtils.readString(inputStream);

                TGADUtil.debug(response);

                // An empty body is reported as a parse error rather than passed on.
                if (TextUtils.isEmpty(response)) {
                    requestListener.onPreloadFailure("数据解析错误");
                } else {
                    if (json) {
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            // getString throws when the key is absent, so a JSON reply needs an
                            // "error" field. An empty value means success, any text is the failure
                            // message, and a missing field lands in the parse-error branch.
                            if (TextUtils.isEmpty(responseJson.getString("error"))) {
                                requestListener.onPreloadSuccess(responseJson);
                            } else {
                                requestListener.onPreloadFailure(responseJson.getString("error"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestListener.onPreloadFailure("数据解析错误");
                        }
                    } else {
                        // In XML mode there is no error check: whatever parseJson returns is
                        // passed on as a success.
                        requestListener.onPreloadSuccess(StreamUtils.parseJson(response));
                    }
                }
            } else {
                requestListener.onPreloadFailure("网络请求错误:" + urlConn.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
            requestListener.onPreloadFailure("网络请求错误");
        } finally {
            // printout was already closed after flushing. Closing it again here covers an
            // exception thrown before that point.
            try {
                if (printout != null) {
                    printout.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // disconnect releases the connection whether the request succeeded or failed.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }
}
