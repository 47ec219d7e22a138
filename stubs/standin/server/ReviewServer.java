// Stands in for the fair's talk rating service (urlconfig review_url): stores the ratings the app posts.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the talk ratings of each app:
 * <ul>
 * <li>{@code POST /reviews/<app>} with {@code {talk, answers: [long, ...], comment?, device_token}}
 * (content.ReviewQueue): stored, answered 200 {@code {"status":"ok"}}; 400 without a talk or answers.</li>
 * <li>{@code GET /reviews/<app>[?talk=]}: the stored ratings of the app (of one talk), as a JSON array.</li>
 * </ul>
 */
public class ReviewServer extends StandInServer {

    private final List<JSONObject> reviews = new ArrayList<>();

    public ReviewServer(int port) {
        super(port);
    }

    /** The ratings received so far, each with the app name added as "app". */
    public synchronized List<JSONObject> getReviews() {
        return new ArrayList<>(reviews);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 3 || !"reviews".equals(path[1])) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String app = path[2];
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject review;
            try {
                review = new JSONObject(bodyText(exchange));
                review.getString("talk");
                review.getJSONArray("answers");
            } catch (JSONException e) {
                send(exchange, 400, "text/plain", "a rating needs talk and answers: " + e.getMessage());
                return;
            }
            review.put("app", app);
            synchronized (this) {
                reviews.add(review);
            }
            send(exchange, 200, "application/json", new JSONObject().put("status", "ok").toString());
        } else if ("GET".equals(exchange.getRequestMethod())) {
            String talk = query(exchange).get("talk");
            JSONArray result = new JSONArray();
            for (JSONObject review : getReviews()) {
                if (app.equals(review.getString("app")) && (talk == null || talk.equals(review.getString("talk")))) {
                    result.put(review);
                }
            }
            send(exchange, 200, "application/json", result.toString());
        } else {
            send(exchange, 405, "text/plain", "method not allowed");
        }
    }
}
