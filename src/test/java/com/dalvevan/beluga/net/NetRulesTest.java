/*
 * Runs PSHttpClient against loopback servers only, so no test reaches the outside network. A
 * raw-socket server that drops its first connection tests retries, and a closed port tests the
 * wait between refused tries. AdServer on an empty folder checks that a 301 is handed back rather
 * than followed. URLBuilder's query encoding is checked without any server. The tests that open a
 * server close or stop it in a finally block, so a failed assertion leaves no listener behind.
 */
package com.dalvevan.beluga.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AdServer;

/** PSHttpClient retries and redirects, and URLBuilder encoding; loopback only. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    /**
     * Gives AdServer an empty data folder, which is deleted after each test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** Drops the first connection unanswered, then answers 200 "ok". */
    private static ServerSocket failFirstServer(final AtomicInteger connections) throws IOException {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the socket off
        // other interfaces.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // The first connection is counted and then closed unread and unanswered, so
                    // the client sees a failed request; from the second connection on, the request
                    // is read and answered.
                    if (connections.incrementAndGet() > 1) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        int length = 0;
                        // Reads header lines up to the blank line that ends them and remembers any
                        // Content-Length.
                        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                // "content-length:" is 15 characters, so substring(15) leaves just
                                // the number.
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        // Drains the body before answering, so the socket is not closed with
                        // unread input, which on many systems sends a reset instead of the reply.
                        for (int i = 0; i < length; i++) {
                            in.read();
                        }
                        OutputStream out = socket.getOutputStream();
                        // Content-Length 2 matches the two bytes of "ok", and "Connection: close"
                        // stops the client reusing the socket.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok")
                                .getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                    socket.close();
                }
            } catch (IOException e) {
                // closed by the test
            }
        });
        // As a daemon, the accept loop cannot keep the JVM alive; it ends when server.close()
        // makes accept throw.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void failedRequestIsRetriedAndTheAnswerReturned() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        ServerSocket server = failFirstServer(connections);
        try {
            PSHttpClient client = new PSHttpClient();
            // A retry count of 1 allows exactly two connections, which the final assertion checks.
            client.setRetryCount(1);
            client.setRetryInterval(10);
            Response response = client.post("http://127.0.0.1:" + server.getLocalPort() + "/p",
                    new HttpParameter[] {new HttpParameter("a", "1")}, null);
            assertEquals(200, response.getStatusCode());
            assertEquals("ok", response.asString());
            assertEquals(2, connections.get());
        } finally {
            server.close();
        }
    }

    @Test
    public void refusedRequestWaitsBetweenTriesThenThrows() throws Exception {
        // Binding and then closing a socket gives a port that is most likely unused, so the
        // connection is refused.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        PSHttpClient client = new PSHttpClient();
        client.setRetryCount(2);
        // Two retries 300 ms apart mean at least two waits, so 600 ms must pass before the
        // IOException.
        client.setRetryInterval(300);
        long start = System.currentTimeMillis();
        try {
            client.get("http://127.0.0.1:" + port + "/");
            fail("a refused connection must throw");
        } catch (IOException expected) {
            assertTrue(System.currentTimeMillis() - start >= 600);
        }
    }

    @Test
    public void movedPermanentlyIsReturnedNotFollowed() throws Exception {
        // With no files to serve, /track/click is treated as a tracking hit and answered with a
        // 301 to its url parameter.
        AdServer server = new AdServer(mTmp.getRoot());
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getPort();
            Response response = new PSHttpClient().get(base + "/track/click?url="
                    + java.net.URLEncoder.encode(base + "/followed", "UTF-8"));
            assertEquals(301, response.getStatusCode());
            assertEquals(base + "/followed", response.getResponseHeader("Location"));
            // Only one request reaching the server shows the client never asked for the Location
            // target.
            assertEquals(1, server.getRequests().size());
            // Logged lines read "method host path", so " /followed" would mark a request for that
            // path.
            assertFalse(server.getRequests().get(0).contains(" /followed"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void urlBuilderEncodesValuesAndJoinsPairs() {
        ArrayList<HttpParameter> params = new ArrayList<HttpParameter>(Arrays.asList(
                new HttpParameter("q", "a b&c=d/\u00e9"), new HttpParameter("e", ""), new HttpParameter("n", "1")));
        URLBuilder builder = new URLBuilder("http://h.example/p", params);
        // The space becomes +, reserved characters are %-escaped, é becomes its UTF-8 bytes C3 A9,
        // an empty value keeps its "=", and pairs are joined by & in list order.
        assertEquals("q=a+b%26c%3Dd%2F%C3%A9&e=&n=1", builder.getQueryParams());
        assertEquals("http://h.example/p?q=a+b%26c%3Dd%2F%C3%A9&e=&n=1", builder.getRequestUrl());
    }
}
