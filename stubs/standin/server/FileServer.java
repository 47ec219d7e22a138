// Stands in for the fair's file server (port 18082 of the sample urlconfig), its RSS news feeds (rss_feed_urls, port 18088) and its bar code resolver (barcode_resolver_url, port 18086): serves the files it is given, e.g. the exhibitors' external resources.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code GET <path>} answers the bytes last given under that path ({@link #put}, or the files of a folder with
 * {@link #putAll}), with a content type from the file name; 404 for a path it does not have. A request with a
 * {@code code} parameter (the resolver's) asks for the page {@code <path>/<code>.html}.
 * {@link #getRequestCount} tells how often a path was fetched.
 */
public class FileServer extends StandInServer {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    public FileServer(int port) {
        super(port);
    }

    /** Serves the bytes under the path (e.g. "/files/a.pdf"), replacing what was there. */
    public FileServer put(String path, byte[] data) {
        files.put(path, data);
        return this;
    }

    /** Serves every file of the folder under the path prefix (e.g. "/files/") with its file name. */
    public FileServer putAll(String prefix, File folder) throws IOException {
        File[] list = folder.listFiles(File::isFile);
        if (list != null) {
            for (File file : list) {
                files.put(prefix + file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        return this;
    }

    /** Drops the file: it is answered with 404 from now on. */
    public FileServer remove(String path) {
        files.remove(path);
        return this;
    }

    public int getRequestCount(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String code = query(exchange).get("code");
        String path = exchange.getRequestURI().getPath() + (code != null ? "/" + code + ".html" : "");
        requests.merge(path, 1, Integer::sum);
        byte[] data = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
        if (data == null) {
            send(exchange, 404, "text/plain", "not found: " + path);
        } else {
            send(exchange, 200, contentType(path), data);
        }
    }

    private static String contentType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".pdf")) {
            return "application/pdf";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
