package app.overlay.model;

import android.graphics.PointF;

import java.util.List;

/**
 * A way graph on a map, drawn by the map view in debug mode.
 */
public interface ModeProvider {

    /**
     * The graph's edges as segments {from, to} in map pixels.
     */
    List<PointF[]> getModes();
}
