package com.dalvevan.beluga.util.downloadhelper;

import android.text.TextUtils;

import com.dalvevan.beluga.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generic web service client class.
 */
public abstract class WebServiceClient {

    /**
     * A null format means no compression. setCompressionFormat accepts it, and
     * getCompressionFormat then returns null.
     */
    protected static final String COMPRESS_FORMAT_NONE = null;
    protected static final String COMPRESS_FORMAT_GZIP = "gzip";
    protected static final String COMPRESS_FORMAT_DEFLATE = "deflate";
    /**
     * Secure http schema.
     */
    protected static final String SECURE_HTTP_SCHEMA = "https";

    /**
     * Buffer size for input/output.
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * Shared by the static decode helpers, so log lines from every subclass carry this class's
     * simple name.
     */
    private static final String TAG = WebServiceClient.class.getSimpleName();
    /**
     * Remembered responses.
     */
    private final Map<String, HttpResponse> mRememberedResponses
            = new HashMap<String, HttpResponse>();
    /**
     * Extra HTTP configurations per URL.
     */
    private final Map<String, HttpClientConfig> mConfigs
            = new HashMap<String, HttpClientConfig>();
    /**
     * Server URL root for the client.
     */
    private String mServerUrl;
    /**
     * Compression format for the calls.
     */
    private String mCompressionFormat;

