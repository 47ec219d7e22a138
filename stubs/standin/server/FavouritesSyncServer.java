// Stands in for the fair's favourites sync services (urlconfig kwebtours_url, oauth_auth_url, vmp_*): legacy sync, sign-in page, VMP bookmarks and appointments, exhibitor profile pages.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each user's favourites, notes and appointments and merges what the app sends:
 * <ul>
 * <li>{@code POST /sync/<app>/<lang>?user=&password=...} (kwebtours_url): the legacy sync. The body holds the
 * favourites ({@code Exhibitors, Events, ...: [{Id, ModifiedDate, IsCompleted?, IsDeleted?}]}) and notes
 * ({@code ExhibitorNotes, ...: [{Text, ModifiedDate, BelongsToId}]}); per entry the newer one wins, deleted entries
 * stay as tombstones. The reply carries the merged lists (without the deleted ones), {@code Press}, a session
 * {@code Token} and the user's {@code Appointments}. 401 for a wrong user or password, 404 for another app.</li>
 * <li>{@code GET /oauth/authorize?response_type=token&scope=&state=[&redirect_uri=]} (oauth_auth_url): the sign-in
 * form; its {@code POST} checks user and password and redirects (302) to {@code redirect_uri}, or to
 * {@code /oauth/callback} when the request names none, with {@code #access_token=&token_type=bearer&expires_in=&scope=&state=}.
 * Sign-in is not rebuilt: the client id is not checked.</li>
 * <li>{@code GET /vmp/appointments} and {@code PATCH /vmp/bookmarks?itemtypes=} (vmp_appointment_url, vmp_sync_url),
 * signed with {@code Authorization: Bearer <token>} (or {@code ?access_token=}): JSON:API appointments, and the
 * bookmarks merge ({@code entryProperties} updatedAt/deletedAt, {@code item{type,id}}, {@code note}) answered with the
 * merged bookmarks of the requested item types. 401 without a valid token.</li>
 * <li>{@code GET /profile/<companyId>[/<token>]} (the exhibitors' PROFILURL): the exhibitor's page; with a session
 * token its {@code #kontakt} form requests an appointment ({@code POST}: subject, date yyyy-MM-dd, time HH:mm,
 * duration in minutes, message), which is kept as "requested" for the token's user.</li>
 * <li>{@code POST /exhibitor/<companyId>/appointments/<id>} (status confirmed|cancelled, location): the exhibitor's
 * answer to a request; {@code GET /exhibitor/<companyId>/appointments} lists the requests of the company.</li>
 * </ul>
 * Test user: {@value #TEST_USER} / {@value #TEST_PASSWORD}. Dates of favourites are UTC; appointment times are
 * wall-clock times of the fair ({@value #EVENT_ZONE}).
 */
public class FavouritesSyncServer extends StandInServer {

    /**
     * The constructor registers only this account; further accounts come from addPressAccount
     * alone.
     */
    public static final String TEST_USER = "visitor";
    public static final String TEST_PASSWORD = "paint2027";
    /**
     * The legacy sync serves only this app name and answers 404 for any other.
     */
    public static final String APP_NAME = "samplefair";
    /**
     * Appointment wall-clock times are placed in this zone to gain an offset for the VMP answer;
     * legacy replies and exhibitor lists carry them without one.
     */
    public static final String EVENT_ZONE = "CET";

    /** Legacy list name, its notes list (null: none) and the VMP item type (null: not in the VMP). */
    private static final String[][] KINDS = {
            {"Exhibitors", "ExhibitorNotes", "company"},
            {"Events", "EventNotes", null},
            {"Products", "ProductNotes", "product"},
            {"Brands", "BrandNotes", "brands"},
            {"Pressinfos", "PressinfoNotes", "pressAnnouncement"},
            {"Categories", "CategoryNotes", null},
            {"Jobs", "JobNotes", "joboffer"},
            {"Licenses", null, null},
            {"Vehicles", null, "additionalProduct"},
            {"Persons", null, "attendee"},
    };
    /**
     * Only the first eight rows of KINDS (Exhibitors through Licenses) take part in the legacy
     * sync. Vehicles and Persons are reached only through the VMP bookmarks, which walk every row.
     */
    private static final int LEGACY_KINDS = 8;

    /**
     * The UTC zone is needed because an Instant carries no zone of its own, and formatting its
     * year or hour fields would fail without one.
     */
    private static final DateTimeFormatter LEGACY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    /**
     * Pattern letter Z writes the offset as four digits without a colon, so a UTC bookmark date
     * ends in +0000.
     */
    private static final DateTimeFormatter API_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Parses the profile form's date and time joined by T, and formats the dates in the
     * exhibitor's list.
     */
    private static final DateTimeFormatter LOCAL_MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    /**
     * Formats legacy appointment dates with no offset, and is the fallback in parseDate for dates
     * that carry no zone.
     */
    private static final DateTimeFormatter LOCAL_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * One favourite of one user. A deleted entry stays as a tombstone with its date, so an older
     * resend cannot bring it back. serverId is the bookmark id that VMP replies use; it is drawn
     * from nextId when the entry is first merged.
     */
    private static final class Entry {
        String serverId;
        Instant modified;
        boolean completed;
        boolean deleted;
    }

    private static final class Note {
        String text;
        Instant modified;
    }

    /**
     * Created only from the profile form. Status moves from requested to confirmed or cancelled
     * through the exhibitor endpoint, which is also the only place that sets location.
     */
    private static final class Appointment {
        String id;
        String user;
        String companyId;
        String subject;
        LocalDateTime start;
        int duration;
        String text;
        String location;
        String status = "requested";
    }

    private static final class Account {
        final String password;
        /** a press account: the legacy sync answers Press true */
        boolean press;
        /** kind (legacy list name) → entity id → entry */
        final Map<String, Map<String, Entry>> entries = new HashMap<>();
        /** kind → entity id → note */
        final Map<String, Map<String, Note>> notes = new HashMap<>();

        Account(String password) {
            this.password = password;
        }

        /**
         * The kind's map is created on first use, so even a read leaves an empty map behind.
         * Insertion order sets the order of the entries in replies.
         */
        Map<String, Entry> entries(String kind) {
            return entries.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }

        Map<String, Note> notes(String kind) {
            return notes.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }
    }

    /**
     * User name → account. These plain maps and lists are touched only from the constructor and
     * from synchronized methods.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /** token → user */
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Appointment> appointments = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter serves both appointment ids and bookmark serverIds, so the two draw from a
     * single rising sequence.
     */
    private int nextId = 1;

    public FavouritesSyncServer(int port) {
        super(port);
        accounts.put(TEST_USER, new Account(TEST_PASSWORD));
    }

    /** Adds a press account: its legacy sync replies carry {@code Press: true} (the app switches to the press packs). */
    public synchronized FavouritesSyncServer addPressAccount(String user, String password) {
        // Replaces any account of the same name, the test user included, with one that holds no
        // favourites.
        Account account = new Account(password);
        account.press = true;
        accounts.put(user, account);
        return this;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        // The path starts with '/', so dropping that character makes parts[0] the first segment:
        // /sync/samplefair/en gives [sync, samplefair, en]. split drops trailing empty strings, so
        // a trailing slash adds no segment.
        String[] parts = path.substring(1).split("/");
        // The third segment (the language) is required but never read.
        if (parts[0].equals("sync") && parts.length == 3 && method.equals("POST")) {
            legacySync(exchange, parts[1]);
        } else if (path.equals("/oauth/authorize")) {
            authorize(exchange);
        } else if (path.equals("/oauth/callback")) {
            // The default redirect target. Browsers do not send the fragment that holds the token,
            // so this page can only confirm the sign-in.
            send(exchange, 200, "text/html", page("Signed in", "<p>You are signed in.</p>"));
        } else if (path.equals("/vmp/appointments") && method.equals("GET")) {
            String user = bearerUser(exchange);
            if (user == null) {
                sendApiError(exchange, 401, "Unauthorized");
            } else {
                send(exchange, 200, "application/vnd.api+json", vmpAppointments(user).toString());
            }
        } else if (path.equals("/vmp/bookmarks") && method.equals("PATCH")) {
            String user = bearerUser(exchange);
            if (user == null) {
                sendApiError(exchange, 401, "Unauthorized");
            } else {
                vmpBookmarks(exchange, user);
            }
        } else if (parts[0].equals("profile") && parts.length >= 2 && parts.length <= 3) {
            // Two segments show the page without a form; a third segment is taken as the session
            // token.
            profile(exchange, parts[1], parts.length == 3 ? parts[2] : null);
        } else if (parts[0].equals("exhibitor") && parts.length >= 3 && parts[2].equals("appointments")) {
            // Three segments list the company's requests; a fourth names the appointment to
            // answer. Any further segments are ignored.
            exhibitorAppointments(exchange, parts[1], parts.length > 3 ? parts[3] : null);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    // ---- legacy sync

    private void legacySync(HttpExchange exchange, String app) throws Exception {
        if (!APP_NAME.equals(app)) {
            send(exchange, 404, "text/plain", "unknown app " + app);
            return;
        }
        // User and password come from the query string, not the body.
        Map<String, String> q = query(exchange);
        String user = q.get("user");
        Account account = signIn(user, q.get("password"));
        if (account == null) {
            send(exchange, 401, "text/plain", "wrong user name or password");
            return;
        }
        // An empty body counts as an empty object, so such a sync changes nothing and only returns
        // the kept state with a new token.
        String text = bodyText(exchange).trim();
        JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        for (int k = 0; k < LEGACY_KINDS; k++) {
            String kind = KINDS[k][0];
            JSONArray favs = in.optJSONArray(kind);
            // The null check in the loop condition skips the kinds that the body omits.
            for (int i = 0; favs != null && i < favs.length(); i++) {
                JSONObject f = favs.getJSONObject(i);
                // A missing or unparseable date gives null, which merge then treats as now.
                Instant date = parseDate(f.optString("ModifiedDate"));
                // getString throws when an entry has no Id. That ends the request, and the entries
                // merged before it stay changed.
                Entry e = merge(account.entries(kind), f.getString("Id"), date, isTrue(f.opt("IsDeleted")));
                if (e != null) {
                    // IsCompleted is taken only when the received state won; an older resend
                    // leaves the kept flag alone.
                    e.completed = isTrue(f.opt("IsCompleted"));
                }
            }
            JSONArray notes = KINDS[k][1] == null ? null : in.optJSONArray(KINDS[k][1]);
            for (int i = 0; notes != null && i < notes.length(); i++) {
                JSONObject n = notes.getJSONObject(i);
                // optString gives an empty string when Text is absent, so the legacy sync empties
                // notes but never removes them. Removal happens only through a null text from the
                // VMP.
                mergeNote(account.notes(kind), n.getString("BelongsToId"), n.optString("Text"), parseDate(n.optString("ModifiedDate")));
            }
        }

        JSONObject out = new JSONObject();
        for (int k = 0; k < LEGACY_KINDS; k++) {
            String kind = KINDS[k][0];
            JSONArray favs = new JSONArray();
            for (Map.Entry<String, Entry> e : account.entries(kind).entrySet()) {
                // Tombstones are left out of the reply but kept for later merges.
                if (!e.getValue().deleted) {
                    JSONObject f = new JSONObject();
                    f.put("Id", e.getKey());
                    f.put("ModifiedDate", LEGACY_DATE.format(e.getValue().modified));
                    f.put("IsCompleted", e.getValue().completed);
                    favs.put(f);
                }
            }
            // Every legacy kind appears in the reply, as an empty array when the user has none.
            out.put(kind, favs);
            if (KINDS[k][1] != null) {
                JSONArray notes = new JSONArray();
                for (Map.Entry<String, Note> n : account.notes(kind).entrySet()) {
                    JSONObject o = new JSONObject();
                    o.put("BelongsToId", n.getKey());
                    o.put("Text", n.getValue().text);
                    o.put("ModifiedDate", LEGACY_DATE.format(n.getValue().modified));
                    notes.put(o);
                }
                out.put(KINDS[k][1], notes);
            }
        }
        out.put("Press", account.press);
        // Each sync issues a new token. Older tokens stay valid, since nothing removes entries
        // from tokens.
        out.put("Token", newToken(user));
        JSONArray apps = new JSONArray();
        for (Appointment a : appointments) {
            if (a.user.equals(user)) {
                JSONObject o = new JSONObject();
                o.put("Id", a.id);
                o.put("BelongsToId", a.companyId);
                o.put("Subject", a.subject);
                o.put("Date", LOCAL_SECONDS.format(a.start));
                // Legacy replies carry the internal status names as they are, unlike the VMP
                // mapping in vmpAppointments.
                o.put("Status", a.status);
                o.put("Text", a.text);
                apps.put(o);
            }
        }
        out.put("Appointments", apps);
        send(exchange, 200, "application/json", out.toString());
    }

    // ---- OAuth sign-in (implicit flow)

    private void authorize(HttpExchange exchange) throws Exception {
        Map<String, String> params = query(exchange);
        boolean post = exchange.getRequestMethod().equals("POST");
        if (post) {
            // Form fields are added over the query fields, so a field present in both takes the
            // body's value.
            params.putAll(form(bodyText(exchange)));
        }
        // The check also runs on POST. The form carries response_type as a hidden field, so a form
        // submitted from signInPage passes it.
        if (!"token".equals(params.get("response_type"))) {
            send(exchange, 400, "text/plain", "unsupported_response_type");
            return;
        }
        if (!post) {
            send(exchange, 200, "text/html", signInPage(params, null));
            return;
        }
        String user = params.get("user");
        if (signIn(user, params.get("password")) == null) {
            // The form is shown again with the error, and the hidden request fields are kept.
            send(exchange, 401, "text/html", signInPage(params, "Wrong user name or password."));
            return;
        }
        String redirect = params.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            redirect = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/oauth/callback";
        }
        // The scope and state are URL-encoded, so a scope "a b" becomes scope=a+b. expires_in is a
        // fixed 86400 seconds (one day); the server itself never expires tokens.
        String location = redirect + "#access_token=" + newToken(user) + "&token_type=bearer&expires_in=86400"
                + (params.get("scope") != null ? "&scope=" + enc(params.get("scope")) : "")
                + (params.get("state") != null ? "&state=" + enc(params.get("state")) : "");
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private String signInPage(Map<String, String> params, String error) {
        StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"/oauth/authorize\">");
        // Hidden fields carry the original request parameters into the POST; user and password are
        // never copied back.
        for (String key : Arrays.asList("response_type", "client_id", "redirect_uri", "scope", "state")) {
            if (params.get(key) != null) {
                sb.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(html(params.get(key))).append("\">");
            }
        }
        if (error != null) {
            sb.append("<p class=\"error\">").append(error).append("</p>");
        }
        sb.append("<p>User <input name=\"user\"></p><p>Password <input type=\"password\" name=\"password\"></p>")
                .append("<p><button type=\"submit\">Sign in</button></p></form>");
        return page("Sign in", sb.toString());
    }

    // ---- VMP (JSON:API)

    private JSONObject vmpAppointments(String user) throws Exception {
        JSONArray data = new JSONArray();
        for (Appointment a : appointments) {
            if (!a.user.equals(user)) {
                continue;
            }
            JSONObject attributes = new JSONObject();
            attributes.put("type", "company");
            // Internal statuses map to VMP ones: confirmed → accepted, cancelled → rejected,
            // anything else → requested.
            attributes.put("status", a.status.equals("confirmed") ? "accepted" : a.status.equals("cancelled") ? "rejected" : "requested");
            // The wall-clock start gains the offset that EVENT_ZONE has at that moment, so the
            // same time of day may carry different offsets across a daylight-saving change.
            attributes.put("startdate", API_DATE.format(a.start.atZone(ZoneId.of(EVENT_ZONE))));
            attributes.put("duration", a.duration);
            attributes.put("subject", a.subject);
            // An explicit JSON null keeps the location key present while no location is set.
            attributes.put("location", a.location == null ? JSONObject.NULL : a.location);
            attributes.put("description", a.text);
            attributes.put("otherPerson", new JSONObject().put("companyId", a.companyId));
            data.put(new JSONObject().put("type", "appointment").put("id", a.id).put("attributes", attributes));
        }
        return apiDocument(data);
    }

    private void vmpBookmarks(HttpExchange exchange, String user) throws Exception {
        Account account = accounts.get(user);
        String itemTypes = query(exchange).get("itemtypes");
        // Without itemtypes, every VMP type is merged and answered. With
        // itemtypes=company,product, both the merge and the reply are limited to those two types.
        List<String> types = itemTypes == null ? null : Arrays.asList(itemTypes.split(","));
        String text = bodyText(exchange);
        if (text.trim().isEmpty()) {
            sendApiError(exchange, 400, "The request carries no document");
            return;
        }
        JSONArray in = new JSONObject(text).getJSONArray("data");
        for (int i = 0; i < in.length(); i++) {
            JSONObject attributes = in.getJSONObject(i).getJSONObject("attributes");
            JSONObject item = attributes.getJSONObject("item");
            String kind = kindOf(item.getString("type"));
            // Item types that no KINDS row maps are skipped silently, as are types left out of the
            // itemtypes filter.
            if (kind == null || (types != null && !types.contains(item.getString("type")))) {
                continue;
            }
            JSONObject props = attributes.optJSONObject("entryProperties");
            String deletedAt = props == null ? null : props.optString("deletedAt", null);
            // updatedAt falls back to createdAt. An entry with neither, and without deletedAt, is
            // dated now by merge.
            String updatedAt = props == null ? null : props.optString("updatedAt", props.optString("createdAt", null));
            // A deletion is dated by its deletedAt, so it wins only over kept states that are not
            // newer.
            Instant date = parseDate(deletedAt != null ? deletedAt : updatedAt);
            String id = item.getString("id");
            if (merge(account.entries(kind), id, date, deletedAt != null) != null) {
                // the note belongs to the bookmark: the newer bookmark also decides the note
                String note = attributes.isNull("note") ? null : attributes.optString("note", null);
                mergeNote(account.notes(kind), id, deletedAt != null ? null : note, date);
            }
        }

        JSONArray data = new JSONArray();
        for (String[] k : KINDS) {
            // The reply walks the KINDS rows in order, Vehicles and Persons included, and answers
            // every kept bookmark of the allowed types, not only the ones just sent.
            if (k[2] == null || (types != null && !types.contains(k[2]))) {
                continue;
            }
            for (Map.Entry<String, Entry> e : account.entries(k[0]).entrySet()) {
                if (e.getValue().deleted) {
                    continue;
                }
                // createdAt and updatedAt both carry the last modified instant, since no creation
                // time is kept.
                String date = API_DATE.format(e.getValue().modified.atOffset(ZoneOffset.UTC));
                Note note = account.notes(k[0]).get(e.getKey());
                JSONObject attributes = new JSONObject();
                attributes.put("entryProperties", new JSONObject().put("createdAt", date).put("updatedAt", date));
                attributes.put("item", new JSONObject().put("type", k[2]).put("id", e.getKey()));
                attributes.put("note", note == null ? JSONObject.NULL : note.text);
                // The bookmark id is the serverId given at the first merge, not the entity id,
                // which travels in item.id.
                data.put(new JSONObject().put("type", "bookmark").put("id", e.getValue().serverId).put("attributes", attributes));
            }
        }
        send(exchange, 200, "application/vnd.api+json", apiDocument(data).toString());
    }

    private static JSONObject apiDocument(JSONArray data) throws Exception {
        return new JSONObject().put("jsonapi", new JSONObject().put("version", "1.0")).put("data", data);
    }

    private static void sendApiError(HttpExchange exchange, int status, String title) throws Exception {
        // Following JSON:API, the status goes out as a string.
        JSONObject error = new JSONObject().put("status", Integer.toString(status)).put("title", title);
        send(exchange, status, "application/vnd.api+json", new JSONObject().put("errors", new JSONArray().put(error)).toString());
    }

    private String bearerUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The header wins when it starts with "Bearer " (seven characters, matched
        // case-sensitively); otherwise the access_token query parameter is used. An unknown or
        // absent token gives null, which the callers answer with 401.
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : query(exchange).get("access_token");
        return token == null ? null : tokens.get(token);
    }

    private static String kindOf(String itemType) {
        for (String[] k : KINDS) {
            // Returns the legacy list of the first row whose VMP type matches. Rows with no VMP
            // type never match, since equals(null) is false.
            if (itemType.equals(k[2])) {
                return k[0];
            }
        }
        return null;
    }

    // ---- exhibitor profile pages and appointments

    private void profile(HttpExchange exchange, String companyId, String token) throws Exception {
        String base = "/profile/" + enc(companyId);
        // Without a token, the page shows no form.
        if (token == null) {
            send(exchange, 200, "text/html", page("Exhibitor " + companyId,
                    "<h2 id=\"kontakt\">Contact</h2><p>Sign in with your fair account in the app to request an appointment.</p>"));
            return;
        }
        String user = tokens.get(token);
        if (user == null) {
            send(exchange, 401, "text/html", page("Exhibitor " + companyId, "<p>Your session has expired. Please sign in again.</p>"));
            return;
        }
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(bodyText(exchange));
            Appointment a = new Appointment();
            try {
                // A missing date or time puts the text "null" into the string, which fails to
                // parse and is answered with 400, as is a duration that is not a number.
                a.start = LocalDateTime.parse(f.get("date") + "T" + f.get("time"), LOCAL_MINUTES);
                // A missing or empty duration defaults to 30 minutes.
                a.duration = f.get("duration") == null || f.get("duration").isEmpty() ? 30 : Integer.parseInt(f.get("duration"));
            } catch (RuntimeException e) {
                send(exchange, 400, "text/html", page("Appointment", "<p>Please give a date (yyyy-MM-dd) and a time (HH:mm).</p>"));
                return;
            }
            // The id is drawn only after parsing succeeds, so a rejected request consumes no
            // number.
            a.id = Integer.toString(nextId++);
            a.user = user;
            a.companyId = companyId;
            a.subject = f.getOrDefault("subject", "");
            a.text = f.getOrDefault("message", "");
            appointments.add(a);
            send(exchange, 200, "text/html", page("Appointment", "<p id=\"kontakt\">Your request has been sent to the exhibitor.</p>"));
            return;
        }
        // The form posts back to the same profile URL with its token, so the POST branch above
        // handles it.
        send(exchange, 200, "text/html", page("Exhibitor " + companyId,
                "<h2 id=\"kontakt\">Request an appointment</h2><form method=\"post\" action=\"" + base + "/" + enc(token) + "\">"
                        + "<p>Subject <input name=\"subject\"></p><p>Date <input type=\"date\" name=\"date\"></p>"
                        + "<p>Time <input type=\"time\" name=\"time\"></p><p>Duration (min) <input name=\"duration\" value=\"30\"></p>"
                        + "<p>Message <textarea name=\"message\"></textarea></p><p><button type=\"submit\">Send request</button></p></form>"));
    }

    private void exhibitorAppointments(HttpExchange exchange, String companyId, String id) throws Exception {
        if (id == null) {
            JSONArray list = new JSONArray();
            for (Appointment a : appointments) {
                if (a.companyId.equals(companyId)) {
                    list.put(new JSONObject().put("id", a.id).put("subject", a.subject).put("date", LOCAL_MINUTES.format(a.start))
                            .put("duration", a.duration).put("status", a.status).put("message", a.text));
                }
            }
            send(exchange, 200, "application/json", list.toString());
            return;
        }
        // The body is read before the method is checked, so a GET on an appointment id gets 400.
        Map<String, String> f = form(bodyText(exchange));
        String status = f.get("status");
        if (!exchange.getRequestMethod().equals("POST") || !("confirmed".equals(status) || "cancelled".equals(status))) {
            send(exchange, 400, "text/plain", "status must be confirmed or cancelled");
            return;
        }
        for (Appointment a : appointments) {
            // Both the id and the company must match, so the id of another company's appointment
            // answers 404.
            if (a.id.equals(id) && a.companyId.equals(companyId)) {
                a.status = status;
                // Without a location field, any location set earlier is kept.
                if (f.get("location") != null) {
                    a.location = f.get("location");
                }
                send(exchange, 200, "text/plain", status);
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such appointment");
    }

    // ---- merging

    /** Keeps the received state when it is not older than the kept one; returns the entry it changed, else null. */
    private Entry merge(Map<String, Entry> entries, String id, Instant date, boolean deleted) {
        Entry e = entries.get(id);
        if (date == null) {
            date = Instant.now();
        }
        // Equal dates count as not older, so a resend with the same date overwrites the kept
        // state, for example flipping deleted. With 10:00 kept and 09:59 received, null is
        // returned and nothing changes.
        if (e != null && e.modified.isAfter(date)) {
            return null;
        }
        if (e == null) {
            e = new Entry();
            // The serverId is assigned once, when the entity is first seen, and survives later
            // deletes and revivals.
            e.serverId = Integer.toString(nextId++);
            entries.put(id, e);
        }
        e.modified = date;
        e.deleted = deleted;
        return e;
    }

    /** A null text removes the note, unless the kept note is newer. */
    private static void mergeNote(Map<String, Note> notes, String id, String text, Instant date) {
        Note n = notes.get(id);
        // An undated note counts as now, so it beats any kept note from the past.
        if (date == null) {
            date = Instant.now();
        }
        if (n != null && n.modified.isAfter(date)) {
            return;
        }
        // Removal also obeys the date check above, so an older deletion cannot remove a newer
        // note.
        if (text == null) {
            notes.remove(id);
            return;
        }
        if (n == null) {
            n = new Note();
            notes.put(id, n);
        }
        n.text = text;
        n.modified = date;
    }

    // ---- helpers

    private Account signIn(String user, String password) {
        Account account = user == null ? null : accounts.get(user);
        // An unknown user, a null user or a null password all give null, since the kept password
        // never equals null.
        return account != null && account.password.equals(password) ? account : null;
    }

    private String newToken(String user) {
        byte[] bytes = new byte[16];
        // Sixteen random bytes become 32 lowercase hex characters. Masking with 0xff turns each
        // byte into 0..255, so each one becomes exactly two digits.
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        tokens.put(sb.toString(), user);
        return sb.toString();
    }

    /** UTC dates as the app writes them: "yyyy-MM-dd HH:mm:ss", or ISO with T and Z or an offset. */
    private static Instant parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        // Replacing the space lets the legacy form "yyyy-MM-dd HH:mm:ss" match the ISO patterns
        // below.
        String t = s.trim().replace(' ', 'T');
        try {
            // The optional sections accept milliseconds and an offset written as Z, +01, +0100 or
            // +01:00. A text without any offset fails here and falls through to the UTC reading
            // below.
            return OffsetDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]")).toInstant();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(t, LOCAL_SECONDS).toInstant(ZoneOffset.UTC);
            } catch (RuntimeException e2) {
                // Text that neither pattern reads gives null, which the merges treat as now.
                return null;
            }
        }
    }

    private static boolean isTrue(Object value) {
        // Accepts Boolean true, "true" in any case and 1 as a number or a string; 1.0 does not
        // count as true.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                // A pair without '=' gives its key an empty value; a key that repeats keeps its
                // last value.
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String enc(String s) {
        // URLEncoder encodes spaces as '+', not "%20".
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        // Escapes only what the quoted attribute values built in signInPage need.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }
}
