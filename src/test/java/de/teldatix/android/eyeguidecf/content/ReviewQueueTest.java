/*
 * Checks that a review handed to ReviewQueue reaches the configured review URL over HTTP and is
 * kept until the server accepts it. Before each test, a local HttpServer records every request
 * body and answers with the current status. The config files are also rewritten so that review_url
 * points at that server's port, and then reloaded. After each test the server stops. The test lets
 * the server refuse first, then accept, and counts the requests that arrive.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewQueueTest {

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds bodies while the test thread reads the
     * size and the elements.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so the handler thread sees the test switch it to 200; starting at 500 makes the
     * first delivery fail.
     */
    private volatile int status = 500;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the review
        // URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/reviews", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            received.add(body.toString("UTF-8"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Must run before loadConfigs so the app reads the URL with the real port.
        writeConfig("http://localhost:" + server.getAddress().getPort() + "/reviews");
        EyeGuideCFApp.getInstance().loadConfigs();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void ratingIsKeptUntilTheServerTakesIt() throws Exception {
        // No trySend here: the add alone leads to the first request, which the server refuses with
        // 500.
        ReviewQueue.getInstance().addReview("TK01", new long[]{4, 0, 5}, "good talk");
        waitForRequests(1);
        assertTrue(received.get(0).contains("TK01"));

        // refused: the rating stays queued and goes out again on the next try
        status = 200;
        sendUntil(2);
        assertTrue(received.get(1).contains("good talk"));

        // taken: nothing is left to send
        Thread.sleep(300);
        ReviewQueue.getInstance().trySend();
        Thread.sleep(300);
        assertEquals(2, received.size());
    }

    private void sendUntil(int requests) throws InterruptedException {
        // Unlike waitForRequests, this calls trySend on every round, up to 100 rounds 50 ms apart,
        // about five seconds in all.
        for (int i = 0; i < 100 && received.size() < requests; i++) {
            ReviewQueue.getInstance().trySend();
            Thread.sleep(50);
        }
        assertEquals(requests, received.size());
    }

    private void waitForRequests(int requests) throws InterruptedException {
        for (int i = 0; i < 100 && received.size() < requests; i++) {
            Thread.sleep(50);
        }
        assertEquals(requests, received.size());
    }

    static void writeConfig(String reviewUrl) throws Exception {
        File dir = StorageManager.INSTANCE.getDatabaseDir(false);
        dir.mkdirs();
        write(new File(dir, "config.plist"), "<dict/>");
        write(new File(dir, "urlconfig.plist"), "<dict><key>kapp_name_base</key><string>samplefair</string>"
                + "<key>review_url</key><string>" + reviewUrl + "</string></dict>");
    }

    private static void write(File file, String dict) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">" + dict + "</plist>")
                    .getBytes("UTF-8"));
        }
    }
}