    /**
     * Extract content from {@link HttpEntity} as {@link InputStream} with decompression.
     *
     * @param entity The entity to be extracted.
     * @return The InputStream with decompression.
     */
    public static InputStream decodeEntityAsStream(HttpEntity entity) {
        // Stays null when the entity is null or reading it throws. Callers must treat null as "no
        // content".
        InputStream result = null;
        if (null != entity) {
            try {
                Header contentEncoding = entity.getContentEncoding();
                LogHelper.d(TAG, "Response encoding = " + contentEncoding);
                boolean compressed = false;
                InputStream compressStream = null;
                String encoding = null;
                if (null != contentEncoding) {
                    encoding = contentEncoding.getValue();
                    // The constant is the receiver, so a header with a null value compares false
                    // instead of throwing. The match ignores case, so "GZIP" is unwrapped too.
                    if (COMPRESS_FORMAT_GZIP.equalsIgnoreCase(encoding)) {
                        LogHelper.d(TAG, "Wrapping result with gzip encoding.");
                        compressed = true;
                        // The gzip header is read while this stream is built, so a body that is
                        // not really gzip fails here and the method returns null.
                        compressStream = new GZIPInputStream(entity.getContent(), BUFFER_SIZE);
                    } else if (COMPRESS_FORMAT_DEFLATE.equalsIgnoreCase(encoding)) {
                        LogHelper.d(TAG, "Wrapping result with deflate encoding.");
                        compressed = true;
                        compressStream = new InflaterInputStream(entity.getContent());
                    }
                }
                if (compressed && null != compressStream) {
                    if (TextUtils.isEmpty(encoding)) {
                        encoding = EntityUtils.getContentCharSet(entity);
                    }
                    LogHelper.d(TAG, "Decompressing result...");
                    result = compressStream;

                } else {
                    // Any other Content-Encoding, or none, passes the raw content through without
                    // decoding.
                    result = entity.getContent();
                }
            } catch (Exception e) {
                // Failures are only logged. The method never throws, and callers cannot tell a
                // failed decode from a missing entity.
                LogHelper.e(TAG, "request error " + e.toString());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Extract content from {@link HttpEntity} as {@link String} with decompression.
     *
     * @param entity The entity to be extracted.
     * @return The string content.
     */
    public static String decodeEntityAsString(HttpEntity entity) {
        // Returns null for a null entity, and also when decoding throws, since the exception is
        // caught below.
        String result = null;
        if (null != entity) {
            try {
                Header contentEncoding = entity.getContentEncoding();
                LogHelper.d(TAG, "Response encoding = " + contentEncoding);
                boolean compressed = false;
                InputStream compressStream = null;
                String encoding = null;
                if (null != contentEncoding) {
                    encoding = contentEncoding.getValue();
                    if (COMPRESS_FORMAT_GZIP.equalsIgnoreCase(encoding)) {
                        LogHelper.d(TAG, "Wrapping result with gzip encoding.");
                        compressed = true;
                        compressStream = new GZIPInputStream(entity.getContent(), BUFFER_SIZE);
                    } else if (COMPRESS_FORMAT_DEFLATE.equalsIgnoreCase(encoding)) {
                        LogHelper.d(TAG, "Wrapping result with deflate encoding.");
                        compressed = true;
                        compressStream = new InflaterInputStream(entity.getContent());
                    }
                }
                if (compressed && null != compressStream) {
                    // The charset comes from the Content-Type header, not Content-Encoding.
                    encoding = EntityUtils.getContentCharSet(entity);
                    LogHelper.d(TAG, "Decompressing result...");
                    result = stringFromInputStream(compressStream, encoding);
                    compressStream.close();

                } else {
                    // For uncompressed bodies, EntityUtils picks the charset from the Content-Type
                    // header. Without one, it falls back to ISO-8859-1.
                    result = EntityUtils.toString(entity);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "request error " + e.toString());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Get the result from the input stream as string.
     *
     * @param stream   The input stream.
     * @param encoding The encoding of the stream.
     * @return The string in the stream.
     * @throws IOException Cannot read the stream.
     */
    public static String stringFromInputStream(InputStream stream, String encoding)
            throws IOException {
        // Rejected up front so a null stream fails with a clear message instead of failing inside
        // InputStreamReader.
        if (null == stream) {
            throw new IllegalArgumentException("stream may not be null.");
        }

        // An empty or null encoding falls back to the platform's file.encoding, or "utf-8" if that
        // property is unset. An unknown charset name throws UnsupportedEncodingException.
        String charsetName = TextUtils.isEmpty(encoding) ? System.getProperty("file.encoding",
                "utf-8") : encoding;

        InputStreamReader reader = new InputStreamReader(stream, charsetName);

        StringWriter writer = new StringWriter();

        char[] buffer = new char[BUFFER_SIZE];

        int charRead = reader.read(buffer);

        // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so the
        // loop ends only at end of stream. The stream is not closed here; the caller keeps
        // ownership of it.
        while (charRead > 0) {
            writer.write(buffer, 0, charRead);
            charRead = reader.read(buffer);
        }

        return writer.toString();
    }

    /**
     * Decode entity as boolean value. The content of the entity must have "true" or "false".
     *
     * @param entity The entity to extract the boolean value.
     * @return The boolean value.
     */
    public static boolean decodeEntityAsBoolean(HttpEntity entity) {
        String value = decodeEntityAsString(entity);
        // Boolean.valueOf ignores case, and it yields false for null. So a failed request, an
        // empty body or any text other than "true" all read as false.
        return Boolean.valueOf(value);
    }

    /**
     * Construct a web service client.
     *
     * @param serverUrl The URL root for the client.
     */
    public WebServiceClient(String serverUrl) {
        // setServerUrl is final, so a subclass cannot intercept the URL during construction.
        setServerUrl(serverUrl);
    }

    /**
     * Get the compression format.
     *
     * @return The compression format. {@link WebServiceClient#COMPRESS_FORMAT_GZIP}.
     */
    public final String getCompressionFormat() {
        return mCompressionFormat;
    }

    /**
     * Remember a response from service call.
     *
     * @param url The URL/key to the corresponded parameters.
     */
    protected final void rememberResponse(String url) {
        // Stores a null placeholder. saveResponse only fills keys that already exist, so responses
        // are kept only for URLs registered here first. Keys must match the request URL string
        // exactly.
        synchronized (mRememberedResponses) {
            mRememberedResponses.put(url, null);
        }
    }

    /**
     * Save a response.
     *
     * @param url      The URL/key to the corresponded parameters.
     * @param response The response.
     */
    private void saveResponse(String url, HttpResponse response) {
        synchronized (mRememberedResponses) {
            if (mRememberedResponses.containsKey(url)) {
                // The response is stored even when the status is not 200. A null response, after a
                // request that threw, overwrites any earlier value with null.
                mRememberedResponses.put(url, response);
            }
        }
    }

    /**
     * Forget a response.
     *
     * @param url The URL/key to the corresponded parameters.
     * @return The response.
     */
    protected final HttpResponse forgetResponse(String url) {
        synchronized (mRememberedResponses) {
            // Returns null both for a URL never remembered and for one remembered but not yet
            // answered.
            return mRememberedResponses.remove(url);
        }
    }

    /**
     * Peek the remembered response while leaving response remembered.
     *
     * @param url The URL/key to the corresponded parameters.
     * @return The response, or null if not response found for given parameters.
     */
    protected final HttpResponse peekResponse(String url) {
        synchronized (mRememberedResponses) {
            // A null result cannot distinguish "not remembered" from "remembered but no response
            // yet". Use containsKey semantics via forgetResponse if that matters.
            return mRememberedResponses.get(url);
        }
    }

    /**
     * Get the server URL.
     *
     * @return The server URL.
     */
    public final String getServerUrl() {
        return mServerUrl;
    }

    /**
     * Set the compression format.
     *
     * @param format The format. {@link WebServiceClient#COMPRESS_FORMAT_GZIP}
     */
    protected final void setCompressionFormat(String format) {
        mCompressionFormat = format;
    }

    /**
     * Set the server URL.
     *
     * @param serverUrl The server URL.
     */
    protected final void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    /**
     * Get the content from url as {@link HttpEntity}.
     *
     * @param url The url.
     * @return The content, or null if cannot get content for given url.
     */
    protected final HttpEntity getUrl(String url) {
        HttpEntity result = null;
        HttpResponse response = null;
        try {

            // Built per request, so a once-only per-URL config is used up by this call.
            HttpClient httpClient = createHttpClient(url);

            HttpGet get = new HttpGet(url);
            // The hook runs after the request is built and before it is executed, so it can add or
            // replace headers.
            prepareRequest(get, url);

            LogHelper.d(TAG, "GET content from url " + url);

            response = httpClient.execute(get);

            int statusCode = response.getStatusLine().getStatusCode();

            LogHelper.d(TAG, "Responsed from url " + url + " : " + statusCode);

            // Only exactly 200 counts as success. Other 2xx codes such as 204 return null.
            if (HttpStatus.SC_OK == statusCode) {
                HttpEntity entity = response.getEntity();

                // The entity is returned unread. The caller must consume it, as the getUrlAs*
                // helpers do.
                result = entity;

            } else {
                LogHelper.e(TAG, "Server response error : " + response.getStatusLine());
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "request error " + e.toString());
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions, so a remembered URL always ends up with
            // the latest response or null.
            saveResponse(url, response);
        }
        return result;
    }

    /**
     * Get the content from url as {@link InputStream}.
     *
     * @param url The url.
     * @return The content in stream, or null if cannot get content for given url.
     */
    protected final InputStream getUrlAsStream(String url) {
        HttpEntity entity = getUrl(url);
        return decodeEntityAsStream(entity);
    }

    /**
     * Get the content from url as {@link String}.
     *
     * @param url The url.
     * @return The content in string, or null if cannot get content for given url.
     */
    protected final String getUrlAsString(String url) {
        HttpEntity entity = getUrl(url);
        return decodeEntityAsString(entity);
    }

    /**
     * Post content to url.
     *
     * @param url     Url.
     * @param content The content in {@link HttpEntity}.
     * @return True if the content is posted and server response with 200.
     */
    protected final boolean postContent(String url, HttpEntity content) {
        boolean posted = false;
        HttpResponse response = null;
        try {

            HttpClient httpClient = createHttpClient(url);
            HttpPost post = new HttpPost(url);

            if (null != content) {
                // A null content sends the POST with no body.
                post.setEntity(content);
            }

            // Called after the entity is set, so the hook can inspect or replace it.
            prepareRequest(post, url);

            LogHelper.d(TAG, "POST content to url " + url);

            response = httpClient.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();
            LogHelper.d(TAG, "Responsed from url " + url + " : " + statusCode);

            if (HttpStatus.SC_OK == statusCode) {
                // The finally block still runs before this return, so the response is saved for
                // remembered URLs.
                return true;
            } else {
                LogHelper.e(TAG, "Server response error : " + response.getStatusLine());
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Failed to post content.");
            e.printStackTrace();
        } finally {
            saveResponse(url, response);
        }
        return posted;
    }

    /**
     * Post content to url and get response with content.
     *
     * @param url     Url.
     * @param content The content in {@link HttpEntity}.
     * @return The response in string.
     */
    protected final String postContentWithResult(String url, HttpEntity content) {
        // Unlike the other request methods, this one never calls saveResponse, so remembered URLs
        // are left untouched by it.
        String result = null;
        try {
            HttpClient httpClient = createHttpClient(url);
            HttpPost post = new HttpPost(url);

            if (null != content) {
                post.setEntity(content);
            }

            prepareRequest(post, url);

            LogHelper.d(TAG, "POST content to url " + url);

            HttpResponse response = httpClient.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();

            LogHelper.d(TAG, "Responsed from url " + url + " : " + statusCode);

            if (HttpStatus.SC_OK == statusCode) {
                HttpEntity entity = response.getEntity();
                // Null if the body cannot be decoded, even though the server answered 200.
                result = decodeEntityAsString(entity);
            } else {
                LogHelper.e(TAG, "Server response error : " + response.getStatusLine());
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Failed to post content.");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Post content (no entity) to url.
     *
     * @param url Url.
     * @return True if the content is posted and server response with 200.
     */
    protected final boolean postContent(String url) {
        return this.postContent(url, (HttpEntity) null);
    }

    /**
     * Post content to url.
     *
     * @param url     Url.
     * @param content The content in {@link InputStream}.
     * @param length  The length of the content.
     * @return True if the content is posted and server response with 200.
     */
    protected final boolean postContent(String url, InputStream content, long length) {
        // In HttpCore, a negative length marks the length as unknown, and the body is then sent
        // chunked.
        return this.postContent(url, new InputStreamEntity(content, length));
    }

    /**
     * Post content to url.
     *
     * @param url     The url.
     * @param content The content in {@link NameValuePair} list.
     * @return True if the content is posted and server response with 200.
     */
    protected final boolean postContent(String url, List<? extends NameValuePair> content) {
        boolean posted = false;
        try {
            posted = this.postContent(url, content, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Not going to happen.
        }
        return posted;
    }

    /**
     * Post content to url.
     *
     * @param url      The url.
     * @param content  The content in {@link NameValuePair} list.
     * @param encoding The html encoding.
     * @return True if the content is posted and server response with 200.
     */
    protected final boolean postContent(String url, List<? extends NameValuePair> content,
                                        String encoding) throws UnsupportedEncodingException {
        // UrlEncodedFormEntity encodes the pairs as application/x-www-form-urlencoded in the given
        // charset. An unknown charset name throws before any request is made.
        return this.postContent(url, new UrlEncodedFormEntity(content, encoding));
    }

    /**
     * Post the content string to url.
     *
     * @param url     The url.
     * @param content The content in string (default is {@code UTF-8} encoding).
     * @return True if the content is posted and server response with 200.
     */
    protected final boolean postContent(String url, String content) {
        boolean posted = false;
        try {
            posted = this.postContent(url, content, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Not going to happen.
        }
        return posted;
    }

    /**
     * Post content and get result.
     *
     * @param url     The url.
     * @param content The content in string (default is {@code UTF-8} encoding).
     * @return The output as a string or {@code null}.
     */
    protected String postContentWithResult(String url, String content) {
        String result = null;
        try {
            result = this.postContentWithResult(url, content, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Not going to happen.
        }

        return result;
    }

    /**
     * Post content and get result.
     *
     * @param url The url.
     * @param obj The json object.
     * @return The output as a string or {@code null}.
     */
    protected String postContentWithResult(String url, JSONObject obj) {
        String ret = null;
        // A null object yields null without sending any request.
        if (obj != null) {
            final String jsonStr = obj.toString();
            ret = this.postContentWithResult(url, jsonStr);
        }
        return ret;
    }

    /**
     * Post content and get result.
     *
     * @param url The url.
     * @param obj The json array.
     * @return The output as a string or {@code null}.
     */
    protected String postContentWithResult(String url, JSONArray obj) {
        String ret = null;
        // A null array yields null without sending any request.
        if (obj != null) {
            final String jsonStr = obj.toString();
            ret = this.postContentWithResult(url, jsonStr);
        }
        return ret;
    }

    /**
     * Post the content string to url.
     *
     * @param url      The url.
     * @param content  The content.
     * @param encoding The html encoding.
     * @return True if the content is posted and server response with 200.
     */
    protected final boolean postContent(String url, String content, String encoding)
            throws UnsupportedEncodingException {
        // StringEntity rejects null content with IllegalArgumentException. Only
        // UnsupportedEncodingException is caught by the String overloads, so the
        // IllegalArgumentException reaches the caller.
        StringEntity entity = new StringEntity(content, encoding);
        // The charset name is stored as the entity's Content-Encoding value.
        entity.setContentEncoding(encoding);
        return this.postContent(url, entity);
    }


    /**
     * Post the content string to url.
     *
     * @param url      The url.
     * @param content  The content.
     * @param encoding The html encoding.
     * @return The result from server as string, or null if errors (non 200 responses).
     */
    protected final String postContentWithResult(String url, String content, String encoding)
            throws UnsupportedEncodingException {
        StringEntity entity = new StringEntity(content, encoding);
        entity.setContentEncoding(encoding);
        return this.postContentWithResult(url, entity);
    }


    /**
     * Post content to url.
     *
     * @param url     Url.
     * @param content The content in {@link HttpEntity}.
     * @return {@link HttpEntity} of the result from server, or null if errors (non 200 responses).
     */
    protected final HttpEntity postContentForEntity(String url, HttpEntity content) {
        HttpResponse response = null;
        try {
            HttpClient httpClient = createHttpClient(url);
            HttpPost post = new HttpPost(url);

            if (null != content) {
                post.setEntity(content);
                // For string bodies, the entity's Content-Encoding and Content-Type are copied
                // onto the request. setHeader replaces any header of the same name instead of
                // adding a duplicate.
                if (content instanceof StringEntity) {
                    StringEntity stringEntity = (StringEntity) content;
                    post.setHeader(stringEntity.getContentEncoding());
                    post.setHeader(stringEntity.getContentType());
                }
            }

            LogHelper.d(TAG, "POST content to url " + url);

            // Runs after the headers above, so the hook can override them.
            prepareRequest(post, url);

            response = httpClient.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();

            LogHelper.d(TAG, "Responsed from url " + url + " : " + statusCode);

            if (HttpStatus.SC_OK == statusCode) {
                // The finally block saves the response before the entity is handed back unread.
                // The caller must consume it.
                return response.getEntity();
            } else {
                LogHelper.e(TAG, "Server response error : " + response.getStatusLine());
                // Non-200 responses return null, but they are still saved for remembered URLs.
                return null;
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Failed to post content.");
            e.printStackTrace();
        } finally {
            saveResponse(url, response);
        }
        return null;
    }

    /**
     * Post content (no entity) to url.
     *
     * @param url Url.
     * @return {@link HttpEntity} of the result from server, or null if errors (non 200 responses).
     */
    protected final HttpEntity postContentForEntity(String url) {
        return this.postContentForEntity(url, (HttpEntity) null);
    }

    /**
     * Post content to url.
     *
     * @param url     Url.
     * @param content The content in {@link InputStream}.
     * @param length  The length of the content.
     * @return {@link HttpEntity} of the result from server, or null if errors (non 200 responses).
     */
    protected final HttpEntity postContentForEntity(String url, InputStream content, long length) {
        return this.postContentForEntity(url, new InputStreamEntity(content, length));
    }

    /**
     * Post content to url.
     *
     * @param url     The url.
     * @param content The content in {@link NameValuePair} list.
     * @return {@link HttpEntity} of the result from server, or null if errors (non 200 responses).
     */
    protected final HttpEntity postContentForEntity(String url,
                                                    List<? extends NameValuePair> content) {
        HttpEntity entity = null;
        try {
            entity = this.postContentForEntity(url, content, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Not going to happen.
        }
        return entity;
    }

    /**
     * Post content to url.
     *
     * @param url      The url.
     * @param content  The content in {@link NameValuePair} list.
     * @param encoding The html encoding.
     * @return {@link HttpEntity} of the result from server, or null if errors (non 200 responses).
     */
    protected final HttpEntity postContentForEntity(String url, List<? extends NameValuePair>
            content, String encoding) throws UnsupportedEncodingException {
        return this.postContentForEntity(url, new UrlEncodedFormEntity(content, encoding));
    }


    /**
     * Post the content string to url.
     *
     * @param url     The url.
     * @param content The content.
     * @return {@link HttpEntity} of the result from server, or null if errors (non 200 responses).
     */
    protected final HttpEntity postContentForEntity(String url, String content) {
        HttpEntity entity = null;
        try {
            entity = this.postContentForEntity(url, content, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Not going to happen.
        }
        return entity;
    }

    /**
     * Post the content string to url.
     *
     * @param url      The url.
     * @param content  The content.
     * @param encoding The html encoding.
     * @return {@link HttpEntity} of the result from server, or null if errors (non 200 responses).
     */
    protected final HttpEntity postContentForEntity(String url, String content, String encoding)
            throws UnsupportedEncodingException {
        StringEntity entity = new StringEntity(content, encoding);
        entity.setContentEncoding(encoding);
        return this.postContentForEntity(url, entity);
    }

    /**
     * Indicate if using dummy SSL. Default is false.
     *
     * @return If using dummy SSL.
     */
    protected boolean isDummySSL() {
        // Default for every URL. A per-URL HttpClientConfig overrides it in createHttpClient.
        return false;
    }

    /**
     * Gets the default user agent.
     *
     * @return The default user agent.
     */
    protected String getDefaultUserAgent() {
        // Null means no client-wide user agent is chosen here, and the choice is left to
        // HttpClient.newInstance.
        return null;
    }

    /**
     * Hook to prepare a request before it is executed. Does nothing by default.
     *
     * @param request The request to be prepared.
     */
    protected void prepareRequest(HttpRequest request, String url, Object... args) {
    }

    /**
     * Create an {@link HttpClient} according to given url.
     *
     * @param url The url involved in the request.
     * @return An {@link HttpClient} for given url.
     */
    protected HttpClient createHttpClient(String url) {
        String userAgent = getDefaultUserAgent();
        boolean useDummySSL = isDummySSL();

        HttpClientConfig config = getHttpClientConfig(url);
        if (null != config) {
            // The config's flag always replaces the default, even when it is false. The user
            // agent, by contrast, is only replaced when non-empty.
            useDummySSL = config.useDummySSL;
            if (!TextUtils.isEmpty(config.userAgent)) {
                userAgent = config.userAgent;
            }
        }

        return HttpClient.newInstance(userAgent, useDummySSL);
    }

    /**
     * Get the extra HTTP client configurations for a given URL.
     *
     * @param url The URL.
     * @return The extra configurations. Return {@code null} to use default.
     */
    private HttpClientConfig getHttpClientConfig(String url) {
        // mConfigs is read and changed here without locking, unlike mRememberedResponses.
        HttpClientConfig config = mConfigs.get(url);
        // A once-only config is removed on first lookup, so it affects only the next client built
        // for that exact URL.
        if ((null != config) && config.once) {
            mConfigs.remove(url);
        }
        return config;
    }

    /**
     * Per-URL overrides for createHttpClient. once defaults to true, so a config is used for a
     * single request unless it is cleared.
     */
    public static class HttpClientConfig {
        public boolean once = true;
        public String userAgent;
        public boolean useDummySSL;
    }
}
