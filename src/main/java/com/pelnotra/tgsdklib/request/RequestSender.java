package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

/**
 * Sends ad requests and tracking pings.
 */
interface RequestSender {

    void ping(String url);

    void postJson(String url, JSONObject body, TGADRequestListener requestListener);
}
