// Stands in for the fair's update server (urlconfig kcheck_url, kdownload_url, eccpack_url, crashreport_url): it holds the content packs and app versions, and stores the crash, log and feedback reports.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <ul>
 * <li>{@code GET /eccpack/checkUpdate?name=<app>&lang=&data=&pics=&web=} (kcheck_url): {@code {"text": "",
 * "packagelist": [{"package", "version", "size"}]}} with, per pack, the newest version held for the app that is newer
 * than the version sent; {@code error: ...} for an app it does not know or a version that is no number.</li>
 * <li>{@code GET /eccpack/packs/<base>/<version>/<app>_<pack>_<from>_<version>.zip} (kdownload_url): the zip held
 * for that app, pack and version, as it was given; 404 when there is none.</li>
 * <li>{@code GET /eccpack/getAndroidAppVersion.php?name=<app>&appversion=} (eccpack_url): the newest version code
 * published for the app (0 when none); 404 for an app it does not know.</li>
 * <li>{@code POST /eccpack/crashreport?name=} (crashreport_url) and {@code POST /eccpack/getDumps.php?name=}
 * (eccpack_url, startup dumps) store the request body as the report of that name, a later report of the same name
 * after it; {@code GET /eccpack/crashreport?name=} answers the stored report (404 when there is none). A report
 * without a name is refused with 400.</li>
 * </ul>
 * The app names are those the app sends: {@code "a" + kapp_name_base}, with {@code p} for the press version.
 * After {@link #setRedirect} every request is redirected (302) there, as a Wi-Fi hotspot's login does.
 */
public class UpdateServer extends StandInServer {

    private static final String[] PACKS = {"data", "pics", "web"};

    private final Map<String, byte[]> reports = new LinkedHashMap<>();
    /** app name -> pack name -> version -> zip */
    private final Map<String, Map<String, TreeMap<Long, byte[]>>> packs = new LinkedHashMap<>();
    private final Map<String, Integer> appVersions = new LinkedHashMap<>();
    private String redirect;

    public UpdateServer(int port) {
        super(port);
    }

    /** Makes the app known to the server, with no packs and no published version yet. */
    public synchronized UpdateServer addApp(String app) {
        packs.computeIfAbsent(app, k -> new LinkedHashMap<>());
        appVersions.putIfAbsent(app, 0);
        return this;
    }

    /** Holds the zip as version {@code version} of the pack ("data", "pics" or "web") of the app. */
    public synchronized UpdateServer addPack(String app, String pack, long version, byte[] zip) {
        addApp(app);
        packs.get(app).computeIfAbsent(pack, k -> new TreeMap<>()).put(version, zip);
        return this;
    }

    /** Publishes a version code of the app in the store. */
    public synchronized UpdateServer setAppVersion(String app, int versionCode) {
        addApp(app);
        appVersions.put(app, versionCode);
        return this;
    }

    /** Redirects every request to the location (null: answers again). */
    public synchronized UpdateServer setRedirect(String location) {
        redirect = location;
        return this;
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
    protected synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (redirect != null) {
            body(exchange);
            exchange.getResponseHeaders().set("Location", redirect);
            send(exchange, 302, "text/plain", "moved");
        } else if ("/eccpack/crashreport".equals(path) || "/eccpack/getDumps.php".equals(path)) {
            String name = query.get("name");
            if (name == null || name.isEmpty()) {
                send(exchange, 400, "text/plain", "name missing");
            } else if ("POST".equals(exchange.getRequestMethod())) {
                byte[] data = body(exchange);
                byte[] old = reports.get(name);
                if (old != null) {
                    byte[] joined = new byte[old.length + data.length];
                    System.arraycopy(old, 0, joined, 0, old.length);
                    System.arraycopy(data, 0, joined, old.length, data.length);
                    data = joined;
                }
                reports.put(name, data);
                send(exchange, 200, "text/plain", "OK");
            } else if (reports.get(name) == null) {
                send(exchange, 404, "text/plain", "no report " + name);
            } else {
                send(exchange, 200, "application/octet-stream", reports.get(name));
            }
        } else if ("/eccpack/checkUpdate".equals(path)) {
            send(exchange, 200, "application/json", packList(query));
        } else if ("/eccpack/getAndroidAppVersion.php".equals(path)) {
            Integer version = appVersions.get(query.get("name"));
            if (version == null) {
                send(exchange, 404, "text/plain", "unknown app");
            } else {
                send(exchange, 200, "text/plain", version + "\n");
            }
        } else if (path.startsWith("/eccpack/packs/") && path.endsWith(".zip")) {
            byte[] zip = packZip(path.substring("/eccpack/packs/".length(), path.length() - ".zip".length()).split("/"));
            if (zip == null) {
                send(exchange, 404, "text/plain", "no such pack");
            } else {
                send(exchange, 200, "application/zip", zip);
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private String packList(Map<String, String> query) throws Exception {
        Map<String, TreeMap<Long, byte[]>> held = packs.get(query.get("name"));
        if (held == null) {
            return "error: unknown app " + query.get("name");
        }
        JSONArray list = new JSONArray();
        for (String pack : PACKS) {
            long installed;
            try {
                installed = Long.parseLong(query.get(pack));
            } catch (NumberFormatException e) {
                return "error: no version of " + pack;
            }
            Map.Entry<Long, byte[]> newest = held.containsKey(pack) ? held.get(pack).lastEntry() : null;
            if (newest != null && newest.getKey() > installed) {
                list.put(new JSONObject().put("package", pack).put("version", Long.toString(newest.getKey()))
                        .put("size", newest.getValue().length));
            }
        }
        return new JSONObject().put("text", "").put("packagelist", list).toString();
    }

    /** base/version/app_pack_from_version */
    private byte[] packZip(String[] parts) {
        if (parts.length != 3) {
            return null;
        }
        String[] name = parts[2].split("_");
        if (name.length < 4 || !name[name.length - 1].equals(parts[1])) {
            return null;
        }
        String app = String.join("_", java.util.Arrays.copyOf(name, name.length - 3));
        Map<String, TreeMap<Long, byte[]>> held = packs.get(app);
        try {
            TreeMap<Long, byte[]> versions = held == null ? null : held.get(name[name.length - 3]);
            return versions == null ? null : versions.get(Long.parseLong(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
