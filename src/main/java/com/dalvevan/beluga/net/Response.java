package com.dalvevan.beluga.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * The answer to one request of {@link PSHttpClient}: status code, headers, and the body read in
 * full (the error body for statuses of 400 and above).
 */
public class Response {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private HttpURLConnection mConnection;
    private int mStatusCode;
    private byte[] mBody;

    Response(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        mStatusCode = connection.getResponseCode();
        InputStream in = mStatusCode < HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
        }
        mBody = out.toByteArray();
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * @return the body as UTF-8 text
     */
    public String asString() {
        return new String(mBody, UTF8);
    }

    /**
     * @return the value of the named response header, or null if there is none
     */
    public String getResponseHeader(String name) {
        return mConnection.getHeaderField(name);
    }
}
