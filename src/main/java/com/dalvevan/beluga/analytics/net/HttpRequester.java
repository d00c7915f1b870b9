/*
 * The Builder collects a URL, an optional method, an entity and a keep-alive choice, and build
 * copies them into a requester whose fields never change. request turns those fields into an
 * Apache request, sends it through an HttpClient instance obtained per call, and pairs the reply's
 * status line with the body parsed as a Result.
 */
package com.dalvevan.beluga.analytics.net;

import com.dalvevan.beluga.analytics.model.Result;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.downloadhelper.HttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * One HTTP request, set up through its Builder, sent on the SDK's Apache client.
 */
public class HttpRequester {
    private static final String TAG = HttpRequester.class.getSimpleName();

    private final String mUrl;
    private final HttpEntity mEntity;
    private final String mMethod;
    private final boolean mKeepAlive;

    private HttpRequester(Builder builder) {
        mUrl = builder.mUrl;
        mEntity = builder.mEntity;
        mMethod = builder.mMethod;
        mKeepAlive = builder.mKeepAlive;
    }

    /**
     * Sends the request and reads the whole reply as UTF-8.
     */
    public HttpUtils.HttpRequestResult request() throws IOException {
        HttpUriRequest request = RequestBuilder.create(mMethod).setUri(mUrl).setEntity(mEntity)
                .build();
        // Only when keep-alive has been turned off is a "Connection: close" header added, so the
        // server drops the connection after this reply.
        if (!mKeepAlive) {
            request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);
        }
        LogHelper.d(TAG, mMethod + " " + mUrl);
        HttpResponse response = HttpClient.newInstance(null, false).execute(request);
        HttpEntity entity = response.getEntity();
        // A reply without an entity gives a null string; Result fails to parse it, catches the
        // error and keeps status -1.
        String reply = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        return new HttpUtils.HttpRequestResult(response.getStatusLine(), new Result(reply));
    }

    /**
     * Defaults: method GET, no entity, keep-alive on.
     */
    public static class Builder {
        private final String mUrl;
        private HttpEntity mEntity;
        private String mMethod = "GET";
        private boolean mKeepAlive = true;

        public Builder(String url) {
            mUrl = url;
        }

        /**
         * Each setter returns the same builder so calls chain, for example new
         * Builder(url).Method("POST").Entity(entity).build().
         */
        public Builder Entity(HttpEntity entity) {
            mEntity = entity;
            return this;
        }

        public Builder Method(String method) {
            mMethod = method;
            return this;
        }

        public Builder KeepAlive(boolean keepAlive) {
            mKeepAlive = keepAlive;
            return this;
        }

        public HttpRequester build() {
            return new HttpRequester(this);
        }
    }
}
