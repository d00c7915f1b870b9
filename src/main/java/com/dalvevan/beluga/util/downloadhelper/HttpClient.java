package com.dalvevan.beluga.util.downloadhelper;

import android.text.TextUtils;

import com.dalvevan.beluga.util.LogHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The Apache HTTP client that {@link WebServiceClient} runs its requests on. It speaks plain
 * http only: the default https socket factory cannot be loaded under Robolectric, whose
 * android-all carries older copies of some org.apache.http.conn.ssl classes. System properties
 * (http.proxyHost, http.proxyPort, http.agent) are honoured.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();

    private final CloseableHttpClient mClient;

    private HttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    /**
     * @param userAgent   the User-Agent to send; empty leaves the system default
     * @param useDummySSL asks for unverified https; has no effect, as only http is registered
     */
    public static HttpClient newInstance(String userAgent, boolean useDummySSL) {
        if (useDummySSL) {
            LogHelper.w(TAG, "https is not supported, dummy SSL ignored");
        }
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .useSystemProperties()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry));
        if (!TextUtils.isEmpty(userAgent)) {
            builder.setUserAgent(userAgent);
        }
        return new HttpClient(builder.build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }
}
