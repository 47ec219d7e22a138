package app.overlay.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A way graph of nodes at map pixels joined by edges.
 */
public class SimpleModeProvider implements ModeProvider {

    private final Map<String, PointF> nodes = new LinkedHashMap<>();
    private final List<String[]> edges = new ArrayList<>();

    public void addNode(String id, float x, float y) {
        nodes.put(id, new PointF(x, y));
    }

    public void addEdge(String fromId, String toId) {
        edges.add(new String[]{fromId, toId});
    }

    public PointF getNode(String id) {
        return nodes.get(id);
    }

    public List<String[]> getEdges() {
        return edges;
    }

    /**
     * Edges whose two nodes are known, as segments.
     */
    @Override
    public List<PointF[]> getModes() {
        List<PointF[]> segments = new ArrayList<>();
        for (String[] edge : edges) {
            PointF from = nodes.get(edge[0]);
            PointF to = nodes.get(edge[1]);
            if (from != null && to != null) {
                segments.add(new PointF[]{from, to});
            }
        }
        return segments;
    }
}
