/*
 * Runs a local HttpServer with three paths: /version answers 200 directly, /moved redirects with
 * 302 to /portal, and /portal answers 200. A new server is started before each test on a free port
 * and stopped after it. The tests call HttpHelper.fetchToBuffer and HttpHelper.download against
 * these paths and check the status and the error and aborted flags of the HttpResult that comes
 * back.
 */
package de.teldatix.android.eyeguidecf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A pack server on this machine answers a version request directly, or redirects it (as a Wi-Fi
 * hotspot does); HttpHelper's result must tell the two apart.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpResultTest {
    /**
     * Started before each test and stopped after it.
     */
    private HttpServer server;
    /**
     * Scheme, host and the server's actual port; the paths are appended to it.
     */
    private String base;

    /**
     * The declared length is the UTF-8 byte count, which is what sendResponseHeaders expects, and
     * closing the body completes the exchange.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> reply(exchange, 200, "42"));
        server.createContext("/moved", exchange -> {
            // The Location is relative, so the client resolves it against the same host and port.
            exchange.getResponseHeaders().add("Location", "/portal");
            reply(exchange, 302, "moved");
        });
        server.createContext("/portal", exchange -> reply(exchange, 200, "login page"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void directAnswerIsSuccess() throws IOException {
        StringBuffer body = new StringBuffer();
        // The false argument keeps the redirect from being followed, as the second test relies on.
        HttpResult result = HttpHelper.fetchToBuffer(base + "/version", body, false);
        assertEquals(200, result.getStatusCode());
        assertFalse(result.isError());
        assertFalse(result.isAborted());
        assertEquals("42", body.toString());
    }

    @Test
    public void redirectNotFollowedIsAborted() throws IOException {
        // Without following, the 302 itself is the result, and it is flagged both aborted and
        // error.
        HttpResult result = HttpHelper.fetchToBuffer(base + "/moved", new StringBuffer(), false);
        assertEquals(302, result.getStatus());
        assertTrue(result.isAborted());
        assertTrue(result.isError());
    }

    @Test
    public void followedRedirectEndingInOkIsStillAnError() throws IOException {
        // download() follows the redirect to /portal, which answers 200, yet the result is still
        // flagged aborted and error, so a 200 alone does not mean success.
        HttpResult result = HttpHelper.download(base + "/moved", new ByteArrayOutputStream());
        assertEquals(200, result.getResponseCode());
        assertTrue(result.isAborted());
        assertTrue(result.isError());
    }
}
