package com.dalvevan.beluga.analytics.net;

import com.dalvevan.beluga.analytics.model.Result;

import org.apache.http.StatusLine;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HTTP helpers for the track requests.
 */
public class HttpUtils {

    /**
     * A client for plain http that honours the http.proxyHost / http.proxyPort system properties.
     * The connection manager is given explicitly because the default one loads the SSL socket
     * factory, whose classes clash with the old copies in the Android runtime.
     */
    static CloseableHttpClient createHttpClient() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build());
        return HttpClients.custom().useSystemProperties().setConnectionManager(manager).build();
    }

    /**
     * The HTTP status line of a reply and its body read as a Result.
     */
    public static class HttpRequestResult {
        private final StatusLine mStatus;
        private final Result mResult;

        HttpRequestResult(StatusLine status, Result result) {
            mStatus = status;
            mResult = result;
        }

        public StatusLine getStatus() {
            return mStatus;
        }

        public Result getResult() {
            return mResult;
        }
    }
}
