package app.overlay.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A way graph that the map view draws in debug mode, as its edges' segments.
 */
public class SimpleModeProvider implements ModeProvider {

    private final List<PointF[]> modes = new ArrayList<>();

    @Override
    public List<PointF[]> getModes() {
        return modes;
    }
}
