package app.overlay.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A way graph whose edges also carry their length in metres, as a walk simulation needs.
 */
public class ExtendedModeProvider extends SimpleModeProvider {

    private final Map<Integer, Float> lengths = new HashMap<>();

    public void addEdge(String fromId, String toId, float lengthMeters) {
        addEdge(fromId, toId);
        lengths.put(getEdges().size() - 1, lengthMeters);
    }

    /**
     * Length of the edge at the index, 0 when none was given.
     */
    public float getLength(int edgeIndex) {
        Float length = lengths.get(edgeIndex);
        return length == null ? 0f : length;
    }
}
