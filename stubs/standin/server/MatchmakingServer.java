// Stands in for the fair's matchmaking backend (urlconfig matchmaking_url): profiles, matches, contact requests, chat.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.StructuredName;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps users (profile from the uploaded vCard, photo, offer/search interests, bound devices,
 * e-mail confirmation), contact requests and chat messages, and answers every request that the
 * app's MatchmakingApi builds under {@code /matchmaking/<app>/}:
 * register, user, resend, matches, chatusers, contact, user/delete, messages, messages/send.
 * Besides those it serves what its answers link to: {@code confirm?token=} (the link of the
 * confirmation mail, which is printed and kept in {@link #confirmationLink}), {@code accept?request=&me=}
 * (the contactUrl of an incoming contact request) and {@code photo?user=}.
 * <p>
 * Rules: requests with {@code me} answer 403 unless the user exists, has confirmed the e-mail
 * address and the {@code device} is bound to the profile (the confirmation check
 * {@code user&lastChanged} answers {@code confirmed:false} instead). Only confirmed users are
 * listed to others. Interests are {@code {theme: [topics]}} or {@code {theme: {offer:[..], search:[..]}}};
 * a user is recommended when their offers meet my searches, their searches my offers, or plain
 * topics meet plain topics. The {@code themes} of a matches request select users that have any of
 * the given topics: an {@code offer} list selects users searching them, a {@code search} list
 * users offering them, plain lists and other groups any group. Contact details (e-mail, phone,
 * web) are shown only between accepted contacts.
 */
public class MatchmakingServer extends StandInServer {

    private static final String PREFIX = "/matchmaking/";

    private static final class User {
        String id;
        String email = "";
        String title = "";
        String firstName = "";
        String lastName = "";
        String position = "";
        String organization = "";
        String tel = "";
        String web = "";
        String headline = "";
        String lang = "";
        byte[] photo;
        JSONObject themes = new JSONObject();
        boolean confirmed;
        String confirmToken;
        long lastChanged;
        final Set<String> devices = new HashSet<>();

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    private static final class ContactRequest {
        String id;
        String from;
        String to;
        boolean accepted;
    }

    private static final class Message {
        String id;
        String from;
        String to;
        String uuid;
        String html;
        long createdAt;
        boolean delivered;
        boolean read;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<ContactRequest> requests = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    /** The last confirmation link "mailed" to each address. */
    private final Map<String, String> mailbox = new HashMap<>();
    /** Status codes to answer instead of the next requests of a method (a failing backend). */
    private final Map<String, List<Integer>> failures = new HashMap<>();
    private int nextId = 1;

    public MatchmakingServer(int port) {
        super(port);
    }

    /** Registers a few confirmed attendees of the sample fair, with interests in its themes T1 and T2. */
    public synchronized MatchmakingServer addSampleAttendees() {
        addAttendee("Anna", "Berger", "Coatings Lab GmbH", "Head of R&D", "anna.berger@example.org",
                "{\"T1\":{\"offer\":[\"T11\"],\"search\":[\"T12\"]},\"T2\":{\"offer\":[],\"search\":[\"T21\"]}}");
        addAttendee("Ben", "Carter", "SprayTech Ltd", "Sales Manager", "ben.carter@example.org",
                "{\"T1\":{\"offer\":[],\"search\":[\"T11\"]},\"T2\":{\"offer\":[\"T21\",\"T22\"],\"search\":[]}}");
        addAttendee("Clara", "Dubois", "Furniture Finishes SA", "Purchasing", "clara.dubois@example.org",
                "{\"T1\":{\"offer\":[],\"search\":[\"T11\",\"T12\"]},\"T2\":{\"offer\":[],\"search\":[\"T22\"]}}");
        return this;
    }

    /** Adds a confirmed user bound to a device of its own and returns its id. */
    public synchronized String addAttendee(String firstName, String lastName, String organization, String position,
                                           String email, String themesJson) {
        User user = newUser();
        user.firstName = firstName;
        user.lastName = lastName;
        user.organization = organization;
        user.position = position;
        user.email = email;
        user.lang = "en";
        user.confirmed = true;
        user.lastChanged = System.currentTimeMillis();
        user.devices.add("device-" + user.id);
        try {
            user.themes = new JSONObject(themesJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(themesJson, e);
        }
        return user.id;
    }

    /** The link of the last confirmation mail sent to the address, or null. */
    public synchronized String confirmationLink(String email) {
        return mailbox.get(email);
    }

    /** The next request of the method (e.g. "messages/send") is answered with the status instead. */
    public synchronized void failNext(String method, int status) {
        failures.computeIfAbsent(method, k -> new ArrayList<>()).add(status);
    }

    /**
     * Sends a chat message from one user to another, as that user's app would, and returns its id
     * (the other side of a conversation in tests and on the start command's machine).
     */
    public synchronized String sendMessage(String fromId, String toId, String text) {
        Message message = addMessage(fromId, toId, escapeHtml(text), null);
        return message.id;
    }

    /** Sends a contact request from one user to another, as that user's app would. */
    public synchronized void requestContact(String fromId, String toId, String text) throws JSONException {
        contact(users.get(fromId), users.get(toId), text);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PREFIX) || path.indexOf('/', PREFIX.length()) < 0) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        int slash = path.indexOf('/', PREFIX.length());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, slash + 1);
        String method = path.substring(slash + 1);
        Map<String, String> query = query(exchange);
        List<Integer> failing = failures.get(method);
        if (failing != null && !failing.isEmpty()) {
            send(exchange, failing.remove(0), "text/plain", "failure");
            return;
        }
        switch (method) {
            case "register":
                register(exchange, base);
                return;
            case "confirm":
                confirm(exchange, query.get("token"));
                return;
            case "photo":
                photo(exchange, users.get(query.get("user")));
                return;
            case "accept":
                accept(exchange, query.get("request"), query.get("me"));
                return;
            default:
                break;
        }
        User me = users.get(query.get("me"));
        boolean bound = me != null && me.devices.contains(String.valueOf(query.get("device")));
        if ("user".equals(method) && query.containsKey("lastChanged")) {
            if (!bound) {
                send(exchange, 403, "text/plain", "unknown user or device");
                return;
            }
            JSONObject answer = new JSONObject().put("confirmed", me.confirmed);
            if (me.lastChanged > parseLong(query.get("lastChanged"))) {
                answer.put("user", ownJson(me, base));
            }
            json(exchange, answer);
            return;
        }
        if ("resend".equals(method) && bound) {
            if (!me.confirmed) {
                mailConfirmation(me, base);
            }
            json(exchange, new JSONObject());
            return;
        }
        if ("user/delete".equals(method) && bound) {
            me.devices.remove(query.get("device"));
            if (me.devices.isEmpty()) {
                deleteUser(me);
            }
            send(exchange, 200, "text/plain", String.valueOf(me.devices.size()));
            return;
        }
        if (!bound || !me.confirmed) {
            send(exchange, 403, "text/plain", "not confirmed");
            return;
        }
        switch (method) {
            case "user": {
                User other = users.get(query.get("user"));
                json(exchange, other != null && other.confirmed ? userJson(me, other, base)
                        : error(4, "This user is not taking part in matchmaking."));
                return;
            }
            case "matches":
                json(exchange, matches(me, new JSONObject(bodyText(exchange)), base));
                return;
            case "chatusers":
                json(exchange, new JSONObject().put("users", chatUsers(me, base)));
                return;
            case "contact": {
                User other = users.get(query.get("contact"));
                if (other == null || !other.confirmed) {
                    send(exchange, 410, "text/plain", "gone");
                    return;
                }
                String text = parseForm(bodyText(exchange)).get("message");
                json(exchange, contact(me, other, text == null ? "" : text));
                return;
            }
            case "messages":
                json(exchange, messages(me, query.get("peer"), query.get("created_after")));
                return;
            case "messages/send": {
                User other = users.get(query.get("peer"));
                if (other == null || findRequest(me.id, other.id) == null) {
                    json(exchange, error(3, "You can write only to your contacts."));
                    return;
                }
                Message message = findByUuid(me.id, query.get("uuid"));
                if (message == null) {
                    message = addMessage(me.id, other.id, bodyText(exchange), query.get("uuid"));
                }
                json(exchange, new JSONObject().put("id", message.id));
                return;
            }
            default:
                send(exchange, 404, "text/plain", "unknown method " + method);
        }
    }

    // --- profile ---

    private void register(HttpExchange exchange, String base) throws Exception {
        Map<String, byte[]> parts = parseMultipart(exchange);
        VCard vcard = parts.containsKey("vcf") ? Ezvcard.parse(new String(parts.get("vcf"), StandardCharsets.UTF_8)).first() : null;
        StructuredName name = vcard != null ? vcard.getStructuredName() : null;
        String email = vcard != null && !vcard.getEmails().isEmpty() ? vcard.getEmails().get(0).getValue() : null;
        if (name == null || isBlank(name.getGiven()) || isBlank(name.getFamily()) || isBlank(email) || !email.contains("@")) {
            json(exchange, error(2, "First name, last name and e-mail address are required."));
            return;
        }
        boolean autoConfirm = "1".equals(text(parts, "autoConfirm"));
        String device = text(parts, "device");
        User user = users.get(text(parts, "me"));
        if (user != null && !user.devices.contains(device)) {
            user = null;
        }
        boolean reconfirm = false;
        if (user == null) {
            user = findByEmail(email);
            if (user == null) {
                user = newUser();
            } else {
                // a profile that exists already is taken over on this device after a new confirmation
                reconfirm = !autoConfirm;
                user.confirmed = false;
            }
        } else if (!email.equalsIgnoreCase(user.email)) {
            reconfirm = !autoConfirm;
            user.confirmed = false;
        }
        user.devices.add(device);
        user.email = email;
        user.title = name.getPrefixes().isEmpty() ? "" : name.getPrefixes().get(0);
        user.firstName = name.getGiven();
        user.lastName = name.getFamily();
        user.organization = vcard.getOrganizations().isEmpty() ? "" : String.join(" ", vcard.getOrganizations().get(0).getValues());
        user.position = vcard.getTitles().isEmpty() ? "" : vcard.getTitles().get(0).getValue();
        user.tel = vcard.getTelephoneNumbers().isEmpty() ? "" : vcard.getTelephoneNumbers().get(0).getText();
        user.web = vcard.getUrls().isEmpty() ? "" : vcard.getUrls().get(0).getValue();
        user.headline = vcard.getNotes().isEmpty() ? "" : vcard.getNotes().get(0).getValue();
        user.photo = vcard.getPhotos().isEmpty() ? null : vcard.getPhotos().get(0).getData();
        user.lang = text(parts, "lang");
        if (parts.containsKey("themes")) {
            user.themes = new JSONObject(text(parts, "themes"));
        }
        user.lastChanged = System.currentTimeMillis();
        if (autoConfirm) {
            user.confirmed = true;
        } else if (!user.confirmed) {
            mailConfirmation(user, base);
        }
        JSONObject answer = new JSONObject().put("id", user.id);
        if (reconfirm) {
            answer.put("reconfirm", true);
        }
        json(exchange, answer);
    }

    private void mailConfirmation(User user, String base) {
        user.confirmToken = UUID.randomUUID().toString();
        String link = base + "confirm?token=" + user.confirmToken;
        mailbox.put(user.email, link);
        System.out.println("matchmaking: confirmation mail to " + user.email + ": " + link);
    }

    private void confirm(HttpExchange exchange, String token) throws Exception {
        for (User user : users.values()) {
            if (token != null && token.equals(user.confirmToken)) {
                user.confirmed = true;
                user.confirmToken = null;
                send(exchange, 200, "text/html", page("Thank you, " + escapeHtml(user.fullName())
                        + ". Your e-mail address is confirmed: you can now use matchmaking in the app."));
                return;
            }
        }
        send(exchange, 404, "text/html", page("This confirmation link is not valid (any more)."));
    }

    private void photo(HttpExchange exchange, User user) throws Exception {
        if (user == null || user.photo == null) {
            send(exchange, 404, "text/plain", "no photo");
        } else {
            send(exchange, 200, "image/jpeg", user.photo);
        }
    }

    private void deleteUser(User user) {
        users.remove(user.id);
        requests.removeIf(r -> r.from.equals(user.id) || r.to.equals(user.id));
        messages.removeIf(m -> m.from.equals(user.id) || m.to.equals(user.id));
    }

    // --- matches ---

    private JSONObject matches(User me, JSONObject filter, String base) throws JSONException {
        JSONObject themes = filter.optJSONObject("themes");
        String search = filter.optString("search", "").trim().toLowerCase(Locale.ROOT);
        List<User> recommended = new ArrayList<>();
        List<User> others = new ArrayList<>();
        Map<User, Integer> scores = new HashMap<>();
        for (User other : users.values()) {
            if (other == me || !other.confirmed
                    || filter.optBoolean("withPhoto") && other.photo == null
                    || filter.optBoolean("confirmedOnly") && !isAccepted(me.id, other.id)
                    || filter.optBoolean("unread") && unread(other.id, me.id) == 0
                    || !search.isEmpty() && !searchText(other).contains(search)
                    || themes != null && themes.length() > 0 && !selects(themes, other.themes)) {
                continue;
            }
            int score = score(me.themes, other.themes);
            scores.put(other, score);
            (score > 0 ? recommended : others).add(other);
        }
        recommended.sort((a, b) -> scores.get(b) - scores.get(a) != 0 ? scores.get(b) - scores.get(a) : a.fullName().compareToIgnoreCase(b.fullName()));
        others.sort((a, b) -> a.fullName().compareToIgnoreCase(b.fullName()));
        JSONArray recommendations = new JSONArray();
        for (User other : recommended) {
            recommendations.put(userJson(me, other, base));
        }
        JSONArray networkers = new JSONArray();
        for (User other : others) {
            networkers.put(userJson(me, other, base));
        }
        return new JSONObject().put("recommendations", recommendations).put("users", networkers);
    }

    private static String searchText(User user) {
        return (user.fullName() + " " + user.organization + " " + user.position + " " + user.headline).toLowerCase(Locale.ROOT);
    }

    /** Topics of one theme by group: "offer", "search", or "" for a plain list. */
    private static Map<String, Set<String>> groups(JSONObject themes, String theme) {
        Map<String, Set<String>> result = new HashMap<>();
        Object value = themes.opt(theme);
        if (value instanceof JSONArray) {
            result.put("", strings((JSONArray) value));
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String group = it.next();
                result.put(group, strings(object.optJSONArray(group)));
            }
        }
        return result;
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> result = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    private static Set<String> all(Map<String, Set<String>> groups) {
        Set<String> result = new HashSet<>();
        for (Set<String> topics : groups.values()) {
            result.addAll(topics);
        }
        return result;
    }

    private static String counterpart(String group) {
        return "offer".equals(group) ? "search" : "search".equals(group) ? "offer" : null;
    }

    /** Whether the user's interests hold any topic of the filter's themes (see the class comment). */
    private static boolean selects(JSONObject filterThemes, JSONObject themes) {
        for (Iterator<String> it = filterThemes.keys(); it.hasNext(); ) {
            String theme = it.next();
            Map<String, Set<String>> wanted = groups(filterThemes, theme);
            Map<String, Set<String>> held = groups(themes, theme);
            for (Map.Entry<String, Set<String>> entry : wanted.entrySet()) {
                String side = counterpart(entry.getKey());
                Set<String> topics = side != null ? held.getOrDefault(side, Collections.emptySet()) : all(held);
                for (String topic : entry.getValue()) {
                    if (topics.contains(topic)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Number of topics where one side's offers meet the other's searches, or plain topics meet. */
    private static int score(JSONObject mine, JSONObject theirs) {
        int score = 0;
        for (Iterator<String> it = mine.keys(); it.hasNext(); ) {
            String theme = it.next();
            Map<String, Set<String>> my = groups(mine, theme);
            Map<String, Set<String>> their = groups(theirs, theme);
            score += common(my.get("search"), their.get("offer")) + common(my.get("offer"), their.get("search"))
                    + common(my.get(""), their.get(""));
        }
        return score;
    }

    private static int common(Set<String> a, Set<String> b) {
        if (a == null || b == null) {
            return 0;
        }
        int n = 0;
        for (String topic : a) {
            if (b.contains(topic)) {
                n++;
            }
        }
        return n;
    }

    // --- contacts and chat ---

    private ContactRequest findRequest(String a, String b) {
        for (ContactRequest request : requests) {
            if (request.from.equals(a) && request.to.equals(b) || request.from.equals(b) && request.to.equals(a)) {
                return request;
            }
        }
        return null;
    }

    private boolean isAccepted(String a, String b) {
        ContactRequest request = findRequest(a, b);
        return request != null && request.accepted;
    }

    /** A request to someone who asked me first accepts theirs; the text opens the conversation. */
    private JSONObject contact(User me, User other, String text) throws JSONException {
        ContactRequest request = findRequest(me.id, other.id);
        if (request == null) {
            request = new ContactRequest();
            request.id = String.valueOf(nextId++);
            request.from = me.id;
            request.to = other.id;
            requests.add(request);
            addMessage(me.id, other.id, escapeHtml(text), null);
        } else if (request.to.equals(me.id)) {
            request.accepted = true;
        } else {
            return error(5, "You have already sent a contact request to " + other.fullName() + ".");
        }
        return new JSONObject().put("id", request.id);
    }

    private void accept(HttpExchange exchange, String requestId, String meId) throws Exception {
        for (ContactRequest request : requests) {
            if (request.id.equals(requestId) && request.to.equals(meId)) {
                request.accepted = true;
                send(exchange, 200, "text/html", page("You are now connected with "
                        + escapeHtml(users.get(request.from).fullName()) + ". Go back to chat with each other."));
                return;
            }
        }
        send(exchange, 404, "text/html", page("This contact request does not exist (any more)."));
    }

    private Message addMessage(String from, String to, String html, String uuid) {
        Message message = new Message();
        message.id = String.valueOf(nextId++);
        message.from = from;
        message.to = to;
        message.uuid = uuid;
        message.html = html;
        message.createdAt = System.currentTimeMillis();
        messages.add(message);
        return message;
    }

    private Message findByUuid(String from, String uuid) {
        for (Message message : messages) {
            if (uuid != null && uuid.equals(message.uuid) && message.from.equals(from)) {
                return message;
            }
        }
        return null;
    }

    private int unread(String from, String to) {
        int n = 0;
        for (Message message : messages) {
            if (message.from.equals(from) && message.to.equals(to) && !message.read) {
                n++;
            }
        }
        return n;
    }

    /** The people I have a contact request or messages with, latest conversation first. */
    private JSONArray chatUsers(User me, String base) throws JSONException {
        Map<String, Long> latest = new HashMap<>();
        for (ContactRequest request : requests) {
            if (request.from.equals(me.id) || request.to.equals(me.id)) {
                latest.put(request.from.equals(me.id) ? request.to : request.from, 0L);
            }
        }
        for (Message message : messages) {
            if (message.from.equals(me.id) || message.to.equals(me.id)) {
                latest.merge(message.from.equals(me.id) ? message.to : message.from, message.createdAt, Math::max);
            }
            if (message.to.equals(me.id)) {
                message.delivered = true;
            }
        }
        List<String> ids = new ArrayList<>(latest.keySet());
        ids.sort((a, b) -> Long.compare(latest.get(b), latest.get(a)));
        JSONArray result = new JSONArray();
        for (String id : ids) {
            result.put(userJson(me, users.get(id), base));
        }
        return result;
    }

    /** The conversation with the peer, oldest first; what the peer wrote to me counts as read. */
    private JSONArray messages(User me, String peer, String createdAfter) throws Exception {
        long after = Long.MIN_VALUE;
        if (createdAfter != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            after = format.parse(createdAfter).getTime() / 1000 * 1000 + 999;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray result = new JSONArray();
        for (Message message : messages) {
            boolean mine = message.from.equals(me.id) && message.to.equals(peer);
            boolean theirs = message.from.equals(peer) && message.to.equals(me.id);
            if ((mine || theirs) && message.createdAt > after) {
                if (theirs) {
                    message.delivered = true;
                    message.read = true;
                }
                result.put(new JSONObject().put("id", message.id).put("message", message.html)
                        .put("created_at", iso.format(new Date(message.createdAt))).put("sender_id", message.from)
                        .put("read", message.read ? "1" : "0").put("sent", message.delivered ? "1" : "0"));
            }
        }
        return result;
    }

    // --- JSON of users ---

    private JSONObject ownJson(User user, String base) throws JSONException {
        return new JSONObject().put("id", user.id).put("title", user.title).put("firstName", user.firstName)
                .put("lastName", user.lastName).put("fullName", user.fullName()).put("position", user.position)
                .put("organization", user.organization).put("tel", user.tel).put("email", user.email)
                .put("web", user.web).put("headline", user.headline)
                .put("photo", user.photo != null ? base + "photo?user=" + user.id : "")
                .put("themes", user.themes).put("lastChanged", user.lastChanged);
    }

    /** The other user as I see them. */
    private JSONObject userJson(User me, User other, String base) throws JSONException {
        ContactRequest request = findRequest(me.id, other.id);
        boolean accepted = request != null && request.accepted;
        JSONObject json = new JSONObject().put("id", other.id).put("fullName", other.fullName()).put("title", other.title)
                .put("firstName", other.firstName).put("lastName", other.lastName).put("position", other.position)
                .put("organization", other.organization).put("headline", other.headline).put("lang", other.lang)
                .put("themes", other.themes).put("match_requested", request != null && !accepted)
                .put("match_confirmed", accepted).put("unread_messages", unread(other.id, me.id));
        if (other.photo != null) {
            json.put("photo", base + "photo?user=" + other.id);
        }
        if (accepted) {
            json.put("email", other.email).put("tel", other.tel).put("web", other.web);
        } else if (request != null && request.to.equals(me.id)) {
            json.put("contactUrl", base + "accept?request=" + request.id + "&me=" + me.id);
        }
        return json;
    }

    // --- helpers ---

    private User newUser() {
        User user = new User();
        // ids stay unique across server runs, as the app caches answers by their request text
        user.id = UUID.randomUUID().toString().substring(0, 8);
        users.put(user.id, user);
        return user;
    }

    private User findByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void json(HttpExchange exchange, Object json) throws Exception {
        send(exchange, 200, "application/json", json.toString());
    }

    private static String page(String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Matchmaking</title></head><body><p>" + text + "</p></body></html>";
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] data = parts.get(name);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> result = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        Map<String, byte[]> parts = new HashMap<>();
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so the parts can be cut as text and turned back into bytes
        String body = new String(body(exchange), StandardCharsets.ISO_8859_1);
        int start = body.indexOf(boundary);
        while (start >= 0) {
            int next = body.indexOf("\r\n" + boundary, start + boundary.length());
            if (next < 0) {
                break;
            }
            String part = body.substring(start + boundary.length() + 2, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    parts.put(name, part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            start = next + 2;
        }
        return parts;
    }
}
