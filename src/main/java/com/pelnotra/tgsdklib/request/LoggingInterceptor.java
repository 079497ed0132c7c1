package com.pelnotra.tgsdklib.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request and reply under the tag while debug is on, their bodies too when logBody is
 * set. With debug off it only passes the call on.
 */
class LoggingInterceptor implements Interceptor {

    private final String tag;
    private final boolean logBody;
    private boolean debug;

    LoggingInterceptor(String tag, boolean logBody) {
        this.tag = tag;
        this.logBody = logBody;
    }

    LoggingInterceptor debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!debug) {
            return chain.proceed(request);
        }
        Log.d(tag, "--> " + request.method() + " " + request.url());
        if (logBody && request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            Log.d(tag, buffer.readUtf8());
        }
        Response response = chain.proceed(request);
        Log.d(tag, "<-- " + response.code() + " " + request.url());
        if (logBody) {
            Log.d(tag, response.peekBody(Long.MAX_VALUE).string());
        }
        return response;
    }
}
