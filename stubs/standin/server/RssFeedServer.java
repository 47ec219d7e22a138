// Stands in for the fair's RSS news feeds (urlconfig rss_feed_urls): serves the RSS files it is given.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code GET /rss/<name>} answers the feed last given under that name ({@link #put}, or the .xml files of a folder
 * with {@link #putAll}) as {@code application/rss+xml}; 404 for a feed it does not have. A feed given anew replaces the
 * old one, so a test can add items between two loads. {@link #getRequestCount} tells how often a feed was fetched.
 */
public class RssFeedServer extends StandInServer {

    private final Map<String, byte[]> feeds = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    public RssFeedServer(int port) {
        super(port);
    }

    /** Serves the RSS text under /rss/name, replacing the feed of that name. */
    public RssFeedServer put(String name, String rss) {
        feeds.put(name, rss.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Serves every .xml file of the folder under /rss/ with its file name. */
    public RssFeedServer putAll(File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                feeds.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        return this;
    }

    /** Drops the feed: it is answered with 404 from now on. */
    public RssFeedServer remove(String name) {
        feeds.remove(name);
        return this;
    }

    public int getRequestCount(String name) {
        return requests.getOrDefault(name, 0);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith("/rss/")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String name = path.substring("/rss/".length());
        requests.merge(name, 1, Integer::sum);
        byte[] feed = feeds.get(name);
        if (feed == null) {
            send(exchange, 404, "text/plain", "no feed " + name);
        } else {
            send(exchange, 200, "application/rss+xml; charset=utf-8", feed);
        }
    }
}
