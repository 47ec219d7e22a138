// Stands in for the fair's event registration service (urlconfig event_registration_url): keeps the registrations for talks.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the registrations for the events (talks) it is given, one a device, with the visitor's name. The status of
 * an event comes from its places and count: green while places are free, yellow when at most a fifth of them (at
 * least one) is left, red when it is full.
 * <ul>
 * <li>{@code POST /events/<app>/register?lang=} with {@code {event_id, device_token, first_name?, last_name?}}:
 * registers the device and answers {@code {"status":"green|yellow|red"}}; a device already registered keeps its
 * place. A full event answers {@code {"error":{"code":1,"message":...}}}, a body without event_id or device_token
 * {@code {"error":{"code":2,...}}}, an unknown event {@code {"error":{"code":3,...}}} (all with HTTP 200, as the app
 * expects).</li>
 * <li>{@code POST /events/<app>/unregister} with {@code {event_id, device_token}}: frees the device's place and
 * answers the status.</li>
 * <li>{@code GET /events/<app>/status?device_token=[&event_id=]}: {@code [{event_id, status, registered}]} for the
 * one event (none for an unknown one), or for every event of the app.</li>
 * </ul>
 */
public class EventRegistrationServer extends StandInServer {

    /** app → event id → places. */
    private final Map<String, Map<String, Integer>> places = new LinkedHashMap<>();
    /** app → event id → device token → name. */
    private final Map<String, Map<String, Map<String, String>>> registrations = new LinkedHashMap<>();

    public EventRegistrationServer(int port) {
        super(port);
    }

    /** Opens (or resizes) an event for registration. */
    public synchronized EventRegistrationServer addEvent(String app, String eventId, int eventPlaces) {
        places.computeIfAbsent(app, a -> new LinkedHashMap<>()).put(eventId, eventPlaces);
        return this;
    }

    /** The talks of the sample fair (src/main/packs/data/sample.sql) with their places (MAX_TEILNEHMER). */
    public EventRegistrationServer addSampleEvents() {
        String[] ids = {"TK01", "TK02", "TK03", "TK03.1", "TK03.2", "TK04", "TK05", "TK06", "TK07", "TK08"};
        int[] sizes = {300, 80, 20, 20, 20, 80, 80, 120, 80, 300};
        for (int i = 0; i < ids.length; i++) {
            addEvent("samplefair", ids[i], sizes[i]);
        }
        return this;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 4 || !"events".equals(path[1])) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String app = path[2];
        String action = path[3];
        if ("status".equals(action) && "GET".equals(exchange.getRequestMethod())) {
            Map<String, String> params = query(exchange);
            send(exchange, 200, "application/json", status(app, params.get("event_id"), params.get("device_token")).toString());
        } else if (("register".equals(action) || "unregister".equals(action)) && "POST".equals(exchange.getRequestMethod())) {
            JSONObject body;
            try {
                body = new JSONObject(bodyText(exchange));
            } catch (JSONException e) {
                send(exchange, 400, "text/plain", "not JSON: " + e.getMessage());
                return;
            }
            String eventId = body.optString("event_id", "");
            String device = body.optString("device_token", "");
            JSONObject answer = "register".equals(action)
                    ? register(app, eventId, device, body.optString("first_name", ""), body.optString("last_name", ""))
                    : unregister(app, eventId, device);
            send(exchange, 200, "application/json", answer.toString());
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** Registers a device for an event, as a POST to register does. */
    public synchronized JSONObject register(String app, String eventId, String device, String firstName, String lastName)
            throws JSONException {
        if (eventId.isEmpty() || device.isEmpty()) {
            return error(2, "event_id and device_token are needed.");
        }
        if (!places(app).containsKey(eventId)) {
            return error(3, "Unknown event.");
        }
        Map<String, String> event = event(app, eventId);
        if (!event.containsKey(device)) {
            if (event.size() >= places(app).get(eventId)) {
                return error(1, "The event is fully booked.");
            }
            event.put(device, (firstName + " " + lastName).trim());
        }
        return new JSONObject().put("status", color(app, eventId));
    }

    public synchronized JSONObject unregister(String app, String eventId, String device) throws JSONException {
        if (eventId.isEmpty() || device.isEmpty()) {
            return error(2, "event_id and device_token are needed.");
        }
        if (!places(app).containsKey(eventId)) {
            return error(3, "Unknown event.");
        }
        event(app, eventId).remove(device);
        return new JSONObject().put("status", color(app, eventId));
    }

    /** The names registered for an event. */
    public synchronized Map<String, String> getRegistrations(String app, String eventId) {
        return new LinkedHashMap<>(event(app, eventId));
    }

    private synchronized JSONArray status(String app, String eventId, String device) throws JSONException {
        JSONArray result = new JSONArray();
        for (String id : places(app).keySet()) {
            if (eventId == null || eventId.isEmpty() || eventId.equals(id)) {
                result.put(new JSONObject()
                        .put("event_id", id)
                        .put("status", color(app, id))
                        .put("registered", device != null && event(app, id).containsKey(device)));
            }
        }
        return result;
    }

    private Map<String, String> event(String app, String eventId) {
        return registrations.computeIfAbsent(app, a -> new LinkedHashMap<>()).computeIfAbsent(eventId, e -> new LinkedHashMap<>());
    }

    private Map<String, Integer> places(String app) {
        return places.computeIfAbsent(app, a -> new LinkedHashMap<>());
    }

    private String color(String app, String eventId) {
        int all = places(app).get(eventId);
        int free = all - event(app, eventId).size();
        if (free <= 0) {
            return "red";
        }
        return free <= Math.max(1, all / 5) ? "yellow" : "green";
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
