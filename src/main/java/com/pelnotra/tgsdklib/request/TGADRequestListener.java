package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

/**
 * The outcome of an ad request.
 */
public interface TGADRequestListener {

    void onPreloadSuccess(JSONObject data);

    void onPreloadFailure(String errorInfo);
}
