/*
 * Stand-in for the ad network's servers, used by the example and the tests: it answers what the
 * SDK asks of the policy, ad, image, tracking and analytics hosts, from the files of a data folder.
 * The SDK reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so every
 * host name is served here and only the path tells the requests apart:
 *   POST .../api/1/policy/get_policy.json  the data folder's policy.json
 *   POST .../api/1/ads/get_ads.json        ads_<ad_type>.json for the form's ad_type, 404 if none
 *   POST .../track/1/logs                  {"status":0,...} when the JSON has a "body" array
 *   GET  <path>                            the file <data>/<path> (the ad images), else a tracking
 *                                          hit: 301 to the query's "url" (or "target") parameter
 *                                          when it has one, 200 otherwise
 * Each request is printed as one line and kept for getRequests().
 * Run: java -cp <classes> stub.AdServer <data dir> [port]   (prints the port first)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class AdServer {

    private static final Pattern BODY_ARRAY = Pattern.compile("\"body\"\\s*:\\s*\\[");

    private final File mDataDir;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public AdServer(File dataDir) {
        mDataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java stub.AdServer <data dir> [port]");
            System.exit(2);
        }
        AdServer server = new AdServer(new File(args[0]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getPort());
    }

    /** Binds 127.0.0.1 on a free port. */
    public void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AdServer");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public synchronized int getPort() {
        return mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The printed request lines, oldest first. */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    public void clearRequests() {
        mRequests.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            // A proxy request carries the original host in its absolute URI, a direct one in Host.
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            String body = readBody(ex).replaceAll("\\s*\\R\\s*", " ").trim();

            String line = method + " " + host + " " + path + (query.isEmpty() ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body);
            mRequests.add(line);
            System.out.println(line);

            if ("POST".equals(method) && path.endsWith("/api/1/policy/get_policy.json")) {
                sendFile(ex, new File(mDataDir, "policy.json"));
            } else if ("POST".equals(method) && path.endsWith("/api/1/ads/get_ads.json")) {
                String adType = parseForm(query + "&" + body).get("ad_type");
                File ads = new File(mDataDir, "ads_" + adType + ".json");
                if (adType != null && adType.matches("\\d+") && ads.isFile()) {
                    sendFile(ex, ads);
                } else {
                    send(ex, 404, null);
                }
            } else if ("POST".equals(method) && path.endsWith("/track/1/logs")) {
                boolean ok = BODY_ARRAY.matcher(body).find();
                String answer = ok ? "{\"status\":0,\"data\":\"ok\"}"
                        : "{\"status\":1,\"data\":\"no body array\"}";
                ex.getResponseHeaders().set("Content-Type", "application/json");
                send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method)) {
                File file = new File(mDataDir, path);
                if (file.isFile() && file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath() + File.separator)) {
                    sendFile(ex, file);
                } else {
                    Map<String, String> params = parseForm(query);
                    String target = params.containsKey("url") ? params.get("url") : params.get("target");
                    if (target != null && !target.isEmpty()) {
                        ex.getResponseHeaders().set("Location", target);
                        send(ex, 301, null);
                    } else {
                        send(ex, 200, null);
                    }
                }
            } else {
                send(ex, 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                send(ex, 500, null);
            }
        } finally {
            ex.close();
        }
    }

    /** The request body as text, un-gzipped when it says so or starts with the gzip magic. */
    private static String readBody(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if ((encoding != null && encoding.contains("gzip"))
                || (raw.length > 1 && raw[0] == (byte) 0x1f && raw[1] == (byte) 0x8b)) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            }
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    /** name=value pairs joined by '&', URL-decoded; the first of a repeated name wins. */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    result.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IllegalArgumentException | IOException e) {
                    // a malformed %-escape: the pair is skipped
                }
            }
        }
        return result;
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        String type = file.getName().endsWith(".json") ? "application/json"
                : URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        send(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
