// Stands in for the fair's update server (urlconfig kcheck_url, kdownload_url, crashreport_url); so far it stores the crash, log and feedback reports.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@code POST /eccpack/crashreport?name=<file name>} (crashreport_url) stores the request body as the report of that
 * name, a later report of the same name after it; {@code GET} of the same URL answers the stored report (404 when there
 * is none). A report without a name is refused with 400.
 */
public class UpdateServer extends StandInServer {

    private final Map<String, byte[]> reports = new LinkedHashMap<>();

    public UpdateServer(int port) {
        super(port);
    }

    /** The reports received so far by file name, as text. */
    public synchronized Map<String, String> getReports() {
        Map<String, String> texts = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> report : reports.entrySet()) {
            texts.put(report.getKey(), new String(report.getValue(), StandardCharsets.UTF_8));
        }
        return texts;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("/eccpack/crashreport".equals(path)) {
            String name = query(exchange).get("name");
            if (name == null || name.isEmpty()) {
                send(exchange, 400, "text/plain", "name missing");
            } else if ("POST".equals(exchange.getRequestMethod())) {
                byte[] data = body(exchange);
                synchronized (this) {
                    byte[] old = reports.get(name);
                    if (old != null) {
                        byte[] joined = new byte[old.length + data.length];
                        System.arraycopy(old, 0, joined, 0, old.length);
                        System.arraycopy(data, 0, joined, old.length, data.length);
                        data = joined;
                    }
                    reports.put(name, data);
                }
                send(exchange, 200, "text/plain", "OK");
            } else {
                byte[] report;
                synchronized (this) {
                    report = reports.get(name);
                }
                if (report == null) {
                    send(exchange, 404, "text/plain", "no report " + name);
                } else {
                    send(exchange, 200, "application/octet-stream", report);
                }
            }
            return;
        }
        send(exchange, 404, "text/plain", "not found");
    }
}
