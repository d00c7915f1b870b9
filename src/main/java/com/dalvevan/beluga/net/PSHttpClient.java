package com.dalvevan.beluga.net;

import com.dalvevan.beluga.util.LogHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP GET and form POST on {@link HttpURLConnection}. Redirects are not followed, so a 301 comes
 * back as it is with its Location header. A request that fails with an IOException is tried again
 * up to the retry count, waiting the retry interval between tries; when every try fails the last
 * IOException is thrown. Any status the server answers is returned as a {@link Response}.
 */
public class PSHttpClient {
    private static final String TAG = PSHttpClient.class.getSimpleName();
    private static final String ENCODE_UTF8 = "UTF-8";

    private int mRetryCount = 0;
    private long mRetryInterval = 0;
    private int mConnectionTimeout = 20 * 1000;
    private int mReadTimeout = 20 * 1000;
    private String mUserAgent;

    public void setRetryCount(int retryCount) {
        this.mRetryCount = retryCount;
    }

    public void setRetryInterval(long retryInterval) {
        this.mRetryInterval = retryInterval;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.mConnectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.mReadTimeout = readTimeout;
    }

    public void setUserAgent(String userAgent) {
        this.mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public Response get(String url) throws IOException, InterruptedException {
        return request(url, null, null);
    }

    /**
     * Posts the form as application/x-www-form-urlencoded UTF-8 (a null value is sent empty),
     * with the given request headers.
     */
    public Response post(String url, HttpParameter[] form, HttpParameter[] headers)
            throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; form != null && i < form.length; i++) {
            String value = form[i].getValue() == null ? "" : form[i].getValue();
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i].getName(), ENCODE_UTF8))
                    .append('=').append(URLEncoder.encode(value, ENCODE_UTF8));
        }
        return request(url, body.toString(), headers);
    }

    private Response request(String url, String form, HttpParameter[] headers)
            throws IOException, InterruptedException {
        for (int retried = 0; ; retried++) {
            try {
                return connect(url, form, headers);
            } catch (IOException e) {
                LogHelper.w(TAG, "request " + url + " failed (" + retried + " retried) : " + e);
                if (retried >= mRetryCount) {
                    throw e;
                }
                Thread.sleep(mRetryInterval);
            }
        }
    }

    private Response connect(String url, String form, HttpParameter[] headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(mConnectionTimeout);
        connection.setReadTimeout(mReadTimeout);
        if (mUserAgent != null) {
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        for (int i = 0; headers != null && i < headers.length; i++) {
            connection.setRequestProperty(headers[i].getName(), headers[i].getValue());
        }
        if (form != null) {
            byte[] body = form.getBytes(ENCODE_UTF8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + ENCODE_UTF8);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        Response response = new Response(connection);
        LogHelper.d(TAG, (form == null ? "GET " : "POST ") + url + " : " + response.getStatusCode());
        return response;
    }
}
